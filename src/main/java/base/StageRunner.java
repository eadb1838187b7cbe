/*
 * Runs one enemy on the stage map. It is built from a binary record and keeps its own copy of its
 * prototype's stats. On each update it picks a movement mode from its distance to the player, and
 * once 1000 ms have passed since lastTick it rolls a weighted skill. That skill then plays through
 * a two-level state machine held in spriteIndex and state. Skills can play an attack animation,
 * place a shadow effect or launch flying child units, and hitPlayer damages the player at most
 * once per changed sprite frame. applyDamage lowers HP, pays out rewards on defeat and switches to
 * action 11, which records the kill when its animation ends.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.device.ui.lcd.Graphics;
import unnamed.EnemyData;
import unnamed.Equipment;
import unnamed.Skill;
import unnamed.FloatingText;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.Item;
import unnamed.Sprite;
import unnamed.ActorSlot;

// 怪物/目标实体
public final class StageRunner extends MapUnit {

	private int[] unitStates;    // 子单位状态
	private int branchMode; // 移动决策状态（0=闲置, 1=跟随, 2=侧移, 3=远离, 4=靠近+攻击, 5=静止攻击）
	private long lastTick;     // 状态计时器
	private Sprite effectSprite;      // 额外特效
	private ActorSlot[] units;        // 子单位列表
	private Skill currentSkill;    // 当前处理的事件
	private int actionHitFrame = -1; // 主精灵上次检测命中的帧
	private int shadowHitFrame = -1; // 影子精灵上次检测命中的帧
	public EnemyData template; // 目标原型
	public int[] currentStats; // 目标当前进度（HP）
	public boolean active; // true=活动状态
	private int state;           // 状态机

	/**
	 * Reads the record in a fixed order: id, facing, the scripts, the x and y pixel position, then
	 * one byte that is skipped. The prototype is looked up by the id just read.
	 */
	public StageRunner(DataInputStream ds) throws IOException {
		id = ds.readShort();
		facing = ds.readByte();
		readScripts(ds);
		x = ds.readShort();
		y = ds.readShort();

		// This byte is consumed without being used, so the stream is left positioned after this
		// record.
		ds.readByte();
		
		template = GameUtil2.getEnemy((short) id, true); 
		int statCount = GameUtil2.enemyStatSlots.length;
		// currentStats starts as a copy of the prototype's base values and is changed from then on
		// without touching the prototype.
		currentStats = new int[statCount];
		for (int i = 0; i < statCount; i++)
			currentStats[i] = template.stats[i];
		
		floatTexts = new Vector<>();
		spriteIndex = 0;
		active = true;
		this.awake = false;
		state = 0;
		// Loads the frames for action 0 in the facing read above, looping (-1) and forced.
		this.refreshFrames(-1, true);
	}

	/** 检测精灵是否命中玩家并造成伤害，返回要记住的帧 */
	private int hitPlayer(Sprite sp, int lastFrame, int spX, int spY) {
		// Returns the frame to remember for this sprite: 0 when nothing was remembered, the sprite's
		// frame when it changed, or the unchanged one. The collision test and player damage only run
		// in the first two cases, so a sprite frame hits at most once until it changes.
		int result = -1;
		if (sp != null) {
			boolean shouldTest = false;
			if (lastFrame == -1) {
				shouldTest = true;
				result = 0;
			} else if (lastFrame != sp.frameIndex) {
				shouldTest = true;
				result = sp.frameIndex;
			} else {
				result = lastFrame;
			}
			if (shouldTest && intersects(GameScreen.player, sp, spX, spY, true)) {
				// The stat slots are looked up by their codes on every hit, so the prototype's
				// stat array must follow the layout in enemyStatSlots.
				int attack0Idx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 0);
				int attack2Idx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 2);
				int attack0 = template.stats[attack0Idx];
				int attack2 = template.stats[attack2Idx];
				int defence1 = GameScreen.player.getStat((byte) 1);
				int defence3 = GameScreen.player.getStat((byte) 3);
				// Zero defences are raised to 1 here and in the next line, so the divisions below
				// never divide by zero.
				if (defence3 == 0) defence3 += 1;
				// Example: attack0 = 50, defence1 = 10 gives 50*100/10/5 = 100; with attack2 = 20 and defence3 = 0 (made
				// 1), dmg = 20*100/1/5 + 100 = 500. Results of zero or below are raised to 1.
				int damageBase = attack0 * 100 / (defence1 == 0 ? defence1 + 1 : defence1) / 5;
				int dmg = attack2 * 100 / defence3 / 5 + damageBase;
				if (dmg <= 0) dmg = 1;
				GameScreen.player.takeDamage(dmg);
			}
		}
		return result;
	}

	/** 加权随机选择事件（跳过excludeKind） */
	private void chooseSkill(int excludeKind) {
		// Weighted pick over the branches whose kind is not excludeKind; the running subtraction
		// walks the weights until randomVal falls inside one. If no branch is picked, currentSkill
		// keeps its previous value.
		int randomVal = 0;
		// Worked case: weights 30 and 70 with nothing excluded give total 100. A roll of 45 fails
		// 45 < 30, drops to 15 and then picks the second branch.
		int total = 0;
		int count = template.skills.length;
		for (int i = 0; i < count; i++) {
			if (template.skills[i].kind != excludeKind)
				total += template.skillTriggers[i];
		}
		randomVal = GameUtil.randomRange(0, total);
		for (int i = 0; i < count; i++) {
			if (template.skills[i].kind != excludeKind) {
				if (randomVal < template.skillTriggers[i]) {
					currentSkill = template.skills[i];
					break;
				}
				randomVal -= template.skillTriggers[i];
			}
		}
	}

	/** 子单位移动（圆形散开） */
	private int moveUnit(int idx, int spd, int maxAngle, int maxDist) {
		// Units are spread evenly over maxAngle. With 18 units over 360, index 5 gets angle 100,
		// which takes the second default branch with 80 degrees. At speed 5 that gives dx =
		// (int)(5*cos 80) = 0 and dy = 4, so the unit moves 4 down.
		int angle = maxAngle * idx / units.length;
		// Angle 0 points to decreasing x and 90 to increasing y; the four axis angles are handled
		// exactly, without trigonometry.
		switch (angle) {
		case 0:
			units[idx].x -= spd;
			break;
		case 90:
			units[idx].y += spd;
			break;
		case 180:
			units[idx].x += spd;
			break;
		case 270:
			units[idx].y -= spd;
			break;
		default:
			// Each quadrant turns the angle into its offset from the nearest horizontal axis and
			// applies the signs for that quadrant. The casts to int truncate, so small speeds can
			// give a zero step on one axis.
			if (angle < 90) {
				double rad = angle * Math.PI / 180.0;
				int dx = (int) (spd * Math.cos(rad));
				int dy = (int) (spd * Math.sin(rad));
				units[idx].x -= dx;
				units[idx].y += dy;
			} else if (angle > 90 && angle < 180) {
				double rad = (180 - angle) * Math.PI / 180.0;
				int dx = (int) (spd * Math.cos(rad));
				int dy = (int) (spd * Math.sin(rad));
				units[idx].x += dx;
				units[idx].y += dy;
			} else if (angle > 180 && angle < 270) {
				double rad = (angle - 180) * Math.PI / 180.0;
				int dx = (int) (spd * Math.cos(rad));
				int dy = (int) (spd * Math.sin(rad));
				units[idx].x += dx;
				units[idx].y -= dy;
			} else {
				double rad = (360 - angle) * Math.PI / 180.0;
				int dx = (int) (spd * Math.cos(rad));
				int dy = (int) (spd * Math.sin(rad));
				units[idx].x -= dx;
				units[idx].y -= dy;
			}
		}
		// Returns 1 when the unit has flown maxDist or more from the runner (only if maxDist > 0)
		// or touches the player, 2 when it is more than 48 pixels outside the screen, and 0 to
		// keep flying.
		if (maxDist > 0
				&& GameUtil.distance(units[idx].x, units[idx].y, x, y) >= maxDist) {
			return 1; // 超距离
		}
		if (intersects(GameScreen.player, units[idx].sprite, units[idx].x, units[idx].y, false)) {
			return 1; // 命中玩家
		}
		// The 48-pixel margin around the screen lets a unit drift partly off-view before it is
		// freed.
		if (units[idx].x - GameScreen.worldView.cameraX >= -48
				&& units[idx].y - GameScreen.worldView.cameraY >= -48
				&& units[idx].x - GameScreen.worldView.cameraX <= GameConfig.screenWidth + 48
				&& units[idx].y - GameScreen.worldView.cameraY <= GameConfig.screenHeight + 48) {
			return 0; // 继续飞行
		}
		return 2; // 出界
	}

	/** 更新所有目标的碰撞检测 */
	private void checkHits() {
		// The main sprite is tested at the runner's position, the shadow at shadowX/shadowY, and
		// each unit at its own position; a unit's index field stores its remembered id.
		if (bounds != null)
			actionHitFrame = hitPlayer(bounds, actionHitFrame, x, y);
		if (shadow != null)
			shadowHitFrame = hitPlayer(shadow, shadowHitFrame, shadowX, shadowY);
		if (units != null) {
			for (int j = 0, n = units.length; j < n; j++) {
				if (units[j] != null && units[j].sprite != null)
					units[j].index = hitPlayer(units[j].sprite, units[j].index, units[j].x, units[j].y);
			}
		}
	}

	/** 分发事件处理 */
	private void startSkill() {
		// Kinds 6, 8, 9, 10 and 11 always switch to spriteIndex 2. Kind 2 switches to it only
		// while the player is within sightRange. Any other kind leaves spriteIndex alone.
		if (currentSkill != null) {
			switch (currentSkill.kind) {
			case 2:
				if (isTouching(GameScreen.player, template.sightRange, true)) {
					this.spriteIndex = 2;
					// Faces the first direction that getApproachDirs gives towards the player,
					// then plays the attack frames once.
					facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
					setFrameSet(template.frameSets, 1, true);
				} else {
					// The player is out of reach, so the idle frames keep looping. Because
					// lastTick becomes 0 below, the next idle tick passes the 1000 ms test and
					// rolls again at once.
					setFrameSet(template.frameSets, -1, false);
				}
				break;
			case 6:
			case 9:
			case 10:
				setFrameSetAt(currentSkill.effects, 1, true, 8, facing);
				// Kinds 6, 9 and 10 drop any shadow left from an earlier skill, because their
				// effect lives in the child units.
				shadow = null;
				spriteIndex = 2;
				break;
			case 8:
				setFrameSetAt(currentSkill.effects, 1, true, 8, facing);
				shadow = GameUtil2.applyEffect(currentSkill.effects, shadow, -1, true, 17, -1);
				// The kind 8 effect is pinned at the player's position at the moment the skill
				// starts. It does not follow the player afterwards.
				shadowX = GameScreen.player.x;
				shadowY = GameScreen.player.y;
				spriteIndex = 2;
				break;
			case 11:
				setFrameSetAt(currentSkill.effects, 1, true, 8, facing);
				spriteIndex = 2;
				break;
			}
			// Every started skill begins at sub-state 1, which the per-kind handlers in update use
			// as the wind-up phase.
			state = 1;
			lastTick = 0L;
		} else {
			// No skill was picked, so the current animation only advances.
			bounds.nextFrame();
		}
	}

	// ================================================================
	//  update  sub-state dispatch → 逐类型更新
	// ================================================================
	@Override
	protected final void update() {
		// All per-tick behaviour is skipped while dormant, inactive, disabled or while the world
		// is still loading; only updateScripts below runs every call.
		if (!dormant && active && GameScreen2.transitionDone && GameLoop.worldScreen.loadProgress <= 0) {
			// spriteIndex is both the action shown and the top-level state. 0 and 1 are idle and
			// decision, 2 runs a skill, 9 and 11 are animations, 90 is a scripted walk, and other
			// values are script actions.
			switch (spriteIndex) {
			case 0: // 闲置
				// There is no break after case 0, so an idle runner runs the decision code in the
				// same tick.
				if(template.moveRange > 0)
					spriteIndex = 1;
			case 1: // 寻路/等待
				// Until awake is set, the runner stays at action 0 and loops its idle frames.
				if (!awake) {
					this.spriteIndex = 0;
					this.setFrameSet(template.frameSets, -1, true);
				} else if (GameScreen.player.dormant) {
					// 玩家死亡→重置目标HP
					this.spriteIndex = 0;
					this.setFrameSet(template.frameSets, -1, true);
					if (active) {
						int hpIdx = GameUtil2.indexOf(GameUtil2.enemyStatSlots,
								(byte) 4);
						int maxHp = template.stats[hpIdx];
						// HP is only raised back to the maximum, never lowered, so a value already
						// above it is kept.
						if (currentStats[hpIdx] < maxHp)
							currentStats[hpIdx] = maxHp;
					}
				} else {
					// 寻路决策
					if (template.moveRange > 0) {
						int dist = GameUtil.distance(x, y, GameScreen.player.x,
								GameScreen.player.y);
						boolean hasAttack = false;
						int branchCount = template.skills.length;
						for (int i = 0; i < branchCount; i++) {
							if (template.skills[i].kind == 2) {
								hasAttack = true;
								break;
							}
						}
						// Worked case with sightRange 100: if a kind-2 skill exists, distance 80
						// gives mode 5 and 150 gives mode 4. Without one, 80 gives mode 2, 40
						// gives mode 3 and 150 gives mode 1.
						if (hasAttack) {
							if (dist <= template.sightRange) {
								branchMode = 5;
							} else {
								branchMode = 4;
							}
						} else if (dist <= template.sightRange
								&& dist > template.sightRange >> 1) {
							branchMode = 2;
						} else if (dist <= template.sightRange >> 1) {
							branchMode = 3;
						} else {
							branchMode = 1;
						}
					} else {
						branchMode = 0;
					}

					// 根据决策模式推进
					switch (branchMode) {
					case 0: // 闲置
						// Each mode waits until 1000 ms have passed since lastTick, which is
						// stamped when a skill ends. Until then it moves or turns towards the
						// player, and after that it rolls and starts a skill.
						if (System.currentTimeMillis() - lastTick > 1000L) {
							chooseSkill(-1);
							startSkill();
						} else {
							// Clearing currentSkill here means a later spriteIndex 2 with no roll
							// does nothing until a new skill is picked.
							currentSkill = null;
							bounds.nextFrame();
						}
						break;
					case 1: // 跟随/追逐
						if (System.currentTimeMillis() - lastTick > 1000L) {
							chooseSkill(-1);
							startSkill();
						} else {
							chooseDirection(GameScreen.player.x, GameScreen.player.y, GameScreen.player);
							this.setFrameSet(template.frameSets, -1, true);
							moveInDirection(true, 1, false, template.moveRange);
						}
						break;
					case 2: // 侧移（间隔攻击）
						if (System.currentTimeMillis() - lastTick > 1000L) {
							chooseSkill(-1);
							startSkill();
						} else {
							spriteIndex = 0;
							facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
							this.setFrameSet(template.frameSets, -1, true);
						}
						break;
					case 3: // 远离（保持攻击距离）
						if (System.currentTimeMillis() - lastTick > 1000L) {
							chooseSkill(-1);
							startSkill();
						} else {
							// The runner backs away with a negative moveRange only when checkMove,
							// tested on the mirrored facing, returns 9. Otherwise it stands still
							// this tick.
							if (checkMove(true, 1, false, GameUtil
									.mirrorDirection(facing), 6) == 9) {
								this.setFrameSet(template.frameSets, -1, true);
								moveInDirection(true, 1, false, -template.moveRange);
							}
						}
						break;
					case 4: // 靠近+攻击
						if (System.currentTimeMillis() - lastTick > 1000L) {
							chooseSkill(2); // 排除攻击：目标太远
							startSkill();
						} else {
							chooseDirection(GameScreen.player.x, GameScreen.player.y, GameScreen.player);
							this.setFrameSet(template.frameSets, -1, true);
							moveInDirection(true, 1, false, template.moveRange);
						}
						break;
					case 5: // 静止攻击
						if (System.currentTimeMillis() - lastTick > 1000L) {
							chooseSkill(-1);
							startSkill();
						} else {
							spriteIndex = 0;
							facing = getApproachDirs(GameScreen.player.x, GameScreen.player.y)[0];
							this.setFrameSet(template.frameSets, -1, true);
						}
						break;
					}
				}
				break;

			case 2: // 执行事件
				if (currentSkill == null)
					break;
				switch (currentSkill.kind) {
				case 2: // 攻击
					// The attack animation advances with a hit test on every tick. When it
					// finishes, the runner returns to idle and the 1000 ms pause starts.
					if (bounds != null && bounds.isFinished()) {
						this.spriteIndex = 0;
						this.setFrameSet(template.frameSets, -1, true);
						state = 0;
						lastTick = System.currentTimeMillis();
					} else {
						bounds.nextFrame();
						checkHits();
					}
					break;

				case 6:
				case 9:
				case 10: // 多单位
					switch (state) {
					case 1: {
						// Kinds 6 and 9 launch 18 units and kind 10 launches 11. Each unit starts
						// at the runner's position with its own copy of the skill's effect sprite.
						int unitCount = currentSkill.kind == 9 ? 18 : currentSkill.kind == 6 ? 18 : 11;
						if (bounds != null && bounds.isFinished()) {
							this.setFrameSetAt(template.frameSets, -1, true, 0, facing);
							units = new ActorSlot[unitCount];
							unitStates = new int[unitCount];
							for (int i = 0, n = units.length; i < n; i++) {
								units[i] = new ActorSlot();
								units[i].sprite = GameUtil2.applyEffect(currentSkill.effects, units[i].sprite, -1, true, 12, -1).copy();
								units[i].x = x;
								units[i].y = y;
								unitStates[i] = 0;
							}
							state = 2;
						} else {
							// While the wind-up plays, no units exist, so render and checkHits
							// skip them.
							units = null;
							unitStates = null;
							bounds.nextFrame();
						}
						break;
					}
					case 2:
						byte kind = currentSkill.kind;
						int n = units.length;
						int doneCount = 0;
						for (int i = 0; i < n; i++) {
							if (units[i] != null) {
								switch (kind) {
								case 6:
									switch (unitStates[i]) {
									case 0:
										units[i].sprite.play(-1);
										// Kind 6 spreads 18 units over a full circle at speed 5
										// with no distance limit. A unit stops only on touching
										// the player or leaving the screen.
										unitStates[i] = moveUnit(i, 5, 360, 0);
										break;
									case 1: // 超距离或命中玩家
										checkHits();
									case 2: // 出界
										units[i].sprite.release();
										units[i].sprite = null;
										units[i] = null;
										unitStates[i] = 0;
										break;
									}
									break;
								case 9:
									switch (unitStates[i]) {
									case 0:
										units[i].sprite.play(-1);
										// Kind 9 first bursts outward at speed 10. A unit that
										// reaches 80 pixels from the runner, or touches the
										// player, gets state 1 and starts homing.
										unitStates[i] = moveUnit(i, 10, 360, 80);
										break;
									case 1: // ───────── 追踪飞行 ─────────
									{
										units[i].sprite.play(-1);
										// Homing steps 5 pixels towards the player using integer
										// division. For example, ex = 30 and ey = 40 give len 50
										// and a step of (3, 4). A shootRange of zero or below
										// removes the range limit.
										int maxRange = template.shootRange;
										int ex = GameScreen.player.x - units[i].x;
										int ey = GameScreen.player.y - units[i].y;
										int len = (int) GameUtil.sqrt(ex * ex + ey * ey);
										int result;
										if (len <= 5) {
											result = 2; // 到达
										} else {
											int step = 5;
											int sx = ex * step / len;
											int sy = ey * step / len;
											units[i].x += sx;
											units[i].y += sy;
											if (intersects(GameScreen.player, units[i].sprite, units[i].x, units[i].y, false))
												result = 2; // 命中玩家
											else if (maxRange > 0
													&& GameUtil.distance(units[i].x, units[i].y, x, y) > maxRange)
												result = 3; // 超出追踪距离
											else
												result = 1; // 继续追踪
										}
										unitStates[i] = result;
									}
									break;
									// Falls through to case 3: a unit that arrived scores
									// collisions before being freed; one that went past maxRange
									// is only freed.
									case 2: checkHits();
									case 3: units[i].sprite.release();
									units[i].sprite = null;
									units[i] = null;
									unitStates[i] = 0;
									break;
									}
									break;
								case 10:
									switch (unitStates[i]) {
									case 0:
										units[i].sprite.play(-1);
										// Kind 10 fans 11 units over a half circle, at angles
										// 180*i/11: 0, 16, 32 and so on up to 163.
										unitStates[i] = moveUnit(i, 5, 180, 0);
										break;
									case 1: checkHits();
									case 2: units[i].sprite.release();
									units[i].sprite = null;
									units[i] = null;
									unitStates[i] = 0;
									break;
									}
									break;
								}
							} else {
								doneCount++;
							}
						}
						bounds.nextFrame();
						// Only slots that are already null are counted, so a unit freed in this
						// tick is counted on the next one. When every slot is empty, the skill
						// ends and the arrays are dropped.
						if (doneCount == n) {
							state = 0;
							spriteIndex = 0;
							lastTick = System.currentTimeMillis();
							units = null;
							unitStates = null;
						}
						break;
					}
					break;

				case 8:
					switch (state) {
					case 1:
						if (bounds != null && bounds.isFinished()) {
							this.setFrameSetAt(template.frameSets, -1, true, 0, facing);
							// Once the runner's cast finishes, the shadow is swapped for the
							// follow-up effect with loop count 2, facing the runner's way.
							// Sub-state 2 then waits for it to end.
							shadow = GameUtil2.applyEffect(currentSkill.effects, shadow, 2, true, 15, facing);
							state = 2;
						} else {
							bounds.nextFrame();
							// In sub-state 1 the shadow must exist; it was set by startSkill for
							// kind 8.
							shadow.nextFrame();
							checkHits();
						}
						break;
					case 2:
						if (shadow != null && shadow.isFinished()) {
							shadow = null;
							state = 0;
							spriteIndex = 0;
							lastTick = System.currentTimeMillis();
						} else {
							shadow.nextFrame();
							checkHits();
						}
						// The runner's own frames keep advancing during the shadow phase, whether
						// or not it has finished.
						bounds.nextFrame();
						break;
					}
					break;

				case 11:
					switch (state) {
					case 1:
						if (bounds != null && bounds.isFinished()) {
							this.setFrameSetAt(template.frameSets, -1, true, 0, facing);
							state = 0;
							spriteIndex = 0;
							lastTick = System.currentTimeMillis();
						} else {
							bounds.nextFrame();
							checkHits();
						}
						break;
					}
					break;
				}
				break;

			case 9:
				// Action 9 plays its frames with loop count 1 and then returns to idle.
				if (bounds != null && bounds.isFinished()) {
					this.spriteIndex = 0;
					this.setFrameSet(template.frameSets, -1, true);
				} else {
					this.setFrameSet(template.frameSets, 1, false);
				}
				break;

			case 11: // 特殊（击败后处理）
				// Action 11 is entered only from applyDamage when HP reaches zero.
				if (bounds != null && bounds.isFinished()) {
					// Once the animation is done the runner's id goes to defeatedBossIds, the kill is
					// counted and the runner deselected and made inactive, so this runs once.
					GameUtil2.defeatedBossIds.addElement(new Integer(template.id));
					countKill(template.id);
					GameScreen.player.target = null;
					this.awake = false;
					this.active = false;
				} else {
					this.setFrameSet(template.frameSets, 1, false);
				}
				break;

			case 90: // 移动到目标格
				// walkTo set spriteIndex to 90. The runner keeps moving in its facing until
				// arriveAtTarget reports the target tile, then goes idle.
				this.setFrameSetAt(template.frameSets, -1, false, 1, facing);
				moveInDirection(true, 1, false, template.moveRange);
				if (arriveAtTarget())
					spriteIndex = 0;
				break;

			default:
				if (bounds != null && bounds.isFinished()) {
					// A follow-up action below 0 or above 1000 makes the runner dormant, which
					// stops everything in update except updateScripts, and stops all drawing.
					if (nextAction < 0 || nextAction > 1000) {
						dormant = true;
						break;
					}
					// Other actions come from playAction. They play actionLoops times and then
					// switch to the stored follow-up action.
					this.spriteIndex = nextAction;
					this.setFrameSet(template.frameSets, -1, true);
				} else {
					this.setFrameSet(template.frameSets, actionLoops, false);
				}
				break;
			}

			// frame updates
			if (overlay != null)
				overlay.play(-1);
			if (hitBox != null) {
				// The hitBox marker is kept only while the player's heroIndex is 1; otherwise it
				// is discarded for good.
				if (GameScreen.player.heroIndex != 1) {
					hitBox = null;
				} else {
					hitBox.play(-1);
				}
			}
			if (effectSprite != null) {
				if (effectSprite.isFinished()) {
					effectSprite = null;
				} else {
					// The hit effect plays once and is cleared after it finishes.
					effectSprite.play(1);
				}
			}
			if (cameraFollows)
				GameScreen.worldView.trackPosition(x, y, facing);
		}
		updateScripts();
	}

	@Override
	protected final void playAction(int action, int dir, int loopCount, int followAction) {
		this.spriteIndex = action;
		this.facing = dir;
		// A loopCount of zero or below loops (-1).
		actionLoops = loopCount > 0 ? loopCount : -1;
		this.setFrameSet(template.frameSets, actionLoops, true);
		this.nextAction = followAction;
	}

	@Override
	protected final void walkTo(int tx, int ty, int dir, Sequence script, boolean releases) {
		this.waitingScript = script;
		// The starting tile is stored in fallbackSteps and pathCounter. The pixel target becomes a
		// tile by integer division, so tx 100 with tileSize 16 gives tile 6.
		fallbackSteps = getTileX();
		pathCounter = getTileY();
		targetX = tx / GameScreen.worldView.tileSize;
		targetY = ty / GameScreen.worldView.tileSize;
		this.facing = dir;
		// Action 90 hands control to the walking case in update, which runs until the target tile
		// is reached.
		this.spriteIndex = 90;
		this.setFrameSetAt(template.frameSets, -1, true, 1, this.facing);
		releasesScript = releases;
	}

	@Override
	protected final void refreshFrames(int loopCount, boolean force) {
		// Uses the current action and facing, so callers change spriteIndex or facing first and
		// then refresh.
		this.setFrameSetAt(template.frameSets, loopCount, force, this.spriteIndex, this.facing);
	}

	// ================================================================
	//  Rendering
	// ================================================================
	@Override
	protected final void render(Graphics g) {
		if (dormant)
			return;
		if (active) {
			// Everything is drawn relative to the camera. The order is hitBox, body, shadow,
			// units, hit effect, floating texts, and then the overlay 35 pixels above the runner.
			int cx = x - GameScreen.worldView.cameraX;
			int cy = y - GameScreen.worldView.cameraY;
			if (hitBox != null && GameScreen.player.heroIndex == 1
					&& !GameScreen.player.dormant) {
				hitBox.draw(g, cx, cy);
			}
			if (bounds != null) {
				bounds.draw(g, cx, cy);
			}
			if (shadow != null) {
				// The shadow uses its own world position, which kind 8 pins to where the player
				// stood.
				int spx = shadowX - GameScreen.worldView.cameraX;
				int spy = shadowY - GameScreen.worldView.cameraY;
				shadow.draw(g, spx, spy);
			}
			if (units != null) {
				for (int i = 0, n = units.length; i < n; i++) {
					if (units[i] != null && units[i].sprite != null) {
						int ux = units[i].x - GameScreen.worldView.cameraX;
						int uy = units[i].y - GameScreen.worldView.cameraY;
						units[i].sprite.draw(g, ux, uy);
					}
				}
			}
			if (effectSprite != null) {
				effectSprite.draw(g, cx, cy);
			}
			drawFloatTexts(g, cx, cy, 0);
			if (overlay != null) {
				overlay.draw(g, cx, cy - 35);
			}
		}
	}

	@Override
	protected final void clearSprite() {
		// The template is released and set to null. The null check means a second call does
		// nothing.
		if (template != null) {
			template.unload();
			template = null;
		}
	}

	@Override
	protected final void removeFromWorld() {
		GameScreen.enemies.removeElement(this);
	}

	protected final void applyDamage(int baseDamage) {
		if (baseDamage > 0) {
			// Rolls of 20 or below miss and add only a floating text with amount 0.
			int roll = GameUtil.randomRange(0, 100);
			if (roll > 20) {
				// Damage is scaled by a random factor from 100 percent upward. For example, base
				// 50 and a roll of 7 give 107*50/100 = 53.
				int totalDamage = (GameUtil.randomRange(0, 10) + 100) * baseDamage / 100;
				int hpIdx = GameUtil2.indexOf(GameUtil2.enemyStatSlots, (byte) 4);
				// An enemy already at 0 HP takes no further damage and shows no text, so rewards
				// cannot be paid twice.
				if (currentStats[hpIdx] > 0) {
					currentStats[hpIdx] -= totalDamage;
					if (currentStats[hpIdx] <= 0) {
						currentStats[hpIdx] = 0;
						// Input is turned off at the moment of defeat. The rewards below are
						// handed out in the prototype's order, one entry per reward kind.
						GameScreen2.inputEnabled = false;
						// 击败奖励
						int rewardCount = template.rewardKinds.length;
						for (int j = 0; j < rewardCount; j++) {
							switch (template.rewardKinds[j]) {
							case 0:
								GameScreen.player.gainExp(template.rewardAmounts[j]);
								break;
							case 1: // 金钱
								GameScreen.player.money += template.rewardAmounts[j];
								GameScreen.noticeQueue.addElement(new StringBuffer("获得金钱：").append(template.rewardAmounts[j]).toString());
								break;
							case 2: // 装备
								if (GameScreen.player.tryAddItem(1, template.itemIds[j],
										template.rewardAmounts[j])) {
									Equipment eq = GameUtil2.getEquipment(template.itemIds[j], false);
									GameScreen.noticeQueue.addElement(new StringBuffer("获得装备：").append(eq.name).append("×").append(template.rewardAmounts[j]).toString());
								} else {
									GameScreen.noticeQueue.addElement("背包空间不足");
								}
								break;
							case 3: // 物品（含里程碑检测）
							{
								Item dropItem = GameUtil2.getItem(template.itemIds[j]);
								// Only item type 4 checks quest targets. The first entry with
								// second value 2 and third value equal to this item is used, and
								// its counter, at the index in the fifth value, is chosen only
								// while it is below the cap in the fourth.
								int counterIdx = -1;
								if (dropItem.type == 4) {
									int qSize = GameScreen.questTargets.size();
									for (int k = 0; k < qSize; k++) {
										int[] info = (int[]) GameScreen.questTargets
												.elementAt(k);
										if (info[1] == 2 && info[2] == template.itemIds[j]) {
											if (GameScreen.counters[info[4]] < info[3])
												counterIdx = info[4];
											break;
										}
									}
								}
								if (GameScreen.player.tryAddItem(2, template.itemIds[j],
										template.rewardAmounts[j])) {
									// The quest counter is raised only when the item actually fits
									// in the bag.
									if (counterIdx >= 0)
										GameScreen.counters[counterIdx]++;
									GameScreen.noticeQueue.addElement(new StringBuffer("获得物品：").append(dropItem.name).append("×").append(template.rewardAmounts[j]).toString());
								} else {
									GameScreen.noticeQueue.addElement("背包空间不足");
								}
							}
							break;
							}
						}
						// 移除所有子单位/效果
						units = null;
						shadow = null;
						hitBox = null;
						// 进入死亡动画
						spriteIndex = 11;
						// The defeat animation plays with 3 loops and facing -1. The return skips
						// the damage text, and update's case 11 finishes the defeat once the
						// animation ends.
						this.setFrameSetAt(template.frameSets, 3, true, spriteIndex, -1);
						GameScreen.player.killCount++;
						return;
					}
					// A survived hit shows the negative damage as floating text and starts the
					// first hit effect sprite.
					FloatingText hitText = new FloatingText();
					hitText.timestamp = System.currentTimeMillis();
					hitText.frame = 0;
					hitText.amount = -totalDamage;
					floatTexts.addElement(hitText);
					effectSprite = GameUtil2.hitSprites[0];
					effectSprite.play(1);
				}
			} else {
				FloatingText missText = new FloatingText();
				missText.timestamp = System.currentTimeMillis();
				missText.frame = 0;
				missText.amount = 0;
				floatTexts.addElement(missText);
			}
		}
	}
}
