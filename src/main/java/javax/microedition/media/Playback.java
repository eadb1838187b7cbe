package javax.microedition.media;

import java.io.IOException;

/**
 * 播放器背后真正放声音的一方（Android 上为 MediaPlayer），由程序启动时用 Manager.setPlaybackFactory 交来。
 * 它在 javax 之外：Robolectric 不把 javax.* 的类装入沙箱，这里的类直接用 Android 类时拿不到应用其余部分用的那个。
 */
public interface Playback {

    /** 为一段声音数据建立 Playback。 */
    interface Factory {
        /**
         * Called from Player.realize with the whole sound file in memory.
         */
        Playback create(byte[] data);
    }

    void prepare() throws IOException;

    void start();

    void pause();

    void setLooping(boolean looping);

    /** 0..1。 */
    void setVolume(float volume);

    void release();
}
