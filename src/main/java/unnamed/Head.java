package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;

// Renders heads from a base image region plus layered sprite pieces.
public final class Head {
    // Head id; also names the head's resource files.
    private short headId;
    // Draw mode: 0 draws mirrored, any other value draws unmirrored.
    private int side;
    // Head image loaded beside the head bin.
    private Image image;
    // Head dimensions.
    public short width, height;
    // Base origin inside the head image.
    private short offsetX, offsetY;
    // Relative placement offsets for each sprite layer.
    private short[] partX, partY;
    // Source coordinates of every layer in each frame.
    private short[][] frameSrcX, frameSrcY;
    // Source sizes of every layer in each frame.
    private short[][] frameWidths, frameHeights;
    // Id of each frame.
    private int[] frameIds;
    // Index of the selected frame, or -1 when none matches.
    private int frameIndex;
    // Loads the head bin and its image.
    public Head(short headId) {
        super();
        this.headId = headId;
        String data = new StringBuffer().append("/head/").append(this.headId).append(".bin").toString();
        InputStream input = MIDPHelper.getResourceAsStream(data);
        DataInputStream inst = new DataInputStream(input);
        try {
            // The path is used as given, without ".png" added; a failed load leaves image null.
            this.image = GameUtil.loadPngImage(new StringBuffer().append("/head/").append(this.headId).toString(), false);

            this.width = inst.readShort();
            // A width of 0 or less marks a plain head: no layer tables are read and the size comes
            // from the image, so the image must have loaded.
            if (this.width > 0) {
                this.height = inst.readShort();
                this.offsetX = inst.readShort();
                this.offsetY = inst.readShort();
                // The layer count is one byte. Each frame record is a 1-byte id plus 8 bytes per
                // layer, so 3 layers give 25 bytes per frame.
                int indexCount = inst.readByte();
                this.partX = new short[indexCount];
                this.partY = new short[indexCount];
                for (int i = 0; i < indexCount; i++) {
                    this.partX[i] = inst.readShort();
                    this.partY[i] = inst.readShort();
                }
                int frameCount = inst.readByte();
                this.frameSrcX = new short[frameCount][];
                this.frameSrcY = new short[frameCount][];
                this.frameWidths = new short[frameCount][];
                this.frameHeights = new short[frameCount][];
                this.frameIds = new int[frameCount];
                for (int i = 0, j; i < frameCount; i++) {
                    this.frameSrcX[i] = new short[indexCount];
                    this.frameSrcY[i] = new short[indexCount];
                    this.frameWidths[i] = new short[indexCount];
                    this.frameHeights[i] = new short[indexCount];
                    this.frameIds[i] = inst.readByte();
                    for (j = 0; j < indexCount; j++) {
                        this.frameSrcX[i][j] = inst.readShort();
                        this.frameSrcY[i][j] = inst.readShort();
                        this.frameWidths[i][j] = inst.readShort();
                        this.frameHeights[i][j] = inst.readShort();
                    }
                }
            } else {
                this.width = (short) this.image.getWidth();
                this.height = (short) this.image.getHeight();
            }
            inst.close();
        } catch (IOException ex) {
            ex.printStackTrace();

        }
    }
    // Releases the head image and every cached frame-offset table.
    public final void release() {
        this.image = null;
        this.partX = null;
        this.partY = null;
        this.frameSrcX = null;
        this.frameSrcY = null;
        this.frameWidths = null;
        this.frameHeights = null;
        GameUtil2.headCache.remove(new StringBuffer().append(this.headId).toString());
    }
    // Draws the base head plus the selected frame's layers, mirrored when the side is 0.
    public final void draw(Graphics g, int x, int y) {
        int index;
        int length;
        int tx;
        switch (this.side) {
            case 0:
                // A null partX marks a plain head; the whole image is drawn from (0, 0).
                if (this.partX != null) {
                    GameUtil.drawSprite(g, this.image, x, y, this.offsetX, this.offsetY, this.width, this.height, 2);

                    // frameIndex starts at 0, so the first frame is drawn until selectFrame runs;
                    // -1 draws the base only.
                    if (this.frameIndex >= 0) {
                        for (index = 0, length = this.partX.length; index < length; index++) {
                            // Mirrored layers are reflected within the head width; width 40, partX
                            // 5 and a 10-pixel layer give x + 25.
                            tx = (x + this.width) - this.partX[index] - this.frameWidths[this.frameIndex][index];
                            GameUtil.drawSprite(g, this.image, tx, y + this.partY[index], this.frameSrcX[this.frameIndex][index], this.frameSrcY[this.frameIndex][index],
                                    this.frameWidths[this.frameIndex][index], this.frameHeights[this.frameIndex][index], 2);
                        }

                    }
                } else {
                    GameUtil.drawSprite(g, this.image, x, y, 0, 0, this.width, this.height, 2);

                }
                break;
            default:
                if (this.partX != null) {
                    GameUtil.drawSprite(g, this.image, x, y, this.offsetX, this.offsetY, this.width, this.height, 0);

                    if (this.frameIndex >= 0) {
                        for (index = 0, length = this.partX.length; index < length; index++) {
                            GameUtil.drawSprite(g, this.image, x + this.partX[index], y + this.partY[index], this.frameSrcX[this.frameIndex][index],
                                    this.frameSrcY[this.frameIndex][index], this.frameWidths[this.frameIndex][index], this.frameHeights[this.frameIndex][index],
                                    0);
                        }

                    }
                } else {
                    GameUtil.drawSprite(g, this.image, x, y, 0, 0, this.width, this.height, 0);

                }
                break;
        }
    }
    // Selects the frame whose id matches the requested one.
    public final void selectFrame(int frameId) {
        // Plain heads have no frame ids and keep their frameIndex; a miss sets -1.
        if (this.frameIds != null) {
            this.frameIndex = -1;

            for (int i = 0, length = this.frameIds.length; i < length; i++) {
                if (this.frameIds[i] == frameId) {
                    this.frameIndex = i;

                    return;
                }
            }

        }
    }
    // Sets the draw mode.
    public final void setSide(int side) {
        // Only 0 selects the mirrored draw.
        this.side = side;
    }
}
