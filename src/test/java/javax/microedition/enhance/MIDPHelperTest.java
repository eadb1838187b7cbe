/*
 * Checks missing-resource handling: the stream lookup returns null, while Image.createImage on the
 * same path throws IOException.
 */
package javax.microedition.enhance;

import static org.junit.Assert.assertNull;

import com.device.ui.lcd.Image;

import java.io.IOException;

import org.junit.Test;

public class MIDPHelperTest {

    @Test
    public void missingResourceGivesNull() {
        assertNull(MIDPHelper.getResourceAsStream("/ui/no-such-resource"));
    }

    @Test(expected = IOException.class)
    public void missingImageFailsToLoad() throws IOException {
        Image.createImage("/ui/no-such-resource");
    }
}
