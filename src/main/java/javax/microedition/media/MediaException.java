/*
 * Checked exception for failed player steps; Player wraps runtime and I/O failures from Playback
 * in it as text.
 */
package javax.microedition.media;

/**
 * 播放器操作失败。
 */
public class MediaException extends Exception {

    public MediaException(String message) {
        super(message);
    }
}
