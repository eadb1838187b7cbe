/*
 * Loads a script resource and runs it as a small bytecode, one instruction per update() call. The
 * first char of each line is the opcode and the later chars are read as numeric operands, with
 * text taken from the rest of the line. The program counter pc usually advances by one; jumps set
 * it directly, and conditional jumps test compareResult, which only the compare opcode writes.
 * Opcodes that start timed work, such as dialogs, walks, camera pans, timers, bars and effects,
 * hand this sequence to the world screen or a unit and set waiting, so execution pauses until
 * waiting is cleared. Ops queued with '\'' collect in pendingOps until '(' runs them as one batch.
 */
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
   * Set by opcode 'c', by '+' with operand 999, and by update() when no script is loaded; while
   * set, update() returns before executing, and inside this class only reset() clears it.
   */
  public boolean stopped;

  public boolean running;

  /**
   * While set, update() returns without executing. Inside this class only runPending and reset()
   * clear it.
   */
  public boolean waiting;

  /**
   * The id that built the resource path, kept after loading.
   */
  public int scriptId;

  /**
   * One entry per instruction; null after release(), and null if loading fails before the array is
   * allocated.
   */
  private String[] script;

  /**
   * Index of the next instruction to execute; update() wraps it to 0 once it reaches the script
   * length.
   */
  private int pc;

  /**
   * Left minus right from the last '\b' compare; it starts at 0, so an equality jump taken before
   * any compare always jumps.
   */
  private int compareResult;

  /**
   * Holds int[7] records built by the '\'' opcode, in the order they were queued.
   */
  private Vector pendingOps;

  /**
   * Target of the last conditional jump, stored whether or not the jump was taken.
   */
  private int jumpTarget;

  public Sequence(int id)
  {
    this.pc = 0;

    this.script = null;

    this.pendingOps = new Vector();

    this.scriptId = id;
    // The path is built from the decimal id, so id 12 reads "/script/12.scr".
    DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream("/script/" + id + ".scr"));
    // Any exception is printed and swallowed, so construction always finishes; if it happens
    // before the array exists, script stays null and the first update() marks the sequence
    // stopped.
    try
    {
      // The count is a signed short, so a stored value above 32767 reads as negative and the array
      // allocation throws, which the catch below absorbs.
      int lineCount = in.readShort();
      this.script = new String[lineCount];
      for (int j = 0; j < lineCount; j++)
        this.script[j] = GameUtil.readUtfString(in);
      // Execution always starts at the first line with waiting clear.
      this.pc = 0;
      this.waiting = false;

      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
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
      MapUnit npc = GameScreen.findEntry(GameScreen.mapObjects, id, 0);
      if (npc == null)
        npc = GameScreen.findEntry(GameScreen.baseDrawables, id, 0);
      if (npc != null)
        npc.dormant = value;
      break;
    // Only id 0 is handled, which sets the halo flag; any other id under type 7 does nothing.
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
    // Type 2 searches mapObjects with kind 1 and, unlike type 6, has no fallback list.
    case 2:
      MapUnit spawned = GameScreen.findEntry(GameScreen.mapObjects, id, 1);
      if (spawned != null)
        spawned.dormant = value;
      break;
    case 3:
    case 4:
      // The loop does not stop at the first match; entries that are neither Monster nor
      // StageRunner are skipped. Unknown target types fall through the switch and change nothing.
      int i = GameScreen.enemies.size();
      for (int j = 0; j < i; j++)
      {
        MapUnit enemy = (MapUnit)GameScreen.enemies.elementAt(j);
        if ((enemy instanceof Monster))
        {
          Monster monster = (Monster)enemy;

          if (id != monster.template.id)
            continue;
          monster.dormant = value;
        }
        else
        {
          if (!(enemy instanceof StageRunner))
            continue;
          StageRunner runner = (StageRunner)enemy;

          if (id != runner.template.id)
            continue;
          runner.dormant = value;
        }
      }
    }
  }

  /**
   * Finds the unit in the given list by id and lookup kind. Position changes only when both x and
   * y are positive, so x=0, y=5 keeps the current spot, while facing is always applied; frames are
   * then refreshed so the new facing is drawn.
   */
  private static void updateState(Vector list, int id, int x, int y, int facing, int mode)
  {
    MapUnit unit = GameScreen.findEntry(list, id, mode);
    if (unit != null)
    {
      if ((x > 0) && (y > 0))
      {
        unit.x = x;
        unit.y = y;
      }
      unit.facing = facing;
      unit.refreshFrames(-1, true);
    }
  }

  /**
   * Turns an operand expression into an int. The first char picks the source and the rest is its
   * argument, for example "L25" gives 25, "R3" gives flags[3], "V7" gives counters[7] and "P0" the
   * player x. Unknown prefixes and unmatched sub-cases give 0, and a NumberFormatException from
   * parseInt propagates out to update().
   */
  private static int evaluate(String expr)
  {
    int i = 0;
    // An empty expression makes charAt(0) throw.
    char prefix = expr.charAt(0);
    String operand = expr.substring(1);
    switch (prefix)
    {
    case 'E':
      // Operand form is "id|minGrade"; any other number of parts leaves the result 0.
      String[] parts = GameUtil.splitString(operand, "|");
      if (parts.length == 2)
      {
        int id = Integer.parseInt(parts[0]);
        int minGrade = Integer.parseInt(parts[1]);
        int count = 0;
        // Inventory entries are short[] records of kind, id and quantity; only kind 1 (equipment)
        // counts here, and the quantity is summed. With minGrade above 0 a piece must also be at
        // least that grade, and 0 or less ignores grade. Example "E12|3": a stack of 2 at grade 4
        // counts 2, a stack at grade 2 counts nothing.
        int i2 = GameScreen.player.inventory.size();
        for (int index = 0; index < i2; index++)
        {
          short[] entry = (short[])GameScreen.player.inventory.elementAt(index);
          if (entry[0] != 1)
            continue;
          EquipmentData equip = GameUtil2.getUnit(entry[1]);
          if (minGrade > 0)
          {
            if (equip.template.id != id)
              continue;
            if (equip.grade < minGrade)
              continue;
            count += entry[2];
          }
          else
          {
            if (equip.template.id != id)
              continue;
            count += entry[2];
          }
        }
        // Equipped pieces of the current hero add 1 each under the same id and grade test, so a
        // piece in use is counted alongside carried ones.
        i2 = GameUtil2.slotCategories.length;
        for (int slot = 0; slot < i2; slot++)
        {
          EquipmentData equip = GameScreen.player.heroes[GameScreen.player.heroIndex].units[slot];
          if (equip == null)
            continue;
          if (minGrade > 0)
          {
            if (equip.template.id != id)
              continue;
            if (equip.grade < minGrade)
              continue;
            count++;
          }
          else
          {
            if (equip.template.id != id)
              continue;
            count++;
          }
        }
        i = count;
      }
      break;
    case 'W':
      // Sums quantities over every kind-2 inventory entry with this id, so two stacks of 3 and 4
      // give 7.
      int id = Integer.parseInt(operand);
      int size = GameScreen.player.inventory.size();
      for (int index = 0; index < size; index++)
      {
        short[] entry = (short[])GameScreen.player.inventory.elementAt(index);
        if ((entry[0] != 2) || (entry[1] != id))
          continue;
        i += entry[2];
      }
      break;
    case 'H':
      // Only code 22 (money) is read; any other code gives 0.
      switch (Integer.parseInt(operand))
      {
      case 22:
        i = GameScreen.player.money;
        break;
      }
      break;
    case 'R':
      // An index at or beyond the flags length gives 0 instead of throwing.
      int i1 = Integer.parseInt(operand);
      if ((prefix < 0) || 
        (
        i1 >= GameScreen.flags.length))
        break;
      i = GameScreen.flags[i1];
      break;
    case 'V':
      i1 = Integer.parseInt(operand);
      if ((prefix < 0) || 
        (
        i1 >= GameScreen.counters.length))
        break;
      i = GameScreen.counters[i1];
      break;
    case 'P':
      // 0 reads player x, 1 reads player y, and other codes give 0.
      switch (Integer.parseInt(operand))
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
      i1 = Integer.parseInt(operand);
      int bossCount = GameUtil2.defeatedBossIds.size();
      for (int index = 0; index < bossCount; index++)
      {
        if (((Integer)GameUtil2.defeatedBossIds.elementAt(index)).shortValue() != i1)
          continue;
        i = 1;
        break; }
      break;
    case 'L':
      // A literal: the operand is parsed and returned as is.
      i = Integer.parseInt(operand);
    }

    return i;
  }

  /**
   * Stops the camera following the player, every map object and every enemy; '%' calls this before panCamera.
   */
  private static void stopCameraFollow()
  {
    GameScreen.player.cameraFollows = false;

    int i = GameScreen.mapObjects.size();
    for (int j = 0; j < i; j++)
    {
      MapUnit unit = (MapUnit)GameScreen.mapObjects.elementAt(j);
      unit.cameraFollows = false;
    }
    i = GameScreen.enemies.size();
    for (int j = 0; j < i; j++)
    {
      MapUnit unit = (MapUnit)GameScreen.enemies.elementAt(j);
      unit.cameraFollows = false;
    }
  }

  /**
   * Runs every op queued by '\'' in queue order, then empties the queue. Only the op whose index
   * equals releaseIndex gets the resume flag. If no index matches, nothing here clears waiting.
   */
  private void runPending(int releaseIndex)
  {
    int i = this.pendingOps.size();
    for (int j = 0; j < i; j++)
    {
      // Exactly one op in a batch can carry the resume flag, namely the one at releaseIndex.
      boolean releases;
      if (j == releaseIndex)
        releases = true;
      else
        releases = false;
      // Each record holds chars 1 to 7 of the '\'' line; op[0] picks the group: 0 walks, 1 spawns
      // an effect, 2 runs a screen action, 3 sets a player goal.
      int[] op = (int[])this.pendingOps.elementAt(j);
      MapUnit unit;
      switch (op[0])
      {
      case 3:
        // Sub-code 1 passes its operands through. Sub-codes 2 to 5 map to fixed setGoal modes, and
        // 3 also maps the code in operand 2.
        switch (op[1])
        {
        case 1:
          // Here op[1] is always 1, so the goal mode passed is 1.
          GameScreen.player.setGoal(op[1], op[2], op[3], op[4], this, releases);
          break;
        case 2:
          // Operand 5 picks the goal mode: 0 gives mode 9 and 1 gives mode 2 (op[1]); other values
          // queue no goal.
          switch (op[5])
          {
          case 0:
            GameScreen.player.setGoal(9, op[2], op[3], 0, this, releases);
            break;
          case 1:
            GameScreen.player.setGoal(op[1], op[2], op[3], 0, this, releases);
          }
          break;
        case 3:
          switch (op[2])
          {
          case 3:
            GameScreen.player.setGoal(4, 0, 0, 0, this, releases);
            break;
          case 9:
            GameScreen.player.setGoal(6, 0, 0, 0, this, releases);
            break;
          case 7:
            GameScreen.player.setGoal(5, 0, 0, 0, this, releases);
            break;
          case 1:
            GameScreen.player.setGoal(3, 0, 0, 0, this, releases);
          }
          break;
        case 4:
          GameScreen.player.setGoal(7, 0, 0, 0, this, releases);
          break;
        case 5:
          GameScreen.player.setGoal(8, 0, 0, 0, this, releases);
        }

        break;
      case 1:
        SpriteObject effect = new SpriteObject();
        effect.sprite = GameUtil2.getSprite((short)op[2], true);
        // A loop count of 0 is passed as -1.
        if (op[1] == 0)
          effect.sprite.play(-1);
        else
          effect.sprite.play(op[1]);
        effect.x = op[3];
        effect.y = op[4];
        // subType 0 marks the effect tied to resuming, as with the '*' opcode, where subType 0 is
        // the one that makes the script wait.
        if (releases)
          effect.subType = 0;
        else
          effect.subType = 1;
        effect.script = this;
        effect.kind = op[6];
        GameScreen.effects.addElement(effect);
        GameScreen.refreshPending = true;
        break;
      case 2:
        switch (op[1])
        {
        case 1:
          // Here the release is done at once instead of being handed to another object; a
          // non-releasing op skips straight to the next record.
          GameScreen.openMenu(op[3], op[4], op[5]);
          if (!releases) continue;
          this.waiting = false;
          break;
        case 2:
          GameScreen2.pendingAction = op[5];
          if (releases) this.waiting = false;
          break;
        case 4:
          // Sub-codes other than 1, 2 and 4 do nothing and never clear waiting.
          GameLoop.worldScreen.shake(op[2]);
          if (!releases) continue;
          this.waiting = false;
        }
        break;
      case 0:
        switch (op[1])
        {
        case 1:
          // The hero index is switched to op[2] before the player starts walking.
          GameScreen.player.heroIndex = op[2];
          GameScreen.player.walkTo(op[3], op[4], op[5], this, releases);
          break;
        case 6:
          // A missing unit skips the op, including any release it carried.
          unit = GameScreen.findEntry(GameScreen.mapObjects, op[2], 0);
          if (unit == null)
            continue;
          unit.walkTo(op[3], op[4], op[5], this, releases);
          break;
        case 2:
          unit = GameScreen.findEntry(GameScreen.mapObjects, op[2], 1);
          if (unit == null)
            continue;
          unit.walkTo(op[3], op[4], op[5], this, releases);
          break;
        case 3:
        case 4:
          unit = GameScreen.findEntry(GameScreen.enemies, op[2], 2);
          if (unit == null)
            continue;
          unit.walkTo(op[3], op[4], op[5], this, releases);
        }

        break;
      }
    }
    // Emptying the queue after the loop lets the next batch start clean.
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
    // A released sequence reports stopped and not running and executes nothing.
    if (this.script == null)
    {
      this.running = false;
      this.stopped = true;
      return;
    }
    if (this.pc >= this.script.length)
      this.pc = 0;
    this.running = true;
    // running is set even while waiting or stopped, so it only tells that update() has been called
    // since reset().
    if ((this.waiting) || (this.stopped))
      return;
    String line = this.script[this.pc];

    // An empty line makes charAt(0) throw.
    char opcode = line.charAt(0);
    int i;
    switch (opcode)
    {
    case '\'':
      // Queues one op without running it; the line needs at least 8 chars, and chars 1 to 7 become
      // op[0] to op[6].
      int[] arrayOfInt = new int[7];
      for (i = 0; i < 7; i++)
        arrayOfInt[i] = line.charAt(i + 1);
      this.pendingOps.addElement(arrayOfInt);
      this.pc += 1;
      break;
    case '(':
      // waiting is set before the batch runs so that a releasing op that clears it inside
      // runPending wins; set afterwards, the release would be overwritten and the script would
      // stay paused. Operand 1 is the index of the releasing op, so 2 releases on the third queued
      // op.
      this.waiting = true;
      runPending(line.charAt(1));
      this.pc += 1;
      break;
    case ' ':
      // ' ' sets the dormant-style flag of the target to true and '\037' sets it to false, using
      // setFlag's target types.
      setFlag(line.charAt(1), line.charAt(2), true);
      this.pc += 1;
      break;
    case '\037':
      setFlag(line.charAt(1), line.charAt(2), false);
      this.pc += 1;
      break;
    case '0':
      // Only enemy types 3 and 4 are handled; a nonzero third operand makes the enemy awake, 0
      // puts it to sleep.
      switch (line.charAt(1))
      {
      case 3:
      case 4:
        MapUnit enemy = GameScreen.findEntry(GameScreen.enemies, line.charAt(2), 2);
        if (enemy != null)
          enemy.awake = (line.charAt(3) != 0);
      }

      this.pc += 1;
      break;
    case '\001':
      this.pc = line.charAt(1);
      break;
    // '\002' to '\007' jump when compareResult is ==0, !=0, >0, <0, <=0 and >=0 respectively,
    // otherwise move to the next line. Example: comparing 5 with 3 gives 2, so '\004' jumps and
    // '\005' falls through.
    case '\002':
      this.jumpTarget = line.charAt(1);
      if (this.compareResult == 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\003':
      this.jumpTarget = line.charAt(1);
      if (this.compareResult != 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\004':
      this.jumpTarget = line.charAt(1);
      if (this.compareResult > 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\005':
      this.jumpTarget = line.charAt(1);
      if (this.compareResult < 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\006':
      this.jumpTarget = line.charAt(1);
      if (this.compareResult <= 0)
        this.pc = this.jumpTarget;
      else
        this.pc += 1;
      break;
    case '\007':
      this.jumpTarget = line.charAt(1);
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
      // Operand 1 is the length n of the left expression, which takes chars 2 to n+1; char n+2 is
      // a separator and the right expression is the rest. Example: length 2 then "L5", a separator
      // and "R3" give left "L5" and right "R3".
      i = line.charAt(1);
      String leftExpr = line.substring(2, i + 2);
      String rightExpr = line.substring(i + 3);
      int j = evaluate(leftExpr);
      int k = evaluate(rightExpr);
      switch (opcode)
      {
      case '\b':
        // Only this opcode writes compareResult, which the conditional jumps then read.
        this.compareResult = (j - k);
        break;
      case '\n':
        // Arithmetic results go to fixed slots: sum to flags[0], difference to flags[1], product
        // to flags[2], quotient to flags[3].
        GameScreen.flags[0] = (j + k);
        break;
      case '\013':
        GameScreen.flags[1] = (j - k);
        // The difference is clamped at 0, so "L3" minus "L5" stores 0 instead of -2.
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
      // '\t' sets, '\f' adds and '\r' subtracts the right value k; operands use the same layout as
      // the binary ops, but the left side is decoded as a target rather than evaluated.
      i = line.charAt(1);
      String targetExpr = line.substring(2, i + 2);

      k = evaluate(line.substring(i + 3));

      char targetPrefix = targetExpr.charAt(0);
      String targetOperand = targetExpr.substring(1);
      switch (targetPrefix)
      {
      case 'H':
        // Code 31 is the current hero's level, 22 money, 21 the skill points of every hero, and 32
        // (set only) adds k to tempList.
        i = Integer.parseInt(targetOperand);
        switch (opcode)
        {
        case '\t':
          switch (i)
          {
          case 31:
            // The byte cast keeps the low 8 bits, so k=300 stores 44.
            GameScreen.player.heroes[GameScreen.player.heroIndex].level = (byte) k;
            break;
          case 22:
            GameScreen.player.money = k;
            break;
          case 21:
            for (int index = 0; index < GameScreen.player.heroes.length; index++)
              GameScreen.player.heroes[index].skillPoints = k;
            break;
          case 32:
            // k is added only if tempList does not already hold it, so the list stays free of
            // duplicates.
            int found = 0;
            int count = GameScreen.tempList.size();
            for (int index = 0; index < count; index++)
            {
              int existing = ((Integer)GameScreen.tempList.elementAt(index)).intValue();
              if (existing != k)
                continue;
              found = 1;
              break;
            }

            if (found != 0) break;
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
            for (int index = 0; index < GameScreen.player.heroes.length; index++)
              GameScreen.player.heroes[index].skillPoints += k;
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
            for (int index = 0; index < GameScreen.player.heroes.length; index++)
              GameScreen.player.heroes[index].skillPoints -= k;
          }

        }

        break;
      case 'V':
        i = Integer.parseInt(targetOperand);
        // A counter index at or beyond the array length leaves the counters unchanged.
        if ((targetPrefix < 0) || 
          (
          i >= GameScreen.counters.length))
          break;
        switch (opcode)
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
        i = Integer.parseInt(targetOperand);
        // Same bounds rule as counters, applied to flags.
        if ((targetPrefix < 0) || 
          (
          i >= GameScreen.flags.length))
          break;
        switch (opcode)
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
      case 'A':
        // Adding calls setSlot with 1 and subtracting with 0; set has no effect on this target.
        i = Integer.parseInt(targetOperand);
        switch (opcode)
        {
        case '\f':
          GameScreen.player.setSlot(1, i, k);
          break;
        case '\r':
          GameScreen.player.setSlot(0, i, k);
        }

        break;
      case 'W':
        i = Integer.parseInt(targetOperand);
        switch (opcode)
        {
        case '\t':
          // Setting is mapped onto add or remove: positive k adds k potions, otherwise -k are
          // removed, so k=-3 removes 3 and k=0 removes 0.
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
        // Target form is "id|grade"; set adds items at that grade when k is positive and otherwise
        // consumes -k, as with potions.
        String[] parts = GameUtil.splitString(targetOperand, "|");
        if (parts.length == 2)
        {
          int equipId = Integer.parseInt(parts[0]);
          int grade = Integer.parseInt(parts[1]);
          switch (opcode)
          {
          case '\t':
            if (k > 0)
              GameScreen.player.addItems(equipId, (byte)grade, k);
            else
              GameScreen.player.consumeItem(equipId, grade, -k);
            break;
          case '\f':
            // Ids 440 to 445 inclusive also add k to the player's experience before the items are
            // added.
            if ((equipId >= 440) && (equipId <= 445))
              GameScreen.player.experience += k;
            GameScreen.player.addItems(equipId, (byte)grade, k);
            break;
          case '\r':
            GameScreen.player.consumeItem(equipId, grade, k);
          }

        }

      }

      this.pc += 1;
      break;
    case '*':
      // Spawns an effect: operand 1 is the loop count (0 passed as -1), 2 the sprite id, 3 and 4
      // the position, 5 the subType and 6 the kind. Only subType 0 makes the script wait.
      SpriteObject effect = new SpriteObject();
      char effectLoops = line.charAt(1);
      int spriteId = line.charAt(2);
      int effectX = line.charAt(3);
      int effectY = line.charAt(4);
      char subType = line.charAt(5);
      effect.sprite = GameUtil2.getSprite((short)spriteId, true);
      if (effectLoops == 0)
        effect.sprite.tick(-1, -1);
      else
        effect.sprite.tick(effectLoops, -1);
      effect.x = effectX;
      effect.y = effectY;
      effect.subType = subType;
      effect.script = this;
      effect.kind = line.charAt(6);
      GameScreen.effects.addElement(effect);
      GameScreen.refreshPending = true;
      if (subType == 0)
        this.waiting = true;
      this.pc += 1;
      break;
    case '"':
      // Removes a unit by type: 6 searches mapObjects with kind 0, 2 with kind 1, 3 and 4 search
      // enemies, and 5 calls removeHead. A removal sets refreshPending and breakUpdate; an id that
      // is not found changes nothing, and pc advances either way.
      switch (line.charAt(1))
      {
      case 6:
        i = line.charAt(2);
        MapUnit npc = GameScreen.findEntry(GameScreen.mapObjects, i, 0);
        if (npc == null)
          break;
        GameScreen.mapObjects.removeElement(npc);
        npc.clearSprite();

        GameScreen.refreshPending = true;
        GameLoop.worldScreen.breakUpdate = true;
        break;
      case 3:
      case 4:
        i = line.charAt(2);
        MapUnit enemy = GameScreen.findEntry(GameScreen.enemies, i, 2);
        if (enemy == null)
          break;
        GameScreen.enemies.removeElement(enemy);
        enemy.clearSprite();

        GameScreen.refreshPending = true;
        GameLoop.worldScreen.breakUpdate = true;
        break;
      case 2:
        i = line.charAt(2);
        MapUnit spawned = GameScreen.findEntry(GameScreen.mapObjects, i, 1);
        if (spawned == null)
          break;
        GameScreen.mapObjects.removeElement(spawned);
        spawned.clearSprite();

        GameScreen.refreshPending = true;
        GameLoop.worldScreen.breakUpdate = true;
        break;
      case 5:
        i = line.charAt(2);
        GameUtil2.removeHead(i);
        break;
      }
      this.pc += 1;
      break;
    case '!':
      i = line.charAt(1);
      // Spawns an Npc: operand 2 is its id, 3 and 4 its position and 5 its facing; npctype is
      // fixed at 99.
      int npcId = line.charAt(2);

      int m = line.charAt(3);
      int npcY = line.charAt(4);
      char npcFacing = line.charAt(5);
      Npc newNpc = new Npc(npcId);
      newNpc.x = m;
      newNpc.y = npcY;
      newNpc.facing = npcFacing;
      newNpc.npctype = 99;
      // objectCount is bumped first, so each spawned Npc gets a mapIndex one higher than the last.
      GameScreen.worldView.objectCount += 1;
      newNpc.mapIndex = GameScreen.worldView.objectCount;
      GameScreen.mapObjects.addElement(newNpc);
      GameScreen.refreshPending = true;

      this.pc += 1;
      break;
    case '&':
      // Starts a timer with operand 1 and pauses until the world screen resumes this sequence.
      i = line.charAt(1);
      GameLoop.worldScreen.startTimer(i, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '%':
      // Camera follow is cleared first so that the pan to the target point is not overridden; the
      // script then waits.
      i = line.charAt(1);
      char targetX = line.charAt(2);
      char targetY = line.charAt(3);
      stopCameraFollow();

      GameLoop.worldScreen.panCamera(i, targetX, targetY, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '$':
      // Requests a map change: the current map id is saved as previous, the new id comes from
      // operand 1, and this sequence is handed to the world screen with releaseScript set before
      // waiting.
      GameLoop.worldScreen.previousMapId = GameScreen.worldView.mapId;
      GameLoop.worldScreen.teleportMapId = line.charAt(1);
      GameLoop.worldScreen.sequence = this;
      GameLoop.worldScreen.releaseScript = true;

      this.waiting = true;

      this.pc += 1;
      break;
    case '.':
      // 0 lands the player with sprite set 0, 1 makes it fly with sprite set 6, and 2 and 3 ban or
      // allow flying without changing the sprite.
      switch (line.charAt(1))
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
      // Target 0 sets the player mode; 999 ends the scripted scene by switching to state 31,
      // turning input on, stopping this sequence and dropping the loading screen; other ids mark
      // an Npc in baseDrawables busy when value is 0 and not busy otherwise.
      m = line.charAt(1);
      int value = line.charAt(2);

      switch (m)
      {
      case 0:
        GameScreen.player.setMode(value);
        break;
      case 999:
        GameLoop.setState(31);
        GameScreen2.inputEnabled = true;
        this.stopped = true;
        GameLoop.worldScreen.loadingScreen = false;
        break;
      default:
        Npc npc = (Npc)GameScreen.findEntry(GameScreen.baseDrawables, m, 0);
        if (npc == null)
          break;
        switch (value)
        {
        case 0:
          npc.busy = true;
          break;
        default:
          npc.busy = false;
        }
      }

      this.pc += 1;
      break;
    case '-':
      // Operand 1 picks what is removed by id: 1 equipment, 2 item, 3 skill, 4 window, 5 an
      // effect.
      m = line.charAt(1);
      int removeId = line.charAt(2);
      switch (m)
      {
      case 1:
        GameUtil2.removeEquipment(removeId);
        break;
      case 2:
        GameUtil2.removeItem(removeId);
        break;
      case 3:
        GameUtil2.removeSkill(removeId);
        break;
      case 4:
        GameUtil2.removeWindow(removeId);
        break;
      case 5:
        GameScreen.stopEffect(removeId);
      }

      this.pc += 1;
      break;
    case '#':
      // Operand 3 is the overlay frame; target types follow setFlag, and a missing unit is
      // skipped.
      m = line.charAt(1);
      char targetId = line.charAt(2);
      char frameIndex = line.charAt(3);
      switch (m)
      {
      case 1:
        GameScreen.player.setOverlay(frameIndex);
        break;
      case 6:
        MapUnit npc = GameScreen.findEntry(GameScreen.mapObjects, targetId, 0);
        if (npc != null)
          npc.setOverlay(frameIndex);
        break;
      case 2:
        MapUnit spawned = GameScreen.findEntry(GameScreen.mapObjects, targetId, 1);
        if (spawned != null)
          spawned.setOverlay(frameIndex);
        break;
      case 3:
      case 4:
        MapUnit enemy = GameScreen.findEntry(GameScreen.enemies, targetId, 2);
        if (enemy != null)
          enemy.setOverlay(frameIndex);
      }

      this.pc += 1;
      break;
    case ')':
      // Unlike queued walks, this always passes true as the release flag and always sets waiting,
      // so the walk itself is expected to resume the script.
      m = line.charAt(1);
      int walkerId = line.charAt(2);
      char walkX = line.charAt(3);
      char walkY = line.charAt(4);
      char walkFacing = line.charAt(5);
      switch (m)
      {
      case 1:
        GameScreen.player.heroIndex = walkerId;
        GameScreen.player.walkTo(walkX, walkY, walkFacing, this, true);
        break;
      case 6:
        MapUnit npc = GameScreen.findEntry(GameScreen.mapObjects, walkerId, 0);
        if (npc != null)
          npc.walkTo(walkX, walkY, walkFacing, this, true);
        break;
      case 2:
        MapUnit spawned = GameScreen.findEntry(GameScreen.mapObjects, walkerId, 1);
        if (spawned != null)
          spawned.walkTo(walkX, walkY, walkFacing, this, true);
        break;
      case 3:
      case 4:
        MapUnit enemy = GameScreen.findEntry(GameScreen.enemies, walkerId, 2);
        if (enemy != null)
          enemy.walkTo(walkX, walkY, walkFacing, this, true);
      }

      this.waiting = true;

      this.pc += 1;
      break;
    case 'c':
      // pc is not advanced, so the sequence stays on this line until reset() rewinds it.
      this.stopped = true;
      break;
    case '1':
      // 0 turns input off, 1 turns it on and clears pendingState, and any other value is stored as
      // pendingState.
      switch (line.charAt(1))
      {
      case 0:
        GameScreen2.inputEnabled = false;
        break;
      case 1:
        GameScreen2.inputEnabled = true;
        GameScreen2.pendingState = 0;
        break;
      default:
        GameScreen2.pendingState = line.charAt(1);
      }

      this.pc += 1;
      break;
    case '2':
      // 0 clears and 1 sets demoMode; other values do nothing.
      switch (line.charAt(1))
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
      // 0 forbids and 1 allows hero switching; other values do nothing.
      switch (line.charAt(1))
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
      // No-op that only advances pc.
      this.pc += 1;
      break;
    case '/':
      // Plays an action: operand 1 is the target type, 2 the unit id, 3 the action, 4 the
      // direction and 5 the loop count.
      i = line.charAt(1);
      char unitId = line.charAt(2);
      char action = line.charAt(3);
      char dir = line.charAt(4);
      char loopCount = line.charAt(5);
      char followAction = 0;
      // The seventh char is read only when the loop count (the sixth char) is above 0, so shorter lines
      // are accepted otherwise.
      if (loopCount > 0)
        followAction = line.charAt(6);
      switch (i)
      {
      case 1:
        GameScreen.player.playAction(action, dir, loopCount, followAction);
        break;
      case 6:
        MapUnit npc = GameScreen.findEntry(GameScreen.mapObjects, unitId, 0);
        if (npc != null)
          npc.playAction(action, dir, loopCount, followAction);
        break;
      case 2:
        MapUnit spawned = GameScreen.findEntry(GameScreen.mapObjects, unitId, 1);
        if (spawned != null)
          spawned.playAction(action, dir, loopCount, followAction);
        break;
      case 3:
      case 4:
        MapUnit enemy = GameScreen.findEntry(GameScreen.enemies, unitId, 2);
        if (enemy != null)
          enemy.playAction(action, dir, loopCount, followAction);
      }

      this.pc += 1;
      break;
    case '\036':
      // Places a unit: operand 1 is the target type, 2 the id, 3 and 4 the position (kept when
      // either is 0) and 5 the facing.
      i = line.charAt(1);
      int placeId = line.charAt(2);

      int placeX = line.charAt(3);
      int placeY = line.charAt(4);
      int placeFacing = line.charAt(5);
      switch (i)
      {
      case 1:
        if ((placeX > 0) && (placeY > 0))
        {
          GameScreen.player.x = placeX;
          GameScreen.player.y = placeY;
        }

        // Only facings 0 to 3 are applied to the player; other values keep the current facing.
        switch (placeFacing)
        {
        case 0:
        case 1:
        case 2:
        case 3:
          GameScreen.player.facing = placeFacing;
        }

        // A different hero index triggers a single switchHero(false) call; placeId itself is not
        // assigned here.
        if (GameScreen.player.heroIndex != placeId)
          GameScreen.player.switchHero(false);
        GameScreen.player.refreshFrames(-1, true);
        break;
      case 6:
        updateState(GameScreen.mapObjects, placeId, placeX, placeY, placeFacing, 0);
        break;
      case 2:
        updateState(GameScreen.mapObjects, placeId, placeX, placeY, placeFacing, 1);
        break;
      case 3:
      case 4:
        updateState(GameScreen.enemies, placeId, placeX, placeY, placeFacing, 2);
      }

      // The screen refresh is requested even when no unit was found.
      GameScreen.refreshPending = true;

      this.pc += 1;
      break;
    case '4':
      switch (line.charAt(1))
      {
      }

      this.pc += 1;
      break;
    case ',':
      // 0 opens and 1 closes the bars toward the given height, and the script waits for the world
      // screen to resume it.
      m = line.charAt(1);
      int targetHeight = line.charAt(2);
      switch (m)
      {
      case 0:
        GameLoop.worldScreen.openBars(targetHeight, this);
        break;
      case 1:
        GameLoop.worldScreen.closeBars(targetHeight, this);
      }

      this.waiting = true;

      this.pc += 1;
      break;
    case '\024':
      // Shows a dialog: operand 1 is the side, 2 the portrait, 3 the expression, and the text
      // starts at char 5; the script waits until the dialog resumes it.
      int side = line.charAt(1);
      int portraitId = line.charAt(2);
      int expression = line.charAt(3);
      i = line.charAt(4);
      String dialogText = line.substring(5);
      GameLoop.worldScreen.showDialog(side, portraitId, expression, dialogText, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '\025':
      // Shows a message whose text starts at char 3, passing operand 1 as its second argument,
      // then waits.
      i = line.charAt(1);
      int i24 = line.charAt(2);
      String messageText = line.substring(3);
      GameLoop.worldScreen.showMessage(messageText, i, 1, this);

      this.waiting = true;

      this.pc += 1;
      break;
    case '\027':
      // Registers a quest target from five operands; operand 1 is the task id matched below.
      arrayOfInt = new int[] { line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4), line.charAt(5) };

      GameScreen.questTargets.addElement(arrayOfInt);
      // The counter indexed by the fifth operand restarts at 0 when the quest target is queued.
      GameScreen.counters[arrayOfInt[4]] = 0;
      // Only the first task with a matching id is started; it loads its text, the camera pans to
      // it and the script waits. When no task matches, the script continues without waiting.
      int taskCount = GameUtil2.tasks.length;
      for (int index = 0; index < taskCount; index++)
      {
        if (GameUtil2.tasks[index].taskId != arrayOfInt[0])
          continue;
        GameUtil2.tasks[index].state = 1;
        GameUtil2.tasks[index].loadText();

        GameLoop.worldScreen.panCamera(GameUtil2.tasks[index].taskId, 2, 1, this);

        this.waiting = true;
        break;
      }

      this.pc += 1;
      break;
    case '\030':
      // Drops the first quest target with this id and marks the first matching task as done (state
      // 2).
      i = line.charAt(1);
      int targetCount = GameScreen.questTargets.size();
      for (int index = 0; index < targetCount; index++)
      {
        int[] target = (int[])GameScreen.questTargets.elementAt(index);
        if (target[0] != i)
          continue;
        GameScreen.questTargets.removeElement(target);
        break;
      }

      int taskTotal = GameUtil2.tasks.length;
      for (int index = 0; index < taskTotal; index++)
      {
        if (GameUtil2.tasks[index].taskId != i)
          continue;
        GameUtil2.tasks[index].state = 2;
        break;
      }

      this.pc += 1;
    }
  }

  public final void reset()
  {
    this.waiting = false;

    this.running = false;
    this.stopped = false;
    this.pc = 0;
  }
}
