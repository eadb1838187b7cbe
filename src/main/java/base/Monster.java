/*
 * Models an enemy unit on the map: the constructor reads its record from a binary stream, binds it
 * to an enemy template and copies the template's stats. update() runs once per tick and drives
 * everything else. It skips units far off screen and runs the respawn timer while dead. Otherwise
 * it treats spriteIndex as a state machine covering wander, chase, melee or ranged attack, hit
 * reaction, dying, scripted walks and scripted animations, then moves the unit and processes
 * self-heal, status effects and overlays. Incoming hits pass through applyDamage into loseHp;
 * outgoing damage reaches the player through hitPlayer, called from a melee swing or from flyShot.
 * render draws the sprites that update leaves set, reading the camera and player state held in
 * GameScreen.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import unnamed.FrameSpec;
import unnamed.State;
import unnamed.EnemyData;
import unnamed.Skill;
import unnamed.FloatingText;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.Sprite;

public final class Monster extends MapUnit {
    /**
     * shotDistance is reset to 0 whenever a shot starts or ends. idleTicks paces direction changes
     * in wander. knockback is the move step used during a hit reaction and is set by applyDamage.
     * shotState takes the values documented on flyShot.
     */
    private int
            // Projectile flight state.
            shotDistance,
            idleTicks,
            knockback,
            shotState;
    // Set once a melee swing has dealt its damage.
    private boolean swingHit;
    /**
     * Status flags 4 pins spriteIndex to 0 and skips movement in update; flags 4 or 6 also stop
     * tryAggro from locking on. The status is cleared when it expires or when the unit respawns.
     */
    public State status;
    /**
     * Millisecond timestamp; expiry compares whole elapsed seconds against statusDuration, and the
     * damage ticks count from it too.
     */
    public long statusStartTime;
    /**
     * Number of once-per-second damage ticks already applied for the current status; the next tick
     * is due after (statusTicks + 1) * 1000 ms.
     */
    private int statusTicks;
    /**
     * While false, update wanders instead of chasing; tryAggro sets or clears it, and a surviving
     * hit reaction sets it.
     */
    private boolean chasing;

    /**
     * statusEffect is refetched from the status animations each tick; healEffect blocks a new heal
     * until it finishes; hitEffect is the shared hit sprite assigned by applyDamage.
     */
    private Sprite
            statusEffect,
            // Self-heal effect.
            healEffect,
            // Hit reaction effect.
            hitEffect;
    /**
     * Both hold System.currentTimeMillis values; lastAttackTime is reset to 0 when a status
     * expires, which lifts the one-second attack pause at once.
     */
    private long
            // Death timer used for the respawn delay.
            deathTime,
            // Timestamp of the last finished attack.
            lastAttackTime;
    /**
     * Measured in whole seconds; a value of 0 or less keeps the status until something else clears
     * it.
     */
    public int statusDuration;
    private int respawnTime;            // seconds before respawn
    private int wanderRange;             // wander radius around the spawn point
    private int spawnX, spawnY;             // spawn point

    // Monster template.
    public EnemyData template;
    /**
     * Only the slot found by looking up byte 4 in enemyStatSlots (hpIdx below) is changed in this
     * class; respawn restores it from template.stats.
     */
    public int[] currentStats;          // current stats, indexed like template.stats
    /**
     * Phase 1 is set by endHitReaction and phase 2 when the death animation finishes; respawn
     * returns it to 0.
     */
    public int phase;                   // 0 = alive, 1 = dying, 2 = dead
    /**
     * Set true only when update gets past the off-screen and dead checks; render draws nothing
     * while it is false.
     */
    public boolean active;

    /**
     * The reads must stay in this order, because the stream is a packed record: short id, short
     * respawn seconds, byte wander range, the script block, short x, short y, then one more byte.
     */
    public Monster(DataInputStream in) throws IOException {
        id = in.readShort();
        respawnTime = in.readShort();
        wanderRange = in.readByte();
        readScripts(in);
        x = in.readShort();
        y = in.readShort();
        // This byte is read and discarded so that the stream position ends after the whole record.
        in.readByte();
        spawnX = x;
        spawnY = y;
        facing = -1;

        // Attach to monster template definition.
        template = GameUtil2.getEnemy((short) id, true);

        // Copy current stats from template into local state.
        int statCount = GameUtil2.enemyStatSlots.length;
        // The array size follows enemyStatSlots, and every lookup uses GameUtil2.indexOf on that
        // same table, so the indexes line up with template.stats.
        currentStats = new int[statCount];
        for (int j = 0; j < statCount; j++) {
            // The values go into a fresh array, so damage and healing change only this unit, and
            // template.stats remains the maximum that respawn and healing use.
            currentStats[j] = template.stats[j];
        }

        floatTexts = new Vector<>();

        phase = 0;
        active = false;
        awake = true;
        // State 1 ("ready") sends the first update straight into the aggro or wander logic.
        spriteIndex = 1;
        facing = GameUtil.randomRange(0, 3);
        // This loads the frame set for the ready state with the random facing just chosen, looping
        // (-1) and forced.
        refreshFrames(-1, true);
    }

    // Wanders around the spawn point; returns the step size to move by.
    private int wander() {
        // The returned value is the move step update passes to moveInDirection: 1 while
        // wanderRange is positive, and 0 when wanderRange is 0 or less or there is no template, so
        // the unit stands still.
        int nextFrameSet = 1;
        if (template != null) {
            int dX = Math.abs(x - spawnX);
            int dY = Math.abs(y - spawnY);

            if (wanderRange > 0) {
                // The box is a square of side 2*wanderRange-1 around the spawn point, checked per
                // axis, not a circle.
                if ((dX < wanderRange) && (dY < wanderRange)) {
                    // The counter restarts at 0 and is then incremented to 1 below, so after a
                    // turn the next turn comes 49 ticks later. Example: wanderRange 3 keeps dX and
                    // dY in 0..2 before the unit heads home.
                    if (idleTicks >= 50) { // Trigger a direction change.
                        facing = GameUtil.randomRange(0, 3);
                        idleTicks = 0;
                        setFrameSet(template.frameSets, -1, true);
                    }
                    idleTicks++;
                    return nextFrameSet;
                }
                // Outside the box it turns to the spawn point and walks back.
                facing = getApproachDirs(spawnX, spawnY)[0];
                spriteIndex = 1;
                idleTicks = 0;
                setFrameSet(template.frameSets, -1, true);
                return nextFrameSet;
            }
            // With no wander range the unit stays in the ready state, showing its frame set but
            // not moving.
            idleTicks = 0;
            spriteIndex = 1;
            setFrameSet(template.frameSets, -1, true);
        }
        return 0;
    }

    /**
     * Returns false without changing chasing when there is no template or the status's
     * move style is 4 or 6. Otherwise it locks on when the player is within template.sightRange on
     * both axes.
     */
    private boolean tryAggro() {
        // The result only tells whether the check ran; update ignores it and reads chasing
        // instead.
        if (
                (template == null)
                        ||
                        ((this.status != null) && ((this.status.flags == 6) || (this.status.flags == 4)))
        ) {
            return false;
        }

        // Range check based on template.sightRange.
        int nX = x - GameScreen.player.x;
        int nY = y - GameScreen.player.y;
        if ((Math.abs(nX) <= template.sightRange) && (Math.abs(nY) <= template.sightRange)) {
            // Turning toward the player here is why update calls tryAggro again before each chase
            // step, even when the unit is already chasing.
            chooseDirection(GameScreen.player.x, GameScreen.player.y, GameScreen.player);
            chasing = true;
            spriteIndex = 1;
        } else {
            // Leaving sight range drops the chase, and update then falls back to wander on the
            // same call path.
            chasing = false;
        }
        return true;
    }

    /**
     * The hp lookup uses byte 4 in enemyStatSlots, the same slot that respawn, endHitReaction and
     * self-heal use.
     */
    private void loseHp(int amount) {
        int hpIdx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 4);
        // Returning at 0 means a kill is counted once, even if later hits or damage ticks arrive
        // before the death animation ends.
        if (currentStats[hpIdx] <= 0) {
            return;
        }
        // Only a living unit (phase 0) takes damage or shows a number; hits during the dying phase
        // are ignored.
        switch (this.phase) {
            case 0:
                currentStats[hpIdx] -= amount;
                // HP is clamped at 0 on the killing blow, and both kill counters are bumped only
                // on this transition. endHitReaction later sees 0 and starts the death sequence.
                if (currentStats[hpIdx] <= 0) {
                    currentStats[hpIdx] = 0;
                    GameScreen.player.killCount++;
                    countKill(this.template.id);
                }
                FloatingText floatingNumber = new FloatingText();
                floatingNumber.timestamp = System.currentTimeMillis();
                floatingNumber.frame = 0;
                // The number is stored negated for display, and the critical look comes from the
                // player's current critical flag.
                floatingNumber.amount = -amount;
                floatingNumber.active = GameScreen.player.critical;
                this.floatTexts.addElement(floatingNumber);
                break;
            default:
                break;
        }
    }

    // Deals this monster's attack damage to the player.
    private void hitPlayer() {
        // Base template values are used here, not currentStats, so nothing that changes this
        // unit's current stats affects its attack.
        int attack0Idx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 0);
        int attack2Idx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 2);
        int attack0 = this.template.stats[attack0Idx];
        int attack2 = this.template.stats[attack2Idx];
        int defence1 = GameScreen.player.getStat((byte) 1);
        int defence3 = GameScreen.player.getStat((byte) 3);
        // A defence of 0 is raised to a divisor of 1, so a player with no defence takes the full
        // ratio instead of causing a division by zero.
        int divisor3 = defence3;
        if (defence3 == 0) divisor3++;
        int divisor1 = defence1;
        if (defence1 == 0) divisor1++;
        // Damage sums two ratios: template stat at index 0 over the player's stat 1, and template
        // stat at index 2 over stat 3, each times 100 then divided by 5. Example: attack0 30,
        // defence1 20 gives 30*100/20/5 = 30; attack2 10, defence3 50 gives 10*100/50/5 = 4;
        // total 34.
        int damageBase = (((attack0 * 100) / divisor1) / 5);
        int totalDamage = (((attack2 * 100) / divisor3) / 5) + damageBase;
        int finalDamage = totalDamage;
        // Each landed attack always deals at least 1 damage.
        if (totalDamage <= 0) finalDamage = 1;

        GameScreen.player.takeDamage(finalDamage);
    }

    /**
     * Called when the hit animation ends, or at once when there is no hit sprite.
     */
    private void endHitReaction() {
        int hpIdx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 4);
        // A survivor goes back to ready and starts chasing whoever hit it, even if it was only
        // wandering before.
        if (this.currentStats[hpIdx] > 0) {
            this.spriteIndex = 1;
            this.chasing = true;
            return;
        }
        this.spriteIndex = 11;
        this.phase = 1;
        // The death animation, state 11, plays once (loop count 1) with the facing left unchanged
        // (-1). The case 11 branch of update waits for it to finish.
        setFrameSetAt(this.template.frameSets, 1, true, 11, -1);
    }

    // Moves the projectile toward the player: 0 = flying, 1 = hit, 2 = out of range.
    private void flyShot() {
        if (shotState == 0) {
            World target = GameScreen.player;
            int dX = target.x - this.shadowX;
            int dY = target.y - this.shadowY;
            // Each step moves 5 px along the normalized direction, truncated by integer division.
            // Example: dX 30 and dY 40 give a distance of 50 and a step of (3, 4).
            int distance = (int) GameUtil.sqrt((dX * dX) + (dY * dY));
            // Being within 5 px counts as a hit before moving, which also keeps the division below
            // from using a zero distance.
            if (distance <= 5) {
                shotState = 1;
            } else {
                this.shadowX += (dX * 5) / distance;
                this.shadowY += (dY * 5) / distance;
                // shotDistance counts pixels flown, so shootRange caps the projectile's travel
                // distance rather than its time.
                this.shotDistance += 5;
                if (MapUnit.intersects(target, shadow, this.shadowX, this.shadowY, false)) {
                    shotState = 1;
                } else {
                    // Example: with shootRange 100, the check that raises shotDistance to 105 ends
                    // the shot as out of range (state 2) unless it hits first.
                    shotState = this.shotDistance > this.template.shootRange ? 2 : 0;
                }
            }
        }

        // Finish.
        switch (shotState) {
            case 0:
                // The flight animation keeps looping while the shot is in the air.
                this.shadow.play(-1);
                return;
            case 1:
            case 2:
                // Until the sprite finishes, it is passed through applyEffect with state 13 from
                // the current hero's frame sets, and the method returns. Damage and cleanup wait
                // for that animation to end.
                if (this.shadow == null || !this.shadow.isFinished()) {
                    this.shadow = GameUtil2.applyEffect(GameScreen.player.heroes[GameScreen.player.heroIndex].frameSets, this.shadow, 1, true, 13, -1);
                    return;
                }
                if (shotState == 1) {
                    // Only a hit (state 1) damages the player; a shot that runs out of range just
                    // ends.
                    hitPlayer();
                }
                // A hit reaction (9) or dying (11) that started during the flight must not be
                // overwritten by the ready state.
                if (this.spriteIndex != 9 && this.spriteIndex != 11) {
                    this.spriteIndex = 1;
                }
                this.hitEffect = null;
                // This stamp starts the one-second pause that update enforces before the next
                // attack.
                this.lastAttackTime = System.currentTimeMillis();
                this.shadow = null;
                this.shadowX = 0;
                this.shadowY = 0;
                this.shotDistance = 0;
                // Clearing the shot fields lets the next case 2 tick create a new projectile from
                // the monster's position.
                this.shotState = 0;
                return;
            default:
                return;
        }
    }

    @Override
    public final void update() {
        this.active = true;
        int screenX = this.x - GameScreen.worldView.cameraX;
        int screenY = this.y - GameScreen.worldView.cameraY;
        // Only monsters near the visible screen are updated.
        if (screenX < -48 || screenY < -48 || screenX > GameConfig.screenWidth + 48 || screenY > GameConfig.screenHeight + 48 || (this.template == null)) {
            this.bounds = null;
            this.shadow = null;
            this.overlay = null;
            this.hitBox = null;
            this.active = false;
            return;
        }
        // ---- Phase 2: Dead — waiting for respawn ----
        if (this.phase == 2) {
            this.bounds = null;
            this.shadow = null;
            this.overlay = null;
            this.hitBox = null;
            // Elapsed time is wall-clock and truncated to whole seconds. Time spent off screen
            // still counts, but the check itself runs only while the unit is near the screen.
            if (((int) ((System.currentTimeMillis() - this.deathTime) / 1000L)) >= this.respawnTime) { // Respawn Timer
                // Regen.
                int hpIdx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 4);
                // Only the hp slot is refilled, since it is the only stat this class changes.
                this.currentStats[hpIdx] = this.template.stats[hpIdx];
                // Reset spawn state.
                this.x = this.spawnX;
                this.y = this.spawnY;
                this.phase = 0;
                this.deathTime = 0;
                this.chasing = false;
                this.overlay = null;
                this.status = null;
                this.statusDuration = 0;
                this.statusStartTime = 0;
                this.spriteIndex = 1;
                // Randomize facing direction.
                this.facing = GameUtil.randomRange(0, 3);
                // The frames are reloaded for state 1 at the new random facing, at the spawn
                // point.
                refreshFrames(-1, true);
            }
            // If the timer has not expired the unit stays hidden; after a respawn, normal logic
            // runs in this same call.
            if (this.phase == 2) {
                this.active = false;
                return;
            }
        }

        // Logic runs on each tick while the unit is not dormant, the screen is enabled and no loading is in
        // progress. Otherwise the projectile is dropped.
        if (!this.dormant && GameScreen2.transitionDone && GameLoop.worldScreen.loadProgress <= 0) {
            int loops;
            int moveStep;
            // Every path must assign both loops and moveStep before the code after this block.
            // Break decided keeps the values just set; break fallback uses the defaults below (-1
            // loops, step 1).
            decided:
            {
                fallback:
                {
                    // spriteIndex is the state: 0 idle, 1 ready, 2 attacking, 9 hit reaction, 11
                    // dying, 90 walking to a tile. Any other value is a scripted animation.
                    switch (this.spriteIndex) {
                        case 0:
                            // An idle unit that is awake falls through to the chase and wander
                            // logic like state 1; only a sleeping idle unit stands still.
                            if (!this.awake) {
                                loops = -1;
                                moveStep = 0;
                                break decided;
                            }
                            break;
                        case 1:
                            break;
                        // Attacking.
                        case 2:
                            // A ranged unit creates its projectile at its own position on the
                            // first attack tick, using state 12 of its own frame sets. flyShot
                            // moves it on later ticks.
                            if (this.template.shootRange > 0) {
                                if (this.shadow == null) {
                                    this.shadowX = this.x;
                                    this.shadowY = this.y;
                                    this.shotDistance = 0;
                                    this.shotState = 0;
                                    this.shadow = GameUtil2.applyEffect(this.template.frameSets, this.shadow, -1, true, 12, -1);
                                } else {
                                    flyShot();
                                }
                            } else if (this.bounds != null && this.bounds.isFinished()) {
                                this.spriteIndex = 1;
                                this.lastAttackTime = System.currentTimeMillis();
                                this.swingHit = false;
                            } else if (!this.swingHit && MapUnit.intersects(GameScreen.player, this.bounds, this.x, this.y, true)) {
                                hitPlayer();
                                this.swingHit = true;
                            }
                            // The attack animation plays once, and the unit does not move while
                            // attacking.
                            loops = 1;
                            moveStep = 0;
                            break decided;
                        // Hit reaction.
                        case 9:
                            // During a hit reaction the monster is pushed by knockback, which
                            // applyDamage sets to 0 in auto demo.
                            moveStep = this.knockback;
                            if (this.hitEffect != null) {
                                if (this.hitEffect.isFinished()) {
                                    endHitReaction();
                                    this.hitEffect = null;
                                } else {
                                    this.hitEffect.play(1);
                                }
                            } else {
                                endHitReaction();
                            }
                            // A projectile already in flight keeps moving and can still land while
                            // the shooter is reeling.
                            if (this.template.shootRange > 0 && this.shadow != null) {
                                flyShot();
                            }
                            loops = 1;
                            break decided;
                        // Dying: once the death animation ends, drop loot.
                        case 11:
                            // Nothing happens until the death animation set by endHitReaction
                            // finishes. Then the unit enters phase 2 and deathTime starts the
                            // respawn timer.
                            if (this.bounds != null && this.bounds.isFinished()) {
                                this.deathTime = System.currentTimeMillis();
                                this.phase = 2;
                                this.floatTexts.removeAllElements();
                                this.bounds = null;
                                this.overlay = null;
                                this.shadow = null;
                                this.hitBox = null;

                                // Drop entries with chance type 0 are experience and are paid out at
                                // once. Any other entry leaves a loot bag carrying the whole
                                // template.
                                int dropCount = this.template.rewardKinds.length;
                                int expDrops = 0;
                                for (int i = 0; i < dropCount; i++) {
                                    switch (this.template.rewardKinds[i]) {
                                        case 0:
                                            GameScreen.player.gainExp(this.template.rewardAmounts[i]);
                                            expDrops++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // No bag is spawned when every entry was experience.
                                if (dropCount > expDrops) {
                                    // The bag sits where the unit died and holds the template, not
                                    // the single non-experience entries. refreshPending is raised
                                    // after it is added.
                                    LootBag loot = new LootBag();
                                    loot.sprite = GameUtil2.getSprite((short) 765, true);
                                    loot.dropTable = this.template;
                                    loot.startTime = System.currentTimeMillis();
                                    loot.x = this.x;
                                    loot.y = this.y;
                                    GameScreen.lootBags.addElement(loot);
                                    GameScreen.refreshPending = true;
                                }
                            }
                            loops = 1;
                            moveStep = 0;
                            break decided;
                        // Walking to a target tile.
                        case 90:
                            // The walk uses state 1 frames at the facing given to walkTo and moves
                            // by the template's moveRange each tick.
                            setFrameSetAt(this.template.frameSets, -1, false, 1, this.facing);
                            moveInDirection(true, 1, false, this.template.moveRange);
                            // On arrival the unit goes idle; otherwise it falls out to the
                            // defaults below.
                            if (arriveAtTarget()) {
                                this.spriteIndex = 0;
                                loops = -1;
                                moveStep = 1;
                                break decided;
                            }
                            break fallback;
                        default:
                            if (this.bounds != null && this.bounds.isFinished()) {
                                // Scripted animations end by switching to nextAction when it is in
                                // 0..1000. Any other value marks the unit finished.
                                if ((this.nextAction >= 0) && (this.nextAction <= 1000)) {
                                    this.spriteIndex = this.nextAction;
                                    setFrameSet(this.template.frameSets, -1, true);
                                } else {
                                    // A dormant unit fails the logic check on later ticks and is
                                    // skipped by render.
                                    this.dormant = true;
                                }
                                loops = -1;
                                moveStep = 1;
                                break decided;
                            }
                            // The scripted animation is reapplied each tick with the loop count
                            // stored by playAction.
                            setFrameSet(this.template.frameSets, this.actionLoops, true);
                            break fallback;
                    }
                    // While the player is dormant there is no chase; a living unit only wanders.
                    if (!GameScreen.player.dormant) {
                        if (!this.chasing) {
                            tryAggro();
                        }
                        if (!this.chasing) {
                            moveStep = wander();
                            loops = -1;
                            break decided;
                        }
                        int moveSpeed = this.template.moveRange;
                        // Wait a second after the last attack.
                        if (System.currentTimeMillis() - this.lastAttackTime > 1000L) {
                            if (this.template.shootRange <= 0) {
                                // A melee unit within the touch range of 18 faces the player and
                                // starts a swing (state 2) on this tick.
                                if (isTouching(GameScreen.player, 18, true)) {
                                    this.facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
                                    this.spriteIndex = 2;
                                    moveStep = moveSpeed;
                                    loops = 1;
                                    break decided;
                                }
                                // Out of reach, tryAggro turns the unit toward the player (or ends
                                // the chase), and then it steps forward by moveRange.
                                tryAggro();
                                moveStep = moveSpeed;
                                loops = -1;
                                break decided;
                            }
                            // getDistanceBand returns 0 = far, so approach; 2 = too
                            // near, so back off with a negative step. Anything else fires.
                            switch (getDistanceBand(GameScreen.player, this.template.shootRange)) {
                                case 0:
                                    tryAggro();
                                    moveStep = moveSpeed;
                                    loops = -1;
                                    break;
                                case 2:
                                    moveStep = -moveSpeed;
                                    loops = -1;
                                    break;
                                default:
                                    this.facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
                                    this.spriteIndex = 2;
                                    loops = 1;
                                    moveStep = 0;
                                    break;
                            }
                            break decided;
                        }
                        loops = -1;
                        moveStep = 0;
                        break decided;
                    }
                    // A unit that is not alive reaches the fallback defaults instead.
                    if (this.phase == 0) {
                        moveStep = wander();
                        loops = -1;
                        break decided;
                    }
                }
                loops = -1;
                moveStep = 1;
            }

            if (this.phase != 2) {
                // This status freezes the unit: the state becomes 0, and neither frames nor
                // position are updated while it lasts.
                if (this.status != null && this.status.flags == 4) {
                    this.spriteIndex = 0;
                } else {
                    // loops -1 loops the frame set and 1 plays it once; a negative moveStep walks
                    // the unit backwards.
                    setFrameSet(this.template.frameSets, loops, true);
                    moveInDirection(true, 1, false, moveStep);
                }
            }

            // Self-heal when the stat drops below the template threshold.
            if (this.template.healThreshold > 0 && this.template.skills != null && this.template.skills.length > 0) {
                // No new heal is tried while the heal animation plays; it advances one frame per
                // tick.
                if (this.healEffect != null) {
                    if (this.healEffect.isFinished()) {
                        this.healEffect = null;
                    } else {
                        this.healEffect.nextFrame();
                    }
                } else {
                    int hpIdx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 4);
                    int maxHp = this.template.stats[hpIdx];
                    // Healing triggers below healThreshold percent of max. Example: healThreshold 30,
                    // max 200 heals below 60.
                    if (this.currentStats[hpIdx] < ((this.template.healThreshold * maxHp) / 100)) {
                        int skillCount = this.template.skills.length;
                        // Only the first skill of kind 1 is used. While its cooldown is positive,
                        // it drops by one on each tick the unit stays below the threshold, so the
                        // cooldown counts ticks, not seconds.
                        for (int i = 0; i < skillCount; i++) {
                            Skill skill = this.template.skills[i];
                            if (skill.kind == 1) {
                                if (skill.cooldown > 0) {
                                    skill.cooldown--;
                                    break;
                                }
                                // The heal animation comes from the first effect entry, and the
                                // cooldown restarts from the first amount entry.
                                this.healEffect = skill.effects[0].effect;
                                this.healEffect.play(2);
                                skill.cooldown = skill.amounts[0];
                                // Apply stat restoration from skill data.
                                switch (skill.conditions[0].kind) {
                                    case 0:
                                        this.currentStats[hpIdx] += skill.conditions[0].amount;
                                        break;
                                    case 1:
                                        // Kind 1 heals a percentage of max. Example: amount 25
                                        // with max 200 heals 50; kind 0 adds the amount as it is.
                                        this.currentStats[hpIdx] += (skill.conditions[0].amount * this.template.stats[hpIdx]) / 100;
                                        break;
                                    default:
                                        break;
                                }
                                // Healing never raises HP above the template maximum.
                                if (this.currentStats[hpIdx] > maxHp) {
                                    this.currentStats[hpIdx] = maxHp;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (this.status != null) {
                long currentTimeMillis = System.currentTimeMillis();
                // A duration of 0 or less never expires the status.
                if ((currentTimeMillis - this.statusStartTime) / 1000L > this.statusDuration && this.statusDuration > 0) {
                    this.status = null;
                    this.statusEffect = null;
                    this.lastAttackTime = 0L;
                    this.statusDuration = 0;
                    this.statusTicks = 0;
                } else {
                    // The effect is looked up afresh on every tick, so statusEffect follows the
                    // status's current animations.
                    FrameSpec entry = GameUtil2.findEffect(this.status.animations, (byte) 15, (byte) -1);
                    if (entry != null) {
                        this.statusEffect = entry.effect;
                        this.statusEffect.play(-1);
                    }
                    // Damage over time, once per second.
                    if (this.status.type == 0 && this.status.kind == 0 && currentTimeMillis - this.statusStartTime > (this.statusTicks + 1) * 1000) {
                        this.statusTicks++;
                        int statIdx = GameUtil2.indexOf(GameUtil2.allStatSlots, (byte) 4);
                        // loseHp ignores the damage once the unit is no longer in phase 0.
                        loseHp(this.status.values[statIdx]);
                    }
                }
            }

            // The overlay advances one frame per tick and is dropped as soon as it finishes.
            if (this.overlay != null && !this.overlay.isFinished()) {
                this.overlay.nextFrame();
            } else {
                this.overlay = null;
            }
            if (this.hitBox != null) {
                // The hitBox is kept only while the player's hero index is 1; render checks the
                // same condition.
                if (GameScreen.player.heroIndex != 1) {
                    this.hitBox = null;
                } else {
                    this.hitBox.play(-1);
                }
            }
            if (this.cameraFollows) {
                // When this unit carries the camera, the view follows its position and facing
                // every logic tick.
                GameScreen.worldView.trackPosition(this.x, this.y, this.facing);
            }
        } else {
            this.shadow = null;
        }
        // Scripts run on every tick that passes the off-screen and dead checks, even when monster
        // logic is paused.
        updateScripts();
    }

    @Override
    protected final void playAction(int spriteIndex, int facing, int loopCount, int nextAction) {
        // The default branch of update later reads actionLoops and nextAction to finish this
        // animation.
        this.spriteIndex = spriteIndex;
        this.facing = facing;
        // Non-positive modes are normalized to -1, which means looping.
        if (loopCount <= 0) {
            loopCount = -1;
        }
        this.actionLoops = loopCount;
        setFrameSet(this.template.frameSets, loopCount, true);
        this.nextAction = nextAction;
    }

    @Override
    protected final void walkTo(int targetPxX, int targetPxY, int facing, Sequence waitingScript, boolean owner) {
        this.waitingScript = waitingScript;
        // The starting tile is stored in fallbackSteps and pathCounter before the target is set.
        this.fallbackSteps = getTileX();
        this.pathCounter = getTileY();
        // Pixel targets become tile indexes by integer division. Example: tileSize 16 and a target
        // of 100 px give tile 6.
        this.targetX = targetPxX / GameScreen.worldView.tileSize;
        this.targetY = targetPxY / GameScreen.worldView.tileSize;
        this.facing = facing;
        // State 90 makes update walk the unit each tick until arriveAtTarget reports arrival.
        this.spriteIndex = 90; // walk-to-target state
        setFrameSetAt(this.template.frameSets, -1, true, 1, this.facing);
        this.releasesScript = owner;
    }

    @Override
    protected final void refreshFrames(int loops, boolean force) {
        // Reloads the frames for the current state and facing, so callers must set both first.
        setFrameSetAt(this.template.frameSets, loops, force, this.spriteIndex, this.facing);
    }

    @Override
    public final void render(com.device.ui.lcd.Graphics graphics) {
        if (this.dormant || !this.active || (this.phase == 2)
                || (this.template == null)) {
            return;
        }
        int screenX = this.x - GameScreen.worldView.cameraX;
        int screenY = this.y - GameScreen.worldView.cameraY;
        // Floating numbers are drawn before the sprites, so the body and effects cover them.
        drawFloatTexts(graphics, screenX, screenY, 0);
        // The hitBox is drawn only for hero index 1 while the player is not dormant.
        if (this.hitBox != null && GameScreen.player.heroIndex == 1 && !GameScreen.player.dormant) {
            this.hitBox.draw(graphics, screenX, screenY);
        }
        // Facing direction 0 draws the projectile beneath the body.
        if (this.facing == 0) {
            if (this.shadow != null && this.phase == 0) {
                this.shadow.draw(graphics, this.shadowX - GameScreen.worldView.cameraX, this.shadowY - GameScreen.worldView.cameraY);
            }
            if (this.bounds != null) {
                // The body sprite is forced to the unit's own frame index before drawing, so
                // animation timing comes from the unit.
                this.bounds.frameIndex = this.frameIndex;
                this.bounds.draw(graphics, screenX, screenY);
            }
            if (this.healEffect != null) {
                this.healEffect.draw(graphics, screenX, screenY);
            }
        } else {
            // For any other facing, the projectile is drawn after the body, on top of it.
            if (this.bounds != null) {
                this.bounds.frameIndex = this.frameIndex;
                this.bounds.draw(graphics, screenX, screenY);
            }
            if (this.healEffect != null) {
                this.healEffect.draw(graphics, screenX, screenY);
            }
            if (this.shadow != null && this.phase == 0) {
                this.shadow.draw(graphics, this.shadowX - GameScreen.worldView.cameraX, this.shadowY - GameScreen.worldView.cameraY);
            }
        }


        // Status and hit effects are drawn after the body and projectile, on top of both.
        if (this.statusEffect != null) {
            this.statusEffect.draw(graphics, screenX, screenY);
        }
        if (this.hitEffect != null) {
            this.hitEffect.draw(graphics, screenX, screenY);
        }

        // The overlay sprite is drawn above the monster.
        if (this.overlay != null) {
            this.overlay.draw(graphics, screenX, screenY - 35);
        }
    }

    @Override
    protected final void clearSprite() {

        // Release the template.
        if (this.template != null) {
            // Once the template is null, update and render return early, so the unit stops acting
            // and drawing.
            this.template.unload();
            this.template = null;
        }
    }

    // Applies an incoming hit; some hits miss and only show a zero.
    public final void applyDamage(int amount, int state, int pause, int attackerDir) {
        // A non-positive amount is ignored entirely, with no miss text.
        if (amount > 0) {
            // Rolls of 20 or less from randomRange(0, 100) are misses.
            if (GameUtil.randomRange(0, 100) > 20) {
                if (attackerDir != -1) {
                    // The unit turns to the mirror of the attacker's direction; -1 leaves the
                    // facing unchanged.
                    this.facing = GameUtil.mirrorDirection(attackerDir);
                }
                // The caller's state becomes the unit's state, and state 9 runs the hit reaction
                // in update.
                this.spriteIndex = state;
                if (!GameScreen.demoMode) {
                    // In demo mode the knockback is 0, so the reaction happens in place.
                    this.knockback = pause;
                } else {
                    this.knockback = 0;
                }
                // The damage is scaled to 100–105% and truncated. Example: amount 40 and a roll of
                // 3 give 103 * 40 / 100 = 41.
                int damage = ((GameUtil.randomRange(0, 5) + 100) * amount) / 100;
                loseHp(damage);
                Sprite sprite = GameUtil2.hitSprites[0];
                // This is the shared first entry of hitSprites, restarted to play once; case 9 in
                // update waits for it to finish.
                this.hitEffect = sprite;
                sprite.play(1);
            } else {
                FloatingText missText = new FloatingText();
                missText.timestamp = System.currentTimeMillis();
                missText.frame = 0;
                // A miss shows a zero number and never reaches loseHp.
                missText.amount = 0;
                this.floatTexts.addElement(missText);
            }
        }
    }

    @Override
    protected final void removeFromWorld() {
        // This only removes the unit from the GameScreen.enemies list.
        GameScreen.enemies.removeElement(this);
    }
}
