/*
 * Runs the in-game screen. Each tick, update() dispatches on GameLoop.currentState and the message
 * type, and paint() draws the matching view: story text, loading progress, the map scene, menu
 * pages, shops or dialogs. World objects live in static Vectors, and rebuildDrawList merges them
 * into drawList in ascending y order; both the update loop and paintScene walk that list. Scripted
 * Sequence objects block on their waiting flag, which dialogs, timers, camera pans, message boxes
 * and letterbox curtains clear when they finish. Menus and popups share the static cursors
 * menuCursor, menuLevel, subCursor and scrollTop, so opening one view resets what the previous
 * view left behind.
 */
package base;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;

import unnamed.Equipment;
import unnamed.EquipmentData;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.Item;
import unnamed.MapEntry;
import unnamed.EnemyData;
import unnamed.Head;
import unnamed.RoleData;
import unnamed.Skill;
import unnamed.CombatTree;
import unnamed.Sprite;
import unnamed.MenuView;

public final class GameScreen {
	public static World player;
	public static GameMap worldView;
	/**绘制列表需要重建*/
	public static boolean refreshPending;
	/**
	 * Total price of a trade popup: the unit price times tradeCount, recomputed on every change of
	 * the count.
	 */
	public static int tradeTotal;
	/**
	 * Cursor shared by several views: the action row in item popups, the quick-slot index 0..3,
	 * the shop grid cell and the teleport list row. Most closing paths set it back to 0.
	 */
	public static int subCursor;
	/**是否显示自动演示提示*/
	public static boolean demoMode;
	public static String errorText;
	/**菜单光标 {页, 一级, 二级}*/
	public static int[] menuCursor;
	public static Sprite previewSprite;
	public static int tradeCount;
	public static int scrollTicks;
	public static int shopCategory;
	/**
	 * The chosen entry as {type, id, count}. Type 1 is equipment, 2 an item, and 3 a skill entry
	 * built by the skill page. Null means nothing is selected.
	 */
	public static short[] selectedGoods;
	public static int mapCol;
	public static int mapRow;
	public static MenuView dialogWindow;
	private static String[] storyLines;
	/**按Y坐标排序的绘制列表*/
	public static Vector drawList = new Vector();
	public static Vector baseDrawables = new Vector();
	public static Vector enemies = new Vector();
	public static Vector mapObjects = new Vector();
	public static Vector lootBags = new Vector();
	public static Vector effects = new Vector();
	public static Vector tempList = new Vector();
	public static Vector questTargets = new Vector();
	/**
	 * Script flags. A value of 40 or more in flags[4] unlocks the quick menu label and key.
	 * flags[13] receives the answer of a script choice box, 1 or 2.
	 */
	public static int[] flags = new int[20];
	/**
	 * Quest progress counts, indexed by the fifth field of a questTargets entry.
	 */
	public static int[] counters = new int[10];
	public static int menuLevel = 0;
	/**
	 * First visible row of whichever list is open. The bag and shop grids move it in steps of 8
	 * and the dialog in steps of 2.
	 */
	public static int scrollTop = 0;
	public static Vector shopItems = new Vector();
	public static Vector noticeQueue = new Vector();
	private static int storyTop = GameConfig.fontHeight * 5;
	/**
	 * Curtain height at which the letterbox animation stops; half the screen height means fully
	 * closed.
	 */
	private int curtainTarget;
	/**消息框类型 1通知 2确认 3计时通知 4选择确认*/
	private int msgType;
	public boolean breakUpdate;
	public int menuAnchorY;
	public int dialogOrigin;
	public Sequence sequence;
	public boolean releaseScript;
	/**
	 * Map id for the pending load, set by startMapLoad before it enters state 22.
	 */
	public int nextMapId;
	public boolean teleportRequested;
	private MenuView menuWindow;
	private MenuView[] menuPages;
	/**帮助提示*/
	public MenuView hintWindow;
	public long hintTime;
	public MenuView popup;
	public MenuView shopWindow;
	public MenuView teleportWindow;
	public MenuView purchaseWindow;
	/**当前对话行已显示的字数*/
	public int textPos;
	/**当前说话人*/
	public String speakerName;
	private int dialogTicks;
	public boolean waitingForKey;
	public boolean loadingScreen;
	private boolean curtainOpening;
	/**
	 * Current curtain height in pixels, moved toward curtainTarget by update in steps of 5.
	 */
	private int curtainHeight;
	/**
	 * Start time in ms of the current timer; 0 disables both timer checks. updateMessage reads
	 * timerLength as milliseconds, while update reads it as seconds when no message is up.
	 */
	private long timerStart;
	private int timerLength;
	private boolean shaking;
	private boolean flashing;
	public boolean comboBump;
	private int demoBlink;
	private boolean cameraPanning;
	private int panMode;
	private int panTargetId;
	private int panTargetX;
	private int panTargetY;
	/**
	 * Camera point moving toward the pan target, passed to worldView.focusOn on each step.
	 */
	private int panX;
	private int panY;
	private int tipIndex;
	private boolean storyReady;
	public EquipmentData tradeItem;
	public Object pendingGoods;
	public Sprite[] tradePreviews;
	public boolean purchaseDone;
	/**
	 * What confirming a type-4 message does: 1 equips the item just bought, 3 overwrites a save, 4
	 * buys shop equipment, 5 teleports.
	 */
	private int confirmAction;
	public String[] msgLines;
	private String[] msgOptions;
	/**
	 * A value of 1 makes closing the message release the waiting sequence.
	 */
	private int msgFlag;
	private int msgX;
	private int msgY;
	private int msgWidth;
	private int msgHeight;
	public Head speakerHead;
	public String[] dialogLines;
	public int dialogLine;
	private boolean storyClosing;
	/**
	 * Teleport destinations as MapEntry objects; an entry with rank 0 is inactive and cannot be
	 * chosen.
	 */
	public Vector mapEntries = new Vector();
	/**
	 * Map the player came from, stored by startMapLoad before each load.
	 */
	public int previousMapId = GameUtil2.startMapId;
	public int teleportMapId = 0;
	/**
	 * Loading progress measured against loadTotal; paintLoading draws nothing while this is 0.
	 */
	public int loadProgress = 0;
	public int loadTotal = 0;
	private int shakeTicks = 0;
	private int flashTicks = 0;
	private int storyBrightness = 0;
	private int storyTicks = 0;

	/**
	 * <li>按编号查找地图对象
	 * @param mode 0、1 查找NPC(1为特殊类型99)，其他查找怪物和首领
	 * */
	public static MapUnit findEntry(Vector list, int id, int mode) {
		// Modes 0 and 1 skip entries that are not Npc and differ only in whether npctype must be
		// 99. Any other mode casts every entry to MapUnit and matches the template id of a Monster
		// or StageRunner; other units never match. The first match wins, and the result is null
		// when nothing matches, which panCamera turns into an immediate release of its sequence.
		int size = list.size();
		for (int i = 0; i < size; i++) {
			MapUnit object;
			Npc npc;
			switch (mode) {
			case 0:
				if (list.elementAt(i) instanceof Npc) {
					npc = (Npc) list.elementAt(i);
					if (id == npc.id && npc.npctype != 99) {
						return npc;
					}
				}
				break;
			case 1:
				if (list.elementAt(i) instanceof Npc) {
					npc = (Npc) list.elementAt(i);
					if (id == npc.id && npc.npctype == 99) {
						return npc;
					}
				}
				break;
			default:
				object = (MapUnit) list.elementAt(i);
				if (object instanceof Monster ? id == ((Monster) object).template.id : object instanceof StageRunner && id == ((StageRunner) object).template.id) {
					return object;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * 绘制指定层的特效
	 */
	private static void paintEffects(Graphics g, int layer) {
		// Effects are picked by their kind field. paintScene calls this once per layer around the
		// y-sorted list: layer 2 below the actors, then layers 3, 1 and 4 above them.
		int size = effects.size();
		for (int i = 0; i < size; i++) {
			SpriteObject effect = (SpriteObject) effects.elementAt(i);
			if (effect.kind == layer) {
				effect.render(g);
			}
		}
	}

	/**
	 * 按Y坐标插入绘制列表
	 */
	private static void insertSorted(Vector list, Actor actor) {
		// A single actor always goes into drawList, whatever list is passed. It lands before the
		// first element whose y is equal or greater, so on a tie it is drawn before the existing
		// one: with y values [10, 30], an actor at 30 goes to index 1.
		if (actor != null) {
			int size = drawList.size();
			boolean inserted = false;
			for (int i = 0; i < size; i++) {
				if (((Actor) drawList.elementAt(i)).y >= actor.y) {
					drawList.insertElementAt(actor, i);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				drawList.addElement(actor);
			}
			return;
		}
		// In list mode, SpriteObjects of nonzero kind are passed over as insertion points, so only
		// plain actors and kind-0 effects set the order. Each item lands before the first such
		// element whose y is at least its own. Every insert is a linear scan of drawList.
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Actor item = (Actor) list.elementAt(i);
			int count = drawList.size();
			boolean inserted = false;
			for (int j = 0; j < count; j++) {
				Actor other = (Actor) drawList.elementAt(j);
				if ((!(other instanceof SpriteObject) || ((SpriteObject) other).kind == 0) && other.y >= item.y) {
					drawList.insertElementAt(item, j);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				drawList.addElement(item);
			}
		}
	}

	/**
	 * 更新装备预览形象
	 */
	private static void updatePreview(Equipment equipment) {
		// The preview is cleared first, so that a null result from the equipment parts falls back
		// to the current hero's own frame sets.
		previewSprite = null;
		if (equipment != null) {
			equipment.loadParts();
			previewSprite = GameUtil2.applyEffect(equipment.parts, previewSprite, -1, true, 0, 1);
		}
		if (previewSprite == null) {
			previewSprite = GameUtil2.applyEffect(player.heroes[player.heroIndex].frameSets, null, -1, true, 0, 1);
		}
	}

	/**
	 * Windows 1 and 5 are toggled on every map, and windows 2 and 3 only on battle maps, matching
	 * which ones paintScene draws. A missing window is skipped.
	 */
	private static void setHudHidden(boolean hidden) {
		MenuView window1 = GameUtil2.getWindow(1);
		if (window1 != null) {
			window1.hidden = hidden;
		}
		MenuView window5 = GameUtil2.getWindow(5);
		if (window5 != null) {
			window5.hidden = hidden;
		}
		if (GameUtil2.battleMap) {
			MenuView window2 = GameUtil2.getWindow(2);
			if (window2 != null) {
				window2.hidden = hidden;
			}
			MenuView window3 = GameUtil2.getWindow(3);
			if (window3 != null) {
				window3.hidden = hidden;
			}
		}
	}

	/**
	 * The rebuild runs only when refreshPending is set. It holds the drawList lock so that anything
	 * else locking on drawList never sees the list half filled.
	 */
	public static void rebuildDrawList() {
		// baseDrawables are copied in their own order, then map objects, enemies, loot bags,
		// effects and finally the player are merged in by y. The state 20 update calls this each
		// tick after actors and the camera have moved, so a pending request costs one rebuild in
		// that tick.
		if (refreshPending) {
			synchronized (drawList) {
				drawList.removeAllElements();
				int size = baseDrawables.size();
				for (int i = 0; i < size; i++) {
					drawList.addElement(baseDrawables.elementAt(i));
				}
				if (mapObjects.size() > 0) {
					insertSorted(mapObjects, null);
				}
				if (enemies.size() > 0) {
					insertSorted(enemies, null);
				}
				if (lootBags.size() > 0) {
					insertSorted(lootBags, null);
				}
				if (effects.size() > 0) {
					insertSorted(effects, null);
				}
				insertSorted(null, player);
			}
			refreshPending = false;
		}
	}

	/**
	 * <li>绘制加载
	 * */
	private void paintLoading(Graphics g) {
		// Nothing is drawn until loadProgress is positive. The percentage is an integer capped at
		// 100: progress 45 of a total of 60 gives 75. The trailing dots follow progress mod 3,
		// giving one, two or three dots.
		if (loadProgress > 0) {
			int percent = loadProgress * 100 / loadTotal;
			if (percent > 100) {
				percent = 100;
			}
			String text = "读取中 " + percent + "% .";
			if (loadProgress % 3 == 1) {
				text += ".";
			} else if (loadProgress % 3 == 2) {
				text += "..";
			}
			/*进度条坐标*/
			int barY = GameConfig.screenHeight - 25;
			// The bar runs from x 40 to 40 pixels short of the right edge. On a 240-pixel screen
			// it is 160 wide, the red fill at 75% is (158 * 75) / 100 = 118 pixels, and the
			// loading sprite sits at the end of the fill, at x 158.
			int barWidth = GameConfig.screenWidth - 80;
			if (GameLoop.loadingSprite != null) {
				GameLoop.loadingSprite.play(-1);
				GameLoop.loadingSprite.draw(g, (barWidth - 2) * percent / 100 + 40, barY + 15);
			}
			GameUtil.drawOutlinedText(g, text, GameConfig.screenWidth - 40 >> 1, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 0xffffff);
			/*绘制进度*/
			g.setColor(0xffffff);
			g.fillRect(40, barY, barWidth, 4);
			g.setColor(0xff0000);
			g.fillRect(41, barY + 1, (barWidth - 2) * percent / 100, 2);
			/*绘制贴士*/
			if (GameUtil2.tips != null && GameUtil2.tips.length > 0) {
				// The tip chosen by pickTip is wrapped to the screen width less four glyphs, then
				// drawn two glyphs in and two font lines down.
				String[] lines = GameUtil.wrapText(GameConfig.font, GameUtil2.tips[tipIndex], GameConfig.screenWidth - (GameConfig.glyphWidth << 2));
				int lineCount = lines.length;
				int x = GameConfig.glyphWidth << 1;
				int y = GameConfig.fontHeight << 1;
				for (int i = 0; i < lineCount; i++) {
					GameUtil.drawOutlinedText(g, lines[i], x, y + GameConfig.fontHeight * i, 0, 0, 0xffffff);
				}
				return;
			}
		}
	}

	/**
	 * <li>绘制消息框
	 * */
	private void paintMessage(Graphics g) {
		// msgX, msgY and the box size come from showMessage; the frame adds a 10-pixel border on
		// each side.
		if (msgType > 0) {
			/*窗体*/
			GameUtil.drawFrame(g, msgX - 10, msgY - 10, msgWidth + 20, msgHeight + 20);
			int lineCount = msgLines.length;
			int offset = 0;
			int gap = 0;
			for (int i = 0; i < lineCount; i++) {
				if (i > 0) {
					// Each line after the first gains 2 extra pixels per index, matching the
					// height showMessage reserves: with fontHeight 12, the third line sits 28
					// pixels below msgY. offset keeps the last line's position so the mark or
					// options can be placed below it.
					gap = i * 2;
				}
				offset = GameConfig.fontHeight * i + gap;
				GameUtil.drawOutlinedText(g, msgLines[i], msgX, msgY + offset, 0, 0xffffff, 0x421501);
			}
			switch (msgType) {
			case 2:
				//绘制确认标志
				GameUtil2.confirmMark.draw(g, GameConfig.screenWidth >> 1, msgY + offset + 2 + (GameConfig.fontHeight << 1));
				return;
			case 4:
				// The first option is drawn one glyph in from the left edge and the second is
				// right-aligned with one glyph of margin. Both sit one font line below the last
				// text line.
				if (msgOptions.length >= 2) {
					int optionY = msgY + offset + 2;
					GameUtil.drawOutlinedText(g, msgOptions[0], GameConfig.glyphWidth + msgX, GameConfig.fontHeight + optionY, 0, 0xffffff, 0x421501);
					int rightX = msgX + msgWidth - GameConfig.glyphWidth * (msgOptions[1].length() + 1);
					GameUtil.drawOutlinedText(g, msgOptions[1], rightX, GameConfig.fontHeight + optionY, 0, 0xffffff, 0x421501);
				}
				return;
			default:
				return;
			}
		}
	}

	/**
	 * <li>左右切换当前菜单项
	 * @param count 项数
	 * */
	private void cycleMenu(int key, int count) {
		// Key 2 steps back and key 3 steps forward, wrapping at both ends: with count 9 and the
		// cursor at 0, key 2 gives 8. A count of 0 ignores the key.
		if (count > 0) {
			boolean changeMenu;
			switch (key) {
			case 2:
				if (menuCursor[menuLevel] > 0) {
					menuCursor[menuLevel]--;
				} else {
					menuCursor[menuLevel] = count - 1;
				}
				changeMenu = true;
				break;
			case 3:
				if (menuCursor[menuLevel] < count - 1) {
					menuCursor[menuLevel]++;
				} else {
					menuCursor[menuLevel] = 0;
				}
				changeMenu = true;
				break;
			default:
				changeMenu = false;
				break;
			}
			if (changeMenu) {
				// Only a change of page (level 0) resets the sub-cursors, scroll, selection and
				// popup, so the next page opens at its top with no stale popup.
				switch (menuLevel) {
				case 0:
					menuLevel = 0;
					scrollTop = 0;
					menuCursor[1] = 0;
					menuCursor[2] = 0;
					selectedGoods = null;
					popup = null;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * <li>绘制游戏场景
	 * */
	private void paintScene(Graphics g) {
		// Shaking moves everything drawn after this point by an offset from a 4-entry table chosen
		// by shakeTicks. The offset is undone before the letterbox bars, so the bars stay still.
		if (shaking) {
			g.translate(0, GameConfig.shakeOffsets[shakeTicks % 4]);
		}
		// While flashing, the map and static entities are replaced by a full-screen fill that
		// alternates black and white on each tick.
		if (flashing) {
			if (flashTicks % 2 == 0) {
				g.setColor(0);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		} else {
			worldView.drawMap(g);
			int size = GameMap.entities.size();
			for (int i = 0; i < size; i++) {
				((Actor) GameMap.entities.elementAt(i)).render(g);
			}
		}
		paintEffects(g, 2);
		int size = drawList.size();
		for (int i = 0; i < size; i++) {
			((Actor) drawList.elementAt(i)).render(g);
		}
		paintEffects(g, 3);
		paintEffects(g, 1);
		paintEffects(g, 4);
		worldView.drawHalo(g);
		MenuView window1 = GameUtil2.getWindow(1);
		if (window1 != null) {
			window1.paint(g);
		}
		MenuView window5 = GameUtil2.getWindow(5);
		if (window5 != null) {
			window5.paint(g);
		}
		if (GameUtil2.battleMap) {
			MenuView window2 = GameUtil2.getWindow(2);
			if (window2 != null) {
				window2.paint(g);
			}
			MenuView window3 = GameUtil2.getWindow(3);
			if (window3 != null) {
				window3.paint(g);
			}
		}
		worldView.drawMinimap(g);
		if (GameUtil2.battleMap) {
			int targetCount = questTargets.size();
			if (targetCount > 0) {
				int color = 0;
				// Quest progress lines start lower while the minimap is shown, so the two do not
				// overlap.
				int top = !worldView.minimapHidden ? 100 : 40;
				for (int i = 0; i < targetCount; i++) {
					String text = "";
					int[] target = (int[]) questTargets.elementAt(i);
					// A quest target is {?, type, id, required count, counters index}. Type 2
					// is an item, type 3 is a monster kill.
					switch (target[1]) {
					case 2: {
						/*收集物品进度*/
						int length = GameUtil2.goodsIds.length;
						text = "";
						// The item name is looked up by id in goodsIds. If the id is not listed,
						// the text stays empty and that line is skipped, though its row is still
						// reserved.
						for (int j = 0; j < length; j++) {
							if (GameUtil2.goodsIds[j] == target[2]) {
								text = GameUtil2.goodsNames[j] + "(" + counters[target[4]] + "/" + target[3] + ")";
								break;
							}
						}
						color = 0x0000ff;
						break;
					}
					case 3: {
						/*击杀怪物进度*/
						EnemyData monster = GameUtil2.getEnemy((short) target[2], false);
						text = monster.name + "(" + counters[target[4]] + "/" + target[3] + ")";
						color = 0xff0000;
						break;
					}
					default:
						break;
					}
					if (text.length() > 0) {
						GameUtil.drawOutlinedText(g, text, 5, top + GameConfig.fontHeight * i, 20, 0xffffff, color);
					}
				}
			}
		}
		if (hintWindow != null) {
			hintWindow.posY = GameScreen2.letterboxHeight;
			hintWindow.paint(g);
		}
		paintCombo(g);
		if (shopWindow != null) {
			shopWindow.paint(g);
		}
		if (teleportWindow != null) {
			teleportWindow.paint(g);
		}
		if (purchaseWindow != null) {
			purchaseWindow.paint(g);
		}
		if (popup != null) {
			popup.paint(g);
		}
		if (shaking) {
			g.translate(0, -GameConfig.shakeOffsets[shakeTicks % 4]);
		}
		// The clip is reset to the full screen before the bars, which cover letterboxHeight pixels
		// at the top and bottom.
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.screenWidth, GameScreen2.letterboxHeight);
		g.fillRect(0, GameConfig.screenHeight - GameScreen2.letterboxHeight, GameConfig.screenWidth, GameScreen2.letterboxHeight);
		// The demo notice switches between a red and a black outline on every paint, because
		// demoBlink advances each time it is drawn.
		if (demoMode && GameScreen2.letterboxHeight > 0 && GameScreen2.transitionDone) {
			int color = demoBlink % 2 == 0 ? 0xff0000 : 0;
			GameUtil.drawOutlinedText(g, "系统在为你自动演示", GameConfig.screenWidth - GameConfig.glyphWidth * 9 >> 1, 5, 20, 0xffffff, color);
			demoBlink++;
		}
	}

	/**
	 * 绘制连击数
	 */
	private void paintCombo(Graphics g) {
		// The digit image is a strip of 11 equal frames, and each decimal digit picks frame (char
		// - '0'). A combo of 23 draws frames 2 and 3 side by side, right-aligned against the label
		// image at the screen's right edge.
		if (GameUtil2.battleMap && player.comboCount > 0) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(player.comboCount);
			int digits = buffer.length();
			Image digitImage;
			int y;
			Image labelImage;
			// comboBump raises the counter to y 40 for the single paint that sees it, after which
			// it drops back to 46. Both branches use the same images.
			if (comboBump) {
				digitImage = GameUtil2.n1Image;
				labelImage = GameUtil2.batterImage;
				comboBump = false;
				y = 40;
			} else {
				digitImage = GameUtil2.n1Image;
				labelImage = GameUtil2.batterImage;
				y = 46;
			}
			int digitWidth = digitImage.getWidth() / 11;
			int height = digitImage.getHeight();
			int left = GameConfig.screenWidth - labelImage.getWidth() - digits * digitWidth;
			for (int i = 0; i < digits; i++) {
				GameUtil.drawSprite(g, digitImage, digitWidth * i + left, y, digitWidth * (buffer.charAt(i) - '0'), 0, digitWidth, height, 0);
			}
			GameUtil.drawSprite(g, labelImage, GameConfig.screenWidth - labelImage.getWidth(), y, 0, 0, labelImage.getWidth(), labelImage.getHeight(), 0);
			return;
		}
	}

	/**
	 * 镜头向目标移动，每次最多5个像素
	 */
	private void updateCamera() {
		// The pan moves 5 pixels per tick along the straight line to the target: dx 30 and dy 40
		// give a distance of 50 and a step of (3, 4). Integer division truncates, and the final
		// stretch of 5 pixels or less snaps onto the target. During a loading screen the distance
		// is forced to 0, so the camera jumps at once.
		int dx = panTargetX - panX;
		int dy = panTargetY - panY;
		int distance = (int) GameUtil.sqrt(dx * dx + dy * dy);
		if (loadingScreen) {
			distance = 0;
		}
		// On arrival the waiting script is released and the target is marked focused. findEntry
		// must find the target, or this dereferences null.
		if (distance <= 5) {
			worldView.focusOn(panTargetX, panTargetY);
			if (sequence != null) {
				sequence.waiting = false;
			}
			cameraPanning = false;
			switch (panMode) {
			case 1:
				player.awake = true;
				break;
			case 2:
				findEntry(mapObjects, panTargetId, 1).awake = true;
				break;
			case 3:
			case 4:
				findEntry(enemies, panTargetId, 2).awake = true;
				break;
			default:
				break;
			}
		} else {
			int stepX = dx * 5 / distance;
			int stepY = dy * 5 / distance;
			panX = stepX + panX;
			panY = stepY + panY;
			worldView.focusOn(panX, panY);
		}
	}

	/**
	 * <li>上下切换菜单层级
	 * @param count 行数
	 * */
	private static void moveMenuLevel(int key, int count) {
		// Key 0 steps back a row and key 1 steps forward. Page 5 is a list with 4 visible rows:
		// from level 0, key 1 enters it. At level 1 the cursor moves with scrollTop following, and
		// the list is left by key 0 on the first row or key 1 on the last. tradeCount is reset on
		// each such key. Page 8 works the same way without scrolling. Any other page treats count
		// as the number of levels and cycles menuLevel, wrapping from the last level back to 0.
		switch (menuCursor[0]) {
		case 5:
			switch (key) {
			case 0:
				if (menuCursor[1] == 0) {
					menuLevel = 0;
					scrollTop = 0;
				} else if (menuCursor[1] > 0) {
					menuCursor[1]--;
					if (menuCursor[menuLevel] < scrollTop && menuCursor[menuLevel] >= 0) {
						scrollTop--;
					}
				}
				tradeCount = 0;
				break;
			case 1:
				if (menuCursor[1] == count - 1) {
					if (menuLevel > 0) {
						menuLevel = 0;
						menuCursor[1] = 0;
						scrollTop = 0;
					} else {
						menuLevel = 1;
					}
				} else if (menuCursor[1] < count - 1) {
					if (menuLevel == 0) {
						menuLevel = 1;
					} else {
						menuCursor[1]++;
						if (menuCursor[menuLevel] >= scrollTop + 4) {
							scrollTop++;
						}
					}
				}
				tradeCount = 0;
				break;
			default:
				break;
			}
			break;
		case 8:
			switch (key) {
			case 0:
				if (menuCursor[1] != 0) {
					if (menuCursor[1] > 0) {
						menuCursor[1]--;
					}
					break;
				}
				menuLevel = 0;
				break;
			case 1:
				if (menuCursor[1] == count - 1) {
					menuLevel = 0;
					menuCursor[1] = 0;
					break;
				}
				if (menuCursor[1] < count - 1) {
					if (menuLevel == 0) {
						menuLevel = 1;
						break;
					}
					menuCursor[1]++;
				}
				break;
			default:
				break;
			}
			break;
		default:
			switch (key) {
			case 0:
				if (menuLevel > 0) {
					menuLevel--;
				}
				break;
			case 1:
				if (menuLevel < count - 1) {
					menuLevel++;
				} else {
					menuLevel = 0;
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * 更新剧情脚本
	 */
	private void updateSequences() {
		// A stopped sequence is dropped. When releaseScript is set, the map script first gets one
		// more update and the sequence is released. If the map has no script, only the flag is
		// cleared, and the stopped sequence is dropped on the next call. Only a running sequence
		// is updated.
		if (sequence != null) {
			if (sequence.stopped) {
				if (releaseScript) {
					if (worldView.script != null) {
						worldView.script.update();
						sequence.release();
						sequence = null;
					}
					releaseScript = false;
				} else {
					sequence = null;
				}
			}
			if (sequence != null && sequence.running) {
				sequence.update();
			}
		}
		// While the loading screen is up, the map script is updated here and released once it
		// stops.
		if (loadingScreen && worldView != null && worldView.script != null) {
			if (worldView.script.stopped) {
				worldView.script.release();
				worldView.script = null;
			} else if (worldView.script.running) {
				worldView.script.update();
			}
		}
	}

	protected static void stopEffect(int ownerId) {
		// Only the first effect whose script id matches is removed.
		int size = effects.size();
		for (int i = 0; i < size; i++) {
			SpriteObject effect = (SpriteObject) effects.elementAt(i);
			if (effect.script.scriptId == ownerId) {
				effect.removeFromWorld();
				break;
			}
		}
	}

	/**
	 * 技能与物品冷却计时
	 */
	private static void tickCooldowns() {
		// Each hero's skill array is read at indices 0..7, and every cooldown above 0 drops by one
		// per call. This runs once per update in states 20 and 23.
		if (player != null) {
			int roleCount = player.heroes.length;
			for (int i = 0; i < roleCount; i++) {
				if (player.heroes[i].skills != null) {
					for (int j = 0; j < 8; j++) {
						if (player.heroes[i].skills[j] != null && player.heroes[i].skills[j].cooldown > 0) {
							player.heroes[i].skills[j].cooldown--;
						}
					}
				}
			}
			int size = player.inventory.size();
			Vector ticked = new Vector();
			for (int i = 0; i < size; i++) {
				short[] entry = (short[]) player.inventory.elementAt(i);
				// Entries of type 2 are items. The cooldown lives on the shared Item, so
				// stacks of the same item count down together, once a tick.
				if (entry[0] == 2) {
					Item item = GameUtil2.getItem(entry[1]);
					if (item != null && item.cooldown > 0 && !ticked.contains(item)) {
						item.cooldown--;
						ticked.addElement(item);
					}
				}
			}
			return;
		}
	}

	/**
	 * The cursor array is created on first use. index is stored at the chosen level, and state 23
	 * is the state that update routes to updateMenu.
	 */
	protected static void openMenu(int page, int level, int index) {
		if (menuCursor == null) {
			menuCursor = new int[3];
		}
		GameScreen.menuLevel = level;
		menuCursor[0] = page;
		menuCursor[GameScreen.menuLevel] = index;
		GameLoop.setState(23);
	}

	/**
	 * Loading is done in state 22 with transitionMode 3. The current map id is stored first so it can be
	 * returned to.
	 */
	private void startMapLoad(int mapId) {
		// Keys are cleared and the letterbox dropped so that neither carries over into the new
		// map.
		GameScreen2.clearKeys();
		GameScreen2.letterboxHeight = 0;
		previousMapId = worldView.mapId;
		this.nextMapId = mapId;
		GameLoop.transitionMode = 3;
		GameLoop.setState(22);
	}

	/**返回键关闭菜单*/
	private static void handleBack(int key) {
		// Key 31 leaves the menu for state 20. The preview sprite is dropped so that updateMenu
		// rebuilds it for whichever hero is current the next time.
		switch (key) {
		case 31:
			previewSprite = null;
			GameLoop.setState(20);
			break;
		default:
			break;
		}
	}

	private static void handleRoleSwitch(int key) {
		switch (key) {
		// Key 99 switches hero and rebuilds the preview from the new hero's first unit, or from
		// the hero's own frames when that unit slot is empty.
		case 99:
			player.switchHero(false);
			if (player.heroes[player.heroIndex].units[0] != null) {
				updatePreview(player.heroes[player.heroIndex].units[0].template);
				break;
			}
			updatePreview(null);
			break;
		default:
			break;
		}
	}

	/**
	 * 弹出窗口按键处理
	 */
	private void handlePopup(int key) {
		// The popup's pageId selects the handler. Every path that leaves the switch by a break,
		// labelled or not, ends at clearKeys; only the returns skip it, such as pages 30 to 39
		// with nothing selected.
		boolean canUpgrade = true;
		short goodsId = 0;
		popupDone: switch (popup.pageId) {
		case 29: {
			/*买卖数量*/
			int unitPrice;
			int stock;
			// In a shop the stock is 0, which means the count is limited only by money. When
			// selling, equipment takes its stock from selectedGoods[2], while items add up the
			// counts of every inventory stack with the same id.
			if (shopWindow != null) {
				unitPrice = ((Item) pendingGoods).buyPrice;
				stock = 0;
			} else {
				if (selectedGoods == null) {
					return;
				}
				switch (selectedGoods[0]) {
				case 1:
					unitPrice = GameUtil2.getUnit(selectedGoods[1]).template.sellPrice;
					stock = selectedGoods[2];
					break;
				case 2:
					stock = 0;
					for (int i = 0; i < player.inventory.size(); i++) {
						short[] entry = (short[]) player.inventory.elementAt(i);
						if (entry[1] == selectedGoods[1]) {
							stock += entry[2];
						}
					}
					unitPrice = GameUtil2.getItem(selectedGoods[1]).sellPrice;
					break;
				default:
					stock = 0;
					unitPrice = 0;
					break;
				}
			}
			switch (key) {
			case 2:
				if (tradeCount > 1) {
					tradeCount--;
				}
				tradeTotal = unitPrice * tradeCount;
				break popupDone;
			case 3:
				// The count rises only while it stays within the stock or, with no stock, while
				// the next unit is affordable. At a price of 50 with 120 money, a count of 2 stays
				// at 2, because 3 * 50 is 150.
				if (stock > 0) {
					if (tradeCount < stock) {
						tradeCount++;
					}
				} else if ((tradeCount + 1) * unitPrice <= player.money) {
					tradeCount++;
				}
				tradeTotal = unitPrice * tradeCount;
				break popupDone;
			// Confirming buys or sells tradeCount units for tradeTotal. Sold equipment is also
			// removed from the unit table and the item list is rebuilt. Confirm and cancel both
			// close the popup and clear the selection.
			case 30:
				if (shopWindow != null) {
					player.money -= tradeTotal;
					player.tryAddItem(2, ((Item) pendingGoods).goodsId, tradeCount);
					showMessage("购买成功，请及时保存", 2, 2, null);
					break;
				}
				player.money += tradeTotal;
				player.removeItem(selectedGoods[0], selectedGoods[1], tradeCount);
				if (selectedGoods[0] == 1) {
					GameUtil2.removeUnit(selectedGoods[1]);
					player.refreshItemList();
				}
				break;
			case 31:
				break;
			default:
				break popupDone;
			}
			popup = null;
			selectedGoods = null;
			if (shopWindow != null) {
				pendingGoods = null;
			}
			break;
		}
		case 30:
			if (selectedGoods != null) {
				switch (key) {
				case 4:
				case 30: {
					// equip returns -1 when the hero cannot wear the piece, 0 when the slot was
					// empty, and otherwise the uid of the piece it replaced. That piece's parts
					// are freed and it is put back into the bag.
					short previous = player.equip(selectedGoods[1]);
					popup = null;
					selectedGoods = null;
					subCursor = 0;
					switch (previous) {
					case -1:
						showMessage("由于等级不够或不属于该角色，不能装备", 2, 2, null);
						break;
					case 0: {
						int size;
						switch (GameScreen.menuCursor[0]) {
						case 1:
							size = player.itemList.size();
							break;
						case 2:
							size = player.inventory.size();
							break;
						default:
							size = 0;
							break;
						}
						// In this case the list may now be shorter, so the cursor is clamped to
						// its last entry.
						if (GameScreen.menuCursor[GameScreen.menuLevel] >= size) {
							GameScreen.menuCursor[GameScreen.menuLevel] = size - 1;
						}
						player.setActionSprite(-1, true, 0, player.facing);
						break;
					}
					default:
						player.setActionSprite(-1, true, 0, player.facing);
						GameUtil2.getUnit(previous).template.freeParts();
						player.addEquipment(previous);
						break;
					}
					break;
				}
				case 31:
					GameUtil2.getUnit(selectedGoods[1]).template.freeParts();
					popup = null;
					selectedGoods = null;
					subCursor = 0;
					break;
				default:
					break;
				}
				break;
			}
			return;
		case 31:
			if (selectedGoods != null) {
				// Four actions wrap between 0 and 3: use, set as quick item, assign to a shortcut
				// slot, and sell. Every confirm resets subCursor, so the shortcut popup opened by
				// action 2 starts at slot 0.
				switch (key) {
				case 0:
					if (subCursor > 0) {
						subCursor--;
						break;
					}
					subCursor = 3;
					break;
				case 1:
					if (subCursor < 3) {
						subCursor++;
						break;
					}
					subCursor = 0;
					break;
				case 4:
				case 30:
					switch (subCursor) {
					case 0:
						if (!player.useItem(selectedGoods[1])) {
							showMessage("冷却时间没有到", 2, 2, null);
						}
						popup = null;
						selectedGoods = null;
						break;
					case 1:
						/*设置为快捷物品*/
						if (selectedGoods[2] > 0) {
							Item item = GameUtil2.getItem(selectedGoods[1]);
							// Only items with exactly one part kind can become quick items: kind 4
							// goes to quick slot 0 and kind 6 to slot 1. Other items are ignored,
							// but the popup still closes.
							if (item.partKinds != null && item.partKinds.length == 1) {
								switch (item.partKinds[0]) {
								case 4:
									player.quickSlots[0] = selectedGoods[1];
									break;
								case 6:
									player.quickSlots[1] = selectedGoods[1];
									break;
								default:
									break;
								}
							}
						}
						popup = null;
						selectedGoods = null;
						break;
					case 2:
						popup = GameUtil2.getWindow(33);
						break;
					case 3:
						/*出售*/
						if (selectedGoods[2] > 0) {
							Item item = GameUtil2.getItem(selectedGoods[1]);
							// Items of type 4 are refused with a message; any other item opens the
							// quantity popup at one unit, priced at its sellPrice.
							if (item.type == 4) {
								showMessage("不能变卖任务物品", 2, 2, null);
								popup = null;
								selectedGoods = null;
								break;
							}
							popup = GameUtil2.getWindow(29);
							tradeCount = 1;
							tradeTotal = item.sellPrice;
						}
						break;
					default:
						break;
					}
					mapCol = 0;
					mapRow = 0;
					subCursor = 0;
					break;
				case 31:
					popup = null;
					selectedGoods = null;
					mapCol = 0;
					mapRow = 0;
					subCursor = 0;
					break;
				default:
					break;
				}
				break;
			}
			return;
		case 32:
			if (selectedGoods != null) {
				// Two actions wrap between 0 and 1: 0 equips through popup 30 and 1 sells through
				// popup 29.
				switch (key) {
				case 0:
					if (subCursor > 0) {
						subCursor--;
						break;
					}
					subCursor = 1;
					break;
				case 1:
					if (subCursor <= 0) {
						subCursor++;
						break;
					}
					subCursor = 0;
					break;
				case 4:
				case 30:
					switch (subCursor) {
					case 0:
						popup = GameUtil2.getWindow(30);
						break;
					case 1:
						/*出售*/
						if (selectedGoods[2] > 0) {
							EquipmentData equipment = GameUtil2.getUnit(selectedGoods[1]);
							popup = GameUtil2.getWindow(29);
							tradeCount = 1;
							tradeTotal = equipment.template.sellPrice;
						}
						break;
					default:
						break;
					}
					mapCol = 0;
					mapRow = 0;
					subCursor = 0;
					break;
				case 31:
					popup = null;
					selectedGoods = null;
					mapCol = 0;
					mapRow = 0;
					subCursor = 0;
					break;
				default:
					break;
				}
				break;
			}
			return;
		case 33:
			if (selectedGoods != null) {
				/*设置快捷栏*/
				switch (key) {
				case 2:
					if (subCursor > 0) {
						subCursor--;
						break;
					}
					subCursor = 3;
					break;
				case 3:
					if (subCursor < 3) {
						subCursor++;
						break;
					}
					subCursor = 0;
					break;
				case 4:
				case 30:
					// A goods entry may sit in only one of the hero's four slots. Any slot already
					// holding the same type and id is cleared before the entry goes into the
					// chosen slot, and the popup stays open.
					for (int i = 0; i < 4; i++) {
						if (player.heroes[player.heroIndex].slots[i][0] == selectedGoods[0] && player.heroes[player.heroIndex].slots[i][1] == selectedGoods[1]) {
							player.heroes[player.heroIndex].slots[i][0] = 0;
							player.heroes[player.heroIndex].slots[i][1] = 0;
							break;
						}
					}
					player.heroes[player.heroIndex].slots[subCursor][0] = selectedGoods[0];
					player.heroes[player.heroIndex].slots[subCursor][1] = selectedGoods[1];
					break;
				case 31:
					popup = null;
					selectedGoods = null;
					subCursor = 0;
					break;
				default:
					break;
				}
				break;
			}
			return;
		case 35: {
			int unitPrice;
			// Shop categories 0 and 1 hold Equipment and category 2 holds Item, priced by the
			// sellPrice of the entry under subCursor. The count rises only while the new total
			// stays strictly below the player's money: at a price of 50 with 120 money, count 1
			// goes to 2 (100 < 120) but not to 3.
			switch (shopCategory) {
			case 0:
			case 1: {
				Equipment equipment = (Equipment) shopItems.elementAt(subCursor);
				unitPrice = equipment.sellPrice;
				goodsId = equipment.id;
				break;
			}
			case 2: {
				Item item = (Item) shopItems.elementAt(subCursor);
				unitPrice = item.sellPrice;
				goodsId = item.goodsId;
				break;
			}
			default:
				unitPrice = 0;
				break;
			}
			switch (key) {
			case 2:
				if (tradeCount > 1) {
					tradeCount--;
				}
				tradeTotal = unitPrice * tradeCount;
				break popupDone;
			case 3:
				if (tradeTotal + unitPrice < player.money) {
					tradeCount++;
				}
				tradeTotal = unitPrice * tradeCount;
				break popupDone;
			case 30:
				player.money -= tradeTotal;
				player.tryAddItem(shopCategory, goodsId, tradeCount);
				break;
			case 31:
				break;
			default:
				break popupDone;
			}
			popup = null;
			break;
		}
		case 39:
			if (selectedGoods != null) {
				/*技能操作*/
				switch (key) {
				case 0:
					if (subCursor > 0) {
						subCursor--;
						break;
					}
					subCursor = 1;
					break;
				case 1:
					if (subCursor <= 0) {
						subCursor++;
						break;
					}
					subCursor = 0;
					break;
				case 4:
				case 30:
					switch (subCursor) {
					case 0: {
						/*加技能点*/
						String error;
						if (player.heroes[player.heroIndex].skillPoints > 0) {
							// If the skill being raised is the player's active skill, the active
							// skill and its shadow are cleared first.
							if (player.skill != null && player.heroes[player.heroIndex].skills[GameScreen.menuCursor[GameScreen.menuLevel]] != null
									&& player.skill.skillId == player.heroes[player.heroIndex].skills[GameScreen.menuCursor[GameScreen.menuLevel]].skillId) {
								player.skill = null;
								player.shadow = null;
							}
							RoleData role = player.heroes[player.heroIndex];
							int slot = GameScreen.menuCursor[GameScreen.menuLevel];
							CombatTree tree = GameUtil2.getCombatTree(role.roleType);
							checkSkill: {
								if (slot >= 0 && slot < role.skills.length) {
									Skill skill;
									if (role.skills[slot] != null) {
										// A skill's level counts how many entries of its row in
										// the combat tree are learned, so the next one is
										// tree.skillIds[slot][level]. A level equal to the row
										// length means the skill is maxed.
										if (role.skills[slot].level >= tree.skillIds[slot].length) {
											GameLoop.worldScreen.showMessage("技能级别已经最高，不能添加技能点", 2, 2, null);
											canUpgrade = false;
											break checkSkill;
										}
										skill = GameUtil2.getSkill(tree.skillIds[slot][role.skills[slot].level]);
									} else {
										skill = GameUtil2.getSkill(tree.skillIds[slot][0]);
									}
									/*检查前置技能*/
									int requiredCount = skill.requiredSkills.length;
									if (requiredCount > 0) {
										// Each required skill id is located in the tree at row j,
										// column n, and that row must be learned past column n: a
										// requirement at column 1 needs level 2 or more. The first
										// requirement that fails shows its message and stops the
										// search.
										findRequirement: for (int i = 0; i < requiredCount; i++) {
											for (int j = 0; j < 8; j++) {
												for (int n = 0; n < tree.skillIds[j].length; n++) {
													if (skill.requiredSkills[i] == tree.skillIds[j][n]) {
														if (role.skills[j] == null) {
															GameLoop.worldScreen.showMessage("升级需要技能：" + GameUtil2.getSkillName(skill.requiredSkills[i]), 2, 2, null);
															canUpgrade = false;
															break findRequirement;
														}
														if (role.skills[j].level - 1 < n) {
															GameLoop.worldScreen.showMessage("升级需要技能：" + GameUtil2.getSkillName(skill.requiredSkills[i]), 2, 2, null);
															canUpgrade = false;
															break findRequirement;
														}
													}
												}
											}
										}
									}
								}
							}
							// Failed checks have already shown their message, so error stays empty
							// and the popup closes either way. Only the no-points case keeps the
							// popup open behind a message.
							if (canUpgrade) {
								player.heroes[player.heroIndex].upgradeSkill(GameScreen.menuCursor[GameScreen.menuLevel]);
								error = "";
							} else {
								error = "";
							}
						} else {
							error = "没有空闲的技能点";
						}
						if (error.length() > 0) {
							showMessage(error, 2, 2, null);
							break;
						}
						popup = null;
						selectedGoods = null;
						mapCol = 0;
						mapRow = 0;
						subCursor = 0;
						break;
					}
					case 1: {
						/*设置快捷技能*/
						boolean learned = false;
						// A skill can go on a shortcut only once it is learned, which is checked
						// by matching skillId across the hero's 8 slots.
						for (int i = 0; i < 8; i++) {
							if (player.heroes[player.heroIndex].skills[i] != null && player.heroes[player.heroIndex].skills[i].skillId == selectedGoods[1]) {
								learned = true;
								break;
							}
						}
						if (learned) {
							popup = GameUtil2.getWindow(33);
							break;
						}
						popup = null;
						selectedGoods = null;
						showMessage("尚未学会技能", 2, 2, null);
						break;
					}
					default:
						break;
					}
					mapCol = 0;
					mapRow = 0;
					subCursor = 0;
					break;
				case 31:
					popup = null;
					selectedGoods = null;
					mapCol = 0;
					mapRow = 0;
					subCursor = 0;
					break;
				default:
					break;
				}
				break;
			}
			return;
		default:
			break;
		}
		GameScreen2.clearKeys();
	}

	/**
	 * 消息框的计时与确认处理
	 * */
	private void updateMessage() {
		// Types 1 and 3 close themselves once timerLength milliseconds have passed; the check also
		// requires a sequence and otherwise returns with the box still up.
		messageDone: switch (msgType) {
		case 1:
		case 3:
			if (timerLength > 0 && timerStart > 0L && sequence != null && System.currentTimeMillis() - timerStart >= timerLength) {
				if (msgFlag == 1) {
					sequence.waiting = false;
				}
				timerStart = 0L;
				timerLength = 0;
				break;
			}
			return;
		case 2:
			// Type 2 stays up until key bit 64 or 32768 is pressed, animating the confirm mark
			// meanwhile. A dialogOrigin of 1 sends the game to state 3 when it closes.
			if (!GameScreen2.wasPressed(64) && !GameScreen2.wasPressed(32768)) {
				GameUtil2.confirmMark.play(-1);
				return;
			}
			msgType = 0;
			msgLines = null;
			//释放确认信号
			if (msgFlag == 1) {
				sequence.waiting = false;
			}
			if (dialogOrigin == 1) {
				GameLoop.setState(3);
			}
			return;
		case 4: {
			// A message with msgFlag 1 records which of the two keys was pressed in flags[13] (1
			// or 2) and releases the sequence. Any other key leaves the box up.
			if (msgFlag == 1) {
				if (GameScreen2.wasPressed(262144)) {
					flags[13] = 1;
					sequence.waiting = false;
					break;
				}
				if (GameScreen2.wasPressed(524288)) {
					flags[13] = 2;
					sequence.waiting = false;
					break;
				}
				return;
			}
			// Otherwise confirmAction decides, with action 30 confirming and 31 cancelling.
			// Branches that break out of messageDone close the box at the end, while the cancel
			// branches clear it themselves.
			int action = GameScreen2.getAction();
			switch (confirmAction) {
			case 1:
				/*装备刚买的装备*/
				switch (action) {
				case 30: {
					// The bought item may belong to another hero, so the hero is switched before
					// equipping. Any piece it replaces goes back to the bag.
					if (player.heroIndex != tradeItem.template.roleIndex) {
						player.switchHero(false);
					}
					short previous = player.equip((short) tradeItem.uid);
					if (previous > 0) {
						GameUtil2.getUnit(previous).template.freeParts();
						player.addEquipment(previous);
					}
					tradePreviews = null;
					subCursor = 0;
					confirmAction = 0;
					purchaseWindow = null;
					tradeItem = null;
					break messageDone;
				}
				case 31:
					tradeItem = null;
					tradePreviews = null;
					subCursor = 0;
					confirmAction = 0;
					purchaseWindow = null;
					msgType = 0;
					msgLines = null;
					return;
				default:
					return;
				}
			case 2:
				switch (action) {
				case 30: {
					player.useItem(((Item) null).goodsId);
					break messageDone;
				}
				case 31:
					GameLoop.setState(3);
					msgType = 0;
					msgLines = null;
					return;
				default:
					return;
				}
			case 3:
				/*覆盖存档*/
				switch (action) {
				case 30:
					// selectedOption holds 1-based save slots while the index arrays are 0-based.
					// The slot's map id, name, time and formatted date are stored, then the index
					// is written out.
					player.saveTo(GameLoop.selectedOption);
					worldView.saveTo(GameLoop.selectedOption);
					GameUtil2.indexIds[GameLoop.selectedOption - 1] = worldView.mapId;
					GameUtil2.indexNames[GameLoop.selectedOption - 1] = worldView.name;
					GameUtil2.indexTimes[GameLoop.selectedOption - 1] = System.currentTimeMillis();
					GameUtil2.indexDates[GameLoop.selectedOption - 1] = GameUtil.formatDate(GameUtil2.indexTimes[GameLoop.selectedOption - 1]);
					GameUtil2.saveIndex();
					break messageDone;
				case 31:
					msgType = 0;
					msgLines = null;
					return;
				default:
					return;
				}
			case 4:
				/*购买装备*/
				switch (action) {
				case 30: {
					// This branch returns instead of closing the box, because showMessage has just
					// replaced it with the success notice, which closing would wipe out.
					player.money -= ((Equipment) pendingGoods).buyPrice;
					player.tryAddItem(shopCategory, ((Equipment) pendingGoods).id, 1);
					msgType = 0;
					msgLines = null;
					showMessage("购买成功，请及时保存", 2, 2, null);
					return;
				}
				case 31:
					msgType = 0;
					msgLines = null;
					return;
				default:
					return;
				}
			case 5:
				/*传送*/
				switch (action) {
				case 30: {
					MapEntry entry = (MapEntry) mapEntries.elementAt(subCursor);
					// Confirming does not load the map here. It stores the id in teleportMapId,
					// and the state 20 update acts on it once the curtain transition is done.
					if (entry.rank != 0 && entry.id != worldView.mapId) {
						GameLoop.worldScreen.teleportMapId = entry.id;
						teleportRequested = true;
						teleportWindow = null;
						subCursor = 0;
						scrollTop = 0;
						break;
					}
					return;
				}
				case 31:
					break;
				default:
					return;
				}
				break;
			default:
				return;
			}
			break;
		}
		default:
			return;
		}
		msgType = 0;
		msgLines = null;
	}

	/**
	 * 传送窗口按键处理
	 */
	private void updateTeleport() {
		// The list shows 6 rows. Moving up from the first row wraps to the last and scrolls to
		// show the final six; moving down from the last row wraps to the top. Choosing an inactive
		// map shows a message, the current map is ignored, and any other map asks for confirmation
		// with confirmAction 5.
		int key = GameScreen2.getAction();
		if (msgType > 0) {
			updateMessage();
		} else if (popup != null) {
			handlePopup(key);
		} else {
			int size = mapEntries.size();
			switch (key) {
			case 0:
				if (subCursor > 0) {
					if (--subCursor < scrollTop) {
						scrollTop--;
					}
					break;
				}
				subCursor = size - 1;
				scrollTop = size - 6;
				break;
			case 1:
				if (subCursor < size - 1) {
					if (++subCursor >= scrollTop + 6) {
						scrollTop++;
					}
					break;
				}
				if (subCursor == size - 1) {
					subCursor = 0;
					scrollTop = 0;
				}
				break;
			case 4:
			case 30:
				if (subCursor >= 0 && subCursor < size) {
					MapEntry entry = (MapEntry) mapEntries.elementAt(subCursor);
					if (entry.rank != 0) {
						if (entry.id != worldView.mapId) {
							confirmAction = 5;
							showMessage("是否传送到" + entry.name, 4, 2, null);
						}
						break;
					}
					showMessage("地图尚未激活，不能传送", 2, 2, null);
				}
				break;
			case 31:
				teleportWindow = null;
				subCursor = 0;
				scrollTop = 0;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 购买装备窗口按键处理
	 */
	private void updatePurchase() {
		// The price is a fixed 600. On success the unit is added to the player and to activeUnits,
		// and a choice message with confirmAction 1 offers to equip it. The window stays open
		// until that message is answered. Key 31 closes the window and clears the previews.
		boolean notEnoughMoney = true;
		switch (GameScreen2.getAction()) {
		case 4:
		case 30:
			if (tradeItem != null) {
				if (player.money >= 600) {
					player.money -= 600;
					GameScreen screen = GameLoop.worldScreen;
					if (screen.tradeItem != null) {
						player.addEquipment(screen.tradeItem.uid);
						GameUtil2.activeUnits.addElement(screen.tradeItem);
						screen.confirmAction = 1;
						screen.dialogOrigin = 4;
						screen.showMessage("购买成功，请及时保存，是否装备", 4, 2, null);
						player.purchaseCount++;
						subCursor = 0;
						screen.purchaseDone = true;
					}
					notEnoughMoney = false;
				}
				if (notEnoughMoney) {
					showMessage("金钱不足", 2, 2, null);
					break;
				}
			}
			return;
		case 31:
			break;
		default:
			return;
		}
		tradePreviews = null;
		purchaseWindow = null;
		subCursor = 0;
		purchaseDone = false;
	}

	/** 菜单界面按键处理*/
	private void updateMenu() {
		// First makes sure the cursor, the item list and a preview sprite exist. Input then goes
		// to the first of these that is open: message, popup, save, help or sound window. Only
		// when none is open does it reach the current page.
		if (GameScreen.menuCursor == null) {
			GameScreen.menuCursor = new int[3];
			GameScreen.menuCursor[0] = 0;
			GameScreen.menuCursor[1] = 0;
			GameScreen.menuCursor[2] = 0;
		}
		if (player.itemList == null) {
			player.refreshItemList();
		}
		if (previewSprite == null) {
			if (player.heroes[player.heroIndex].units[0] != null) {
				updatePreview(player.heroes[player.heroIndex].units[0].template);
			} else {
				updatePreview(null);
			}
		}
		int key = GameScreen2.getKey(true);
		if (msgType > 0) {
			updateMessage();
		} else if (popup != null) {
			handlePopup(key);
		} else if (GameLoop.saveWindow != null) {
			if (GameLoop.handleSaveKey(key)) {
				confirmAction = 3;
				showMessage("是否覆盖当前进度", 4, 2, null);
			}
		} else if (GameLoop.helpWindow != null) {
			GameLoop.handleHelpKey(key);
		} else if (GameLoop.soundWindow != null) {
			GameLoop.handleSoundKey(key);
		} else {
			switch (key) {
			// Key 20 returns to the page tabs without changing the page.
			case 20:
				GameScreen.menuLevel = 0;
				break;
			default:
				switch (GameScreen.menuCursor[0]) {
				case 0:
					cycleMenu(key, 9);
					moveMenuLevel(key, 1);
					handleRoleSwitch(key);
					handleBack(key);
					break;
				case 1:
					/*装备*/
					switch (GameScreen.menuLevel) {
					case 0:
						cycleMenu(key, 9);
						break;
					// On the slot row, key 1 clears the preview so that it is rebuilt at the start
					// of the next updateMenu call.
					case 1:
						cycleMenu(key, GameUtil2.slotCategories.length);
						if (key == 1) {
							previewSprite = null;
						}
						break;
					case 2: {
						int size = player.itemList.size();
						cycleMenu(key, size);
						// The list shows 8 rows, and scrollTop follows the cursor one row at a
						// time.
						if (menuCursor[menuLevel] < scrollTop && menuCursor[menuLevel] >= 0) {
							scrollTop--;
						}
						if (menuCursor[menuLevel] >= scrollTop + 8) {
							scrollTop++;
						}
						switch (key) {
						case 2:
						case 3:
							if (menuCursor[menuLevel] >= 0 && menuCursor[menuLevel] < size) {
								EquipmentData equipment = GameUtil2.getUnit(((short[]) player.itemList.elementAt(menuCursor[menuLevel]))[1]);
								// Equipment of category 0 is previewed on the hero. For any other
								// category the preview shows the hero wearing its first unit, or
								// bare.
								if (equipment.template.category == 0) {
									updatePreview(equipment.template);
								} else if (player.heroes[player.heroIndex].units[0] != null) {
									updatePreview(player.heroes[player.heroIndex].units[0].template);
								} else {
									updatePreview(null);
								}
							}
							break;
						case 4:
							if (menuCursor[menuLevel] >= 0 && menuCursor[menuLevel] < size) {
								selectedGoods = (short[]) player.itemList.elementAt(menuCursor[menuLevel]);
								popup = GameUtil2.getWindow(30);
							}
							break;
						default:
							break;
						}
						break;
					}
					default:
						break;
					}
					moveMenuLevel(key, 3);
					handleRoleSwitch(key);
					handleBack(key);
					break;
				case 2:
					/*背包，每行8格*/
					switch (GameScreen.menuLevel) {
					case 0:
						cycleMenu(key, 9);
						moveMenuLevel(key, 2);
						break;
					case 1:
						switch (key) {
						case 0:
							// The bag is a grid 8 cells wide with 3 rows visible (24 cells), and
							// scrollTop moves by whole rows of 8. Key 0 moves up a row, or back to
							// the tabs from the first row.
							if (menuCursor[menuLevel] >= 8) {
								menuCursor[menuLevel] -= 8;
								if (menuCursor[menuLevel] < scrollTop) {
									scrollTop -= 8;
								}
								break;
							}
							menuLevel = 0;
							scrollTop = 0;
							break;
						case 1: {
							int size = player.inventory.size();
							// With a partial last row, lastRow is the first index of that row.
							// With 19 entries it is 16, so cursor 17 leaves to the tabs, cursor 10
							// moves to 18, and cursor 12 would reach 20 and is clamped to 18. With
							// only full rows, any cursor in the last row leaves to the tabs.
							if (size % 8 > 0) {
								int lastRow = size / 8 << 3;
								if (menuCursor[menuLevel] >= lastRow) {
									menuCursor[menuLevel] = 0;
									menuLevel = 0;
									scrollTop = 0;
									break;
								}
								menuCursor[menuLevel] += 8;
								if (menuCursor[menuLevel] >= size) {
									menuCursor[menuLevel] = size - 1;
									scrollTop += 8;
									break;
								}
								if (menuCursor[menuLevel] >= scrollTop + 24) {
									scrollTop += 8;
								}
								break;
							}
							if (menuCursor[menuLevel] >= size - 8) {
								menuCursor[menuLevel] = 0;
								menuLevel = 0;
								scrollTop = 0;
								break;
							}
							menuCursor[menuLevel] += 8;
							if (menuCursor[menuLevel] >= scrollTop + 24) {
								scrollTop += 8;
							}
							break;
						}
						case 2:
							if (menuCursor[menuLevel] > 0) {
								menuCursor[menuLevel]--;
								if (menuCursor[menuLevel] < scrollTop) {
									scrollTop -= 8;
								}
							}
							break;
						case 3: {
							int size = player.inventory.size();
							if (menuCursor[menuLevel] < size - 1) {
								menuCursor[menuLevel]++;
								if (menuCursor[menuLevel] >= scrollTop + 24) {
									scrollTop += 8;
								}
							}
							break;
						}
						case 4:
						case 30: {
							int size = player.inventory.size();
							if (menuCursor[menuLevel] >= 0 && menuCursor[menuLevel] < size) {
								selectedGoods = (short[]) player.inventory.elementAt(menuCursor[menuLevel]);
								// Equipment opens popup 32 and items of type 1 open popup 31, each
								// after moving the page focus. Items of type 3 go straight to
								// quantity popup 29 when the stack is not empty, and other item
								// types do nothing.
								switch (selectedGoods[0]) {
								case 1:
									menuPages[menuCursor[0]].setFocus(25);
									popup = GameUtil2.getWindow(32);
									break;
								case 2: {
									Item item = GameUtil2.getItem(selectedGoods[1]);
									switch (item.type) {
									case 1:
										menuPages[menuCursor[0]].setFocus(25);
										popup = GameUtil2.getWindow(31);
										break;
									case 3:
										if (selectedGoods[2] > 0) {
											popup = GameUtil2.getWindow(29);
											tradeCount = 1;
											tradeTotal = item.sellPrice;
										}
										break;
									default:
										break;
									}
									break;
								}
								default:
									break;
								}
							}
							break;
						}
						default:
							break;
						}
						break;
					default:
						break;
					}
					handleBack(key);
					break;
				case 3:
					/*技能，两行四列*/
					switch (GameScreen.menuLevel) {
					case 0:
						cycleMenu(key, 9);
						moveMenuLevel(key, 2);
						break;
					case 1:
						switch (key) {
						case 0:
							// The skill page is 2 rows of 4. Keys 0 and 1 jump by 4 between the
							// rows and leave to the tabs past either edge. Keys 2 and 3 move
							// within 0..7 without wrapping. Every move resets scrollTicks.
							if (menuCursor[menuLevel] < 4) {
								menuLevel = 0;
								break;
							}
							menuCursor[menuLevel] -= 4;
							scrollTicks = 0;
							break;
						case 1:
							if (menuCursor[menuLevel] >= 4) {
								menuLevel = 0;
								break;
							}
							menuCursor[menuLevel] += 4;
							scrollTicks = 0;
							break;
						case 2:
							if (menuCursor[menuLevel] > 0) {
								menuCursor[menuLevel]--;
								scrollTicks = 0;
							}
							break;
						case 3:
							if (menuCursor[menuLevel] < 7) {
								menuCursor[menuLevel]++;
								scrollTicks = 0;
							}
							break;
						case 4:
						case 30:
							selectedGoods = null;
							// A skill selection is built as {3, skillId, 1}. An unlearned slot
							// uses the first skill of its row in the combat tree.
							selectedGoods = new short[3];
							selectedGoods[0] = 3;
							selectedGoods[2] = 1;
							if (player.heroes[player.heroIndex].skills[menuCursor[menuLevel]] != null) {
								selectedGoods[1] = player.heroes[player.heroIndex].skills[menuCursor[menuLevel]].skillId;
							} else {
								CombatTree tree = GameUtil2.getCombatTree(player.heroes[player.heroIndex].roleType);
								selectedGoods[1] = tree.skillIds[menuCursor[menuLevel]][0];
							}
							menuPages[menuCursor[0]].setFocus(32);
							popup = GameUtil2.getWindow(39);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					handleRoleSwitch(key);
					handleBack(key);
					break;
				case 4:
					/*装备精炼*/
					forgeDone: {
						// Refining uses two levels. Level 2 lists equipList, and key 4 there picks
						// a piece below 9 stars and moves to level 1. Level 1 refines the
						// selection with key 4, and with no selection it falls back to level 2.
						forgeLevel: switch (GameScreen.menuLevel) {
						case 0:
							cycleMenu(key, 9);
							break;
						case 1:
							if (selectedGoods != null) {
								switch (key) {
								case 4: {
									EquipmentData equipment = GameUtil2.getUnit(selectedGoods[1]);
									if (equipment.grade >= 9) {
										showMessage("9星装备不能升级", 2, 2, null);
										break;
									}
									if (equipment.template.materials != null) {
										// The cost index is stars-1, but never below 0. For
										// example, 0 and 1 star both use refineCosts[0], and 3
										// stars uses refineCosts[2], plus template.materialCounts[0].
										int costIndex = equipment.grade > 0 ? equipment.grade - 1 : 0;
										byte baseCost = equipment.template.materialCounts[0];
										int cost = GameUtil2.refineCosts[costIndex] + baseCost;
										// When materials run short, or once the piece reaches 9
										// stars, the view returns to the list and drops the
										// selection. Materials are removed after the upgrade, and
										// the current hero's totals are recomputed.
										if (cost > player.countItem(equipment.template.materials[0])) {
											Item material = GameUtil2.getItem(equipment.template.materials[0]);
											showMessage(material.name + "数量不足", 2, 2, null);
											GameScreen.menuLevel = 2;
											selectedGoods = null;
											break;
										}
										equipment.upgrade();
										player.removeItem(2, equipment.template.materials[0], cost);
										if (equipment.grade == 9) {
											GameScreen.menuLevel = 2;
											selectedGoods = null;
										}
										player.heroes[player.heroIndex].computeStats(false);
										showMessage(equipment.template.name + "精炼到" + equipment.grade + "星", 2, 2, null);
									}
									break;
								}
								default:
									break;
								}
								moveMenuLevel(key, 3);
								break forgeDone;
							}
							GameScreen.menuLevel = 2;
							break forgeDone;
						case 2: {
							int size = player.equipList.size();
							cycleMenu(key, size);
							if (menuCursor[menuLevel] < scrollTop && menuCursor[menuLevel] >= 0) {
								scrollTop--;
							}
							if (menuCursor[menuLevel] >= scrollTop + 8) {
								scrollTop++;
							}
							switch (key) {
							case 0:
								if (selectedGoods == null) {
									GameScreen.menuLevel = 0;
									break;
								}
								moveMenuLevel(key, 3);
								break;
							case 4:
								if (menuCursor[menuLevel] >= 0 && menuCursor[menuLevel] < size) {
									short[] entry = (short[]) player.equipList.elementAt(menuCursor[menuLevel]);
									if (GameUtil2.getUnit(entry[1]).grade < 9) {
										GameScreen.menuLevel = 1;
										selectedGoods = entry;
									} else {
										showMessage("9星装备不能升级", 2, 2, null);
									}
								}
								moveMenuLevel(key, 3);
								break;
							default:
								break forgeLevel;
							}
							break forgeDone;
						}
						default:
							break forgeDone;
						}
						moveMenuLevel(key, 3);
					}
					handleBack(key);
					break;
				case 5: {
					int length = GameUtil2.tasks.length;
					switch (GameScreen.menuLevel) {
					case 0:
						/*定位到第一个进行中的任务*/
						for (int i = 0; i < length; i++) {
							if (GameUtil2.tasks[i].state == 1) {
								if (i < length - 3) {
									scrollTop = i;
								} else {
									scrollTop = length - 4;
								}
								GameScreen.menuCursor[1] = i;
								break;
							}
						}
						cycleMenu(key, 9);
						break;
					default:
						break;
					}
					handleBack(key);
					moveMenuLevel(key, length);
					break;
				}
				case 6:
					cycleMenu(key, 9);
					moveMenuLevel(key, 1);
					handleBack(key);
					break;
				case 7:
					/*世界地图*/
					switch (GameScreen.menuLevel) {
					case 0:
						cycleMenu(key, 9);
						moveMenuLevel(key, 2);
						// The current map's cell in mapGrid becomes the starting cell; a match
						// stops only the inner loop.
						for (int i = 0; i < GameConfig.mapGrid.length; i++) {
							for (int j = 0; j < GameConfig.mapGrid[i].length; j++) {
								if (GameConfig.mapGrid[i][j] == worldView.mapId) {
									mapCol = j;
									mapRow = i;
									break;
								}
							}
						}
						break;
					case 1:
						switch (key) {
						case 0: {
							// Each move goes to the nearest cell in that direction with a positive
							// map id, skipping gaps. If there is no such cell the cursor stays
							// put, except when moving up, which returns to the tabs.
							if (mapRow <= 0) {
								GameScreen.menuLevel = 0;
								mapCol = 0;
								mapRow = 0;
								break;
							}
							boolean found = false;
							for (int i = mapRow - 1; i >= 0; i--) {
								if (GameConfig.mapGrid[i][mapCol] > 0) {
									mapRow = i;
									found = true;
									break;
								}
							}
							if (!found) {
								GameScreen.menuLevel = 0;
								mapCol = 0;
								mapRow = 0;
							}
							break;
						}
						case 1:
							if (mapRow < GameConfig.mapGrid.length - 1) {
								for (int i = mapRow + 1; i < GameConfig.mapGrid.length; i++) {
									if (GameConfig.mapGrid[i][mapCol] > 0) {
										mapRow = i;
										break;
									}
								}
							}
							break;
						case 2:
							if (mapCol > 0) {
								for (int i = mapCol - 1; i >= 0; i--) {
									if (GameConfig.mapGrid[mapRow][i] > 0) {
										mapCol = i;
										break;
									}
								}
							}
							break;
						case 3:
							if (mapCol < GameConfig.mapGrid[mapRow].length - 1) {
								for (int i = mapCol + 1; i < GameConfig.mapGrid[mapRow].length; i++) {
									if (GameConfig.mapGrid[mapRow][i] > 0) {
										mapCol = i;
										break;
									}
								}
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					handleBack(key);
					break;
				case 8:
					/*系统菜单*/
					switch (GameScreen.menuLevel) {
					case 0:
						cycleMenu(key, 9);
						break;
					case 1:
						switch (key) {
						case 4:
						case 30:
							// System entries: 0 returns to state 20, and 1 sets
							// sceneSwitchPending, which the state 33 handler then answers. 2 and 3
							// open window 40 with saving true or false, 4 opens the sound window,
							// 5 opens help, and 6 requests quitting.
							switch (GameScreen.menuCursor[GameScreen.menuLevel]) {
							case 0:
								GameLoop.setState(20);
								break;
							case 1:
								GameLoop.sceneSwitchPending = true;
								break;
							case 2:
								GameLoop.saving = true;
								GameLoop.selectedOption = 1;
								GameUtil2.readSaves();
								GameLoop.saveWindow = GameUtil2.getWindow(40);
								break;
							case 3:
								GameLoop.saving = false;
								GameLoop.selectedOption = 1;
								GameUtil2.readSaves();
								GameLoop.saveWindow = GameUtil2.getWindow(40);
								break;
							case 4:
								GameLoop.volumeIndex = GameScreen2.volume;
								GameLoop.soundWindow = GameUtil2.getWindow(41);
								break;
							case 5:
								GameLoop.helpWindow = GameUtil2.getWindow(42);
								GameUtil2.loadHelp();
								break;
							case 6:
								GameLoop.quitRequested = true;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					moveMenuLevel(key, 7);
					handleBack(key);
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Drops the player and the map, zeroes flags and counters, resets the shared game data and
	 * clears the temp, quest-target and map-entry lists, then asks for garbage collection.
	 */
	public final void release() {
		player.clearSprite();
		player = null;
		worldView.reset();
		worldView = null;
		sequence = null;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		/*清空数据*/
		GameUtil2.resetAll();
		tempList.removeAllElements();
		questTargets.removeAllElements();
		mapEntries.removeAllElements();
		System.gc();
	}

	/**
	 * 镜头移向目标
	 * @param mode 0坐标 1主角 2、6地图对象 3、4怪物和首领
	 */
	public final void panCamera(int mode, int targetX, int targetY, Sequence sequence) {
		// Every mode starts the pan from the current screen centre, which is the camera position
		// plus half the screen. Mode 2 looks for a type-99 NPC and mode 6 for any other NPC. When
		// the target is missing, the sequence is released at once and no pan starts. updateCamera
		// wakes the target on arrival only for modes 1 to 4.
		this.sequence = sequence;
		cameraPanning = true;
		this.panMode = mode;
		switch (this.panMode) {
		case 0:
			panX = worldView.cameraX + (GameConfig.screenWidth >> 1);
			panY = worldView.cameraY + (GameConfig.screenHeight >> 1);
			this.panTargetX = targetX;
			this.panTargetY = targetY;
			break;
		case 1:
			panX = worldView.cameraX + (GameConfig.screenWidth >> 1);
			panY = worldView.cameraY + (GameConfig.screenHeight >> 1);
			this.panTargetX = player.x;
			this.panTargetY = player.y;
			break;
		case 2: {
			panTargetId = targetX;
			Actor target = findEntry(mapObjects, panTargetId, 1);
			if (target != null) {
				panX = worldView.cameraX + (GameConfig.screenWidth >> 1);
				panY = worldView.cameraY + (GameConfig.screenHeight >> 1);
				this.panTargetX = target.x;
				this.panTargetY = target.y;
				break;
			}
			this.sequence.waiting = false;
			cameraPanning = false;
			break;
		}
		case 3:
		case 4: {
			panTargetId = targetX;
			Actor target = findEntry(enemies, panTargetId, 2);
			if (target != null) {
				panX = worldView.cameraX + (GameConfig.screenWidth >> 1);
				panY = worldView.cameraY + (GameConfig.screenHeight >> 1);
				this.panTargetX = target.x;
				this.panTargetY = target.y;
				break;
			}
			this.sequence.waiting = false;
			cameraPanning = false;
			break;
		}
		case 6: {
			panTargetId = targetX;
			Actor target = findEntry(mapObjects, panTargetId, 0);
			if (target != null) {
				panX = worldView.cameraX + (GameConfig.screenWidth >> 1);
				panY = worldView.cameraY + (GameConfig.screenHeight >> 1);
				this.panTargetX = target.x;
				this.panTargetY = target.y;
				break;
			}
			this.sequence.waiting = false;
			cameraPanning = false;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 显示对话，文本格式为 "名字：内容"，内容为 "%" 时随机选一句
	 * @param side 0、1 对话框左右
	 */
	public final void showDialog(int side, int portraitId, int expression, String text, Sequence sequence) {
		// The text is split on a full-width colon, and with no colon nothing changes. Side 0 uses
		// window 65 and side 1 window 64, and the line is wrapped to the width of that window's
		// item 42. Resetting dialogLine, textPos and scrollTop lets the state 20 update page
		// through it from the start.
		String[] parts = GameUtil.splitString(text, "：");
		if (parts.length >= 2) {
			speakerName = parts[0];
			String line;
			if (parts[1].equalsIgnoreCase("%")) {
				// A line of "%" is replaced by a random entry from GameUtil2.words.
				line = GameUtil2.words[GameUtil.randomRange(0, 100) % GameUtil2.words.length];
			} else {
				line = parts[1];
			}
			this.sequence = sequence;
			switch (side) {
			case 0:
				dialogWindow = GameUtil2.getWindow(65);
				break;
			case 1:
				dialogWindow = GameUtil2.getWindow(64);
				break;
			default:
				break;
			}
			if (portraitId > 0) {
				speakerHead = GameUtil2.getHead(portraitId);
				speakerHead.selectFrame(expression);
				speakerHead.setSide(side);
			}
			dialogLines = GameUtil.wrapText(GameConfig.font, line, dialogWindow.findItemWidth(42));
			dialogLine = 0;
			textPos = 0;
			dialogTicks = 0;
			scrollTop = 0;
			waitingForKey = false;
		}
	}

	/**
	 * 上下黑边收起
	 */
	public final void openBars(int targetHeight, Sequence sequence) {
		// The curtain starts from the current letterbox, or from half the screen (fully closed)
		// when there is none. The state 20 update shrinks curtainHeight by 5 per tick until it
		// reaches the target, then releases the sequence and starts the map music.
		curtainOpening = true;
		loadingScreen = false;
		if (GameScreen2.letterboxHeight > 0) {
			curtainHeight = GameScreen2.letterboxHeight;
		} else {
			curtainHeight = GameConfig.screenHeight >> 1;
		}
		GameScreen2.transitionDone = false;
		this.curtainTarget = targetHeight;
		if (this.curtainTarget > 0) {
			// letterboxHeight jumps to the target while curtainHeight animates down to it in steps of 5.
			GameScreen2.letterboxHeight = this.curtainTarget;
		} else {
			GameScreen2.letterboxHeight = 0;
		}
		if (sequence != null) {
			this.sequence = sequence;
		}
		// loadProgress is reset so that the loading view shows nothing until the next load reports
		// progress.
		loadProgress = 0;
	}

	public final void paint(Graphics g) {
		// The loading screen takes over everything and shows only messages and progress on black.
		// Otherwise the view follows GameLoop.currentState, and messages and errorText are drawn
		// on top in every state.
		if (loadingScreen) {
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			//系统消息
			if (msgType > 0) {
				paintMessage(g);
			}
			//加载进度
			paintLoading(g);
		} else {
			switch (GameLoop.currentState) {
			case 15:
			case 31:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				if (storyLines != null) {
					// Story text is drawn in a grey whose level is storyBrightness, which update
					// fades in and out.
					g.setColor(storyBrightness, storyBrightness, storyBrightness);
					for (int i = 0; i < storyLines.length; i++) {
						g.drawString(storyLines[i], GameConfig.glyphWidth * 2, storyTop + GameConfig.fontHeight * i, 0);
					}
					String string = "";
					if (storyReady) {
						switch (GameLoop.currentState) {
						case 15:
							string = "按任意键跳过";
							break;
						case 31:
							GameUtil.drawOutlinedText(g, "游戏通关", GameConfig.screenWidth - GameConfig.glyphWidth * 4 >> 1, 0, 0, 0, 0xffff00);
							string = "按任意键返回主界面";
							break;
						default:
							break;
						}
						GameUtil.drawOutlinedText(g, string, (GameConfig.screenWidth - GameConfig.font.stringWidth(string)) / 2, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 0xffffff);
					}
				}
				break;
			case 20://游戏主场景
				paintScene(g);
				// The two corner labels show only in free play with no letterbox, dialog, demo or
				// shop, teleport or purchase window. The second label needs flags[4] of 40, the
				// same gate update uses for opening state 33.
				if (GameScreen2.letterboxHeight <= 0 && dialogWindow == null && !demoMode && purchaseWindow == null && shopWindow == null && teleportWindow == null) {
					GameUtil.drawOutlinedText(g, "设置", 0, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0xffffff, 0);
					if (flags[4] >= 40) {
						GameUtil.drawOutlinedText(g, "功能", GameConfig.screenWidth - (GameConfig.glyphWidth << 1), GameConfig.screenHeight - GameConfig.fontHeight, 0, 0xffffff, 0);
					}
				}
				// While a curtain is animating it hides the dialog; the dialog is painted only
				// once the transition is done.
				if (!GameScreen2.transitionDone) {
					g.setColor(0);
					g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					/*绘制上下黑边*/
					g.fillRect(0, 0, GameConfig.screenWidth, curtainHeight);
					g.fillRect(0, GameConfig.screenHeight - curtainHeight, GameConfig.screenWidth, GameConfig.screenHeight);
				} else if (dialogWindow != null) {
					if (dialogWindow != null) {
						dialogWindow.paint(g);
					}
				}
				break;
			case 21://游戏暂停
				paintScene(g);
				GameUtil.drawOutlinedText(g, "游戏暂停", GameConfig.screenWidth - GameConfig.glyphWidth * 4 >> 1, GameConfig.screenHeight - GameConfig.fontHeight >> 1, 20, 0, 0xffffff);
				GameUtil.drawOutlinedText(g, "恢复游戏", GameConfig.screenWidth - GameConfig.glyphWidth * 4, GameConfig.screenHeight - GameConfig.fontHeight, 0, 0, 0xffffff);
				break;
			case 22:
				paintLoading(g);
				break;
			case 23://菜单界面
				paintScene(g);
				if (menuCursor != null) {
					if (menuWindow != null) {
						menuWindow.paint(g);
					}
					if (menuPages != null) {
						// menuPages is indexed by page; initMenu builds pages 0 to 8.
						menuPages[menuCursor[0]].paint(g);
					}
				}
				if (GameLoop.saveWindow != null) {
					GameLoop.saveWindow.paint(g);
				}
				if (GameLoop.helpWindow != null) {
					GameLoop.helpWindow.paint(g);
				}
				if (GameLoop.soundWindow != null) {
					GameLoop.soundWindow.paint(g);
				}
				if (popup != null) {
					popup.paint(g);
				}
				break;
			case 32:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0xffffff);
				String string = "短信发送中";
				int x = GameConfig.screenWidth - GameConfig.font.stringWidth(string) >> 1;
				int y = GameConfig.screenHeight >> 1;
				g.drawString(string, x, y, 0);
				break;
			case 33:
				paintScene(g);
				if (GameLoop.saveWindow != null) {
					GameLoop.saveWindow.paint(g);
				} else {
					MenuView window = GameUtil2.getWindow(66);
					if (window != null) {
						window.paint(g);
					}
				}
				break;
			default:
				break;
			}

			if (msgType > 0) {
				/*绘制消息*/
				paintMessage(g);
			}
			if (errorText != null && errorText.length() > 0) {
				String[] lines = GameUtil.wrapText(GameConfig.font, errorText, GameConfig.screenWidth);
				for (int i = 0; i < lines.length; i++) {
					GameUtil.drawOutlinedText(g, lines[i], 0, i * GameConfig.fontHeight, 0, 0xffffff, 0);
				}
			}
		}
	}

	/**
	 * 显示消息框
	 * @param type 1通知 2确认 3计时通知 4选择确认(选项用 "|" 分隔)
	 * */
	public final void showMessage(String text, int type, int flag, Sequence sequence) {
		// Type 4 text may carry its own options after "|" separators; otherwise two default option
		// labels are used.
		msgLines = null;
		if (type == 4) {
			String[] parts = GameUtil.splitString(text, "|");
			if (parts.length > 1) {
				msgOptions = new String[parts.length - 1];
				for (int i = 1; i < parts.length; i++) {
					msgOptions[i - 1] = parts[i];
				}
				msgLines = GameUtil.wrapText(GameConfig.font, parts[0], GameConfig.textWidth);
			} else {
				msgOptions = new String[2];
				msgOptions[0] = "是";
				msgOptions[1] = "否";
				msgLines = GameUtil.wrapText(GameConfig.font, text, GameConfig.textWidth);
			}
		} else {
			msgLines = GameUtil.wrapText(GameConfig.font, text, GameConfig.textWidth);
		}
		//设置窗口的宽高
		if (msgLines.length == 1) {
			msgWidth = msgLines[0].length() * GameConfig.glyphWidth;
			msgHeight = msgLines.length * GameConfig.fontHeight;
		} else {
			msgWidth = GameConfig.textWidth;
			msgHeight = msgLines.length * GameConfig.fontHeight + (msgLines.length - 1) * 2;
		}
		msgX = GameConfig.screenWidth - msgWidth >> 1;
		msgY = GameConfig.screenHeight - msgHeight >> 1;
		this.msgType = type;
		this.msgFlag = flag;
		this.sequence = sequence;
		// Keys are cleared so that the key that raised the message cannot dismiss it in the same
		// tick.
		GameScreen2.clearKeys();
		switch (type) {
		case 1:
		case 3:
			//延迟关闭消息框
			timerStart = System.currentTimeMillis();
			timerLength = 3000;
			break;
		case 2:
		case 4:
			msgHeight += GameConfig.fontHeight;
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a flash of alternating fills. update counts flashTicks down and stops flashing once
	 * it goes below 0.
	 */
	public final void flash() {
		flashTicks = 6;
		flashing = true;
	}

	/**
	 * 上下黑边合拢
	 */
	public final void closeBars(int targetHeight, Sequence sequence) {
		// A target of 0 means half the screen, fully closed, after which update switches to the
		// loading screen. A smaller target leaves a letterbox, and a scripted close to a letterbox
		// hides the HUD windows. The curtain grows by 5 per tick.
		curtainOpening = false;
		if (GameScreen2.letterboxHeight > 0) {
			curtainHeight = GameScreen2.letterboxHeight;
		} else {
			curtainHeight = 0;
		}
		GameScreen2.transitionDone = false;
		curtainTarget = targetHeight == 0 ? GameConfig.screenHeight >> 1 : targetHeight;
		if (sequence != null) {
			this.sequence = sequence;
			if (curtainTarget < GameConfig.screenHeight >> 1) {
				setHudHidden(true);
			}
		}
	}

	/**
	 * <li>读取剧情文字
	 * */
	public final void loadStory(String name, int width) {
		// The resource holds one string read with readUTF (a 2-byte length, then modified UTF-8),
		// which is wrapped to width and centred vertically. storyLines is set to an empty array
		// before reading, so a failed read leaves nothing to draw.
		String path = "/" + name;
		InputStream stream = MIDPHelper.getResourceAsStream(path);
		DataInputStream input = new DataInputStream(stream);
		try {
			storyLines = null;
			storyLines = new String[0];
			String text = input.readUTF();
			storyLines = GameUtil.wrapText(GameConfig.font, text, width);
			storyTop = (GameConfig.screenHeight - storyLines.length * GameConfig.fontHeight) / 2;
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**随机选一条加载贴士*/
	public final void pickTip() {
		// randomRange(0, 100) modulo the tip count picks the index. With no tips, the previous
		// index stays.
		if (GameUtil2.tips != null && GameUtil2.tips.length > 0) {
			tipIndex = GameUtil.randomRange(0, 100) % GameUtil2.tips.length;
		}
	}

	/**
	 * @param seconds 秒数到后释放脚本
	 */
	public final void startTimer(int seconds, Sequence sequence) {
		// Seconds are stored as given. update releases the sequence once that many whole seconds
		// have passed while no message is up.
		timerStart = System.currentTimeMillis();
		this.timerLength = seconds;
		this.sequence = sequence;
	}

	/**初始化菜单窗口*/
	protected final void initMenu() {
		// Window 4 is the menu frame, and windows 20 to 28 are the nine pages indexed by
		// menuCursor[0]. Each is built once and kept.
		if (menuWindow == null) {
			menuWindow = GameUtil2.getWindow(4);
		}
		if (menuPages == null) {
			menuPages = new MenuView[9];
			for (int i = 0; i < 9; i++) {
				menuPages[i] = GameUtil2.getWindow(i + 20);
			}
			return;
		}
	}

	/**
	 * <li>震动屏幕
	 * */
	public final void shake(int ticks) {
		// Each update in free play counts shakeTicks down and stops shaking below 0; paintScene
		// picks offsets by shakeTicks modulo 4.
		this.shakeTicks = ticks;
		shaking = true;
	}

	public final void update() {
		// Message type 0 checks the seconds timer and then falls through into the state handling.
		// Types 1 to 4 run only updateMessage, so the world and menus pause while a message is up.
		switch (msgType) {
		case 0:
			if (sequence != null && timerLength > 0 && timerStart > 0L && (System.currentTimeMillis() - timerStart) / 1000L >= timerLength) {
				sequence.waiting = false;
				timerStart = 0L;
				timerLength = 0;
			}
		default:
			stateDone: switch (GameLoop.currentState) {
			case 15:
			case 31:
				/*剧情文字淡入淡出*/
				if (storyReady) {
					storyTicks++;
					if (storyTicks >= 100) {
						storyClosing = true;
					}
					if (GameScreen2.hasHeldKeys()) {
						storyReady = false;
						storyClosing = true;
						storyBrightness = 0;
						storyTicks = 0;
						GameScreen2.clearKeys();
					}
				} else {
					storyBrightness += 2;
				}
				if (storyClosing) {
					if (storyBrightness <= 0) {
						// The opening story (15) goes on to load with transitionMode 1. The ending (31)
						// returns to state 3.
						if (GameLoop.currentState == 15) {
							GameLoop.transitionMode = 1;
							GameLoop.setState(22);
						} else {
							GameLoop.setState(3);
						}
						storyReady = false;
						storyClosing = false;
						storyLines = null;
						storyBrightness = 0;
						break;
					}
					storyBrightness -= 2;
					break;
				}
				if (!storyReady && storyBrightness >= 250) {
					storyReady = true;
				}
				break;
			case 20:
				// The hint window closes 5 seconds after hintTime.
				if (hintWindow != null && (System.currentTimeMillis() - hintTime) / 1000L >= 5L) {
					hintTime = 0L;
					hintWindow = null;
				}
				if (shopWindow != null) {
					int key = GameScreen2.getAction();
					if (msgType > 0) {
						updateMessage();
					} else if (popup != null) {
						handlePopup(key);
					} else {
						// The shop list is rebuilt on every tick. Category 0 holds visible
						// equipment of category 1 or 8, category 1 all other visible equipment,
						// and category 2 items of type 1.
						shopItems.removeAllElements();
						switch (shopCategory) {
						case 0: {
							int count = GameUtil2.equipIds.length;
							for (int i = 0; i < count; i++) {
								Equipment equipment = GameUtil2.getEquipment(GameUtil2.equipIds[i], false);
								if (equipment.hiddenFlag == 0 && (equipment.category == 1 || equipment.category == 8)) {
									shopItems.addElement(equipment);
								}
							}
							break;
						}
						case 1: {
							int count = GameUtil2.equipIds.length;
							for (int i = 0; i < count; i++) {
								Equipment equipment = GameUtil2.getEquipment(GameUtil2.equipIds[i], false);
								if (equipment.hiddenFlag == 0 && equipment.category != 1 && equipment.category != 8) {
									shopItems.addElement(equipment);
								}
							}
							break;
						}
						case 2: {
							int count = GameUtil2.goodsIds.length;
							for (int i = 0; i < count; i++) {
								Item item = GameUtil2.getItem(GameUtil2.goodsIds[i]);
								if (item.type == 1) {
									shopItems.addElement(item);
								}
							}
							break;
						}
						default:
							break;
						}
						int size = shopItems.size();
						switch (key) {
						case 0:
							// The grid is 8 cells wide with 24 visible, as in the bag, but moving
							// down past the end wraps to the first cell instead of clamping.
							if (subCursor >= 8 && (subCursor -= 8) < scrollTop) {
								scrollTop -= 8;
							}
							break;
						case 1: {
							if (size % 8 > 0) {
								int lastRow = size / 8 << 3;
								if (subCursor >= lastRow) {
									subCursor = 0;
									scrollTop = 0;
									break;
								}
								if ((subCursor += 8) >= size) {
									subCursor = 0;
									scrollTop = 0;
									break;
								}
								if (subCursor >= scrollTop + 24) {
									scrollTop += 8;
								}
								break;
							}
							if (subCursor >= size - 8) {
								subCursor = 0;
								scrollTop = 0;
								break;
							}
							if ((subCursor += 8) >= scrollTop + 24) {
								scrollTop += 8;
							}
							break;
						}
						case 2:
							if (subCursor > 0 && --subCursor < scrollTop) {
								scrollTop -= 8;
							}
							break;
						case 3:
							if (subCursor < size - 1 && ++subCursor >= scrollTop + 24) {
								scrollTop += 8;
							}
							break;
						case 4:
						case 30:
							if (subCursor >= 0 && subCursor < size) {
								switch (shopCategory) {
								case 0:
								case 1: {
									Equipment equipment = (Equipment) shopItems.elementAt(subCursor);
									// Equipment goes to a choice message with confirmAction 4
									// after a money check; items open the quantity popup at one
									// unit.
									if (player.money >= equipment.buyPrice) {
										confirmAction = 4;
										showMessage("是否购买" + equipment.name, 4, 2, null);
										pendingGoods = equipment;
										break;
									}
									showMessage("金钱不足", 2, 2, null);
									break;
								}
								case 2: {
									Item item = (Item) shopItems.elementAt(subCursor);
									if (player.money >= item.buyPrice) {
										popup = GameUtil2.getWindow(29);
										tradeCount = 1;
										tradeTotal = item.buyPrice;
										pendingGoods = item;
										break;
									}
									showMessage("金钱不足", 2, 2, null);
									break;
								}
								default:
									break;
								}
							}
							break;
						case 31:
							shopWindow = null;
							subCursor = 0;
							scrollTop = 0;
							shopItems.removeAllElements();
							break;
						default:
							break;
						}
					}
				} else if (teleportWindow != null) {
					updateTeleport();
				} else if (purchaseWindow != null) {
					updatePurchase();
				} else if (popup == null) {
					int count = drawList.size();
					// Each actor is updated in y order, and the size check guards against the list
					// shrinking during the loop. A state change ends the rest of this tick, while
					// breakUpdate ends only the actor loop.
					for (int i = 0; i < count && drawList.size() > i; i++) {
						((Actor) drawList.elementAt(i)).update();
						if (GameLoop.currentState != 20) {
							break stateDone;
						}
						if (breakUpdate) {
							breakUpdate = false;
							break;
						}
					}
					int effectCount = effects.size();
					// Effects of nonzero kind are updated here as well.
					for (int i = 0; i < effectCount; i++) {
						SpriteObject effect = (SpriteObject) effects.elementAt(i);
						if (effect.kind != 0) {
							effect.update();
						}
					}
					if (shaking) {
						shakeTicks--;
						if (shakeTicks < 0) {
							shakeTicks = 0;
							shaking = false;
						}
					}
					if (flashing) {
						flashTicks--;
						if (flashTicks < 0) {
							flashTicks = 0;
							flashing = false;
						}
					}
					if (cameraPanning) {
						updateCamera();
					}
					rebuildDrawList();
					if (dialogWindow != null) {
						/*对话逐字显示，每次显示两行*/
						dialogTicks++;
						int key = GameScreen2.getKey(false);
						if (textPos < dialogLines[dialogLine].length()) {
							textPos = dialogLines[dialogLine].length();
							switch (key) {
							case 4:
								dialogLine = scrollTop + 2 - 1;
								if (dialogLine > dialogLines.length - 1) {
									dialogLine = dialogLines.length - 1;
								}
								textPos = dialogLines[dialogLine].length() - 1;
								break;
							default:
								break;
							}
						} else if (dialogLine < dialogLines.length - 1) {
							if (dialogLine - scrollTop <= 0) {
								dialogLine++;
								textPos = 0;
								switch (key) {
								case 4:
									dialogLine = scrollTop + 2 - 1;
									if (dialogLine > dialogLines.length - 1) {
										dialogLine = dialogLines.length - 1;
									}
									textPos = dialogLines[dialogLine].length() - 1;
									break;
								default:
									break;
								}
							} else {
								waitingForKey = true;
								switch (key) {
								case 4:
									dialogLine++;
									textPos = 0;
									scrollTop += 2;
									waitingForKey = false;
									break;
								default:
									break;
								}
							}
						} else {
							// On the last line, key 4 closes the dialog, releases the sequence and
							// clears the dialog state.
							waitingForKey = true;
							switch (key) {
							case 4:
								sequence.waiting = false;
								dialogWindow = null;
								speakerName = null;
								speakerHead = null;
								dialogLines = null;
								dialogLine = 0;
								textPos = 0;
								dialogTicks = 0;
								scrollTop = 0;
								waitingForKey = false;
								break;
							default:
								break;
							}
						}
					} else {
						// A pending teleport with no sequence first closes the curtain fully, and
						// the closing branch below then starts the load. With a sequence, the load
						// starts at once.
						if (teleportMapId > 0 && GameScreen2.transitionDone) {
							if (sequence == null) {
								closeBars(0, null);
							} else {
								startMapLoad(teleportMapId);
								teleportMapId = 0;
							}
						}
						// Action 30 opens the menu with a fresh cursor. On battle maps autoTicks
						// is reset unless auto fight is on.
						if (GameScreen2.getAction() == 30) {
							if (GameUtil2.battleMap && !player.autoFight) {
								player.autoTicks = 0;
							}
							menuLevel = 0;
							menuCursor = null;
							GameLoop.setState(23);
						}
						if (GameScreen2.wasPressed(524288) && flags[4] >= 40 && GameScreen2.letterboxHeight == 0 && GameScreen2.transitionDone && !loadingScreen) {
							GameLoop.setState(33);
						}
						if (!GameScreen2.transitionDone) {
							if (curtainOpening) {
								// When opening reaches the target, the transition ends. A scripted
								// open hides the HUD if a letterbox remains, or otherwise restores
								// the HUD and input. Then the map music starts.
								if (curtainHeight <= curtainTarget) {
									GameScreen2.transitionDone = true;
									GameScreen2.clearKeys();
									if (sequence != null) {
										sequence.waiting = false;
										if (GameScreen2.letterboxHeight > 0) {
											setHudHidden(true);
										} else {
											setHudHidden(false);
											GameScreen2.inputEnabled = true;
										}
									}
									if (GameUtil2.battleMap) {
										GameScreen2.playMidi("fight.mid");
									} else {
										GameScreen2.playMidi("city.mid");
									}
									if (GameScreen2.midiPlayer != null) {
										GameScreen2.midiPlayer.play();
									}
								} else {
									curtainHeight -= 5;
								}
							} else if (curtainHeight >= curtainTarget) {
								GameScreen2.transitionDone = true;
								GameScreen2.clearKeys();
								if (curtainTarget < GameConfig.screenHeight >> 1) {
									GameScreen2.letterboxHeight = curtainTarget;
								} else {
									loadingScreen = true;
									GameScreen2.letterboxHeight = 0;
								}
								if (teleportMapId > 0) {
									startMapLoad(teleportMapId);
									teleportMapId = 0;
								} else if (sequence != null) {
									sequence.waiting = false;
								}
							} else {
								curtainHeight += 5;
							}
						}
					}
				} else {
					// With a popup open in free play, only the popup receives the key, while
					// sequences and cooldowns still tick.
					handlePopup(GameScreen2.getAction());
				}
				updateSequences();
				tickCooldowns();
				break;
			case 21:
				// The pause state resumes on key bit 524288, the same bit that opens state 33 in
				// free play.
				if (GameScreen2.wasPressed(524288)) {
					GameLoop.setState(20);
				}
				break;
			case 23:
				updateMenu();
				updateSequences();
				tickCooldowns();
				break;
			case 33: {
				// A pending scene switch waits for an answer: 30 goes to state 3 and 31 cancels.
				// Any other key keeps it waiting.
				if (GameLoop.sceneSwitchPending) {
					switch (GameScreen2.getAction()) {
					case 30:
						GameLoop.setState(3);
						break;
					case 31:
						break;
					default:
						break stateDone;
					}
					GameLoop.sceneSwitchPending = false;
					break;
				}
				int key = GameScreen2.getKey(true);
				if (GameLoop.saveWindow != null) {
					if (GameLoop.handleSaveKey(key)) {
						confirmAction = 3;
						showMessage("是否覆盖当前进度", 4, 2, null);
					}
					break;
				}
				// The quick menu cursor wraps over menuLabels. Options 0 and 1 open window 40 with
				// saving true or false, and option 2 requests quitting. Key 31 returns to play and
				// resets the option state.
				switch (key) {
				case 0:
					if (MenuView.selectedOption > 0) {
						MenuView.selectedOption--;
						break;
					}
					MenuView.selectedOption = MenuView.menuLabels.length - 1;
					break;
				case 1:
					if (MenuView.selectedOption < MenuView.menuLabels.length - 1) {
						MenuView.selectedOption++;
						break;
					}
					MenuView.selectedOption = 0;
					break;
				case 4:
				case 30:
					switch (MenuView.selectedOption) {
					case 0:
						GameLoop.saving = true;
						GameLoop.selectedOption = 1;
						GameUtil2.readSaves();
						GameLoop.saveWindow = GameUtil2.getWindow(40);
						break;
					case 1:
						GameLoop.saving = false;
						GameLoop.selectedOption = 1;
						GameUtil2.readSaves();
						GameLoop.saveWindow = GameUtil2.getWindow(40);
						break;
					case 2:
						GameLoop.quitRequested = true;
						break;
					default:
						break;
					}
					break;
				case 31:
					GameLoop.setState(20);
					MenuView.optionIcon = null;
					MenuView.selectedOption = 0;
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			updateMessage();
			break;
		}
	}
}
