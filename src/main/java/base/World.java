/*
 * Runs the player character: a MapUnit that holds the party of heroes, the inventory, the combat
 * state and the save record. Each frame, update polls one input action and dispatches on the
 * current action (spriteIndex) to walking, flying, the combo attack of hero 0, the summon attack
 * of hero 1, skill casting or scripted moves, and then ticks skill effects, buffs, summons,
 * scripts, auto-healing and the combo timer. Damage flows from updateEffects through hitTargets to
 * calcDamage, against the units in GameScreen.enemies. The inventory is a Vector of short[3]
 * entries {kind, id, count}, where kind 1 is one equipment unit by uid and kind 2 is a potion
 * stack of at most nine. saveTo and loadState write and read one record under the same key, field
 * for field in the same order.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import unnamed.ActorSlot;
import unnamed.Equipment;
import unnamed.EquipmentData;
import unnamed.FloatingText;
import unnamed.CombatTree;
import unnamed.Item;
import unnamed.RoleData;
import unnamed.Skill;
import unnamed.Sprite;
import unnamed.Task;

public final class World extends MapUnit
{
    /**
     * Hits landed since the last pause in hitting, one per enemy per new frame. Three seconds
     * after lastHitTime, update caps it at 9999, folds it into maxCombo and resets it to 0.
     */
    public int comboCount;
    /**
     * Only written to and read from the save record here; gainExp adds to each hero's progress
     * instead.
     */
    public int experience;
    public Skill skill;
    /**
     * Set by calcDamage on a critical roll. hitTargets clears it after counting each hit, so it
     * stays true only between the two calls.
     */
    public boolean critical;
    /**
     * Scripted goal set by setGoal and tested by checkStateDone; 0 means no goal is pending.
     */
    public int goalState;
    /**
     * Chooses the flying actions 6 and 7 over the ground actions 0 and 1. It is saved, and it
     * blocks both attack handlers.
     */
    public boolean flying;
    /**
     * When set, key 20 refuses take-off with a notice. It is saved and restored with the record.
     */
    public boolean flyBanned;
    /**
     * Highest combo seen, updated when the combo times out in update.
     */
    public int maxCombo;
    /**
     * Kept only through the save record here.
     */
    public int killCount;
    /**
     * Picks the notice text in useItem: 0 for a manual use through a skill slot, 1 for an
     * automatic use by autoHeal.
     */
    private int itemUseMode;
    /**
     * Kind 1 (equipment) entries of the inventory, rebuilt by refreshItemList. The entries are the
     * same arrays as in inventory, not copies.
     */
    public Vector itemList;
    /**
     * Carried equipment entries, plus a new {1, uid, 1} entry for each unit a hero wears. Rebuilt
     * from scratch by rebuildEquipList.
     */
    public Vector equipList;
    /**
     * Frame counter that wraps to 0 after passing 10000. update uses it to retarget every 20
     * frames for hero 1.
     */
    private int frameCount;
    /**
     * Time of the last counted hit, or 0 while no combo is running.
     */
    private long lastHitTime;
    /**
     * Level-up animation started by gainExp. update advances it and drops it when finished, and
     * render draws it on the player.
     */
    private Sprite levelUpEffect;
    /**
     * Unit chosen by selectTarget, or null. It gives the facing for attacks and the place where
     * summons spawn.
     */
    public MapUnit target;
    /**
     * Index of the active hero in heroes. switchHero only toggles between 0 and 1. Hero 0 uses the
     * combo attack and hero 1 the summon attack.
     */
    public int heroIndex;
    /**
     * Every entry is short[3] {kind, id, count}. Kind 1 holds one equipment uid with count 1. Kind
     * 2 holds potion stacks of up to nine. hasCapacity keeps the total at 160 entries or fewer.
     */
    public Vector inventory;
    /**
     * Potion ids that autoHeal uses: slot 0 for stat code 4 and slot 1 for stat code 6. A value of
     * 0 or below disables the slot. useItem clears a slot when its last potion is used.
     */
    public short[] quickSlots;
    /**
     * Starting money for a new game; loadState overwrites it from the record.
     */
    public int money;
    /**
     * Last frame index that hitTargets saw on the action sprite (bounds). -1 means the next call
     * treats the sprite as just started.
     */
    private int actionHitFrame;
    /**
     * Same frame tracking as actionHitFrame, for the skill shadow sprite.
     */
    private int shadowHitFrame;
    /**
     * Scratch list for selectTarget, emptied at its start and again before it returns.
     */
    private Vector candidates;
    /**
     * Approach direction to the target that hero 1 picked, 0 to 3. It stays -1 until a pick, and
     * switchHero resets it.
     */
    private int targetFacing;
    /**
     * Multiplier that gainExp applies to every experience gain.
     */
    public int expScale;
    /**
     * When false, switchHero shows a notice and changes nothing.
     */
    public boolean canSwitch;
    // idleCounter, purchaseCount and autoTicks are set from GameScreen and GameLoader and read nowhere; GameScreen reads autoFight, which nothing sets.
    public int idleCounter;
    public int purchaseCount;
    public boolean autoFight;
    public int autoTicks;
    /**
     * Set by setMode(0) and cleared by setMode(1). While false, useSkill skips every cost and
     * cooldown entry.
     */
    private boolean skillCostsApply;
    /**
     * One RoleData per entry of role/index.bin, in file order. clearSprite releases them and sets
     * the array to null.
     */
    public RoleData[] heroes;
    /**
     * Buff animations drawn on the player, one per buff slot of the active hero. Slot 0 is filled
     * by kind 7 skills. switchHero rebuilds both slots from the new hero's buffs.
     */
    private Sprite[] buffEffects;
    /**
     * Per-slot frame tracking for hitTargets, reset to -1 whenever a buff ends or the hero
     * changes.
     */
    private int[] buffHitFrames;
    /**
     * Five summon slots used by hero 1. Each ActorSlot keeps its own position, sprite and last hit
     * frame in index.
     */
    private ActorSlot[] summons;
    /**
     * Combo stage that update hands to handleComboAttack while the player idles or walks.
     * setAction(0) and setAction(1) reset it to 0.
     */
    private int comboStep;
    /**
     * Lets one key-4 press start the next combo stage. handleComboAttack clears it after that
     * stage starts and sets it again when a stage ends.
     */
    private boolean comboPending;
    /**
     * Time the last combo stage ended, or 0. A later press more than 1000 ms after it restarts the
     * combo.
     */
    private long comboTime;
    
    /**
     * role/index.bin holds a short count, then for each hero a short id and a string that is read
     * and discarded. With isResumed, the save slot in GameLoop.selectedOption is loaded; without it, a new
     * game starts. Any exception is printed, leaving later fields at their defaults.
     */
    public World(final boolean isResumed) {
        this.heroIndex = 0;
        this.inventory = new Vector();
        this.quickSlots = new short[2];
        this.money = 500;
        this.actionHitFrame = -1;
        this.shadowHitFrame = -1;
        this.candidates = new Vector();
        this.targetFacing = -1;
        this.expScale = 1;
        this.canSwitch = true;
        this.skillCostsApply = true;
        // The stream is closed only on the success path; an exception skips the close at the end
        // of the loop.
        final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream("/role/" + "index.bin"));
        try {
            final short heroCount = dataInputStream.readShort();
            this.heroes = new RoleData[heroCount];
            for (int i = 0; i < heroCount; ++i) {
                this.heroes[i] = new RoleData(dataInputStream.readShort(), isResumed);
                unnamed.GameUtil.readUtf8(dataInputStream);
                // Each hero is set up at its starting level before any save data touches it.
                this.heroes[i].resetLevel(true);
                // The loading screen's progress counter gets one step per hero and two more after
                // the loop.
                ++GameLoop.worldScreen.loadProgress;
            }
            dataInputStream.close();
            // Empty quick slots for a new game. A resumed game replaces them in loadState.
            this.quickSlots[0] = 0;
            this.quickSlots[1] = 0;
            // Created before the first useItem or takeDamage call, because both add entries to it.
            this.floatTexts = new Vector();
            this.buffEffects = new Sprite[2];
            this.buffHitFrames = new int[2];
            // -1 makes the first hit check on a new buff sprite count its first frame as new.
            for (int j = 0; j < 2; ++j) {
                this.buffHitFrames[j] = -1;
            }
            this.summons = new ActorSlot[5];
            // loadState runs after heroes exists, because it writes level, stats, units and skills
            // into heroes by index.
            if (isResumed) {
                this.loadState(GameLoop.selectedOption);
            }
            ++GameLoop.worldScreen.loadProgress;
            // A game saved in flight resumes hovering (action 6). Any other start goes to ground
            // idle (action 0).
            if (this.flying) {
                this.setAction(6);
            }
            else {
                this.setAction(0);
            }
            // setAction(6) does not reset the combo fields, so they are reset here for both
            // starting actions.
            this.comboStep = 0;
            this.comboPending = true;
            this.comboTime = 0L;
            ++GameLoop.worldScreen.loadProgress;
            // A new game receives two kind-2 grants of nine each, for potion ids 1 and 4. These
            // are the ids that setMode(0) puts into skill slots 2 and 3.
            if (!isResumed) {
                this.tryAddItem(2, 1, 9);
                this.tryAddItem(2, 4, 9);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Deals damage from one animated sprite drawn at (spriteX, spriteY) and returns the last-frame
     * value the caller keeps for the next call. A null sprite returns -1. A stored -1 becomes 0
     * and counts as a new frame. After that, only a change of sprite.frameIndex counts, so one
     * frame never hits twice. Each active, non-dormant enemy overlapping the sprite takes
     * calcDamage. A Monster must also be in phase 0, and it receives pause. The parameters n and
     * n5 are not read.
     */
    private int hitTargets(final int n, final int pause, final Sprite sprite, int lastFrame, final int spriteX, final int spriteY, final int n5) {
        boolean newFrame = false;
        if (sprite == null) {
            lastFrame = -1;
        }
        else {
            if (lastFrame == -1) {
                lastFrame = 0;
                newFrame = true;
            }
            else if (lastFrame != sprite.frameIndex) {
                lastFrame = sprite.frameIndex;
                newFrame = true;
            }
            // Damage is dealt once per new animation frame
            if (newFrame) {
                for (int size = GameScreen.enemies.size(), i = 0; i < size; ++i) {
                    final MapUnit mapUnit = (MapUnit)GameScreen.enemies.elementAt(i);
                    if (mapUnit instanceof StageRunner) {
                        final StageRunner stageRunner = (StageRunner)mapUnit;
                        if (!stageRunner.active || stageRunner.dormant) {
                            continue;
                        }
                        // StageRunners only take the damage. Skill triggers and the pause value go
                        // to Monsters alone.
                        if (!MapUnit.intersects(stageRunner, sprite, spriteX, spriteY, true)) {
                            continue;
                        }
                        stageRunner.applyDamage(this.calcDamage(mapUnit));
                    }
                    else {
                        final Monster monster = (Monster)mapUnit;
                        if (!monster.active || monster.phase != 0 || mapUnit.dormant) {
                            continue;
                        }
                        if (!MapUnit.intersects(mapUnit, sprite, spriteX, spriteY, true)) {
                            continue;
                        }
                        monster.applyDamage(this.calcDamage(mapUnit), 9, pause, -1);
                        // Each type-0 trigger of the running skill rolls against triggerKinds[j]
                        // as a percent chance. The first roll that succeeds sets the monster's
                        // status for triggerParams[j], timed from now, and the loop stops there.
                        if (this.skill != null && this.skill.triggers != null && this.skill.triggers.length > 0) {
                            for (int length = this.skill.triggers.length, j = 0; j < length; ++j) {
                                if (this.skill.triggers[j].type == 0 && unnamed.GameUtil.randomRange(0, 100) < this.skill.triggerKinds[j]) {
                                    monster.status = this.skill.triggers[j];
                                    monster.statusDuration = this.skill.triggerParams[j];
                                    monster.statusStartTime = System.currentTimeMillis();
                                    break;
                                }
                            }
                        }
                    }
                    // Only enemies that were hit reach this point, so a frame that hits three
                    // enemies adds three to the combo.
                    ++this.comboCount;
                    this.lastHitTime = System.currentTimeMillis();
                    GameLoop.worldScreen.comboBump = true;
                    this.critical = false;
                }
            }
        }
        return lastFrame;
    }
    
    /**
     * Player damage against one enemy. Two attack stats (codes 0 and 2) are each scaled against
     * one enemy defence (codes 1 and 3), and the active hero's level is added. Example: stat 0 at
     * 50 against defence 10 gives 50*100/10/5 = 100; stat 2 at 30 against defence 20 gives 30; at
     * level 5 the total is 135. The result is at least 1 for a real target. A crit then doubles
     * it, to 270 here.
     */
    private int calcDamage(final MapUnit mapUnit) {
        // Positions of defence codes 1 and 3 inside the enemy templates' stats arrays.
        final int defenceIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.enemyStatSlots, (byte)1);
        final int defence2Index = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.enemyStatSlots, (byte)3);
        int damage = 0;
        if (mapUnit != null) {
            // Both attack values go through getStat, so buffs and a running skill's conditions
            // count.
            final int attribute = this.getStat((byte)0);
            final int attribute2 = this.getStat((byte)2);
            int defence;
            int defence2;
            if (mapUnit instanceof StageRunner) {
                final StageRunner stageRunner = (StageRunner)mapUnit;
                defence = stageRunner.template.stats[defenceIndex];
                defence2 = stageRunner.template.stats[defence2Index];
            }
            else {
                final Monster monster = (Monster)mapUnit;
                defence = monster.template.stats[defenceIndex];
                defence2 = monster.template.stats[defence2Index];
            }
            // A zero defence is raised to 1 before dividing, so it never causes a division by
            // zero.
            final int divisor2 = (defence2 == 0) ? (++defence2) : defence2;
            damage = attribute * 100 / ((defence == 0) ? (++defence) : defence) / 5 + attribute2 * 100 / divisor2 / 5 + this.heroes[this.heroIndex].level;
            if (damage <= 0) {
                damage = 1;
            }
        }
        // Crit chance is the active hero's stat code 10, compared with a roll from 0 to 100. With
        // no target the damage is 0, and doubling leaves it at 0.
        if (unnamed.GameUtil.randomRange(0, 100) <= this.heroes[this.heroIndex].stats[unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, (byte)10)]) {
            this.critical = true;
            damage <<= 1;
        }
        return damage;
    }
    
    /**
     * Key handling for hero 1, with action the polled action and stage the stage from the current action.
     * It ignores input outside battleMap or while flying. At stage 0 the hero turns to the target
     * and starts action 2. At later stages a finished animation spawns a summon on the target,
     * with action 3, 4 or 5 as its effect.
     */
    private void handleSummonAttack(final int action, final int stage) {
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        if (this.flying) {
            return;
        }
        switch (action) {
            // No input: a finished action-2 animation returns to idle and leaves a summon with
            // effect 3 on the target. An unfinished one keeps playing without a restart.
            case -1: {
                if (this.bounds != null && this.bounds.isFinished()) {
                    this.doAction(0, 0, -1, true);
                    this.spawnSummon(3);
                    break;
                }
                this.doAction(2, 0, 1, false);
                break;
            }
            case 4:
            case 9:
                switch (stage) {
                    case 0: {
                        // targetFacing from selectTarget gives the facing when it is 0 to 3. A
                        // StageRunner target overrides it with the first approach direction.
                        if (this.target != null) {
                            if (this.targetFacing >= 0 && this.targetFacing <= 3) {
                                this.facing = this.targetFacing;
                            }
                            if (this.target != null && this.target instanceof StageRunner) {
                                this.facing = this.getApproachDirs(this.target.x, this.target.y)[0];
                            }
                        }
                        this.doAction(2, 0, 1, true);
                        break;
                    }
                    // Key held at stage 1: each finished animation restarts action 2, and
                    // setAction(3) then moves spriteIndex alone, so update calls stage 2 next
                    // while the sprite still plays action 2.
                    case 1: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(2, 0, 1, true);
                            this.setAction(3);
                            this.spawnSummon(3);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                    // Stage 2 leads to stage 3 through setAction(4), spawning effect 4.
                    case 2: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(2, 0, 1, true);
                            this.setAction(4);
                            this.spawnSummon(4);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                    // Stage 3 leads to stage 4 through setAction(5), spawning effect 5.
                    case 3: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(2, 0, 1, true);
                            this.setAction(5);
                            this.spawnSummon(5);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                    // Stage 4 goes back to stage 2 through setAction(3). Holding the key cycles
                    // effects 3, 4, 5, 3 for as long as animations keep finishing.
                    case 4: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(2, 0, 1, true);
                            this.setAction(3);
                            this.spawnSummon(3);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                }
                break;
            // Any other input, such as a direction key, ends the chain. The finished animation
            // returns to idle and leaves one summon whose effect matches the stage.
            default: {
                switch (stage) {
                    case 0: {
                        if (this.target != null) {
                            if (this.targetFacing >= 0 && this.targetFacing <= 3) {
                                this.facing = this.targetFacing;
                            }
                            if (this.target != null && this.target instanceof StageRunner) {
                                this.facing = this.getApproachDirs(this.target.x, this.target.y)[0];
                            }
                        }
                        this.doAction(2, 0, 1, true);
                        break;
                    }
                    case 1: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.spawnSummon(3);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                    case 2: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.spawnSummon(4);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                    case 3: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.spawnSummon(5);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                    case 4: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.spawnSummon(3);
                            break;
                        }
                        this.doAction(2, 0, 1, false);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * With restart, restarts action; without it action is ignored and the current action keeps playing. steps
     * > 0 moves that far along the facing, in flying or ground mode. loopCount goes to refreshFrames.
     */
    private void doAction(final int action, final int steps, final int loopCount, final boolean restart) {
        // setAction only records the new action; refreshFrames below loads its frames, with
        // restart passed on as the force flag.
        if (restart) {
            this.setAction(action);
        }
        if (steps > 0) {
            if (this.flying) {
                this.moveInDirection(true, 2, true, steps);
            }
            else {
                this.moveInDirection(true, 1, false, steps);
            }
        }
        this.refreshFrames(loopCount, restart);
    }
    
    /**
     * Combo handling for hero 0, where action is the polled action and stage the combo stage 0 to 4. A
     * second or more between presses restarts the combo at stage 0. With no input (-1), a finished
     * animation returns to idle and clears the combo. Other keys end the current stage and hold
     * the combo open for the next press.
     */
    private void handleComboAttack(final int action, int stage) {
        // The pause value passed to updateEffects. It stays 0 only when no stage ran in the key
        // switch.
        int pause = 0;
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        if (this.flying) {
            return;
        }
        switch (action) {
            case -1: {
                // No input: a finished stage goes back to idle and clears the combo. Otherwise the
                // stage keeps animating and still deals hits at pause -1.
                if (this.bounds != null && this.bounds.isFinished()) {
                    this.doAction(0, 0, -1, true);
                    this.comboStep = 0;
                    this.comboPending = true;
                    this.comboTime = 0L;
                    break;
                }
                this.bounds.nextFrame();
                this.updateEffects(-1);
                break;
            }
            case 4: {
                // The combo restarts when the next press comes more than a second late
                if (this.comboTime > 0L && System.currentTimeMillis() - this.comboTime > 1000L) {
                    this.comboTime = 0L;
                    stage = 0;
                }
                // Stage 0 has no case here. It is handled only in the switch below, which also
                // selects a target.
                if (this.comboPending) {
                    switch (stage) {
                        // Each stage moves the player forward by its step count, 6, 6, 0 and 10
                        // for stages 1 to 4. Stage 3 does not move.
                        case 1: {
                            this.doAction(2, 6, 1, true);
                            break;
                        }
                        case 2: {
                            this.doAction(3, 6, 1, true);
                            break;
                        }
                        case 3: {
                            this.doAction(4, 0, 1, true);
                            break;
                        }
                        case 4: {
                            this.doAction(5, 10, 1, true);
                            break;
                        }
                    }
                    this.comboPending = false;
                }
            }
            // Case 4 has no break. A key-4 press runs the combo step above and then this switch as
            // well, with the same stage.
            case 9: {
                switch (stage) {
                    // Opening strike: picks the target within reach and starts stage 1. The next
                    // call from update passes comboStep 1.
                    case 0: {
                        this.selectTarget();
                        this.doAction(2, 6, 1, true);
                        // The value passed to updateEffects: -2 for the first three stages, -1 for
                        // the last two. It reaches Monster.applyDamage.
                        pause = -2;
                        this.comboStep = 1;
                        break;
                    }
                    case 1: {
                        // While a key is held, a finished stage chains straight into the next one.
                        // An unfinished stage keeps playing without a restart.
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(3, 6, 1, true);
                            this.comboStep = 2;
                        }
                        else {
                            this.doAction(2, 0, 1, false);
                        }
                        pause = -2;
                        break;
                    }
                    case 2: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(4, 0, 1, true);
                            this.comboStep = 3;
                        }
                        else {
                            this.doAction(3, 0, 1, false);
                        }
                        pause = -2;
                        break;
                    }
                    case 3: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(5, 10, 1, true);
                            this.comboStep = 4;
                        }
                        else {
                            this.doAction(4, 0, 1, false);
                        }
                        pause = -1;
                        break;
                    }
                    case 4: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(2, 6, 1, true);
                            this.comboStep = 1;
                        }
                        else {
                            this.doAction(5, 0, 1, false);
                        }
                        pause = -1;
                        break;
                    }
                }
                this.updateEffects(pause);
                break;
            }
            default: {
                switch (stage) {
                    // Other input: when the stage finishes, the player idles but the combo stays
                    // armed for the next stage. doAction(0) goes through setAction(0), which
                    // resets comboStep, comboPending and comboTime, so these three assignments
                    // must come after it.
                    case 1: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.comboStep = 2;
                            this.comboPending = true;
                            this.comboTime = System.currentTimeMillis();
                            break;
                        }
                        // Until the stage finishes, it keeps animating and dealing hits.
                        this.doAction(2, 0, 1, false);
                        this.updateEffects(-1);
                        break;
                    }
                    case 2: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.comboStep = 3;
                            this.comboPending = true;
                            this.comboTime = System.currentTimeMillis();
                            break;
                        }
                        this.doAction(3, 0, 1, false);
                        this.updateEffects(-1);
                        break;
                    }
                    case 3: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.comboStep = 4;
                            this.comboPending = true;
                            this.comboTime = System.currentTimeMillis();
                            break;
                        }
                        this.doAction(4, 0, 1, false);
                        this.updateEffects(-1);
                        break;
                    }
                    // After stage 4 the combo goes back to stage 0. It is still timed, so a late
                    // press also restarts it.
                    case 4: {
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.doAction(0, 0, -1, true);
                            this.comboStep = 0;
                            this.comboPending = true;
                            this.comboTime = System.currentTimeMillis();
                            break;
                        }
                        this.doAction(5, 0, 1, false);
                        this.updateEffects(-1);
                        break;
                    }
                }
                break;
            }
        }
        // Ends any goal that this action completes, for example states 3 to 8 at once.
        this.checkStateDone();
    }
    
    /**
     * Whether the inventory, capped at 160 entries, can take count more. Kind 1 needs one entry each.
     * Kind 2 is recounted together with the stacks it already has. Example: stacks of 9 and 4 plus
     * 9 more make 22, which needs 3 stacks, so 150 entries become 150 - 2 + 3 = 151, which fits.
     * Other kinds always fit.
     */
    private boolean hasCapacity(final int kind, final int id, int count) {
        boolean fits = false;
        switch (kind) {
            case 1: {
                if (this.inventory.size() + count > 160) {
                    return fits;
                }
                break;
            }
            case 2: {
                // Collects the total count and the number of stacks already held for this potion
                // id.
                int stacks = 0;
                for (int i = 0; i < this.inventory.size(); ++i) {
                    final short[] entry = (short[])this.inventory.elementAt(i);
                    if (entry[0] == kind && entry[1] == id) {
                        count += entry[2];
                        ++stacks;
                    }
                }
                // Potions stack nine to a slot
                int stacksNeeded;
                if (count % 9 > 0) {
                    stacksNeeded = count / 9 + 1;
                }
                else {
                    stacksNeeded = count / 9;
                }
                // The old stacks are replaced by the recomputed ones; the 160-entry cap applies to
                // the result.
                if (stacksNeeded + this.inventory.size() - stacks > 160) {
                    return fits;
                }
                break;
            }
        }
        fits = true;
        return fits;
    }
    
    /**
     * Puts one summon on a live target in the first of five free slots; when all are taken nothing
     * happens. x and y store the target's position, which render and updateEffects use
     * as the summon's position.
     */
    private void spawnSummon(final int action) {
        // A live target is an active StageRunner or a Monster in phase 0. A dead or missing target
        // gets no summon.
        if (this.target == null || !((this.target instanceof StageRunner) ? ((StageRunner)this.target).active : (((Monster)this.target).phase == 0))) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.summons[i] == null) {
                (this.summons[i] = new ActorSlot()).x = this.target.x;
                this.summons[i].y = this.target.y;
                // The summon sprite comes from the active hero's frameSets, for the requested
                // effect action and the player's current facing.
                this.summons[i].sprite = unnamed.GameUtil2.applyEffect(this.heroes[this.heroIndex].frameSets, null, 1, true, action, this.facing);
                return;
            }
        }
    }
    
    /**
     * Offsets are relative to the player. collisionGrid is indexed [row][column] and 0 means walkable.
     * There is no bounds check, so the point must be inside the map.
     */
    private boolean isWalkable(final int dx, final int dy) {
        return GameScreen.worldView.collisionGrid[(this.y + dy) / GameScreen.worldView.tileSize][(this.x + dx) / GameScreen.worldView.tileSize] == 0;
    }
    
    /**
     * Releases actors already dealt with according to the pending lists. defeatedBossIds holds
     * StageRunner template ids. The outer loop stops after the first id that matches, so at most
     * one StageRunner is released per call. removedNpcKeys holds "map,npc" strings as built by
     * loadState. Only entries for the current mapIndex count, and for each one only the first Npc
     * with that mapIndex is released.
     */
    protected static void releaseClearedActors() {
        final int size = unnamed.GameUtil2.defeatedBossIds.size();
        boolean released = false;
        for (int i = 0; i < size; ++i) {
            // Boss ids are stored as Integer but compared as shorts against template ids.
            final short bossId = ((Integer)unnamed.GameUtil2.defeatedBossIds.elementAt(i)).shortValue();
            for (int size2 = GameScreen.enemies.size(), j = 0; j < size2; ++j) {
                final Actor actor = (Actor)GameScreen.enemies.elementAt(j);
                if (actor instanceof StageRunner) {
                    if (((StageRunner)actor).template.id == bossId) {
                        actor.removeFromWorld();
                        actor.clearSprite();
                        released = true;
                        break;
                    }
                    continue;
                }
            }
            if (released) {
                break;
            }
        }
        for (int size3 = unnamed.GameUtil2.removedNpcKeys.size(), k = 0; k < size3; ++k) {
            final String[] parts = unnamed.GameUtil.splitString((String)unnamed.GameUtil2.removedNpcKeys.elementAt(k), ",");
            // The map part of each key is compared with the current map's mapId.
            if (Integer.parseInt(parts[0]) == GameScreen.worldView.mapId) {
                final int npcIndex = Integer.parseInt(parts[1]);
                for (int size4 = GameScreen.baseDrawables.size(), n = 0; n < size4; ++n) {
                    final Actor actor2 = (Actor)GameScreen.baseDrawables.elementAt(n);
                    if (actor2 instanceof Npc && ((Npc)actor2).mapIndex == npcIndex) {
                        actor2.removeFromWorld();
                        actor2.clearSprite();
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Handles a direction key. On the ground, turning restarts idle in place, or restarts the walk
     * with a step of 6. Pressing the held direction again starts walking from idle, or continues
     * the walk without a restart. In flight, hover (6) and fly (7) act the same way, but each move
     * covers 2. Facing is updated even when the current action is none of these, and then nothing
     * else happens.
     */
    private void setDirection(final int facing) {
        if (!this.flying) {
            if (this.facing != facing) {
                this.facing = facing;
                switch (this.spriteIndex) {
                    case 0: {
                        this.doAction(this.spriteIndex, 0, -1, true);
                        break;
                    }
                    case 1: {
                        this.doAction(1, 6, -1, true);
                        break;
                    }
                }
            }
            else {
                switch (this.spriteIndex) {
                    case 0: {
                        this.doAction(1, 6, -1, true);
                        break;
                    }
                    case 1: {
                        this.doAction(1, 6, -1, false);
                        break;
                    }
                }
            }
        }
        else if (this.facing != facing) {
            this.facing = facing;
            switch (this.spriteIndex) {
                case 6: {
                    this.doAction(this.spriteIndex, 0, -1, true);
                    break;
                }
                case 7: {
                    this.moveInDirection(true, 2, true, 2);
                    this.refreshFrames(-1, true);
                    break;
                }
            }
        }
        else {
            switch (this.spriteIndex) {
                // Hovering with the same facing moves without setAction, so spriteIndex stays 6
                // while the frames restart.
                case 6: {
                    this.moveInDirection(true, 2, true, 2);
                    this.refreshFrames(-1, true);
                    break;
                }
                case 7: {
                    this.moveInDirection(true, 2, true, 2);
                    this.refreshFrames(-1, false);
                    break;
                }
            }
        }
    }
    
    /**
     * Skill keys 10 to 13 use the active hero's four slots, each a {kind, id} pair. Kind 2 uses a
     * potion through useItem with the manual notice. Kind 3 casts skill id, but only when no skill
     * is running. Other kinds do nothing. Outside battleMap it returns before clearing the keys.
     */
    private void useSkill(final int action) {
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        short kind;
        short id;
        switch (action) {
            case 10: {
                kind = this.heroes[this.heroIndex].slots[0][0];
                id = this.heroes[this.heroIndex].slots[0][1];
                break;
            }
            case 11: {
                kind = this.heroes[this.heroIndex].slots[1][0];
                id = this.heroes[this.heroIndex].slots[1][1];
                break;
            }
            case 12: {
                kind = this.heroes[this.heroIndex].slots[2][0];
                id = this.heroes[this.heroIndex].slots[2][1];
                break;
            }
            case 13: {
                kind = this.heroes[this.heroIndex].slots[3][0];
                id = this.heroes[this.heroIndex].slots[3][1];
                break;
            }
            default: {
                id = 0;
                kind = 0;
                break;
            }
        }
        switch (kind) {
            case 2: {
                this.itemUseMode = 0;
                this.useItem(id);
                break;
            }
            case 3: {
                if (this.skill == null) {
                    // A null from getSkill ends the cast with nothing spent.
                    Skill skill = unnamed.GameUtil2.getSkill(id);
                    if (skill != null) {
                        // With skillCostsApply false, as set by setMode(1), no cost or cooldown check
                        // runs.
                        if (this.skillCostsApply) {
                            // Each entry of skill.kinds is one requirement. Kind 2 spends a hero
                            // stat and kind 3 is the cooldown. Entries run in order, and the first
                            // rejection sets skill to null, which stops the loop.
                            for (int length = skill.kinds.length, i = 0; i < length; ++i) {
                                switch (skill.kinds[i]) {
                                    case 2: {
                                        final int statIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, skill.params1[i]);
                                        switch (skill.params2[i]) {
                                            case 0: {
                                                // A flat cost needs at least that much of the stat,
                                                // and it is only taken while the cooldown is zero or
                                                // below. A cost taken by an earlier entry stays
                                                // taken if a later entry rejects the skill.
                                                if (this.heroes[this.heroIndex].stats[statIndex] < skill.amounts[i]) {
                                                    if (skill.params1[i] == 6) {
                                                        GameScreen.noticeQueue.insertElementAt("内力不足", 0);
                                                    }
                                                    skill = null;
                                                    break;
                                                }
                                                if (skill.cooldown <= 0) {
                                                    this.heroes[this.heroIndex].stats[statIndex] -= skill.amounts[i];
                                                    break;
                                                }
                                                break;
                                            }
                                            // Percentage cost of the current value, needing more
                                            // than 0. Example: 80 left and amount 25 takes
                                            // 80*25/100 = 20.
                                            case 1: {
                                                if (this.heroes[this.heroIndex].stats[statIndex] <= 0) {
                                                    if (skill.params1[i] == 6) {
                                                        GameScreen.noticeQueue.insertElementAt("内力不足", 0);
                                                    }
                                                    skill = null;
                                                    break;
                                                }
                                                final int cost = this.heroes[this.heroIndex].stats[statIndex] * skill.amounts[i] / 100;
                                                this.heroes[this.heroIndex].stats[statIndex] -= cost;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (skill.cooldown > 0) {
                                            GameScreen.noticeQueue.insertElementAt("冷却时间没有到", 0);
                                            skill = null;
                                            break;
                                        }
                                        // Starts the cooldown at amounts[i]; a positive cooldown
                                        // rejects the next cast.
                                        skill.cooldown = skill.amounts[i];
                                        break;
                                    }
                                }
                                // A rejected skill stops the check loop at once.
                                if (skill == null) {
                                    break;
                                }
                            }
                        }
                        if (skill != null) {
                            this.skill = skill;
                            // With a cast animation the player enters action 8, and update drives
                            // it through updateCast. Without one, the effect starts at once.
                            final Sprite castSprite = unnamed.GameUtil2.applyEffect(this.skill.effects, null, 1, true, 8, this.facing);
                            if (castSprite != null) {
                                this.setAction(8);
                                this.bounds = castSprite;
                            }
                            else {
                                // Kind 7 rolls a buff into slot 0. updateSkillEffect only rolls
                                // while that slot is empty, so it is emptied first and the new
                                // buff replaces the old one.
                                if (this.skill.kind == 7) {
                                    this.buffEffects[0] = null;
                                    this.heroes[this.heroIndex].buffs[0] = null;
                                }
                                this.updateSkillEffect();
                            }
                            // The screen flashes for every cast accepted here, whether or not it
                            // has a cast animation.
                            GameLoop.worldScreen.flash();
                        }
                    }
                }
                break;
            }
        }
        GameScreen2.clearKeys();
    }
    
    /**
     * Picks the attack target. Hero 0 looks within 48 and takes the first live unit in
     * enemies order. Hero 1 looks within 110 with the other isTouching mode, clears the marker
     * on its old target, takes the nearest, records its approach direction and marks it. When
     * nothing is in range, target becomes null.
     */
    private void selectTarget() {
        int range = 48;
        boolean byBounds = true;
        if (this.heroIndex == 1) {
            range = 110;
            if (this.target != null) {
                if (this.target instanceof Monster) {
                    ((Monster)this.target).hitBox = null;
                }
                if (this.target instanceof StageRunner) {
                    ((StageRunner)this.target).hitBox = null;
                }
            }
            byBounds = false;
        }
        this.target = null;
        this.candidates.removeAllElements();
        for (int size = GameScreen.enemies.size(), i = 0; i < size; ++i) {
            if (GameScreen.enemies.elementAt(i) instanceof StageRunner) {
                final StageRunner stageRunner = (StageRunner)GameScreen.enemies.elementAt(i);
                // Only active, non-dormant units within range count as candidates; Monsters must
                // also be in phase 0.
                if (stageRunner.active && !stageRunner.dormant && this.isTouching(stageRunner, range, byBounds)) {
                    this.candidates.addElement(stageRunner);
                }
            }
            else {
                final Monster monster = (Monster)GameScreen.enemies.elementAt(i);
                if (monster.active && monster.phase == 0 && !monster.dormant && this.isTouching(monster, range, byBounds)) {
                    this.candidates.addElement(monster);
                }
            }
        }
        final int size2 = this.candidates.size();
        if (size2 > 0) {
            if (this.heroIndex == 1) {
                // Nearest candidate first
                for (int j = 0; j < size2; ++j) {
                    for (int k = j + 1; k < size2; ++k) {
                        final Actor later = (MapUnit)this.candidates.elementAt(k);
                        final Actor earlier = (MapUnit)this.candidates.elementAt(j);
                        if (unnamed.GameUtil.distance(later.x, later.y, this.x, this.y) < unnamed.GameUtil.distance(earlier.x, earlier.y, this.x, this.y)) {
                            this.candidates.setElementAt(earlier, k);
                            this.candidates.setElementAt(later, j);
                        }
                    }
                }
            }
            final MapUnit chosen = (MapUnit)this.candidates.elementAt(0);
            if (this.heroIndex == 1) {
                // The direction toward the chosen unit is stored so the attack can face it at
                // stage 0.
                this.targetFacing = this.getApproachDirs(chosen.x, chosen.y)[0];
                // Marks the chosen unit with effect 17 from the active hero's frames. The next
                // selection by hero 1 clears this marker.
                chosen.hitBox = unnamed.GameUtil2.applyEffect(this.heroes[this.heroIndex].frameSets, chosen.hitBox, -1, true, 17, this.facing);
            }
            this.target = chosen;
        }
        this.candidates.removeAllElements();
    }
    
    /**
     * Ends the running skill: drops the skill, removes its shadow sprite and zeroes the shadow
     * position, then tests the goal. updateSkillEffect calls it when a shadow finishes, and
     * updateBuff calls it when buff slot 0 expires.
     */
    private void clearSkillEffect() {
        this.skill = null;
        this.shadowX = 0;
        this.shadowY = 0;
        this.shadow = null;
        this.checkStateDone();
    }
    
    /**
     * Current stat for one heroStatSlots code, after the two buff slots and any running skill. Slot
     * 0 is applied before slot 1, and a percentage works on the running value. Example: base 200;
     * slot 0 type 0 kind 1 value 10 gives 180; slot 1 type 1 kind 0 value 20 gives 200.
     */
    public final int getStat(final byte code) {
        final int statIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, code);
        int value = this.heroes[this.heroIndex].stats[statIndex];
        for (int i = 0; i < 2; ++i) {
            // Only buffs that carry a values array take part; values is indexed like the hero's
            // stats.
            if (this.heroes[this.heroIndex].buffs[i] != null) {
                if (this.heroes[this.heroIndex].buffs[i].values != null) {
                    switch (this.heroes[this.heroIndex].buffs[i].type) {
                        case 0: {
                            switch (this.heroes[this.heroIndex].buffs[i].kind) {
                                case 0: {
                                    value -= this.heroes[this.heroIndex].buffs[i].values[statIndex];
                                    continue;
                                }
                                case 1: {
                                    value -= this.heroes[this.heroIndex].buffs[i].values[statIndex] * value / 100;
                                    continue;
                                }
                            }
                            continue;
                        }
                        case 1: {
                            switch (this.heroes[this.heroIndex].buffs[i].kind) {
                                case 0: {
                                    value += this.heroes[this.heroIndex].buffs[i].values[statIndex];
                                    continue;
                                }
                                case 1: {
                                    value += this.heroes[this.heroIndex].buffs[i].values[statIndex] * value / 100;
                                    continue;
                                }
                            }
                            continue;
                        }
                    }
                }
            }
        }
        // Skill conditions apply only to the code they name and come after both buff slots.
        if (this.skill != null) {
            for (int length = this.skill.conditions.length, j = 0; j < length; ++j) {
                if (code == this.skill.conditions[j].category) {
                    switch (this.skill.conditions[j].kind) {
                        case 0: {
                            value += this.skill.conditions[j].amount;
                            break;
                        }
                        case 1: {
                            // Here kind 1 scales the value to amount percent (150 gives 1.5
                            // times). The buff slots above instead add or subtract a percentage.
                            value = value * this.skill.conditions[j].amount / 100;
                            break;
                        }
                    }
                }
            }
            return value;
        }
        return value;
    }
    
    /**
     * Hit checks for every live animation: the action sprite and skill effects at the player, the
     * shadow at its stored spot, and, for hero 1 only, the summons at theirs. Each source keeps
     * its own last-frame index. Nothing happens outside battleMap.
     */
    private void updateEffects(final int pause) {
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        if (this.bounds != null) {
            this.actionHitFrame = this.hitTargets(9, pause, this.bounds, this.actionHitFrame, this.x, this.y, -1);
        }
        if (this.shadow != null) {
            this.shadowHitFrame = this.hitTargets(9, pause, this.shadow, this.shadowHitFrame, this.shadowX, this.shadowY, -1);
        }
        for (int i = 0; i < 2; ++i) {
            if (this.buffEffects[i] != null) {
                this.buffHitFrames[i] = this.hitTargets(9, pause, this.buffEffects[i], this.buffHitFrames[i], this.x, this.y, -1);
            }
        }
        if (this.heroIndex == 1) {
            for (int j = 0; j < 5; ++j) {
                if (this.summons[j] != null) {
                    this.summons[j].index = this.hitTargets(9, pause, this.summons[j].sprite, this.summons[j].index, this.summons[j].x, this.summons[j].y, -1);
                }
            }
        }
    }
    
    /**
     * Advances the running skill once per call, and update calls it every frame. Kind 1 shows a
     * shadow that follows the player, applies its stat conditions once when the shadow is created
     * and deals no hits. Kind 3 leaves a shadow at the cast spot that deals hits on each new
     * frame. Kind 7 rolls a buff into slot 0 and ends. Kinds 1 and 3 end through clearSkillEffect
     * when the shadow finishes. Any other kind leaves the skill in place.
     */
    private void updateSkillEffect() {
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        if (this.skill == null) {
            return;
        }
        switch (this.skill.kind) {
            case 1: {
                if (this.shadow != null) {
                    if (this.shadow.isFinished()) {
                        this.clearSkillEffect();
                        return;
                    }
                    this.shadow.nextFrame();
                    return;
                }
                else {
                    // Negative shadow coordinates tell render to draw the shadow at the player's
                    // current position.
                    this.shadow = unnamed.GameUtil2.applyEffect(this.skill.effects, this.shadow, 2, true, 15, this.facing);
                    this.shadowX = -1;
                    this.shadowY = -1;
                    for (int length = this.skill.conditions.length, i = 0; i < length; ++i) {
                        // category picks the stat whose total sets the amount and the cap;
                        // targetStat is the stat that is raised.
                        final int categoryIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, this.skill.conditions[i].category);
                        final int targetStatIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, this.skill.conditions[i].targetStat);
                        final int total = this.heroes[this.heroIndex].maxStats[categoryIndex];
                        switch (this.skill.conditions[i].kind) {
                            case 0: {
                                this.heroes[this.heroIndex].stats[targetStatIndex] += this.skill.conditions[i].amount;
                                break;
                            }
                            case 1: {
                                // Percentage of the total of the condition's category stat.
                                // Example: total 500 and amount 20 add 100. The raised stat is
                                // then capped at that same total.
                                this.heroes[this.heroIndex].stats[targetStatIndex] += this.skill.conditions[i].amount * total / 100;
                                break;
                            }
                        }
                        if (this.heroes[this.heroIndex].stats[targetStatIndex] > total) {
                            this.heroes[this.heroIndex].stats[targetStatIndex] = total;
                            continue;
                        }
                    }
                    return;
                }
            }
            case 3: {
                if (this.shadow != null) {
                    if (this.shadow.isFinished()) {
                        this.clearSkillEffect();
                        return;
                    }
                    this.shadow.nextFrame();
                    this.updateEffects(-1);
                    return;
                }
                else {
                    this.shadow = unnamed.GameUtil2.applyEffect(this.skill.effects, this.shadow, 2, true, 15, this.facing);
                    // The shadow stays where the player stood at the cast, even if the player
                    // moves afterward.
                    this.shadowX = this.x;
                    this.shadowY = this.y;
                    return;
                }
            }
            case 7: {
                if (this.buffEffects[0] == null || this.heroes[this.heroIndex].buffs[0] == null) {
                    // Pick one trigger at random, weighted by triggerKinds
                    final int length2 = this.skill.triggerKinds.length;
                    int totalWeight = 0;
                    for (int j = 0; j < length2; ++j) {
                        totalWeight += this.skill.triggerKinds[j];
                    }
                    // Example: weights 30 and 70 give a total of 100. A roll of 50 fails the first
                    // check (50 > 30), drops to 20 and picks the second trigger. If every check
                    // fails, no buff is set, but the skill still ends.
                    int roll = unnamed.GameUtil.randomRange(0, totalWeight);
                    for (int n4 = 0; n4 < length2; ++n4) {
                        if (roll <= this.skill.triggerKinds[n4]) {
                            this.heroes[this.heroIndex].buffs[0] = this.skill.triggers[n4];
                            // buffSeconds holds the buff length in whole seconds, checked against buffStartTimes
                            // by updateBuff.
                            this.heroes[this.heroIndex].buffSeconds[0] = this.skill.triggerParams[n4];
                            this.heroes[this.heroIndex].buffStartTimes[0] = System.currentTimeMillis();
                            this.buffEffects[0] = unnamed.GameUtil2.applyEffect(this.heroes[this.heroIndex].buffs[0].animations, this.buffEffects[0], -1, true, 15, this.facing);
                            break;
                        }
                        roll -= this.skill.triggerKinds[n4];
                    }
                    // The skill itself ends now. Its effect lives on in buff slot 0 until
                    // updateBuff expires it.
                    this.skill = null;
                    return;
                }
                // While buff slot 0 is still filled, the kind 7 skill stays set and nothing is
                // rolled.
                break;
            }
        }
    }
    
    /**
     * Restores a save slot in exactly the order saveTo writes it. Any exception, including a
     * missing record, is printed and the load stops. Fields read before the failure keep their new
     * values and the rest keep what they had.
     */
    private final void loadState(final int slot) {
        try {
            // Cleared first so that a failed read never mixes the saved entries with the current
            // ones.
            this.inventory.removeAllElements();
            final byte[] record = unnamed.GameUtil.readRecordBytes("hero", slot);
            if (record == null) {
                // A missing record is sent to the catch, which leaves the new-game defaults in
                // place apart from the cleared inventory.
                throw new Exception();
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.heroIndex = dataInputStream.readInt();
            this.money = dataInputStream.readInt();
            this.x = dataInputStream.readInt();
            this.y = dataInputStream.readInt();
            this.facing = dataInputStream.readInt();
            this.quickSlots[0] = dataInputStream.readShort();
            this.quickSlots[1] = dataInputStream.readShort();
            this.maxCombo = dataInputStream.readInt();
            this.killCount = dataInputStream.readInt();
            this.experience = dataInputStream.readInt();
            this.flying = false;
            // Each flag is one byte, and only the value 1 means true.
            if (dataInputStream.readByte() == 1) {
                this.flying = true;
            }
            this.flyBanned = false;
            if (dataInputStream.readByte() == 1) {
                this.flyBanned = true;
            }
            this.inventory.removeAllElements();
            for (int int1 = dataInputStream.readInt(), i = 0; i < int1; ++i) {
                final short[] entry = new short[3];
                for (int j = 0; j < entry.length; ++j) {
                    entry[j] = dataInputStream.readShort();
                }
                this.inventory.addElement(entry);
            }
            for (int int2 = dataInputStream.readInt(), k = 0; k < int2; ++k) {
                // Each registered unit is rebuilt from its uid and template id, then its grade and
                // one short per heroStatSlots entry. It is appended to activeUnits, which getUnit
                // later searches by uid.
                final EquipmentData equipmentData = new EquipmentData(dataInputStream.readShort(), dataInputStream.readShort());
                equipmentData.grade = dataInputStream.readByte();
                for (int l = 0; l < unnamed.GameUtil2.heroStatSlots.length; ++l) {
                    equipmentData.stats[l] = dataInputStream.readShort();
                }
                unnamed.GameUtil2.activeUnits.addElement(equipmentData);
            }
            // Task ids in state 2 come first, then those in state 1; saveTo writes them in the
            // same order.
            for (int int3 = dataInputStream.readInt(), n2 = 0; n2 < int3; ++n2) {
                final Task task = unnamed.GameUtil2.getTask(dataInputStream.readShort());
                task.state = 2;
                task.loadText();
            }
            for (int int4 = dataInputStream.readInt(), n3 = 0; n3 < int4; ++n3) {
                final Task task2 = unnamed.GameUtil2.getTask(dataInputStream.readShort());
                task2.state = 1;
                task2.loadText();
            }
            final byte byte1 = dataInputStream.readByte();
            GameScreen.questTargets.removeAllElements();
            for (int n4 = 0; n4 < byte1; ++n4) {
                // Each quest target is five shorts, stored widened to an int[5].
                final int[] questTarget = { dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort() };
                GameScreen.questTargets.addElement(questTarget);
            }
            final int int5 = dataInputStream.readInt();
            unnamed.GameUtil2.defeatedBossIds.removeAllElements();
            for (int n5 = 0; n5 < int5; ++n5) {
                final short bossId = dataInputStream.readShort();
                unnamed.GameUtil2.defeatedBossIds.addElement(new Integer(bossId));
            }
            final int int6 = dataInputStream.readInt();
            unnamed.GameUtil2.removedNpcKeys.removeAllElements();
            for (int n6 = 0; n6 < int6; ++n6) {
                final short mapId = dataInputStream.readShort();
                final short npcIndex = dataInputStream.readShort();
                unnamed.GameUtil2.removedNpcKeys.addElement(String.valueOf(mapId) + "," + npcIndex);
            }
            final byte byte2 = dataInputStream.readByte();
            GameScreen.tempList.removeAllElements();
            for (int n7 = 0; n7 < byte2; ++n7) {
                final byte byte3 = dataInputStream.readByte();
                GameScreen.tempList.addElement(new Integer(byte3));
            }
            // The hero count comes from the record and indexes heroes from 0, so it must not
            // exceed the number of heroes loaded from role/index.bin.
            for (int int7 = dataInputStream.readInt(), n8 = 0; n8 < int7; ++n8) {
                this.heroes[n8].level = dataInputStream.readByte();
                this.heroes[n8].progress = dataInputStream.readInt();
                this.heroes[n8].skillPoints = dataInputStream.readInt();
                for (int n9 = 0; n9 < 4; ++n9) {
                    this.heroes[n8].slots[n9][0] = dataInputStream.readShort();
                    this.heroes[n8].slots[n9][1] = dataInputStream.readShort();
                }
                for (int n10 = 0; n10 < 2; ++n10) {
                    if (dataInputStream.readByte() == 1) {
                        this.heroes[n8].buffs[n10] = unnamed.GameUtil2.getState(dataInputStream.readShort());
                        this.heroes[n8].buffSeconds[n10] = dataInputStream.readInt();
                        // The saved value is the seconds that were left, so the clock restarts
                        // now. Time spent while the game was not running does not count.
                        this.heroes[n8].buffStartTimes[n10] = System.currentTimeMillis();
                    }
                }
                // resetLevel runs before the saved stats are read, so the stats array ends up
                // holding exactly the saved values.
                this.heroes[n8].resetLevel(false);
                for (int n11 = 0; n11 < this.heroes[n8].stats.length; ++n11) {
                    this.heroes[n8].stats[n11] = dataInputStream.readInt();
                }
                for (int n12 = 0; n12 < this.heroes[n8].units.length; ++n12) {
                    final short unitUid = dataInputStream.readShort();
                    // A uid of 0 or below marks an empty slot. Worn units load their sprite parts
                    // here, so setActionSprite can draw them.
                    if (unitUid > 0) {
                        this.heroes[n8].units[n12] = unnamed.GameUtil2.getUnit(unitUid);
                        this.heroes[n8].units[n12].template.loadParts();
                    }
                    else {
                        this.heroes[n8].units[n12] = null;
                    }
                }
                for (int n13 = 0; n13 < 8; ++n13) {
                    final short skillId = dataInputStream.readShort();
                    // Eight skill ids per hero, with 0 meaning an empty slot, matching the eight
                    // written by saveTo.
                    if (skillId > 0) {
                        this.heroes[n8].skills[n13] = unnamed.GameUtil2.getSkill(skillId);
                    }
                    else {
                        this.heroes[n8].skills[n13] = null;
                    }
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            // Runs after defeatedBossIds and removedNpcKeys are restored, so actors they name are released on
            // the loaded map.
            releaseClearedActors();
            this.target = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Times buff slot 0 of the active hero; slot 1 is not timed here. A live buff advances its
     * animation each frame, and a type 2 buff also deals hits through updateEffects.
     */
    private void updateBuff() {
        if (this.buffEffects[0] == null || this.heroes[this.heroIndex].buffs[0] == null) {
            return;
        }
        // Expires once whole elapsed seconds reach buffSeconds[0]. Example: buffSeconds 30 and a start
        // 31,000 ms ago gives 31 >= 30, so it expires.
        if ((int)((System.currentTimeMillis() - this.heroes[this.heroIndex].buffStartTimes[0]) / 1000L) >= this.heroes[this.heroIndex].buffSeconds[0]) {
            this.clearSkillEffect();
            this.heroes[this.heroIndex].buffs[0] = null;
            this.heroes[this.heroIndex].buffSeconds[0] = 0;
            this.heroes[this.heroIndex].buffStartTimes[0] = 0L;
            this.buffEffects[0] = null;
            this.buffHitFrames[0] = -1;
        }
        else {
            this.buffEffects[0].nextFrame();
            switch (this.heroes[this.heroIndex].buffs[0].type) {
                case 2: {
                    this.updateEffects(-1);
                    break;
                }
            }
        }
    }
    
    /**
     * Drives action 8 while a skill with a cast animation plays. A finished animation returns to
     * idle, and an unfinished one advances. Each call also empties buff slot 0 for kind 7 skills
     * and advances the skill effect.
     */
    private void updateCast() {
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        if (this.skill == null) {
            return;
        }
        if (this.bounds != null) {
            if (this.bounds.isFinished()) {
                this.doAction(0, 0, -1, true);
            }
            else {
                this.bounds.nextFrame();
            }
        }
        if (this.skill.kind == 7) {
            this.buffEffects[0] = null;
            this.heroes[this.heroIndex].buffs[0] = null;
        }
        this.updateSkillEffect();
    }
    
    /**
     * Advances every summon each frame and frees a slot when its animation finishes. Each live
     * summon calls updateEffects; repeated calls in one frame add no damage, because hitTargets
     * only counts new frames.
     */
    private void updateSummons() {
        if (!unnamed.GameUtil2.battleMap) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.summons[i] != null) {
                if (this.summons[i].sprite.isFinished()) {
                    this.summons[i] = null;
                }
                else {
                    this.summons[i].sprite.nextFrame();
                    this.updateEffects(-1);
                }
            }
        }
    }
    
    /**
     * Experience is scaled by expScale. The active hero plays the level-up effect when
     * addProgress returns true.
     */
    protected final void gainExp(final int amount) {
        // Example: 40 experience at expScale 2 gives 80 to the active hero and (80 << 3) / 10 = 64
        // to each other hero.
        final int scaled = amount * this.expScale;
        for (int length = this.heroes.length, i = 0; i < length; ++i) {
            if (i == this.heroIndex) {
                if (this.heroes[i].addProgress(scaled)) {
                    this.levelUpEffect = unnamed.GameUtil2.applyEffect(this.heroes[this.heroIndex].frameSets, null, 1, true, 18, -1);
                }
            }
            else {
                // Heroes not in play get 80 percent
                this.heroes[i].addProgress((scaled << 3) / 10);
            }
        }
    }
    
    /**
     * Mode 0 clears every hero's learned skills, unloading each one, and resets the four slots so
     * that slots 2 and 3 hold potions 1 and 4, with costs enabled. Mode 1 installs fixed skill
     * loadouts for heroes 0 and 1 and turns costs off. Any other mode changes nothing.
     */
    protected final void setMode(final int mode) {
        switch (mode) {
            case 0: {
                for (int i = 0; i < this.heroes.length; ++i) {
                    for (int j = 0; j < this.heroes[i].skills.length; ++j) {
                        if (this.heroes[i].skills[j] != null) {
                            this.heroes[i].skills[j].unload();
                            this.heroes[i].skills[j] = null;
                        }
                    }
                    for (int k = 0; k < this.heroes[i].slots.length; ++k) {
                        this.heroes[i].slots[k][0] = 0;
                        this.heroes[i].slots[k][1] = 0;
                        switch (k) {
                            case 2: {
                                this.heroes[i].slots[k][0] = 2;
                                this.heroes[i].slots[k][1] = 1;
                                break;
                            }
                            case 3: {
                                this.heroes[i].slots[k][0] = 2;
                                this.heroes[i].slots[k][1] = 4;
                                break;
                            }
                        }
                    }
                }
                this.skillCostsApply = true;
                break;
            }
            case 1: {
                // Mode 1 gives fixed skill sets to heroes 0 and 1, so at least two heroes must
                // exist. skillCostsApply false skips skill costs in useSkill.
                this.skillCostsApply = false;
                this.heroes[0].skills[0] = unnamed.GameUtil2.getSkill((short)40);
                this.heroes[0].slots[0][0] = 3;
                this.heroes[0].slots[0][1] = 40;
                this.heroes[0].skills[1] = unnamed.GameUtil2.getSkill((short)35);
                this.heroes[0].slots[1][0] = 3;
                this.heroes[0].slots[1][1] = 35;
                this.heroes[0].skills[2] = unnamed.GameUtil2.getSkill((short)15);
                this.heroes[0].slots[2][0] = 3;
                this.heroes[0].slots[2][1] = 15;
                this.heroes[0].skills[3] = unnamed.GameUtil2.getSkill((short)25);
                this.heroes[0].slots[3][0] = 3;
                this.heroes[0].slots[3][1] = 25;
                this.heroes[1].skills[0] = unnamed.GameUtil2.getSkill((short)70);
                this.heroes[1].slots[0][0] = 3;
                this.heroes[1].slots[0][1] = 70;
                this.heroes[1].skills[1] = unnamed.GameUtil2.getSkill((short)75);
                this.heroes[1].slots[1][0] = 3;
                this.heroes[1].slots[1][1] = 75;
                this.heroes[1].skills[2] = unnamed.GameUtil2.getSkill((short)50);
                this.heroes[1].slots[2][0] = 3;
                this.heroes[1].slots[2][1] = 50;
                this.heroes[1].skills[3] = unnamed.GameUtil2.getSkill((short)65);
                this.heroes[1].slots[3][0] = 3;
                this.heroes[1].slots[3][1] = 65;
                break;
            }
        }
    }
    
    /**
     * Ends the goal set by setGoal once met, returning to idle. States 3 to 8 end on the first
     * check.
     */
    private void checkStateDone() {
        switch (this.goalState) {
            case 1: {
                // Tile coordinates of the player, compared against the tile rectangle set by
                // setGoal.
                final int tileX = this.getTileX();
                final int tileY = this.getTileY();
                // For state 1, the tile must lie inside the rectangle from (fallbackSteps,
                // pathCounter) to (targetX, targetY). setGoal fills the two corners in separate
                // calls.
                if (tileX >= this.fallbackSteps && tileX <= this.targetX && tileY >= this.pathCounter && tileY <= this.targetY) {
                    this.doAction(0, 0, -1, true);
                    // All four goal fields are cleared so that a later state 1 goal starts from
                    // zero.
                    this.fallbackSteps = 0;
                    this.pathCounter = 0;
                    this.targetY = 0;
                    this.targetX = 0;
                    this.releaseTarget();
                    this.goalState = 0;
                    return;
                }
                break;
            }
            case 2:
            case 9: {
                final int size = GameScreen.enemies.size();
                if (size > 0) {
                    int defeated = 0;
                    for (int i = 0; i < size; ++i) {
                        if (GameScreen.enemies.elementAt(i) instanceof Monster) {
                            final Monster monster = (Monster)GameScreen.enemies.elementAt(i);
                            if (monster.template.id == this.fallbackSteps && monster.phase == 2) {
                                ++defeated;
                            }
                        }
                        else {
                            final StageRunner stageRunner = (StageRunner)GameScreen.enemies.elementAt(i);
                            if (stageRunner.template.id == this.fallbackSteps && !stageRunner.active) {
                                ++defeated;
                            }
                        }
                    }
                    // For states 2 and 9, fallbackSteps holds a template id and pathCounter the
                    // number needed. Monsters in phase 2 and inactive StageRunners with that id
                    // count. With no entries in enemies the state never completes.
                    if (defeated >= this.pathCounter) {
                        this.doAction(0, 0, -1, true);
                        this.fallbackSteps = 0;
                        this.releaseTarget();
                        this.goalState = 0;
                        return;
                    }
                    break;
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                this.doAction(0, 0, -1, true);
                this.releaseTarget();
                this.goalState = 0;
                break;
            }
        }
    }
    
    /**
     * Builds the list of all equipment, carried and worn. Worn units do not have inventory
     * entries, so a new entry is created for each one.
     */
    private void rebuildEquipList() {
        if (this.equipList == null) {
            this.equipList = new Vector();
        }
        else {
            this.equipList.removeAllElements();
        }
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            if (entry[0] == 1) {
                this.equipList.addElement(entry);
            }
        }
        for (int j = 0; j < this.heroes.length; ++j) {
            for (int length = this.heroes[j].units.length, k = 0; k < length; ++k) {
                if (this.heroes[j].units[k] != null) {
                    this.equipList.addElement(new short[] { 1, (short)this.heroes[j].units[k].uid, 1 });
                }
            }
        }
    }
    
    @Override
    public final void update() {
        // Wraps the counter so it never overflows; the 20-frame retarget check survives the wrap.
        if (this.frameCount > 10000) {
            this.frameCount = 0;
        }
        else {
            ++this.frameCount;
        }
        int pollAction = GameScreen2.getAction();
        // An open dialog suppresses input, so the player acts as if no key were pressed.
        if (GameScreen.dialogWindow != null) {
            pollAction = -1;
        }
        // Dispatch on the current action: 0 and 1 are ground idle and walk, 2 to 5 are attack
        // stages 1 to 4, 6 and 7 are hover and flight, 8 is a cast, 10 is take-off or landing, 16
        // is the hero switch and 90 is a scripted walk. Other values are actions played by
        // scripts.
        switch (this.spriteIndex) {
            case 1:
            case 0: {
                switch (pollAction) {
                    case -1: {
                        this.doAction(0, 0, -1, true);
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setDirection(pollAction);
                        this.checkStateDone();
                        break;
                    }
                    // Attacks only start from idle or walk. Hero 1 always starts at stage 0; hero
                    // 0 resumes at comboStep.
                    case 9:
                    case 4: {
                        if (unnamed.GameUtil2.battleMap) {
                            if (this.heroIndex == 1) {
                                this.handleSummonAttack(pollAction, 0);
                            }
                            else {
                                this.handleComboAttack(pollAction, this.comboStep);
                            }
                        }
                        break;
                    }
                    // Keys 5 to 8 face directions 0 to 3 and walk at once, without the
                    // turn-in-place that setDirection does.
                    case 5:
                    case 6:
                    case 7:
                    case 8: {
                        if (this.facing != pollAction - 5) {
                            this.facing = pollAction - 5;
                        }
                        this.doAction(1, 6, -1, true);
                        this.checkStateDone();
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        this.useSkill(pollAction);
                        break;
                    }
                    case 20: {
                        if (unnamed.GameUtil2.battleMap) {
                            // Taking off is refused when flyBanned is set, and outside battleMap.
                            if (this.flyBanned) {
                                GameScreen.noticeQueue.addElement("不能飞行");
                                break;
                            }
                            // Take-off plays action 10 and sets flying at once; case 10 below then
                            // goes to hover when the animation finishes.
                            this.doAction(10, 0, 1, true);
                            this.flying = true;
                            GameScreen2.clearKeys();
                            break;
                        }
                        else {
                            GameScreen.noticeQueue.addElement("不能飞行");
                            break;
                        }
                    }
                    case 21: {
                        GameScreen.worldView.toggleMinimap();
                        GameScreen2.clearKeys();
                        break;
                    }
                    // Key 99 switches heroes with the switch animation; case 16 below returns to
                    // idle when it ends.
                    case 99: {
                        this.switchHero(true);
                        GameScreen2.clearKeys();
                        break;
                    }
                }
                break;
            }
            // Attack actions 2 to 5 map to stages 1 to 4 of whichever handler belongs to the
            // active hero.
            case 2: {
                if (this.heroIndex == 1) {
                    this.handleSummonAttack(pollAction, 1);
                    break;
                }
                this.handleComboAttack(pollAction, 1);
                break;
            }
            case 3: {
                if (this.heroIndex == 1) {
                    this.handleSummonAttack(pollAction, 2);
                    break;
                }
                this.handleComboAttack(pollAction, 2);
                break;
            }
            case 4: {
                if (this.heroIndex == 1) {
                    this.handleSummonAttack(pollAction, 3);
                    break;
                }
                this.handleComboAttack(pollAction, 3);
                break;
            }
            case 5: {
                if (this.heroIndex == 1) {
                    this.handleSummonAttack(pollAction, 4);
                    break;
                }
                this.handleComboAttack(pollAction, 4);
                break;
            }
            case 7:
            case 6: {
                switch (pollAction) {
                    case -1: {
                        this.doAction(6, 0, -1, true);
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setDirection(pollAction);
                        break;
                    }
                    case 8:
                    case 7:
                    case 6:
                    case 5: {
                        if (this.facing != pollAction - 5) {
                            this.facing = pollAction - 5;
                        }
                        this.moveInDirection(true, 2, true, 2);
                        this.refreshFrames(-1, true);
                        break;
                    }
                    case 20: {
                        // Landing needs all four corners of the frame on walkable tiles
                        final short offsetX = this.bounds.getOffX(0);
                        final short offsetY = this.bounds.getOffY(0);
                        final short width = this.bounds.getW(0);
                        final short height = this.bounds.getH(0);
                        if (this.isWalkable(offsetX, offsetY) && this.isWalkable(offsetX, offsetY + height) && this.isWalkable(offsetX + width, offsetY) && this.isWalkable(offsetX + width, offsetY + height)) {
                            // Landing also plays action 10. flying is cleared at the same time, so
                            // case 10 returns to ground idle.
                            this.doAction(10, 0, 1, true);
                            this.flying = false;
                            break;
                        }
                        GameScreen.noticeQueue.insertElementAt("不能降落", 0);
                        break;
                    }
                    case 21: {
                        GameScreen.worldView.toggleMinimap();
                        GameScreen2.clearKeys();
                        break;
                    }
                }
                break;
            }
            case 8: {
                this.updateCast();
                break;
            }
            case 10: {
                // Action 10 serves both take-off and landing; the flying flag decides whether it
                // ends in hover or ground idle.
                if (this.bounds != null && this.bounds.isFinished()) {
                    if (this.flying) {
                        this.doAction(6, 0, -1, true);
                        break;
                    }
                    this.doAction(0, 0, -1, true);
                    break;
                }
                this.doAction(this.spriteIndex, 0, 1, false);
                break;
            }
            case 16: {
                if (this.bounds != null && this.bounds.isFinished()) {
                    this.doAction(0, 0, -1, true);
                    this.checkStateDone();
                    break;
                }
                this.doAction(this.spriteIndex, 0, 1, false);
                break;
            }
            // Scripted walk started by walkTo: the player moves toward the goal tile each frame in
            // flight or ground form, then idles once arriveAtTarget reports arrival.
            case 90: {
                if (this.flying) {
                    this.setActionSprite(-1, true, 7, this.facing);
                    this.moveInDirection(false, 2, true, 2);
                }
                else {
                    this.setActionSprite(-1, true, 1, this.facing);
                    this.moveInDirection(false, 1, false, 3);
                }
                if (this.arriveAtTarget()) {
                    if (this.flying) {
                        this.doAction(6, 0, -1, true);
                        break;
                    }
                    this.doAction(0, 0, -1, true);
                }
                break;
            }
            default: {
                if (this.bounds != null && this.bounds.isFinished()) {
                    // A nextAction outside 0 to 1000 means there is no follow-up action; the unit
                    // becomes dormant and render skips it.
                    if (this.nextAction < 0 || this.nextAction > 1000) {
                        this.dormant = true;
                        break;
                    }
                    this.doAction(this.nextAction, 0, -1, true);
                    break;
                }
                // Plays the script-chosen action for the loop count stored by playAction.
                this.doAction(this.spriteIndex, 0, this.actionLoops, false);
                break;
            }
        }
        // Hero 1 refreshes its target every 20 frames, even while not attacking, so its marker
        // follows the nearest enemy.
        if (this.heroIndex == 1 && this.frameCount % 20 == 0) {
            this.selectTarget();
        }
        if (this.overlay != null) {
            this.overlay.play(-1);
        }
        if (this.levelUpEffect != null) {
            if (this.levelUpEffect.isFinished()) {
                this.levelUpEffect = null;
            }
            else {
                this.levelUpEffect.nextFrame();
            }
        }
        // These run every frame, whatever action is playing, so effects, buffs, summons and
        // potions keep working during attacks and flight.
        this.updateSkillEffect();
        this.updateBuff();
        this.updateSummons();
        this.updateScripts();
        this.autoHeal();
        // After three seconds without a hit, the combo ends. It is capped at 9999, recorded as
        // maxCombo if higher, and reset.
        if (this.lastHitTime > 0L && System.currentTimeMillis() - this.lastHitTime > 3000L) {
            if (this.comboCount > 9999) {
                this.comboCount = 9999;
            }
            if (this.comboCount > this.maxCombo) {
                this.maxCombo = this.comboCount;
            }
            this.comboCount = 0;
            this.lastHitTime = 0L;
        }
        // Example of the follow: the camera is given the player's position and facing every frame
        // while cameraFollows is set.
        if (this.cameraFollows) {
            GameScreen.worldView.trackPosition(this.x, this.y, this.facing);
        }
    }
    
    /**
     * Each unit gets its own entry with count 1, keyed by its id, and is registered in
     * activeUnits. Its grade is the higher of template.type and minGrade; for example, type 3 with minGrade 1
     * gives grade 3.
     */
    protected final void addItems(final int id, final byte minGrade, final int count) {
        for (int i = 0; i < count; ++i) {
            final EquipmentData equipmentData = new EquipmentData((short)id);
            if (equipmentData.template.type > minGrade) {
                equipmentData.grade = equipmentData.template.type;
            }
            else {
                equipmentData.grade = minGrade;
            }
            // The new unit's uid is narrowed to a short for the inventory entry.
            this.inventory.addElement(new short[] { 1, (short)equipmentData.uid, 1 });
            unnamed.GameUtil2.activeUnits.addElement(equipmentData);
        }
        this.refreshItemList();
    }
    
    /**
     * A loopCount of 0 or below becomes -1.
     */
    @Override
    protected final void playAction(final int spriteIndex, final int facing, int loopCount, final int nextAction) {
        this.facing = facing;
        if (loopCount <= 0) {
            loopCount = -1;
        }
        this.actionLoops = loopCount;
        this.doAction(spriteIndex, 0, this.actionLoops, true);
        this.nextAction = nextAction;
    }
    
    /**
     * Starts a scripted goal that checkStateDone ends. State 1 takes a tile rectangle from pixel
     * coordinates in two calls: n 0 sets the first corner and n 1 the second. Example: with
     * tileSize 16, a value of 64 becomes tile 4. State 2 takes a template id in n and a kill count
     * in n2. Other states store nothing extra. The player always goes back to idle first.
     */
    protected final void setGoal(final int state, final int n, final int n2, final int n3, final Sequence waitingScript, final boolean releasesScript) {
        this.waitingScript = waitingScript;
        this.goalState = state;
        this.setAction(0);
        switch (this.goalState) {
            case 1: {
                switch (n) {
                    case 0: {
                        this.fallbackSteps = n2 / GameScreen.worldView.tileSize;
                        this.pathCounter = n3 / GameScreen.worldView.tileSize;
                        break;
                    }
                    case 1: {
                        this.targetX = n2 / GameScreen.worldView.tileSize;
                        this.targetY = n3 / GameScreen.worldView.tileSize;
                        break;
                    }
                }
                // When releasesScript is already set, this returns before the new flag is stored.
                if (!this.releasesScript) {
                    break;
                }
                return;
            }
            case 2: {
                this.fallbackSteps = n;
                this.pathCounter = n2;
                break;
            }
        }
        this.releasesScript = releasesScript;
    }
    
    /**
     * Moves from the current tile toward the pixel target (targetPxX, targetPxY) under action 90, which update
     * drives until arriveAtTarget.
     */
    @Override
    protected final void walkTo(final int targetPxX, final int targetPxY, final int facing, final Sequence waitingScript, final boolean releasesScript) {
        this.waitingScript = waitingScript;
        // The start tile goes into the same fields that setGoal uses for state 1, so
        // arriveAtTarget can route from it.
        this.fallbackSteps = this.getTileX();
        this.pathCounter = this.getTileY();
        this.targetX = targetPxX / GameScreen.worldView.tileSize;
        this.targetY = targetPxY / GameScreen.worldView.tileSize;
        this.facing = facing;
        this.setAction(90);
        this.releasesScript = releasesScript;
    }
    
    @Override
    protected final void refreshFrames(final int loopCount, final boolean force) {
        // Reloads frames for the current action and facing.
        this.setActionSprite(loopCount, force, this.spriteIndex, this.facing);
    }
    
    /**
     * A worn unit of category 1 supplies the sprite when it has frames for this action; the first
     * such slot wins. If none does, the hero's own frame sets are used.
     */
    protected final void setActionSprite(final int loopCount, final boolean force, final int action, final int direction) {
        Equipment template = null;
        for (int length = this.heroes[this.heroIndex].units.length, i = 0; i < length; ++i) {
            if (this.heroes[this.heroIndex].units[i] != null && this.heroes[this.heroIndex].units[i].template != null && this.heroes[this.heroIndex].units[i].template.category == 1) {
                template = this.heroes[this.heroIndex].units[i].template;
                break;
            }
        }
        if (template != null) {
            final Sprite sprite = unnamed.GameUtil2.applyEffect(template.parts, null, loopCount, force, action, direction);
            if (sprite != null) {
                this.bounds = sprite;
                return;
            }
        }
        this.setFrameSetAt(this.heroes[this.heroIndex].frameSets, loopCount, force, action, direction);
    }
    
    @Override
    public final void render(final com.device.ui.lcd.Graphics graphics) {
        if (this.dormant) {
            return;
        }
        // Only the body and the buffs are shifted down by letterboxHeight; the shadow and summons
        // use the camera offset alone.
        final int screenX = this.x - GameScreen.worldView.cameraX;
        final int screenY = this.y - GameScreen.worldView.cameraY + GameScreen2.letterboxHeight;
        this.drawFloatTexts(graphics, screenX, screenY, 1);
        if (this.bounds != null) {
            this.bounds.draw(graphics, screenX, screenY);
        }
        if (unnamed.GameUtil2.battleMap) {
            for (int i = 0; i < 2; ++i) {
                if (this.buffEffects[i] != null) {
                    this.buffEffects[i].draw(graphics, screenX, screenY);
                }
            }
        }
        // The overlay is drawn 35 pixels above the player's anchor point.
        if (this.overlay != null) {
            this.overlay.draw(graphics, screenX, screenY - 35);
        }
        if (this.shadow != null) {
            int shadowScreenX = this.shadowX - GameScreen.worldView.cameraX;
            final int storedScreenY = this.shadowY - GameScreen.worldView.cameraY;
            if (this.shadowX < 0) {
                shadowScreenX = this.x - GameScreen.worldView.cameraX;
            }
            // A negative stored coordinate means the shadow follows the player on that axis.
            final int shadowScreenY = (this.shadowY < 0) ? (this.y - GameScreen.worldView.cameraY) : storedScreenY;
            this.shadow.draw(graphics, shadowScreenX, shadowScreenY);
        }
        if (this.levelUpEffect != null) {
            this.levelUpEffect.draw(graphics, screenX, screenY);
        }
        if (unnamed.GameUtil2.battleMap) {
            // Summons are drawn at their own world positions, in slot order.
            for (int j = 0; j < 5; ++j) {
                if (this.summons[j] != null && this.summons[j].sprite != null) {
                    final int summonX = this.summons[j].x - GameScreen.worldView.cameraX;
                    final int summonY = this.summons[j].y - GameScreen.worldView.cameraY;
                    this.summons[j].sprite.draw(graphics, summonX, summonY);
                }
            }
        }
    }
    
    protected final void switchHero(final boolean animate) {
        if (!this.canSwitch) {
            GameScreen.noticeQueue.addElement("暂时不能切换人物");
            return;
        }
        if (animate) {
            this.doAction(16, 0, 1, true);
        }
        // Toggles between heroes 0 and 1 only, so at least two heroes must exist. All per-hero
        // combat state is then reset for the incoming hero.
        this.heroIndex = ((this.heroIndex == 0) ? 1 : 0);
        this.target = null;
        this.skill = null;
        this.actionHitFrame = -1;
        this.shadowHitFrame = -1;
        this.targetFacing = -1;
        for (int i = 0; i < 2; ++i) {
            if (this.heroes[this.heroIndex].buffs[i] != null) {
                // Buffs keep their time while the hero is away. Example: 20 seconds with a start
                // 15,000 ms ago leaves 15 < 20, so the animation is rebuilt. At 20,000 ms the buff
                // is cleared instead.
                if ((int)((System.currentTimeMillis() - this.heroes[this.heroIndex].buffStartTimes[i]) / 1000L) < this.heroes[this.heroIndex].buffSeconds[i]) {
                    this.buffEffects[i] = unnamed.GameUtil2.applyEffect(this.heroes[this.heroIndex].buffs[i].animations, this.buffEffects[i], -1, true, 15, this.facing);
                }
                else {
                    this.heroes[this.heroIndex].buffs[i] = null;
                    this.heroes[this.heroIndex].buffSeconds[i] = 0;
                    this.heroes[this.heroIndex].buffStartTimes[i] = 0L;
                    this.buffEffects[i] = null;
                }
            }
            else {
                this.buffEffects[i] = null;
            }
            this.buffHitFrames[i] = -1;
        }
        // The shadow is dropped here, but the fields holding the shadow position are not changed.
        this.shadow = null;
        for (int j = 0; j < 5; ++j) {
            this.summons[j] = null;
        }
        if (this.candidates != null) {
            this.candidates.removeAllElements();
        }
        if (this.floatTexts != null) {
            this.floatTexts.removeAllElements();
        }
        // With animate, the switch animation (action 16) plays and update returns to idle when it ends.
        // Without it, the flying or ground idle starts at once.
        if (!animate) {
            if (this.spriteIndex == 6) {
                this.doAction(6, 0, -1, true);
            }
            else {
                this.doAction(0, 0, -1, true);
            }
        }
    }
    
    /**
     * Releases every hero and drops the hero array and the floating texts. Nothing that reads
     * heroes may run afterward.
     */
    @Override
    protected final void clearSprite() {
        for (int length = this.heroes.length, i = 0; i < length; ++i) {
            this.heroes[i].release();
            this.heroes[i] = null;
        }
        this.heroes = null;
        if (this.floatTexts != null) {
            this.floatTexts.removeAllElements();
            this.floatTexts = null;
        }
    }
    
    /**
     * Changes only the action number. Frames load on the next refreshFrames, so callers that need
     * the new frames at once go through doAction.
     */
    protected final void setAction(final int action) {
        // Entering idle or walk always disarms the combo back to stage 0.
        switch (action) {
            case 0:
            case 1: {
                this.comboStep = 0;
                this.comboPending = true;
                this.comboTime = 0L;
                break;
            }
        }
        this.spriteIndex = action;
    }
    
    /**
     * Applies potion id to the current hero. Returns false when none is held or when item.cooldown is
     * above zero, and true otherwise. After each use that leaves some behind, item.cooldown is set
     * to item.cooldownTime, which blocks the next use until it drops to zero or below.
     */
    protected final boolean useItem(final short id) {
        boolean result = false;
        int heldCount = 0;
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            // The held count adds up every stack of this potion, so a potion split over stacks
            // counts once in total.
            if (entry[0] == 2 && entry[1] == id) {
                heldCount += entry[2];
                result = true;
            }
        }
        if (heldCount > 0) {
            final Item item = unnamed.GameUtil2.getItem(id);
            if (item.cooldown <= 0) {
                final int length = item.partKinds.length;
                if (length > 0) {
                    int amount = 0;
                    byte lastStat = 0;
                    for (int j = 0; j < length; ++j) {
                        // Only the last part's stat code and amount choose the floating number
                        // shown below.
                        lastStat = item.partKinds[j];
                        final int statIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, item.partKinds[j]);
                        switch (item.partFlags[j]) {
                            case 0: {
                                amount = item.partAmounts[j];
                                this.heroes[this.heroIndex].stats[statIndex] += amount;
                                break;
                            }
                            case 1: {
                                final int total = this.heroes[this.heroIndex].maxStats[statIndex];
                                // Percentage of the stat's total. Example: total 400 and partAmounts
                                // 25 add 100. Every part is capped at the total.
                                amount = total * item.partAmounts[j] / 100;
                                this.heroes[this.heroIndex].stats[statIndex] += amount;
                                break;
                            }
                        }
                        if (this.heroes[this.heroIndex].stats[statIndex] > this.heroes[this.heroIndex].maxStats[statIndex]) {
                            this.heroes[this.heroIndex].stats[statIndex] = this.heroes[this.heroIndex].maxStats[statIndex];
                        }
                    }
                    switch (this.itemUseMode) {
                        case 0: {
                            GameScreen.noticeQueue.addElement("使用" + item.name + "成功！");
                            break;
                        }
                        case 1: {
                            GameScreen.noticeQueue.addElement("自动使用" + item.name + "成功！");
                            break;
                        }
                    }
                    // Code 4 shows a floating number of kind 0 and code 6 one of kind 1; other
                    // stats show none.
                    switch (lastStat) {
                        case 4: {
                            final FloatingText floatingText = new FloatingText();
                            floatingText.timestamp = System.currentTimeMillis();
                            floatingText.frame = 0;
                            floatingText.kind = 0;
                            floatingText.amount = amount;
                            this.floatTexts.addElement(floatingText);
                            break;
                        }
                        case 6: {
                            final FloatingText floatingText2 = new FloatingText();
                            floatingText2.timestamp = System.currentTimeMillis();
                            floatingText2.frame = 0;
                            floatingText2.kind = 1;
                            floatingText2.amount = amount;
                            this.floatTexts.addElement(floatingText2);
                            break;
                        }
                    }
                }
                // One potion is taken from the first stack holding this id.
                this.removeItem(2, id, 1);
                // heldCount was counted before the removal, so 1 or less means the last one was just
                // used. Quick slots and skill slots pointing at it are emptied.
                if (heldCount <= 1) {
                    for (int k = 0; k < 2; ++k) {
                        if (this.quickSlots[k] == item.goodsId) {
                            this.quickSlots[k] = 0;
                        }
                    }
                    for (int length2 = this.heroes.length, l = 0; l < length2; ++l) {
                        for (int n5 = 0; n5 < 4; ++n5) {
                            if (this.heroes[l].slots[n5][0] == 2 && this.heroes[l].slots[n5][1] == item.goodsId) {
                                this.heroes[l].slots[n5][0] = 0;
                                this.heroes[l].slots[n5][1] = 0;
                            }
                        }
                    }
                    // An item with no states is released once its last unit is used.
                    if (item.states.length <= 0) {
                        item.release();
                    }
                    return result;
                }
                // Cooldown starts only when some are left; using the last one skips it.
                item.cooldown = item.cooldownTime;
            }
            else {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Equips unit uid on the current hero. Returns 0 when it is not held, when no slot matches its
     * category, or when the slot was empty. Returns -1 when the hero's type cannot use it or the
     * hero's level is below template.requiredLevel. Otherwise it returns the id of the unit it replaced.
     */
    protected final short equip(final short uid) {
        short replacedId = 0;
        boolean held = false;
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            if (entry[0] == 1 && entry[1] == uid && entry[2] > 0) {
                held = true;
                break;
            }
        }
        if (held) {
            final EquipmentData unit = unnamed.GameUtil2.getUnit(uid);
            final CombatTree combatTree = unnamed.GameUtil2.getCombatTree(this.heroes[this.heroIndex].roleType);
            final short id = unit.template.id;
            boolean allowed = false;
            // The hero's role type picks a CombatTree, and the unit's template id must be in its
            // equipIds.
            for (int j = 0; j < combatTree.equipIds.length; ++j) {
                if (combatTree.equipIds[j] == id) {
                    allowed = true;
                    break;
                }
            }
            if (allowed && unit.template.requiredLevel <= this.heroes[this.heroIndex].level) {
                // Slot k of units matches position k of slotCategories, so the unit's category
                // picks its slot.
                for (int length = unnamed.GameUtil2.slotCategories.length, k = 0; k < length; ++k) {
                    if (unit.template.category == unnamed.GameUtil2.slotCategories[k]) {
                        if (this.heroes[this.heroIndex].units[k] != null) {
                            replacedId = (short)this.heroes[this.heroIndex].units[k].uid;
                            this.heroes[this.heroIndex].units[k] = unit;
                            // The replaced unit's uid is returned but no inventory entry is added
                            // for it here, so the caller decides where it goes.
                            for (int l = 0; l < this.inventory.size(); ++l) {
                                final short[] entry = (short[])this.inventory.elementAt(l);
                                if (entry[0] == 1 && entry[1] == uid) {
                                    this.inventory.removeElement(entry);
                                    break;
                                }
                            }
                        }
                        else {
                            this.heroes[this.heroIndex].units[k] = unit;
                            // An empty slot is filled and the unit's one inventory entry is
                            // removed through removeItem.
                            this.removeItem(1, uid, 1);
                            replacedId = 0;
                        }
                        unit.template.loadParts();
                        // Stats are recomputed and both inventory lists rebuilt whenever equipment
                        // changes.
                        this.heroes[this.heroIndex].computeStats(false);
                        this.refreshItemList();
                        return replacedId;
                    }
                }
                return replacedId;
            }
            return -1;
        }
        return replacedId;
    }
    
    /**
     * The player is never taken out of the world by actor cleanup such as releaseClearedActors.
     */
    @Override
    protected final void removeFromWorld() {
    }
    
    /**
     * Checks capacity first and returns false when the inventory is full, without adding anything.
     * Kinds 0 and 1 treat id as an equipment template id and create count new units at grade 1 or
     * above. Kind 2 adds id as potions. Other kinds pass the check and add nothing, so the result
     * is true.
     */
    protected final boolean tryAddItem(final int kind, final int id, final int count) {
        boolean fits = true;
        if (!this.hasCapacity(kind, id, count)) {
            fits = false;
        }
        else {
            switch (kind) {
                case 0:
                case 1: {
                    this.addItems(id, (byte)1, count);
                    break;
                }
                case 2: {
                    this.addPotion(id, count);
                    break;
                }
            }
        }
        return fits;
    }
    
    /**
     * Rebuilds itemList from the kind 1 entries, then equipList, so both lists stay in step with
     * inventory.
     */
    protected final void refreshItemList() {
        if (this.itemList == null) {
            this.itemList = new Vector();
        }
        else {
            this.itemList.removeAllElements();
        }
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            if (entry[0] == 1) {
                this.itemList.addElement(entry);
            }
        }
        this.rebuildEquipList();
    }
    
    /**
     * An evade roll from 0 to 100 at or below stat code 11 avoids the hit and shows a floating 0.
     * A hit gains up to 5 percent. Example: 40 damage with a bonus roll of 3 deals 103*40/100 =
     * 41. Health is stat code 4. At 0 or below it is set to 0, and a game-over message opens with
     * dialogOrigin 1. Damage of 0 or less does nothing.
     */
    public final void takeDamage(final int damage) {
        if (damage > 0) {
            final int roll = unnamed.GameUtil.randomRange(0, 100);
            final int evadeIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, (byte)11);
            if (roll > this.heroes[this.heroIndex].stats[evadeIndex]) {
                final int dealt = (100 + unnamed.GameUtil.randomRange(0, 5)) * damage / 100;
                final int hpIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, (byte)4);
                this.heroes[this.heroIndex].stats[hpIndex] -= dealt;
                if (this.heroes[this.heroIndex].stats[hpIndex] <= 0) {
                    this.heroes[this.heroIndex].stats[hpIndex] = 0;
                    GameLoop.worldScreen.showMessage("游戏结束", 2, 2, null);
                    GameLoop.worldScreen.dialogOrigin = 1;
                }
                else {
                    final FloatingText floatingText = new FloatingText();
                    floatingText.timestamp = System.currentTimeMillis();
                    floatingText.frame = 0;
                    floatingText.amount = -dealt;
                    this.floatTexts.addElement(floatingText);
                }
            }
            else {
                final FloatingText floatingText2 = new FloatingText();
                floatingText2.timestamp = System.currentTimeMillis();
                floatingText2.frame = 0;
                floatingText2.amount = 0;
                this.floatTexts.addElement(floatingText2);
            }
        }
    }
    
    /**
     * Tops up the first non-full stack of potion id, then puts the rest into new stacks of at most
     * nine.
     */
    protected final void addPotion(final int id, int count) {
        int i = 0;
        while (i < this.inventory.size()) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            // Only a stack holding fewer than nine can be topped up, and only the first such
            // stack.
            if (entry[0] == 2 && entry[1] == id && entry[2] < 9) {
                entry[2] += count;
                if (entry[2] > 9) {
                    // The overflow is placed before this stack is capped. While it still holds
                    // more than nine, the recursive call skips it. Example: a stack of 7 plus 12
                    // reaches 19. The 10 extra become a new stack of 1 and one of 9, and this
                    // stack ends at 9.
                    this.addPotion(id, entry[2] - 9);
                    entry[2] = 9;
                }
                this.inventory.setElementAt(entry, i);
                count = 0;
                break;
            }
            ++i;
        }
        if (count > 0) {
            // More than nine left: nine go in this call's new stack and the rest recurse. The
            // recursive stack is appended first.
            if (count > 9) {
                this.addPotion(id, count -= 9);
                count = 9;
            }
            this.inventory.addElement(new short[] { 2, (short)id, (short)count });
        }
    }
    
    /**
     * Removes count of an entry across its stacks in inventory order. Asking for more than is held
     * empties every matching stack without error. The sweep below drops any stack left at zero.
     */
    protected final void removeItem(final int kind, final int id, int count) {
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            if (entry[0] == kind && entry[1] == id) {
                // Example: stacks of 9 and 4 with 11 to remove. The first stack drops to 0 and 2
                // remain to take; the second goes to 2. The sweep below then drops the empty first
                // stack.
                if (count > entry[2]) {
                    count -= entry[2];
                    entry[2] = 0;
                    this.inventory.setElementAt(entry, i);
                }
                else {
                    if (count < entry[2]) {
                        entry[2] -= count;
                        this.inventory.setElementAt(entry, i);
                        break;
                    }
                    // An exact match removes the stack at once and stops.
                    this.inventory.removeElementAt(i);
                    break;
                }
            }
        }
        // Drop emptied stacks
        int j = 0;
        while (j < this.inventory.size()) {
            if (((short[])this.inventory.elementAt(j))[2] <= 0) {
                this.inventory.removeElementAt(j);
            }
            else {
                ++j;
            }
        }
    }
    
    /**
     * Takes count from the first carried unit whose template id and grade both match. Each
     * equipment entry holds count 1, so any count of 1 or more removes that one entry. No match
     * changes nothing.
     */
    protected final void consumeItem(final int templateId, final int grade, int count) {
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            if (entry[0] == 1) {
                final EquipmentData unit = unnamed.GameUtil2.getUnit(entry[1]);
                if (unit.template.id == templateId && unit.grade == grade) {
                    entry[2] -= count;
                    if (entry[2] < 0) {
                        entry[2] = 0;
                    }
                    if (entry[2] != 0) {
                        this.inventory.setElementAt(entry, i);
                        break;
                    }
                    this.inventory.removeElementAt(i);
                    break;
                }
            }
        }
    }
    
    /**
     * op 0 unequips the unit in that slot and drops it from the registry. op 1 creates a unit of
     * template templateId at grade template.type and equips it there. Any other op returns without touching
     * stats.
     */
    protected final void setSlot(final int op, int slot, final int templateId) {
        switch (op) {
            case 0: {
                if (this.heroes[this.heroIndex].units[slot] != null) {
                    unnamed.GameUtil2.removeUnit((short)this.heroes[this.heroIndex].units[slot].uid);
                    this.heroes[this.heroIndex].units[slot] = null;
                    break;
                }
                break;
            }
            case 1: {
                final EquipmentData unit = new EquipmentData((short)templateId);
                unit.grade = unit.template.type;
                unnamed.GameUtil2.activeUnits.addElement(unit);
                this.heroes[this.heroIndex].units[slot] = unit;
                break;
            }
            default: {
                return;
            }
        }
        // Both real ops end with the player idle and the hero's stats recomputed.
        this.doAction(0, 0, -1, true);
        this.heroes[this.heroIndex].computeStats(false);
    }
    
    // The record layout here must match loadState
    protected final void saveTo(final int slot) {
        // Written under "hero" in the given slot through GameUtil.writeRecord; loadState reads the same
        // key through readRecordBytes. Any exception is printed and swallowed.
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.heroIndex);
            dataOutputStream.writeInt(this.money);
            dataOutputStream.writeInt(this.x);
            dataOutputStream.writeInt(this.y);
            dataOutputStream.writeInt(this.facing);
            dataOutputStream.writeShort(this.quickSlots[0]);
            dataOutputStream.writeShort(this.quickSlots[1]);
            dataOutputStream.writeInt(this.maxCombo);
            dataOutputStream.writeInt(this.killCount);
            dataOutputStream.writeInt(this.experience);
            if (this.flying) {
                dataOutputStream.writeByte(1);
            }
            else {
                dataOutputStream.writeByte(0);
            }
            if (this.flyBanned) {
                dataOutputStream.writeByte(1);
            }
            else {
                dataOutputStream.writeByte(0);
            }
            final int size = this.inventory.size();
            dataOutputStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final short[] entry = (short[])this.inventory.elementAt(i);
                for (int j = 0; j < entry.length; ++j) {
                    dataOutputStream.writeShort(entry[j]);
                }
            }
            final int size2 = unnamed.GameUtil2.activeUnits.size();
            dataOutputStream.writeInt(size2);
            for (int k = 0; k < size2; ++k) {
                final EquipmentData equipmentData = (EquipmentData)unnamed.GameUtil2.activeUnits.elementAt(k);
                dataOutputStream.writeShort(equipmentData.uid);
                dataOutputStream.writeShort(equipmentData.template.id);
                dataOutputStream.writeByte(equipmentData.grade);
                for (int l = 0; l < unnamed.GameUtil2.heroStatSlots.length; ++l) {
                    dataOutputStream.writeShort(equipmentData.stats[l]);
                }
            }
            // Each task group writes the count from countTasks and then the ids of tasks in that
            // state, so the count must agree with the ids written.
            dataOutputStream.writeInt(unnamed.GameUtil2.countTasks((byte)2));
            for (int n2 = 0; n2 < unnamed.GameUtil2.tasks.length; ++n2) {
                if (unnamed.GameUtil2.tasks[n2].state == 2) {
                    dataOutputStream.writeShort(unnamed.GameUtil2.tasks[n2].taskId);
                }
            }
            dataOutputStream.writeInt(unnamed.GameUtil2.countTasks((byte)1));
            for (int n3 = 0; n3 < unnamed.GameUtil2.tasks.length; ++n3) {
                if (unnamed.GameUtil2.tasks[n3].state == 1) {
                    dataOutputStream.writeShort(unnamed.GameUtil2.tasks[n3].taskId);
                }
            }
            final int size3 = GameScreen.questTargets.size();
            dataOutputStream.writeByte(size3);
            for (int n4 = 0; n4 < size3; ++n4) {
                final int[] questTarget = (int[])GameScreen.questTargets.elementAt(n4);
                dataOutputStream.writeShort(questTarget[0]);
                dataOutputStream.writeShort(questTarget[1]);
                dataOutputStream.writeShort(questTarget[2]);
                dataOutputStream.writeShort(questTarget[3]);
                dataOutputStream.writeShort(questTarget[4]);
            }
            final int size4 = unnamed.GameUtil2.defeatedBossIds.size();
            dataOutputStream.writeInt(size4);
            for (int n5 = 0; n5 < size4; ++n5) {
                dataOutputStream.writeShort(((Integer)unnamed.GameUtil2.defeatedBossIds.elementAt(n5)).shortValue());
            }
            final int size5 = unnamed.GameUtil2.removedNpcKeys.size();
            dataOutputStream.writeInt(size5);
            for (int n6 = 0; n6 < size5; ++n6) {
                // Each removedNpcKeys string is split back into the two shorts loadState joins with a
                // comma.
                final String[] parts = unnamed.GameUtil.splitString((String)unnamed.GameUtil2.removedNpcKeys.elementAt(n6), ",");
                final int mapId = Integer.parseInt(parts[0]);
                final int npcIndex = Integer.parseInt(parts[1]);
                dataOutputStream.writeShort(mapId);
                dataOutputStream.writeShort(npcIndex);
            }
            final int size6 = GameScreen.tempList.size();
            dataOutputStream.writeByte(size6);
            for (int n7 = 0; n7 < size6; ++n7) {
                dataOutputStream.writeByte(((Integer)GameScreen.tempList.elementAt(n7)).byteValue());
            }
            final int length = this.heroes.length;
            dataOutputStream.writeInt(length);
            for (int n8 = 0; n8 < length; ++n8) {
                dataOutputStream.writeByte(this.heroes[n8].level);
                dataOutputStream.writeInt(this.heroes[n8].progress);
                dataOutputStream.writeInt(this.heroes[n8].skillPoints);
                for (int n9 = 0; n9 < 4; ++n9) {
                    dataOutputStream.writeShort(this.heroes[n8].slots[n9][0]);
                    dataOutputStream.writeShort(this.heroes[n8].slots[n9][1]);
                }
                for (int n10 = 0; n10 < 2; ++n10) {
                    if (this.heroes[n8].buffs[n10] != null) {
                        // The elapsed milliseconds are cast to int before the division. Example:
                        // 30 seconds with 12,500 ms elapsed leaves 30 - 12 = 18.
                        final int secondsLeft = this.heroes[n8].buffSeconds[n10] - (int)(System.currentTimeMillis() - this.heroes[n8].buffStartTimes[n10]) / 1000;
                        // The whole seconds left are saved; a buff with none left is saved as absent.
                        if (secondsLeft > 0) {
                            dataOutputStream.writeByte(1);
                            dataOutputStream.writeShort(this.heroes[n8].buffs[n10].stateId);
                            dataOutputStream.writeInt(secondsLeft);
                        }
                        else {
                            dataOutputStream.writeByte(0);
                        }
                    }
                    else {
                        dataOutputStream.writeByte(0);
                    }
                }
                for (int n12 = 0; n12 < this.heroes[n8].stats.length; ++n12) {
                    dataOutputStream.writeInt(this.heroes[n8].stats[n12]);
                }
                for (int n13 = 0; n13 < this.heroes[n8].units.length; ++n13) {
                    if (this.heroes[n8].units[n13] != null) {
                        dataOutputStream.writeShort(this.heroes[n8].units[n13].uid);
                    }
                    else {
                        dataOutputStream.writeShort(0);
                    }
                }
                for (int n14 = 0; n14 < 8; ++n14) {
                    if (this.heroes[n8].skills[n14] != null) {
                        dataOutputStream.writeShort(this.heroes[n8].skills[n14].skillId);
                    }
                    else {
                        dataOutputStream.writeShort(0);
                    }
                }
            }
            // The bytes are taken before the streams close; closing a byte-array stream does not
            // change them.
            unnamed.GameUtil.writeRecord(byteArrayOutputStream.toByteArray(), "hero", slot);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds one carried entry for an existing unit uid, subject to the 160-entry cap. The unit is
     * not added to activeUnits here.
     */
    protected final boolean addEquipment(final int uid) {
        boolean added = false;
        if (this.hasCapacity(1, uid, 1)) {
            this.inventory.addElement(new short[] { 1, (short)uid, 1 });
            this.refreshItemList();
            added = true;
        }
        return added;
    }
    
    /**
     * Total count of potion id across all its stacks.
     */
    public final int countItem(final int id) {
        int total = 0;
        for (int i = 0; i < this.inventory.size(); ++i) {
            final short[] entry = (short[])this.inventory.elementAt(i);
            if (entry[0] == 2 && entry[1] == id) {
                total += entry[2];
            }
        }
        return total;
    }
    
    // Uses the quick-slot potions once health or inner power drops below half
    private void autoHeal() {
        if (this.quickSlots[0] > 0) {
            final int hpIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, (byte)4);
            // Half of the maximum, rounded down. Example: a maximum of 301 gives 150, so 149
            // triggers a potion and 150 does not.
            final int hpThreshold = this.heroes[this.heroIndex].maxStats[hpIndex] * 50 / 100;
            // A hero at 0 health is not healed, and the check on the second slot is skipped as
            // well.
            if (this.heroes[this.heroIndex].stats[hpIndex] <= 0) {
                return;
            }
            if (this.heroes[this.heroIndex].stats[hpIndex] < hpThreshold) {
                this.itemUseMode = 1;
                // useItem still applies the potion's cooldown, so a heal happens at most once per
                // cooldown even while health stays low.
                this.useItem(this.quickSlots[0]);
            }
        }
        if (this.quickSlots[1] > 0) {
            final int mpIndex = unnamed.GameUtil2.indexOf(unnamed.GameUtil2.heroStatSlots, (byte)6);
            final int mpThreshold = this.heroes[this.heroIndex].maxStats[mpIndex] * 50 / 100;
            if (this.heroes[this.heroIndex].stats[mpIndex] < mpThreshold) {
                this.itemUseMode = 1;
                this.useItem(this.quickSlots[1]);
            }
        }
    }
}
