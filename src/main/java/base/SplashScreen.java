/*
 * Draws and advances the startup screens according to GameLoop.currentState. State 0 fades a logo
 * in pixel by pixel, then waits; state 1 asks whether to turn sound on; state 2 shows title art
 * with a blinking prompt; state 3 runs a five-item title menu that can open slot, sound or help
 * windows, switch to state 15 or request quit. loadLogo must run before state 0 is shown, and
 * loadImages or ensureImages before states 2 and 3, because render reads those images and arrays
 * directly. update changes state and fade data while render draws, except that render itself
 * advances the blink counter.
 */
package base;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;

public final class SplashScreen
{

    /**
     * Apart from idleFrames in state 2, this only draws; every state change happens in update.
     */
    public final void render(Graphics g)
    {
        switch(GameLoop.currentState)
        {

        case 0:
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // With processAlpha true, logoPixels is blended over the black fill, so the alpha
            // raised in update shows as the logo emerging from black. Centering: a 240-wide screen
            // and a 100-wide logo give x = (240 - 100) >> 1 = 70.
            g.drawRGB(logoPixels, 0, logoWidth, (GameConfig.screenWidth - logoWidth) >> 1, (GameConfig.screenHeight - logoHeight) >> 1, logoWidth, logoHeight, true);
            return;

        case 2:
            int w;
            int h;
            int x;
            int y;
            GameUtil.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            w = f1Image.getWidth();
            h = f1Image.getHeight();
            GameUtil.drawSprite(g, f1Image, 0, 0, 0, 0, w, h, 0);
            // f1 is anchored at the top-left corner and f2 at the bottom-right corner.
            x = GameConfig.screenWidth - f2Image.getWidth();
            y = GameConfig.screenHeight - f2Image.getHeight();
            GameUtil.drawSprite(g, f2Image, x, y, 0, 0, f2Image.getWidth(), f2Image.getHeight(), 0);
            // Blink the prompt: hidden for 10 frames, shown for 10 frames
            if(idleFrames < 10)
                idleFrames++;
            else
            if(idleFrames < 20)
            {
                 idleFrames++;
                 // x centres a six-glyph line, e.g. glyphWidth 12 on a 240-wide screen gives (240
                 // - 72) >> 1 = 84; y is one font height above the bottom.
                 GameUtil.drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", (GameConfig.screenWidth - GameConfig.glyphWidth * 6) >> 1, GameConfig.screenHeight - GameConfig.fontHeight, 65, 0xffffff, 0);
            } else
            {
                // This reset call draws nothing, so one full cycle is 10 hidden, 10 shown and 1
                // more blank call: 21 render calls.
                idleFrames = 0;
            }
            return;

        case 3:
            GameUtil.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            w = f1Image.getWidth();
            h = f1Image.getHeight();
            GameUtil.drawSprite(g, f1Image, 0, 0, 0, 0, w, h, 0);
            // Shift binds looser than minus, so this is (screenWidth - halfWidth) >> 1, which
            // centres one half of the image; e.g. 240 and a 200-wide image give (240 - 100) >> 1 =
            // 70.
            x = GameConfig.screenWidth - (menuImage.getWidth() >> 1) >> 1;
            // The menu's bottom edge sits 10 pixels above the bottom of the screen.
            y = (GameConfig.screenHeight - menuImage.getHeight()) - 10;
            // Left half of the menu image holds the normal items, right half the highlighted ones
            GameUtil.drawSprite(g, menuImage, x, y, 0, 0, menuImage.getWidth() >> 1, menuImage.getHeight(), 0);
            // Each of the five items is a horizontal band one fifth of the image high; only the
            // band for titleCursor is redrawn from the right half.
            for(int i = 0; i < 5; i++)
                if(i == GameLoop.titleCursor)
                    GameUtil.drawSprite(g, menuImage, x, y + menuImage.getHeight() / 5 * i, menuImage.getWidth() >> 1, menuImage.getHeight() / 5 * i, menuImage.getWidth() >> 1, menuImage.getHeight() / 5, 0);

            // Windows are painted after the menu so they cover it; the order matches the order in
            // which update hands input to them.
            if(GameLoop.saveWindow != null)
                GameLoop.saveWindow.paint(g);
            if(GameLoop.helpWindow != null)
                GameLoop.helpWindow.paint(g);
            if(GameLoop.soundWindow != null)
                GameLoop.soundWindow.paint(g);
            return;

        case 1:
            GameUtil.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            GameUtil.drawOutlinedText(g, "\u5f00\u542f\u6e38\u620f\u58f0\u97f3\uff1f", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 65, 0, 0xffffff);
            // The two answers sit in the bottom corners, 5 pixels in from the side and bottom
            // edges.
            GameUtil.drawOutlinedText(g, "\u662f", 5, (GameConfig.screenHeight - GameConfig.fontHeight) - 5, 0, 0, 0xffffff);
            GameUtil.drawOutlinedText(g, "\u5426", (GameConfig.screenWidth - GameConfig.glyphWidth) - 5, (GameConfig.screenHeight - GameConfig.fontHeight) - 5, 0, 0, 0xffffff);
            return;

        default:
            return;
        }
    }

    /**
     * Leaves f1Image, f2Image and menuImage null; ensureImages or loadImages must run before
     * states 2 or 3 render again, since render calls getWidth on them.
     */
    public final void unloadImages()
    {
        f1Image = null;
        f2Image = null;
        menuImage = null;
        GameScreen2.stopMidi();
        System.gc();
    }

    /**
     * Runs one step of the state machine per call; states other than 0 to 3 do nothing here.
     */
    public final void update()
    {
        boolean changed = false;
        switch(GameLoop.currentState)
        {
        default:
            return;

        case 0:
            switch(fadeStep)
            {
            default:
                return;

            case 0:
                // Fade the logo in by raising each pixel's alpha toward its original value
                int pixels[] = logoPixels;
                int originals[] = logoOrigPixels;
                for(int i = 0; i < pixels.length; i++)
                {
                    // The unsigned shift yields alpha in 0..255 without sign extension.
                    int alpha = (pixels[i] & 0xff000000) >>> 24;
                    int targetAlpha = (originals[i] & 0xff000000) >>> 24;
                    if(alpha < targetAlpha)
                    {
                        // Alpha rises by 3 per update from 0, so a fully opaque pixel (255) needs
                        // 85 updates to reach its original value.
                        pixels[i] = pixels[i] & 0xffffff | (alpha + 3) << 24;
                        changed = true;
                    }
                }

                // When a pass raises no pixel, the fade is complete; the time is recorded for the
                // wait in step 1.
                if(!changed)
                {
                    fadeStep = 1;
                    fadeStartTime = System.currentTimeMillis();
                }
                break;

            case 1:
                // The logo stays on screen until any key is held or 3000 ms have passed since the
                // fade ended.
                if(GameScreen2.hasHeldKeys() || System.currentTimeMillis() - fadeStartTime > 3000L)
                {
                    // The logo data is dropped here, so loadLogo must be called again before state
                    // 0 can be shown.
                    logoImage = null;
                    logoPixels = null;
                    logoOrigPixels = null;
                    fadeStartTime = 0L;
                    GameLoop.setState(1);
                    // Keys are cleared after the switch so the key that skipped the logo is not
                    // read as an answer in state 1.
                    GameScreen2.clearKeys();
                    System.gc();
                }
                break;
            }
            break;

        case 1:
            // This key leaves music off and stores 0 in volume; either of the other two keys
            // stores 1 and starts "bk.mid".
            if(GameScreen2.wasPressed(524288))
            {
                GameScreen2.clearKeys();
                GameScreen2.volume = 0;
                GameLoop.setState(2);
                GameScreen2.clearKeys();
            } else
            if(GameScreen2.wasPressed(262144) || GameScreen2.wasPressed(32768))
            {
                GameScreen2.clearKeys();
                GameScreen2.volume = 1;
                GameScreen2.playMidi("bk.mid");
                GameScreen2.midiPlayer.play();
                GameLoop.setState(2);
                GameScreen2.clearKeys();
            }
            break;

        case 2:
            // Any held key leaves the title art for the menu.
            if(GameScreen2.hasHeldKeys())
            {
                GameLoop.setState(3);
                GameScreen2.clearKeys();
            }
            break;

        case 3:
            // An open slot menu takes input first, then the help page, then the sound page; the main
            // menu only moves when none is open.
            int action = GameScreen2.getAction();
            if(GameLoop.saveWindow != null)
            {
                GameLoop.handleSaveKey(action);
            } else
            if(GameLoop.helpWindow != null)
            {
                GameLoop.handleHelpKey(action);
            } else
            if(GameLoop.soundWindow != null)
            {
                GameLoop.handleSoundKey(action);
            } else
            {
                switch(action)
                {
                default:
                    break;

                // Actions 0 and 2 both lower the cursor, and 1 and 3 both raise it.
                case 0:
                case 2:
                    // Moving up from item 0 wraps to item 4, and moving down from item 4 wraps to
                    // item 0, keeping titleCursor in 0..4.
                    GameLoop.titleCursor--;
                    if(GameLoop.titleCursor < 0)
                        GameLoop.titleCursor = 4;
                    break;

                case 1:
                case 3:
                    GameLoop.titleCursor++;
                    if(GameLoop.titleCursor == 5)
                        GameLoop.titleCursor = 0;
                    break;

                case 4:
                // Actions 4 and 30 both confirm the highlighted item.
                case 30:
                    switch(GameLoop.titleCursor)
                    {
                    default:
                        break;
                    case 0:
                        // Item 0 frees the title images and stops music before switching to state
                        // 15.
                        unloadImages();
                        GameLoop.setState(15);
                        break;
                    case 2:
                        // The value chosen on the sound screen is copied into volumeIndex before
                        // the map menu is built.
                        GameLoop.volumeIndex = GameScreen2.volume;
                        GameLoop.soundWindow = GameUtil2.getWindow(41);
                        break;
                    case 3:
                        GameLoop.helpWindow = GameUtil2.getWindow(42);
                        GameUtil2.loadHelp();
                        break;
                    case 1:
                        // Item 1 opens the slot window with saving false and selectedOption 1;
                        // readSaves runs before the window is built.
                        GameLoop.saving = false;
                        GameLoop.selectedOption = 1;
                        GameUtil2.readSaves();
                        GameLoop.saveWindow = GameUtil2.getWindow(40);
                        break;
                    case 4:
                        // Only the flag is set here; this method does not leave the menu.
                        GameLoop.quitRequested = true;
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Unlike unloadImages, this also drops logoImage, but it keeps the pixel arrays and does not
     * stop music.
     */
    public final void release()
    {
        logoImage = null;
        f1Image = null;
        f2Image = null;
        menuImage = null;
        System.gc();
    }

    /**
     * Reloads all three images unconditionally; ensureImages loads only the ones that are null.
     */
    public final void loadImages()
    {
        f1Image = GameUtil.loadImage("/other/f1");
        f2Image = GameUtil.loadImage("/other/f2");
        menuImage = GameUtil.loadImage("/other/fmenu");
    }

    public final void ensureImages()
    {
        if(f1Image == null)
            f1Image = GameUtil.loadImage("/other/f1");
        if(f2Image == null)
            f2Image = GameUtil.loadImage("/other/f2");
        if(menuImage == null)
            menuImage = GameUtil.loadImage("/other/fmenu");
    }

    /**
     * Keeps two copies of the logo: logoOrigPixels holds each pixel's target alpha, and logoPixels
     * is the copy that is drawn and faded.
     */
    public final void loadLogo()
    {
        logoImage = GameUtil.loadImage("/other/logo");
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoOrigPixels = new int[logoWidth * logoHeight];
        // The scanline length equals logoWidth, so row r starts at r * logoWidth in the array.
        logoImage.getRGB(logoOrigPixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
        logoPixels = new int[logoOrigPixels.length];
        System.arraycopy(logoOrigPixels, 0, logoPixels, 0, logoPixels.length);
        // Start fully transparent
        for(int i = 0; i < logoPixels.length; i++)
            logoPixels[i] &= 0xffffff;

        // Resetting fadeStep makes update fade the logo in from transparent again.
        fadeStep = 0;
    }

    private Image logoImage;
    private int logoPixels[];
    private int logoOrigPixels[];
    private int logoWidth;
    private int logoHeight;
    private Image f1Image;
    private Image f2Image;
    private Image menuImage;
    private long fadeStartTime;
    /**
     * 0 while the logo fades in, 1 while it waits for a key or the timeout.
     */
    private int fadeStep;
    /**
     * Blink counter for the state 2 prompt, cycling through 0..20.
     */
    private int idleFrames;
}
