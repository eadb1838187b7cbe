/*
 * Plays a frame sequence, moving to the next frame once wall-clock time passes the current frame's
 * duration. tick both starts playback and advances it, so callers invoke it repeatedly, directly
 * or through nextFrame and play. draw renders the current frame with the last flags given. The
 * slot getters read per-frame anchor rectangles. copy builds an independent set of frames. release
 * frees drawing parts once the reference count runs out, and unload clears the frame arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;

/**
 * Keyframe animation from "/ani/<actionId>.act", advanced by tick. playing is true
 * while the animation runs, and isFinished returns its negation.
 */
public final class Sprite {

	public static Hashtable images = new Hashtable();
	
	public static Hashtable frameTables = new Hashtable();
	
	public static Hashtable frameRefs = new Hashtable();
	
    private Keyframe[] frames;

    public short actionId;

    public int frameIndex;
    private long lastTime;
    /**
     * Subtracted from each frame's duration: with duration 100 and timeOffset 20 a frame advances
     * after 80 ms, and a negative value slows playback.
     */
    public int timeOffset;
    private boolean playing;
    /**
     * In tick, -1 repeats forever, a value above 1 counts down once per pass, and 1 plays a single
     * pass; a start request with 0 leaves the sprite stopped.
     */
    public int loopCount;

    public int flags;

    public boolean mirrored;

    public int refCount;

    /**
     * Leaves frames null; copy fills them in.
     */
    protected Sprite() {
        loopCount = 0;
        mirrored = false;
        refCount = 1;
        playing = false;
    }

    public Sprite(short actionId) {
        loopCount = 0;
        mirrored = false;
        refCount = 1;
        playing = false;
        this.actionId = actionId;
        InputStream in = null;
        try {
            try {
                in = MIDPHelper.getResourceAsStream(new StringBuffer().append("/ani/").append(this.actionId).append(".act").toString());
                DataInputStream dis = new DataInputStream(in);
                // The leading short of the file is read and discarded before the frame list.
                dis.readShort();
                readFrames(dis);
                try {
                    dis.close();
                } catch (Exception e) {
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e3) {
                    }
                }
            }
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e4) {
                }
            }
            throw th;
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        this.frames = new Keyframe[in.readByte()];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = new Keyframe();
            this.frames[i].readParts(in);
        }
    }

    public final void draw(com.device.ui.lcd.Graphics graphics, int x, int y) {
        this.frames[this.frameIndex].drawParts(graphics, x, y, this.flags);
    }

    /**
     * Slot 0 always looks in frame 0; positive slots look in the current frame. Returns 0 if the
     * slot is absent. With flags 0 the result is -(offsetX + widths[i]), so offsetX 10 and anchor 4
     * give -14.
     */
    public final short getOffX(int slot) {
        int frame = 0;
        if (slot > 0) {
            frame = this.frameIndex;
        }
        for (int i = 0; i < this.frames[frame].ids.length; i++) {
            if (this.frames[frame].ids[i] == slot) {
                return this.flags == 0 ? (short) ((-this.frames[frame].offsetX[i]) - this.frames[frame].widths[i]) : this.frames[frame].offsetX[i];
            }
        }
        return 0;
    }

    /**
     * Same frame choice and missing-slot result as getOffX, but with no flags-dependent sign
     * change.
     */
    public final short getOffY(int slot) {
        int frame = 0;
        if (slot > 0) {
            frame = this.frameIndex;
        }
        for (int i = 0; i < this.frames[frame].ids.length; i++) {
            if (this.frames[frame].ids[i] == slot) {
                return this.frames[frame].offsetY[i];
            }
        }
        return 0;

    }

    /**
     * Same slot and frame rules as getOffY; widths come from an unsigned byte, so results are
     * 0..255.
     */
    public final short getW(int slot) {
        int frame = 0;
        if (slot > 0) {
            frame = this.frameIndex;
        }
        for (int i = 0; i < this.frames[frame].ids.length; i++) {
            if (this.frames[frame].ids[i] == slot) {
                return this.frames[frame].widths[i];
            }
        }
        return 0;
    }

    public final short getH(int slot) {
        int frame = 0;
        if (slot > 0) {
            frame = this.frameIndex;
        }
        for (int i = 0; i < this.frames[frame].ids.length; i++) {
            if (this.frames[frame].ids[i] == slot) {
                return this.frames[frame].heights[i];
            }
        }
        return 0;
    }

    public final void nextFrame() {
        tick(this.loopCount, this.flags);
    }

    public final boolean isFinished() {
        return !this.playing;
    }

    public final void unload() {
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i].clear();
            }
            this.frames = null;
        }
    }

    public final void setLastFrame() {
        // Only moves the index; playing and loopCount are left as they are.
        this.frameIndex = this.frames.length - 1;
    }

    public final void play(int loopCount) {
        // Starts with flags -1, so getOffX returns raw offsetX until a later tick supplies other
        // flags.
        tick(loopCount, -1);
    }

    public final void tick(int loopCount, int flags) {
        // flags is taken from every call, including calls that only advance a running animation.
        this.flags = flags;
        // Starting resets to frame 0 and stamps the time; the frame counter does not move on this
        // call.
        if (!this.playing) {
            if (loopCount != 0) {
                this.loopCount = loopCount;
                this.playing = true;
                this.frameIndex = 0;
                this.lastTime = System.currentTimeMillis();
            }
        } else if (System.currentTimeMillis() - this.lastTime >= this.frames[this.frameIndex].duration - this.timeOffset) {
            this.lastTime = System.currentTimeMillis();
            int i = this.frameIndex;
            this.frameIndex = i + 1;
            // i is the index before the step. With 3 frames and loopCount 2: frame 2 expires, i is
            // 2, loopCount drops to 1 and the index goes to 0; when frame 2 expires again,
            // loopCount is 1, so the index steps back to 2 and playback stops.
            if (i >= this.frames.length - 1) {
                if (this.loopCount != 1) {
                    if (this.loopCount > 1) {
                        this.loopCount--;
                        this.frameIndex = 0;
                        return;
                    } else if (this.loopCount == -1) {
                        this.frameIndex = 0;
                        return;
                    }
                }
                this.frameIndex--;
                this.playing = false;
                this.loopCount = 0;
            }
        }
    }

    /**
     * The copy gets new frames but starts at frameIndex 0 with flags 0, playing false and refCount
     * 1, not this sprite's play state.
     */
    public final Sprite copy() {
        Sprite copy = new Sprite();
        copy.actionId = this.actionId;
        copy.mirrored = this.mirrored;
        copy.timeOffset = this.timeOffset;
        int length = this.frames.length;
        copy.frames = new Keyframe[length];
        for (int i = 0; i < length; i++) {
            copy.frames[i] = this.frames[i].copy();
        }
        return copy;
    }

    public final void release() {
        this.refCount--;
        // Parts are released only when the count reaches zero; the frames array itself stays, so
        // draw still indexes it.
        if (this.refCount <= 0) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i].releaseParts();
            }
        }
    }
}
