/*
 * Draws one UI piece whose image and source rectangle come from the packed frameKey. The high 16
 * bits pick an image and frame table under "/ui/", and the low 16 bits pick a row id in that
 * table. prepare must run before a type 1 draw so img and the source fields are set. Images are
 * shared through MenuView.imageCache, with a per-key count in MenuView.refCounts. Parsed frame
 * tables are cached in MenuView.frameCache without any count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * One drawable piece chosen by type. Type 0 passes frameKey to setColor and draws width by height
 * at the offset. Type 1 draws a source region of img. Type 2 hands off to tile.
 */
public final class SpriteFrame {

    public int layer;

    public short width;

    public short height;

    private com.device.ui.lcd.Image img;

    private short srcX;

    private short srcY;

    private short srcWidth;

    private short srcHeight;

    public short offsetX;

    public short offsetY;
    public byte mirror;
    public byte type;
    public UiElement tile;
    public int frameKey;

    /**
     * 读取图片资源文件
     */
    public static com.device.ui.lcd.Image loadImage(Integer res) {
        com.device.ui.lcd.Image img;
        // A hit returns the shared image and raises its count in MenuView.refCounts by one.
        if (MenuView.imageCache.containsKey(res)) {
            img = (com.device.ui.lcd.Image) MenuView.imageCache.get(res);
            int count = ((Integer) MenuView.refCounts.get(res)).intValue();
            MenuView.refCounts.put(res, new Integer(count + 1));
        } else {
            // A miss loads "/ui/<res>", so res 5 gives "/ui/5", and starts the count at 1.
            img = GameUtil.loadPngImage(new StringBuffer().append("/ui/").append(res.intValue()).toString(), false);
            MenuView.imageCache.put(res, img);
            MenuView.refCounts.put(res, new Integer(1));
        }
        return img;
    }

    /**
     * Rows are 5 ints: id, x, y, width, height, with width and height read unsigned (0..255); a
     * leading short in the file is skipped. Cached tables are returned as the same shared arrays.
     */
    private static int[][] loadFrameTable(Integer resId) {
        int[][] table;
        if (MenuView.frameCache.containsKey(resId)) {
            table = (int[][]) MenuView.frameCache.get(resId);
        } else {
            try {
                DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(new StringBuffer().append("/ui/").append(resId.intValue()).append(".bin").toString()));
                in.readShort();
                byte count = in.readByte();
                table = new int[count][5];
                for (int i = 0; i < count; i++) {
                    table[i][0] = in.readByte();
                    table[i][1] = in.readShort();
                    table[i][2] = in.readShort();
                    table[i][3] = in.readUnsignedByte();
                    table[i][4] = in.readUnsignedByte();
                }
                in.close();
                MenuView.frameCache.put(resId, table);
            } catch (IOException e) {
                e.printStackTrace();
                // On failure nothing is cached, so a later call tries the file again.
                return null;
            }
        }
        return table;
    }

    private void selectFrame(int id) {
        int[][] table = loadFrameTable(new Integer(frameKey >> 16));
        // If no row matches, the source rectangle keeps its earlier values.
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                this.srcX = (short) table[i][1];
                this.srcY = (short) table[i][2];
                this.srcWidth = (short) table[i][3];
                this.srcHeight = (short) table[i][4];
                return;
            }
        }
    }

    /**
     * Returns {x, y, width, height} of the first matching row, or four zeros when no row has that
     * id.
     */
    public static int[] getFrameData(int resId, int frameIdx) {
        int[] result = new int[4];
        int[][] table = loadFrameTable(new Integer(resId));
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == frameIdx) {
                result[0] = table[i][1];
                result[1] = table[i][2];
                result[2] = table[i][3];
                result[3] = table[i][4];
                return result;
            }
        }
        return result;
    }

    public final void prepare() {
        this.img = loadImage(new Integer(frameKey >> 16));
        // frameKey 0x00050003 selects image 5 and frame id 3.
        selectFrame(frameKey & 0xFFFF);
    }

    public final void draw(com.device.ui.lcd.Graphics g, int originX, int originY) {
        // The clip is reset to the whole screen before each draw, so a narrower clip left by
        // earlier painting does not cut this piece.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        switch (this.type) {
            case 0:
                g.setColor(this.frameKey);
                g.fillRect(originX + this.offsetX, originY + this.offsetY, this.width, this.height);
                return;
            case 1:
                GameUtil.drawSprite(g, this.img, originX + this.offsetX, originY + this.offsetY, this.srcX, this.srcY, this.srcWidth, this.srcHeight, this.mirror);
                return;
            case 2:
                // The tile receives the bare origin and layer; offsetX and offsetY are not applied
                // here.
                this.tile.paint(g, originX, originY, this.layer);
                return;
            default:
                return;
        }
    }
}
