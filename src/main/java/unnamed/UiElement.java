/*
 * Draws one element of a data-driven HUD and menu screen. The constructor reads a small table of
 * named integers for the element's kind, and paint picks a drawing branch by kind, reading shared
 * game state from GameScreen, GameLoop.worldScreen and GameUtil2 to decide what to show. Many
 * branches treat consecutive values as pairs that drawItem turns into sprite frames, while others
 * read them as colours, gaps or sprite ids. paint clips to the element's box and resets the clip
 * to the full screen at the end. Some kinds also advance shared counters such as scrollTicks,
 * subCursor and noticeQueue, so the order in which elements are painted matters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import base.GameLoop;
import base.GameScreen;
import base.Monster;
import base.StageRunner;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;

/**
 * paint adds posX and posY to the offset it is given, so one element can be drawn inside different
 * parents. width and height are the clip size and the full length of scaled bars.
 */
public final class UiElement {
  /**
   * Box origin relative to the offset passed to paint; every branch adds both values before
   * drawing.
   */
  public short posX;
  public short posY;
  /**
   * Besides clipping, width is the full bar length in drawScaled and the wrap width for text.
   * Height is the scroll range in kinds 24 and 40.
   */
  public short width;
  public short height;
  /**
   * Entry names read from the resource, parallel to values. copy does not carry them over.
   */
  public String[] keys;
  /**
   * What each entry means depends on kind. Frame pairs are read at even indices by drawItem, and
   * other kinds read colours, cell sizes, spacing or sprite ids from fixed positions.
   */
  public int[] values;
  /**
   * Sprite created on first use by kinds 28 and 42 and reused on later paints.
   */
  private Sprite icon;
  /**
   * Selects both the resource file read by the constructor and the branch taken in paint.
   */
  private int kind;
  /**
   * Read as a signed byte, so a table can describe at most 127 entries.
   */
  private byte entryCount;
  /**
   * Two sprite slots for kinds 11 and 12, allocated on the first drawSprite call.
   */
  private Sprite[] sprites;

  /**
   * Used by copy. keys and values stay null until copy fills values.
   */
  public UiElement() {
  }

  /**
   * The table has a count byte followed by entries, each made of a UTF string key and a type byte.
   * Types 0, 1 and 2 store a signed byte, short or int. Type 3 holds a string that is read and
   * thrown away, leaving the value at 0. Any other type reads no value bytes and also leaves 0. On
   * an IOException the stack trace is printed, and the arrays keep whatever entries were filled
   * before the failure.
   */
  public UiElement(int kindId) {
    this.kind = kindId;
    // The path is built from the kind number, so kind 23 reads /ui/23.mp.
    DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream("/ui/" + this.kind + ".mp"));
    try {
      this.entryCount = stream.readByte();
      this.keys = new String[this.entryCount];
      this.values = new int[this.entryCount];
      for (int i = 0; i < this.entryCount; i++) {
        this.keys[i] = GameUtil.readUtf8(stream);
        // each entry carries a type byte that selects how its value is stored
        switch (stream.readByte()) {
        case 0:
          // readByte and readShort sign-extend, so a stored byte 0xFF becomes -1 rather than 255.
          this.values[i] = stream.readByte();
          break;
        case 1:
          this.values[i] = stream.readShort();
          break;
        case 2:
          this.values[i] = stream.readInt();
          break;
        case 3:
          // The string is consumed only to keep the stream aligned with the next entry.
          GameUtil.readUtf8(stream);
          break;
        default:
          break;
        }
      }
      stream.close();
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the pair values[sourceIndex] and values[sourceIndex + 1] and passes it to
   * SpriteFrame.getFrameData. The first value of the pair also serves as the key for the image.
   * frameData[2] caps the drawn width, and [0], [1] and [3] pass through to GameUtil.drawSprite
   * unchanged. The result is offset by the element position. Nothing is drawn when the pair does
   * not fit in values or when frameWidth is 0 or less. Callers pass width + 100 to get the whole
   * frame, because the cap then always wins.
   */
  private void drawItem(Graphics graphics, int posX, int posY, int sourceIndex, int frameWidth) {
    // Both entries of the pair must exist, so sourceIndex 4 needs at least six values.
    if (this.values.length > sourceIndex + 1) {
      int[] frameData = SpriteFrame.getFrameData(this.values[sourceIndex], this.values[sourceIndex + 1]);
      if (frameWidth > 0) {
        int drawWidth = frameWidth;
        // Clamps the width to the frame. Asking for 150 px of a 40 px frame draws 40 px.
        if (drawWidth > frameData[2]) {
          drawWidth = frameData[2];
        }
        // The image is looked up by the pair's first value, wrapped as an Integer key.
        Image image = SpriteFrame.loadImage(new Integer(this.values[sourceIndex]));
        GameUtil.drawSprite(graphics, image, posX + this.posX, posY + this.posY, frameData[0], frameData[1], drawWidth, frameData[3], 0);
      }
    }
  }

  /**
   * Scales the element width by value / maxVal with integer division. For example, width 60, value
   * 30 and maxVal 120 give 15 px. maxVal must be nonzero, and kinds 4 and 21 check threshold > 0
   * before calling. A value above maxVal gives a length wider than the box, which drawItem then
   * clamps to the frame width.
   */
  private void drawScaled(Graphics graphics, int posX, int posY, int value, int maxVal, int sourceIndex) {
    int scaledWidth = this.width * value / maxVal;
    // Zero or negative lengths, such as from a value of 0, draw nothing.
    if (0 < scaledWidth) {
      this.drawItem(graphics, posX, posY, sourceIndex, scaledWidth);
    }
  }

  /**
   * Slot 0 serves kind 11 and slot 1 kind 12. The slot is reassigned from GameUtil2.getSprite on
   * every call.
   */
  private void drawSprite(Graphics graphics, int posX, int posY, int spriteIndex) {
    // The slot array is created lazily, so elements of other kinds never allocate it.
    if (this.sprites == null) {
      this.sprites = new Sprite[2];
    }
    // The sprite id always comes from values[0], whichever slot is being filled.
    this.sprites[spriteIndex] = GameUtil2.getSprite((short) this.values[0], false);
    this.sprites[spriteIndex].play(-1);
    this.sprites[spriteIndex].draw(graphics, posX + this.posX, posY + this.posY);
  }

  /**
   * Draws only while popup page 30 is open and selectedGoods is set. It totals the hero's base
   * stat with, for each slot category, either the selected unit, when its category matches that
   * slot, or the unit already equipped there. That total is compared with the hero's current stat
   * and drawn with num3Image if higher, num2Image if lower and num1Image if equal. For example,
   * base 10, selected weapon 8 and another equipped slot 5 give 23. Against a current stat of 20,
   * that shows 23 with num3Image.
   */
  private void drawStatCompare(Graphics graphics, int posX, int posY, int statIndex) {
    if (((GameLoop.worldScreen.popup != null) && (GameLoop.worldScreen.popup.pageId == 30)) && (GameScreen.selectedGoods != null)) {
      EquipmentData selected = GameUtil2.getUnit(GameScreen.selectedGoods[1]);
      RoleData playerRole = GameScreen.player.heroes[GameScreen.player.heroIndex];
      int sumStats = 0;
      int slotCount = GameUtil2.slotCategories.length;
      sumStats += playerRole.baseStats[statIndex];
      for (int k = 0; k < slotCount; k++) {
        // A matching slot counts the selected unit instead of whatever is equipped there, which
        // previews the stat after swapping.
        if (selected.template.category == GameUtil2.slotCategories[k]) {
          sumStats += (selected.template.attributes[statIndex] + selected.stats[statIndex]);
        } else {
          // Empty slots add nothing.
          if (playerRole.units[k] != null) {
            sumStats += (playerRole.units[k].stats[statIndex] + playerRole.units[k].template.attributes[statIndex]);
          }
        }
      }
      int currentStat = GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex];
      if (sumStats > currentStat) {
        GameUtil.drawDigits(graphics, GameUtil2.num3Image, posX + this.posX, posY + this.posY, sumStats);
        return;
      }
      if (sumStats < currentStat) {
        GameUtil.drawDigits(graphics, GameUtil2.num2Image, posX + this.posX, posY + this.posY, sumStats);
        return;
      }
      GameUtil.drawDigits(graphics, GameUtil2.num1Image, posX + this.posX, posY + this.posY, sumStats);
    }
  }

  /**
   * At menu depth 1 the role's unit at the menu row is used and slotIndex is ignored. At depth 2,
   * slotIndex 0 reads itemList (the equip page) and 1 equipList (the refine page), whose short[]
   * entries hold the unit id at [1]. Any other case returns null.
   */
  private static EquipmentData getSelectedUnit(int listIndex) {
    EquipmentData selectedUnit = null;
    // The row under the cursor at the current menu depth.
    int selectedIndex = GameScreen.menuCursor[GameScreen.menuLevel];
    switch (GameScreen.menuLevel) {
    case 1:
      // The bound is the number of slot categories, which is also the length used for the role's
      // unit slots elsewhere in this class.
      if ((selectedIndex >= 0) && (selectedIndex < GameUtil2.slotCategories.length)) {
        selectedUnit = GameScreen.player.heroes[GameScreen.player.heroIndex].units[selectedIndex];
      }
      break;
    case 2:
      switch (listIndex) {
      case 0:
        if ((selectedIndex >= 0) && (selectedIndex < GameScreen.player.itemList.size())) {
          selectedUnit = GameUtil2.getUnit(((short[]) GameScreen.player.itemList.elementAt(selectedIndex))[1]);
        }
        return selectedUnit;
      case 1:
        if ((selectedIndex >= 0) && (selectedIndex < GameScreen.player.equipList.size())) {
          selectedUnit = GameUtil2.getUnit(((short[]) GameScreen.player.equipList.elementAt(selectedIndex))[1]);
        }
        return selectedUnit;
      default:
        return selectedUnit;
      }
    default:
      break;
    }
    return selectedUnit;
  }

  /**
   * windowIndex 1 reads the role's unit at the menu row, 2 the itemList row, 3 selectedEntry and
   * 4 the equipList row. The result is stats plus the template offset, or 0 when no unit is found.
   */
  private static int getStat(int source, int statIndex) {
    switch (source) {
    case 1: {
      // Every case adds the unit's own stats to its template attributes, so the value shown
      // includes the template base.
      int unitIndex = GameScreen.menuCursor[GameScreen.menuLevel];
      EquipmentData unit = GameScreen.player.heroes[GameScreen.player.heroIndex].units[unitIndex];
      if (unit != null) {
        return unit.stats[statIndex] + unit.template.attributes[statIndex];
      }
      break;
    }
    case 2: {
      int size = GameScreen.player.itemList.size();
      int unitIndex = GameScreen.menuCursor[GameScreen.menuLevel];
      // A row past the end of the list, or an empty list, falls through to return 0.
      if ((size > 0) && (unitIndex < size)) {
        EquipmentData unit = GameUtil2.getUnit(((short[]) GameScreen.player.itemList.elementAt(unitIndex))[1]);
        if (unit != null) {
          return unit.stats[statIndex] + unit.template.attributes[statIndex];
        }
      }
      break;
    }
    // Case 3 ignores the cursor and reads the goods chosen earlier through selectedGoods.
    case 3:
      if (GameScreen.selectedGoods != null) {
        EquipmentData unit = GameUtil2.getUnit(GameScreen.selectedGoods[1]);
        if (unit != null) {
          return unit.stats[statIndex] + unit.template.attributes[statIndex];
        }
      }
      break;
    case 4: {
      int size = GameScreen.player.equipList.size();
      int unitIndex = GameScreen.menuCursor[GameScreen.menuLevel];
      if ((size > 0) && (unitIndex < size)) {
        EquipmentData unit = GameUtil2.getUnit(((short[]) GameScreen.player.equipList.elementAt(unitIndex))[1]);
        if (unit != null) {
          return unit.stats[statIndex] + unit.template.attributes[statIndex];
        }
      }
      break;
    }
    default:
      break;
    }
    return 0;
  }

  /**
   * Clips to the element box and dispatches on kind. The meaning of layer depends on the kind: it
   * can be a slot or row index, an item or map id, 99 for draw regardless of menu level, or an
   * index plus 100 to switch a kind into a second mode. paint has no early return, so every branch
   * reaches the final clip reset.
   */
  public final void paint(Graphics graphics, int posX, int posY, int layer) {
    graphics.setClip(this.posX + posX, this.posY + posY, this.width, this.height);
    // The label lets kind 23's nested cases leave the whole kind switch rather than only the inner
    // one.
    paintSwitch: switch (kind) {
    case 1:
      // One frame pair per hero, so heroIndex 2 reads values[4] and values[5].
      drawItem(graphics, posX, posY, GameScreen.player.heroIndex << 1, this.width);
      break;
    case 2: {
      // Kinds 2 and 3 look up where stat slots 4 and 6 sit in heroStatSlots and draw current over
      // maximum as a bar from pair 0.
      int statIndex = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 4);
      drawScaled(graphics, posX, posY, GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex], GameScreen.player.heroes[GameScreen.player.heroIndex].maxStats[statIndex], 0);
      break;
    }
    case 3: {
      int statIndex = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 6);
      drawScaled(graphics, posX, posY, GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex], GameScreen.player.heroes[GameScreen.player.heroIndex].maxStats[statIndex], 0);
      break;
    }
    case 4: {
      // Kind 4 draws progress over threshold, skipping the bar when the threshold is 0 or below to
      // avoid dividing by zero.
      int progress = GameScreen.player.heroes[GameScreen.player.heroIndex].progress;
      int threshold = GameScreen.player.heroes[GameScreen.player.heroIndex].threshold;
      if (0 < threshold) {
        drawScaled(graphics, posX, posY, progress, threshold, 0);
      }
      break;
    }
    case 5:
      if (GameScreen.player.target != null) {
        graphics.setColor(16777215);
        String name;
        // The target must be a Monster or a StageRunner, because anything else fails the cast in
        // the else branch. A missing template shows an empty name.
        if ((GameScreen.player.target instanceof Monster)) {
          Monster monster = (Monster) GameScreen.player.target;
          if (monster.template != null) {
            name = monster.template.name;
          } else {
            name = "";
          }
        } else {
          StageRunner stageRunner = (StageRunner) GameScreen.player.target;
          if (stageRunner.template != null) {
            name = stageRunner.template.name;
          } else {
            name = "";
          }
        }
        graphics.drawString(name, this.posX + posX, this.posY + posY, 20);
      }
      break;
    case 6:
      if (GameScreen.player.target != null) {
        String text;
        if ((GameScreen.player.target instanceof Monster)) {
          Monster monster = (Monster) GameScreen.player.target;
          if (monster.template != null) {
            text = monster.template.description;
          } else {
            text = "";
          }
        } else {
          StageRunner stageRunner = (StageRunner) GameScreen.player.target;
          if (stageRunner.template != null) {
            text = stageRunner.template.description;
          } else {
            text = "";
          }
        }
        if (0 < text.length()) {
          // The description must be empty or hold a plain integer. Empty text draws nothing, and
          // non-numeric text makes Integer.parseInt throw NumberFormatException.
          int number = Integer.parseInt(text);
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, number);
        }
      }
      break;
    case 8: {
      // Kind 8 shows the active hero's level as digits.
      byte level = GameScreen.player.heroes[GameScreen.player.heroIndex].level;
      GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, level);
      break;
    }
    case 9:
      if (GameScreen.player.target != null) {
        // The enemy stat position comes from enemyStatSlots, not heroStatSlots. A Monster gets one
        // plain bar, and a StageRunner gets the segmented bar below.
        int statIndex = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 4);
        if ((GameScreen.player.target instanceof Monster)) {
          Monster monster = (Monster) GameScreen.player.target;
          if (monster.template != null) {
            drawScaled(graphics, posX, posY, monster.currentStats[statIndex], monster.template.stats[statIndex], 0);
          }
          break;
        }
        StageRunner stageRunner = (StageRunner) GameScreen.player.target;
        if (stageRunner.template != null) {
          int current = stageRunner.currentStats[statIndex];
          // With a template stat of 200, quarter is 50. A current value of 130 falls in k = 2 (100
          // < 130 ≤ 150), so pair 2 is drawn full and pair 4 shows 30 of 50. If the stat is below
          // 4, quarter is 0 and no k satisfies the test, so nothing is drawn and the modulo is
          // never reached.
          int quarter = stageRunner.template.stats[statIndex] / 4;
          // the bar has four segments: the one below the current is drawn full, the current one partly
          for (int k = 3; 0 <= k; k--) {
            if (((quarter * k) < current) && ((quarter * (k + 1)) >= current)) {
              if (0 < k) {
                drawScaled(graphics, posX, posY, quarter, quarter, (k - 1) << 1);
              }
              // Segment k uses pair k * 2, so the four segments read values[0] to values[7].
              drawScaled(graphics, posX, posY, current % quarter, quarter, k << 1);
              break;
            }
          }
        }
      }
      break;
    case 10:
      // Layers 0 to 3 are the hero's quick slots. slots[layer][0] gives the entry type (2 for an
      // item, 3 for a skill) and slots[layer][1] its id.
      switch (layer) {
      case 0:
      case 1:
      case 2:
      case 3: {
        short slotType = GameScreen.player.heroes[GameScreen.player.heroIndex].slots[layer][0];
        short entryId = GameScreen.player.heroes[GameScreen.player.heroIndex].slots[layer][1];
        switch (slotType) {
        case 2: {
          Item item = GameUtil2.getItem(entryId);
          if ((item != null) && (item.icon != null)) {
            graphics.setClip(this.posX + posX, this.posY + posY, this.width, this.height);
            GameUtil.drawSprite(graphics, item.icon, posX + this.posX, posY + this.posY, 0, 0, item.icon.getWidth(), item.icon.getHeight(), 0);
            // The cooldown overlay shrinks from pair 0 as cooldown counts down toward 0. Both
            // values must be positive, which also keeps the division nonzero.
            if ((0 < item.cooldown) && (0 < item.cooldownTime)) {
              this.drawScaled(graphics, posX, posY, item.cooldown, item.cooldownTime, 0);
            }
          }
          break;
        }
        case 3: {
          Skill skill = GameUtil2.getSkill(entryId);
          if ((skill != null) && (skill.icon != null)) {
            graphics.setClip(this.posX + posX, this.posY + posY, this.width, this.height);
            GameUtil.drawSprite(graphics, skill.icon, posX + this.posX, posY + this.posY, 0, 0, skill.icon.getWidth(), skill.icon.getHeight(), 0);
            if ((0 < skill.cooldown) && (0 < skill.cooldownTime)) {
              this.drawScaled(graphics, posX, posY, skill.cooldown, skill.cooldownTime, 0);
            }
          }
          break;
        }
        default:
          break;
        }
        // While popup page 33 is open, the slot under subCursor gets the full frame of pair 2,
        // drawn 2 px up and to the left of the box.
        if (((GameLoop.worldScreen.popup != null) && (GameLoop.worldScreen.popup.pageId == 33)) && (layer == GameScreen.subCursor)) {
          this.drawItem(graphics, posX - 2, posY - 2, 2, this.width + 100);
        }
        break;
      }
      default:
        break;
      }
      break;
    case 11:
      // Layer 99 draws unconditionally. Any other layer draws only when it equals the current menu
      // depth.
      switch (layer) {
      case 99:
        drawSprite(graphics, posX, posY, 0);
        break;
      default:
        if (layer == GameScreen.menuLevel) {
          drawSprite(graphics, posX, posY, 0);
        }
        break;
      }
      break;
    case 12:
      switch (layer) {
      case 99:
        drawSprite(graphics, posX, posY, 1);
        break;
      default:
        if (layer == GameScreen.menuLevel) {
          drawSprite(graphics, posX, posY, 1);
        }
        break;
      }
      break;
    case 20:
      // Kind 20 draws the frame pair chosen by the top-level menu cursor.
      drawItem(graphics, posX, posY, GameScreen.menuCursor[0] << 1, this.width);
      break;
    case 21:
      // Among several kind 21 elements, only the one whose layer matches the top-level cursor
      // draws, using its own pair.
      if (GameScreen.menuCursor[0] == layer) {
        drawItem(graphics, posX, posY, layer << 1, this.width);
      }
      break;
    case 22:
      switch (layer) {
      case 0:
        // The preview advances one frame per paint. The box's horizontal centre and bottom edge
        // are passed as its draw point.
        if (GameScreen.previewSprite != null) {
          GameScreen.previewSprite.nextFrame();
          GameScreen.previewSprite.draw(graphics, posX + this.posX + (this.width >> 1), posY + this.posY + this.height);
        }
        break;
      case 1:
        // Only the preview under subCursor is advanced and drawn on each paint.
        if (GameLoop.worldScreen.tradePreviews[GameScreen.subCursor] != null) {
          GameLoop.worldScreen.tradePreviews[GameScreen.subCursor].nextFrame();
          GameLoop.worldScreen.tradePreviews[GameScreen.subCursor].draw(graphics, posX + this.posX + (this.width >> 1), posY + this.posY + this.height);
          // Paint changes GameScreen.subCursor here. Elements painted later in the same frame see the
          // advanced value, and the cursor wraps to 0 after the last pending item.
          if (GameLoop.worldScreen.tradePreviews[GameScreen.subCursor].isFinished()) {
            GameScreen.subCursor = GameScreen.subCursor + 1;
            if (GameScreen.subCursor > (GameLoop.worldScreen.tradePreviews.length - 1)) {
              GameScreen.subCursor = 0;
            }
            // The next preview in the rotation is started with play(1).
            GameLoop.worldScreen.tradePreviews[GameScreen.subCursor].play(1);
          }
        }
        break;
      default:
        break;
      }
      break;
    case 23: {
      // Pair 2 is the default bar for layer 6, and layer 4 switches it to pair 0.
      int barIndex = 2;
      int compareFlag = 0;
      // values of 100 and above show the comparison with the selected equipment
      if (layer >= 100) {
        layer -= 100;
        compareFlag = 1;
      }
      switch (layer) {
      case 0:
      case 1:
      case 2:
      case 3: {
        // Layers 0 to 3 only show numbers. The layer itself is the stat slot id looked up in
        // heroStatSlots.
        int statIndex = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) layer);
        if (compareFlag == 0) {
          int value;
          // An open purchase window takes priority and shows the trade item's template attribute.
          // Otherwise, outside popup page 30, top menu 1 reads getStat 1 or 2 and menu 4 reads
          // getStat 3 or 4, depending on menu depth. Any other menu shows the hero's current stat.
          // On page 30 the current stat is shown directly.
          if (GameLoop.worldScreen.purchaseWindow != null) {
            value = GameLoop.worldScreen.tradeItem.template.attributes[statIndex];
          } else if ((GameLoop.worldScreen.popup == null) || (GameLoop.worldScreen.popup.pageId != 30)) {
            switch (GameScreen.menuCursor[0]) {
            case 1:
              value = 0;
              switch (GameScreen.menuLevel) {
              case 1:
                value = getStat(1, statIndex);
                break;
              case 2:
                value = getStat(2, statIndex);
                break;
              default:
                break;
              }
              break;
            case 4:
              value = 0;
              switch (GameScreen.menuLevel) {
              case 1:
                value = getStat(3, statIndex);
                break;
              case 2:
                value = getStat(4, statIndex);
                break;
              default:
                break;
              }
              break;
            default:
              value = GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex];
              break;
            }
          } else {
            value = GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex];
          }
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
          // Leaves the kind switch directly, so the shared bar code below is skipped.
          break paintSwitch;
        }
        drawStatCompare(graphics, posX, posY, statIndex);
        break paintSwitch;
      }
      // Layers 4 and 6 leave only the inner switch and continue to the shared code after it.
      case 4:
        barIndex = 0;
        break;
      case 6:
        break;
      case 10:
      case 11: {
        int statIndex = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) layer);
        if (compareFlag == 0) {
          int value;
          if (GameLoop.worldScreen.purchaseWindow != null) {
            value = GameLoop.worldScreen.tradeItem.template.attributes[statIndex];
          } else if ((GameLoop.worldScreen.popup != null) && (GameLoop.worldScreen.popup.pageId == 30)) {
            value = GameScreen.player.heroes[GameScreen.player.heroIndex].maxStats[statIndex];
          } else {
            switch (GameScreen.menuCursor[0]) {
            case 1:
              value = 0;
              switch (GameScreen.menuLevel) {
              case 1:
                value = getStat(1, statIndex);
                break;
              case 2:
                value = getStat(2, statIndex);
                break;
              default:
                break;
              }
              break;
            case 4:
              value = 0;
              switch (GameScreen.menuLevel) {
              case 1:
                value = getStat(3, statIndex);
                break;
              case 2:
                value = getStat(4, statIndex);
                break;
              default:
                break;
              }
              break;
            default:
              value = GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex];
              break;
            }
          }
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
          break paintSwitch;
        }
        drawStatCompare(graphics, posX, posY, statIndex);
        break paintSwitch;
      }
      case 20: {
        // Layer 20 shows the hero level, as kind 8 does.
        byte level = GameScreen.player.heroes[GameScreen.player.heroIndex].level;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, level);
        break paintSwitch;
      }
      case 21: {
        int progress = GameScreen.player.heroes[GameScreen.player.heroIndex].progress;
        int threshold = GameScreen.player.heroes[GameScreen.player.heroIndex].threshold;
        if (threshold > 0) {
          // The bar uses pair 4, and the text "progress / threshold" is right-aligned with digits
          // taken as 7 px wide. With width 100, progress 35 (14 px) and threshold 120 (21 px),
          // progress starts at 58, the separator from pair 6 sits at 72 and the threshold starts
          // at 79.
          drawScaled(graphics, posX, posY, progress, threshold, 4);
          int progressWidth = GameUtil.digitCount(progress) * 7;
          int thresholdWidth = GameUtil.digitCount(threshold) * 7;
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.width - progressWidth - thresholdWidth - 7 + (this.posX + posX), this.posY + posY, progress);
          this.drawItem(graphics, posX + (this.width - thresholdWidth - 7), posY, 6, 7);
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.width - thresholdWidth + (this.posX + posX), this.posY + posY, threshold);
        }
        break paintSwitch;
      }
      case 22: {
        // Layers 22, 24, 25, 29, 30 and 31 each draw a single player or trade counter as digits at
        // the box origin.
        int gold = GameScreen.player.money;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, gold);
        break paintSwitch;
      }
      case 23: {
        int size = GameScreen.player.inventory.size();
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, size);
        int sizeWidth = GameUtil.digitCount(size) * 7;
        this.drawItem(graphics, posX + sizeWidth, posY, 6, 7);
        // Inventory size is shown over the fixed figure 160, with the pair 6 separator between
        // them.
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX + sizeWidth + 7, this.posY + posY, 160);
        break paintSwitch;
      }
      case 24: {
        int totalPrice = GameScreen.tradeTotal;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, totalPrice);
        break paintSwitch;
      }
      case 25: {
        int quantity = GameScreen.tradeCount;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, quantity);
        break paintSwitch;
      }
      case 26:
        // Shop categories 0 and 1 hold Equipment and the others hold Item, and the list must match
        // the category for the cast to succeed. The price is read at subCursor.
        if ((GameLoop.worldScreen.shopWindow != null) && (GameScreen.shopItems.size() > 0)) {
          int price;
          switch (GameScreen.shopCategory) {
          case 0:
          case 1:
            price = ((Equipment) GameScreen.shopItems.elementAt(GameScreen.subCursor)).buyPrice;
            break;
          default:
            price = ((Item) GameScreen.shopItems.elementAt(GameScreen.subCursor)).buyPrice;
            break;
          }
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, price);
        }
        break paintSwitch;
      case 27: {
        int taskCount = GameUtil2.tasks.length;
        int doneCount = 0;
        for (int k = 0; k < taskCount; k++) {
          // Only tasks in state 2 are counted. The total uses every entry of tasks.
          if (GameUtil2.tasks[k].state == 2) {
            doneCount++;
          }
        }
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, doneCount);
        int doneWidth = GameUtil.digitCount(doneCount) * 7;
        this.drawItem(graphics, posX + doneWidth, posY, 6, 7);
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX + doneWidth + 7, this.posY + posY, taskCount);
        break paintSwitch;
      }
      case 28: {
        int pointCount = GameScreen.player.experience;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, pointCount);
        int pointWidth = GameUtil.digitCount(pointCount) * 7;
        this.drawItem(graphics, posX + pointWidth, posY, 6, 7);
        // Experience is shown over the fixed figure 6, laid out like the inventory count.
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX + pointWidth + 7, this.posY + posY, 6);
        break paintSwitch;
      }
      case 29: {
        int killCount = GameScreen.player.killCount;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, killCount);
        break paintSwitch;
      }
      case 30: {
        int maxCombo = GameScreen.player.maxCombo;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, maxCombo);
        break paintSwitch;
      }
      case 31: {
        int points = GameScreen.player.heroes[GameScreen.player.heroIndex].skillPoints;
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, points);
        break paintSwitch;
      }
      default:
        break paintSwitch;
      }
      // shared by the bar entries 4 and 6
      int statIndex = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) layer);
      if (compareFlag == 0) {
        if (GameLoop.worldScreen.purchaseWindow != null) {
          int value = GameLoop.worldScreen.tradeItem.template.attributes[statIndex];
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
          break;
        }
        if ((GameLoop.worldScreen.popup != null) && (GameLoop.worldScreen.popup.pageId == 30)) {
          int value = GameScreen.player.heroes[GameScreen.player.heroIndex].maxStats[statIndex];
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
          break;
        }
        switch (GameScreen.menuCursor[0]) {
        case 0: {
          int current = GameScreen.player.heroes[GameScreen.player.heroIndex].stats[statIndex];
          int total = GameScreen.player.heroes[GameScreen.player.heroIndex].maxStats[statIndex];
          drawScaled(graphics, posX, posY, current, total, barIndex);
          int currentWidth = GameUtil.digitCount(current) * 7;
          int totalWidth = GameUtil.digitCount(total) * 7;
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.width - currentWidth - totalWidth - 7 + (this.posX + posX), this.posY + posY, current);
          this.drawItem(graphics, posX + (this.width - totalWidth - 7), posY, 6, 7);
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.width - totalWidth + (this.posX + posX), this.posY + posY, total);
          break;
        }
        case 1: {
          int value = 0;
          switch (GameScreen.menuLevel) {
          case 1:
            value = getStat(1, statIndex);
            break;
          case 2:
            value = getStat(2, statIndex);
            break;
          default:
            break;
          }
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
          break;
        }
        case 4: {
          int value = 0;
          switch (GameScreen.menuLevel) {
          case 1:
            value = getStat(3, statIndex);
            break;
          case 2:
            value = getStat(4, statIndex);
            break;
          default:
            break;
          }
          GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
          break;
        }
        default:
          break;
        }
        break;
      }
      // Layers 104 and 106 reach here and draw the comparison instead.
      drawStatCompare(graphics, posX, posY, statIndex);
      break;
    }
    case 24: {
      // The layer chooses the text source. Any text found is wrapped to the box width, drawn in
      // colour values[0] and scrolled when taller than the box.
      String msg = null;
      switch (layer) {
      case 0: {
        int taskIndex = GameScreen.menuCursor[GameScreen.menuLevel];
        // A task is shown only below the top menu level and for a row inside tasks.
        if ((0 <= taskIndex) && (taskIndex < GameUtil2.tasks.length) && (0 < GameScreen.menuLevel)) {
          Task task = GameUtil2.tasks[taskIndex];
          if (task != null) {
            // Inactive tasks show a fixed string. Other states show the task text, and state 1
            // also gets a progress suffix.
            if (task.state == 0) {
              msg = "任务未激活";
              break;
            }
            msg = task.text;
            switch (task.state) {
            case 1: {
              int size = GameScreen.questTargets.size();
              for (int k = 0; k < size; k++) {
                int[] reward = (int[]) GameScreen.questTargets.elementAt(k);
                // A quest target is read as [0] task id, [1] kind, [3] target and [4] an index
                // into GameScreen.counters. Only the first kind 3 match for the task is appended,
                // for example with counter 2 of target 5.
                if ((reward[0] == task.taskId) && (reward[1] == 3)) {
                  msg = new StringBuffer(String.valueOf(msg)).append("(").append(GameScreen.counters[reward[4]]).append("/").append(reward[3]).append(")").toString();
                  break;
                }
              }
              break;
            }
            default:
              break;
            }
          }
        }
        break;
      }
      case 1:
        // Layer 1 names the skill at the cursor. An empty skill slot falls back to the name of the
        // first skill id listed for that row in the role's combat tree.
        if (GameScreen.menuLevel > 0) {
          int skillIndex = GameScreen.menuCursor[GameScreen.menuLevel];
          if ((0 <= skillIndex) && (skillIndex < GameScreen.player.heroes[GameScreen.player.heroIndex].skills.length)) {
            Skill skill = GameScreen.player.heroes[GameScreen.player.heroIndex].skills[skillIndex];
            if (skill != null) {
              msg = skill.name;
              break;
            }
            msg = GameUtil2.getSkill(GameUtil2.getCombatTree(GameScreen.player.heroes[GameScreen.player.heroIndex].roleType).skillIds[skillIndex][0]).name;
          }
        }
        break;
      case 2:
        // Inventory entries are short arrays with [0] as the type, 1 for equipment and 2 for
        // items, and [1] as the id.
        if (GameScreen.menuLevel == 1) {
          int entryIndex = GameScreen.menuCursor[GameScreen.menuLevel];
          if ((0 <= entryIndex) && (entryIndex < GameScreen.player.inventory.size())) {
            short[] entry = (short[]) GameScreen.player.inventory.elementAt(entryIndex);
            switch (entry[0]) {
            case 1: {
              EquipmentData unit = GameUtil2.getUnit(entry[1]);
              if (unit != null) {
                msg = unit.template.description;
              }
              break;
            }
            case 2: {
              Item item = GameUtil2.getItem(entry[1]);
              if (item != null) {
                msg = item.description;
              }
              break;
            }
            default:
              msg = null;
              break;
            }
          }
        }
        break;
      case 3:
        // Layer 3 reads the shop entry at subCursor, casting by shop category as in layer 26 of
        // kind 23.
        if ((GameLoop.worldScreen.shopWindow != null) && (GameScreen.shopItems.size() > 0)) {
          switch (GameScreen.shopCategory) {
          case 0:
          case 1:
            msg = ((Equipment) GameScreen.shopItems.elementAt(GameScreen.subCursor)).description;
            break;
          default:
            msg = ((Item) GameScreen.shopItems.elementAt(GameScreen.subCursor)).description;
            break;
          }
        }
        break;
      case 4:
        if (GameLoop.worldScreen.tradeItem != null) {
          msg = GameLoop.worldScreen.tradeItem.template.description;
        }
        break;
      case 9:
        // Layer 9 shows only the first message line.
        if ((GameLoop.worldScreen.msgLines != null) && (GameLoop.worldScreen.msgLines.length > 0)) {
          msg = GameLoop.worldScreen.msgLines[0];
        }
        break;
      default:
        break;
      }
      if (msg != null) {
        // textHeight grows by one font height per wrapped line. Three lines at fontHeight 14 give
        // 42.
        String[] lines = GameUtil.wrapText(GameConfig.font, msg, this.width);
        int lineCount = lines.length;
        int textHeight = 0;
        for (int k = 0; k < lineCount; k++) {
          textHeight = GameConfig.fontHeight + textHeight;
        }
        // text taller than the box scrolls upwards
        int scrollY;
        if (textHeight > this.height) {
          // GameScreen.scrollTicks is a paint counter, and the same counter also drives kinds
          // 39 and 40. The scroll starts at -height, so the text enters from below the box and
          // rises one pixel per paint. With height 40 and textHeight 60 the text starts 40 px low,
          // and the counter resets after 100 paints.
          scrollY = GameScreen.scrollTicks - this.height;
        } else {
          scrollY = 0;
        }
        graphics.setClip(this.posX + posX, this.posY + posY, this.width, this.height);
        for (int k = 0; k < lineCount; k++) {
          // Each line is drawn k font heights below the top, and scrollY is subtracted so every
          // line moves together.
          GameUtil.drawOutlinedText(graphics, lines[k], posX + this.posX, this.posY + posY + (GameConfig.fontHeight * k) - scrollY, 20, -1, this.values[0]);
        }
        if (textHeight > this.height) {
          // Once the text has fully passed the top, the counter resets and the next paint starts
          // the text again from below the box.
          if (scrollY >= textHeight) {
            GameScreen.scrollTicks = 0;
            break;
          }
          GameScreen.scrollTicks++;
        }
      }
      break;
    }
    case 25:
      switch (layer) {
      // values[0] to values[3] are the horizontal gap, vertical gap, cell width and cell height.
      // At most 24 entries are drawn from scrollTop, which gives three rows of eight.
      case 0: {
        int size = GameScreen.player.inventory.size();
        if (size > 0) {
          int gapX = this.values[0];
          int gapY = this.values[1];
          int cellWidth = this.values[2];
          int cellHeight = this.values[3];
          for (int entryIndex = GameScreen.scrollTop; (entryIndex < size) && (entryIndex < (GameScreen.scrollTop + 24)); entryIndex++) {
            // Columns use the absolute index and rows use the index relative to scrollTop, so
            // scrollTop has to be a multiple of 8 to keep the first visible entry in column 0.
            // With gap 2 and cell 20, entry 10 at offset 8 sits in column 2, 44 px right.
            int cellX = this.posX + posX + ((entryIndex % 8) * (gapX + cellWidth));
            int cellY = this.posY + posY + (((entryIndex - GameScreen.scrollTop) / 8) * (gapY + cellHeight));
            short[] entry = (short[]) GameScreen.player.inventory.elementAt(entryIndex);
            // Clipping each cell keeps icons and count digits inside their own cell.
            graphics.setClip(cellX, cellY, cellWidth, cellHeight);
            switch (entry[0]) {
            case 1: {
              EquipmentData unit = GameUtil2.getUnit(entry[1]);
              if (unit != null) {
                GameUtil.drawSprite(graphics, unit.template.icon, cellX, cellY, 0, 0, unit.template.icon.getWidth(), unit.template.icon.getHeight(), 0);
              }
              break;
            }
            case 2: {
              Item item = GameUtil2.getItem(entry[1]);
              if (item != null) {
                GameUtil.drawSprite(graphics, item.icon, cellX, cellY, 0, 0, item.icon.getWidth(), item.icon.getHeight(), 0);
                // entry[2] is drawn over the item icon as its count.
                GameUtil.drawDigits(graphics, GameUtil2.num1Image, cellX, cellY, entry[2]);
                short marker1 = GameScreen.player.quickSlots[0];
                short marker2 = GameScreen.player.quickSlots[1];
                // The badge sits at the icon's bottom-right. Types 1 to 3 need quickSlots[0] above 0,
                // and types 4 to 6 need quickSlots[1] above 0.
                if (((0 < item.type) && (item.type < 4)) && (0 < marker1)) {
                  Image img = GameUtil.loadImage("/other/e.png");
                  GameUtil.drawSprite(graphics, img, item.icon.getWidth() + cellX - img.getWidth(), item.icon.getHeight() + cellY - img.getHeight(), 0, 0, img.getWidth(), img.getHeight(), 0);
                }
                if (((3 < item.type) && (item.type < 7)) && (0 < marker2)) {
                  Image img = GameUtil.loadImage("/other/e.png");
                  GameUtil.drawSprite(graphics, img, item.icon.getWidth() + cellX - img.getWidth(), item.icon.getHeight() + cellY - img.getHeight(), 0, 0, img.getWidth(), img.getHeight(), 0);
                }
              }
              break;
            }
            default:
              break;
            }
            // The cursor frame from pair 4 is drawn 2 px outside the cell. posX is subtracted here
            // because drawItem adds it back.
            if (entryIndex == GameScreen.menuCursor[1]) {
              this.drawItem(graphics, cellX - this.posX - 2, cellY - this.posY - 2, 4, cellWidth + 100);
            }
          }
        }
        break;
      }
      // The same grid layout shows shop goods. Category 2 casts entries to Item, and categories
      // other than 0, 1 and 2 draw no icon but still highlight the cell at subCursor.
      case 1: {
        int size = GameScreen.shopItems.size();
        if (size > 0) {
          int gapX = this.values[0];
          int gapY = this.values[1];
          int cellWidth = this.values[2];
          int cellHeight = this.values[3];
          for (int entryIndex = GameScreen.scrollTop; (entryIndex < size) && (entryIndex < (GameScreen.scrollTop + 24)); entryIndex++) {
            int cellX = this.posX + posX + ((entryIndex % 8) * (gapX + cellWidth));
            int cellY = this.posY + posY + (((entryIndex - GameScreen.scrollTop) / 8) * (gapY + cellHeight));
            graphics.setClip(cellX, cellY, cellWidth, cellHeight);
            switch (GameScreen.shopCategory) {
            case 0:
            case 1: {
              Equipment equipment = (Equipment) GameScreen.shopItems.elementAt(entryIndex);
              if ((equipment != null) && (equipment.icon != null)) {
                GameUtil.drawSprite(graphics, equipment.icon, cellX, cellY, 0, 0, equipment.icon.getWidth(), equipment.icon.getHeight(), 0);
              }
              break;
            }
            case 2: {
              Item item = (Item) GameScreen.shopItems.elementAt(entryIndex);
              if ((item != null) && (item.icon != null)) {
                GameUtil.drawSprite(graphics, item.icon, cellX, cellY, 0, 0, item.icon.getWidth(), item.icon.getHeight(), 0);
              }
              break;
            }
            default:
              break;
            }
            if (entryIndex == GameScreen.subCursor) {
              this.drawItem(graphics, cellX - this.posX - 2, cellY - this.posY - 2, 4, cellWidth + 100);
            }
          }
        }
        break;
      }
      default:
        break;
      }
      break;
    case 26: {
      // layer is the unit slot. The icon is centred in the box, so a 24 px icon in a 40 px box
      // sits 8 px in.
      EquipmentData unit = GameScreen.player.heroes[GameScreen.player.heroIndex].units[layer];
      if (unit != null) {
        int offsetX = (this.width - unit.template.icon.getWidth()) >> 1;
        int offsetY = (this.height - unit.template.icon.getHeight()) >> 1;
        GameUtil.drawSprite(graphics, unit.template.icon, offsetX + (this.posX + posX), offsetY + (this.posY + posY), 0, 0, unit.template.icon.getWidth(),
            unit.template.icon.getHeight(), 0);
      }
      // The cursor frame from pair 0 marks the slot under the first-level cursor.
      if ((GameScreen.menuLevel == 1) && (layer == GameScreen.menuCursor[1])) {
        this.drawItem(graphics, posX - 2, posY - 2, 0, this.width + 100);
      }
      break;
    }
    case 27: {
      // Text stays "" unless the chosen layer finds a name. Layers 8 and 9 centre it, and all
      // others draw it at the box origin in colour values[0].
      String name = "";
      int centered = 0;
      switch (layer) {
      case 0: {
        EquipmentData unit = getSelectedUnit(0);
        if (unit != null) {
          name = unit.template.name;
        }
        break;
      }
      case 1:
        // While the shop window is open, pendingGoods is cast to Item. Otherwise selectedGoods[0]
        // gives the goods type (1 for equipment, 2 for items) and [1] the id.
        if (GameLoop.worldScreen.shopWindow != null) {
          name = ((Item) GameLoop.worldScreen.pendingGoods).name;
          break;
        }
        switch (GameScreen.selectedGoods[0]) {
        case 1: {
          EquipmentData unit = GameUtil2.getUnit(GameScreen.selectedGoods[1]);
          if (unit != null) {
            name = unit.template.name;
          }
          break;
        }
        case 2: {
          Item item = GameUtil2.getItem(GameScreen.selectedGoods[1]);
          if (item != null) {
            name = item.name;
          }
          break;
        }
        default:
          name = "";
          break;
        }
        break;
      case 2:
        if ((GameLoop.worldScreen.shopWindow != null) && (GameScreen.shopItems.size() > 0)) {
          switch (GameScreen.shopCategory) {
          case 0:
          case 1:
            name = ((Equipment) GameScreen.shopItems.elementAt(GameScreen.subCursor)).name;
            break;
          default:
            name = ((Item) GameScreen.shopItems.elementAt(GameScreen.subCursor)).name;
            break;
          }
        }
        break;
      case 3:
        if (GameLoop.worldScreen.tradeItem != null) {
          name = GameLoop.worldScreen.tradeItem.template.name;
        }
        break;
      case 4:
        if (GameScreen.menuLevel == 1) {
          int entryIndex = GameScreen.menuCursor[GameScreen.menuLevel];
          if ((0 <= entryIndex) && (GameScreen.player.inventory.size() > entryIndex)) {
            short[] entry = (short[]) GameScreen.player.inventory.elementAt(entryIndex);
            switch (entry[0]) {
            case 1: {
              EquipmentData unit = GameUtil2.getUnit(entry[1]);
              if (unit != null) {
                name = unit.template.name;
              }
              break;
            }
            case 2: {
              Item item = GameUtil2.getItem(entry[1]);
              if (item != null) {
                name = item.name;
              }
              break;
            }
            default:
              break;
            }
          }
        }
        break;
      case 5:
        name = GameLoop.worldScreen.speakerName;
        break;
      case 6:
        switch (GameScreen.menuLevel) {
        case 1:
          if (GameScreen.selectedGoods != null) {
            EquipmentData unit = GameUtil2.getUnit(GameScreen.selectedGoods[1]);
            if (unit != null) {
              name = unit.template.name;
            }
          }
          break;
        case 2: {
          EquipmentData unit = getSelectedUnit(1);
          if (unit != null) {
            name = unit.template.name;
          }
          break;
        }
        default:
          break;
        }
        break;
      case 7:
        if (GameLoop.volumeNames != null) {
          name = GameLoop.volumeNames[GameLoop.volumeIndex];
        }
        break;
      case 8:
        // Layers 8 and 9 show the current world name and the name of the map cell under the map
        // cursor.
        name = GameScreen.worldView.name;
        centered = 1;
        break;
      case 9: {
        int cellCount = GameUtil2.mapCells.length;
        for (int k = 0; k < cellCount; k++) {
          // A cell matches when its id equals the grid value at the cursor's row and column. With
          // no match the name stays "".
          if (GameUtil2.mapCells[k].id == GameConfig.mapGrid[GameScreen.mapRow][GameScreen.mapCol]) {
            name = GameUtil2.mapCells[k].name;
            break;
          }
        }
        centered = 1;
        break;
      }
      default:
        break;
      }
      if (centered == 1) {
        // Centring estimates the width as characters times glyphWidth. A 120 px box with 4 glyphs
        // of 12 px gives a gap of 36. A name wider than the box gets a negative gap and starts
        // left of the box.
        int gap = (this.width - (name.length() * GameConfig.glyphWidth)) >> 1;
        GameUtil.drawOutlinedText(graphics, name, this.posX + posX + gap, posY + this.posY, 20, 0, this.values[0]);
        break;
      }
      GameUtil.drawOutlinedText(graphics, name, posX + this.posX, posY + this.posY, 20, 0, this.values[0]);
      break;
    }
    case 28: {
      // Grade stays 0 when no unit or trade item is found, and then nothing is drawn.
      byte grade = 0;
      switch (layer) {
      case 0: {
        EquipmentData unit = getSelectedUnit(0);
        if (unit != null) {
          grade = unit.grade;
        }
        break;
      }
      case 1:
        if (GameLoop.worldScreen.tradeItem != null) {
          grade = GameLoop.worldScreen.tradeItem.grade;
        }
        break;
      case 2:
        switch (GameScreen.menuLevel) {
        case 1:
          if (GameScreen.selectedGoods != null) {
            EquipmentData unit = GameUtil2.getUnit(GameScreen.selectedGoods[1]);
            if (unit != null) {
              grade = unit.grade;
            }
          }
          break;
        case 2: {
          EquipmentData unit = getSelectedUnit(1);
          if (unit != null) {
            grade = unit.grade;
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
      int spacing = this.values[1];
      // One copy of the icon sprite from values[0] is drawn per grade level, values[1] px apart.
      // The loop bound caps the display at 9.
      for (int k = 0; k < 9; k++) {
        if (k < grade) {
          if (this.icon == null) {
            this.icon = GameUtil2.getSprite((short) this.values[0], true);
          }
          this.icon.play(-1);
          this.icon.draw(graphics, this.posX + posX + (k * spacing), this.posY + posY);
        }
      }
      break;
    }
    case 29: {
      // Layer 1 lists equipList and any other layer lists itemList. Eight entries are drawn in one
      // row starting at scrollTop, each values[0] + values[1] px apart.
      Vector list;
      switch (layer) {
      case 1:
        list = GameScreen.player.equipList;
        break;
      default:
        list = GameScreen.player.itemList;
        break;
      }
      int size = list.size();
      if (0 < size) {
        int spriteWidth = this.values[0];
        int gap = this.values[1];
        int selected = GameScreen.menuCursor[2];
        int entryIndex = GameScreen.scrollTop;
        for (int slot = 0; slot < 8; slot++) {
          int baseX = this.posX + posX;
          int entryX = ((slot % 8) * (spriteWidth + gap)) + baseX;
          // the list wraps around when it is longer than the visible row
          if (entryIndex >= size) {
            // Lists of 8 or fewer stop at their end, so no entry appears twice. Longer lists wrap
            // to 0, so size 10 with scrollTop 6 shows entries 6 to 9 and then 0 to 3.
            if (size <= 8) {
              break;
            }
            entryIndex = 0;
          }
          EquipmentData unit = GameUtil2.getUnit(((short[]) list.elementAt(entryIndex))[1]);
          if ((unit != null) && (unit.template.icon != null)) {
            GameUtil.drawSprite(graphics, unit.template.icon, entryX, this.posY + posY, 0, 0, unit.template.icon.getWidth(), unit.template.icon.getHeight(), 0);
          }
          // At menu depth 2, the entry matching menuCursor[2] gets the pair 2 frame. Only posX is
          // adjusted, because drawItem adds this.posY back to the y given.
          if ((GameScreen.menuLevel == 2) && (entryIndex == selected)) {
            this.drawItem(graphics, entryX - this.posX - 2, posY - 2, 2, this.width + 100);
          }
          entryIndex++;
        }
      }
      break;
    }
    case 30:
      // Kind 30 draws the frame pair chosen by the first-level cursor, only on the element whose
      // layer matches it.
      if ((GameScreen.menuLevel == 1) && (GameScreen.menuCursor[1] == layer)) {
        this.drawItem(graphics, posX, posY, GameScreen.menuCursor[1] << 1, this.width);
      }
      break;
    case 31: {
      // The layer chooses which cursor and list length drive this scroll marker. Layer 4 uses the
      // help page and its last page, and the default uses the task cursor and task count.
      int position;
      int count;
      switch (layer) {
      case 0:
        position = GameScreen.menuCursor[1];
        count = GameScreen.player.inventory.size();
        break;
      case 2:
        position = GameScreen.subCursor;
        count = GameScreen.shopItems.size();
        break;
      case 3:
        position = GameScreen.subCursor;
        count = GameLoop.worldScreen.mapEntries.size();
        break;
      case 4:
        position = GameUtil2.helpPage;
        count = GameUtil2.lastPage;
        break;
      default:
        position = GameScreen.menuCursor[1];
        count = GameUtil2.tasks.length;
        break;
      }
      // The marker from pair 0 moves down by position * height / count. Row 5 of 20 in a 100 px
      // box gives 25 px. A count of 0 leaves it at the top.
      this.drawItem(graphics, posX, posY + (count == 0 ? 0 : position * this.height / count), 0, this.width);
      break;
    }
    case 32: {
      // layer indexes the hero's skill slots. The skill icon is centred in the box, and an empty
      // slot shows a placeholder frame instead.
      Skill skill = GameScreen.player.heroes[GameScreen.player.heroIndex].skills[layer];
      int range;
      if (skill == null) {
        range = 0;
      } else {
        range = skill.level;
      }
      int offsetY;
      int offsetX;
      if ((skill != null) && (skill.icon != null)) {
        offsetX = (this.width - skill.icon.getWidth()) >> 1;
        offsetY = (this.height - skill.icon.getHeight()) >> 1;
        GameUtil.drawSprite(graphics, skill.icon, this.posX + posX + offsetX, this.posY + posY + offsetY, 0, 0, skill.icon.getWidth(), skill.icon.getHeight(), 0);
      } else {
        // Shift binds looser than addition, so this is (layer + 1 + heroIndex * 8) * 2. For
        // example layer 2 and heroIndex 1 give 22, the pair values[22], values[23]. Pair 0
        // stays the selection frame, so the placeholders start at pair 1, with eight per role.
        offsetX = layer + 1 + (GameScreen.player.heroIndex << 3) << 1;
        this.drawItem(graphics, posX + 1, posY + 1, offsetX, this.width + 100);
        offsetY = 0;
      }
      // The skill level is drawn only when it is positive, so empty slots show no number.
      if (0 < range) {
        GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX + offsetX, offsetY + (this.posY + posY), range);
      }
      // At menu depth 1 the slot under the cursor gets the pair 0 frame, 1 px outside the box.
      if ((GameScreen.menuLevel == 1) && (layer == GameScreen.menuCursor[1])) {
        this.drawItem(graphics, posX - 1, posY - 1, 0, this.width + 100);
      }
      break;
    }
    case 33:
    case 34:
    case 43:
      // Kinds 33, 34 and 43 highlight the element whose layer equals subCursor, using the pair for
      // that index.
      if (GameScreen.subCursor == layer) {
        drawItem(graphics, posX, posY, GameScreen.subCursor << 1, this.width);
      }
      break;
    case 35:
      // Kind 35 draws pair 0 only while the menu is at depth 1.
      if (GameScreen.menuLevel == 1) {
        drawItem(graphics, posX, posY, 0, this.width);
      }
      break;
    case 36: {
      // layer is passed straight to countItem, and the result is drawn as digits.
      int count = GameScreen.player.countItem(layer);
      GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, count);
      break;
    }
    case 37:
      // Both layers describe the goods in selectedGoods. Layer 0 draws the icon, and layer 1 draws
      // the first refining material with its required count.
      if (GameScreen.selectedGoods != null) {
        EquipmentData equipmentData = GameUtil2.getUnit(GameScreen.selectedGoods[1]);
        if (equipmentData != null) {
          switch (layer) {
          case 0:
            if (equipmentData.template.icon != null) {
              GameUtil.drawSprite(graphics, equipmentData.template.icon, posX + this.posX, posY + this.posY, 0, 0, equipmentData.template.icon.getWidth(), equipmentData.template.icon.getHeight(), 0);
            }
            break;
          case 1:
            if ((equipmentData.template.materials != null) && (0 < equipmentData.template.materials.length)) {
              Item item = GameUtil2.getItem(equipmentData.template.materials[0]);
              // Grade 0 and grade 1 both use refineCosts[0].
              int gradeIndex = equipmentData.grade > 0 ? equipmentData.grade - 1 : 0;
              // The count is the template's base amount plus the cost for the grade. Base 2 at
              // grade 3 adds refineCosts[2].
              int value = equipmentData.template.materialCounts[0] + GameUtil2.refineCosts[gradeIndex];
              if (item.icon != null) {
                GameUtil.drawSprite(graphics, item.icon, posX + this.posX, posY + this.posY, 0, 0, item.icon.getWidth(), item.icon.getHeight(), 0);
              }
              GameUtil.drawDigits(graphics, GameUtil2.num1Image, this.posX + posX, this.posY + posY, value);
            }
            break;
          default:
            break;
          }
        }
      }
      break;
    case 38:
      if (GameUtil2.tasks.length > 0) {
        // The row's frame is chosen by the task's state, so state 2 reads values[4] and values[5].
        // The row index is scrollTop plus layer.
        int taskIndex = GameScreen.scrollTop + layer;
        drawItem(graphics, posX, posY, GameUtil2.tasks[taskIndex].state << 1, this.width);
      }
      break;
    case 39:
      // Layers from 100 up are travel rows at scrollTop + layer - 100, and lower layers show task
      // names. values[1] colours the selected row and values[0] the others.
      if (layer >= 100) {
        int travelCount = GameLoop.worldScreen.mapEntries.size();
        if (0 < travelCount) {
          int travelIndex = GameScreen.scrollTop + layer - 100;
          if ((0 <= travelIndex) && (travelIndex < travelCount)) {
            int colorIndex;
            if (GameScreen.subCursor == travelIndex) {
              colorIndex = 1;
            } else {
              colorIndex = 0;
            }
            MapEntry record = (MapEntry) GameLoop.worldScreen.mapEntries.elementAt(travelIndex);
            String label = "[激活]" + record.name;
            if (record.rank == 0) {
              label = "[未激活]" + record.name;
            }
            // The current-map prefix is applied last, so it replaces the active or inactive prefix
            // for the map being shown.
            if (record.id == GameScreen.worldView.mapId) {
              label = "[当前]" + record.name;
            }
            int labelWidth = label.length() * GameConfig.glyphWidth;
            // a selected label wider than the box scrolls sideways
            if ((labelWidth > this.width) && (GameScreen.subCursor == travelIndex)) {
              // The label slides left one pixel per paint and resets once the shift passes the
              // overflow. A 180 px label in a 120 px box restarts after shifting by 60.
              GameUtil.drawOutlinedText(graphics, label, (this.posX + posX) - GameScreen.scrollTicks, posY + this.posY, 20, -1, this.values[colorIndex]);
              if (GameScreen.scrollTicks > (labelWidth - this.width)) {
                GameScreen.scrollTicks = 0;
                break;
              }
              GameScreen.scrollTicks++;
              break;
            }
            GameUtil.drawOutlinedText(graphics, label, posX + this.posX, posY + this.posY, 20, -1, this.values[colorIndex]);
          }
        }
        break;
      }
      if (GameUtil2.tasks.length > 0) {
        int taskIndex = GameScreen.scrollTop + layer;
        int colorIndex = GameScreen.menuCursor[GameScreen.menuLevel] == taskIndex ? 1 : 0;
        GameUtil.drawOutlinedText(graphics, GameUtil2.tasks[taskIndex].name, this.posX + posX, this.posY + posY, 20, -1, this.values[colorIndex]);
      }
      break;
    case 40:
      // Only the first queued notice is shown. The counter climbs by 2 per paint, and at 100 the
      // notice is removed, so each one lasts 50 paints.
      if (GameScreen.noticeQueue.size() > 0) {
        String message = (String) GameScreen.noticeQueue.elementAt(0);
        int rise = GameScreen.scrollTicks - this.height;
        // The rise stays negative, which keeps the text below the box, until the counter passes
        // height. It is then capped at one font height. With height 20 and fontHeight 16, the text
        // reaches the top of the box at tick 36.
        int offset = rise > GameConfig.fontHeight ? GameConfig.fontHeight : rise;
        graphics.setClip(this.posX + posX, this.posY + posY, this.width, this.height);
        GameUtil.drawOutlinedText(graphics, message, this.posX + posX, (this.posY + posY + GameConfig.fontHeight) - offset, 20, 16777215, 0);
        if (GameScreen.scrollTicks >= 100) {
          GameScreen.scrollTicks = 0;
          GameScreen.noticeQueue.removeElementAt(0);
          break;
        }
        GameScreen.scrollTicks += 2;
      }
      break;
    case 41:
      if (GameLoop.worldScreen.speakerHead != null) {
        int boxX;
        int boxY;
        switch (layer) {
        case 0:
          boxX = posX + this.posX;
          boxY = this.posY + posY + this.height - GameLoop.worldScreen.speakerHead.height;
          break;
        default:
          boxX = this.posX + posX + this.width - GameLoop.worldScreen.speakerHead.width;
          boxY = this.posY + posY + this.height - GameLoop.worldScreen.speakerHead.height;
          break;
        }
        // Here speakerHead.width and speakerHead.height serve as the box's width and height. Index 0
        // anchors the box to the bottom-left corner and other indices to the bottom-right.
        graphics.setClip(boxX, boxY, GameLoop.worldScreen.speakerHead.width, GameLoop.worldScreen.speakerHead.height);
        GameLoop.worldScreen.speakerHead.draw(graphics, boxX, boxY);
      }
      break;
    case 42:
      if (GameLoop.worldScreen.dialogLines != null) {
        // Only rows scrollTop and scrollTop + 1 are considered.
        for (int lineIndex = GameScreen.scrollTop; lineIndex < GameScreen.scrollTop + 2; lineIndex++) {
          int clipWidth;
          // the line being typed is only shown up to the current character
          if (lineIndex < GameLoop.worldScreen.dialogLine) {
            clipWidth = this.width;
          } else {
            if (lineIndex != GameLoop.worldScreen.dialogLine) {
              break;
            }
            // Width grows by one glyph per typed character, for example textPos 5 with
            // glyphWidth 12 gives a 60 px window. Lines after the one being typed are not drawn.
            clipWidth = GameLoop.worldScreen.textPos * GameConfig.glyphWidth;
          }
          // Rows are fontHeight + values[1] apart, counted from scrollTop; only two rows are
          // shown.
          graphics.setClip(this.posX + posX, this.posY + posY + ((GameConfig.fontHeight + this.values[1]) * (lineIndex - GameScreen.scrollTop)), clipWidth, GameConfig.fontHeight);
          GameUtil.drawOutlinedText(graphics, GameLoop.worldScreen.dialogLines[lineIndex], posX + this.posX, ((GameConfig.fontHeight + this.values[1]) * (lineIndex - GameScreen.scrollTop)) + (this.posY + posY), 20, 0,
              this.values[0]);
          if (GameLoop.worldScreen.waitingForKey) {
            // values[2] names the key-wait indicator sprite, cached in icon on first use and drawn
            // just past the box's bottom-right corner.
            if (this.icon == null) {
              this.icon = GameUtil2.getSprite((short) this.values[2], true);
            }
            this.icon.play(-1);
            this.icon.draw(graphics, this.posX + posX + this.width + 2, this.posY + posY + this.height);
          }
        }
      }
      break;
    case 44: {
      // values[0] is the normal colour and values[1] marks the chosen row.
      int color = this.values[0];
      // selectedOption counts from 1 while layer counts from 0.
      if (layer == GameLoop.selectedOption - 1) {
        color = this.values[1];
      }
      // A positive id shows the stored name from indexNames, and any other id shows a fixed
      // string.
      if (GameUtil2.indexIds[layer] > 0) {
        GameUtil.drawOutlinedText(graphics, GameUtil2.indexNames[layer], posX + this.posX, posY + this.posY, 20, 0, color);
        break;
      }
      GameUtil.drawOutlinedText(graphics, "未使用", posX + this.posX, posY + this.posY, 20, 0, color);
      break;
    }
    case 45:
      // A row shows its date text only when its stored time is positive.
      if (GameUtil2.indexTimes[layer] > 0L) {
        int color = this.values[0];
        int textColor = layer == GameLoop.selectedOption - 1 ? this.values[1] : color;
        GameUtil.drawOutlinedText(graphics, GameUtil2.indexDates[layer], posX + this.posX, posY + this.posY, 20, 0, textColor);
      }
      break;
    case 46: {
      int pageStart = GameUtil2.helpPage * GameUtil2.pageSize;
      for (int k = 0; (k < GameUtil2.pageSize) && ((pageStart + k) < GameUtil2.helpTexts.length); k++) {
        String line = GameUtil2.helpTexts[k + pageStart];
        GameUtil.drawOutlinedText(graphics, line, posX + this.posX, (GameConfig.fontHeight * k) + (this.posY + posY), 20, 0, this.values[0]);
      }
      break;
    }
    case 47: {
      int color = this.values[0];
      // Segments up to and including volumeIndex are filled with values[1], and the rest with
      // values[0].
      graphics.setColor(layer <= GameLoop.volumeIndex ? this.values[1] : color);
      graphics.fillRect(this.posX + posX, this.posY + posY, this.width, this.height);
      break;
    }
    case 48: {
      // layer is a map cell id. Pair 0 marks a cell of rank 1, pair 2 the current map and pair 4
      // the cell under the map cursor, each capped at 20 px and drawn in that order, so later
      // marks cover earlier ones.
      int cellCount = GameUtil2.mapCells.length;
      for (int k = 0; k < cellCount; k++) {
        if ((GameUtil2.mapCells[k].id == layer) && (GameUtil2.mapCells[k].rank == 1)) {
          this.drawItem(graphics, posX + 1, posY + 1, 0, 20);
          break;
        }
      }
      if (GameScreen.worldView.mapId == layer) {
        this.drawItem(graphics, posX, posY, 2, 20);
      }
      if (GameConfig.mapGrid[GameScreen.mapRow][GameScreen.mapCol] == layer) {
        this.drawItem(graphics, posX, posY, 4, 20);
      }
      break;
    }
    case 49: {
      int size = GameScreen.tempList.size();
      for (int k = 0; k < size; k++) {
        this.drawItem(graphics, posX, posY + (k * 18), 0, 100);
        // Each row draws the pair 0 background, then the pair for its stored number plus 1. A
        // stored 0 uses values[2] and values[3], because pair 0 is the background.
        this.drawItem(graphics, posX + 24, posY + (k * 20), (((Integer) GameScreen.tempList.elementAt(k)).intValue() + 1) << 1, 100);
      }
      break;
    }
    default:
      break;
    }
    // Resetting to the full screen means drawing after this element is not limited to its box.
    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
  }

  /**
   * Builds an element with the same kind and its own copy of values, so later changes to one array
   * do not affect the other. Position, size, keys and cached sprites are not carried over, so the
   * copy starts at 0,0 with zero size and builds its sprites again when first painted.
   */
  public final UiElement copy() {
    UiElement uiCopy = new UiElement();
    uiCopy.kind = this.kind;
    uiCopy.entryCount = this.entryCount;
    uiCopy.values = new int[this.entryCount];
    for (int i = 0; i < this.entryCount; i++) {
      uiCopy.values[i] = this.values[i];
    }
    return uiCopy;
  }
}
