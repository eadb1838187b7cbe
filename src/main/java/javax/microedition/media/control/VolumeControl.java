/*
 * Single-method volume interface; Player implements it and returns itself from getControl.
 */
package javax.microedition.media.control;

/**
 * 音量控制，level 为 0..100。
 */
public interface VolumeControl {

    int setLevel(int level);
}
