package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import unnamed.FrameSpec;
import unnamed.State;
import unnamed.DropTable;
import unnamed.Skill;
import unnamed.FloatingText;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.Sprite;

public final class Monster extends MapUnit {
    private int
            // Projectile flight state.
            chaseTicks,
            idleTicks,
            pauseTime,
            chaseResult;
    // Set once a melee swing has dealt its damage.
    private boolean collected;
    public State companion;
    public long companionStartTime;
    private int companionTicks;
    private boolean reachedTarget;

    private Sprite
            companionEffect,
            // Self-heal effect.
            pendingEffect,
            // Hit reaction effect.
            actionEffect;
    private long
            // Death timer used for the respawn delay.
            demolishStartTime,
            // Timestamp of the last finished attack.
            lastMoveTime;
    public int companionDuration;
    private int respawnTime;            // seconds before respawn
    private int aggroRange;             // wander radius around the spawn point
    private int minX, minY;             // spawn point

    // Monster template.
    public DropTable template;
    public int[] currentStats;          // current stats, indexed like template.stats
    public int phase;                   // 0 = alive, 1 = dying, 2 = dead
    public boolean active;

    public Monster(DataInputStream in) throws IOException {
        altitude = in.readShort();
        respawnTime = in.readShort();
        aggroRange = in.readByte();
        readResources(in);
        x = in.readShort();
        y = in.readShort();
        in.readByte();
        minX = x;
        minY = y;
        facing = -1;

        // Attach to monster template definition.
        template = GameUtil2.getEnemy((short) altitude, true);

        // Copy current stats from template into local state.
        int statCount = GameUtil2.fightSlotsB.length;
        currentStats = new int[statCount];
        int ti = 0;
        for (int j = 0; j < statCount; j++) {
            currentStats[ti++] = template.stats[j];
        }

        floatTexts = new Vector<>();

        phase = 0;
        active = false;
        selected = true;
        spriteIndex = 1;
        facing = GameUtil.randomRange(0, 3);
        setActive(-1, true);
    }

    // Wanders around the spawn point; returns the step size to move by.
    private int checkLeash() {
        int nextFrameSet = 1;
        if (template != null) {
            int dX = Math.abs(x - minX);
            int dY = Math.abs(y - minY);

            if (aggroRange > 0) {
                // The box is a square of side 2*aggroRange-1 around the spawn point, checked per
                // axis, not a circle.
                if ((dX < aggroRange) && (dY < aggroRange)) {
                    // About every 50 ticks of wandering a new random facing from 0 to 3 is picked.
                    if (idleTicks >= 50) { // Trigger a direction change.
                        facing = GameUtil.randomRange(0, 3);
                        idleTicks = 0;
                        setFrameSet(template.frameSets, -1, true);
                    }
                    idleTicks++;
                    return nextFrameSet;
                }
                // Outside the box it turns to the spawn point and walks back.
                facing = getApproachDirs(minX, minY)[0];
                spriteIndex = 1;
                idleTicks = 0;
                setFrameSet(template.frameSets, -1, true);
                return nextFrameSet;
            }
            idleTicks = 0;
            spriteIndex = 1;
            setFrameSet(template.frameSets, -1, true);
        }
        return 0;
    }

    /**
     * Returns false without changing reachedTarget when there is no template or the companion's
     * move style is 4 or 6. Otherwise it locks on when the player is within template.sightRange on
     * both axes.
     */
    private boolean tryAggro() {
        if (
                (template == null)
                        ||
                        ((this.companion != null) && ((this.companion.flags == 6) || (this.companion.flags == 4)))
        ) {
            return false;
        }

        // Range check based on template.sightRange.
        int nX = x - GameScreen.player.x;
        int nY = y - GameScreen.player.y;
        if ((Math.abs(nX) <= template.sightRange) && (Math.abs(nY) <= template.sightRange)) {
            chooseDirection(GameScreen.player.x, GameScreen.player.y, GameScreen.player);
            reachedTarget = true;
            spriteIndex = 1;
        } else {
            reachedTarget = false;
        }
        return true;
    }

    private void drainStat(int amount) {
        int strIdx = GameUtil2.indexOf(GameUtil2.fightSlotsB, (byte) 4);
        // A monster already at 0 takes no further drain, so kill count and exp are awarded only
        // once.
        if (currentStats[strIdx] <= 0) {
            return;
        }
        switch (this.phase) {
            case 0:
                currentStats[strIdx] -= amount;
                if (currentStats[strIdx] <= 0) {
                    currentStats[strIdx] = 0;
                    // The kill is credited when the stat reaches 0, before the death animation
                    // plays.
                    GameScreen.player.killCount++;
                    applyBonus(this.template.id);
                }
                FloatingText floatingNumber = new FloatingText();
                floatingNumber.timestamp = System.currentTimeMillis();
                floatingNumber.frame = 0;
                // The floating number shows the amount requested, not the amount actually removed
                // after clamping to 0.
                floatingNumber.amount = -amount;
                floatingNumber.active = GameScreen.player.critical;
                this.floatTexts.addElement(floatingNumber);
                break;
            default:
                break;
        }
    }

    // Deals this monster's attack damage to the player.
    private void awardPlayer() {
        int atkIdx = GameUtil2.indexOf(GameUtil2.fightSlotsB, (byte) 0);
        int defIdx = GameUtil2.indexOf(GameUtil2.fightSlotsB, (byte) 2);
        int atkWeight = this.template.stats[atkIdx];
        int defWeight = this.template.stats[defIdx];
        int playerDef = GameScreen.player.getStat((byte) 1);
        int playerAtk = GameScreen.player.getStat((byte) 3);
        int hitChance = playerAtk;
        // A player stat of 0 is raised to 1 so the divisions below never divide by zero.
        if (playerAtk == 0) hitChance++;
        int defDivisor = playerDef;
        if (playerDef == 0) defDivisor++;
        // Damage sums two ratios: template stat at index 0 over the player's stat 1, and template
        // stat at index 2 over stat 3, each times 100 then divided by 5. Example: atkWeight 30,
        // playerDef 20 gives 30*100/20/5 = 30; defWeight 10, playerAtk 50 gives 10*100/50/5 = 4;
        // total 34.
        int damageBase = (((atkWeight * 100) / defDivisor) / 5);
        int totalDamage = (((defWeight * 100) / hitChance) / 5) + damageBase;
        int finalDamage = totalDamage;
        // Any hit that lands deals at least 1, even when integer division rounds both parts to
        // zero.
        if (totalDamage <= 0) finalDamage = 1;

        GameScreen.player.takeDamage(finalDamage);
    }

    private void finishCollect() {
        int strIdx = GameUtil2.indexOf(GameUtil2.fightSlotsB, (byte) 4);
        // Still alive after the hit reaction: back to idle and keep chasing the player.
        if (this.currentStats[strIdx] > 0) {
            this.spriteIndex = 1;
            this.reachedTarget = true;
            return;
        }
        this.spriteIndex = 11;
        this.phase = 1;
        // Stat reached 0: enter dying state 11 and play the death frames once.
        setFrameSetAt(this.template.frameSets, 1, true, 11, -1);
    }

    // Moves the projectile toward the player: 0 = flying, 1 = hit, 2 = out of range.
    private void chaseTarget() {
        if (chaseResult == 0) {
            World target = GameScreen.player;
            int dX = target.x - this.speedX;
            int dY = target.y - this.speedY;
            // Integer distance; it is at least 6 in the step below, so the division by distance
            // cannot hit zero.
            int distance = (int) GameUtil.sqrt((dX * dX) + (dY * dY));
            if (distance <= 5) {
                chaseResult = 1;
            } else {
                // Each tick moves about 5 pixels toward the player, split by direction. Example:
                // dX 30, dY 40, distance 50 gives +3, +4.
                this.speedX += (dX * 5) / distance;
                this.speedY += (dY * 5) / distance;
                // chaseTicks counts pixels flown, so shootRange caps the projectile's travel
                // distance rather than its time.
                this.chaseTicks += 5;
                if (MapUnit.intersects(target, shadow, this.speedX, this.speedY, false)) {
                    chaseResult = 1;
                } else {
                    chaseResult = this.chaseTicks > this.template.shootRange ? 2 : 0;
                }
            }
        }

        // Finish.
        switch (chaseResult) {
            case 0:
                this.shadow.play(-1);
                return;
            case 1:
            case 2:
                // On hit or out of range, the projectile first plays the player's current form
                // hurt animation; damage and reset wait until that animation finishes.
                if (this.shadow == null || !this.shadow.isFinished()) {
                    this.shadow = GameUtil2.applyEffect(GameScreen.player.heroes[GameScreen.player.heroIndex].statuses, this.shadow, 1, true, 13, -1);
                    return;
                }
                // Only a real hit (1) deals damage; running out of range (2) just ends the shot.
                if (chaseResult == 1) {
                    awardPlayer();
                }
                // A hit reaction (9) or dying state (11) that began mid-flight must not be
                // overwritten back to idle.
                if (this.spriteIndex != 9 && this.spriteIndex != 11) {
                    this.spriteIndex = 1;
                }
                this.actionEffect = null;
                // Starts the one-second cooldown checked before the next attack.
                this.lastMoveTime = System.currentTimeMillis();
                this.shadow = null;
                this.speedX = 0;
                this.speedY = 0;
                this.chaseTicks = 0;
                this.chaseResult = 0;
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
            // The dead time is counted in whole seconds against respawnTime.
            if (((int) ((System.currentTimeMillis() - this.demolishStartTime) / 1000L)) >= this.respawnTime) { // Respawn Timer
                // Regen.
                int strIdx = GameUtil2.indexOf(GameUtil2.fightSlotsB, (byte) 4);
                // Respawn restores only stat index for type 4; other current stats keep their
                // values.
                this.currentStats[strIdx] = this.template.stats[strIdx];
                // Reset spawn state.
                this.x = this.minX;
                this.y = this.minY;
                this.phase = 0;
                this.demolishStartTime = 0;
                this.reachedTarget = false;
                this.overlay = null;
                this.companion = null;
                this.companionDuration = 0;
                this.companionStartTime = 0;
                this.spriteIndex = 1;
                // Randomize facing direction.
                this.facing = GameUtil.randomRange(0, 3);
                setActive(-1, true);
            }
            // Still waiting: stay inactive so render skips this monster.
            if (this.phase == 2) {
                this.active = false;
                return;
            }
        }

        // Logic runs only once per unit's life, while the screen is enabled and no loading is in
        // progress. Otherwise the projectile is dropped.
        if (!this.dormant && GameScreen2.transitionDone && GameLoop.worldScreen.loadProgress <= 0) {
            int loadStatus;
            int moveStep;
            decided:
            {
                fallback:
                {
                    // spriteIndex is the state: 0 idle, 1 ready, 2 attacking, 9 hit reaction, 11
                    // dying, 90 walking to a tile. Any other value is a scripted animation.
                    switch (this.spriteIndex) {
                        case 0:
                            if (!this.selected) {
                                loadStatus = -1;
                                moveStep = 0;
                                break decided;
                            }
                            break;
                        case 1:
                            break;
                        // Attacking.
                        case 2:
                            // Ranged monsters launch a projectile from their own position on the
                            // first tick and fly it on later ticks. Melee monsters hit once per
                            // swing while the swing sprite touches the player.
                            if (this.template.shootRange > 0) {
                                if (this.shadow == null) {
                                    this.speedX = this.x;
                                    this.speedY = this.y;
                                    this.chaseTicks = 0;
                                    this.chaseResult = 0;
                                    this.shadow = GameUtil2.applyEffect(this.template.frameSets, this.shadow, -1, true, 12, -1);
                                } else {
                                    chaseTarget();
                                }
                            } else if (this.bounds != null && this.bounds.isFinished()) {
                                this.spriteIndex = 1;
                                this.lastMoveTime = System.currentTimeMillis();
                                this.collected = false;
                            } else if (!this.collected && MapUnit.intersects(GameScreen.player, this.bounds, this.x, this.y, true)) {
                                awardPlayer();
                                this.collected = true;
                            }
                            loadStatus = 1;
                            moveStep = 0;
                            break decided;
                        // Hit reaction.
                        case 9:
                            // During a hit reaction the monster is pushed by pauseTime, which
                            // startAttack sets to 0 in auto demo.
                            moveStep = this.pauseTime;
                            if (this.actionEffect != null) {
                                if (this.actionEffect.isFinished()) {
                                    finishCollect();
                                    this.actionEffect = null;
                                } else {
                                    this.actionEffect.play(1);
                                }
                            } else {
                                finishCollect();
                            }
                            // A projectile already in flight keeps moving while the monster reacts
                            // to a hit.
                            if (this.template.shootRange > 0 && this.shadow != null) {
                                chaseTarget();
                            }
                            loadStatus = 1;
                            break decided;
                        // Dying: once the death animation ends, drop loot.
                        case 11:
                            if (this.bounds != null && this.bounds.isFinished()) {
                                this.demolishStartTime = System.currentTimeMillis();
                                this.phase = 2;
                                this.floatTexts.removeAllElements();
                                this.bounds = null;
                                this.overlay = null;
                                this.shadow = null;
                                this.hitBox = null;

                                // Drop entries with chance type 0 are experience and are paid out at
                                // once. Any other entry leaves a loot bag carrying the whole
                                // template.
                                int dropCount = this.template.actionKinds.length;
                                int goldToDrop = 0;
                                for (int i = 0; i < dropCount; i++) {
                                    switch (this.template.actionKinds[i]) {
                                        case 0:
                                            GameScreen.player.gainExp(this.template.rewardAmounts[i]);
                                            goldToDrop++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // No bag is spawned when every entry was experience.
                                if (dropCount > goldToDrop) {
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
                            loadStatus = 1;
                            moveStep = 0;
                            break decided;
                        // Walking to a target tile.
                        case 90:
                            setFrameSetAt(this.template.frameSets, -1, false, 1, this.facing);
                            moveInDirection(true, 1, false, this.template.moveRange);
                            if (arriveAtTarget()) {
                                this.spriteIndex = 0;
                                loadStatus = -1;
                                moveStep = 1;
                                break decided;
                            }
                            break fallback;
                        default:
                            if (this.bounds != null && this.bounds.isFinished()) {
                                // Scripted animations end by switching to unitState when it is in
                                // 0..1000. Any other value marks the unit finished.
                                if ((this.unitState >= 0) && (this.unitState <= 1000)) {
                                    this.spriteIndex = this.unitState;
                                    setFrameSet(this.template.frameSets, -1, true);
                                } else {
                                    this.dormant = true;
                                }
                                loadStatus = -1;
                                moveStep = 1;
                                break decided;
                            }
                            setFrameSet(this.template.frameSets, this.moveMode, true);
                            break fallback;
                    }
                    // Only states that fall through (idle, ready, unfinished walk or script) reach
                    // the player-tracking logic below.
                    if (!GameScreen.player.dormant) {
                        if (!this.reachedTarget) {
                            tryAggro();
                        }
                        if (!this.reachedTarget) {
                            moveStep = checkLeash();
                            loadStatus = -1;
                            break decided;
                        }
                        int moveSpeed = this.template.moveRange;
                        // Wait a second after the last attack.
                        if (System.currentTimeMillis() - this.lastMoveTime > 1000L) {
                            if (this.template.shootRange <= 0) {
                                // Melee attacks start within 18 pixels, facing the first approach
                                // direction toward the player.
                                if (isTouching(GameScreen.player, 18, true)) {
                                    this.facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
                                    this.spriteIndex = 2;
                                    moveStep = moveSpeed;
                                    loadStatus = 1;
                                    break decided;
                                }
                                tryAggro();
                                moveStep = moveSpeed;
                                loadStatus = -1;
                                break decided;
                            }
                            // getDistanceBand appears to return 0 = far, so approach; 2 = too
                            // near, so back off with a negative step. Anything else fires.
                            switch (getDistanceBand(GameScreen.player, this.template.shootRange)) {
                                case 0:
                                    tryAggro();
                                    moveStep = moveSpeed;
                                    loadStatus = -1;
                                    break;
                                case 2:
                                    moveStep = -moveSpeed;
                                    loadStatus = -1;
                                    break;
                                default:
                                    this.facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
                                    this.spriteIndex = 2;
                                    loadStatus = 1;
                                    moveStep = 0;
                                    break;
                            }
                            break decided;
                        }
                        loadStatus = -1;
                        moveStep = 0;
                        break decided;
                    }
                    if (this.phase == 0) {
                        moveStep = checkLeash();
                        loadStatus = -1;
                        break decided;
                    }
                }
                loadStatus = -1;
                moveStep = 1;
            }

            if (this.phase != 2) {
                // Companion move style 4 freezes the monster in idle without moving.
                if (this.companion != null && this.companion.flags == 4) {
                    this.spriteIndex = 0;
                } else {
                    setFrameSet(this.template.frameSets, loadStatus, true);
                    moveInDirection(true, 1, false, moveStep);
                }
            }

            // Self-heal when the stat drops below the template threshold.
            if (this.template.bindChance > 0 && this.template.skills != null && this.template.skills.length > 0) {
                if (this.pendingEffect != null) {
                    if (this.pendingEffect.isFinished()) {
                        this.pendingEffect = null;
                    } else {
                        this.pendingEffect.nextFrame();
                    }
                } else {
                    int stats = GameUtil2.indexOf(GameUtil2.fightSlotsB, (byte) 4);
                    int statswa = this.template.stats[stats];
                    // Healing triggers below bindChance percent of max. Example: bindChance 30,
                    // max 200 heals below 60.
                    if (this.currentStats[stats] < ((this.template.bindChance * statswa) / 100)) {
                        int poseCount = this.template.skills.length;
                        for (int i = 0; i < poseCount; i++) {
                            Skill skillAni = this.template.skills[i];
                            // Only the first type-1 entry is considered; a cooldown above 0 just
                            // counts down one tick and skips healing.
                            if (skillAni.kind == 1) {
                                if (skillAni.refCount > 0) {
                                    skillAni.refCount--;
                                    break;
                                }
                                this.pendingEffect = skillAni.effects[0].effect;
                                this.pendingEffect.play(2);
                                skillAni.refCount = skillAni.amounts[0];
                                // Apply stat restoration from skillAni data.
                                switch (skillAni.conditions[0].kind) {
                                    case 0:
                                        this.currentStats[stats] += skillAni.conditions[0].actionId;
                                        break;
                                    case 1:
                                        // Type 1 heals a percentage of max, type 0 a flat amount;
                                        // both are then clamped to max.
                                        this.currentStats[stats] += (skillAni.conditions[0].actionId * this.template.stats[stats]) / 100;
                                        break;
                                    default:
                                        break;
                                }
                                if (this.currentStats[stats] > statswa) {
                                    this.currentStats[stats] = statswa;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (this.companion != null) {
                long currentTimeMillis = System.currentTimeMillis();
                // A duration of 0 or less never expires the companion.
                if ((currentTimeMillis - this.companionStartTime) / 1000L > this.companionDuration && this.companionDuration > 0) {
                    this.companion = null;
                    this.companionEffect = null;
                    this.lastMoveTime = 0L;
                    this.companionDuration = 0;
                    this.companionTicks = 0;
                } else {
                    FrameSpec entry = GameUtil2.findEffect(this.companion.animations, (byte) 15, (byte) -1);
                    if (entry != null) {
                        this.companionEffect = entry.effect;
                        this.companionEffect.play(-1);
                    }
                    // Damage over time, once per second.
                    if (this.companion.type == 0 && this.companion.kind == 0 && currentTimeMillis - this.companionStartTime > (this.companionTicks + 1) * 1000) {
                        this.companionTicks++;
                        int statIdx = GameUtil2.indexOf(GameUtil2.ownedSlots, (byte) 4);
                        drainStat(this.companion.values[statIdx]);
                    }
                }
            }

            if (this.overlay != null && !this.overlay.isFinished()) {
                this.overlay.nextFrame();
            } else {
                this.overlay = null;
            }
            if (this.hitBox != null) {
                if (GameScreen.player.heroIndex != 1) {
                    this.hitBox = null;
                } else {
                    this.hitBox.play(-1);
                }
            }
            if (this.visible) {
                GameScreen.worldView.trackPosition(this.x, this.y, this.facing);
            }
        } else {
            this.shadow = null;
        }
        updateAudio();
    }

    @Override
    protected final void setBounds(int spriteIndex, int destTileX, int moveMode, int unitState) {
        this.spriteIndex = spriteIndex;
        this.facing = destTileX;
        // Non-positive modes are normalized to -1, which appears to mean looping.
        if (moveMode <= 0) {
            moveMode = -1;
        }
        this.moveMode = moveMode;
        setFrameSet(this.template.frameSets, moveMode, true);
        this.unitState = unitState;
    }

    @Override
    protected final void draw(int targetPxX, int targetPxY, int destTileX, Sequence hitAnim, boolean owner) {
        this.hitAnim = hitAnim;
        this.fallbackSteps = getTileX();
        this.pathCounter = getTileY();
        // Pixel targets become tile coordinates. The current tile is saved for path fallback
        // before state 90 starts walking.
        this.targetX = targetPxX / GameScreen.worldView.tileSize;
        this.targetY = targetPxY / GameScreen.worldView.tileSize;
        this.facing = destTileX;
        this.spriteIndex = 90; // walk-to-target state
        setFrameSetAt(this.template.frameSets, -1, true, 1, this.facing);
        this.ownsEffect = owner;
    }

    @Override
    protected final void setActive(int i, boolean z) {
        setFrameSetAt(this.template.frameSets, i, z, this.spriteIndex, this.facing);
    }

    @Override
    public final void render(com.device.ui.lcd.Graphics graphics) {
        if (this.dormant || !this.active || (this.phase == 2)
                || (this.template == null)) {
            return;
        }
        int screenX = this.x - GameScreen.worldView.cameraX;
        int screenY = this.y - GameScreen.worldView.cameraY;
        drawFloatTexts(graphics, screenX, screenY, 0);
        if (this.hitBox != null && GameScreen.player.heroIndex == 1 && !GameScreen.player.dormant) {
            this.hitBox.draw(graphics, screenX, screenY);
        }
        // Facing direction 0 draws the projectile beneath the body.
        if (this.facing == 0) {
            if (this.shadow != null && this.phase == 0) {
                this.shadow.draw(graphics, this.speedX - GameScreen.worldView.cameraX, this.speedY - GameScreen.worldView.cameraY);
            }
            if (this.bounds != null) {
                this.bounds.frameIndex = this.frameIndex;
                this.bounds.draw(graphics, screenX, screenY);
            }
            if (this.pendingEffect != null) {
                this.pendingEffect.draw(graphics, screenX, screenY);
            }
        } else {
            if (this.bounds != null) {
                this.bounds.frameIndex = this.frameIndex;
                this.bounds.draw(graphics, screenX, screenY);
            }
            if (this.pendingEffect != null) {
                this.pendingEffect.draw(graphics, screenX, screenY);
            }
            if (this.shadow != null && this.phase == 0) {
                this.shadow.draw(graphics, this.speedX - GameScreen.worldView.cameraX, this.speedY - GameScreen.worldView.cameraY);
            }
        }


        if (this.companionEffect != null) {
            this.companionEffect.draw(graphics, screenX, screenY);
        }
        if (this.actionEffect != null) {
            this.actionEffect.draw(graphics, screenX, screenY);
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
            this.template.unload();
            this.template = null;
        }
    }

    // Applies an incoming hit; some hits miss and only show a zero.
    public final void startAttack(int amount, int state, int pause, int attackerDir) {
        if (amount > 0) {
            // About one hit in five misses, roughly when the random value is 20 or less. A miss
            // only shows a floating 0.
            if (GameUtil.randomRange(0, 100) > 20) {
                if (attackerDir != -1) {
                    // The monster turns to face the attacker unless the direction is -1.
                    this.facing = GameUtil.mirrorDirection(attackerDir);
                }
                this.spriteIndex = state;
                if (!GameScreen.demoMode) {
                    this.pauseTime = pause;
                } else {
                    this.pauseTime = 0;
                }
                // Landed hits are scaled up by 0 to 5 percent. Example: amount 40 with roll 5
                // gives 105*40/100 = 42.
                int damage = ((GameUtil.randomRange(0, 5) + 100) * amount) / 100;
                drainStat(damage);
                Sprite sprite = GameUtil2.itemArray[0];
                this.actionEffect = sprite;
                sprite.play(1);
            } else {
                FloatingText entryAt = new FloatingText();
                entryAt.timestamp = System.currentTimeMillis();
                entryAt.frame = 0;
                entryAt.amount = 0;
                this.floatTexts.addElement(entryAt);
            }
        }
    }

    @Override
    protected final void removeFromWorld() {
        GameScreen.enemies.removeElement(this);
    }
}
