package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        assertTrue(GameLoop.waitingForMusic);
        assertEquals(20, GameLoop.currentState);
        GamePlay.press(activity, "soft2");
        assertFalse(GameLoop.waitingForMusic);

        // The chest below the arrival point holds two swords and three refine stones.
        GamePlay.press(activity, "down");
        GamePlay.waitFor("chest opened", () -> player.countItem(43) == 3);

        // The left soft key opens the menu; left and right walk its nine pages, the right soft key closes it.
        GamePlay.press(activity, "soft1");
        assertEquals(23, GameLoop.currentState);
        for (int page = 0; page < 9; page++) {
            assertEquals(page, GameScreen.menuCursor[0]);
            assertEquals(GOLD, activity.getCanvas().getFrame().getPixel(5 + page * 25, 17));
            GamePlay.press(activity, "right");
        }
        GamePlay.press(activity, "soft2");
        assertEquals(20, GameLoop.currentState);

        // Equipment: the bag's first sword, then the second, which puts the first back in the bag.
        int attack = hero.stats[0];
        GamePlay.press(activity, "soft1", "right", "down", "down", "fire");
        assertEquals(30, GameLoop.worldScreen.popup.pageId);
        GamePlay.press(activity, "fire");
        assertEquals(41, hero.units[0].template.id);
        assertEquals(attack + 5, hero.stats[0]);
        assertEquals(150, hero.roster[4]);
        assertNotNull(hero.units[0].template.parts);
        GamePlay.press(activity, "fire", "fire");
        assertEquals(42, hero.units[0].template.id);
        assertEquals(attack + 12, hero.stats[0]);
        assertEquals(41, GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).template.id);

        // Bag: the red potion heals and its count falls.
        assertEquals(100, hero.stats[4]);
        GamePlay.press(activity, "up", "up", "right", "down", "fire");
        assertEquals(31, GameLoop.worldScreen.popup.pageId);
        GamePlay.press(activity, "fire");
        assertEquals(120, hero.stats[4]);
        assertEquals(8, player.countItem(1));

        // Refine lists the bag's sword and the worn one: the worn one's star shows.
        GamePlay.press(activity, "up", "right", "right", "down", "right");
        assertEquals(GOLD, activity.getCanvas().getFrame().getPixel(32, 122));
        // Its fourth stat value, the last element of page 24, shows beside 速度.
        GamePlay.waitFor("the fourth stat value", () -> GamePlay.textIn(activity, 76, 239, 136, 249));
        // The bag's sword goes to two stars for two stones; the next star needs three.
        GamePlay.press(activity, "left", "fire", "fire");
        assertEquals("铁剑精炼到2星", GameLoop.worldScreen.msgLines[0]);
        assertEquals(2, GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).grade);
        assertEquals(1, player.countItem(43));
        GamePlay.press(activity, "fire", "fire");
        assertEquals("精炼石数量不足", GameLoop.worldScreen.msgLines[0]);
        assertEquals(2, GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).grade);
        assertEquals(1, player.countItem(43));

        // System: back to the main menu asks first, then returns there.
        GamePlay.press(activity, "fire", "up", "right", "right", "right", "right", "down", "down", "fire");
        assertTrue(GameLoop.sceneSwitchPending);
        GamePlay.press(activity, "soft1");
        GamePlay.waitFor("main menu", () -> GameLoop.currentState == 3);
    }
}
