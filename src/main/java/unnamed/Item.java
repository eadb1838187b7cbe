package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Image;

/**
 * Loaded from "/goods/<id>.bin"; the reads in the constructor must follow the file's byte order,
 * including the bytes read and dropped.
 */
public final class Item {
    // Item id; also names the item's resource file.
    public short goodsId;
    // Item name looked up by id.
    public String name;
    // Description read from the item's resource file.
    public String description;
    // Item type.
    public byte type;
    // Icon taken from the shared goods image table.
    public Image icon;
    // Cooldown length set after each use.
    public int cooldownTime;
    public int buyPrice;
    public int sellPrice;
    // Parallel per-part arrays read from the item's resource file.
    public byte[] partKinds;
    public byte[] partFlags;
    public short[] partAmounts;
    // States referenced by the item, with one flag byte each in stateFlags.
    public State[] states;
    public byte[] stateFlags;
    // Effect frames read from the item's resource file.
    private FrameSpec[] effects;
    public int cooldown;

    // Loads one item definition from resources.
    public Item(short goodsId) {
        super();
        this.goodsId = goodsId;
        this.name = GameUtil2.getGoodsName(this.goodsId);

        String data = new StringBuffer().append("/goods/").append(
                this.goodsId).append(".bin").toString();
        InputStream input = MIDPHelper.getResourceAsStream(data);
        DataInputStream inst = new DataInputStream(input);

        try {
            this.description = GameUtil.readUtf8(inst);
            // Bytes read without being stored keep the stream aligned with the next field.
            inst.readByte();
            this.type = inst.readByte();
            inst.readByte();
            short picId = inst.readShort();

            this.icon = (Image) GameUtil2.goodsImages.get(new StringBuffer()
                    .append(picId).toString());

            this.cooldownTime = inst.readShort();
            inst.readByte();

            this.buyPrice = inst.readInt();
            this.sellPrice = inst.readInt();
            // Each part entry is 5 bytes: kind, one skipped byte, flag, then a 2-byte id.
            int partCount = inst.readByte();
            this.partKinds = new byte[partCount];
            this.partFlags = new byte[partCount];
            this.partAmounts = new short[partCount];
            for (int count = 0; count < partCount; count++) {
                this.partKinds[count] = inst.readByte();
                inst.readByte();
                this.partFlags[count] = inst.readByte();
                this.partAmounts[count] = inst.readShort();
            }

            int stateCount = inst.readByte();
            this.states = new State[stateCount];
            this.stateFlags = new byte[stateCount];
            for (int count = 0; count < stateCount; count++) {
                // Each state entry is 3 bytes: a 2-byte id, then a flag byte.
                short stateId = inst.readShort();
                this.states[count] = GameUtil2.getState(stateId);
                this.stateFlags[count] = inst.readByte();
            }
            this.effects = GameUtil2.readEffectsDefault(inst, true);
            inst.close();
        } catch (IOException ex) {
            ex.printStackTrace();

        }
    }

    // Releases loaded sprite and effect data associated with the item.
    public final void release() {
        // The cache key is the id as a decimal string.
        GameUtil2.itemCache.remove(new StringBuffer().append(this.goodsId)
                .toString());

        this.partKinds = null;

        this.partFlags = null;

        this.partAmounts = null;


        this.stateFlags = null;


        this.icon = null;

        if (this.effects != null) {
            for (int i = 0, len = this.effects.length; i < len; i++) {
                if (this.effects[i] != null) {
                    this.effects[i].clearEffect();

                    this.effects[i] = null;

                }
            }
            this.effects = null;

        }

        if (this.states != null) {
            for (int i = 0, len = this.states.length; i < len; i++) {
                // Unlike effects, every states entry must be non-null here.
                this.states[i].release();

            }
            this.states = null;

        }
    }
}
