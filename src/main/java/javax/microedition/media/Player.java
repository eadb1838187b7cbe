/*
 * Wraps an in-memory sound in the MIDP player state machine and forwards the work to a Playback
 * made by Manager's factory. realize, prefetch and start each call the step before them, so start
 * on a new player creates, prepares and starts the Playback in one call. Each step does nothing
 * once the state is past it. stop pauses back to PREFETCHED; close releases the Playback and marks
 * the player CLOSED. The player serves as its own volume control.
 */
package javax.microedition.media;

import java.io.IOException;

import javax.microedition.media.control.VolumeControl;

/**
 * MIDP 播放器，用程序交给 Manager 的 Playback（Android 上为 MediaPlayer）播放内存中的声音数据。
 * 状态：UNREALIZED 100、REALIZED 200、PREFETCHED 300、STARTED 400、CLOSED 0。
 */
public class Player implements VolumeControl {

    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    private final byte[] data;
    private Playback playback;
    private int state = UNREALIZED;

    Player(byte[] data) {
        this.data = data;
    }

    /** 建立 Playback 并交给它声音数据。 */
    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            try {
                playback = Manager.playbackFactory.create(data);
            } catch (RuntimeException | LinkageError e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }
    }

    /** 准备好播放。 */
    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            try {
                playback.prepare();
            } catch (IOException | RuntimeException e) {
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        // After close the state is CLOSED, so realize, prefetch and start all do nothing.
        if (state == PREFETCHED) {
            playback.start();
            state = STARTED;
        }
    }

    /** 暂停在当前位置，回到 PREFETCHED。 */
    public void stop() throws MediaException {
        if (state == STARTED) {
            playback.pause();
            state = PREFETCHED;
        }
    }

    public void close() {
        if (playback != null) {
            playback.release();
            playback = null;
        }
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    /** -1 为无限循环。 */
    public void setLoopCount(int count) {
        if (playback != null) {
            // Only -1 turns looping on; any other count plays once. Before realize there is no
            // Playback, so the call has no effect.
            playback.setLooping(count == -1);
        }
    }

    /** 只支持 "javax.microedition.media.control.VolumeControl"，其他返回 null。 */
    public Object getControl(String controlType) {
        return "javax.microedition.media.control.VolumeControl".equals(controlType) ? this : null;
    }

    @Override
    public int setLevel(int level) {
        if (playback != null) {
            // Maps level 0..100 to 0..1 (50 becomes 0.5) and returns the level as given.
            playback.setVolume(level / 100f);
        }
        return level;
    }
}
