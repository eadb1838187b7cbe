/*
 * Builds or rebuilds the game world on a background thread, choosing the path from
 * GameLoop.transitionMode. Mode 1 starts from GameUtil2.startMapId. Mode 2 discards the current
 * player and map and recreates both as resumed. Mode 3 swaps only the map and keeps the player.
 * createWorld must run before applySavedFlags and enterWorld, because both dereference
 * GameScreen.player and GameScreen.worldView. After a mode finishes, a shared tail switches
 * GameLoop to state 20, prepares menus, teleport entries and the trade item, and then starts the
 * map script or the bars. Each step raises loadProgress toward loadTotal.
 */
package base;

import unnamed.EquipmentData;
import unnamed.GameUtil2;

/**
 * Every field it reads or writes is a static on GameLoop, GameScreen or GameUtil2, so the loader
 * and the rest of the game share state through those classes.
 */
public final class GameLoader extends Thread
{	
	/**
	 * Builds the map and the player only when they are null, so objects that already exist survive
	 * a mode 1 load. The method adds three progress steps in all.
	 */
	private static void createWorld(boolean isResumed)
	{
		// 完成度多 +1
		GameLoop.worldScreen.loadProgress ++;
		{
			// The GameMap is built from nextMapId, so the caller must set that field first, as
			// mode 1 does with startMapId.
			if(GameScreen.worldView == null)
				GameScreen.worldView = new GameMap(GameLoop.worldScreen.nextMapId, isResumed);
			
			GameLoop.worldScreen.loadProgress ++;
			{
				if(GameScreen.player == null)
					GameScreen.player = new World(isResumed);
				
				// 完成度多 +1
				GameLoop.worldScreen.loadProgress ++;
			}
		}
	}

	/**
	 * Requires both GameScreen.player and GameScreen.worldView to be non-null, because it moves
	 * the player onto a portal, wakes it and centres the camera on it. It adds two progress steps.
	 */
	private static void enterWorld()
	{
		{
			// 重置玩家
			
			GameScreen.player.setPosition(0, 0, 0);
			
			moveToPortal(true);
			
			// On a miss the search falls back to any subParam 1 portal. If teleportRequested is
			// set, the second call still looks only for subParam 3, because that branch is tested
			// first in moveToPortal.
			if(GameScreen.player.x <=0 || GameScreen.player.y <=0)
			moveToPortal(false);
			
			// 完成度多 +1
			GameLoop.worldScreen.loadProgress ++;
			{
				GameScreen.player.cameraFollows = true;
				GameScreen.player.setAction(0);
				GameScreen.player.dormant = false;
				
				GameScreen.player.refreshFrames(-1, true);

			{
				GameScreen.worldView.focusOn(GameScreen.player.x, GameScreen.player.y);
				
				GameScreen.worldView.trackPosition(GameScreen.player.x, GameScreen.player.y, GameScreen.player.facing);
				
				// Cleared only after positioning, because moveToPortal reads this flag to choose
				// which portal to use.
				GameLoop.worldScreen.teleportRequested = false;
			}
			
			// 完成度多 +1
			GameLoop.worldScreen.loadProgress ++;
		
				
		}
		
		return;
	}
	}

	 /**
	  * Chooses a type 6 unit by state. While teleporting, the first subParam 3 unit is used. With
	  * recoverPos, the first subParam 1 unit that leads back to previousMapId is used. Otherwise
	  * any subParam 1 unit is used. If none match, the position is left unchanged.
	  */
	 private static void moveToPortal(boolean recoverPos)
	 {
		  // baseDrawables is scanned in list order and entries that are not Npc are skipped, so
		  // the earliest matching portal in the list wins.
		  int i = 0;
		  int size = GameScreen.baseDrawables.size();
	      for(;i< size;i++)
	      {
	    	  if(GameScreen.baseDrawables.elementAt(i) instanceof Npc)
	    	  {
	    		  Npc npc=(Npc)GameScreen.baseDrawables.elementAt(i);
	    		  if(npc.npctype == 6)
	    		  {
	    			  if(GameLoop.worldScreen.teleportRequested)
	    			  {
	    				  if(npc.subParam == 3)
	    				  {
	    					  GameScreen.player.setPosition(npc.x,npc.y,npc.facing); 
	    					  break;
	    				  }
	    			  }
	    			  else if(recoverPos)
	    			  {
	    				  if(npc.subParam == 1 && npc.targetId == GameLoop.worldScreen.previousMapId) 
	        			  {
	        				  GameScreen.player.setPosition(npc.x,npc.y,npc.facing); 
	        				  break;
	        			  }
	    			  }
	    			  else 
	    			  {
	    				  if(npc.subParam == 1) 
	        			  {
	        				  GameScreen.player.setPosition(npc.x,npc.y,npc.facing); 
	        				  break;
	        			  }
	    			  }
	    		  }
	    	  }
	     }
	 }
	 
	 // 恢复存档标志
	private static void applySavedFlags()
	{
		// Only entries equal to 1 count. Index 0 sets GameScreen.flags[17], index 1 sets
		// flags[16], and index 2 sets expScale to 3; any other index is ignored. Index 2 needs the
		// player, so this must run after createWorld.
		if(GameLoop.flags != null)
		{
			for(int i =0; i< GameLoop.flags.length;i++)
			{
				if(GameLoop.flags[i]==1)
				{
					switch(i)
					{
						case 0:
							GameScreen.flags[17] = 1;
							break;
							
						case 1:
							GameScreen.flags[16] = 1;
							break;

						case 2:
							GameScreen.player.expScale = 3;
							break;
					}
				}
			}
		}
		
		return;
	 }
	 
	@Override
	public final void run()
	{
		// 防护操作
		if(GameLoop.transitionMode==10)
		{
			return;
		}
		
		// 完成度重置
		GameLoop.worldScreen.loadProgress = 1;
		
		// 非全屏
		GameLoop.worldScreen.loadingScreen = false;
		
		switch (GameLoop.transitionMode)
		{
			// 开始游戏
			case 1:
			{
				GameLoop.worldScreen.loadTotal = 46;
				{
					// 加载角色信息
					GameUtil2.loadTables();
					
					GameLoop.worldScreen.pickTip();
					
					// 完成度多 +1
					GameLoop.worldScreen.loadProgress ++;
					{
						// 设置游戏当前地图
						GameLoop.worldScreen.nextMapId = GameUtil2.startMapId;
						
						{
							// Saved flags are applied after this call, because flag index 2 writes
							// to the freshly created player.
							createWorld(false);
							{
								if(GameLoop.flags!=null)
								{
									applySavedFlags();
								}
								
								// 完成度多 +1
								GameLoop.worldScreen.loadProgress ++;
								{
									enterWorld();
								}
								
							}
						}
					}
				}
				
				break;
			}
			
			// 保持情节继续游戏
			case 2:
			{
				GameLoop.worldScreen.loadTotal = 46;
	
				{
					// 加载角色信息
					GameUtil2.loadTables();
					
					GameLoop.worldScreen.pickTip();
					
					GameLoop.worldScreen.loadProgress ++;
					{
						// The player and map are nulled first so that createWorld's null checks
						// rebuild both with isResumed set to true.
						if(GameScreen.player != null)
						{
							GameScreen.player.clearSprite();
							GameScreen.player = null;
						}
						
						GameLoop.worldScreen.loadProgress ++;
						{
							if(GameScreen.worldView != null)
							{
								GameScreen.worldView.reset();
								GameScreen.worldView = null;
							}
							
							GameUtil2.resetAll();
							
							GameLoop.worldScreen.loadProgress ++;
							
							createWorld(true);
							{
								{
									if(GameLoop.flags!=null)
									{
										applySavedFlags();
									}
									
									// This path never calls enterWorld, so the player keeps
									// whatever position World(true) gives it, and
									// teleportRequested is not cleared here.
									GameScreen.player.cameraFollows = true;
									
									{
										GameScreen.player.refreshFrames(-1, true);
								
										GameScreen.worldView.focusOn(GameScreen.player.x, GameScreen.player.y);
										
										GameScreen.worldView.trackPosition(GameScreen.player.x, GameScreen.player.y, GameScreen.player.facing);
										
									}
				                    GameLoop.worldScreen.loadProgress ++;
								}
								
							}
						}
					}
				}
				break;
			}
				
				// 读取进度
			case 3:
			{
				GameLoop.worldScreen.loadTotal = 21;
				
				GameLoop.worldScreen.pickTip();
				
				{
					// 记下上一张地图是否为战斗地图
					GameUtil2.wasBattleMap = GameUtil2.battleMap;
					
					GameLoop.worldScreen.loadProgress ++;
					{
						// This mode assumes a map is already loaded; the old map is reset and
						// replaced while GameScreen.player is kept.
						GameScreen.worldView.reset();
						GameScreen.worldView = null;
						
						GameLoop.worldScreen.loadProgress ++;
						{
							GameScreen.worldView = new GameMap(GameLoop.worldScreen.nextMapId, false);
						
							GameLoop.worldScreen.loadProgress ++;
							
							// The heroes are reloaded only when the map kind (battle or not) changed,
							// so switching between maps of the same kind keeps them.
							if(GameUtil2.battleMap != GameUtil2.wasBattleMap)
							{
								World player = GameScreen.player;
								{
									for(int i = 0, count = player.heroes.length;
										i<count;
										i++)
									{
										player.heroes[i].reload();
									}
								}
							}
							
							World.releaseClearedActors();
							
							// The target is dropped because actors from the previous map have just
							// been released.
							GameScreen.player.target = null;
							
							{
								GameScreen.worldView.buildMinimap();
							}
							GameLoop.worldScreen.loadProgress ++;
							
							// 完成度多 +1
							{
								enterWorld();
							}
							
							GameScreen.player.idleCounter = 0;
						}
					}		
				}
				
				
				break;
			}
			
			// Unknown modes return without switching state, so loadProgress stays reset to 1 and
			// loadingScreen stays false.
			default:
				return;
		
		}
		
		// Only modes 1 to 3 reach this point, since the default case and mode 10 return earlier.
		GameLoop.setState(20);
		
		// 全屏
		GameLoop.worldScreen.loadingScreen = true;
		
		if(GameLoop.worldScreen != null && GameScreen.worldView != null)
		{
			GameUtil2.setMapState((short)GameScreen.worldView.mapId, (byte)1);
			
			// 完成度多 +1
			GameLoop.worldScreen.loadProgress ++;
			{
				GameScreen.refreshPending = true;
				GameScreen.rebuildDrawList();
			
				GameLoop.worldScreen.loadProgress ++;
				
				GameLoop.worldScreen.initMenu();
			
				GameLoop.worldScreen.loadProgress ++;
				{
					// 可传送的地图
					int mapCount = GameUtil2.mapCells.length;
					// The list is rebuilt on every load from mapCells in index order. For example,
					// kinds [0,1,1] give two entries.
					GameLoop.worldScreen.mapEntries.removeAllElements();
					for(int i = 0; i<mapCount; i++)
					{
						if(GameUtil2.mapCells[i].kind==1)
						{
							GameLoop.worldScreen.mapEntries.addElement(GameUtil2.mapCells[i]);
						}
					}
					
					// 完成度多 +1
					GameLoop.worldScreen.loadProgress ++;
					{
						// 是否包含可以出售的物品？
						int count = GameScreen.baseDrawables.size();
						for(int i = 0; i<count; i++)
						{
							// The cast assumes every element of baseDrawables is an Actor; any
							// other element throws ClassCastException.
							Actor actor = 
								(Actor)GameScreen.baseDrawables.elementAt(i);
							Npc npc = null;
							if(actor instanceof Npc)
							{
								npc = (Npc)actor;
								
								// Only the first shop-mode type 5 unit with a positive subType and
								// targetId is used. If no unit matches, tradeItem keeps its
								// previous value.
								if(npc.npctype == 5 && npc.mode ==0 && npc.subType>0&&npc.targetId>0)
								{
									GameLoop.worldScreen.tradeItem = new 
										EquipmentData(npc.targetId);
									break;
								}
							}
						}
	
						// 完成度多 +1
						GameLoop.worldScreen.loadProgress ++;
						{
							GameLoop.worldScreen.hintWindow = GameUtil2.getWindow(7);
							GameLoop.worldScreen.hintTime = System.currentTimeMillis();
							
							// 完成度多 +1
							GameLoop.worldScreen.loadProgress ++;
							{
								// When a pending sequence has releaseScript set, the entry script and fade
								// are both skipped, and GameScreen2.inputEnabled is not set on that
								// path.
								if(GameLoop.worldScreen.sequence != null 
									&& GameLoop.worldScreen.releaseScript)
								{
									GameLoop.worldScreen.sequence.waiting = false;
									GameScreen2.clearKeys();
								}
								else if(GameScreen.worldView.script!=null)
								{
									// A map with its own script runs it. Only a map without a
									// script gets bars opened and input enabled directly.
									GameScreen.worldView.script.update();
								}
								else
								{
									GameLoop.worldScreen.openBars(0, null);
									GameScreen2.inputEnabled = true;
								}
							}
						}
					}
				}
			}
		}
		
		// 释放地图信息占用的内容
		GameLoop.loadingSprite = null;
		
	} 
}
