/*
 * Drives the game from one thread: each pass of run reads the keys, handles the quit and
 * scene-switch prompts, updates the screen that matches currentState, then updates and paints the
 * shared engine and pads the frame to 30 ms. setState moves between a menu group (states 0 to 3)
 * and a world group (15 to 34 as listed); entering either group releases the other group's screen
 * and creates its own screen only when missing. The handleSoundKey, handleHelpKey and
 * handleSaveKey methods turn actions into changes for the sound, help and save windows, and each
 * closes its window by setting its field to null. All state is static and shared by these methods
 * and the loop, and the constructor must run before run because it creates engine.
 */
package base;

import com.device.ui.lcd.Image;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.MenuView;
import unnamed.Sprite;

public final class GameLoop implements Runnable {
    public static boolean quitRequested;// 退出标识
    public static boolean sceneSwitchPending;// 场景切换标识
    public static boolean saving;// 存档模式标识
    public static GameScreen worldScreen;
    public static MenuView saveWindow;
    public static MenuView soundWindow;
    public static MenuView helpWindow;
    public static String[] volumeNames;
    public static Sprite loadingSprite;
    /**
     * Created by the constructor only while null, as three entries that are each set to 1, so a
     * later GameLoop keeps the existing values.
     */
    public static byte[] flags;// 标志表
    public static Image cornerImage;
    public static volatile boolean paused;
    public static boolean awaitingResume;
    public static GameScreen2 engine;// 游戏
    public static SplashScreen menuScreen;// 菜单
    public static int volumeIndex;
    public static int titleCursor;// 多余计数
    public static boolean running = true;// 游戏运行
    /**
     * Ends the loop in run; it is set by state 9 or by confirming the quit prompt.
     */
    private static boolean exitFlag = false;
    /**
     * Selects which screen run updates; a value outside both groups, such as 9, updates neither
     * screen.
     */
    public static int currentState = 0;// 游戏状态
    /**
     * Set to 2 just before setState(22) when a save slot is loaded.
     */
    public static int transitionMode = 0;
    /**
     * A 1-based save slot cursor kept in the range 1 to 3.
     */
    public static int selectedOption = 1;// 菜单选项

    public GameLoop() {
        engine = new GameScreen2();
        cornerImage = GameUtil.loadImage("/other/angle0");
        // If flags already exists, it is kept as it is instead of being reset to 1.
        if (flags == null) {
            flags = new byte[3];
            for (int i = 0; i < flags.length; ++i) {
                flags[i] = 1;
            }
        }

        // Leaves a 40-pixel margin, so a 240-pixel screen gives a text width of 200.
        GameConfig.textWidth = GameConfig.screenWidth - 40;
        // Entering state 0 creates menuScreen and loads its logo, so the loop has a screen to
        // update from the first frame.
        setState(0);
    }

    public static void setState(int state) {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Releasing the world screen before the menu is created means only one group's
                // resources are held at a time.
                if (worldScreen != null) {
                    worldScreen.release();
                    worldScreen = null;
                }

                if (menuScreen == null) {
                    menuScreen = new SplashScreen();
                }

                switch (state) {
                    case 0://游戏开始界面
                        menuScreen.loadLogo();
                        break;
                    case 2:
                        menuScreen.loadImages();
                        break;
                    case 3:
                        menuScreen.ensureImages();
                }
                break;
            // State 9 changes no screen; the loop only sees exitFlag at the top of its next pass
            // and then runs the shutdown release.
            case 9://退出
                exitFlag = true;
                break;
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 31://结束
            case 32:
            case 33:
            case 34:
                if (menuScreen != null) {
                    menuScreen.release();
                    menuScreen = null;
                }

                if (worldScreen == null) {
                    //初始化游戏
                    worldScreen = new GameScreen();
                }

                switch (state) {
                    case 15:
                        // The story width leaves room for four glyphs, for example 240 - (12 << 2)
                        // = 192 when glyphWidth is 12.
                        worldScreen.loadStory("intro.dat", GameConfig.screenWidth - (GameConfig.glyphWidth << 2));
                        break;
                    case 22:
                        // Sets up the loading state: the sprite plays with -1, input is turned
                        // off, music stops, and a GameLoader thread starts while the loop keeps
                        // painting.
                        loadingSprite = GameUtil2.getSprite((short)487, false);
                        loadingSprite.play(-1);
                        GameScreen2.inputEnabled = false;
                        GameScreen2.stopMidi();
                        (new GameLoader()).start();
                        break;
                    case 31://结束时状态切换
                        worldScreen.loadStory("end.dat", GameConfig.screenWidth - (GameConfig.glyphWidth << 2));
                }
        }

        // Stored for every state, including ones that match no case above.
        currentState = state;
    }

    // 音量设置
    public static void handleSoundKey(int key) {
        // Builds the five names lazily, so volumeIndex indexes 0 to 4; key 2 lowers the index and
        // key 3 raises it.
        if (volumeNames == null) {
            volumeNames = new String[]{"关", "小", "中", "大", "强"};
        }

        switch (key) {
            case 2:
                --volumeIndex;
                // volumeIndex is clamped to 0 to volumeNames.length - 1, which is 0 to 4.
                if (volumeIndex <= 0) {
                    volumeIndex = 0;
                }
                break;
            case 3:
                ++volumeIndex;
                if (volumeIndex >= volumeNames.length) {
                    volumeIndex = volumeNames.length - 1;
                }
                break;
            case 4:
            case 30:
                //设置音量
                GameScreen2.volume = volumeIndex;
                GameScreen2.stopMidi();
                // Music restarts only when the volume is above zero, and the track depends on
                // which screen exists: bk.mid for the menu, or fight.mid or city.mid for the world
                // depending on battleMap.
                if (volumeIndex > 0) {
                    if (menuScreen != null) {
                        GameScreen2.playMidi("bk.mid");
                        GameScreen2.midiPlayer.play();
                    }

                    if (worldScreen != null) {
                        if (GameUtil2.battleMap) {
                            GameScreen2.playMidi("fight.mid");
                        } else {
                            GameScreen2.playMidi("city.mid");
                        }

                        GameScreen2.midiPlayer.play();
                    }
                }
                // 继续执行关闭处理
            case 31:
                // Closing drops the names and puts volumeIndex back to 0 instead of keeping the
                // chosen level, which is already stored in GameScreen2.volume.
                soundWindow = null;
                volumeNames = null;
                volumeIndex = 0;
        }

    }

    public static void handleHelpKey(int key) {
        // Key 0 turns back and key 1 turns forward; with lastPage 2, pressing 1 on page 2 gives 3,
        // which is at least 3, so the page stays at 2.
        switch (key) {
            case 0:
                --GameUtil2.helpPage;
                if (GameUtil2.helpPage <= 0) {
                    GameUtil2.helpPage = 0;
                }
                break;
            case 1:
                ++GameUtil2.helpPage;
                // helpPage stops at lastPage, the zero-based last page, so there are lastPage + 1
                // positions.
                if (GameUtil2.helpPage >= GameUtil2.lastPage + 1) {
                    //最后一页
                    GameUtil2.helpPage = GameUtil2.lastPage;
                }
                break;
            case 4:
            case 30:
            case 31:
                // Closing also drops the help texts and returns to page 0, so the next opening
                // starts at the first page.
                helpWindow = null;
                GameUtil2.helpTexts = null;
                GameUtil2.helpPage = 0;
        }

    }

    // 存档/读档选项
    public static boolean handleSaveKey(int action) {
        // The cursor wraps: pressing up at 1 goes to 3, and pressing down at 3 goes to 1; the
        // method returns true only for an attempt to save into an occupied slot.
        switch (action) {
            case 0:
                //向上
                if (selectedOption > 1) {
                    selectedOption--;
                } else {
                    selectedOption = 3;
                }
                break;
            case 1:
                //向下
                if (selectedOption < 3) {
                    selectedOption++;
                } else {
                    selectedOption = 1;
                }
                break;
            case 4:
            case 30:
                // Converts the 1-based cursor to an array index, so option 3 uses index 2.
                int slot = selectedOption - 1;
                if (saving) {//存档
                    // A slot counts as occupied only when both its map id and its time are
                    // positive; an occupied slot returns true and is not overwritten.
                    if (GameUtil2.indexIds[slot] > 0 && GameUtil2.indexTimes[slot] > 0L) {
                        return true;
                    }
                    //存档
                    GameScreen.player.saveTo(selectedOption);
                    GameScreen.worldView.saveTo(selectedOption);
                    GameUtil2.indexIds[slot] = GameScreen.worldView.mapId;
                    GameUtil2.indexNames[slot] = GameScreen.worldView.name;
                    GameUtil2.indexTimes[slot] = System.currentTimeMillis();
                    GameUtil2.indexDates[slot] = GameUtil.formatDate(GameUtil2.indexTimes[slot]);
                    GameUtil2.saveIndex();
                } else {
                    // Loading an empty slot does nothing and keeps saveWindow open.
                    if (GameUtil2.indexIds[slot] > 0 && GameUtil2.indexTimes[slot] > 0L) {
                        transitionMode = 2;
                        // setState(22) releases menuScreen and sets it to null, so the null check
                        // below means unloadImages is not called in this path.
                        setState(22);

                        if (menuScreen != null) {
                            menuScreen.unloadImages();
                        }

                        // After a successful load the save window closes, but selectedOption is
                        // not reset.
                        saveWindow = null;
                    }
                }
                break;
            case 31:
                saveWindow = null;
                selectedOption = 1;
        }

        return false;
    }

    @Override
    public final void run() {
        try {
            long time;
            // Each pass records its start time, so the pacing at the end measures only this
            // frame's work.
            while (!exitFlag) {
                time = System.currentTimeMillis();
                if (running) {
                    //按键处理
                    GameScreen2.snapshotKeys();
                    // getAction is called in each prompt block, so while both flags are set the
                    // quit prompt reads the action first.
                    if (quitRequested) {
                        switch (GameScreen2.getAction()) {
                            case 30:
                                exitFlag = true;
                                MainMidlet.instance.destroyApp();
                                MainMidlet.instance = null;
                                break;
                            case 31:
                                quitRequested = false;
                        }
                    }

                    // Action 30 switches to state 3 and then falls through, so both actions clear
                    // the prompt; clearKeys runs whenever the prompt is showing, whatever the
                    // action.
                    if (sceneSwitchPending) {
                        switch (GameScreen2.getAction()) {
                            case 30:
                                setState(3);
                            case 31:
                                sceneSwitchPending = false;
                        }

                        GameScreen2.clearKeys();
                    }

                    // A paused pass skips the update, the paint and the 30 ms pacing.
                    if (paused) {
                        continue;
                    }

                    if (awaitingResume) {
                        // No frame is updated until the key tested by wasPressed(524288) is
                        // pressed; music restarts only when the volume is on and no player exists.
                        if (GameScreen2.wasPressed(524288)) {
                            awaitingResume = false;
                            if (GameScreen2.volume > 0 && GameScreen2.midiPlayer == null) {
                                if (menuScreen == null) {
                                    if (GameUtil2.battleMap) {
                                        GameScreen2.playMidi("fight.mid");
                                    } else {
                                        GameScreen2.playMidi("city.mid");
                                    }

                                    GameScreen2.midiPlayer.play();
                                } else {
                                    GameScreen2.playMidi("bk.mid");
                                    GameScreen2.midiPlayer.play();
                                }
                            }
                        }
                    } else {
                        switch (currentState) {
                            case 0://游戏开始
                            case 1:
                            case 2:
                            case 3:
                                if (menuScreen != null) {
                                    menuScreen.update();
                                }
                                break;
                            case 15:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 27:
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                                if (worldScreen != null) {
                                    worldScreen.update();
                                }
                        }

                        // The engine is updated and painted after the screen update, so the paint
                        // shows this frame's state.
                        engine.updateFrame();
                        engine.paintFrame();

                        // Pads each frame to at least 30 ms: a 12 ms frame sleeps for 18 ms, while
                        // a frame of 30 ms or more does not sleep.
                        long elapsedTime = System.currentTimeMillis() - time;
                        if (elapsedTime < 30L) {
                            try {
                                Thread.sleep(30L - elapsedTime);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            }

            // Shutdown releases both screens before destroyApp; after the quit prompt, which has
            // already run destroyApp and cleared the instance, it is not run again.
            if (menuScreen != null) {
                menuScreen.release();
                menuScreen = null;
            }

            if (worldScreen != null) {
                worldScreen.release();
                worldScreen = null;
            }

            if (MainMidlet.instance != null) {
                MainMidlet.instance.destroyApp();
            }
            MainMidlet.instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
