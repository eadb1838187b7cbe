/*
 * Base for units that move on a tile map, with shared movement, collision and target-steering
 * logic, floating combat numbers and two script sequences. A move goes from moveInDirection
 * through checkMove to findDirection. findDirection samples the collision grid with
 * computeSamplePoints and tests the player, map objects, base drawables and enemies with isClear.
 * It returns a code: move straight, side-step half a step, or stay blocked. chooseDirection and
 * getDistanceBand use the same probe before turning. arriveAtTarget steers toward tile
 * targetX/targetY and calls releaseTarget on arrival. readScripts loads the sequences that
 * updateScripts advances each tick.
 */
package base;

import java.io.DataInputStream;
import java.util.Vector;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;
import unnamed.FloatingText;
import unnamed.FrameSpec;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.Sprite;

/**
 * Subclasses supply walkTo, refreshFrames and playAction; the geometry here reads the shared
 * GameScreen lists and collision grid.
 */
public abstract class MapUnit extends Actor {

	protected boolean releasesScript; //释放目标时是否停止waitingScript的循环
	
	protected int nextAction;
	
	/**
	 * Set by readScripts for type 0 entries; updateScripts releases it and sets it to null once it
	 * stops.
	 */
	protected Sequence idleAnim;
	/**
	 * Set by readScripts for non-zero types; updateScripts resets it rather than dropping it, so
	 * it can run again.
	 */
	protected Sequence attackAnim;
	protected Sequence waitingScript;
	/**
	 * A value of 1 makes updateScripts wait for attackAnim to stop, then move to 2.
	 */
	protected int animState;
	
	/**
	 * Collision sprite: every box and tile check uses its frame 0 offset and size relative to x
	 * and y; when it is null, checkMove reports every move as clear.
	 */
	protected Sprite bounds;
	/**
	 * Replaced only by setOverlay, which keeps the current sprite if its actionId already matches.
	 */
	protected Sprite overlay;
	protected Sprite shadow;
	protected Sprite hitBox;
	
	public int spriteIndex = 0; //当前动画帧
	public int facing = 0; //朝向
	public int actionLoops = 0; //移动模式
	protected int shadowX;
	protected int shadowY;
	protected int fallbackSteps;
	protected int pathCounter;
	/**
	 * Target tile column and row, compared with getTileX and getTileY in arriveAtTarget.
	 */
	protected int targetX;
	protected int targetY;
	/**
	 * Stays -1 until setFrameSetAt gets a non-null bounds back.
	 */
	protected int frameIndex = -1;
	
	public boolean cameraFollows; //是否可见
	public boolean dormant; //休眠的对象不阻挡其他对象移动
	public boolean awake;//是否被选中
		
	/**
	 * FloatingText entries drawn by drawFloatTexts; an entry is removed once its frame reaches 7.
	 */
	protected Vector floatTexts;
	
	//检测精灵沿moveMode方向前进walkSpeed像素是否可行
	//返回9表示可直接前进，10表示受阻，其余值为可绕行的方向
	private int findDirection(Sprite s, int px, int py, boolean checkTiles, int limit, boolean ignoreUnits, int direction, int walkSpeed) {
		// 9 is also the result when s is null or checkTiles is false, so those calls always allow
		// the move.
		int i = 9;
		if(s != null) {
			int offSetX = s.getOffX(0);
			int offSetY = s.getOffY(0);
			int spriteW = s.getW(0);
			int spriteH = s.getH(0);
			// Both the sample points after walkSpeed pixels and the same points at the current
			// position must be below limit; checking the current tiles too stops a unit that
			// already overlaps a blocking tile from moving on.
			int ahead[][] = computeSamplePoints(direction, px, py, offSetX, offSetY, spriteW, spriteH, walkSpeed);
			int current[][] = computeSamplePoints(direction, px, py, offSetX, offSetY, spriteW, spriteH, 0);
			if(checkTiles) {
				boolean free[] = new boolean[3];
				for(int num = 0; num < free.length; num++) {
					byte tileAhead;
					byte tileCurrent;
					try {
						tileAhead = GameScreen.worldView.collisionGrid[ahead[num][1]][ahead[num][0]];
						tileCurrent = GameScreen.worldView.collisionGrid[current[num][1]][current[num][0]];
					} catch (RuntimeException runtimeexception) {
						// A sample outside the grid throws on the array index, and that counts as
						// fully blocked.
						return 10;
					}
					boolean passable;
					check: {
						// Tile values at or above limit block; with limit 1 only tile value 0 is
						// passable.
						if(tileAhead < limit && tileCurrent < limit) {
							// The unit checks do not depend on which sample is being tested, so
							// one blocking unit marks all three samples as not free.
							if(ignoreUnits) {
								passable = true;
							} else if(GameScreen.player.dormant || isClear(GameScreen.player, direction)) {
								for (int n = 0; n < GameScreen.mapObjects.size(); n++) {
									// Every entry of mapObjects is cast to Npc.
									Npc npc = (Npc) GameScreen.mapObjects.elementAt(n);
									if(!npc.dormant && !isClear(npc, direction)) {
										passable = false;
										break check;
									}
								}
								for(int n = 0; n < GameScreen.baseDrawables.size(); n++) {
			                        Actor actor = (Actor)GameScreen.baseDrawables.elementAt(n);
			                        if(actor instanceof Npc) {
			                        	Npc npc = (Npc)actor;
			                        	// From baseDrawables only Npcs with npctype 5 and a mode
			                        	// other than 0 block movement; other actors there never
			                        	// do.
			                        	if(!npc.dormant && npc.npctype == 5 && npc.mode != 0 && !isClear(npc, direction)) {
			                        		passable = false;
			                        		break check;
			                        	}
			                        }
								}
								for(int n = 0; n < GameScreen.enemies.size(); n++) {
			                        Actor entry = (Actor)GameScreen.enemies.elementAt(n);
			                        if(entry instanceof Monster) {
			                        	Monster monster = (Monster)entry;
			                        	if(!monster.dormant && monster.active && !isClear(monster, direction)) {
			                        		passable = false;
			                        		break check;
			                        	}
			                        } else {
			                        	// Every entry in enemies that is not a Monster is
			                        	// cast to StageRunner, so any other type here throws
			                        	// ClassCastException.
			                        	StageRunner stageRunner = (StageRunner)entry;
			                        	if(!stageRunner.dormant && stageRunner.active && !isClear(stageRunner, direction)) {
			                        		passable = false;
			                        		break check;
			                        	}
			                        }
								}
								passable = true;
							} else {
								passable = false;
							}
						} else {
							passable = false;
						}
					}
					free[num] = passable;
				}
				// free[0] and free[2] are the two ends of the leading edge: left and right when
				// moving up (0) or down (1), top and bottom when moving left (2) or right (3). If
				// the whole edge is free the result is 9. Otherwise the result is a side step
				// toward a free end, preferring free[0]. For example, moving up with the middle
				// sample blocked but the left end free gives 2, and moveInDirection then shifts x
				// left by half a step. A direction outside 0 to 3 keeps 9.
				switch(direction)
                {
                case 0:
                	if(free[0] && (free[1]) && (free[2])) {
                    	i = 9;
                	} else if(free[0]) {
                		i = 2;
                	} else if(free[2]) {
                		i = 3;
					} else {
						i = 10;
					}
                	break;
                case 1:
                	if(free[0] && (free[1]) && (free[2])) {
                		i = 9;
                	} else if(free[0]) {
                		i = 2;
                	} else if(free[2]) {
                		i = 3;
                	} else {
                		i = 10;
                	}
					break;
                case 2:
                	if(free[0] && (free[1]) && (free[2])) {
                		i = 9;
                	} else if(free[0]) {
                		i = 0;
                	} else if(free[2]) {
                		i = 1;
					} else {
						i = 10;
					}
                	break;
                case 3:
                	if(free[0] && (free[1]) && (free[2])) {
                		i = 9;
                	} else if(free[0]) {
                		i = 0;
                	} else if(free[2]) {
                		i = 1;
                	} else {
                		i = 10;
                	}
                	break;
            }
			}
		}
		return i;
	}
	
	//判断unit2是否不会阻挡本对象沿moveMode方向移动
	private boolean isClear(MapUnit unit2, int direction) {
		// Returns true, meaning no block, for itself or when either unit has no bounds.
		if(unit2 != this && unit2.bounds != null && bounds != null) {
				//对比的精灵代表的矩形框
				int left2 = unit2.bounds.getOffX(0) + unit2.x;
				int top2 = unit2.bounds.getOffY(0) + unit2.y;
				int right2 = left2 + unit2.bounds.getW(0);
				int bottom2 = top2 + unit2.bounds.getH(0);
				//当前精灵代表的矩形框
				int left1 = bounds.getOffX(0) + x;
				int top1 = bounds.getOffY(0) + y;
				int right1 = left1 + bounds.getW(0);
				int bottom1 = top1 + bounds.getH(0); 
                // flag is set when the two boxes overlap across the direction of travel: the x
                // spans for up/down, the y spans for left/right. The endpoints of the narrower
                // span are tested against the wider one. For example, left1=10, right1=26,
                // left2=20, right2=60: width 16 is less than 40 and 26 lies in 20..60, so flag is
                // true. The bounds are inclusive, so touching edges count.
                boolean flag = false;
                switch(direction)
                {
                case 0:
                case 1:
                	if(right1 - left1 < right2 - left2) {
                		if((left2 <= left1 && left1 <= right2) || left2 <= right1 && right1 <= right2) {
                			flag = true;
                		}
                	}else if((left1 <= left2 && left2 <= right1) || (left1 <= right2 && right2 <= right1)) {
                		flag = true;
                		}
						break;
                case 2:
                case 3:
                	if(bottom1 - top1 < bottom2 - top2) {
                		if((top2 <= top1 && top1 <= bottom2) || top2 <= bottom1 && bottom1 <= bottom2) {
                			flag = true;
                		}
                	}else if((top1 <= top2 && top2 <= bottom1) || (top1 <= bottom2 && bottom2 <= bottom1))
                {
                        flag = true;
                }
                    break;
            }
			// With flag set, unit2 blocks when the gap ahead is 0 to 12 pixels, or when the
			// leading edge already lies inside unit2's span on that axis. For example, moving up
			// with top1=50 and bottom2=40 gives a gap of 10, so the move is blocked.
			switch (direction) {
				case 0:
					if (flag) {
						if ((top1 - bottom2 <= 12 && top1 - bottom2 >= 0)
								|| (top2 <= top1) && (top1 <= bottom2)) {
							return false;
						}
					}
					break;
				case 1:
					if (flag) {
						if ((top2 - bottom1 <= 12 && top2 - bottom1 >= 0)
								|| (top2 <= bottom1) && (bottom1 <= bottom2)) {
							return false;
						}
					}
					break;
				case 2:
					if (flag) {
						if ((left1 - right2 <= 12 && left1 - right2 >= 0)
								|| (left2 <= left1) && (left1 <= right2)) {
							return false;
						}
					}
					break;
				case 3:
					if (flag) {
						if ((left2 - right1 <= 12 && left2 - right1 >= 0)
								|| (left2 <= right1) && (right1 <= right2)) {
							return false;
						}
					}
					break;
			}
		}
		return true;
	}
		
	//碰撞检测：isRect为true时检测s在(x,y)处的矩形是否与对象相交，否则检测单点(x,y)是否落在对象内
	protected static boolean intersects(MapUnit unit, Sprite s, int x, int y, boolean isRect) {
		
		boolean flag = false;
		
		if (unit.bounds != null) {
			// The unit uses frame 0 of its bounds but s uses frame 1. The comparisons are strict,
			// so boxes that only touch, or a point on the border, do not count. A null s with
			// isRect true gives false.
			if(!isRect || (s != null)) {				
				int left1 = unit.bounds.getOffX(0) + unit.x;
				int top1 = unit.bounds.getOffY(0) + unit.y;
				int right1 = left1 + unit.bounds.getW(0);
				int bottom1 = top1 + unit.bounds.getH(0);
				
				if(isRect) {
					int left2 = s.getOffX(1) + x;
					int top2 = s.getOffY(1) + y;
					int right2 = left2 + s.getW(1);
					int bottom2 = top2 + s.getH(1);
					if((left2 < right1) && (top2 < bottom1) && (right2 > left1) && (bottom2 > top1)) {
                        flag = true;
					}
				} else if ((left1 < x) && (x < right1) && (top1 < y)
						&& (y < bottom1)) {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	//按朝向移动steps像素（steps为负时后退），正前方受阻时尝试半步侧移
	//返回检测结果，steps为0时返回-1
	protected final int moveInDirection(boolean checkTiles, int limit, boolean ignoreUnits, int steps) {
		int i = -1;
		if (steps != 0) {
			// The reversed facing is used only for the probe. The move applies the signed steps
			// with the original facing, so facing 0 with steps -4 gives y -= -4, a move down of 4.
			int facingTemp = facing;
			if(steps < 0) {
				switch(facing)
                {
                case 0:
                	facingTemp = 1;
                	break;

                case 1:
                	facingTemp = 0;
                	break;

                case 2:
                	facingTemp = 3;
                	break;

                case 3:
                	facingTemp = 2;
                	break;
                }
			}
			i = checkMove(checkTiles, limit, ignoreUnits, facingTemp, steps);
			// Side steps move half of steps across the travel axis, truncated: steps 6 moves 3
			// pixels and steps 1 moves nothing. A result of 10 leaves the position unchanged.
			switch (i) {
				case 0:
					y -= steps / 2;
					// Only changes to y set refreshPending; horizontal moves leave it as it is.
					GameScreen.refreshPending = true;
					break;
				case 1:
					y += steps / 2;
					GameScreen.refreshPending = true;
					break;
				case 2:
					x -= steps / 2;
					break;
				case 3:
					x += steps / 2;
					break;
				case 9:
					switch(facing) {
                    case 0:
                		y -= steps;
                		GameScreen.refreshPending = true;
                		break;

                    case 1:
                		y += steps;
                		GameScreen.refreshPending = true;
                		break;

                    case 2:
                		x -= steps;
                		break;

                    case 3:
                		x += steps;
                		break;
					}
					break;
			}
		}
		return i;
	}
	
	//检测沿facing2方向移动steps像素是否可行
	protected final int checkMove(boolean checkTiles, int limit, boolean ignoreUnits, int direction, int steps) {
		// The probe always uses the current x and y and the bounds sprite.
		return findDirection(bounds, x, y, checkTiles, limit, ignoreUnits, direction, steps);
	}
	
	//按方向计算精灵前沿三个采样点所在的格子坐标，[n][0]为列，[n][1]为行，step为前移距离
	private static int[][] computeSamplePoints(int direction, int x, int y, int offX, int offY, int w, int h, int step)
    {
		// Integer division truncates toward zero, so a coordinate from -1 to -15 with tileSize 16
		// still maps to index 0 instead of going off the grid. Example for direction 0 with
		// tileSize 16, x=100, offX=-8, w=16, y=200, offY=-20 and step 4: row (200-20-4)/16=11,
		// columns 92/16=5, 100/16=6 and 108/16=6.
		int ai[][] = new int[3][2];
        switch(direction) {
            case 0:
            	ai[0][0] = (x + offX) / GameScreen.worldView.tileSize;
            	ai[0][1] = (y + offY - step) / GameScreen.worldView.tileSize;
            	ai[1][0] = ((w >> 1) + offX + x) / GameScreen.worldView.tileSize;
            	ai[1][1] = ai[0][1];
            	ai[2][0] = (offX + w + x) / GameScreen.worldView.tileSize;
            	ai[2][1] = ai[0][1];
            	break;

            case 1:
            	ai[0][0] = (x + offX) / GameScreen.worldView.tileSize;
            	ai[0][1] = (offY + h + y + step) / GameScreen.worldView.tileSize;
            	ai[1][0] = ((w >> 1) + offX + x) / GameScreen.worldView.tileSize;
            	ai[1][1] = ai[0][1];
            	ai[2][0] = (offX + w + x) / GameScreen.worldView.tileSize;
            	ai[2][1] = ai[0][1];
            	break;

            case 2:
            	ai[0][0] = (x + offX - step) / GameScreen.worldView.tileSize;
            	ai[0][1] = (y + offY) / GameScreen.worldView.tileSize;
            	ai[1][0] = ai[0][0];
            	ai[1][1] = ((h >> 1) + offY + y) / GameScreen.worldView.tileSize;
            	ai[2][0] = ai[0][0];
            	ai[2][1] = (offY + h + y) / GameScreen.worldView.tileSize;
            	break;

            case 3:
            	ai[0][0] = (offX + w + x + step) / GameScreen.worldView.tileSize;
            	ai[0][1] = (y + offY) / GameScreen.worldView.tileSize;
            	ai[1][0] = ai[0][0];
            	ai[1][1] = ((h >> 1) + offY + y) / GameScreen.worldView.tileSize;
            	ai[2][0] = ai[0][0];
            	ai[2][1] = (offY + h + y) / GameScreen.worldView.tileSize;
            	break;
            // Any other direction leaves all samples at tile (0,0).
            default:
            	break;
        }
        return ai;
    }
		
	//给第一个击杀该模板的任务目标计数加一，不超过其上限
	protected static void countKill(int templateId) {
		// Entry layout as read here: [1] is the kind (3 matches), [2] the template id, [3] the cap
		// and [4] the index into counters. Null entries are skipped and only the first match is
		// counted. For example, with a cap of 5 and a counter at 5, the counter goes to 6 and is
		// clamped back to 5.
		for(int j = 0; j < GameScreen.questTargets.size(); j++) {
			int entry[] = (int[])GameScreen.questTargets.elementAt(j);
			if(entry != null && entry[1] == 3 && entry[2] == templateId) {
				GameScreen.counters[entry[4]]++;
				if(GameScreen.counters[entry[4]] > entry[3]) {
					GameScreen.counters[entry[4]] = entry[3];
				}
				return;
			}
		}		
	}

	//绘制对象
	protected abstract void walkTo(int x, int y, int anchor, Sequence anim, boolean update);
		
	/**
	 * Starts from whichever of the two approach directions equals the current facing, or index 0
	 * if neither does. It probes a 6-pixel move with tile limit 1 and unit checks, and turns only
	 * if the probe returns 9. If that fails, it probes the other direction, but when alt is given
	 * only if alt is not within 6 pixels by bounds. If every probe fails, facing is unchanged.
	 */
	protected final void chooseDirection(int tx, int ty, MapUnit alt) {
		int[] adirs = getApproachDirs(tx, ty);
		int dir = 0;
         for (int i = 0; i < adirs.length; i++)
         {
             if (adirs[i] == facing)
             {
                 dir = i;
                 break;
             }
         }
          
         int st = checkMove(true, 1, false, adirs[dir], 6);
         
         if (st == 9)
         {
             facing = adirs[dir];
         }
         else if (alt != null)
         {
             if (!isTouching(alt, 6, true))
             {
                 dir = (dir == 0 ? 1 : 0);
                 st = checkMove(true, 1, false, adirs[dir], 6);
                 if (st == 9)
                 {
                     facing = adirs[dir];
                 }
             }
         }
         else
         {
        	 dir = (dir == 0 ? 1 : 0);
             st = checkMove(true, 1, false, adirs[dir], 6);
             if (st == 9)
             {
                 facing = adirs[dir];
             }
        }
	}
	
	protected abstract void refreshFrames(int state, boolean flag);
		
	protected abstract void playAction(int x, int y, int w, int h);
		
	//绘制对象头顶飘动的数值或未命中图标，itemNo决定负数值所用的图片
	protected final void drawFloatTexts(Graphics g, int x, int y, int digitSet) {
		if(floatTexts != null)
        {
			// digitColor carries over between entries: 1 for positive amounts, 2 for negative
			// amounts, and 0 (the miss icon) only until a non-zero amount is seen.
			int digitColor = 0;
			StringBuffer strbuffer = new StringBuffer();
					
			for(int i = 0; i < floatTexts.size(); i++) {
				FloatingText floattext = (FloatingText)floatTexts.elementAt(i);
				// An amount of 0 keeps the previous entry's colour, and draws the miss icon only
				// if no earlier entry had a non-zero amount.
				if(floattext.amount > 0) {
					digitColor = 1;
				} else if (floattext.amount < 0) {
					digitColor = 2;
				}
		        // A frame advances at most once per call and only after 50 ms since the entry's
		        // timestamp. Frames 0 to 6 are drawn and 7 marks the entry as done, so an entry
		        // lives at least about 350 ms. Drawing height is y minus (frame*4 + 60), so text
		        // rises 4 pixels per frame, from 60 to 84 above y.
		        long now = System.currentTimeMillis();
				if(now - floattext.timestamp > 50L && floattext.frame >= 0 && floattext.frame < 7)
                {
					floattext.frame++;
					floattext.timestamp = now;
                }
                if(floattext.frame >= 0 && floattext.frame < 7) {
					switch(digitColor) {
					case 2:
                    	//绘制负数值，跳过负号字符
						strbuffer.delete(0, strbuffer.length());
						// Cells are 17x22 with digit d at source x 17*d. Centring counts the '-'
						// character. For "-25", the cell at source x 170 is drawn at x-25, then
						// '2' at x-8 and '5' at x+9.
						strbuffer.append(floattext.amount);
						Image image = digitSet == 0 ? GameUtil2.n1Image : GameUtil2.n2Image;
						if(floattext.active) {
							// An active entry puts this icon immediately to the left of the
							// number.
							Image imageCritIcon = GameUtil2.critImage;
							GameUtil.drawSprite(g, imageCritIcon, x - (strbuffer.length() * 17 >> 1) - imageCritIcon.getWidth(), y - ((floattext.frame << 2) + 60), 0, 0, imageCritIcon.getWidth(), imageCritIcon.getHeight(), 0);
						}
						GameUtil.drawSprite(g, image, x - (strbuffer.length() * 17 >> 1), y - ((floattext.frame << 2) + 60), 170, 0, 17, 22, 0);
						//截取专门的数字
						for(int k = 1; k < strbuffer.length(); k++) {
							int offset = strbuffer.charAt(k) - 48;
							GameUtil.drawSprite(g, image, k * 17 + (x - (strbuffer.length() * 17 >> 1)), y - ((floattext.frame << 2) + 60), 17 * offset, 0, 17, 22, 0);
						}
                    break;
					case 1:
                    //绘制正数值
						strbuffer.delete(0, strbuffer.length());
						// Cells are 15x17. The cell at source x 150 takes the first slot and every
						// digit shifts one cell right, but centring counts only the digits. For
						// 40, that cell is drawn at x-15, '4' at x and '0' at x+15.
						strbuffer.append(floattext.amount);
						Image image1 = floattext.kind == 0 ? GameUtil2.n3Image : GameUtil2.n4Image;						  
						GameUtil.drawSprite(g, image1, x - (strbuffer.length() * 15 >> 1), y - ((floattext.frame << 2) + 60), 150, 0, 15, 17, 0);
						for(int k = 0; k < strbuffer.length(); k++) {
							int offset = strbuffer.charAt(k) - 48;
							GameUtil.drawSprite(g, image1, x - (strbuffer.length() * 15 >> 1) + (k + 1) * 15, y - ((floattext.frame << 2) + 60), offset * 15, 0, 15, 17, 0);
						}
					break;
				case 0:
                    //绘制未命中图
					Image missImage = GameUtil2.missImage;
					// The miss icon is centred on x from its own width.
					int w = missImage.getWidth();
					int h = missImage.getHeight();
					GameUtil.drawSprite(g, missImage, x - (w >> 1), y - ((floattext.frame << 2) + 60), 0, 0, w, h, 0);
					break;
				}
            }
			}
				// Removing during this forward pass shifts later entries down, so an entry right
				// after a removed one is checked on a later call instead; it stays at frame 7
				// until then.
				for(int i = 0; i < floatTexts.size(); i++) {
					FloatingText floattext = (FloatingText)floatTexts.elementAt(i);
					if(floattext.frame == 7) {
						floatTexts.removeElement(floattext);
					}
				}
        }
	}
	
	//从数据流读取脚本序列
	protected final void readScripts(DataInputStream stream) {
		try {
            // The count is a signed byte, so 0 or a negative value reads nothing more. Each entry
            // is a short id followed by a byte type. A read failure is only printed, and entries
            // read before it stay assigned.
            int count = stream.readByte();
			if(count > 0) {
				for(int i = 0; i < count; i++) {
					short sequenceId = stream.readShort();
					byte type = stream.readByte();
					// Type 0 creates idleAnim and any other type creates attackAnim. A sequenceId of 0
					// or below leaves the field unchanged, and a later entry of the same type
					// replaces an earlier one.
					if(type == 0) {
						if(sequenceId > 0) {
							idleAnim = new Sequence(sequenceId);
						}
					}else if(sequenceId > 0) {
						attackAnim = new Sequence(sequenceId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Applies frames using the current spriteIndex as the action and the current facing as the
	 * direction.
	 */
	protected final void setFrameSet(FrameSpec[] frames, int loopCount, boolean force) {
		setFrameSetAt(frames, loopCount, force, spriteIndex, facing);
	}
			
	protected final void setFrameSetAt(FrameSpec[] frames, int loopCount, boolean force, int action, int direction) {
		// bounds takes whatever applyEffect returns; a null result clears bounds but keeps the
		// previous frameIndex.
		bounds = GameUtil2.applyEffect(frames, bounds, loopCount, force, action, direction);
		if(bounds != null)
        {
			frameIndex = bounds.frameIndex;
        }
	}
	
	//检测是否与unit2接触：同格、矩形间距不超过range，或距离不超过range
	protected final boolean isTouching(MapUnit unit2, int range, boolean byBounds) {
		boolean touching = false;
		// The distance test needs only unit2.bounds, and the box test also needs this unit's
		// bounds; otherwise the result is false.
		if (unit2.bounds != null && (!byBounds || bounds != null)) {
			// Standing on the same tile counts as touching regardless of range or byBounds.
			if(getTileX() == unit2.getTileX() && getTileY() == unit2.getTileY()) {
				touching = true;
			} else if(byBounds) {
				//计算当前精灵的宽高和位置 
				int left1 = bounds.getOffX(0) + x;
				int top1 = bounds.getOffY(0) + y;
				int width1 = bounds.getW(0);
				int height1 = bounds.getH(0);
				//计算被检测精灵的宽高和位置
                int left2 = unit2.bounds.getOffX(0) + unit2.x;
                int top2 = unit2.bounds.getOffY(0) + unit2.y;
                int width2 = unit2.bounds.getW(0);
                int height2 = unit2.bounds.getH(0);
				// Example with width1=16, left2=100, width2=20 and range=6: left1 may range from 78 to
				// 126.
				if(left1 >= left2 - (width1 + range) && left1 <= left2 + width2 + range && top1 >= top2 - (height1 + range) && top1 <= top2 + height2 + range)
                {
					touching = true;
                }
			} else {
                // Distance is measured between the two units' x and y, not their boxes.
                if(GameUtil.distance(unit2.x, unit2.y, x, y) <= range)
                {
                   touching = true;
                }
            }
		}
		return touching;
	}
	
	//到达目标格所在的行或列后转向目标；到达目标格时释放目标并返回true
	protected final boolean arriveAtTarget() {
		
        // Units facing up or down wait until they reach the target row, and units facing left or
        // right until they reach the target column; then they turn along the other axis toward the
        // target. For example, facing 1 at tile (2,8) with target (5,8), the row matches and the
        // target column is greater, so facing becomes 3. Other facing values return false
        // unchanged.
        switch(facing)
        {
        case 0:
		case 1:
			if(targetY != getTileY()) {
				return false;
			}
			if(targetX == getTileX()) {
				releaseTarget();
				return true;
			}
			if(targetX > getTileX()) {
				facing = 3;
			} else {
					facing = 2;
			}
			return false;
		case 2:
		case 3:
			if(targetX != getTileX()) {
				return false;
			}
			if(targetY == getTileY()) {
				releaseTarget();
				return true;
			}
			if(targetY > getTileY()) {
				facing = 1;
				return false;
			} else {
					facing = 0;
			}
			break;
        }
		return false;
	}
		
	protected final int getDistanceBand(MapUnit unit, int range) {
		// The result bands are explained below; note the probe checks a move opposite to the
		// facing.
		int dist = GameUtil.distance(unit.x, unit.y, x, y);
		if(dist <= range) {
			// Returns 0 when out of range, 1 in the outer half, 2 in the second quarter when a
			// 6-pixel move backward (away from the facing) is clear, and 3 otherwise or in the inner quarter. With range 100
			// and distance 30, the result is 2 or 3.
			return dist > (range >> 1) ? 1 : dist > (range >> 2) ? checkMove(true, 1, false, GameUtil.mirrorDirection(facing), 6) == 9 ? 2 : 3 : 3;
		} else {
			return 0;
		}
	}
		
	//根据到目标点的位移计算首选和备选朝向
	protected final int[] getApproachDirs(int tx, int ty) {
		// A positive dx or dy means the target is left of or above this unit. dirs[0] points along
		// the dominant axis, and ties pick the vertical axis. dirs[1] points along the other axis,
		// unless that offset is within 3 pixels, in which case it repeats dirs[0]. Example: x=100,
		// y=50, tx=140, ty=40 gives dx=-40 and dy=10, so dirs is {3, 0}.
		int dx = x - tx;
		int dy = y - ty;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int dirs[] = new int[2];
		if(absX > absY) {
			dirs[0] = dx <= 0 ? 3 : 2;
			dirs[1] = dy <= 3 ? dy >= -3 ? dirs[0] : 1 : 0;
		} else {			
			dirs[0] = dy <= 0 ? 1 : 0;
			dirs[1] = dx <= 3 ? dx >= -3 ? dirs[0] : 3 : 2;
		}
		return dirs;
	}
		
	protected final void releaseTarget() {
		// targetX and targetY are left as they are; only the waiting script link is dropped.
		if(waitingScript != null) {
			if(releasesScript) {
				waitingScript.waiting = false;
			}
			waitingScript = null;
		}
	}
	
	protected final void setPosition(int x, int y, int facing) {
		this.x = x;
		this.y = y;
		this.facing = facing;
		// Unlike horizontal steps in moveInDirection, every call here requests a refresh.
		GameScreen.refreshPending = true;
	}
			
	protected final void setOverlay(int frameIndex) {
		// An id of 0 or below removes the overlay; the same id as the current overlay avoids
		// loading the sprite again.
		if(frameIndex <= 0)
        {
			overlay = null;
        } else
		if(overlay == null || overlay.actionId != frameIndex)
        {
			overlay = GameUtil2.getSprite((short)frameIndex, false);
        }
	}
		
	/**
	 * Called once per tick. An attack sequence that stops while animState is 1 is reset, moves the
	 * state to 2, and also clears the world screen's current sequence when that sequence has the
	 * same script id. Otherwise a running attack sequence is stepped. The idle sequence is
	 * one-shot: it is released once stopped.
	 */
	protected final void updateScripts() {
		if(attackAnim != null) {
			if(animState == 1 && attackAnim.stopped) {
				attackAnim.reset();
				animState = 2;
				if(GameLoop.worldScreen.sequence != null && attackAnim.scriptId == GameLoop.worldScreen.sequence.scriptId) {
					GameLoop.worldScreen.sequence = null;
				}
			} else if(attackAnim.running) {
				attackAnim.update();
			}
		}
		if(idleAnim != null) {
			if(idleAnim.stopped) {
				idleAnim.release();
				idleAnim = null;
			} else {
				idleAnim.update();
			}
		}
	}
}
