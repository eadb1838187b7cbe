/*
 * Loads a UI panel from "/ui/<pageId>.ui": its rectangle and a list of SpriteFrame elements.
 * layout then moves the panel for its page id, using the screen size, the letterbox height and
 * other screen state. paint draws the frame and the elements when the page's visibility rule
 * allows it, then the page's soft-key labels or option list. Type 2 elements carry a tile from
 * GameUtil2.getTile, and findItemWidth, getItemHeight and setFocus search for them by frameKey.
 * For type 1 elements, release counts down the static refCounts under the image id frameKey >> 16
 * and clears all three static tables at zero. release also removes the page from
 * GameUtil2.windowCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;

import base.GameLoop;
import base.GameScreen;
import base.GameScreen2;
import base.Monster;
import base.StageRunner;
import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;

public final class MenuView {
	public int pageId;
	/**
	 * When true, paint draws nothing, not even the soft-key labels.
	 */
	public boolean hidden;
	private int posX;
	private int width;
	public int posY;
	private int height;
	private SpriteFrame[] elements;
	/**
	 * Index of the row highlighted on page 66.
	 */
	public static int selectedOption;
	/**
	 * Loaded on the first paint of page 42 or 66, then shared by every view.
	 */
	public static Image optionIcon;
	/**
	 * These three tables are keyed by Integer image id. release decrements refCounts once for each
	 * type 1 element that uses an id.
	 */
	public static Hashtable imageCache = new Hashtable();
	public static Hashtable frameCache = new Hashtable();
	public static Hashtable refCounts = new Hashtable();
	/**
	 * Rows listed on page 66, one fontHeight apart.
	 */
	public static String[] menuLabels = new String[] {"保存游戏", "读取进度", "退出游戏"};

	/**
	 * Record layout: four shorts (x, y, width, height), an unsigned byte count, then per element
	 * four shorts, a type byte, a mirror byte and an int frameKey. Types 2 and 3 add an int layer.
	 * On IOException the elements array may be missing or partly filled, and layout is skipped.
	 */
	public MenuView(int pageId) {
		this.pageId = pageId;

		try {
			DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream((new StringBuffer()).append("/ui/").append(pageId).append(".ui").toString()));
			this.posX = stream.readShort();
			this.posY = stream.readShort();
			this.width = stream.readShort();
			this.height = stream.readShort();
			int count = stream.readUnsignedByte();
			this.elements = new SpriteFrame[count];

			for (int i = 0; i < count; ++i) {
				this.elements[i] = new SpriteFrame();
				this.elements[i].offsetX = stream.readShort();
				this.elements[i].offsetY = stream.readShort();
				this.elements[i].width = stream.readShort();
				this.elements[i].height = stream.readShort();
				this.elements[i].type = stream.readByte();
				this.elements[i].mirror = stream.readByte();
				this.elements[i].frameKey = stream.readInt();
				switch (this.elements[i].type) {
					case 1:
						this.elements[i].prepare();
						break;
					case 2:
						this.elements[i].layer = stream.readInt();
						// The tile takes a copy of the element's rectangle.
						this.elements[i].tile = GameUtil2.getTile((short) this.elements[i].frameKey);
						this.elements[i].tile.posX = this.elements[i].offsetX;
						this.elements[i].tile.posY = this.elements[i].offsetY;
						this.elements[i].tile.width = this.elements[i].width;
						this.elements[i].tile.height = this.elements[i].height;
						break;
					case 3:
						this.elements[i].layer = stream.readInt();
				}
			}

			stream.close();
			// Runs after the read, so per-page rules replace the position stored in the file.
			this.layout();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * "screenWidth - width >> 1" parses as (screenWidth - width) >> 1, which centers the panel: a
	 * 240-wide screen and a 200-wide panel give posX 20. Pages 34, 38 and unlisted ids keep the
	 * file's position.
	 */
	protected final void layout() {
		switch (this.pageId) {
			case 1:
				this.posY = GameScreen2.letterboxHeight;
				break;
			case 2:
				this.posX = GameConfig.screenWidth - this.width;
				this.posY = GameScreen2.letterboxHeight;
				break;
			case 3:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				// Sits above the bottom letterbox with a gap of one more panel height: screen 320,
				// letterbox 20 and height 40 give 220.
				this.posY = GameConfig.screenHeight - GameScreen2.letterboxHeight - (this.height << 1);
				break;
			case 4:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				this.posY = GameConfig.screenHeight - this.height >> 1;
				// Other pages use this anchor to sit 50 pixels below page 4.
				GameLoop.worldScreen.menuAnchorY = this.posY;
				break;
			case 5:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				break;
			case 6:
			case 29:
			case 30:
			case 33:
			case 35:
			case 36:
			case 37:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				this.posY = GameConfig.screenHeight - this.height >> 1;
				break;
			case 7:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				this.posY = GameScreen2.letterboxHeight;
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 40:
			case 41:
			case 42:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				// A menuAnchorY of zero or less means there is no page 4 anchor, so these pages
				// center vertically.
				if (GameLoop.worldScreen != null && GameLoop.worldScreen.menuAnchorY > 0) {
					this.posY = GameLoop.worldScreen.menuAnchorY + 50;
				} else {
					this.posY = GameConfig.screenHeight - this.height >> 1;
				}
				break;
			case 31:
			case 32:
			case 39:
				// Follows the cell found by setFocus, only when both coordinates are positive,
				// then falls through to the break.
				if (GameScreen.mapCol > 0 && GameScreen.mapRow > 0) {
					this.posX = GameScreen.mapCol;
					this.posY = GameScreen.mapRow;
				}
			case 34:
			case 38:
			default:
				break;
			case 64:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				this.posY = GameConfig.screenHeight - this.height;
				break;
			case 65:
				this.posX = GameConfig.screenWidth - this.width >> 1;
				this.posY = GameConfig.screenHeight - this.height;
		}

	}

	/**
	 * Page 2 shows only while the player's target is live, and page 5 only while noticeQueue is
	 * non-empty. The soft-key labels below are drawn even when the panel is not.
	 */
	public final void paint(Graphics graphics) {
		if (!this.hidden) {
			boolean visible = true;
			switch (this.pageId) {
				case 2:
					// A Monster shows only in phase 0 and when not dormant. Any other target is
					// treated as a StageRunner and shows only when active and not dormant.
					if (GameScreen.player.target == null) {
						visible = false;
					} else if (GameScreen.player.target instanceof Monster) {
						Monster monster = (Monster) GameScreen.player.target;
						if (monster.phase != 0 || monster.dormant) {
							visible = false;
						}
					} else {
						StageRunner runner = (StageRunner) GameScreen.player.target;
						if (!runner.active || runner.dormant) {
							visible = false;
						}
					}
					break;
				case 5:
					if (GameScreen.noticeQueue.size() <= 0) {
						visible = false;
					}
			}

			if (visible) {
				// The frame is drawn first, then the elements in file order, so later elements
				// cover earlier ones.
				GameUtil.drawFrame(graphics, this.posX, this.posY, this.width, this.height);

				for (int i = 0; i < this.elements.length; ++i) {
					this.elements[i].draw(graphics, this.posX, this.posY);
				}
			}

			// Cases that return skip the shared labels at the end. Only 6, 36 and 37 reach them.
			switch (this.pageId) {
				case 6:
					break;
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 40:
					if (GameScreen2.letterboxHeight <= 0) {
						GameUtil.drawOutlinedText(graphics, "返回", GameConfig.screenWidth - (GameConfig.glyphWidth << 1), GameConfig.screenHeight - GameConfig.fontHeight, 0, 16777215, 0);
					}
					return;
				case 28:
				case 41:
					if (GameScreen2.letterboxHeight <= 0) {
						GameUtil.drawOutlinedText(graphics, "确认", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 16777215, 0);
						GameUtil.drawOutlinedText(graphics, "返回", GameConfig.screenWidth - (GameConfig.glyphWidth << 1), GameConfig.screenHeight - GameConfig.fontHeight, 0, 16777215, 0);
					}
					return;
				case 33:
					GameUtil.drawOutlinedText(graphics, "设置", this.posX + 3, this.posY + this.height - GameConfig.fontHeight - 2, 0, 0, 16777215);
					GameUtil.drawOutlinedText(graphics, "返回", this.posX + this.width - GameConfig.glyphWidth * 2 - 2, this.posY + this.height - GameConfig.fontHeight - 2, 0, 0, 16777215);
					return;
				case 36:
				case 37:
					GameUtil.drawOutlinedText(graphics, "确定", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
					GameUtil.drawOutlinedText(graphics, "返回", GameConfig.screenWidth - GameConfig.glyphWidth * 2, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
					break;
				case 42:
					if (optionIcon == null) {
						optionIcon = GameUtil.loadImage("/other/opt.png");
					}

					int iconWidth = optionIcon.getWidth();
					int iconHeight = optionIcon.getHeight();
					// Draws the same icon centered at the top and bottom edges with a 2-pixel
					// inset, each with its own transform code.
					GameUtil.drawSprite(graphics, optionIcon, this.posX + (this.width - iconWidth >> 1), this.posY + 2, 0, 0, iconWidth, iconHeight, 6);
					GameUtil.drawSprite(graphics, optionIcon, this.posX + (this.width - iconWidth >> 1), this.posY + this.height - iconHeight - 2, 0, 0, iconWidth, iconHeight, 4);
					GameUtil.drawOutlinedText(graphics, "返回", GameConfig.screenWidth - GameConfig.glyphWidth * 2, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
					return;
				case 66:
					if (optionIcon == null) {
						optionIcon = GameUtil.loadImage("/other/opt.png");
					}

					GameUtil.drawOutlinedText(graphics, "功能", (GameConfig.screenWidth >> 1) - GameConfig.glyphWidth - 3, this.posY + 6, 0, 0, 16777215);
					if (menuLabels != null) {
						// Row i is drawn at screenHeight/4 + fontHeight*(i+1). With a screen
						// height of 320 and a fontHeight of 16, rows 0 to 2 sit at 96, 112 and
						// 128. The selected row gets other colors and the icon 8 pixels to its
						// left, 4 pixels lower.
						for (int i = 0; i < menuLabels.length; ++i) {
							if (selectedOption == i) {
								graphics.drawImage(optionIcon, (GameConfig.screenWidth >> 1) - (GameConfig.glyphWidth << 1) - optionIcon.getWidth() - 8, (GameConfig.screenHeight >> 2) + GameConfig.fontHeight + GameConfig.fontHeight * i + 4, 0);
								GameUtil.drawOutlinedText(graphics, menuLabels[i], (GameConfig.screenWidth >> 1) - (GameConfig.glyphWidth << 1), (GameConfig.screenHeight >> 2) + GameConfig.fontHeight + GameConfig.fontHeight * i, 0, 16777215, 16711680);
							} else {
								GameUtil.drawOutlinedText(graphics, menuLabels[i], (GameConfig.screenWidth >> 1) - (GameConfig.glyphWidth << 1), (GameConfig.screenHeight >> 2) + GameConfig.fontHeight + GameConfig.fontHeight * i, 0, 0, 16777215);
							}
						}
					}

					GameUtil.drawOutlinedText(graphics, "确定", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
					GameUtil.drawOutlinedText(graphics, "返回", GameConfig.screenWidth - GameConfig.glyphWidth * 2, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 16777215);
					return;
				default:
					return;
			}

			// pages 6, 36 and 37 also get the soft-key labels while nothing is scrolled
			if (GameScreen2.letterboxHeight <= 0) {
				GameUtil.drawOutlinedText(graphics, "确定", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 16777215, 0);
				GameUtil.drawOutlinedText(graphics, "返回", GameConfig.screenWidth - (GameConfig.glyphWidth << 1), GameConfig.screenHeight - GameConfig.fontHeight, 0, 16777215, 0);
			}
		}

	}

	/**
	 * Returns the width of the first type 2 element whose frameKey equals key, or 0 if there is
	 * none.
	 */
	public final int findItemWidth(int key) {
		short result = 0;

		for (int i = 0; i < this.elements.length; ++i) {
			if (this.elements[i].type == 2 && this.elements[i].frameKey == key) {
				result = this.elements[i].width;
				break;
			}
		}

		return result;
	}

	/**
	 * The view must not be painted or queried after this, because elements becomes null.
	 */
	public final void release() {
		for (int i = 0; i < this.elements.length; ++i) {
			SpriteFrame element = this.elements[i];
			int imageId;
			switch (element.type) {
				case 1:
					imageId = element.frameKey >> 16;
					Integer key = new Integer(imageId);
					int remaining = (Integer) refCounts.get(key) - 1;
					if (remaining <= 0) {
						refCounts.remove(key);
						imageCache.remove(key);
						frameCache.remove(key);
					} else {
						refCounts.put(key, new Integer(remaining));
					}
					break;
				case 2:
					UiElement tile = element.tile;
					tile.keys = null;
					tile.values = null;
					element.tile = null;
			}
		}

		this.elements = null;
		GameUtil2.windowCache.remove((new StringBuffer()).append(this.pageId).toString());
	}

	/**
	 * Same search as findItemWidth but with the fixed key 46, returning the height.
	 */
	public final int getItemHeight() {
		short result = 0;

		for (int i = 0; i < this.elements.length; ++i) {
			if (this.elements[i].type == 2 && this.elements[i].frameKey == 46) {
				result = this.elements[i].height;
				break;
			}
		}

		return result;
	}

	/**
	 * Stores the cursor's screen position in GameScreen.mapCol and mapRow for pages 31, 32 and 39. The
	 * selection index comes from menuCursor at the current menuLevel.
	 */
	public final void setFocus(int key) {
		boolean found = false;

		for (int i = 0; i < this.elements.length; ++i) {
			if (this.elements[i].type == 2 && this.elements[i].frameKey == key) {
				// Only keys 25 and 32 set a position. Other keys can match an element, but the
				// loop keeps going without setting found.
				switch (key) {
					case 25:
						// values holds {cell width, cell height, gap x, gap y}. With cursor 10 and
						// 20-pixel cells and 4-pixel gaps, column 2 adds 48 and row 1 adds 24.
						int cellWidth = this.elements[i].tile.values[0];
						int cellHeight = this.elements[i].tile.values[1];
						int gapX = this.elements[i].tile.values[2];
						int gapY = this.elements[i].tile.values[3];
						int baseX = this.posX + this.elements[i].offsetX;
						// the grid has 8 cells per row
						GameScreen.mapCol = baseX + (cellWidth + gapX) * (GameScreen.menuCursor[GameScreen.menuLevel] % 8);
						GameScreen.mapRow = this.posY + this.elements[i].offsetY + (cellHeight + gapY) * (GameScreen.menuCursor[GameScreen.menuLevel] / 8);
						found = true;
						break;
					case 32:
						// For key 32 the element whose layer equals the cursor is the target, and
						// the position is its center.
						if (this.elements[i].layer == GameScreen.menuCursor[GameScreen.menuLevel]) {
							GameScreen.mapCol = this.posX + this.elements[i].offsetX + (this.elements[i].width >> 1);
							GameScreen.mapRow = this.posY + this.elements[i].offsetY + (this.elements[i].height >> 1);
							found = true;
						}
				}
			}

			// Stops at the first match. With no match, mapCol and mapRow keep their old values.
			if (found) {
				break;
			}
		}

	}
}
