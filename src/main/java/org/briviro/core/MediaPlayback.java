/*
 * Plays a sound held entirely in a byte array through an Android MediaPlayer: FACTORY wraps each
 * array in a new instance whose MediaDataSource reads straight from that array, and the other
 * methods pass their calls to the player. Callers must call prepare() before start() and make no
 * calls after release().
 */
package org.briviro.core;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

import javax.microedition.media.Playback;

/**
 * javax.microedition.media 的声音输出：用 android.media.MediaPlayer 播放内存中的声音数据。
 * BriviroActivity 启动时把 FACTORY 交给 javax.microedition.media.Manager。
 */
final class MediaPlayback implements Playback {

    static final Playback.Factory FACTORY = new Playback.Factory() {
        @Override
        public Playback create(byte[] data) {
            return new MediaPlayback(data);
        }
    };

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private MediaPlayback(final byte[] data) {
        mediaPlayer.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) {
                // Returning -1 signals end of data; with 100 bytes, a read at position 100 returns
                // -1.
                if (position >= data.length) {
                    return -1;
                }
                // Copies at most what is left: with 100 bytes, a 64-byte read at position 60
                // copies 40. The int cast cannot overflow because position is already below
                // data.length.
                int n = Math.min(size, data.length - (int) position);
                System.arraycopy(data, (int) position, buffer, offset, n);
                return n;
            }

            @Override
            public long getSize() {
                return data.length;
            }

            // Nothing to free, since the bytes stay in the caller's array.
            @Override
            public void close() {
            }
        });
    }

    @Override
    public void prepare() throws IOException {
        mediaPlayer.prepare();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public void setVolume(float volume) {
        // The same volume goes to both the left and right channels.
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }
}
