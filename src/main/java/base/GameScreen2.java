/*
 * Turns device key events into bit flags, gathers them in live pressed and held masks, and lets
 * snapshotKeys copy them into the masks that wasPressed, wasHeld and getKey read, so snapshotKeys
 * must run once per frame before actions are queried. getKey folds that snapshot into one action
 * code, gated by transitionDone, inputEnabled and a queued pendingAction. render picks one screen
 * by priority: quit prompt, return-to-menu prompt, blank paused screen, pause notice, then the
 * world or menu screen for GameLoop.currentState. MIDI uses one static player that is stopped and
 * released before a new tune and on pause.
 */
package base;

import com.mobile.game.ui.GameCanvas;
import com.device.ui.lcd.Graphics;
import unnamed.GameConfig;
import unnamed.GameUtil;

public final class GameScreen2 extends GameCanvas
{

    public GameScreen2()
    {
        // The flag is static, so this resets it for every reader of getAction.
        inputEnabled = true;
    }

    public static void playMidi(String name)
    {
        // Any running player is stopped, closed and dropped first, so only one tune plays at a
        // time.
        stopMidi();
        if(midiPlayer == null)
        {
            midiPlayer = new SoundPlayer();
            midiPlayer.play(name, "audio/midi");
        }
    }
    


    public static final boolean wasPressed(int mask)
    {
        // Reads the snapshot, not the live mask, so a press since the last snapshotKeys is unseen
        // until the next one.
        return (lastPressedKeys & mask) != 0;
    }
    public static final boolean hasHeldKeys()
    {
        return heldKeys != 0;
    }
    public static final int getAction()
    {
        return getKey(true);
    }
    public static final void clearKeys()
    {
        // Clearing the held mask too means a key still physically down counts as released until
        // pressed again.
        heldKeys = pressedKeys = lastHeldKeys = lastPressedKeys = releasedKeys = 0;
    }
    /** 保存本帧的按键状态供查询，并清空新的按下/松开标记 */
    public static final synchronized void snapshotKeys()
    {
        // A key pressed and released between two snapshots still shows as pressed here, because
        // only this method clears pressedKeys while onKeyReleased clears just heldKeys.
        lastPressedKeys = pressedKeys;
        lastHeldKeys = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }
    public static void stopMidi()
    {
        if(midiPlayer != null)
        {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        }
    }
    /**
     * Maps the snapshot to one action code, -1 meaning none or input disabled. Order sets
     * priority: fresh presses (0-4) beat holds (5-9), which beat single keys, and 999 means a key
     * is held with no matching rule. When flag is true and inputEnabled is false, only the queued
     * pendingAction is given out, once.
     */
    public static final int getKey(boolean flag)
    {
        // During a transition every query gives -1, and a queued pendingAction stays queued.
        if(!transitionDone)
            return -1;
        if(!flag || inputEnabled)
        {
        if(wasPressed(2048) || wasPressed(8))
            return 0;
        if(wasPressed(4096) || wasPressed(512))
            return 1;
        if(wasPressed(8192) || wasPressed(32))
            return 2;
        if(wasPressed(16384) || wasPressed(128))
            return 3;
        if(wasPressed(64) || wasPressed(32768))
            return 4;
        if(wasHeld(2048) || wasHeld(8))
            return 5;
        if(wasHeld(4096) || wasHeld(512))
            return 6;
        if(wasHeld(8192) || wasHeld(32))
            return 7;
        if(wasHeld(16384) || wasHeld(128))
            return 8;
        if(wasHeld(64) || wasHeld(32768))
            return 9;
        if(wasPressed(4))
            return 10;
        if(wasPressed(16))
            return 11;
        if(wasPressed(256))
            return 12;
        if(wasPressed(1024))
            return 13;
        if(wasPressed(65536))
            return 20;
        if(wasPressed(131072))
            return 21;
        // Flag 0x40000 yields 30 only while pendingState is not 30; otherwise the later rules are
        // tried.
        if(wasPressed(262144) && pendingState != 30)
            return 30;
        if(wasPressed(524288))
            return 31;
        if(wasPressed(2))
            return 99;
        // Checks the live held mask, not the snapshot; e.g. digit '1' held gives flag 4, which has
        // no hold rule, so once its fresh press is gone from the snapshot this returns 999.
        if(hasHeldKeys())
            return 999;
        } else
        if(pendingAction >= 0)
        {
            int action = pendingAction;
            pendingAction = -1;
            return action;
        }
        return -1;
    }
    private static boolean wasHeld(int mask)
    {
        return (lastHeldKeys & mask) != 0;
    }
    /**
     * Negative device codes are turned positive first. Digits '0'-'9' (48-57) become 1 << (code -
     * 47), e.g. '2' (50) -> 8 and '0' (48) -> 2. '5' gives 32768, the same flag as the select key
     * below. Layouts differ by GameConfig.keyLayout; unknown codes give 0 and are ignored.
     */
    private static final int keyToFlag(int keyCode)
    {
        // E.g. -6 becomes 6, giving 0x40000 in layouts 0 and 2 and 4096 in layout 1.
        if(keyCode < 0)
            keyCode = -keyCode;
        if(keyCode == 35)
            return 131072;
        if(keyCode == 42)
            return 65536;
        // Tested before the digit range, so '5' (53) never reaches 1 << 6 = 64.
        if(keyCode == 53)
            return 32768;
        if(keyCode >= 48 && keyCode <= 57)
            return 1 << keyCode - 47;
        switch(GameConfig.keyLayout)
        {
        default:
            break;

        case 1:
            if(keyCode == 20)
                return 32768;
            if(keyCode == 22)
                return 0x40000;
            if(keyCode == 21)
                return 0x80000;
            if(keyCode == 1)
            return 2048;
            if(keyCode == 6)
            return 4096;
            if(keyCode == 2)
            return 8192;
            if(keyCode == 5)
            return 16384;
            break;

        case 0:
        case 2:
            if(keyCode == 5)
                return 32768;
            if(keyCode == 6)
                return 0x40000;
            if(keyCode == 7)
                return 0x80000;
            if(keyCode == 1)
            return 2048;
            if(keyCode == 2)
            return 4096;
            if(keyCode == 3)
            return 8192;
            if(keyCode == 4)
            return 16384;
            break;
        }
        return 0;
    }
    @Override
    protected final void onPause()
    {
        // Music is stopped and keys cleared so a key held when focus was lost is not left stuck on
        // resume; awaitingResume makes render show the pause screen until it is cleared.
        GameLoop.paused = true;
        GameLoop.awaitingResume = true;
        stopMidi();
        clearKeys();
    }
    @Override
    protected final void onResume()
    {
        // awaitingResume stays set, so after resuming render shows the pause notice instead of the
        // game until other code clears it.
        GameLoop.paused = false;
    }
    @Override
    protected final void render(Graphics g)
    {
        // running is false while this method draws and set back to true at the end of whichever
        // branch runs.
        GameLoop.running = false;
         
        g.setFont(GameConfig.font);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        // The whole screen is blacked out first, so the paused branch, which draws nothing more,
        // shows black.
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if(GameLoop.quitRequested)
        {
            int textX = GameConfig.font.stringWidth("是否退出游戏");
            // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2; e.g.
            // 240 wide with 72 px text gives 84.
            textX = GameConfig.screenWidth - textX >> 1;
            int textY = GameConfig.screenHeight - GameConfig.fontHeight >> 1;
            GameUtil.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            GameUtil.drawOutlinedText(g, "是否退出游戏", textX, textY, 0, 0, 16777215);
            GameUtil.drawOutlinedText(g, "确认", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
            // Two glyph widths from the right edge, so the two-character label ends at the screen
            // edge.
            GameUtil.drawOutlinedText(g, "取消", GameConfig.screenWidth - GameConfig.glyphWidth * 2, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
            GameLoop.running = true;
        } else
        if(GameLoop.sceneSwitchPending)
        {
            // The message is wrapped to the width minus two glyphs; each line is drawn one glyph
            // in, fontHeight + 2 pixels below the last.
            String lines[] = GameUtil.wrapText(GameConfig.font, "请及时保存游戏，以免因此操作导致游戏进度丢失，确定返回主菜单，取消返回游戏", GameConfig.screenWidth - GameConfig.glyphWidth * 2);
            GameUtil.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            for(int j = 0; j < lines.length; j++)
                GameUtil.drawOutlinedText(g, lines[j], GameConfig.glyphWidth, GameConfig.fontHeight + j * (GameConfig.fontHeight + 2), 0, 0, 16777215);

            GameUtil.drawOutlinedText(g, "确认", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
            GameUtil.drawOutlinedText(g, "取消", GameConfig.screenWidth - GameConfig.glyphWidth * 2, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
            GameLoop.running = true;
        } else
        if(GameLoop.paused)
            GameLoop.running = true;
        else
        if(GameLoop.awaitingResume)
        {
            GameUtil.drawOutlinedText(g, "游戏暂停", (GameConfig.screenWidth - 4 * GameConfig.glyphWidth) >> 1, (GameConfig.screenHeight - GameConfig.fontHeight) >> 1, 20, 0, 16777215);
            GameUtil.drawOutlinedText(g, "恢复游戏", GameConfig.screenWidth - (GameConfig.glyphWidth * 4), GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
            GameLoop.running = true;
        } else
        {
            try
            {
                switch(GameLoop.currentState)
                {
                default:
                    break;

                case 32:
                case 33:
                case 34:
                case 31:
                case 24:
                case 15:
                case 20:
                case 21:
                case 22:
                case 23:
                case 27:
                    if(GameLoop.worldScreen != null)
                        GameLoop.worldScreen.paint(g);
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                    if(GameLoop.menuScreen != null)
                        GameLoop.menuScreen.render(g);
                    break;
                }
            }
            catch(Exception exception)
            {
                // Exceptions from the screens are printed and swallowed, so the strip below is
                // still blacked out and running still set.
                exception.printStackTrace();
            }
            // Blacks out a 240×320 rectangle starting at screenHeight, covering whatever lies
            // below the game area.
            g.setClip(0, GameConfig.screenHeight, 240, 320);
            g.setColor(0);
            g.fillRect(0, GameConfig.screenHeight, 240, 320);
            GameLoop.running = true;
        }
    }
    @Override
    protected final void onKeyPressed(int i)
    {
        // The flag is stored back into i before being OR-ed into both masks; an unmapped code
        // gives 0 and changes nothing.
        pressedKeys |= i = keyToFlag(i);
        heldKeys |= i;
    }
    @Override
    protected final void onKeyReleased(int keyCode)
    {
        int flag = keyToFlag(keyCode);
        releasedKeys |= flag;
        // Only the held bit is cleared; the press bit stays until snapshotKeys, so short taps are
        // not lost.
        heldKeys &= ~flag;
    }
     
    public static boolean inputEnabled;
    public static SoundPlayer midiPlayer;
    /**
     * While this is 30, getKey holds back action 30.
     */
    public static int pendingState;
    private static int pressedKeys = 0;
    private static int lastHeldKeys = 0;
    private static int lastPressedKeys = 0;
    private static int releasedKeys = 0;
    private static int heldKeys = 0;
    /**
     * Handed out once by getKey(true) while inputEnabled is false; -1 means nothing is queued.
     */
    public static int pendingAction = -1;
    public static int volume;
    public static int letterboxHeight;
    public static boolean transitionDone = true;
}
