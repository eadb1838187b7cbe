package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

/** New game to the first map: HUD, minimap, hero switch, the wall, the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstMapTest {

    @Test
    public void walkSwitchHeroesAndShowTheMinimapAndHud() {
        AppActivity activity = GamePlay.toFirstMap();
        World player = GameScreen.player;

        // # shows the minimap at the left edge, 40 px down, and hides it again.
        GamePlay.press(activity, "pound");
        assertFalse(GameScreen.worldView.minimapShown);
        assertEquals(0xFF2C5A2C, pixel(activity, 2, 42));
        GamePlay.press(activity, "pound");
        assertTrue(GameScreen.worldView.minimapShown);

        // 0 switches to hero B, who walks.
        GamePlay.press(activity, "0", "down");
        assertEquals(1, player.heroIndex);
        assertTrue(player.y > 200);

        // The stone wall on the bottom rows and left columns stops the player; the camera follows
        // and stops at the map's edges.
        GamePlay.press(activity, "down", "down", "down", "left", "left", "left", "left");
        assertEquals(362, player.y);
        assertEquals(40, player.x);
        assertEquals(0, GameScreen.worldView.cameraX);
        assertEquals(400 - 320, GameScreen.worldView.cameraY);

        // The HUD (the map name's notice gone) shows B's face and full HP and MP bars.
        assertEquals(0xFFD03030, pixel(activity, 10, 10));
        assertEquals(0xFFE03030, pixel(activity, 109, 7));
        assertEquals(0xFF3070F0, pixel(activity, 109, 15));

        // Back to hero A; toward the far corner the camera stops at the map's other edges.
        GamePlay.press(activity, "0");
        assertEquals(0, player.heroIndex);
        GamePlay.press(activity, "right", "right", "right", "right", "right", "right");
        GamePlay.press(activity, "up", "up", "up", "up", "up", "up", "up");
        assertEquals(320 - 240, GameScreen.worldView.cameraX);
        assertEquals(0, GameScreen.worldView.cameraY);

        // Half the HP shows a half bar.
        int hp = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.fightSlotsA, (byte) 4);
        player.heroes[0].stats[hp] = player.heroes[0].roster[hp] / 2;
        GamePlay.press(activity, "left");
        assertEquals(0xFFE03030, pixel(activity, 60, 7));
        assertEquals(0xFF1C2840, pixel(activity, 100, 7));

        // Where a script has forbidden the switch, 0 says so and keeps the hero.
        player.canSwitch = false;
        GamePlay.press(activity, "0");
        assertEquals(0, player.heroIndex);
        assertTrue(GameScreen.pendingList.contains("暂时不能切换人物"));
    }

    private static int pixel(AppActivity activity, int x, int y) {
        Bitmap frame = activity.getCanvas().getFrame();
        synchronized (frame) {
            return frame.getPixel(x, y);
        }
    }
}
