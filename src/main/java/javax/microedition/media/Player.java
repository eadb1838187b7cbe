package javax.microedition.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

import javax.microedition.media.control.VolumeControl;

/**
 * MIDP 播放器，用 android.media.MediaPlayer 播放内存中的声音数据。
 * 状态：UNREALIZED 100、REALIZED 200、PREFETCHED 300、STARTED 400、CLOSED 0。
 * 没有媒体库时（Robolectric 把 javax.* 的类装在沙箱外，MediaPlayer 的本地库装不上）realize 抛出 MediaException。
 */
public class Player implements VolumeControl {

    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    private final byte[] data;
    private MediaPlayer mediaPlayer;
    private int state = UNREALIZED;

    Player(byte[] data) {
        this.data = data;
    }

    /** realize：建立 MediaPlayer 并设置数据源。 */
    public void dG() throws MediaException {
        if (state == UNREALIZED) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(new MediaDataSource() {
                    @Override
                    public int readAt(long position, byte[] buffer, int offset, int size) {
                        if (position >= data.length) {
                            return -1;
                        }
                        int n = Math.min(size, data.length - (int) position);
                        System.arraycopy(data, (int) position, buffer, offset, n);
                        return n;
                    }

                    @Override
                    public long getSize() {
                        return data.length;
                    }

                    @Override
                    public void close() {
                    }
                });
            } catch (RuntimeException | LinkageError e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }
    }

    /** prefetch：准备好播放。 */
    public void dH() throws MediaException {
        dG();
        if (state == REALIZED) {
            try {
                mediaPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        dH();
        if (state == PREFETCHED) {
            mediaPlayer.start();
            state = STARTED;
        }
    }

    /** 暂停在当前位置，回到 PREFETCHED。 */
    public void stop() throws MediaException {
        if (state == STARTED) {
            mediaPlayer.pause();
            state = PREFETCHED;
        }
    }

    public void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    /** -1 为无限循环。 */
    public void setLoopCount(int count) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(count == -1);
        }
    }

    /** 只支持 "javax.microedition.media.control.VolumeControl"，其他返回 null。 */
    public Object getControl(String controlType) {
        return "javax.microedition.media.control.VolumeControl".equals(controlType) ? this : null;
    }

    @Override
    public int setLevel(int level) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(level / 100f, level / 100f);
        }
        return level;
    }
}
