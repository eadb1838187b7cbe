package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;
import unnamed.GameUtil2;

/**
 * Map 1: the goods seller above the arrival point; on the row where he stops the player, the
 * weapon seller to the right, a chest and a trader to the left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

    @Test
    public void buyAndSellOpenTheChestOnceAndTrade() {
        AppActivity activity = GamePlay.toFirstMap();
        // The player starts with 500 gold and 9 red potions.
        World player = GameScreen.player;
        walk(activity, "up");
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("goods shop", () -> GameLoop.worldScreen.shopWindow != null);
        // the red potion (goods 1, price 20): quantity page, one more, confirm
        GamePlay.press(activity, "fire", "right", "soft1");
        GamePlay.waitForMessage("购买成功，请及时保存");
        // 500 − 2×20 = 460.
        GamePlay.waitFor("paid 2 * 20", () -> player.money == 500 - 2 * 20);
        GamePlay.waitFor("11 red potions", () -> player.countItem(1) == 9 + 2);
        // leave the shop; the menu's bag page, the first stack, "出售" (4th), one, confirm
        GamePlay.press(activity, "fire", "soft2", "soft1", "right", "right", "down", "fire",
                "down", "down", "down", "fire", "soft1");
        GamePlay.waitFor("10 red potions", () -> player.countItem(1) == 9 + 1);
        // One potion sells for 10: 460 + 10 = 470.
        GamePlay.waitFor("got 10", () -> player.money == 460 + 10);

        // the sword (equipment 61, price 300) is then in the equipment list
        GamePlay.press(activity, "soft2");
        walk(activity, "right");
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("weapon shop", () -> GameLoop.worldScreen.shopWindow != null);
        GamePlay.press(activity, "fire");
        GamePlay.waitForMessage("是否购买铁剑");
        GamePlay.press(activity, "soft1");
        // 470 − 300 = 170.
        GamePlay.waitFor("paid 300", () -> player.money == 470 - 300);
        GamePlay.waitFor("one sword in the list", () -> player.itemList.size() == 1);
        // The entry's second short is the unit passed to getUnit.
        assertEquals(61, GameUtil2.getUnit(((short[]) player.itemList.elementAt(0))[1]).template.id);
        // a second one costs more than is left
        GamePlay.press(activity, "fire", "fire");
        GamePlay.waitForMessage("金钱不足");
        assertEquals(170, player.money);
        assertEquals(1, player.itemList.size());

        // the chest: 500 gold, 2 red potions and a sword, once; it is gone, and on over its place
        // the trader offers the sword for 600 (page 37)
        GamePlay.press(activity, "fire", "soft2");
        walk(activity, "left");
        GamePlay.waitFor("trader's offer", () -> GameLoop.worldScreen.purchaseWindow != null);
        // The trader's offer comes only after the player has walked past the chest's column.
        assertTrue("walked over the chest's place", player.x < 128);
        // The chest added 500: 170 + 500 = 670.
        assertEquals(170 + 500, player.money);
        assertEquals(10 + 2, player.countItem(1));
        assertEquals(2, player.itemList.size());
        GamePlay.press(activity, "fire");
        GamePlay.waitForMessage("购买成功，请及时保存，是否装备");
        // 670 − 600 = 70.
        GamePlay.waitFor("paid 600", () -> player.money == 70);
        GamePlay.waitFor("three in the list", () -> player.itemList.size() == 3);
        // worn at once: out of the list, into the hero's slot
        GamePlay.press(activity, "soft1");
        // Wearing the sword takes it out of the list.
        GamePlay.waitFor("two in the list", () -> player.itemList.size() == 2);
        GamePlay.waitFor("the sword worn", () -> player.heroes[player.heroIndex].units[0] != null
                && player.heroes[player.heroIndex].units[0].template.id == 61);
    }

    /** Walks until something stops the player: a unit in the way, or a window opened. */
    private static void walk(AppActivity activity, String key) {
        // x and y start at −1, so the first press always happens. The walk stops when a press
        // leaves the position unchanged, or after 12 presses.
        for (int i = 0, x = -1, y = -1; i < 12 && (GameScreen.player.x != x || GameScreen.player.y != y); i++) {
            x = GameScreen.player.x;
            y = GameScreen.player.y;
            GamePlay.press(activity, key);
        }
    }
}
