package base;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil2;
import unnamed.RoleData;

/** The boss of battle map 4 beaten; its rewards, then the map's script gives the keys back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BossTest {

    @Test
    public void theBossFallsAndTheMapScriptGivesTheKeysBack() {
        AppActivity activity = BattleTest.toBattleMap();
        RoleData hero = GameScreen.player.heroes[0];
        // The monster first, for level 2.
        Monster monster = BattleTest.monster();
        // The monster goes first so that level 2 raises attack to 15 for the boss numbers.
        GamePlay.pressUntil(activity, "down", 20, () -> hero.stats[4] != 100);
        GamePlay.pressUntil(activity, "fire", 40, () -> monster.phase == 2);
        GamePlay.waitFor("level 2", () -> hero.level == 2);
        GamePlay.waitFor("loot", () -> GameScreen.player.countItem(21) == 1);
        // Read after the monster's loot, so only the boss's 200 is measured.
        int money = GameScreen.player.money;
        // The boss: down until its first blow, then blows, with a red potion (quick slot 3) when HP
        // runs low; 15*100/30/5 * 2 + level 2 = 22 a blow against its 150 HP.
        StageRunner boss = (StageRunner) GameScreen.findEntry(GameScreen.enemies, 22, 2);
        GamePlay.pressUntil(activity, "down", 20, () -> hero.stats[4] < 150);
        // At most 80 presses. Below 60 HP, key 3 uses a potion instead of attacking.
        for (int i = 0; i < 80 && boss.currentStats[4] > 0; i++) {
            GamePlay.press(activity, hero.stats[4] < 60 ? "3" : "fire");
        }
        assertEquals(0, boss.currentStats[4]);
        // Its rewards: 200 gold and one 灵芝; the end of its death animation puts its id in defeatedBossIds.
        GamePlay.waitFor("rewards", () -> GameScreen.player.money == money + 200
                && GameScreen.player.countItem(21) == 2 && GameScreen.noticeQueue.contains("获得金钱：200"));
        GamePlay.waitFor("the boss's id in defeatedBossIds", () -> GameUtil2.defeatedBossIds.contains(22));
        // The map's script takes the boss away, shows its note and gives the keys back.
        GamePlay.waitForMessage("山贼头目被打败了！");
        GamePlay.waitFor("keys back", () -> GameScreen2.inputEnabled);
        // The id must appear once, not once per death-animation end.
        assertEquals("the boss's id once", 1, Collections.frequency(GameUtil2.defeatedBossIds, 22));
        int y = GameScreen.player.y;
        GamePlay.press(activity, "up");
        GamePlay.waitFor("a step", () -> GameScreen.player.y < y);
        // The portal left of the arrival point leads back to map 1.
        GamePlay.pressUntil(activity, "up", 20, () -> GameScreen.player.y <= 60);
        GamePlay.pressUntil(activity, "left", 20, () -> GameScreen.worldView.mapId != 4);
        GamePlay.waitFor("map 1", () -> GameScreen.worldView.mapId == 1 && GameScreen2.inputEnabled);
    }
}
