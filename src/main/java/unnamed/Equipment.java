/*
 * Loads one equipment template from "/equip/<id>.bin": description, category, type, an icon from
 * GameUtil2.equipImages, level, prices, rarity, one attribute per GameUtil2.heroStatSlots entry,
 * the required level, and a list of material ids with counts. Bytes it does not use are still read
 * so the stream stays aligned. The name comes from GameUtil2.getEquipName. Part effects come from
 * a second resource, "/equip/<id>.a". They are loaded by the constructor when asked, or later
 * through loadParts, and freeParts releases them. EquipmentData holders raise refCount, and
 * release lowers it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Image;

public final class Equipment {
	public short id;
	public String name;
	public String description;
	public Image icon;
	public byte level;
	public int[] attributes;
	public short[] materials;
	public byte[] materialCounts;
	public byte category;
	public byte type;
	public byte rarity;
	public byte roleIndex;
	public byte hiddenFlag;
	public byte requiredLevel;
	public int buyPrice;
	public int sellPrice;
	/**
	 * Number of EquipmentData instances that use this template. It starts at 0.
	 */
	public int refCount = 0;
	/**
	 * The last byte of the .bin record. A value of zero or less means the .a resource is never
	 * read.
	 */
	private int partCount;
	public FrameSpec[] parts;

	/**
	 * If reading fails, the fields read so far keep their values and the rest stay at their
	 * defaults. partCount then stays 0, so no parts are loaded.
	 */
	public Equipment(short id, boolean loadParts) {
		this.id = id;
		this.name = GameUtil2.getEquipName(this.id);

		try {
			DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream((new StringBuffer()).append("/equip/").append(this.id).append(".bin").toString()));
			this.description = GameUtil.readUtf8(stream);
			this.category = stream.readByte();
			this.type = stream.readByte();
			short iconId = stream.readShort();
			// The icon is looked up by iconId as a decimal string. It is null when equipImages has
			// no entry for it.
			this.icon = (Image) GameUtil2.equipImages.get((new StringBuffer()).append(iconId).toString());
			this.level = stream.readByte();
			this.buyPrice = stream.readInt();
			this.sellPrice = stream.readInt();
			this.rarity = stream.readByte();
			stream.readByte();
			// One attribute per heroStatSlots entry.
			int slotCount = GameUtil2.heroStatSlots.length;
			this.attributes = new int[slotCount];
			GameUtil2.readValues(stream, this.attributes, slotCount, 3);
			this.requiredLevel = stream.readByte();
			// A second block with the same shape is read into a local array and then discarded,
			// which keeps the stream position right.
			int[] skipped = new int[slotCount];
			stream.readByte();
			GameUtil2.readValues(stream, skipped, slotCount, 3);
			stream.readByte();
			stream.readByte();
			// A count of zero or less leaves materials and materialCounts null.
			byte subCount = stream.readByte();
			if (subCount > 0) {
				this.materials = new short[subCount];
				this.materialCounts = new byte[subCount];

				for (int i = 0; i < subCount; ++i) {
					// Each material entry starts with a byte that is skipped.
					stream.readByte();
					this.materials[i] = stream.readShort();
					this.materialCounts[i] = stream.readByte();
				}
			}

			stream.readByte();
			stream.readShort();
			stream.readShort();
			this.partCount = stream.readByte();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (loadParts && this.partCount > 0) {
			this.loadParts();
		}

	}

	/**
	 * freeParts runs first, so a reload releases the old effect sprites before the new array
	 * replaces them.
	 */
	public final void loadParts() {
		if (this.partCount > 0) {
			try {
				DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream((new StringBuffer()).append("/equip/").append(this.id).append(".a").toString()));
				this.freeParts();
				this.parts = GameUtil2.readEffectsDefault(stream, true);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Releases each part's effect sprite before dropping the array. A second call does nothing,
	 * because parts is already null.
	 */
	public final void freeParts() {
		if (this.parts != null) {
			int count = this.parts.length;

			for (int i = 0; i < count; ++i) {
				if (this.parts[i] != null) {
					this.parts[i].clearEffect();
					this.parts[i] = null;
				}
			}

			this.parts = null;
		}

	}

	/**
	 * At zero the template leaves equipmentCache and drops its attributes, icon and parts. Otherwise
	 * it is put back under its id.
	 */
	public final void release() {
		--this.refCount;
		if (this.refCount <= 0) {
			GameUtil2.equipmentCache.remove((new StringBuffer()).append(this.id).toString());
			this.attributes = null;
			this.icon = null;
			this.freeParts();
		} else {
			// Putting it back keeps the cache entry pointing at this instance while holders
			// remain.
			GameUtil2.equipmentCache.put((new StringBuffer()).append(this.id).toString(), this);
		}

	}
}
