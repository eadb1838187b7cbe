/*
 * Holds one animation frame that is cut from a shared sprite sheet and drawn with an offset and a
 * transform. read takes an animation id and gets its sheet image from Sprite.images, loading
 * "/ani/<id>" on first use, and counts the holder in Sprite.frameRefs. It then reads a frame tag
 * and finds that tag's source rectangle in the frame table that loadFrames parses from
 * "/ani/<id>.bin" and keeps in Sprite.frameTables. release lowers the count and drops the image
 * and table once it reaches zero. copy shares the image but does not change the count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;

public final class AnimSprite {
	/**
	 * Key into Sprite.images, Sprite.frameRefs and Sprite.frameTables. It is read as an unsigned
	 * byte, so it is 0 to 255.
	 */
	private int animId;
	private byte frameTag;
	/**
	 * Source rectangle in the sheet, copied from the matching frame-table row by selectFrame.
	 */
	private short srcX;
	private short srcY;
	private short srcWidth;
	private short srcHeight;
	/**
	 * Added to the anchor point passed to draw, or mirrored around it when draw flips.
	 */
	private short offsetX;
	private short offsetY;
	/**
	 * Row index into GameConfig.rotationTable, and the transform used when draw does not mirror.
	 */
	private byte flip;
	private Image image;

	/**
	 * Each row is {tag, x, y, width, height}: x and y are signed shorts, and width and height are
	 * unsigned bytes (0 to 255). On IOException it returns null and caches nothing, so the next
	 * call tries the file again.
	 */
	private static int[][] loadFrames(Integer animKey) {
		int[][] frames;
		if (Sprite.frameTables.containsKey(animKey)) {
			frames = (int[][]) Sprite.frameTables.get(animKey);
		} else {
			try {
				DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream((new StringBuffer()).append("/ani/").append(animKey.intValue()).append(".bin").toString()));
				// The leading short of the file is skipped.
				stream.readShort();
				int count = stream.readUnsignedByte();
				frames = new int[count][5];

				for (int i = 0; i < count; ++i) {
					frames[i][0] = stream.readByte();
					frames[i][1] = stream.readShort();
					frames[i][2] = stream.readShort();
					frames[i][3] = stream.readUnsignedByte();
					frames[i][4] = stream.readUnsignedByte();
				}

				stream.close();
				Sprite.frameTables.put(animKey, frames);
			} catch (IOException e) {
				e.printStackTrace();
				frames = null;
			}
		}

		return frames;
	}

	/**
	 * Takes the first row whose tag matches. With no match the rectangle keeps its earlier values,
	 * which are zeros for a new sprite. A failed load returns null, and reading its length throws
	 * a NullPointerException here.
	 */
	private void selectFrame(byte tag) {
		int[][] frames = loadFrames(new Integer(this.animId));

		for (int i = 0; i < frames.length; ++i) {
			if (frames[i][0] == tag) {
				this.srcX = (short) frames[i][1];
				this.srcY = (short) frames[i][2];
				this.srcWidth = (short) frames[i][3];
				this.srcHeight = (short) frames[i][4];
				break;
			}
		}

	}

	/**
	 * With mirror 0, x is mirrored: offsetX 4 and width 10 at x 100 draw at 86 instead of 104, and
	 * column 2 of rotationTable gives the transform. Mirror 1 does the same on y with column 1.
	 * Any other value draws with the sprite's own flip.
	 */
	protected final void draw(Graphics graphics, int x, int y, int mirror) {
		if (this.image != null) {
			int drawX = x + this.offsetX;
			int drawY = y + this.offsetY;
			byte transform = this.flip;
			switch (mirror) {
				case 0:
					drawX = x - (this.offsetX + this.srcWidth);
					transform = (byte) GameConfig.rotationTable[this.flip][2];
					break;
				case 1:
					drawY = y - (this.offsetY + this.srcHeight);
					transform = (byte) GameConfig.rotationTable[this.flip][1];
			}

			GameUtil.drawSprite(graphics, this.image, drawX, drawY, this.srcX, this.srcY, this.srcWidth, this.srcHeight, transform);
		}

	}

	/**
	 * Stream order is: unsigned byte id, byte frame tag, short offsetX, short offsetY, byte flip.
	 * Each call adds one to the image's count, so each read needs a matching release.
	 */
	protected final void read(DataInputStream stream) throws IOException {
		this.animId = stream.readUnsignedByte();
		Integer animKey = new Integer(this.animId);
		Image loaded;
		int refs;
		if (Sprite.images.containsKey(animKey)) {
			loaded = (Image) Sprite.images.get(animKey);
			refs = (Integer) Sprite.frameRefs.get(animKey);
			Sprite.frameRefs.put(animKey, new Integer(refs + 1));
		} else {
			loaded = GameUtil.loadPngImage((new StringBuffer()).append("/ani/").append(animKey.intValue()).toString(), false);
			Sprite.images.put(animKey, loaded);
			Sprite.frameRefs.put(animKey, new Integer(1));
		}

		this.image = loaded;
		this.frameTag = stream.readByte();
		this.selectFrame(this.frameTag);
		this.offsetX = stream.readShort();
		this.offsetY = stream.readShort();
		this.flip = stream.readByte();
	}

	/**
	 * Does nothing if the id has no count entry. At zero it clears all three tables for the id,
	 * while this instance keeps its own image reference.
	 */
	protected final void release() {
		Integer refs = (Integer) Sprite.frameRefs.get(new Integer(this.animId));
		if (refs != null) {
			int remaining = refs.intValue() - 1;
			if (remaining <= 0) {
				Sprite.frameRefs.remove(new Integer(this.animId));
				Sprite.images.remove(new Integer(this.animId));
				Sprite.frameTables.remove(new Integer(this.animId));
			} else {
				Sprite.frameRefs.put(new Integer(this.animId), new Integer(remaining));
			}
		}

	}

	/**
	 * Copies every field and shares the image. Sprite.frameRefs is not incremented.
	 */
	protected final AnimSprite copy() {
		AnimSprite copy = new AnimSprite();
		copy.animId = this.animId;
		copy.frameTag = this.frameTag;
		copy.srcX = this.srcX;
		copy.srcY = this.srcY;
		copy.srcWidth = this.srcWidth;
		copy.srcHeight = this.srcHeight;
		copy.offsetX = this.offsetX;
		copy.offsetY = this.offsetY;
		copy.flip = this.flip;
		copy.image = this.image;
		return copy;
	}
}
