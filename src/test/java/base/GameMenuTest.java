package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil2;
import unnamed.RoleData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {

    /** The selected tab and the refine star (placeholder gold). */
    private static final int GOLD = 0xFFF0C020;

    @Test
    public void menuPagesEquipHealRefineAndReturnToTheMainMenu() {
        AppActivity activity = GamePlay.toFirstMap();
        World player = GameScreen.player;
        RoleData hero = player.heroes[player.heroIndex];

        // Losing focus pauses the world; the right soft key resumes it.
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        GamePlay.press(activity, "soft1");
        // After focus loss, soft1 does not open the menu: the game stays paused in state 20.
        assertTrue(GameLoop.awaitingResume);
        assertEquals(20, GameLoop.currentState);
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("resumed", () -> !GameLoop.awaitingResume);

        // The chest below the arrival point holds two swords and three refine stones.
        GamePlay.press(activity, "down");
        GamePlay.waitFor("chest opened", () -> player.countItem(43) == 3);

        // The left soft key opens the menu; left and right walk its nine pages, the right soft key closes it.
        GamePlay.press(activity, "soft1");
        GamePlay.waitFor("menu", () -> GameLoop.currentState == 23);
        for (int page = 0; page < 9; page++) {
            // Copied because the lambda needs an effectively final value.
            int tab = page;
            // Tabs are 25 px apart: the pixel x is 5 + tab*25, so tab 8 is at x 205.
            GamePlay.waitFor("page " + page, () -> GameScreen.menuCursor != null && GameScreen.menuCursor[0] == tab
                    && activity.getCanvas().getFrame().getPixel(5 + tab * 25, 17) == GOLD);
            GamePlay.press(activity, "right");
        }
        GamePlay.press(activity, "soft2");
        GamePlay.waitFor("menu closed", () -> GameLoop.currentState == 20);

        // Equipment: the bag's first sword, then the second, which puts the first back in the bag.
        int attack = hero.stats[0];
        GamePlay.press(activity, "soft1", "right", "down", "down", "fire");
        GamePlay.waitFor("page 30", () -> GameLoop.worldScreen.popup != null
                && GameLoop.worldScreen.popup.pageId == 30);
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("sword 41 worn", () -> hero.units[0] != null && hero.units[0].template.id == 41);
        // Sword 41 adds 5 to attack and sword 42 adds 12, each measured from the unequipped value.
        GamePlay.waitFor("attack + 5", () -> hero.stats[0] == attack + 5);
        GamePlay.waitFor("HP 150", () -> hero.maxStats[4] == 150);
        GamePlay.waitFor("its look", () -> hero.units[0].template.parts != null);
        GamePlay.press(activity, "fire", "fire");
        GamePlay.waitFor("sword 42 worn", () -> hero.units[0].template.id == 42);
        GamePlay.waitFor("attack + 12", () -> hero.stats[0] == attack + 12);
        GamePlay.waitFor("sword 41 back in the bag",
                () -> GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).template.id == 41);

        // Bag: the red potion heals and its count falls.
        assertEquals(100, hero.stats[4]);
        GamePlay.press(activity, "up", "up", "right", "down", "fire");
        GamePlay.waitFor("page 31", () -> GameLoop.worldScreen.popup != null
                && GameLoop.worldScreen.popup.pageId == 31);
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("healed to 120", () -> hero.stats[4] == 120);
        GamePlay.waitFor("8 red potions", () -> player.countItem(1) == 8);

        // Refine lists the bag's sword and the worn one: the worn one's star shows.
        GamePlay.press(activity, "up", "right", "right", "down", "right");
        GamePlay.waitFor("the worn one's star", () -> activity.getCanvas().getFrame().getPixel(32, 122) == GOLD);
        // Its fourth stat value, the last element of page 24, shows beside 速度.
        GamePlay.waitFor("the fourth stat value", () -> GamePlay.textIn(activity, 76, 239, 136, 249));
        // The bag's sword goes to two stars for two stones; the next star needs three.
        GamePlay.press(activity, "left", "fire", "fire");
        GamePlay.waitForMessage("铁剑精炼到2星");
        GamePlay.waitFor("two stars", () -> GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).grade == 2);
        GamePlay.waitFor("one stone left", () -> player.countItem(43) == 1);
        GamePlay.press(activity, "fire", "fire");
        GamePlay.waitForMessage("精炼石数量不足");
        assertEquals(2, GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).grade);
        assertEquals(1, player.countItem(43));

        // System: back to the main menu asks first, then returns there.
        GamePlay.press(activity, "fire", "up", "right", "right", "right", "right", "down", "down", "fire");
        // The switch stays pending until soft1 confirms it.
        GamePlay.waitFor("asks first", () -> GameLoop.sceneSwitchPending);
        GamePlay.press(activity, "soft1");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
    }
}
