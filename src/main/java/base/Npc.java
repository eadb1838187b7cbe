/*
 * Implements one placed unit on the map whose behaviour depends on npctype. Types 1, 9 and 99 are
 * scripted characters, type 5 is a shop or reward giver, type 6 is a portal and type 7 only
 * animates. One constructor reads a standalone "/npc/<id>.bin" resource, and the other reads one
 * record from a map stream. update runs each frame as a state machine keyed on spriteIndex: 0 is
 * idle, 1 is open or triggered, 11 is finishing and 90 is walking. checkInteraction and
 * advanceStep use actionState and animState to turn nearness plus a key press into a single
 * interaction. Instances register in GameScreen.mapObjects or baseDrawables, and removeFromWorld
 * takes them out again.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Graphics;
import unnamed.Equipment;
import unnamed.FrameSpec;
import unnamed.GameConfig;
import unnamed.GameUtil2;
import unnamed.Item;
import unnamed.Sprite;
import unnamed.GameUtil;

public final class Npc extends MapUnit
{

	/**
	 * Loads the unit from "/npc/<npcId>.bin". An IOException is only printed, so a failed read
	 * leaves frameSets or the sequences null and later calls must cope with that.
	 */
	public Npc(int npcId)
	{
		id = npcId;
		
		// Marks a unit loaded from a resource file; update treats type 99 the same as type 9.
		npctype = 99;
		
		// For example, npcId 12 opens "/npc/12.bin".
		InputStream in  = MIDPHelper.getResourceAsStream("/npc/" + id + ".bin");
		DataInputStream indis = new DataInputStream(in);
		
		try
		{
			// The fields must be read in this order: a name string that is discarded, an idle
			// script id, an attack script id, one skipped byte, and then the frame sets.
			GameUtil.readUtf8(indis);
			
			short idleScriptId = indis.readShort();
			// A zero or negative id means the unit has no sequence of that kind.
			if(idleScriptId > 0)
				idleAnim = new Sequence(idleScriptId);
			
			short attackScriptId = indis.readShort();
			if(attackScriptId > 0)
				attackAnim = new Sequence(attackScriptId);
				
			indis.readByte();
			
			frameSets = GameUtil2.readEffectsDefault(indis, false);
			
			indis.close();

			spriteIndex = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads a header specific to the type, then the scripts, x, y and the frame sets. A type with
	 * no case here reads no header. Read errors propagate to the caller.
	 */
	public Npc(int type, DataInputStream mapdis) throws IOException
	{
		npctype = type;
		
		switch(npctype)
		{
		case 1:
		case 9:
			id = mapdis.readShort();

			subType = mapdis.readShort();
			subParam= mapdis.readByte();
			
			facing = mapdis.readByte();
			
			// A value of 1 makes the unit start asleep; any other value leaves it active.
			if(mapdis.readByte()==1){
				dormant=true;
			}
			else {
				dormant=false;
			}
			break;
	
		case 5:
			id = mapdis.readShort();
			
			// Mode 0 reads a shop subType and targetId. Mode 1 reads a reward list. Any other mode
			// reads nothing more.
			mode = mapdis.readByte();
			
			switch(mode)
			{
			case 0:
				subType = mapdis.readShort();
				targetId= mapdis.readShort();
				break;
				
			case 1:
				byte rewardCount = mapdis.readByte();
				// rewardCount is a signed byte, so the list holds 0 to 127 rows, and a negative
				// count throws NegativeArraySizeException.
				itemRewards= new short[rewardCount][3];
				for(int i=0;i<rewardCount;i++)
				{
					// Each row holds the kind, the id and the amount. In update, kind 3 is an
					// item, kind 4 is equipment and kind 99 is money, so {3,101,2} grants two of
					// item 101.
					itemRewards[i][0] = mapdis.readByte();
					itemRewards[i][1] = mapdis.readShort();
					itemRewards[i][2] = mapdis.readShort();
				}
				break;
			}
			
			facing = 0;
			
			break;
			
		case 6:
			id = mapdis.readShort();
			
			// For portals this is the destination map id: update compares it with the current
			// mapId and GameLoader compares it with previousMapId.
			targetId = mapdis.readShort();
			
			// Portal role: 0 changes map on touch and 2 opens window 36 on confirm. Values 1 and 3
			// serve only as arrival spots chosen by GameLoader.moveToPortal.
			subParam= mapdis.readByte();
			
			// 面向
			facing = mapdis.readByte();
			
			break;
			
		case 7:
			id = mapdis.readShort();
			
			// 面向
			facing = mapdis.readByte();
			break;
		}
		
		// 读取资源列表
		readScripts(mapdis);
		
		// 读取位置坐标
		x = mapdis.readShort();
		y = mapdis.readShort();
		
		frameSets = GameUtil2.readEffectsDefault(mapdis, false);

	  	// Type 6 with subParam 0 is a map-change trigger. Its stored frames are replaced by a
	  	// single shared sprite, so whatever readEffectsDefault returned for it is discarded.
	  	if(npctype==6 && subParam==0)
		{
	  		frameSets = null;
			
			frameSets = new FrameSpec[1];
			frameSets[0] = new FrameSpec();
			frameSets[0].kind = 0;
			frameSets[0].effect = GameUtil2.getSprite((short)754, true);
		}
	}
	
	/**
	 * actionState 0 means out of range, 1 means in range with the head effect shown, and 2 means
	 * the player pressed action 4 or 9. The method returns true on a single call: when animState
	 * reaches 2, busy is false and the player is still within 20. Nothing happens while input is
	 * disabled or the player is walking (spriteIndex 90).
	 */
	private boolean checkInteraction()
	{
		boolean hit = false;
		
		if(GameScreen2.inputEnabled && GameScreen.player.spriteIndex != 90)
		{
			switch (actionState)
			{
			case 1:
				if(isTouching(GameScreen.player, 20, true))
				{
					headEffectSprite = GameUtil2.applyEffect(GameScreen.player.heroes[GameScreen.player.heroIndex].frameSets, headEffectSprite, -1, false, 32, -1);
					switch(GameScreen2.getAction())
					{
					case 4:
					case 9:
						actionState = 2;
						break;
					}
				}
				else
				{
					actionState = 0;
					headEffectSprite = null;
				}
				break;
				
			case 2:
				advanceStep();
				if(animState == 2)
				{
					hit = !busy;
					
					if(hit)
					{
						if(!isTouching(GameScreen.player, 20, true))
							hit = false;
					}
					headEffectSprite = null;
					// Both states are reset, so the next interaction needs the player in range
					// again plus a fresh press.
					actionState = animState = 0;
				}
				break;
				
			default:
				if(isTouching(GameScreen.player, 20, true))
				{
					actionState = 1;
					if(headEffectSprite == null)
						headEffectSprite = GameUtil2.applyEffect(GameScreen.player.heroes[GameScreen.player.heroIndex].frameSets, headEffectSprite, -1, true, 32, -1);
					else
						headEffectSprite.play(-1);
				}
				else
				{
					actionState = 0;
					headEffectSprite = null;
				}
				break;
			}
		}
		return hit;
	}
	
	/**
	 * Without attackAnim this sets animState to 2 at once. With attackAnim it only advances the
	 * sequence and holds animState at 1, never setting 2 itself.
	 */
	private void advanceStep()
	{
		if (attackAnim == null)
		{
			animState = 2;
		}
		else
		{
			switch(animState)
			{
				case 0:
				case 1:
					attackAnim.update();
					animState = 1;
					break;
			}
		}
		return;
	}
	
	// 重载父类方法，更新自己
	@Override
	final protected void update()
	{
		// A finished unit leaves its list and releases its frames instead of updating.
		if (finished)
		{
			removeFromWorld();
			clearSprite();
			return;
		}
		
		// A dormant unit also skips the overlay, the scripts and camera tracking for this frame.
		if (dormant)
			return;
		
		
		try
		{
			switch (npctype)
			{
				case 1:
					switch(spriteIndex)
					{
						case 0:
						case 11:
							// 站立状态
							setFrameSet(frameSets, -1, true);
							// Only subType 6 reacts, opening shop window 6 with subParam as the
							// shop category.
							if(checkInteraction())
							{
								switch(subType)
								{
									case 6:
										
			    		            GameLoop.worldScreen.shopWindow = GameUtil2.getWindow(6);
			    		            
			    		            GameScreen.shopCategory = subParam;
			    		            
			    		            // 重置光标
									GameScreen.subCursor = 0;
									GameScreen.scrollTop = 0;
									break;
								}
							}
							
							break;
							
						// Walking state set by walkTo: the unit moves toward targetX/targetY and
						// returns to idle once arriveAtTarget is true.
						case 90:
							
							setFrameSetAt(frameSets, -1, true, 1, facing);
							
							moveInDirection(false, 1, false, 3);
							
							if(arriveAtTarget())
							{
								spriteIndex = 0;
							}
							
							break;
						
						// Scripted actions wait for the animation to end and then switch to
						// nextAction. A target outside 0..1000 puts the unit to sleep instead of
						// using it as an action index.
						default:
							
							// 非法动作防护
							if(bounds != null && bounds.isFinished())
							{
								if(nextAction<0 || nextAction>1000)
								{
									dormant = true;
								}
								else
								{
									spriteIndex = nextAction;
									setFrameSet(frameSets, -1, true);
								}
							}
							else
							{
								setFrameSet(frameSets, actionLoops, false);
							}
									
							break;
					}
					
					break;
					
				case 5:
					
					switch(spriteIndex)
					{
						case 0:
							setFrameSetAt(frameSets, -1, false, 0, -1);
							
				            if(GameScreen2.inputEnabled)
							if(isTouching(GameScreen.player, 10, true))
							{
								if(GameScreen.player.spriteIndex != 90)
								{
									advanceStep();
									
									// The method leaves while the attack sequence is running or
									// the unit is busy, and retries on later frames.
									if(animState != 2 || busy)
										break;
										
									switch(mode)
									{
										case 0:// 交易商店
											
											// The unit enters the open state even when no trade
											// item is available, and stays there until the player
											// walks away.
											spriteIndex = 1;

											if(subType>0 && targetId>0)
											{
												debugInfo = "equip="+GameLoop.worldScreen.tradeItem;
												if(GameLoop.worldScreen.tradeItem!=null && GameLoop.worldScreen.tradeItem.template!=null)
												{
													
							                        int previewCount;
						                            // A template with category 0 gets four previews
						                            // taken from parts 2 to 5; any other category gets a
						                            // single preview from part 2.
						                            if(GameLoop.worldScreen.tradeItem.template.category!=0)
						                            {
							                            previewCount = 1;
						                            }
						                            else
						                            {
						                            	previewCount = 4;
						                            	
						                            }
						                            
					                                GameLoop.worldScreen.tradePreviews = new Sprite[previewCount];
						                            
						                            debugInfo = "actionnum="+previewCount;
						                            
						                            if(GameLoop.worldScreen.tradeItem.template.parts==null || GameLoop.worldScreen.tradeItem.template.parts.length<=0)
						                            	GameLoop.worldScreen.tradeItem.template.loadParts();
						                            
						                            for(int i=0; i<previewCount; i++)
						                            {
						                            	debugInfo = "i="+i;
						                                FrameSpec frame =
						                                	GameUtil2.findEffect(GameLoop.worldScreen.tradeItem.template.parts, (byte)(i + 2), (byte)2);
				                                        if(frame==null)
				                                            continue;
					                                	GameLoop.worldScreen.tradePreviews[i] = frame.effect;
					                                }
													
													GameLoop.worldScreen.purchaseWindow = GameUtil2.getWindow(37);
													
													debugInfo = "ui="+GameLoop.worldScreen.purchaseWindow;
													
													// Only the first preview is started. Parts that are
													// missing leave null slots in tradePreviews.
													if(GameLoop.worldScreen.tradePreviews[0] != null)
													{
														GameLoop.worldScreen.tradePreviews[0].play(1);
														
														// 重置光标
														GameScreen.subCursor = 0;
													}

												}
											}
											
											break;
										
										// 发放奖励
										case 1:
											
											// This return sits inside the try block, so the
											// overlay, script update and camera tracking are all
											// skipped for this frame.
											if(GameScreen.player.dormant)
												return;
											
												spriteIndex = 11;
												
												// 获得道具
												// 道具ID 道具数量
												for(int i= 0, count = itemRewards.length;
													i<count;
													i++)
												{
													// Kinds other than 3, 4 and 99 are ignored. Money
													// uses only the amount column, so {99,0,50} adds 50.
													// A full bag only queues a notice, and the reward is
													// still used up.
													switch(itemRewards[i][0])
													{
														case 3:
															if(GameScreen.player.tryAddItem(2, itemRewards[i][1],itemRewards[i][2]))
															{
																Item item= 
																	GameUtil2.getItem(itemRewards[i][1]);
			    							    				
																GameScreen.noticeQueue.addElement("获得物品："+item.name
			    											    		+"\u00D7" 
			    											    		+itemRewards[i][2] 
			    											    		);
															}
				    										else
				    										{
					    										GameScreen.noticeQueue.addElement("背包空间不足");
				    										}
															break;
															
														case 4:
															if(GameScreen.player.tryAddItem(1, itemRewards[i][1],itemRewards[i][2]))
															{
																Equipment equip = 
																	GameUtil2.getEquipment(itemRewards[i][1], false);
			    							    				
																GameScreen.noticeQueue.addElement("获得装备："+equip.name
			    											    		+"\u00D7" 
			    											    		+itemRewards[i][2] 
			    											    		);
															}
				    										else
				    										{
					    										GameScreen.noticeQueue.addElement("背包空间不足");
				    										}
															break;
															
														case 99:
															GameScreen.player.money += itemRewards[i][2];
															
															GameScreen.noticeQueue.addElement("获得金钱："+itemRewards[i][2]);
															break;
													}
												}
												
												// 记录被删除的物品
												GameUtil2.removedNpcKeys.addElement(GameScreen.worldView.mapId+","+mapIndex);
													
												// Plays action 11 once; case 11 then waits for the
												// animation to end before marking the unit finished.
												setFrameSetAt(frameSets, 1, true, 11, -1);
												
												break;
									}
								}
							}
							
							break;
							
						case 1:
		
							switch(mode)
							{
								// 商店
								case 0:
									// The trade window signals completion through purchaseDone, which
									// is cleared here so the next trade starts fresh.
									if(GameLoop.worldScreen.purchaseDone)
									{
										finished = true;
										GameUtil2.removedNpcKeys.addElement(GameScreen.worldView.mapId+","+mapIndex);
										GameLoop.worldScreen.purchaseDone = false;
									}
									break;
							}
							
							// 角色远离
							if(!isTouching(GameScreen.player, 10, true)) 
							{
								// Resetting animState as well means the next approach runs
								// advanceStep again from the start.
								spriteIndex = animState = 0;
							}
						
							setFrameSetAt(frameSets, -1, false, 0, -1);
							
							break;
						
						case 11:
							if(bounds != null && bounds.isFinished())
							{
								finished = true;
							}
							else
							{
								setFrameSetAt(frameSets, 1, false, 11, -1);
							}
							
							break;
					}
	
						
					break;
					
				// 传送点
				case 6:
					
					switch(spriteIndex)
					{
						case 0:
							switch(subParam)
							{
								case 0:
									// Fires only when the destination differs from the current
									// map, and uses a touch range of 15 with the flag set to
									// false.
									if(GameScreen.worldView.mapId != targetId && GameScreen2.inputEnabled
										&& isTouching(GameScreen.player, 15, false) && GameScreen.player.spriteIndex != 90)
									{
										advanceStep();
										if(animState == 2)
										{
											// Moving to state 1 blocks repeat triggers until the
											// player leaves. When busy is set, the unit still
											// moves to state 1 but requests no map change.
											spriteIndex = 1;
											if(!busy)
											{
												GameLoop.worldScreen.teleportMapId = targetId;
											}
										}
									}
									break;
									
								case 2:
									if(checkInteraction())
									{
										GameLoop.worldScreen.teleportWindow = GameUtil2.getWindow(36);
										GameScreen.scrollTicks = 0;
										GameScreen.scrollTop = 0;
										GameScreen.subCursor = 0;
									}
									break;
							}
							break;
							
						case 1:
							// 角色远离
							if(!isTouching(GameScreen.player, 15, false))
							{
								spriteIndex = 0;
								animState = 0;
							}
							break;
					}
					
					// Portals always draw action 0, whatever state they are in.
					setFrameSetAt(frameSets, -1, false, 0, -1);
					
					break;
					
				case 7:
					setFrameSet(frameSets, -1, false);
					
					break;
					
				case 9:
				case 99:
					
					switch(spriteIndex)
					{
						case 0:
						case 11:
							
							setFrameSet(frameSets, -1, true);
							
							if(GameScreen2.inputEnabled)
							if(isTouching(GameScreen.player, 20, true))
							{
								if(GameScreen.player.spriteIndex != 90)
								{
									advanceStep();
								}
							}
							
							break;
								
						case 90:
							
							setFrameSetAt(frameSets, -1, true, 1, facing);
							
							moveInDirection(false, 1, false, 3);
							
							if(arriveAtTarget()) 
							{
								spriteIndex = 0;
							}
							break;
						
						default:
							
							// 非法动作防护
							if(bounds != null && bounds.isFinished())
							{
								if(nextAction<0 || nextAction>1000)
								{
									dormant = true;
								}
								else
								{
									spriteIndex = nextAction;
									setFrameSet(frameSets, -1, true);
								}
							}
							else
							{
								setFrameSet(frameSets, actionLoops, false);
							}
							
							break;
					}
					
					
					break;
			}
			
			if(overlay != null)
				overlay.play(-1);
			
			updateScripts();
		}
		catch (Exception e)
		{
			// Any exception during update is turned into errorText that carries the id, the type
			// and debugInfo, which records the last step of the trade preview setup.
			GameScreen.errorText="npc: ["+id+"]" + 
				"[npctype="+npctype+"]["+debugInfo+"]"+e.toString();
		}
		
		if(cameraFollows)
		GameScreen.worldView.trackPosition(x, y, facing);
	}
	
	@Override
	final protected void playAction(int action, int dir, int loopCount, int followAction)
	{
		// nextAction is taken once the animation ends, in update's default branch. For example, a
		// loopCount of 3 plays three times, while 0 loops.
		spriteIndex = action;
		facing = dir;
        // A loopCount of 0 or less loops (-1).
        actionLoops = loopCount<=0 ? -1 : loopCount;

		setFrameSet(frameSets, actionLoops, true);
		
		nextAction = followAction;
	}
	
	/**
	* 走向目标点（像素坐标）
	*/
	@Override
	protected final void walkTo(int targetPxX, int targetPxY, int dir, Sequence script, boolean releases)
	{
		waitingScript = script;
		// The starting tile is stored in fallbackSteps and pathCounter before the move begins.
		fallbackSteps = getTileX();
		pathCounter = getTileY();
		
		// The pixel target is converted to tiles by integer division; with a tileSize of 16, a
		// target of 100 becomes tile 6.
		targetX = targetPxX / GameScreen.worldView.tileSize;
		targetY = targetPxY / GameScreen.worldView.tileSize;
		
		facing = dir;
		
		// Setting spriteIndex to 90 switches update into the walking branch for types 1, 9 and 99.
		spriteIndex = 90;
		
		setFrameSetAt(frameSets, -1, true, 1, facing);
		
		releasesScript = releases;
	}
	
	@Override
	protected final void refreshFrames(int loopCount, boolean force)
	{
		setFrameSetAt(frameSets, loopCount, force, spriteIndex, facing);
	}

	@Override
	protected final void render(Graphics g)
	{
		if(dormant || finished) return;
        
		// Converts the map position to screen space. A 48 px margin keeps partly visible units
		// drawn; for example, x 150 with cameraX 200 gives -50, which is skipped.
		int paintX = x- GameScreen.worldView.cameraX;
		int paintY= y- GameScreen.worldView.cameraY + GameScreen2.letterboxHeight;
		
		// 超出屏幕范围则不绘制
		if(paintX <-48 || paintY <-48 || paintX >GameConfig.screenWidth+48 || paintY >GameConfig.screenHeight+48)
		{
			return;
		}

		if(headEffectSprite != null)
		{
			headEffectSprite.draw(g, paintX, paintY);
		}

		if (bounds != null)
		{
			// The current frame index is copied in before drawing so the sprite shows this unit's
			// frame.
			bounds.frameIndex = frameIndex;
			bounds.draw(g, paintX, paintY);
		}
		
		if(overlay != null)
		{
			// The overlay is drawn 35 px above the unit.
			overlay.draw(g, paintX, paintY -35);
		}
	}
	
	@Override
	protected final void clearSprite()
	{
		// A second call finds frameSets already null and does nothing more.
		itemRewards = null;
		
		if(frameSets != null)
		{
			int len = frameSets.length;
			for(int i = 0; i < len; i++)
			{
				if(frameSets[i] != null)
				{
					frameSets[i].clearEffect();
	                frameSets[i] = null;                  
                }
			}
			
			frameSets = null;
		}
	}

	@Override
	final protected void removeFromWorld()
	{
		// Type 1 units live in mapObjects and types 4 to 7 in baseDrawables; types 9 and 99 are
		// not removed here.
		switch(npctype)
		{
		case 1:
			GameScreen.mapObjects.removeElement(this);
			break;
			
		case 4:
		case 5:
		case 6:
		case 7:
			GameScreen.baseDrawables.removeElement(this);
			break;
		}
		
		return;
	}
	
	/**
	 * Reward rows of kind, id and amount, read only in mode 1.
	 */
	private short[][] itemRewards;

	// 子类型
	public int subType;
	// 子参数
	public int subParam;
	
	// 副功能
	public byte mode;
	
	/**
	 * For portals this is the destination map; for shop-mode units it is the equipment id used to
	 * build tradeItem.
	 */
	public short targetId;
	
	/**
	 * The proximity state used by checkInteraction: 0, 1 or 2.
	 */
	private int actionState;
	
	private Sprite headEffectSprite;
	
	/**
	 * Forms part of the "mapId,mapIndex" key recorded when the unit is used up.
	 */
	public int mapIndex;
	
	/**
	 * While true, interactions still play out, but shop and reward actions and portal requests are
	 * withheld.
	 */
	public boolean busy;
	
	/**
	 * Holds the last trade preview step; it appears in errorText when update throws.
	 */
	private String debugInfo = "";
	
	/**
	 * Set once the unit is used up; update then removes it and render draws nothing.
	 */
	private boolean finished;
	
	/**
	 * Chooses the behaviour: 1, 5, 6, 7, 9 and 99 are handled in update, and 4 only in
	 * removeFromWorld.
	 */
	public int npctype;
	
	private FrameSpec[] frameSets;

}
