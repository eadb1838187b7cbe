package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import rensadex.wo50.AppActivity;
import rensadex.wo50.Launcher;
import unnamed.GameConfig;
import unnamed.GameUtil2;
import unnamed.Item;
import unnamed.RoleData;

/** The battle map 4, reached through the portal right of the first map's arrival point. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {

    static AppActivity toBattleMap() {
        AppActivity activity = GamePlay.toFirstMap();
        // Up to 20 presses of right, until the map id leaves 1.
        GamePlay.pressUntil(activity, "right", 20, () -> GameScreen.worldView.mapId != 1);
        // Later key presses need input enabled and the transition finished.
        GamePlay.waitFor("battle map 4", () -> GameScreen.worldView.mapId == 4 && GameUtil2.battleMap
                && GameScreen2.inputEnabled && GameScreen2.transitionDone);
        return activity;
    }

    static Monster monster() {
        return (Monster) GameScreen.findEntry(GameScreen.enemies, 21, 2);
    }

    @Test
    public void skillMonsterLootLevelUpAndBoss() {
        AppActivity activity = toBattleMap();
        RoleData hero = GameScreen.player.heroes[0];
        // The monster below, out of its wander box (15 px about its spot), walks back into it.
        Monster monster = monster();
        int spotX = ReflectionHelpers.getField(monster, "spawnX");
        // 30 px off the spot is outside the 15 px box. The wait ends once it is within 15 px
        // (under 16).
        monster.x = spotX + 30;
        GamePlay.waitFor("back in its box", () -> Math.abs(monster.x - spotX) < 16);
        // Skill 21 learnt and put on quick slot 0 (key 1), as the skills page does.
        hero.skills[0] = GameUtil2.getSkill((short) 21);
        hero.slots[0] = new short[] {3, 21};
        GamePlay.press(activity, "1");
        // Each cast costs 20 MP here: 30, then 10.
        GamePlay.waitFor("MP 30", () -> hero.stats[6] == 30);
        GamePlay.waitFor("skill over", () -> GameScreen.player.skill == null);
        GamePlay.press(activity, "1");
        // A press during the cooldown is refused, and MP stays at 30.
        GamePlay.waitFor("cooling down", () -> GameScreen.noticeQueue.contains("冷却时间没有到"));
        assertEquals(30, hero.stats[6]);
        GamePlay.waitFor("cooldown over", () -> hero.skills[0].cooldown == 0);
        GamePlay.press(activity, "1");
        GamePlay.waitFor("MP 10", () -> hero.stats[6] == 10);
        GamePlay.waitFor("skill over", () -> GameScreen.player.skill == null);
        GamePlay.press(activity, "1");
        // With 10 MP left, a cast needing 20 is refused.
        GamePlay.waitFor("too little MP", () -> GameScreen.noticeQueue.contains("内力不足"));
        assertEquals(10, hero.stats[6]);
        // Red potions in two stacks or more share one cooldown, which runs down at the skill's pace.
        GameScreen.player.addPotion(1, 18);
        Item potion = GameUtil2.getItem((short) 1);
        // Both start at 60. When the potion reaches 0, the skill must be at 2 or less, so the two
        // count down at nearly the same pace.
        hero.skills[0].cooldown = 60;
        potion.cooldown = 60;
        GamePlay.waitFor("potion cooled down", () -> potion.cooldown == 0);
        assertTrue("skill at " + hero.skills[0].cooldown, hero.skills[0].cooldown <= 2);
        // The monster: walk down until it sees the player, comes and bites.
        // 1*100/10/5 = 2 a bite.
        GamePlay.pressUntil(activity, "down", 20, () -> hero.stats[4] != 100);
        assertTrue("bitten", hero.stats[4] < 100);
        assertEquals(0, (100 - hero.stats[4]) % 2);
        // One tap, one blow: 10*100/25/5 + 10*100/25/5 + level 1 = 17 (34 or 35 critical); some miss.
        for (int i = 0; i < 20 && monster.currentStats[4] == 40; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            Launcher.settle();
        }
        int blow = 40 - monster.currentStats[4];
        // 10*100/25/5 = 8 with integer division, and 8 + 8 + 1 = 17.
        assertTrue("damage " + blow, blow == 17 || blow == 34 || blow == 35);
        GamePlay.pressUntil(activity, "fire", 30, () -> monster.phase == 2);
        assertEquals(2, monster.phase);
        // 30 experience: level 2 from /role/1_0.bin (20 needed), stats 15, HP 150
        GamePlay.waitFor("level 2", () -> hero.level == 2);
        GamePlay.waitFor("attack 15", () -> hero.stats[0] == 15);
        GamePlay.waitFor("HP 150", () -> hero.maxStats[4] == 150);
        // The loot bag flies to the player: 10 + 50 gold and one 灵芝 (goods 21).
        GamePlay.waitFor("loot", () -> GameScreen.player.money == 560 && GameScreen.player.countItem(21) == 1);
        // The boss: 8*100/15/5 = 10 a hit, two hits a blow; the hero who only stands by falls and
        // the game ends.
        GamePlay.pressUntil(activity, "down", 60, () -> hero.stats[4] <= 0);
        // HP must stop at exactly 0, never below.
        GamePlay.waitFor("HP 0", () -> hero.stats[4] == 0);
        GamePlay.waitForMessage("游戏结束");
        assertArrayEquals(new String[] {"游戏结束"}, GameLoop.worldScreen.msgLines);
        // Its one line stands in the middle of the screen.
        int msgY = ReflectionHelpers.getField(GameLoop.worldScreen, "msgY");
        // One line is centred: with height 320 and font 16, (320 - 16) >> 1 = 152.
        assertEquals((GameConfig.screenHeight - GameConfig.fontHeight) >> 1, msgY);
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
    }
}
