package base;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import unnamed.EquipmentData;
import unnamed.GameUtil;
import unnamed.GameUtil2;

/**
 * Interprets an event script loaded from /script/&lt;id&gt;.scr, one instruction per step.
 */
public final class Sequence
{
  /**
   * Set by 'c', by '+' 999, or when there is no script; only reset() clears it.
   */
  public boolean stopped;

  public boolean running;

  /**
   * While set, update() returns without executing. Inside this class only runPending and reset()
   * clear it.
   */
  public boolean waiting;

  public int scriptId;

  private String[] script;

  private int pc;

  /**
   * Holds left minus right from the latest '\b'; only its sign is tested.
   */
  private int compareResult;

  private Vector pendingOps;

  private int jumpTarget;

  /**
   * File layout: a short line count, then that many strings read by GameUtil.readUtfString. A
   * failed read is printed and can leave the script null or partly filled.
   */
  public Sequence(int paramInt)
  {
    this.pc = 0;

    this.script = null;

    this.pendingOps = new Vector();

    this.scriptId = paramInt;
    DataInputStream localDataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream("/script/" + paramInt + ".scr"));
    try
    {
      int i = localDataInputStream.readShort();
      this.script = new String[i];
      for (int j = 0; j < i; j++)
        this.script[j] = GameUtil.readUtfString(localDataInputStream);
      this.pc = 0;
      this.waiting = false;

      localDataInputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Target type codes shared by the opcodes: 1 is the player; 6 and 2 are map objects looked up
   * with kind 0 and 1; 3 and 4 are enemies. Here type 6 falls back to baseDrawables, and 3
   * and 4 change every matching Monster or StageRunner, not just the first.
   */
  private static void setFlag(int targetType, int id, boolean value)
  {
    switch (targetType)
    {
    case 1:
      GameScreen.player.dormant = value;
      break;
    case 6:
      MapUnit localActor3 = GameScreen.findEntry(GameScreen.mapObjects, id, 0);
      if (localActor3 == null)
        localActor3 = GameScreen.findEntry(GameScreen.baseDrawables, id, 0);
      if (localActor3 != null)
        localActor3.dormant = value;
      break;
    case 7:
      switch (id)
      {
      case 0:
        GameScreen.worldView.hasHalo = value;
        break;
      }
      break;
    // Id 0 sets the minimapHidden flag; any other id hides or shows the window with that id.
    case 5:
      switch (id)
      {
      case 0:
        GameScreen.worldView.minimapHidden = value;
        break;
      default:
        GameUtil2.setWindowHidden(id, value);
      }
      break;
    case 2:
      MapUnit localActor2 = GameScreen.findEntry(GameScreen.mapObjects, id, 1);
      if (localActor2 != null)
        localActor2.dormant = value;
      break;
    case 3:
    case 4:
      int i = GameScreen.enemies.size();
      for (int j = 0; j < i; j++)
      {
        MapUnit localActor1 = (MapUnit)GameScreen.enemies.elementAt(j);
        if ((localActor1 instanceof Monster))
        {
          Monster localMonster = (Monster)localActor1;

          if (id != localMonster.template.id)
            continue;
          localMonster.dormant = value;
        }
        else
        {
          if (!(localActor1 instanceof StageRunner))
            continue;
          StageRunner localStageRunner = (StageRunner)localActor1;

          if (id != localStageRunner.template.id)
            continue;
          localStageRunner.dormant = value;
        }
      }
    }
  }

  private static void updateState(Vector paramVector, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    MapUnit localActor = GameScreen.findEntry(paramVector, paramInt1, paramInt5);
    if (localActor != null)
    {
      // Both coordinates must be above 0 to move. Facing is always set here, unlike the player's
      // 0..3 filter.
      if ((paramInt2 > 0) && (paramInt3 > 0))
      {
        localActor.x = paramInt2;
        localActor.y = paramInt3;
      }
      localActor.facing = paramInt4;
      localActor.refreshFrames(-1, true);
    }
  }

  /**
   * Reads one operand. The first char picks the source and the rest is decimal text for
   * Integer.parseInt, so non-digit text throws NumberFormatException. An unknown prefix or
   * unmatched sub-code yields 0. 'L' is a literal, so "L5" gives 5.
   */
  private static int evaluate(String paramString)
  {
    int i = 0;
    char c = paramString.charAt(0);
    String str = paramString.substring(1);
    switch (c)
    {
    // 'E' takes "id|grade". It adds field 2 of each type-1 inventory entry with that id, plus one
    // for each non-null equipped slot of the current hero with that id. A grade above 0 also
    // requires at least that grade; 0 or less ignores grade. "E7|2" counts id-7 equipment of grade
    // 2 or more. Any other part count gives 0.
    case 'E':
      String[] arrayOfString = GameUtil.splitString(str, "|");
      if (arrayOfString.length == 2)
      {
        int j = Integer.parseInt(arrayOfString[0]);
        int m = Integer.parseInt(arrayOfString[1]);
        int i1 = 0;
        int i2 = GameScreen.player.inventory.size();
        for (int i4 = 0; i4 < i2; i4++)
        {
          short[] arrayOfShort3 = (short[])GameScreen.player.inventory.elementAt(i4);
          if (arrayOfShort3[0] != 1)
            continue;
          EquipmentData localEquipmentData = GameUtil2.getUnit(arrayOfShort3[1]);
          if (m > 0)
          {
            if (localEquipmentData.template.id != j)
              continue;
            if (localEquipmentData.grade < m)
              continue;
            i1 += arrayOfShort3[2];
          }
          else
          {
            if (localEquipmentData.template.id != j)
              continue;
            i1 += arrayOfShort3[2];
          }
        }
        i2 = GameUtil2.slotCategories.length;
        for (int i5 = 0; i5 < i2; i5++)
        {
          EquipmentData localEquipmentData = GameScreen.player.heroes[GameScreen.player.heroIndex].units[i5];
          if (localEquipmentData == null)
            continue;
          if (m > 0)
          {
            if (localEquipmentData.template.id != j)
              continue;
            if (localEquipmentData.grade < m)
              continue;
            i1++;
          }
          else
          {
            if (localEquipmentData.template.id != j)
              continue;
            i1++;
          }
        }
        i = i1;
      }
      break;
    // Sums field 2 of the type-2 inventory entries whose id matches.
    case 'W':
      int k = Integer.parseInt(str);
      int n = GameScreen.player.inventory.size();
      for (int i3 = 0; i3 < n; i3++)
      {
        short[] arrayOfShort2 = (short[])GameScreen.player.inventory.elementAt(i3);
        if ((arrayOfShort2[0] != 2) || (arrayOfShort2[1] != k))
          continue;
        i += arrayOfShort2[2];
      }
      break;
    case 'H':
      switch (Integer.parseInt(str))
      {
      case 22:
        i = GameScreen.player.money;
        break;
      }
      break;
    case 'R':
      int i1 = Integer.parseInt(str);
      // An index at or past the end of flags gives 0; 'V' below does the same for counters.
      if ((c < 0) || 
        (
        i1 >= GameScreen.flags.length))
        break;
      i = GameScreen.flags[i1];
      break;
    case 'V':
      i1 = Integer.parseInt(str);
      if ((c < 0) || 
        (
        i1 >= GameScreen.counters.length))
        break;
      i = GameScreen.counters[i1];
      break;
    case 'P':
      switch (Integer.parseInt(str))
      {
      case 0:
        i = GameScreen.player.x;
        break;
      case 1:
        i = GameScreen.player.y;
        break;
      }
      break;
    // Gives 1 when the id is in defeatedBossIds, else 0.
    case 'B':
      i1 = Integer.parseInt(str);
      int i3 = GameUtil2.defeatedBossIds.size();
      for (int i6 = 0; i6 < i3; i6++)
      {
        if (((Integer)GameUtil2.defeatedBossIds.elementAt(i6)).shortValue() != i1)
          continue;
        i = 1;
        break; }
      break;
    case 'L':
      i = Integer.parseInt(str);
    }

    return i;
  }

  /**
   * Hides the player, every map object and every enemy; '%' calls this before panCamera.
   */
  private static void hideAll()
  {
    GameScreen.player.cameraFollows = false;

    int i = GameScreen.mapObjects.size();
    for (int j = 0; j < i; j++)
    {
      MapUnit localActor = (MapUnit)GameScreen.mapObjects.elementAt(j);
      localActor.cameraFollows = false;
    }
    i = GameScreen.enemies.size();
    for (int j = 0; j < i; j++)
    {
      MapUnit localActor = (MapUnit)GameScreen.enemies.elementAt(j);
      localActor.cameraFollows = false;
    }
  }

  /**
   * Runs every op queued by '\'' in queue order, then empties the queue. Only the op whose index
   * equals paramInt gets the resume flag. If no index matches, nothing here clears waiting.
   */
  private void runPending(int paramInt)
  {
    int i = this.pendingOps.size();
    for (int j = 0; j < i; j++)
    {
      boolean k;
      if (j == paramInt)
        k = true;
      else
        k = false;
      int[] arrayOfInt = (int[])this.pendingOps.elementAt(j);
      MapUnit localActor;
      switch (arrayOfInt[0])
      {
      case 3:
        // Sub-code 1 passes its operands through. Sub-codes 2 to 5 map to fixed moveTo modes, and
        // 3 also maps the code in operand 2.
        switch (arrayOfInt[1])
        {
        case 1:
          GameScreen.player.moveTo(arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], this, k);
          break;
        case 2:
          switch (arrayOfInt[5])
          {
          case 0:
            GameScreen.player.moveTo(9, arrayOfInt[2], arrayOfInt[3], 0, this, k);
            break;
          case 1:
            GameScreen.player.moveTo(arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], 0, this, k);
          }
          break;
        case 3:
          switch (arrayOfInt[2])
          {
          case 3:
            GameScreen.player.moveTo(4, 0, 0, 0, this, k);
            break;
          case 9:
            GameScreen.player.moveTo(6, 0, 0, 0, this, k);
            break;
          case 7:
            GameScreen.player.moveTo(5, 0, 0, 0, this, k);
            break;
          case 1:
            GameScreen.player.moveTo(3, 0, 0, 0, this, k);
          }
          break;
        case 4:
          GameScreen.player.moveTo(7, 0, 0, 0, this, k);
          break;
        case 5:
          GameScreen.player.moveTo(8, 0, 0, 0, this, k);
        }

        break;
      case 1:
        SpriteObject localSpriteObject = new SpriteObject();
        localSpriteObject.sprite = GameUtil2.getSprite((short)arrayOfInt[2], true);
        if (arrayOfInt[1] == 0)
          localSpriteObject.sprite.play(-1);
        else
          localSpriteObject.sprite.play(arrayOfInt[1]);
        localSpriteObject.x = arrayOfInt[3];
        localSpriteObject.y = arrayOfInt[4];
        if (k)
          localSpriteObject.subType = 0;
        else
          localSpriteObject.subType = 1;
        localSpriteObject.script = this;
        localSpriteObject.kind = arrayOfInt[6];
        GameScreen.effects.addElement(localSpriteObject);
        GameScreen.refreshPending = true;
        break;
      case 2:
        switch (arrayOfInt[1])
        {
        case 1:
          GameScreen.openMenu(arrayOfInt[3], arrayOfInt[4], arrayOfInt[5]);
          // Menu, pending-action and shake finish at once, so the flagged op clears waiting
          // itself. Both continue and break move on to the next queued op.
          if (!k) continue;
          this.waiting = false;
          break;
        case 2:
          GameScreen2.pendingAction = arrayOfInt[5];
          if (k) this.waiting = false;
          break;
        case 4:
          GameLoop.worldScreen.shake(arrayOfInt[2]);
          if (!k) continue;
          this.waiting = false;
        }
        break;
      case 0:
        switch (arrayOfInt[1])
        {
        case 1:
          GameScreen.player.heroIndex = arrayOfInt[2];
          GameScreen.player.walkTo(arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], this, k);
          break;
        case 6:
          localActor = GameScreen.findEntry(GameScreen.mapObjects, arrayOfInt[2], 0);
          if (localActor == null)
            continue;
          localActor.walkTo(arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], this, k);
          break;
        case 2:
          localActor = GameScreen.findEntry(GameScreen.mapObjects, arrayOfInt[2], 1);
          if (localActor == null)
            continue;
          localActor.walkTo(arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], this, k);
          break;
        case 3:
        case 4:
          localActor = GameScreen.findEntry(GameScreen.enemies, arrayOfInt[2], 2);
          if (localActor == null)
            continue;
          localActor.walkTo(arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], this, k);
        }

        break;
      }
    }
    this.pendingOps.removeAllElements();
  }

  /**
   * After this, update() sees no script and marks the sequence stopped before any opcode could touch
   * the null queue.
   */
  public final void release()
  {
    this.script = null;
    this.pendingOps.removeAllElements();
    this.pendingOps = null;
  }

  /**
   * Executes the instruction at pc; the first char of a line is the opcode,
   * the following chars are its operands.
   */
  public final synchronized void update()
  {
    if (this.script == null)
    {
      this.running = false;
      this.stopped = true;
      return;
    }
    // Running off the end restarts at line 0, so a script only stops at 'c', at '+' 999, or when
    // there is no script.
    if (this.pc >= this.script.length)
      this.pc = 0;
    this.running = true;
    // running is set even while waiting or stopped, so it only tells that update() has been called
    // since reset().
    if ((this.waiting) || (this.stopped))
      return;
    String str1 = this.script[this.pc];

    // Opcodes and most operands are raw char codes, not digits; only the expression text passed to
    // evaluate() is decimal. An empty line throws from charAt(0).
    char c = str1.charAt(0);
    int i;
    switch (c)
    {
    // Queues seven raw char operands for the next '('; nothing runs yet.
    case '\'':
      int[] arrayOfInt = new int[7];
      for (i = 0; i < 7; i++)
        arrayOfInt[i] = str1.charAt(i + 1);
      this.pendingOps.addElement(arrayOfInt);
      this.pc += 1;
      break;
    case '(':
      // waiting is raised before the queued ops run because the flagged op may clear it at once.
      // Raising it after runPending would undo that and leave the script stuck.
      this.waiting = true;
      runPending(str1.charAt(1));
      this.pc += 1;
      break;
    case ' ':
      setFlag(str1.charAt(1), str1.charAt(2), true);
      this.pc += 1;
      break;
    case '\037':
      setFlag(str1.charAt(1), str1.charAt(2), false);
      this.pc += 1;
      break;
    case '0':
      switch (str1.charAt(1))
      {
      case 3:
      case 4:
        MapUnit localMapUnit = GameScreen.findEntry(GameScreen.enemies, str1.charAt(2), 2);
        if (localMapUnit != null)
          localMapUnit.awake = (str1.charAt(3) != 0);
      }

      this.pc += 1;
      break;
    case '\001':
      // Jump targets are raw char values used as line indexes. A target at or past the end wraps
      // to line 0 on the next step.
      this.pc = str1.charAt(1);
      break;
    // compareResult comes from the latest '\b' and is never cleared, not even by reset(). A branch
    // taken before any compare sees 0 or a stale value.
    case '\002':
      this.jumpTarget = str1.charAt(1);
      if (this.compareResult == 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\003':
      this.jumpTarget = str1.charAt(1);
      if (this.compareResult != 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\004':
      this.jumpTarget = str1.charAt(1);
      if (this.compareResult > 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\005':
      this.jumpTarget = str1.charAt(1);
      if (this.compareResult < 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\006':
      this.jumpTarget = str1.charAt(1);
      if (this.compareResult <= 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\007':
      this.jumpTarget = str1.charAt(1);
      if (this.compareResult >= 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\b':
    case '\n':
    case '\013':
    case '\016':
    case '\017':
      // Two-expression layout: charAt(1) is the length n of the first expression, which fills
      // chars 2 to n+1. One separator char is skipped, and the second expression runs to the end
      // of the line. With n = 3 and the text "R12;L5", the expressions are "R12" and "L5", so '\b'
      // sets compareResult to flags[12] - 5.
      i = str1.charAt(1);
      String str2 = str1.substring(2, i + 2);
      String str3 = str1.substring(i + 3);
      int j = evaluate(str2);
      int k = evaluate(str3);
      switch (c)
      {
      case '\b':
        // The branch opcodes test only the sign of this difference. '\002' jumps on 0, '\003' on
        // nonzero, '\004' on above 0, '\005' on below 0, '\006' on 0 or less, and '\007' on 0 or
        // more.
        this.compareResult = (j - k);
        break;
      case '\n':
        // Each arithmetic opcode writes to a fixed slot: the sum to flags[0], the difference to
        // flags[1], the product to flags[2] and the quotient to flags[3].
        GameScreen.flags[0] = (j + k);
        break;
      case '\013':
        GameScreen.flags[1] = (j - k);
        // The difference is clamped so flags[1] never ends below 0.
        if (GameScreen.flags[1] >= 0)
          break;
        GameScreen.flags[1] = 0;
        break;
      case '\016':
        GameScreen.flags[2] = (j * k);
        break;
      case '\017':
        // Division truncates toward zero, and a zero divisor throws ArithmeticException out of
        // update().
        GameScreen.flags[3] = (j / k);
      }

      this.pc += 1;
      break;
    case '\t':
    case '\f':
    case '\r':
      // '\t' sets, '\f' adds and '\r' subtracts. The layout is the same length-prefixed pair, but
      // only the value side is evaluated. The target side is a prefix letter plus a decimal index.
      i = str1.charAt(1);
      String str4 = str1.substring(2, i + 2);

      k = evaluate(str1.substring(i + 3));

      char c6 = str4.charAt(0);
      String str6 = str4.substring(1);
      switch (c6)
      {
      case 'H':
        i = Integer.parseInt(str6);
        switch (c)
        {
        case '\t':
          switch (i)
          {
          case 31:
            GameScreen.player.heroes[GameScreen.player.heroIndex].level = (byte) k;
            break;
          case 22:
            GameScreen.player.money = k;
            break;
          case 21:
            for (int i8 = 0; i8 < GameScreen.player.heroes.length; i8++)
              GameScreen.player.heroes[i8].skillPoints = k;
            break;
          // Id 32 adds k to tempList only when it is not already there, so the list holds no
          // duplicates.
          case 32:
            int i10 = 0;
            int i13 = GameScreen.tempList.size();
            for (int i16 = 0; i16 < i13; i16++)
            {
              int i6 = ((Integer)GameScreen.tempList.elementAt(i16)).intValue();
              if (i6 != k)
                continue;
              i10 = 1;
              break;
            }

            if (i10 != 0) break;
            GameScreen.tempList.addElement(new Integer(k));
          }

          break;
        case '\f':
          switch (i)
          {
          case 31:
            GameScreen.player.heroes[GameScreen.player.heroIndex].level += k;
            break;
          case 22:
            GameScreen.player.money += k;
            break;
          case 21:
            for (int i9 = 0; i9 < GameScreen.player.heroes.length; i9++)
              GameScreen.player.heroes[i9].skillPoints += k;
          }

          break;
        case '\r':
          switch (i)
          {
          case 31:
            GameScreen.player.heroes[GameScreen.player.heroIndex].level -= k;
            break;
          case 22:
            GameScreen.player.money -= k;
            break;
          case 21:
            for (int i11 = 0; i11 < GameScreen.player.heroes.length; i11++)
              GameScreen.player.heroes[i11].skillPoints -= k;
          }

        }

        break;
      case 'V':
        i = Integer.parseInt(str6);
        // Indexes at or past the array end are ignored.
        if ((c6 < 0) || 
          (
          i >= GameScreen.counters.length))
          break;
        switch (c)
        {
        case '\t':
          GameScreen.counters[i] = k;
          break;
        case '\f':
          GameScreen.counters[i] += k;
          break;
        case '\r':
          GameScreen.counters[i] -= k;
        }

        break;
      case 'R':
        i = Integer.parseInt(str6);
        if ((c6 < 0) || 
          (
          i >= GameScreen.flags.length))
          break;
        switch (c)
        {
        case '\t':
          GameScreen.flags[i] = k;
          break;
        case '\f':
          GameScreen.flags[i] += k;
          break;
        case '\r':
          GameScreen.flags[i] -= k;
        }

        break;
      // 'A' has no set form; add and subtract pass 1 and 0 as the first setSlot argument.
      case 'A':
        i = Integer.parseInt(str6);
        switch (c)
        {
        case '\f':
          GameScreen.player.setSlot(1, i, k);
          break;
        case '\r':
          GameScreen.player.setSlot(0, i, k);
        }

        break;
      case 'W':
        i = Integer.parseInt(str6);
        switch (c)
        {
        case '\t':
          // A set with '\t' is not absolute: a positive k adds k, and zero or negative k removes
          // -k.
          if (k > 0)
            GameScreen.player.addPotion(i, k);
          else
            GameScreen.player.removeItem(2, i, -k);
          break;
        case '\f':
          GameScreen.player.addPotion(i, k);
          break;
        case '\r':
          GameScreen.player.removeItem(2, i, k);
        }

        break;
      case 'E':
        String[] arrayOfString = GameUtil.splitString(str6, "|");
        if (arrayOfString.length == 2)
        {
          int i2 = Integer.parseInt(arrayOfString[0]);
          int i4 = Integer.parseInt(arrayOfString[1]);
          switch (c)
          {
          case '\t':
            // As with 'W', a set adds for positive k and consumes -k otherwise.
            if (k > 0)
              GameScreen.player.addItems(i2, (byte)i4, k);
            else
              GameScreen.player.consumeItem(i2, i4, -k);
            break;
          case '\f':
            // Adding ids 440 to 445 also raises experience by k, before the items are added.
            if ((i2 >= 440) && (i2 <= 445))
              GameScreen.player.experience += k;
            GameScreen.player.addItems(i2, (byte)i4, k);
            break;
          case '\r':
            GameScreen.player.consumeItem(i2, i4, k);
          }

        }

      }

      this.pc += 1;
      break;
    case '*':
      SpriteObject localSpriteObject2 = new SpriteObject();
      char c2 = str1.charAt(1);
      int i5 = str1.charAt(2);
      int i7 = str1.charAt(3);
      int i1 = str1.charAt(4);
      char c5 = str1.charAt(5);
      localSpriteObject2.sprite = GameUtil2.getSprite((short)i5, true);
      if (c2 == 0)
        localSpriteObject2.sprite.tick(-1, -1);
      else
        localSpriteObject2.sprite.tick(c2, -1);
      localSpriteObject2.x = i7;
      localSpriteObject2.y = i1;
      localSpriteObject2.subType = c5;
      localSpriteObject2.script = this;
      localSpriteObject2.kind = str1.charAt(6);
      GameScreen.effects.addElement(localSpriteObject2);
      GameScreen.refreshPending = true;
      // subType 0 makes the script wait; any other value lets it continue on the next step.
      if (c5 == 0)
        this.waiting = true;
      this.pc += 1;
      break;
    case '"':
      switch (str1.charAt(1))
      {
      case 6:
        i = str1.charAt(2);
        MapUnit localMapUnit1 = GameScreen.findEntry(GameScreen.mapObjects, i, 0);
        if (localMapUnit1 == null)
          break;
        GameScreen.mapObjects.removeElement(localMapUnit1);
        localMapUnit1.clearSprite();

        GameScreen.refreshPending = true;
        GameLoop.worldScreen.breakUpdate = true;
        break;
      case 3:
      case 4:
        i = str1.charAt(2);
        MapUnit localMapUnit2 = GameScreen.findEntry(GameScreen.enemies, i, 2);
        if (localMapUnit2 == null)
          break;
        GameScreen.enemies.removeElement(localMapUnit2);
        localMapUnit2.clearSprite();

        GameScreen.refreshPending = true;
        GameLoop.worldScreen.breakUpdate = true;
        break;
      case 2:
        i = str1.charAt(2);
        MapUnit localMapUnit3 = GameScreen.findEntry(GameScreen.mapObjects, i, 1);
        if (localMapUnit3 == null)
          break;
        GameScreen.mapObjects.removeElement(localMapUnit3);
        localMapUnit3.clearSprite();

        GameScreen.refreshPending = true;
        GameLoop.worldScreen.breakUpdate = true;
        break;
      case 5:
        i = str1.charAt(2);
        GameUtil2.removeHead(i);
        break;
      }
      this.pc += 1;
      break;
    case '!':
      i = str1.charAt(1);
      int i3 = str1.charAt(2);

      int m = str1.charAt(3);
      int i12 = str1.charAt(4);
      char c7 = str1.charAt(5);
      Npc localNpc = new Npc(i3);
      localNpc.x = m;
      localNpc.y = i12;
      localNpc.facing = c7;
      localNpc.npctype = 99;
      // objectCount is bumped first, so each spawned Npc gets a mapIndex one higher than the last.
      GameScreen.worldView.objectCount += 1;
      localNpc.mapIndex = GameScreen.worldView.objectCount;
      GameScreen.mapObjects.addElement(localNpc);
      GameScreen.refreshPending = true;

      this.pc += 1;
      break;
    case '&':
      i = str1.charAt(1);
      GameLoop.worldScreen.startTimer(i, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '%':
      i = str1.charAt(1);
      char c3 = str1.charAt(2);
      char c4 = str1.charAt(3);
      hideAll();

      GameLoop.worldScreen.panCamera(i, c3, c4, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '$':
      GameLoop.worldScreen.previousMapId = GameScreen.worldView.mapId;
      GameLoop.worldScreen.teleportMapId = str1.charAt(1);
      GameLoop.worldScreen.sequence = this;
      GameLoop.worldScreen.releaseScript = true;

      this.waiting = true;

      this.pc += 1;
      break;
    case '.':
      switch (str1.charAt(1))
      {
      case 0:
        GameScreen.player.spriteIndex = 0;
        GameScreen.player.flying = false;
        GameScreen.player.refreshFrames(-1, true);
        break;
      case 1:
        GameScreen.player.spriteIndex = 6;
        GameScreen.player.flying = true;
        GameScreen.player.refreshFrames(-1, true);
        break;
      case 2:
        GameScreen.player.flyBanned = true;
        break;
      case 3:
        GameScreen.player.flyBanned = false;
      }

      this.pc += 1;
      break;
    case '+':
      m = str1.charAt(1);
      int i11 = str1.charAt(2);

      switch (m)
      {
      case 0:
        GameScreen.player.setMode(i11);
        break;
      // Code 999 ends the script: game state 31 and stopped, which only reset() clears.
      case 999:
        GameLoop.setState(31);
        GameScreen2.inputEnabled = true;
        this.stopped = true;
        GameLoop.worldScreen.loadingScreen = false;
        break;
      default:
        Npc localNpc2 = (Npc)GameScreen.findEntry(GameScreen.baseDrawables, m, 0);
        if (localNpc2 == null)
          break;
        switch (i11)
        {
        case 0:
          localNpc2.busy = true;
          break;
        default:
          localNpc2.busy = false;
        }
      }

      this.pc += 1;
      break;
    case '-':
      m = str1.charAt(1);
      int i14 = str1.charAt(2);
      switch (m)
      {
      case 1:
        GameUtil2.removeEquipment(i14);
        break;
      case 2:
        GameUtil2.removeItem(i14);
        break;
      case 3:
        GameUtil2.removeSkill(i14);
        break;
      case 4:
        GameUtil2.removeWindow(i14);
        break;
      case 5:
        GameScreen.stopEffect(i14);
      }

      this.pc += 1;
      break;
    case '#':
      m = str1.charAt(1);
      char c9 = str1.charAt(2);
      char c10 = str1.charAt(3);
      switch (m)
      {
      case 1:
        GameScreen.player.setOverlay(c10);
        break;
      case 6:
        MapUnit localActor6 = GameScreen.findEntry(GameScreen.mapObjects, c9, 0);
        if (localActor6 != null)
          localActor6.setOverlay(c10);
        break;
      case 2:
        MapUnit localActor5 = GameScreen.findEntry(GameScreen.mapObjects, c9, 1);
        if (localActor5 != null)
          localActor5.setOverlay(c10);
        break;
      case 3:
      case 4:
        MapUnit localActor4 = GameScreen.findEntry(GameScreen.enemies, c9, 2);
        if (localActor4 != null)
          localActor4.setOverlay(c10);
      }

      this.pc += 1;
      break;
    case ')':
      m = str1.charAt(1);
      int i15 = str1.charAt(2);
      char c11 = str1.charAt(3);
      char c13 = str1.charAt(4);
      char c15 = str1.charAt(5);
      switch (m)
      {
      case 1:
        GameScreen.player.heroIndex = i15;
        GameScreen.player.walkTo(c11, c13, c15, this, true);
        break;
      case 6:
        MapUnit localActor9 = GameScreen.findEntry(GameScreen.mapObjects, i15, 0);
        if (localActor9 != null)
          localActor9.walkTo(c11, c13, c15, this, true);
        break;
      case 2:
        MapUnit localActor8 = GameScreen.findEntry(GameScreen.mapObjects, i15, 1);
        if (localActor8 != null)
          localActor8.walkTo(c11, c13, c15, this, true);
        break;
      case 3:
      case 4:
        MapUnit localActor7 = GameScreen.findEntry(GameScreen.enemies, i15, 2);
        if (localActor7 != null)
          localActor7.walkTo(c11, c13, c15, this, true);
      }

      this.waiting = true;

      this.pc += 1;
      break;
    case 'c':
      this.stopped = true;
      break;
    case '1':
      switch (str1.charAt(1))
      {
      case 0:
        GameScreen2.inputEnabled = false;
        break;
      case 1:
        GameScreen2.inputEnabled = true;
        GameScreen2.pendingState = 0;
        break;
      default:
        GameScreen2.pendingState = str1.charAt(1);
      }

      this.pc += 1;
      break;
    case '2':
      switch (str1.charAt(1))
      {
      case 0:
        GameScreen.demoMode = false;
        break;
      case 1:
        GameScreen.demoMode = true;
      }

      this.pc += 1;
      break;
    case '3':
      switch (str1.charAt(1))
      {
      case 0:
        GameScreen.player.canSwitch = false;
        break;
      case 1:
        GameScreen.player.canSwitch = true;
      }

      this.pc += 1;
      break;
    case '\000':
      this.pc += 1;
      break;
    case '/':
      i = str1.charAt(1);
      char c1 = str1.charAt(2);
      char c8 = str1.charAt(3);
      char c12 = str1.charAt(4);
      char c14 = str1.charAt(5);
      char c16 = 0;
      // The seventh char is read only when the loop count (the fifth char) is above 0, so shorter lines
      // are accepted otherwise.
      if (c14 > 0)
        c16 = str1.charAt(6);
      switch (i)
      {
      case 1:
        GameScreen.player.playAction(c8, c12, c14, c16);
        break;
      case 6:
        MapUnit localActor11 = GameScreen.findEntry(GameScreen.mapObjects, c1, 0);
        if (localActor11 != null)
          localActor11.playAction(c8, c12, c14, c16);
        break;
      case 2:
        MapUnit localActor10 = GameScreen.findEntry(GameScreen.mapObjects, c1, 1);
        if (localActor10 != null)
          localActor10.playAction(c8, c12, c14, c16);
        break;
      case 3:
      case 4:
        MapUnit localActor12 = GameScreen.findEntry(GameScreen.enemies, c1, 2);
        if (localActor12 != null)
          localActor12.playAction(c8, c12, c14, c16);
      }

      this.pc += 1;
      break;
    case '\036':
      i = str1.charAt(1);
      int i17 = str1.charAt(2);

      int i18 = str1.charAt(3);
      int i20 = str1.charAt(4);
      int i21 = str1.charAt(5);
      switch (i)
      {
      case 1:
        // The position changes only when both coordinates are above 0, so 0 keeps the current
        // spot. A facing outside 0..3 is ignored for the player.
        if ((i18 > 0) && (i20 > 0))
        {
          GameScreen.player.x = i18;
          GameScreen.player.y = i20;
        }

        switch (i21)
        {
        case 0:
        case 1:
        case 2:
        case 3:
          GameScreen.player.facing = i21;
        }

        if (GameScreen.player.heroIndex != i17)
          GameScreen.player.switchHero(false);
        GameScreen.player.refreshFrames(-1, true);
        break;
      case 6:
        updateState(GameScreen.mapObjects, i17, i18, i20, i21, 0);
        break;
      case 2:
        updateState(GameScreen.mapObjects, i17, i18, i20, i21, 1);
        break;
      case 3:
      case 4:
        updateState(GameScreen.enemies, i17, i18, i20, i21, 2);
      }

      GameScreen.refreshPending = true;

      this.pc += 1;
      break;
    case '4':
      switch (str1.charAt(1))
      {
      }

      this.pc += 1;
      break;
    case ',':
      m = str1.charAt(1);
      int i31 = str1.charAt(2);
      switch (m)
      {
      case 0:
        GameLoop.worldScreen.openBars(i31, this);
        break;
      case 1:
        GameLoop.worldScreen.closeBars(i31, this);
      }

      this.waiting = true;

      this.pc += 1;
      break;
    case '\024':
      int i19 = str1.charAt(1);
      int i22 = str1.charAt(2);
      int i23 = str1.charAt(3);
      i = str1.charAt(4);
      String str5 = str1.substring(5);
      GameLoop.worldScreen.showDialog(i19, i22, i23, str5, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '\025':
      i = str1.charAt(1);
      int i24 = str1.charAt(2);
      String str7 = str1.substring(3);
      GameLoop.worldScreen.showMessage(str7, i, 1, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '\027':
      arrayOfInt = new int[] { str1.charAt(1), str1.charAt(2), str1.charAt(3), str1.charAt(4), str1.charAt(5) };

      GameScreen.questTargets.addElement(arrayOfInt);
      // The counter indexed by the fifth operand restarts at 0 when the quest target is queued.
      GameScreen.counters[arrayOfInt[4]] = 0;
      int i25 = GameUtil2.tasks.length;
      // Only the first task with a matching id starts. If none matches, the script continues
      // without waiting.
      for (int i26 = 0; i26 < i25; i26++)
      {
        if (GameUtil2.tasks[i26].taskId != arrayOfInt[0])
          continue;
        GameUtil2.tasks[i26].state = 1;
        GameUtil2.tasks[i26].loadText();

        GameLoop.worldScreen.panCamera(GameUtil2.tasks[i26].taskId, 2, 1, this);

        this.waiting = true;
        break;
      }

      this.pc += 1;
      break;
    case '\030':
      // Removes only the first queued reward with this id and gives the first matching task status
      // 2.
      i = str1.charAt(1);
      int i27 = GameScreen.questTargets.size();
      for (int i28 = 0; i28 < i27; i28++)
      {
        int[] arrayOfInt2 = (int[])GameScreen.questTargets.elementAt(i28);
        if (arrayOfInt2[0] != i)
          continue;
        GameScreen.questTargets.removeElement(arrayOfInt2);
        break;
      }

      int i29 = GameUtil2.tasks.length;
      for (int i30 = 0; i30 < i29; i30++)
      {
        if (GameUtil2.tasks[i30].taskId != i)
          continue;
        GameUtil2.tasks[i30].state = 2;
        break;
      }

      this.pc += 1;
    }
  }

  /**
   * Restarts from line 0 but keeps compareResult and any queued ops.
   */
  public final void reset()
  {
    this.waiting = false;

    this.running = false;
    this.stopped = false;
    this.pc = 0;
  }
}
