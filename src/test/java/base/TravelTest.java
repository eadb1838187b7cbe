package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravelTest {

    /** Walks until a portal sends the player on, then waits for that map with the curtain open. */
    static void walkThroughPortal(AppActivity activity, String key, int mapId) {
        // Presses key up to 20 times, stopping once the portal has set a target map.
        GamePlay.pressUntil(activity, key, 20, () -> GameLoop.worldScreen.teleportMapId > 0);
        // State 20 is the map view. The last two flags mean the curtain is open and keys move the
        // player again.
        GamePlay.waitFor("map " + mapId, () -> GameLoop.currentState == 20 && GameScreen.worldView.mapId == mapId
                && GameScreen2.inputEnabled && GameScreen2.transitionDone);
    }

    @Test
    public void portalThereAndBackThenTeleportListToAVisitedMapOnly() {
        AppActivity activity = GamePlay.toFirstMap();
        walkThroughPortal(activity, "left", 2);
        // The portal from map 1 puts the player at (160, 200) on map 2.
        assertEquals(160, GameScreen.player.x);
        assertEquals(200, GameScreen.player.y);
        walkThroughPortal(activity, "down", 1);
        assertEquals(200, GameScreen.player.y);

        // The teleport station: maps 1 (here), 2 (visited) and 3 (never visited)
        // A press walks about 50 px, less on a busy machine: stop within the station's reach (x 130
        // still touches it), so a second press does not walk on into the portal to map 2 (x 64).
        GamePlay.pressUntil(activity, "left", 20, () -> GameScreen.player.x <= 130);
        // Stop at y >= 250, inside the station's reach, before firing.
        GamePlay.pressUntil(activity, "down", 20, () -> GameScreen.player.y >= 250);
        GamePlay.press(activity, "fire");
        GamePlay.waitFor("teleport list", () -> GameLoop.worldScreen.teleportWindow != null);
        // The list holds every map, including the one never visited.
        assertEquals(3, GameLoop.worldScreen.mapEntries.size());
        // Two downs select map 3, which was never visited, so the teleport is refused.
        GamePlay.press(activity, "down", "down", "fire");
        GamePlay.waitForMessage("地图尚未激活，不能传送");
        // fire closes the notice, up selects map 2, and fire asks for confirmation.
        GamePlay.press(activity, "fire", "up", "fire");
        GamePlay.waitForMessage("是否传送到村庄");
        // Nothing moves until soft1 confirms.
        assertEquals(1, GameScreen.worldView.mapId);
        GamePlay.press(activity, "soft1");
        GamePlay.waitFor("teleported to map 2", () -> GameLoop.currentState == 20 && GameScreen.worldView.mapId == 2
                && GameScreen2.transitionDone);
        // A teleport lands at (80, 120), not where the portal lands (160, 200).
        assertEquals(80, GameScreen.player.x);
        assertEquals(120, GameScreen.player.y);
    }
}
