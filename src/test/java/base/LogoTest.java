/*
 * Reads the logo's centre pixel from the image file and compares it with the screen pixel at (120,
 * 160). That pixel is darker on the first frame and equal once the fade ends, and the state stays
 * 0 until a key is pressed.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.device.ui.lcd.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rensadex.wo50.AppActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoTest {

    @Test
    public void logoFadesInAndAKeyGoesOnToTheSoundQuestion() throws Exception {
        AppActivity activity = GamePlay.start();
        int[] logo = new int[1];
        Image image = Image.createImage("/other/logo.png");
        // getRGB copies a single pixel, from the centre of the image, into logo[0].
        image.getRGB(logo, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        int first = activity.getCanvas().getFrame().getPixel(120, 160);
        assertTrue(Color.red(first) < Color.red(logo[0]));
        // The alpha byte is forced to opaque on the image value before it is compared with the
        // frame's pixel.
        GamePlay.waitFor("logo shown", () -> activity.getCanvas().getFrame().getPixel(120, 160) == (logo[0] | 0xff000000));
        // The sound question comes after the key, not before it.
        assertEquals(0, GameLoop.currentState);
        GamePlay.press(activity, "5");
        GamePlay.waitFor("sound question", () -> GameLoop.currentState == 1);
    }
}
