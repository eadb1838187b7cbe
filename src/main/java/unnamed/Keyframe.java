package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 表示动画序列中的一帧。每一帧关联一个持续时间和一组组成帧外观的动画精灵部件。
 * 它还包括一组按编号查询的位置偏移、锚点数据和标志。
 */
public final class Keyframe {

    /**
     * ids, offsetX, offsetY, widths and heights are parallel arrays of equal length. Index i in
     * each describes the same id.
     */
    private AnimSprite[] parts;

    protected short duration;
    protected byte[] ids;
    protected short[] offsetX;
    protected short[] offsetY;
    protected short[] widths;
    protected short[] heights;

    protected final void drawParts(com.device.ui.lcd.Graphics graphics, int _x, int _y, int _flags) {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].draw(graphics, _x, _y, _flags);
        }
    }

    /**
     * The layout is duration short, part count byte, the parts, then an id count byte. Each id
     * entry is 6 bytes: id byte, x short, y short, width byte and height byte, the last two
     * unsigned (0..255).
     */
    protected final void readParts(DataInputStream _in) throws IOException {
        this.duration = _in.readShort();
        this.parts = new AnimSprite[_in.readByte()];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new AnimSprite();
            this.parts[i].read(_in);
        }
        int idCount = _in.readByte();
        this.ids = new byte[idCount];
        this.offsetX = new short[idCount];
        this.offsetY = new short[idCount];
        this.widths = new short[idCount];
        this.heights = new short[idCount];
        for (int i = 0; i < idCount; i++) {
            this.ids[i] = _in.readByte();
            this.offsetX[i] = _in.readShort();
            this.offsetY[i] = _in.readShort();
            this.widths[i] = (short) _in.readUnsignedByte();
            this.heights[i] = (short) _in.readUnsignedByte();
        }
    }

    protected final void releaseParts() {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].release();
        }
    }

    /**
     * Only drops references. Unlike releaseParts, it never calls release on the parts.
     */
    protected final void clear() {
        this.parts = null;
        this.ids = null;
        this.offsetX = null;
        this.offsetY = null;
        this.widths = null;
        this.heights = null;
    }

    /**
     * Deep copy: each part is copied through AnimSprite.copy, and every array is duplicated
     * element by element.
     */
    protected final Keyframe copy() {
        Keyframe copy = new Keyframe();
        int partsLen = this.parts.length;
        copy.parts = new AnimSprite[partsLen];
        for (int i = 0; i < partsLen; i++) {
            copy.parts[i] = this.parts[i].copy();
        }
        int idsLen = this.ids.length;
        copy.ids = new byte[idsLen];
        copy.offsetX = new short[idsLen];
        copy.offsetY = new short[idsLen];
        copy.widths = new short[idsLen];
        copy.heights = new short[idsLen];
        for (int i = 0; i < idsLen; i++) {
            copy.ids[i] = this.ids[i];
            copy.offsetX[i] = this.offsetX[i];
            copy.offsetY[i] = this.offsetY[i];
            copy.widths[i] = this.widths[i];
            copy.heights[i] = this.heights[i];
        }
        copy.duration = this.duration;
        return copy;
    }
}
