/*
 * Reads /state/<id>.bin in the constructor: two skipped UTF-8 strings, the byte fields, one int
 * per GameUtil2.allStatSlots entry and an animation count. Animations come from /state/<id>.a,
 * either right away when loadAnimation is true or later through loadAnimations. release clears
 * values and animations and removes the decimal id string from GameUtil2.stateCache. An
 * IOException is printed and leaves the fields as read so far.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

// Loads state metadata and its optional animations from the compact binary resources.
public final class State {
    public byte kind, type, flags;
    public FrameSpec[] animations;
    public int[] values;
    private int animationCount;
    public byte frameCount;
    public short stateId;
    public State(short stateId, boolean loadAnimation) {
        super();
        this.stateId = stateId;
        String data = new StringBuffer().append("/state/").append(this.stateId).append(".bin").toString();
        InputStream input = MIDPHelper.getResourceAsStream(data);
        DataInputStream inst = new DataInputStream(input);
        try {
            // Both strings are read only to advance the stream; their text is not kept.
            GameUtil.readUtf8(inst);
            GameUtil.readUtf8(inst);

            this.frameCount = inst.readByte();
            // This byte is read and discarded so that kind, type and flags line up with the file
            // layout.
            inst.readByte();
            this.kind = inst.readByte();
            this.type = inst.readByte();
            this.flags = inst.readByte();
            // One value is read per entry of GameUtil2.allStatSlots, so the file layout depends on
            // that length.
            int valueCount = GameUtil2.allStatSlots.length;
            this.values = new int[valueCount];
            GameUtil2.readValues(inst, this.values, valueCount, 0);

            inst.readByte();
            // If an earlier read fails, animationCount stays 0, so no animation file is opened
            // later.
            this.animationCount = inst.readByte();
            inst.close();
        } catch (IOException ex) {
            ex.printStackTrace();

        }

        // Passing false defers the .a read until a caller invokes loadAnimations.
        if (loadAnimation) {
            if (this.animationCount > 0) {
                this.loadAnimations();

            }
        }
    }
    // Loads the optional animation subfile of this state.
    public final void loadAnimations() {
        if (this.animationCount > 0) {
            String data = new StringBuffer().append("/state/").append(this.stateId).append(".a").toString();
            InputStream input = MIDPHelper.getResourceAsStream(data);
            DataInputStream inst = new DataInputStream(input);
            try {
                // Old animations are cleared first, so a second load replaces them instead of
                // leaving them uncleared.
                this.releaseAnimations();
                this.animations = GameUtil2.readEffectsDefault(inst, true);
                inst.close();
            } catch (IOException ex) {
                ex.printStackTrace();

            }
        }
    }
    /**
     * Calls clearEffect on each non-null animation before dropping it; does nothing when none are
     * loaded.
     */
    public final void releaseAnimations() {
        if (this.animations != null) {
            for (int i = 0, length = this.animations.length; i < length; i++) {
                if (this.animations[i] != null) {
                    this.animations[i].clearEffect();

                    this.animations[i] = null;

                }
            }
            this.animations = null;

        }
    }
    // Drops the decoded values, optional animations, and cache entry for this state object.
    public final void release() {
        this.values = null;

        this.releaseAnimations();

        GameUtil2.stateCache.remove(new StringBuffer().append(this.stateId).toString());
    }
}
