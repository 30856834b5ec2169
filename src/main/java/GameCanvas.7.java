import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
	static SpriteSheet font;
	private static Image bannerImage;
	public static Graphics graphics;
	public static boolean isActive;
	static int hudTimer;
	public static final int[] flashColors = {-16711936, -16733696, -16261377, -16759862};
	public static int[] introScript = {42, 40, 64, 18, 86, 40, 64, 62, 42, 40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64,
			20, 84, 40, 64, 60, 44, 40};
	public static int[] iconCoords = {36, 40, 64, 12, 92, 40, 64, 68};
	public static boolean hudVisible = false;
	public static int menuSelection2;
	public static int gridStep = 5;
	public static int limitTime = 60;
	public static int maxTime = 60;
	public static int powerUpgrades = 0;
	public static int tickCount = 0;
	public static long startTime = 0L;
	public static int levelIndex2;
	public static int animFrame;
	public static int frameCount;
	public static boolean censored;
	public static boolean focusLost;
	static int attractTimer;
	static int attractPlayerX;
	static int attractPlayerY;
	public static int optionTwo;
	static final int[] spawnTable;
	static final int[] itemTable;
	public static int scrollTitleActorsOut;
	public static int cameraX;
	public static int cameraY;
	public static int bonusIcon;
	public static int menuOffset;
	public static int selectedItem;
	public static boolean actionRunning;
	public static boolean paused;
	public static int menuIndex;
	public static int subActionFlag;
	public static int musicEnabled;
	public static final int[] cellSizes;
	public static Actor focusActor;
	public static int levelIndex;
	public static int killCount;
	public static int killGoal;
	public static String mainMenuTexts;
	public static String classAdvancementInfoText;
	public static int actorPositionSolvingX;
	public static int actorPositionSolvingY;
	public static int dialogPortrait;
	public static int dialogStyle;
	public static int classAdvancementHasText;
	public static int screen;
	public static Actor player;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * actionIds, actions, actionFrameTime and currentActionBytecodePositions are parallel arrays
	 * indexed by tile index.
	 */
	public static byte[][][] actions;
	public static short[] actionIds;
	public static short[] actionFrameTime;
	public static int[][] currentActionBytecodePositions;
	public static boolean gameDataLoaded;
	public static boolean cheatEnabled;
	public static boolean canSkip;
	public static boolean canAct;
	public static int pendingActionCount;
	public static int[] pendingActionIndexes;
	public static byte[] pendingActionEndFlags;
	public static boolean npcsMoving;
	static final int[] opcodeLengths;
	static int cooldown;
	static boolean choicePending;
	static boolean choiceAccepted;
	static int acceptScriptId;
	static int declineScriptId;
	static final int[] choiceEffects;
	static boolean forceTileEnd;
	static final int saveSize;
	static byte[] saveData;
	public static boolean saveFlag;
	public static int flagBits;

	// Each copied event ends with two extra bytes holding the offset of its first step.
	public static final void loadMapData(byte[] data) {
		int pos = 0;
		
		// The action count is one signed byte, so the format holds at most 127 actions.
		short actionCount = (short) data[pos++];
		
		actions = new byte[actionCount][][];
		actionIds = new short[actionCount];
		currentActionBytecodePositions = new int[actionCount][];

		for (int i = 0; i < actionCount; i++) {
			// Ids are little-endian 16-bit values. For example, bytes 0x34 and 0x12 give 0x1234.
			actionIds[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			
			byte eventCount = data[pos++];
			pos += 2;
			
			actions[i] = new byte[eventCount][];
			currentActionBytecodePositions[i] = new int[eventCount];

			for (int j = 0; j < eventCount; j++) {
				int eventStart = pos;
				byte eventType = data[pos++];
				pos++;
				
				// Types 2 and 3 carry a 16-bit actor id or actor type. It must be skipped so the
				// step count is read from the right place.
				switch (eventType) {
				case 2:
					pos += 2;
					break;
								
				case 3:
					pos += 2;
					break;
					
				default:
					break;
				}
				
				short stepCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				// This offset from the event start is where the steps begin. It becomes the
				// event's initial instruction pointer.
				int opCodeSearchLoopMax = pos;
				for (int k = 0; k < stepCount; k++) {
					pos += 2;	// step time
	
					byte opcodeCount = data[pos++];
					
					for (int opCodeSearchLoopCounter = 0; opCodeSearchLoopCounter < opcodeCount; opCodeSearchLoopCounter++) {
						byte opcode;
						
						// Opcodes from 100 up take their length from opcodeLengths. The byte
						// counts skipped in this walk must match what runTileScript and
						// executeOpcode read for every opcode, or events are cut at the wrong
						// offsets.
						if ((opcode = data[pos++]) >= 100) {
							pos += getOpcodeLength(opcode);
						} else {
							switch (opcode) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								pos += 2;	// x
								pos += 2;	// y
								break;
								
							case 22:
							case 32:
							case 42:
								pos++;
								break;
								
							case 23:
							case 24:
							case 43:
							case 44:
								pos += 4;	// flags
								break;
								
							case 34:
							case 35:
							case 36:
								// Opcodes 34 to 36 carry a 2-byte id and then 1 to 3 two-byte
								// params: 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
								pos += ((opcode - 34) % 3 + 1 << 1) + 2;
								break;
								
							case 37:
							case 38:
							case 39:
								// Opcodes 37 to 39 carry 1 to 3 two-byte params: 37 skips 2 bytes,
								// 38 skips 4 and 39 skips 6.
								pos += (opcode - 34) % 3 + 1 << 1;
								break;
								
							default:
								break;
							}
						}
					}
				}
				int eventLength = pos - eventStart;
				// Two extra bytes hold the first step's offset, so a tile can rewind its events
				// without parsing the map data again.
				actions[i][j] = new byte[eventLength + 2];
				currentActionBytecodePositions[i][j] = opCodeSearchLoopMax - eventStart;
				System.arraycopy(data, eventStart, actions[i][j], 0, eventLength);
				
				actions[i][j][eventLength] = (byte)(currentActionBytecodePositions[i][j] & 0xff);
				actions[i][j][eventLength + 1] = (byte)(currentActionBytecodePositions[i][j] >> 8 & 0xff);
			}
		}
		// Frame times are created after parsing. resetTileStates then sets every tile to -1 (not
		// started).
		actionFrameTime = new short[actionCount];
		resetTileStates();
	}
	
	/**
	 * Clears gameDataLoaded so updateTiles runs again. Every tile is marked not started and
	 * rewound to its stored start offset.
	 */
	public static final void resetTileStates() {
		gameDataLoaded = false;
		for (int i = 0; i < actionFrameTime.length; i++)
			actionFrameTime[i] = -1;

		for (int i = 0; i < actionIds.length; i++) {
			byte[][] events = actions[i];
			
			for (int j = 0; j < events.length; j++) {
				byte[] currentEvent = events[j];
				currentActionBytecodePositions[i][j] = 
					(currentEvent[currentEvent.length - 2] & 0xff) + 
							(currentEvent[currentEvent.length - 1] << 8 & 0xff);
			}
		}
	}
	
	public static final void clearMapData() {
		actions = null;
		actionIds = null;
		actionFrameTime = null;
		currentActionBytecodePositions = null;
	}
	
	/**
	 * The index must be valid. If the id is unknown, findTileIndex returns -1, which throws here.
	 */
	public static final void startScript(int actionIndex) {
		npcsMoving = false;
		actionRunning = true;
		actionFrameTime[actionIndex] = 0;
		killCount = 15;
		clearInput();
		Actor.scriptStep = 0;
		Actor.setCinematic(true);
	}
	
	public static final void setTileReady(int tile) {
		actionFrameTime[tile] = 0;
	}
	
	/**
	 * A time of -2 stops runTileScript from running the tile. The events are rewound so a later
	 * start replays from the first step.
	 */
	public static final void suspendTile(int tile) {
		actionFrameTime[tile] = -2;
		
		byte[][] events = actions[tile];
		
		for (int i = 0; i < events.length; i++) {
			byte[] event = events[i];
			
			currentActionBytecodePositions[tile][i] =
					(event[event.length - 2] & 0xff) + 
							(event[event.length - 1] << 8 & 0xff);
		}
	}
	
	/**
	 * This rewinds the events and sets frame 0, so the tile replays from its first step on the
	 * next tick.
	 */
	public static final void restartTile(int tile) {
		actionFrameTime[tile] = 0;
		
		byte[][] events = actions[tile];
		
		for (int i = 0; i < events.length; i++) {
			byte[] event = events[i];
	
			currentActionBytecodePositions[tile][i] =
					(event[event.length - 2] & 0xff) + 
							(event[event.length - 1] << 8 & 0xff);
		}
	}
	
	/**
	 * Marks the tile done and returns to free play. subActionFlag is set only when the tile is not
	 * pending.
	 */
	public static final void finishTile(int tile) {
		npcsMoving = true;
		actionRunning = false;
		actionFrameTime[tile] = -2;
		
		if (levelIndex2 != 15)
			killCount = 0;
		if (!isTileActive(tile)) {
			subActionFlag = 1;
		}
		
		if (levelIndex != 9 && levelIndex != 3)
			musicEnabled = 1;
		
		canSkip = true;
		canAct = false;
		clearCineActors();
		if (screen != 17 && screen != 18)
			closeMenu();
	}
	
	public static final int findTileIndex(int tileId) {
		for (int i = 0; i < actionIds.length; i++)
			if (actionIds[i] == tileId)
				return i;

		return -1;
	}
	
	public static final void updateTiles() {
		// Mask 131072 is key code -4 in keyToMask. Pressing it while canSkip is set clears
		// gameDataLoaded so the tiles keep running.
		if (isPressed(131072) && canSkip) {
			cheatEnabled = true;
			gameDataLoaded = false;
			clearInput();
		}
		
		if (gameDataLoaded)
			return;
		
		for (int i = 0; i < actionIds.length; i++) {
			boolean tileAlreadyRunning = false;
			
			for (int pi = 0; pi < pendingActionCount; pi++)
				if (i == pendingActionIndexes[pi]) {
					tileAlreadyRunning = true;
					break;
				}
			
			// Pending tiles are left to runPendingTiles, which applies their own finish flag.
			// Here, finish mode 1 ends a tile rather than looping it.
			if (!tileAlreadyRunning)
				runTileScript(i, tileAlreadyRunning, 1);
		}
	}
	
	public static final void runPendingTiles() {
		for (int i = 0; i < pendingActionCount; i++)
			runTileScript(pendingActionIndexes[i], true, pendingActionEndFlags[i]);
	}
	
	public static final boolean isTileActive(int tile) {
		boolean tileAlreadyRunning = false;
		
		for (int i = 0; i < pendingActionCount; i++)
			if (tile == pendingActionIndexes[i]) {
				tileAlreadyRunning = true;
				break;
			}
				
		return tileAlreadyRunning;
	}
	
	// True when a started tile is not among the pending ones.
	public static final boolean hasRunningTile() {
		if (actionFrameTime != null) {
			for (int i = 0; i < actionFrameTime.length; i++) {
				if (actionFrameTime[i] >= 0) {
					boolean pending = false;
					for (int pi = 0; pi < pendingActionCount; pi++) {
						if (i == pendingActionIndexes[pi]) {
							pending = true;
							break;
						}
					}
					if (!pending)
						return true;
				}
			}
		}
		return false;
	}
	
	// finishMode 0 restarts the tile once all its events are done, any other value finishes it.
	public static final void runTileScript(int tile, boolean pending, int finishMode) {
		Actor foundActor = null;
		// Only tiles with a frame time of 0 or more run. A time of -1 means not started, and -2
		// means suspended or finished.
		if (actionFrameTime[tile] >= 0) {
			boolean allDone = true;
			byte[][] events = actions[tile];
			// This is a post-increment, so this tick uses the old value. The first tick after
			// startScript runs frame 0.
			short frame = actionFrameTime[tile]++;
			for (int eventIndex = 0; eventIndex < events.length; eventIndex++) {
				Actor currentActor = null;
				byte[] event = events[eventIndex];
				// An event is done once its pointer reaches the two trailing offset bytes.
				if (currentActionBytecodePositions[tile][eventIndex] < event.length - 2) {
					byte eventType = event[0];
					switch (eventType) {
					case 2:
						currentActor = findActorById((event[2] & 0xff) + ((event[3] & 0xff) << 8));
						break;
						
					case 3: {
						short actorType = (short) ((event[2] & 0xff) + ((event[3] & 0xff) << 8));
						// The key packs actor type, tile index and event index, so the same
						// spawned actor is found again on later ticks. For example, type 5, tile
						// 2, event 1 gives 0x50201.
						int targetActorId = (actorType << 16) + (tile << 8) + eventIndex;
						if ((currentActor = findCineActorById(targetActorId)) == null) {
							player.spawnActor(-2, actorType, 0, 0, 0, 200, false);
							(currentActor = Actor.lastCreated).scriptId = targetActorId;
							currentActor.visible = false;
							// The actor is spawned hidden with flag bit 1 cleared. Later flag
							// opcodes can reveal it.
							currentActor.flags &= ~1;
							addCineActor(currentActor);
						}
						break;
					}
					
					default:
						break;
					}
					int nextEventIp = currentActionBytecodePositions[tile][eventIndex];
					int targetX = 0;
					int targetY = 0;
					short moveEndTime = -1;
					short targetTime = (short) ((event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8));
					nextEventIp += 2;
					byte codeCount = event[nextEventIp++];
					for (int ip = 0; ip < codeCount; ip++) {
						byte eventCode;
						if ((eventCode = event[nextEventIp++]) >= 100) {
							nextEventIp += executeOpcode(eventCode, event, nextEventIp, frame, targetTime, currentActor);
						} else {
							switch (eventCode) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41: {
								short x = (short) ((event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8));
								nextEventIp += 2;
								short y = (short) ((event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8));
								nextEventIp += 2;
								// Move targets are kept while frame <= targetTime. The move below
								// divides the remaining distance by the frames left, so it lands
								// exactly on moveEndTime. For example, 30 px away at frame 8 with
								// an end of 10 moves 10 px on each of frames 8, 9 and 10.
								if (frame <= targetTime) {
									targetX = x;
									targetY = y;
									if (eventCode == 12) {
										// 65 is half of the 130-pixel view, so opcode 12 centres
										// the view on the point. Opcodes 11 and 12 clamp so the
										// 130x130 view stays inside the map.
										targetX -= 65;
										targetY -= 65;
									}
									if (eventCode == 11 || eventCode == 12) {
										if (targetX < 0) {
											targetX = 0;
										} else if (targetX > mapWidth - 130) {
											targetX = mapWidth - 130;
										}
										if (targetY < 0) {
											targetY = 0;
										} else if (targetY > mapHeight - 130) {
											targetY = mapHeight - 130;
										}
									}
									moveEndTime = targetTime;
								}
								// A type 3 actor with a step at frame 0 is placed on the point
								// instead of moving there.
								if (eventType == 3 && frame == 0 && targetTime == 0) {
									currentActor.posX = x;
									currentActor.posY = y;
								}
								continue;
							}
							
							case 22:
							case 32:
							case 42:
								if (targetTime <= frame) {
									int animation;
									// The byte is read unsigned, giving 0 to 255.
									if ((animation = event[nextEventIp]) < 0) {
										animation += 256;
									}
									currentActor.setAnimation(animation);
								}
								nextEventIp++;
								continue;
								
							case 23:
							case 43:
								if (targetTime <= frame) {
									int flags;
									// Bit 0 of the word is copied into bit 16. After the shift,
									// only the high 16 bits reach the actor, with bit 0 mirrored
									// into the low visibility bit. For example, a word of 1
									// becomes 0x10001, which shifts to 1.
									if (((flags = (event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8)
											+ ((event[nextEventIp + 2] & 0xff) << 16) + ((event[nextEventIp + 3] & 0xff) << 24)) & 1) != 0) {
										flags |= 0x10000;
									}
									currentActor.flags |= flags >> 16;
									currentActor.visible = (currentActor.flags & 1) != 0;
								}
								nextEventIp += 4;
								continue;
								
							case 24:
							case 44:
								if (targetTime <= frame) {
									int flags;
									if (((flags = (event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8)
											+ ((event[nextEventIp + 2] & 0xff) << 16) + ((event[nextEventIp + 3] & 0xff) << 24)) & 1) != 0) {
										flags |= 0x10000;
									}
									currentActor.flags &= ~(flags >> 16);
								}
								currentActor.visible = (currentActor.flags & 1) != 0;
								nextEventIp += 4;
								continue;
								
							case 34:
							case 35:
							case 36: {
								int specialEventId = (event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8);
								nextEventIp += 2;
								foundActor = findActorById(specialEventId);
								break;
							}
							
							case 37:
							case 38:
							case 39:
								break;
								
							default:
								continue;
							}
							// The param count is 1 for 34 and 37, 2 for 35 and 38, and 3 for 36
							// and 39.
							int paramCount = (eventCode - 34) % 3 + 1;
							int param3 = -1;
							int param2 = -1;
							int param1 = -1;
							if (paramCount >= 1) {
								param1 = (event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8);
								nextEventIp += 2;
							}
							if (paramCount >= 2) {
								param2 = (event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8);
								nextEventIp += 2;
							}
							if (paramCount >= 3) {
								param3 = (event[nextEventIp] & 0xff) + ((event[nextEventIp + 1] & 0xff) << 8);
								nextEventIp += 2;
							}
							// An existing actor skips the action
							if (foundActor != null)
								foundActor = null;
							else if (targetTime == frame)
								applyEventAction(param1, param2, param3, paramCount);
						}
					}
					// The pointer moves past a step only once its time is reached (targetTime <=
					// frame). Before that, the same step is read again on the next tick.
					if (targetTime == frame) {
						currentActionBytecodePositions[tile][eventIndex] = nextEventIp;
					} else if (targetTime < frame) {
						currentActionBytecodePositions[tile][eventIndex] = nextEventIp;
					}
					// When a type 3 event finishes, it removes the actor it spawned.
					if (currentActionBytecodePositions[tile][eventIndex] < event.length - 2) {
						allDone = false;
					} else if (eventType == 3) {
						removeActor(currentActor);
					}
					if (moveEndTime >= 0) {
						// Event type 1 moves the camera. Every other type moves the event's actor.
						if (eventType == 1) {
							cameraX += (targetX - cameraX) / (moveEndTime - frame + 1);
							cameraY += (targetY - cameraY) / (moveEndTime - frame + 1);
							updateCamera();
						} else {
							currentActor.posX += (targetX - currentActor.posX) / (moveEndTime - frame + 1);
							currentActor.posY += (targetY - currentActor.posY) / (moveEndTime - frame + 1);
							currentActor.updatePosition();
						}
					}
				}
			}
			// forceTileEnd, set by opcode 0x65, ends this tile after the other script has started.
			if (allDone || forceTileEnd) {
				forceTileEnd = false;
				if (finishMode == 0) {
					restartTile(tile);
					return;
				}
				finishTile(tile);
				// The choice made by opcode 0x72 is settled after the tile finishes. Accepting
				// costs a fifth of hero health but never drops it below 1, so 50 becomes 40 and 3
				// stays 3. Declining cuts limitTime by a third, so 60 becomes 40.
				if (choicePending) {
					choicePending = false;
					canSkip = false;
					removeActor(player.linkedActor);
					player.linkedActor = null;
					if (choiceAccepted) {
						startScript(findTileIndex(acceptScriptId));
						Actor.hero.health -= Actor.hero.health / 5;
						if (Actor.hero.health <= 0) {
							Actor.hero.health = 1;
						}
					} else {
						startScript(findTileIndex(declineScriptId));
						limitTime -= limitTime / 3;
					}
				}
			}
		}
	}
	
	/**
	 * Only the two-param form acts, and the first param selects the effect. The one-param and
	 * three-param forms do nothing.
	 */
	static final void applyEventAction(int eventParam1, int param1, int eventObjectId, int payloadLength) {
		if (payloadLength == 1)
			return;
		
		if (payloadLength == 2) {
			switch (eventParam1) {
			case 0:
				killGoal = 65;
				killCount = 15;
				return;
				
			case 1:
				killCount = 15;
				return;
				
			case 2:
				killCount = 0;
				return;
				
			case 3:
				setScreen(15);
				break;
				
			default:
				break;
			}
		}
	}
	
	static final int getOpcodeLength(int opcode) {
		return opcodeLengths[opcode - 100];
	}
	
	// Opcodes from 100 up; returns the number of parameter bytes to skip.
	static final int executeOpcode(int opcode, byte[] eventBytecode, int nextEventIp, int currentTime, int targetTime, Actor actor) {
		int opcodeLength = getOpcodeLength(opcode);
		if (currentTime != targetTime)
			return opcodeLength;
		
		switch (opcode) {
		case 0x64: { // Teleport
			short actorId = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			nextEventIp += 2;
			short x = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			nextEventIp += 2;
			short y = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			
			Actor entity = findActorById(actorId);
			entity.setPosition(x, y);
			break;
		}
			
		case 0x65: { // Start another script
			short eventSequenceId = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			forceTileEnd = true;
			startScript(findTileIndex(eventSequenceId));
			break;
		}
			
		case 0x66: { // Play sound
			short soundIndex = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			nextEventIp += 2;
			byte loops = eventBytecode[nextEventIp];
			if (loops == 0)
				loops = -1;
			
			playSound(soundIndex, loops);
			break;
		}
			
		case 0x67: // Stop sound
			stopSound();
			break;
			
		case 0x68: { // Shake screen
			short shakeCount = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			startShakeY(shakeCount);
			break;
		}
		
		case 0x6A: {
			int animation = eventBytecode[nextEventIp] & 0xff;
			// While the actor is animating, the new animation is queued. Otherwise it becomes the
			// next one.
			if (actor.isAnimating()) {
				actor.queueAnimation(animation);
				break;
			}
			actor.nextAnimation = animation;
			break;
		}
			
		case 0x6B: { // Set flags
			int flags = (eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8)
				+ ((eventBytecode[nextEventIp + 2] & 0xff) << 16) + ((eventBytecode[nextEventIp + 3] & 0xff) << 24);
			actor.flags |= flags;
			break;
		}
			
		case 0x6C: { // Clear flags
			int flags = (eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8)
				+ ((eventBytecode[nextEventIp + 2] & 0xff) << 16) + ((eventBytecode[nextEventIp + 3] & 0xff) << 24);
			actor.flags &= ~flags;
			break;
		}
		
		case 0x6F:
		case 0x74: { // Dialog, at given coordinates or at the actor
			int txt = eventBytecode[nextEventIp] & 0xff;
			nextEventIp++;
			int optionCount = eventBytecode[nextEventIp] & 0xff;
			nextEventIp++;
			int intro1 = eventBytecode[nextEventIp] & 0xff;
			nextEventIp++;
			int intro2 = eventBytecode[nextEventIp] & 0xff;
			nextEventIp++;
			int ix;
			int iy;
			if (opcode == 0x6F) {
				ix = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
				nextEventIp += 2;
				iy = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			} else {
				actor.computeBounds();
				ix = actor.posX;
				iy = actor.bounds[1];
			}
			
			// While a dialog text is set, further dialog opcodes do nothing.
			if (mainMenuTexts == null) {
				mainMenuTexts = getText(txt, optionCount);
				classAdvancementInfoText = getText(0, intro1 + 108);
				scrollTitleActorsOut = 0;
				dialogPortrait = intro1;
				dialogStyle = intro2;
				dialogPortrait = -1;
				boolean hasPortrait = dialogPortrait != -1 && dialogPortrait <= 2;
				font.lineOffset = 0;
				font.wrapText(new StringBuffer().append('}').append(mainMenuTexts).toString(), hasPortrait ? 25 : 103);
				classAdvancementHasText = 0;
				// The position is stored relative to the camera.
				actorPositionSolvingX = ix - cameraX;
				actorPositionSolvingY = iy - cameraY;
				setGameState(5);
			}
			break;
		}
		
		case 0x71: 
			removeActor(actor);
			break;
		
		case 0x72: 
			cooldown = randomRange(0, 5);
			// The effect appears at the view centre, camera plus 65.
			player.spawnEffect(choiceEffects[cooldown], cameraX + 65, cameraY + 65);
			
			acceptScriptId = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			nextEventIp += 2;
			
			declineScriptId = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			
			choicePending = true;
			choiceAccepted = false;
			break;
			
		case 0x73: 
			canSkip = false;
			break;
			
		case 0x75: 
			canAct = true;
			attractPlayerX = actor.posX;
			attractPlayerY = actor.posY;
			attractTimer = 0;
			break;
		
		case 0x77:
			setGameState(17);
			break;
		
		case 0x78:
			actor.animationIndex = eventBytecode[nextEventIp] & 0xff;
			break;
		
		case 0x79:
			setGameState(18);
			break;
			
		default:
			break;
		}
		
		return opcodeLength;
	}
	
	public static final void saveSeedRecord(boolean setting) {
		try {
			// Only record 1 is used. Writing stores saveSize bytes and adds the record if the
			// store is empty. Reading fills saveData and sets saveFlag. Reading an empty store
			// leaves saveData unchanged. Exceptions are swallowed.
			RecordStore rs = RecordStore.openRecordStore("/dvseed.sav", true);
			if (rs.getNumRecords() > 0) {
				if (setting)
					rs.setRecord(1, saveData, 0, saveSize);
				else {
					rs.getRecord(1, saveData, 0);
					saveFlag = true;
				}
			}
			else {
				if (setting)
					rs.addRecord(saveData, 0, saveSize);
				else {
					rs.closeRecordStore();
					return;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.toString();
		}
	}
	
	public static final void setFlagBits(int bits) {
		// Only the low 8 bits are added. Bits accumulate and are never cleared here.
		flagBits |= bits & 0xFF;
	}
	
	private static void drawStartScreen() {
		setClip(0, 0, 130, 130);
		if (bannerImage == null)
			loadLevel(0, true);
		drawImage(bannerImage, 0, 0, 0);
		font.lineOffset = 0;
		// Blinking prompt
		if (frameCount % 10 > 5)
			font.drawString(graphics, getText(0, 10), 65, 110, 17);
		if (anyPressed())
			setScreen(2);
	}
	
	// Maps a key code to its bit in the key mask.
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
		case -62:
			return 8192;
		case -61:
			return 4096;
		case -60:
			return 32768;
		case -59:
			return 16384;
		case -26:
			return 65536;
		case -4:
			return 131072;
		case -1:
			return 262144;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}
}
