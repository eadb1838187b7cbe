package base;

import static org.junit.Assert.assertEquals;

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
        GamePlay.waitFor("minimap shown", () -> !GameScreen.worldView.minimapHidden);
        // Checks 2 px in from the left edge and 2 px below the 40 px offset.
        GamePlay.waitFor("the map at the left edge", () -> pixel(activity, 2, 42) == 0xFF2C5A2C);
        GamePlay.press(activity, "pound");
        GamePlay.waitFor("minimap hidden", () -> GameScreen.worldView.minimapHidden);

        // 0 switches to hero B, who walks.
        GamePlay.press(activity, "0", "down");
        GamePlay.waitFor("hero B", () -> player.heroIndex == 1);
        GamePlay.waitFor("walked down", () -> player.y > 200);

        // The stone wall on the bottom rows and left columns stops the player; the camera follows
        // and stops at the map's edges.
        GamePlay.press(activity, "down", "down", "down", "left", "left", "left", "left");
        // The wall stops the player at y 362 and x 40.
        GamePlay.waitFor("y 362", () -> player.y == 362);
        GamePlay.waitFor("x 40", () -> player.x == 40);
        GamePlay.waitFor("camera x 0", () -> GameScreen.worldView.cameraX == 0);
        // Camera y stops at map height 400 minus screen height 320.
        GamePlay.waitFor("camera y 80", () -> GameScreen.worldView.cameraY == 400 - 320);

        // The HUD (the map name's notice gone) shows B's face and full HP and MP bars.
        GamePlay.waitFor("B's face", () -> pixel(activity, 10, 10) == 0xFFD03030);
        GamePlay.waitFor("full HP", () -> pixel(activity, 109, 7) == 0xFFE03030);
        GamePlay.waitFor("full MP", () -> pixel(activity, 109, 15) == 0xFF3070F0);

        // Back to hero A; toward the far corner the camera stops at the map's other edges.
        GamePlay.press(activity, "0");
        GamePlay.waitFor("hero A", () -> player.heroIndex == 0);
        GamePlay.press(activity, "right", "right", "right", "right", "right", "right");
        GamePlay.press(activity, "up", "up", "up", "up", "up", "up", "up");
        // Camera x stops at map width 320 minus screen width 240.
        GamePlay.waitFor("camera x 80", () -> GameScreen.worldView.cameraX == 320 - 240);
        GamePlay.waitFor("camera y 0", () -> GameScreen.worldView.cameraY == 0);

        // Half the HP shows a half bar.
        int hp = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, (byte) 4);
        // The HP slot is looked up through heroStatSlots, not hard-coded.
        player.heroes[0].stats[hp] = player.heroes[0].maxStats[hp] / 2;
        GamePlay.press(activity, "left");
        // The full bar reached x 109. Half the HP keeps x 60 filled and leaves x 100 past the
        // bar's end.
        GamePlay.waitFor("half HP bar", () -> pixel(activity, 60, 7) == 0xFFE03030);
        GamePlay.waitFor("half HP bar's end", () -> pixel(activity, 100, 7) == 0xFF1C2840);

        // Where a script has forbidden the switch, 0 says so and keeps the hero.
        player.canSwitch = false;
        GamePlay.press(activity, "0");
        GamePlay.waitFor("cannot switch", () -> GameScreen.noticeQueue.contains("暂时不能切换人物"));
        // The switch is refused and the hero index stays 0.
        assertEquals(0, player.heroIndex);
    }

    private static int pixel(AppActivity activity, int x, int y) {
        Bitmap frame = activity.getCanvas().getFrame();
        synchronized (frame) {
            return frame.getPixel(x, y);
        }
    }
}
