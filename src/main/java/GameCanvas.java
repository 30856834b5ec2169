/*
 * Runs the whole game on one full-screen canvas. run() repaints about every 50 ms and waits for
 * each frame, and paint() dispatches on currentScreen to a menu, loading, map, dialog or play
 * handler, then latches the key state for the next frame. Nearly all state is static and shared:
 * camera fields, the actor pools, the tile layers, the script tables and the little-endian
 * saveData image are read and written by many methods here. Stage loading is spread over frames:
 * handleLoadStep pulls text, tiles, map layers, script data and sprites from numbered resource
 * files through openResource, seekChunk and readChunk before it builds actors. During play,
 * updateFrame runs script tiles or actors, draws the scene through drawScene and then moves the
 * camera with updateCamera.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
   /**
    * Text sheet used for every string drawn by the game; loadFont loads it at loading step 2, and
    * unloadStage does not touch it, so it stays for the whole run.
    */
   static SpriteSheet font;
   /**
    * Lower tile layer sheet, loaded at tileset step 2 from the chunk named by
    * levelTileSheets[level * 4 + 2]; step 7 turns it into cachedTileA and frees its raw data.
    */
   private static SpriteSheet baseTileSheet;
   /**
    * Upper tile layer sheet, loaded at tileset step 3 and turned into cachedTileB at step 8;
    * drawTile paints it over the lower layer.
    */
   private static SpriteSheet topTileSheet;
   /**
    * Forty-five sprite slots allocated by initSprites. Slots 27 and 29 hold the menu and HUD art
    * from loadMenuResources and survive unloadStage; the other slots are filled per stage by
    * handleLoadStep and cleared when the stage unloads.
    */
   public static SpriteSheet[] sprites;
   /**
    * Title image built from chunk 1 of "/1" by loadBannerImage on demand; setScreen drops it when
    * the loading screen opens and continue drops it too, so it is rebuilt on the next visit.
    */
   private static Image bannerImage;
   private static Image newBadgeImage;
   /**
    * Seeded from the clock in the constructor; randomRange is the only reader in this class.
    */
   public static Random random;
   /**
    * The Graphics of the frame being painted. paint sets it before dispatching and clears it
    * afterwards, so the static drawing helpers work only from inside a paint call.
    */
   public static Graphics graphics;
   /**
    * Handshake with run: run clears it before repaint and spins until paint sets it again, which
    * paint does even when the screen handler threw an exception.
    */
   public static boolean framePainted;
   static int frameMillis;
   /**
    * Upgrade panel colors in pairs: drawUpgradePanel uses entry panel * 2 for the middle outline
    * and panel * 2 + 1 for the outer two, so panel 0 takes entries 0 and 1 and panel 1 takes
    * entries 2 and 3.
    */
   public static final int[] palette = new int[]{-16711936, -16733696, -16261377, -16759862};
   /**
    * Three blocks of five points, one block per outline offset; each block is the previous one
    * moved one pixel inward on every side, so the three outlines together draw a shape three
    * pixels thick.
    */
   public static int[] diamondPoints = new int[]{42, 40, 64, 18, 86, 40, 64, 62, 42, 40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64, 20, 84, 40, 64, 60, 44, 40};
   /**
    * Screen positions of the four upgrade slots as x, y pairs: the left, top, right and bottom
    * points around the diamond.
    */
   public static int[] iconCoords = new int[]{36, 40, 64, 12, 92, 40, 64, 68};
   public static boolean hudVisible = false;
   /**
    * Vertical offset added to every HUD y coordinate: 0 shows the HUD fully and -41 pushes it
    * completely off the top of the screen.
    */
   public static int scrollOffset = -41;
   /**
    * Milliseconds counted while the player is outside an action state; updateHudOffset starts
    * sliding the HUD out once it reaches 4000.
    */
   public static int hudTimer;
   /**
    * Pixel spacing of the separator lines drawn across a progress bar.
    */
   public static int gridStep = 5;
   /**
    * Health on the same scale as maxHealth; 60 draws a 42-pixel bar because drawProgressBar uses
    * value * 42 / 60.
    */
   public static int playerHealth = 60;
   /**
    * Health cap, raised by 10 for each completed set of four pieces up to 120, which draws an
    * 84-pixel bar.
    */
   public static int maxHealth = 60;
   /**
    * Health pieces collected toward the next cap raise; closeMenu adds one for menu 10 and
    * drawUpgradePanel resets it to 0 when the fourth arrives.
    */
   public static int healthPieces = 0;
   public static int playerPower = 60;
   public static int maxPower = 60;
   /**
    * Power counterpart of healthPieces, raised by menu 11 in closeMenu and reset when the power
    * cap rises.
    */
   public static int powerUpgrades = 0;
   /**
    * Saved as a four-byte value at offset 72 of saveData; turning on god mode sets it to 50000.
    */
   public static int tickCount = 0;
   /**
    * Remaining time of the blinking marker above the player, in the 50-ms frame units of
    * frameMillis.
    */
   public static long markerTimer = 0L;
   /**
    * Frames since the upgrade panel opened; the gauge change happens on frame 5 and input is read
    * only after frame 10.
    */
   private static int menuFrame;
   /**
    * Which gauge the upgrade panel shows: 0 for health, 1 for power, set by closeMenu.
    */
   private static int upgradePanel;
   private static boolean upgradeApplied;
   /**
    * Screen being shown; paint dispatches on it, and run stops the loop and destroys the
    * application once it becomes 11.
    */
   public static int currentScreen;
   /**
    * Screen left by the last setScreen; the help, scroll and back paths use it to decide where to
    * return.
    */
   public static int previousScreen;
   /**
    * Frame counter reset to 0 by setScreen and advanced once per paint. Blinking and animation
    * read it modulo small numbers, and the splash and stage loading screens use it as their step
    * counter.
    */
   public static int animFrame;
   public static boolean censored;
   /**
    * While true, run neither repaints nor counts down the resume timer; hideNotify and pause set
    * it.
    */
   public static boolean focusLost;
   /**
    * Step counter shared by drawTransition, tickMenu and drawDialog; opcode 0x75 and openMenu
    * reset it to 0.
    */
   static int transitionFrame;
   /**
    * World position around which drawTransition draws its beams, copied from the actor of opcode
    * 0x75.
    */
   static int baseX;
   static int baseY;
   /**
    * Shared progress counter: drawCircleWipe counts it up past 240 and parks it at -1, while the
    * world map stripes count it between 0 and 12.
    */
   public static int wipeProgress;
   /**
    * Fill colors for the three transition indices used by drawTransition; beamEdgeColors holds the
    * matching side colors at the same index.
    */
   static final int[] beamColors;
   static final int[] beamEdgeColors;
   /**
    * Frames since the speech dialog opened; frames 0 to 4 animate the panel growing toward the top
    * of the screen.
    */
   public static int dialogFrame;
   /**
    * Top-left corner of the 130x130 view in world pixels; actors and effects are drawn at their
    * world position minus camX and camY.
    */
   public static int camX;
   public static int camY;
   /**
    * Position the camera eases toward; computeScrollStep turns the remaining distance into a
    * per-frame speed.
    */
   public static int targetCamX;
   public static int targetCamY;
   /**
    * Per-frame camera movement from the last computeScrollStep call; it carries over between
    * frames so acceleration stays limited.
    */
   public static int camSpeedX;
   public static int camSpeedY;
   /**
    * World limits for the view. clampScroll applies a limit only when it is above 0, so 0 leaves
    * that side open.
    */
   public static int minX;
   public static int maxX;
   public static int minY;
   public static int bottomBound;
   /**
    * Cap on horizontal camera speed; updateCamera sets it to 12 before computing each step.
    */
   public static int maxCamSpeedX;
   public static int cameraMode;
   /**
    * Horizontal follow state: 0 while the player is carried or a menu is pending, 1 when the
    * camera is already on target, 2 while it catches up. prevFollowState keeps the value of the
    * previous frame.
    */
   public static int followState;
   public static int prevFollowState;
   public static boolean camLocked;
   /**
    * View rectangle as left, top, right and bottom, rewritten by updateBounds at the end of
    * updateCamera.
    */
   public static int[] cameraBounds;
   public static boolean forceHorizontalScroll;
   /**
    * Set when the view sticks out past currentScene.bounds this frame; the four side flags say
    * which edges did.
    */
   public static boolean cameraClamped;
   public static boolean clampLeft;
   public static boolean clampRight;
   public static boolean clampTop;
   public static boolean clampBottom;
   /**
    * Holds the camera in place on both axes; set while a script runs and the view lies outside the
    * scene.
    */
   public static boolean cameraFrozen;
   public static boolean sceneChanged;
   /**
    * True from startScript until finishTile or resetStage; it changes how a clamped camera
    * retargets.
    */
   public static boolean scriptRunning;
   /**
    * Kind of camera script bound to cameraScriptActorId. Types 0 and 3 hold the x axis, type 1
    * scrolls y faster, and types 4 and up pin one axis to its target according to lockCameraX.
    */
   public static int cameraScriptType;
   public static boolean freezeCameraOnce;
   /**
    * Id of the actor driving a camera script, or -1 when none; stage 5 restores it from offset 731
    * of saveData.
    */
   public static int cameraScriptActorId;
   public static int lastAction;
   /**
    * For camera script types 4 and up, true pins camX to targetCamX and false pins camY to
    * targetCamY.
    */
   public static boolean lockCameraX;
   /**
    * Top of the vertical dead zone in world pixels; the zone is 40 pixels tall and sits 50 pixels
    * below targetCamY.
    */
   public static int deadZoneTop;
   /**
    * Which dead-zone edge the player crossed this frame: -1 none, 0 the top, 1 the bottom.
    */
   public static int deadZoneSide;
   /**
    * Mode for the next updateCamera call from updateFrame; -1 means use mode 2. setScene and
    * finishTile set 1 so the camera snaps.
    */
   public static int pendingCameraMode;
   /**
    * 0 makes the next snapping update jump straight to the target and 1 eases toward it.
    * finishTile sets 1 outside stages 3 and 9, and the fallback path of updateCamera puts it back
    * to 0.
    */
   public static int cameraEaseMode;
   /**
    * Aim pan settings: three speed limits followed by three acceleration steps, both read through
    * Actor.aimSpeedIndex.
    */
   public static final int[] aimScrollParams;
   /**
    * Scene actor whose bounds limit the camera and whose zone decides which actors update;
    * setScene moves the old one into previousScene.
    */
   public static Actor currentScene;
   public static Actor previousScene;
   /**
    * Stack of value and index pairs waiting to be written into collisionGrid by flushGridWrites;
    * pendingTileWriteTop is the top slot and -1 means empty.
    */
   static int[] pendingTileWrites;
   static int pendingTileWriteTop;
   /**
    * Frames of vertical and horizontal shake left; applyCameraShake spends one of each per call.
    */
   static int shakeFramesY;
   static int shakeFramesX;
   /**
    * Set when the promo screen's last handled key was the 327712 group, which keeps the screen
    * from returning to the menu.
    */
   static boolean blockScreenSwitch;
   /**
    * Selects the text of the confirmation dialog: 6 shows text 14, 7 shows text 46.
    */
   public static int dialogId;
   /**
    * Behavior kind per stage, indexed by currentStage: 3 for stage 3, 2 for stage 5 and 0 for the
    * rest. Kind 2 enables the party scroll logic and changes off-map tile reads; kind 3 enables
    * the helpers and the slower background scroll.
    */
   static final int[] stageTypes;
   /**
    * Stage index into the per-stage tables such as stageTypes, levelNames, removedIdTables and the
    * text tables.
    */
   public static int currentStage;
   /**
    * Number of stages unlocked; the map cursor moves forward only while it is above cursorIndex,
    * and 9 unlocks all nine stages.
    */
   public static int highestUnlockedStage;
   /**
    * Whether the stage was finished; saved as a short at offset 24, and continuing a save with it
    * set moves on to the next stage.
    */
   public static boolean stageCleared;
   /**
    * Set by setScreen for screens 12, 13, 14, 15, 31 and 32 and cleared on every other switch.
    */
   public static boolean bonusFlag;
   public static final int[] accentColors;
   /**
    * Picks the loading screen text: 0 on the first stage, otherwise a random value from 0 to 6
    * chosen by setScreen.
    */
   private static int loadingTipIndex;
   /**
    * Latched by updateLoadingScreen once handleLoadStep reports the stage fully loaded; the next
    * key press then starts play.
    */
   public static boolean loadComplete;
   /**
    * Set when the stage select was entered from the main menu, so choosing a stage also runs
    * startGame.
    */
   private static boolean startOnStageSelect;
   /**
    * Letterbox bar height per side, 0 to 65, and the height it moves toward; letterboxDelay holds
    * the bars shut for a few calls before they move.
    */
   public static int letterboxTarget;
   public static int letterboxHeight;
   public static int letterboxDelay;
   /**
    * Shows the HUD for one updateHudOffset call even outside action states.
    */
   public static boolean forceHudShow;
   /**
    * True while a menu or overlay is open; openMenuId says which one, and -1 means none.
    */
   public static boolean menuOpen;
   /**
    * Color index used when menu 3 draws drawTransition.
    */
   public static int transitionColorIndex;
   /**
    * Text of the open dialog; null means no dialog. drawDialog, drawSpeechDialog and closeMenu
    * clear it.
    */
   public static String dialogText;
   public static String dialogTitle;
   /**
    * Screen point the speech panel grows from: the dialog source position minus the camera.
    */
   public static int dialogOriginX;
   public static int dialogOriginY;
   /**
    * Portrait frame for the speech panel, -1 for none.
    */
   public static int dialogPortrait;
   /**
    * Speech panel layout: 0 puts the portrait on the left, any other value on the right.
    */
   public static int dialogLayout;
   /**
    * First wrapped line shown and lines still to show; each confirm press moves two lines on.
    */
   public static int dialogFirstLine;
   public static int dialogLinesLeft;
   public static int openMenuId;
   /**
    * Actor removed when the current menu closes.
    */
   public static Actor queuedActor;
   /**
    * Six colors per gauge, one per pixel row drawn by drawColorBars: the empty track, then the
    * fill colors for the high, middle and low levels.
    */
   public static final int[] gaugeBackground;
   public static final int[] gaugeHigh;
   public static final int[] gaugeMid;
   public static final int[] gaugeLow;
   /**
    * Step factors in thousandths for drawJaggedLine; a leg is stepScale * factor / 1000 pixels
    * long.
    */
   private static int[] noiseTable;
   /**
    * Colors drawJaggedLine picks from at random.
    */
   private static int[] jaggedLineColors;
   /**
    * Built tile images used by drawTile: cachedTileA for the lower layer and cachedTileB for the
    * upper one.
    */
   private static Image cachedTileA;
   private static Image cachedTileB;
   /**
    * Four bytes per level; bytes 2 and 3 are the chunk numbers in "/16" of the lower and upper
    * tile sheets.
    */
   static byte[] levelTileSheets;
   /**
    * Four bytes per level; bytes 2 and 3 are the palette sets built for the two tile sheets.
    */
   static byte[] levelTilePalettes;
   /**
    * 144x144 ring buffer of background tiles and its Graphics; scrollBackground redraws only newly
    * exposed tiles into it and copyBufferToScreen blits the visible window.
    */
   private static Image tileBufferImage;
   private static Graphics backBuffer;
   /**
    * Forces scrollBackground to redraw the whole view on its next call.
    */
   private static boolean dirtyAll;
   /**
    * Tile column and row range drawn into the buffer by the last scrollBackground call.
    */
   private static int prevFirstCol;
   private static int prevFirstRow;
   private static int prevLastCol;
   private static int prevLastRow;
   /**
    * The player actor, built from the type 0 record of the actor stream; loadActors creates it
    * only while it is null.
    */
   public static Actor player;
   public static Actor enemyActor;
   /**
    * The two type 69 actors, painted and updated only on stages of kind 3.
    */
   public static Actor helper1;
   public static Actor helper2;
   /**
    * First type 28 actor loaded; isInUpdateRange keeps it updating unless it is flagged 0x20.
    */
   public static Actor companionActor;
   public static int maxActors;
   public static int maxPainted;
   public static int maxUpdated;
   /**
    * Actor pool; removed actors leave null holes whose indices go to freeSlots, and actorCount is
    * the high-water mark that loops scan up to.
    */
   public static Actor[] actors;
   public static int actorCount;
   /**
    * Actors to paint this frame, sorted by depth and rebuilt by paintObjects.
    */
   public static Actor[] paintList;
   public static int paintCount;
   /**
    * Actors to update this frame, filled by updateActors; removeActor nulls their entry so a
    * removed actor is not updated later in the same frame.
    */
   public static Actor[] updateList;
   public static int updateCount;
   /**
    * Stack of freed indices in actors; addActor reuses the most recent one before growing
    * actorCount.
    */
   public static int[] freeSlots;
   public static int freeSlotCount;
   public static int maxCineActors;
   /**
    * Actors spawned by type 3 script events; painted only while a script tile runs and cleared by
    * finishTile.
    */
   public static Actor[] cineActors;
   public static int cineActorCount;
   /**
    * One byte per placement slot of the actor stream. -99 marks a placed actor that was removed;
    * the bytes are saved from offset 999 of saveData.
    */
   public static byte[] actorSlotMarks;
   /**
    * Scratch for one actor record; a record holds at most 20 shorts.
    */
   static short[] recordBuffer;
   /**
    * Actor placement records of the current stage, taken from chunk 0 of the stage resource.
    */
   public static byte[] actorStream;
   /**
    * Nine tables of 30 removed actor ids, one per stage, with their counts in removedIdCounts;
    * both are loaded from saveData.
    */
   public static short[][] removedIdTables;
   /**
    * The current stage's removed id table and its count; loadActors skips records whose id is
    * listed here.
    */
   public static short[] removedIds;
   public static int removedIdCount;
   public static short[] removedIdCounts;
   /**
    * Stages that need sprite 21, 3, 22, 34 or 39 whatever their actor records say; read by
    * stageNeedsSprite.
    */
   public static int[] stagesNeedingSprite21;
   public static int[] stagesNeedingSprite3;
   public static int[] stagesNeedingSprite22;
   public static int[] stagesNeedingSprite34;
   public static int[] stagesNeedingSprite39;
   /**
    * Resource path of each stage, indexed by stage number.
    */
   private static String[] levelNames;
   /**
    * Per-sprite flags, 1 when the stage needs that sprite; filled by buildSpriteFlags and read by
    * load steps 18 to 62.
    */
   private static int[] spriteNeeded;
   /**
    * When set, loadStageState keeps the player's stream position instead of the saved one.
    */
   public static boolean skipSavedPosition;
   /**
    * Size in cells of the last block read by readSizedBlock; getTile and setTile treat it as the
    * collision grid size.
    */
   public static int gridWidth;
   public static int gridHeight;
   /**
    * Map size in pixels, 12 per cell; the camera and script moves clamp to it.
    */
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * Set by continue from the main menu; load step 71 then restores saved actors and state instead
    * of building from the stream.
    */
   private static boolean resumingFromSave;
   /**
    * One byte per cell, row-major with row width gridWidth; changed by setTile directly or later
    * through pendingTileWrites.
    */
   private static byte[] collisionGrid;
   /**
    * Tile layers, one byte per cell with 255 meaning empty, and their mirror flags at two bits per
    * cell, four cells per byte.
    */
   private static byte[] backTiles;
   private static byte[] backTileFlips;
   private static byte[] frontTiles;
   private static byte[] frontTileFlips;
   /**
    * Row width used for tile indices in redrawRegion; columns past it wrap around to the start of
    * the row.
    */
   public static int levelWidth;
   /**
    * Map width and height in cells; curWidth sets the wrap width of the kind 3 background scroll
    * and curHeight clamps the first drawn row.
    */
   public static int curWidth;
   public static int curHeight;
   /**
    * 256 values covering a full turn, read by sin and cos.
    */
   static int[] sineTable;
   /**
    * Integer lists read by loadPaths from "/18".
    */
   public static int[][] mapRegions;
   /**
    * Eleven text tables: table 0 holds the shared strings, and loadTextTable(2 + stage) fills the
    * per-stage tables.
    */
   private static String[][] textTable;
   /**
    * Entries of table 0 whose "#SK" placeholder loadTextTable replaces with entry 32.
    */
   public static final int[] skPlaceholderTextIds;
   /**
    * Reader state for the numbered resource files: path and stream of the open file, bytes
    * consumed so far, and the entry layout read by openResource.
    */
   private static String dataPath;
   private static InputStream dataStream;
   private static int dataOffset;
   private static short entryCount;
   /**
    * File offsets of the entries in the current chunk, one more than the entry count so each
    * entry's length is the difference of neighbors.
    */
   private static int[] entryOffsets;
   private static short chunkCount;
   /**
    * Index of the first entry held by each chunk file; chunk 0 is the base file and chunk n is the
    * path with "." and n appended.
    */
   private static short[] chunkStarts;
   private static int chunkIndex;
   /**
    * 256-byte scratch buffer that skipBytes reads into and discards.
    */
   private static byte[] dataBuffer;
   /**
    * Row of menuItemCodes being shown: 0 is the main menu without a save, 2 the main menu with
    * one, 1 the pause menu.
    */
   private static int menuListIndex;
   /**
    * Selected row of the current list; the help screen reuses it as its page number.
    */
   public static int menuCursor;
   /**
    * Menu rows; each byte is both the command code handled by handleCommand and the id of its
    * label in text table 0.
    */
   private static byte[][] menuItemCodes;
   /**
    * scriptIds, scriptEvents, scriptFrames and eventPointers are parallel arrays indexed by tile index.
    */
   public static byte[][][] scriptEvents;
   public static short[] scriptIds;
   /**
    * Per tile frame counter: -1 not started, -2 finished or suspended, 0 and up running.
    * hasRunningTile and runTileScript test for 0 and up.
    */
   public static short[] scriptFrames;
   /**
    * Offset of the next step inside each event's bytes; the event is done once it reaches the two
    * trailing bytes.
    */
   public static int[][] eventPointers;
   /**
    * Stops updateTiles; set while speech menu 5 is open and cleared by closeMenu, resetTileStates
    * and the skip key.
    */
   public static boolean scriptsPaused;
   /**
    * Set by the skip key; updateFrame then runs updateTiles until no tile is running.
    */
   public static boolean skipRequested;
   /**
    * Whether the skip key works; opcode 0x73 and a resolved choice clear it and finishTile sets it
    * again.
    */
   public static boolean skipAllowed;
   /**
    * Set by opcode 0x75 so openMenu keeps the transitionFrame that opcode reset; cleared when the
    * transition ends or the tile finishes.
    */
   public static boolean transitionPreset;
   /**
    * Up to three tile indices run by runPendingTiles with their own finish modes while actors keep
    * updating; hasRunningTile does not count them.
    */
   public static int pendingScriptCount;
   public static int[] pendingScripts;
   public static byte[] pendingFinishModes;
   /**
    * Whether the HUD may slide in and the hint icon show; opening menus and scripts clears it, and
    * closeMenu, finishTile and the upgrade panel restore it.
    */
   public static boolean hudAllowed;
   /**
    * Parameter byte counts of opcodes 100 and up, indexed by opcode minus 100.
    */
   static final int[] opcodeLengths;
   /**
    * State of the choice opened by opcode 0x72: the effect picked, whether it is pending, whether
    * it was accepted, and the two scripts to start.
    */
   static int choiceEffectIndex;
   static boolean choicePending;
   static boolean choiceAccepted;
   static int acceptScriptId;
   static int declineScriptId;
   /**
    * Effect ids opcode 0x72 picks from at random.
    */
   static final int[] choiceEffectIds;
   /**
    * Set by opcode 0x65 so the current tile ends after it starts another one.
    */
   static boolean forceScriptEnd;
   /**
    * Size of the save image: 999 bytes of fields, one mark byte per actor slot from offset 999,
    * then 64 more, 1313 bytes in all.
    */
   static final int saveSize;
   /**
    * Little-endian save image persisted by saveSeedRecord; the readers and writers below use fixed
    * offsets into it.
    */
   static byte[] saveData;
   public static boolean saveLoaded;
   /**
    * Bit set stored as byte 10 of saveData; setFlagBits adds bits to it.
    */
   public static int flagBits;
   /**
    * Input masks built with keyToMask. newKeys and releaseMask gather events between frames;
    * updateInput moves them into pressedKeys and releasedKeys, which last one frame. downKeys and
    * heldKeys track keys still down.
    */
   static int pressedKeys;
   static int newKeys;
   static int downKeys;
   static int heldKeys;
   /**
    * Frames the current key combination has been held; -1 after a release or a change.
    */
   static int holdFrames;
   static int releasedKeys;
   static int releaseMask;
   /**
    * Frames since the last press; it reads 1 on the frame of a press.
    */
   static int framesSincePress;
   /**
    * Position in cheatKeySequence reached so far; cheatsUnlocked enables god mode and the debug
    * stage select.
    */
   static int cheatKeyIndex;
   static boolean cheatsUnlocked;
   static final int[] cheatKeySequence;
   /**
    * Rain particle slots: 30 are allocated and particleCount of them are drawn.
    */
   static short[] particleX;
   static byte[] particleKind;
   static short[] particleY;
   static byte[] particleFallSpeed;
   static byte[] particleDriftSpeed;
   static boolean particlesReady;
   static int particleCount;
   static boolean particlesEnabled;
   /**
    * Lightning flash state: flashOn while a flash shows, flashTimer its frame, shortFlash for a
    * one-frame flash.
    */
   static boolean flashOn;
   static int flashTimer;
   static boolean shortFlash;
   static final int[] flashColors;
   public static final int[] particleColors;
   /**
    * Animation state of drawArcs: current widths and phase angles.
    */
   public static int arcWidthA;
   public static int arcHeightB;
   public static int arcAngleA;
   public static int arcAngleB;
   public static int[] arcColors;
   /**
    * Frame counter of the world map, advanced only while idle; it scrolls the background and
    * animates the resting cursor.
    */
   public static int scrollTick;
   /**
    * World map transition state: 0 idle, 1 stripes closing, 2 loading the page, 3 stripes opening.
    */
   public static int subState;
   /**
    * Frame counter of the page load in state 2, from 0 to 12.
    */
   public static int loadingStep;
   /**
    * Real unlock count kept while cheat mode shows all stages.
    */
   private static int savedUnlockCount;
   private static boolean isCheatMode;
   /**
    * World map page, 9 to 13; the page minus 9 indexes levelStarts, pageStageNodes and
    * pagePathPoints, and the page number itself picks the map data to load.
    */
   public static int mapPage;
   /**
    * First stage on each page: page p covers stages levelStarts[p - 9] up to levelStarts[p - 8] -
    * 1.
    */
   public static final int[] levelStarts;
   /**
    * Stage under the map cursor, 0 to 8.
    */
   public static int cursorIndex;
   /**
    * Cursor offsets per stage as x, y pairs, added to (65, 89).
    */
   public static final byte[] cursorPos;
   /**
    * Per page, the path point index of each stage node; the last entry is the end of the path.
    */
   public static final byte[][] pageStageNodes;
   /**
    * Per page, path point offsets as x, y pairs, added to (65, 85).
    */
   private static final byte[][] pagePathPoints;
   /**
    * Path point the cursor stands on and the one it walks toward.
    */
   private static int cursorPathPoint;
   private static int targetPathPoint;
   /**
    * 0 while walking, 1 on arrival, 2 resting on a stage.
    */
   private static int moveState;
   /**
    * Walk direction: true moves toward lower path points and stages.
    */
   private static boolean reverseDir;
   /**
    * Y of scrolling text, decreased once per frame by the scrolling screens.
    */
   private static int textScrollY;
   /**
    * The single active Player; stopSound closes it before a new sound is created.
    */
   private static Player midiPlayer;
   public static boolean soundEnabled;
   /**
    * Last music id started, used by hideNotify to know what to resume.
    */
   private static int currentSound;
   /**
    * Sound to replay after the canvas is shown again, -1 when none; playSound clears it once a
    * sound starts.
    */
   private static int trackToResume;
   /**
    * Run frames to wait before replaying trackToResume.
    */
   private static int pendingFrames;
   /**
    * Sound ids below this value are played as MIDI, the rest as WAV.
    */
   private static int midiLimit;
   /**
    * Current music from "/19", replaced by loadTrack, and the three effect buffers loaded once by
    * loadSoundData.
    */
   private static byte[] songData;
   private static byte[] sfxData;
   private static byte[] sfx2Data;
   private static byte[] sfx3Data;
   /**
    * Sheet being built by loadBannerImage; dropped once the banner image is taken from it.
    */
   private static SpriteSheet currentSheet;
   /**
    * Confirmation dialog shown over a menu; handleCommand routes keys to it while set.
    */
   private static boolean confirmDialogOpen;
   /**
    * Selects the 40-pixel soft key bar that skips the black fill, leaving the banner visible
    * behind it.
    */
   private static boolean compactLayout;
   /**
    * Splash image shown while the first resources load; dropped when loading ends.
    */
   private static Image logoImage;
   /**
    * Ring buffer side in pixels, 12 tiles of 12. The view spans at most 12 tile columns or rows,
    * so a ring of 12 holds all of them.
    */
   private static final int BUFFER_SIZE = 144;

   /**
    * Starts on screen 0, which paint turns into sprite allocation and then the splash loading
    * screen; previousScreen -1 means no earlier screen.
    */
   GameCanvas() {
      this.setFullScreenMode(true);
      focusLost = false;
      random = new Random(System.currentTimeMillis());
      currentScreen = 0;
      previousScreen = -1;
      animFrame = 0;
   }

   /**
    * Runs once per repaint and dispatches on currentScreen. Screens not listed in the switch draw
    * nothing but still poll input below.
    */
   public final void paint(Graphics g) {
      try {
         // Published statically so the drawing helpers and sprite sheets can reach it during this
         // frame.
         graphics = g;
         ++animFrame;
         // Every frame counts as 50 ms. Timers that add frameMillis (hudTimer, markerTimer)
         // therefore run on frame count, not on real elapsed time.
         frameMillis = 50;
         switch(currentScreen) {
         case 0:
            // Screen 0 allocates the sprite slots and moves to screen 1 at once.
            initSprites();
            break;
         case 1:
            // Screen 1 shows the splash and loads one resource group per step, using animFrame as
            // the step number.
            loadScreenAssets();
            break;
         case 2:
            this.drawMenu();
            break;
         case 5:
            drawHelpPages();
            break;
         case 6:
         case 20:
            updateScrollingText();
            break;
         case 7:
            updatePromoScreen();
            break;
         case 8:
            // Actor painting draws through its own static Graphics, so it is refreshed before the
            // play frame runs.
            Actor.graphics = graphics;
            updateFrame();
            break;
         case 9:
            updateLoadingScreen();
            break;
         case 12:
            drawGameOverScreen();
            break;
         case 14:
            drawPauseScreen();
            break;
         case 15:
            // The stage clear panel appears only once the letterbox bars have reached their
            // target.
            updateLetterbox();
            if (letterboxTarget == letterboxHeight) {
               this.drawStageClearScreen();
            }
            break;
         case 18:
            drawStartScreen();
            break;
         case 19:
            updateWorldMap();
            break;
         case 23:
            drawSoundPrompt();
            break;
         case 27:
            drawInfoScreen();
            break;
         case 30:
            resetGameState();
            break;
         case 32:
            GameCanvas.drawUpgradePanel(upgradePanel);
         }

         // Cleared so nothing can draw with this frame's Graphics after paint returns.
         graphics = null;
         // Input is latched after the handler ran, so keys that arrived during this frame become
         // pressedKeys for the next one.
         updateInput();
      } catch (Exception ex) {
         // A failing handler only prints its trace; framePainted is still set below so run does
         // not wait forever.
         ex.printStackTrace();
      }

      framePainted = true;
   }

   // Slides the HUD in while the player is in an action state and out again after 4 s without one.
   private static void updateHudOffset() {
      // Player states 8 and 13 to 25 count as action. forceHudShow forces the HUD to show once and
      // is then cleared.
      if (player.state != 8 && (player.state < 13 || player.state > 25) && !forceHudShow) {
         hudVisible = false;
      } else {
         hudVisible = true;
         hudTimer = 0;
         forceHudShow = false;
      }

      // Sliding in moves 5 pixels per frame, so a fully hidden HUD at -41 is shown after 9 frames,
      // the last step clamped to 0.
      if (hudVisible && scrollOffset < 0) {
         scrollOffset += 5;
         if (scrollOffset > 0) {
            scrollOffset = 0;
         }
      }

      // While hidden, frames are counted first: for the first 4000 ms, 80 frames of 50 ms, the HUD
      // still slides in, and after that it slides out 5 pixels per frame until clamped at -41.
      if (!hudVisible && scrollOffset > -41) {
         hudTimer += frameMillis;
         if (hudTimer >= 4000) {
            scrollOffset -= 5;
         } else if (scrollOffset < 0) {
            scrollOffset += 5;
            if (scrollOffset > 0) {
               scrollOffset = 0;
            }
         }

         if (scrollOffset < -41) {
            scrollOffset = -41;
         }
      }

   }

   /**
    * Bars are drawn on a 60-point scale at 42 pixels, so value 60 gives a 42-pixel track and 120
    * gives 84. The track color is filled, the fill color is inset by one pixel, and separators are
    * drawn every gridStep pixels; with value 60 and gridStep 5 that is 9 lines from x to x + 40.
    */
   public static final void drawProgressBar(int trackColor, int fillColor, int x, int y, int height, int value) {
      setColor(trackColor);
      fillRect(x, y, value * 42 / 60, height);
      setColor(fillColor);
      fillRect(x + 1, y + 1, value * 42 / 60 - 2, height - 2);
      setColor(trackColor);
      if (value > 0) {
         for(int i = 0; i <= (value * 42 / 60 - 2) / gridStep; ++i) {
            drawLine(x + i * gridStep, y, x + i * gridStep, y + height - 1);
         }
      }

   }

   /**
    * Draws the HUD frame, health and power gauges and the current icon, all shifted by
    * scrollOffset, then the marker above the player while markerTimer runs.
    */
   private static void drawHud() {
      sprites[29].drawFrame(graphics, 0, 0, scrollOffset, 0, 0, 0);
      setColor(15773760);
      // The outline is one pixel wider than the bar, and its width follows the current cap
      // (maxHealth), not the current value. An empty part of the track therefore shows how much
      // room is left.
      drawRect(39, 4 + scrollOffset, maxHealth * 42 / 60 + 1, 4);
      setColor(0);
      fillRect(40, 5 + scrollOffset, maxHealth * 42 / 60, 3);
      // Health fill and separators in the health colors over the black track.
      drawProgressBar(1611800, 63488, 40, 5 + scrollOffset, 3, playerHealth);
      setColor(15773760);
      drawRect(39, 10 + scrollOffset, maxPower * 42 / 60 + 1, 4);
      setColor(0);
      fillRect(40, 11 + scrollOffset, maxPower * 42 / 60, 3);
      setColor(2132128);
      fillRect(40, 11 + scrollOffset, playerPower * 42 / 60, 3);
      setColor(3725552);
      fillRect(41, 12 + scrollOffset, playerPower * 42 / 60 - 2, 1);
      drawProgressBar(2132128, 3725552, 40, 11 + scrollOffset, 3, playerPower);
      // Icon frame picked by Actor.hudIcon, counted from frame 5 of sprite 29.
      sprites[29].drawFrame(graphics, 5 + Actor.hudIcon, 0, scrollOffset, 0, 0, 0);
      // markerTimer counts down by 50 per frame. Input is cleared on the frame it runs out.
      if (markerTimer > 0L) {
         markerTimer -= frameMillis;
         if (markerTimer <= 0L) {
            clearInput();
         }

         // The marker blinks, 2 frames on and 2 frames off. It sits 37 px above the player's
         // position minus camY, and camX converts world x to screen x.
         sprites[29].drawAnimFrame(graphics, 3, animFrame % 4 < 2 ? 0 : 1, player.posX - camX, player.posY - camY - 37, 0, 0, 0);
      }

   }

   /**
    * Drawn in the lower left during free play unless Actor.controlMode is 2 or the HUD is not
    * allowed.
    */
   public static final void drawHintIcon() {
      if (Actor.controlMode != 2 && hudAllowed) {
         sprites[29].drawFrame(graphics, 11, 10, 123, 0, 0, 0);
      }

   }

   /**
    * Runs as screen 32 after a health or power pickup: draws the scene behind a dark panel,
    * applies the gauge change on the fifth frame, shows the four piece slots with a scrolling
    * message, and returns to play on a key press after frame 10.
    */
   private static void drawUpgradePanel(int panel) {
      drawScene();
      setColor(-587202560);
      setClip(10, 3, 112, 125);
      fillRect(10, 3, 112, 125);
      sprites[29].drawFrame(graphics, 10, 66, 63, 0, 0, 0);
      setColor(15692292);
      drawLine(11, 5, 11, 126);
      drawLine(120, 4, 120, 126);
      // Filled slots come from the piece counter; once the upgrade is applied the counter is back
      // to 0, so filled is forced to 4 to keep all four slots lit.
      int filled = panel == 0 ? healthPieces : powerUpgrades;
      if (upgradeApplied) {
         filled = 4;
      }

      ++menuFrame;
      // On the fifth frame either raise the gauge's maximum (all four pieces collected) or refill it.
      if (!upgradeApplied && menuFrame == 5) {
         // The first gauge (panel 0) works as follows. Four pieces raise maxHealth by 10, up to
         // 120, and refill playerHealth to the new cap. For example, 60 becomes 70 and playerHealth becomes
         // 70. Fewer pieces only add 10 to playerHealth, kept at or below maxHealth.
         if (panel == 0) {
            if (filled == 4) {
               healthPieces = 0;
               maxHealth += 10;
               if (maxHealth > 120) {
                  maxHealth = 120;
               }

               playerHealth = maxHealth;
               // upgradeApplied makes sure the upgrade is applied only once per visit, even though
               // menuFrame keeps counting.
               upgradeApplied = true;
            } else {
               playerHealth += 10;
               if (playerHealth > maxHealth) {
                  playerHealth = maxHealth;
               }
            }
         } else if (panel == 1) {
            if (filled == 4) {
               powerUpgrades = 0;
               maxPower += 10;
               if (maxPower > 120) {
                  maxPower = 120;
               }

               playerPower = maxPower;
               upgradeApplied = true;
            } else {
               if (Actor.canRecharge) {
                  playerPower += 10;
               }

               if (playerPower > maxPower) {
                  playerPower = maxPower;
               }
            }
         }
      }

      for(int offset = -1; offset <= 1; ++offset) {
         setColor(palette[(offset == 0 ? 0 : 1) + panel * 2]);
         // Minus binds tighter than the shift, so the diameter is (30 - offset) * 2: 62, 60 and 58
         // for offsets -1, 0 and 1, each circle one pixel inside the last.
         drawArc(34 + offset, 10 + offset, 30 - offset << 1, 30 - offset << 1, 0, 360);
         drawRect(43 + offset, 19 + offset, 21 - offset << 1, 21 - offset << 1);
         drawArc(43 + offset, 19 + offset, 21 - offset << 1, 21 - offset << 1, 0, 360);

         for(int slot = 0; slot < 4; ++slot) {
            // Each offset reads its own block of 10 diamondPoints values, which hold five x/y
            // points. The last point repeats the first, so slots 0..3 draw four joined lines
            // forming a closed shape. Block 0 is (42,40)-(64,18)-(86,40)-(64,62)-(42,40).
            drawLine(diamondPoints[slot * 2 + (offset + 1) * 10], diamondPoints[slot * 2 + 1 + (offset + 1) * 10], diamondPoints[slot * 2 + 2 + (offset + 1) * 10], diamondPoints[slot * 2 + 3 + (offset + 1) * 10]);
            // Empty slot frame first, then the piece icon over each of the first filled slots.
            sprites[29].drawFrame(graphics, 25, iconCoords[slot * 2], iconCoords[slot * 2 + 1], 0, 0, 0);
            if (slot < filled) {
               sprites[27].paletteIndex = 0;
               sprites[27].drawAnimFrame(graphics, panel == 0 ? 1 : 3, 0, iconCoords[slot * 2], iconCoords[slot * 2 + 1], 0, 0, 0);
            }
         }
      }

      font.paletteIndex = 0;
      String label;
      if (filled < 4) {
         String raw = getText(0, 69 + panel);
         // (char)(52 - filled) is the digit for 4 minus filled, so with one piece the '#' reads 3,
         // the pieces still needed.
         label = raw.replace('#', (char)(52 - filled));
      } else {
         label = getText(0, 71 + panel);
      }

      // Scroll the text upwards inside the clip and restart it once it has left the top.
      setClip(0, 77, 130, 4 * (3 + (font.metrics[1] & 255)) - 3);
      if (font.drawWrappedString(graphics, label, 65, textScrollY, 17, 102, 0, -1) < 77) {
         // Restarts the text just below the clip bottom, the same four-row distance used for the
         // clip height, so it scrolls in again from below.
         textScrollY = 77 + 4 * (3 + (font.metrics[1] & 255));
      } else {
         --textScrollY;
      }

      setClip(0, 0, 130, 130);
      // After 10 frames the prompt blinks 5 frames on and 5 off, and any key resumes play with the
      // stage music.
      if (menuFrame > 10) {
         if (animFrame % 10 < 5) {
            font.drawWrappedString(graphics, getText(0, 10), 66, 117, 17, 120, 0, -1);
         }

         if (anyPressed()) {
            currentScreen = 8;
            upgradeApplied = false;
            hudAllowed = true;
            playCurrent();
         }
      }

   }

   protected final void hideNotify() {
      // 400 is the started state of a Player, so only music that was actually playing is
      // remembered for resuming.
      if (currentSound >= 0 && midiPlayer != null && midiPlayer.getState() == 400) {
         trackToResume = currentSound;
      }

      stopSound();
      focusLost = true;
   }

   /**
    * Screens 0, 1, 9 and 15 keep animFrame because they use it as progress; other screens restart
    * their animation.
    */
   protected final void showNotify() {
      focusLost = false;
      if (currentScreen != 0 && currentScreen != 1 && currentScreen != 9 && currentScreen != 15) {
         animFrame = 0;
      }

      // Returning during free play opens the pause screen instead of dropping the player straight
      // back into action.
      if (currentScreen == 8 && !menuOpen && !hasRunningTile()) {
         menuCursor = 0;
         setScreen(14);
      }

      // Music resumes 3 run frames later, except on the pause screen, where run does not count
      // down.
      if (trackToResume >= 0 && currentScreen != 14) {
         pendingFrames = 3;
      }

      clearInput();
   }

   /**
    * Screen 15 panel shown once the bars have closed; the 327712 keys finish the stage.
    */
   private void drawStageClearScreen() {
      drawScene();
      drawPanelBorder(0, 0, 130, 130);
      drawCommandBar("", getText(0, 17));
      setClip(0, 0, 130, 130);
      font.drawString(graphics, getText(0, 116), 65, 65, 17);
      // Both counters are cleared before finishStage. Otherwise paint case 15 would keep showing
      // this screen, because it checks letterboxTarget == letterboxHeight.
      if (GameCanvas.isPressed(327712)) {
         letterboxHeight = 0;
         letterboxTarget = 0;
         finishStage();
      }

   }

   public static final void placeMapCursor(boolean forward) {
      // When forward is true, cursorIndex is currentStage + 1. A value of 9 wraps to cursor 0 and
      // group 9.
      cursorIndex = currentStage + (forward ? 1 : 0);
      if (currentStage + (forward ? 1 : 0) == 9) {
         cursorIndex = 0;
         mapPage = 9;
      } else {
         // levelStarts holds the first cursor of each group, offset by 9 from mapPage. For
         // example, starting at 9 with cursor 5: levelStarts[1] = 2 and levelStarts[2] = 5 both
         // pass, levelStarts[3] = 6 stops, so mapPage ends at 11. This loop only ever increases
         // mapPage.
         while(levelStarts[mapPage - 9 + 1] <= cursorIndex) {
            ++mapPage;
         }

      }
   }


	/**
	 * Performs the exit and entry work for a screen change while currentScreen still names the
	 * screen being left, then records the change and clears input.
	 */
	public static final void setScreen(int screen) {
		// The loading screen stops music and picks a tip: 0 on the first stage, otherwise
		// randomRange(0, 7), a value from 0 to 6.
		if (screen == 9) {
			stopSound();
			loadingTipIndex = currentStage == 0 ? 0 : randomRange(0, 7);
			pendingFrames = 0;
		} else if (screen == 12) {
			stopSound();
			playOnce(6);
		} else if (screen == 15) {
			stopSound();
			playOnce(7);
			letterboxHeight = 1;
			letterboxTarget = 65;
		} else if (screen == 8 && currentScreen == 9) {
			pendingFrames = 0;
			playCurrent();
		}
		if (screen == 20) {
			cursorIndex = 0;
			scrollTick = 0;
			textScrollY = 105;
			mapPage = 10;
			wipeProgress = 12;
		}
		if (screen == 19 || screen == 20) {
			menuListIndex = 0;
			subState = 2;
			loadingStep = 0;
			wipeProgress = 12;
			initOffscreen();
		}
		// The scroll screen 6 rewrites text 28 of table 0, replacing the five characters of
		// "X.X.X" with a space and the MIDlet-Version property, or 0.0.0 when the property is
		// missing.
		if (screen == 6) {
			textScrollY = 100;
			String s = getText(0, 28);
			loadTrack(8);
			playOnce(8);
			String ver;
			if ((ver = GloftSOFD.instance.getAppProperty("MIDlet-Version")) == null)
				ver = "0.0.0";
			int idx;
			if ((idx = s.indexOf("X.X.X")) != -1)
				textTable[0][28] = new StringBuffer().append(s.substring(0, idx)).append(" ").append(ver).append(s.substring(idx + 5)).toString();
			subState = 0;
		}
		// A nonzero short at offset 16 of saveData means a save exists; the main menu then shows
		// list 2 with the cursor on row 1.
		if (screen == 2) {
			menuCursor = 0;
			if (readShort(saveData, 16) == 0)
				menuListIndex = 0;
			else {
				menuListIndex = 2;
				menuCursor = 1;
			}
			// Music stops unless the menu is reached from screen 2, 3, 5, 6, 7, 18, 19, 20 or 30.
			switch (currentScreen) {
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 30:
				break;
			default:
				stopSound();
				break;
			}
			// Loads the menu track and plays it once; playSound returns early when sound 0 is
			// already playing.
			loadTrack(-1);
			playOnce(0);
		}
		// The arrow image is held only while screen 2 is current. If loading fails, the trace is
		// printed and newBadgeImage stays null.
		if (currentScreen == 2 && screen != 2)
			newBadgeImage = null;
		else if (screen == 2 && currentScreen != 2)
			try {
				if (newBadgeImage == null)
					newBadgeImage = Image.createImage("/new.png");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		if (screen == 14)
			menuListIndex = 1;
		if (screen == 14 || screen == 7)
			stopSound();
		if (screen == 9)
			bannerImage = null;
		bonusFlag = false;
		if (screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32)
			bonusFlag = true;
		// Resuming play from the pause or game over screen restarts the stage music.
		if (screen == 8 && (currentScreen == 14 || currentScreen == 12))
			playCurrent();
		animFrame = 0;
		previousScreen = currentScreen;
		// Every check above reads currentScreen as the screen being left, so this overwrite must
		// stay after them; the old screen moves into previousScreen first.
		currentScreen = screen;
		// Clearing input keeps the key that caused the switch from acting again on the new screen.
		clearInput();
	}

	/**
	 * Game loop on its own thread: at most one repaint in flight, paced to 50 ms per frame, until
	 * currentScreen becomes 11.
	 */
	public final void run() {
		while (currentScreen != 11) {
			long frameStart = System.currentTimeMillis();
			if (!focusLost) {
				// Plays the pending sound only when pendingFrames counts down to exactly zero,
				// then leaves it at -1, so the loop body runs at most once per tick. Counting is
				// suspended on screens 9 and 14, on screen 8 until menuOpen, and on screen 5 when
				// it was entered from 14.
				if ((currentScreen != 14 && currentScreen != 8 && currentScreen != 9 || currentScreen == 8 && menuOpen)
						&& (currentScreen != 5 || previousScreen != 14) && pendingFrames > 0)
					while (--pendingFrames == 0)
						playSound(trackToResume, -1);
				// framePainted is cleared before repaint and the thread then spins in 10 ms sleeps
				// until it is set again, so at most one frame is in flight.
				framePainted = false;
				repaint();
				// wait until the frame has been painted
				while (!framePainted)
					try {
						Thread.sleep(10L);
					} catch (Exception ignored) {
					}
				// A frame counts as 50 ms (see paint), so the rest of it is waited out.
				try {
					// At least 1 ms is slept even when a frame took longer than 50 ms.
					Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - frameStart)));
				} catch (Exception ignored) {
				}
			}
		}
		// Screen 11 is set by the quit command in handleCommand.
		GloftSOFD.instance.destroyApp(true);
	}

	/**
	 * Clears focusLost so run starts painting again; music resumption is left to showNotify.
	 */
	public final void resume() {
		if (focusLost)
			focusLost = false;
	}

	public final void pause() {
		focusLost = true;
	}

	private static void setClipRegion(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * The drawing helpers here forward to the static graphics and so work only during paint.
	 */
	public static final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public static final void setColor(int color) {
		graphics.setColor(color);
	}

	public static final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public static final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static final void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Drives menu 14: while dialog text is set it is drawn and transitionFrame advances, which
	 * plays drawDialog's opening animation; once the text is dismissed the menu closes.
	 */
	static final void tickMenu() {
		if (dialogText != null) {
			drawDialog(0);
			transitionFrame++;
			return;
		}
		closeMenu();
	}

	/**
	 * Plays a beam effect around (baseX, baseY): frames 1 to 8 the beams rise, they pulse until 32
	 * + extra, shrink until 56 + extra * 2, collapse into a falling line until 64 + extra * 2, and
	 * then the transition ends.
	 */
	static final void drawTransition(int index, boolean advance, int extra) {
		int cx = baseX - camX + 0;
		int cy = baseY - camY + 0;
		// With advance false the frame still moves on whenever no menu is open.
		if (advance || !menuOpen)
			transitionFrame++;
		if (transitionFrame <= 8) {
			// This is 8.8 fixed point: a = cy * transitionFrame / 8. With cy = 80 and frame 4,
			// (cy << 8) / 8 = 2560 and a = 40, so the bars reach cy at frame 8.
			int a = (cy << 8) / 8 * transitionFrame >> 8;
			setColor(beamColors[index]);
			fillRect(cx - 10, cy - a, 20, a);
			setColor(beamEdgeColors[index]);
			fillRect(cx - 10 - 12, cy - a, 12, a);
			fillRect(cx + 10, cy - a, 12, a);
			return;
		}
		if (transitionFrame <= 32 + extra) {
			int wave;
			// Folds the frame count into a triangle wave 0, 1, 2, 3, 3, 2, 1, 0 that narrows the
			// beams during the pulse.
			if ((wave = (transitionFrame - 8 - extra - 1) % 8) > 3)
				wave = 7 - wave;
			int shrink;
			// The pulse shrink is at most 1 pixel, for wave 3 (2560 * 3 / 24 = 320, shifted right
			// by 8), while sideShrink stays 0.
			shrink = 2560 * wave / 24 >> 8;
			int sideShrink;
			sideShrink = 1536 * wave / 24 >> 8;
			setColor(beamColors[index]);
			fillRect(cx - 10 + shrink, 0, (10 - shrink) * 2, cy);
			setColor(beamEdgeColors[index]);
			fillRect(cx - 10 - (6 - sideShrink) * 2 + shrink, 0, (6 - sideShrink) * 2, cy);
			fillRect(cx + 10 - shrink, 0, (6 - sideShrink) * 2, cy);
			return;
		}
		if (transitionFrame <= 56 + extra * 2) {
			// Over the shrink phase t runs up to 23, where shrink is 9 and sideShrink 5, leaving a
			// 2-pixel core and 2-pixel sides.
			int t = transitionFrame - 32 - 1 - extra * 2;
			int shrink;
			shrink = 2560 * t / 24 >> 8;
			int sideShrink;
			sideShrink = 1536 * t / 24 >> 8;
			setColor(beamColors[index]);
			fillRect(cx - 10 + shrink, 0, (10 - shrink) * 2, cy);
			setColor(beamEdgeColors[index]);
			fillRect(cx - 10 - (6 - sideShrink) * 2 + shrink, 0, (6 - sideShrink) * 2, cy);
			fillRect(cx + 10 - shrink, 0, (6 - sideShrink) * 2, cy);
			return;
		}
		if (transitionFrame <= 64 + extra * 2) {
			// The last phase lowers the top of a 2-pixel line by cy / 8 per frame, reaching the
			// base after 8 frames.
			int drop = (transitionFrame - 56 - extra * 2) * ((cy << 8) / 8) >> 8;
			setColor(beamColors[index]);
			fillRect(cx - 1, 0, 2, cy - drop);
			return;
		}
		// When the effect ends the stage music restarts. With advance, pending dialog text reopens
		// as menu 14; otherwise the menu closes.
		playCurrent();
		if (advance) {
			if (dialogText != null) {
				menuOpen = false;
				openMenu(14);
				return;
			}
			closeMenu();
		} else
			transitionPreset = false;
	}

	/**
	 * Dialog panel: dark fill, an outline inset one pixel on the left and two on the right, and
	 * two accent lines just under the top edge.
	 */
	public static final void drawPanel(int x, int y, int width, int height) {
		setColor(0xDD000000);
		fillRect(x, y, width, height);
		setColor(0xEF9340);
		drawRect(x + 1, y, width - 3, height);
		setColor(0x954002);
		drawLine(x, y + 1, (x + width) - 1, y + 1);
		setColor(0x400802);
		drawLine(x, y + 3, (x + width) - 1, y + 3);
	}

	/**
	 * index delays the animation. For the first 8 steps the panel grows from the screen center, 16
	 * pixels wider and 2 taller per step, reaching 128x16 at step 8; after that the full top panel
	 * with two text lines is shown.
	 */
	public static final void drawDialog(int index) {
		int step;
		if ((step = transitionFrame - index) <= 8) {
			drawPanel(65 - 8 * step, 65 - 8 * step, 8 * step * 2, 2 * step);
		} else {
			drawPanel(0, 0, 130, 37);
			sprites[29].drawFrame(graphics, 8, 0, 0, 0, 0, 0);
			sprites[29].drawFrame(graphics, 8, 130, 0, 1, 0, 0);
			sprites[29].drawFrame(graphics, 9, 15, 0, 0, 0, 0);
			sprites[29].drawFrame(graphics, 9, 115, 0, 1, 0, 0);
			font.paletteIndex = 0;
			font.drawWrappedString(graphics, dialogText, 15, 6, 20, 103, dialogFirstLine, 2);
			// Three-frame advance arrow, each frame held for two paints.
			sprites[29].drawAnimFrame(graphics, 5, animFrame % 6 >> 1, 122, 30, 0, 0, 0);
			if (isPressed(0x50020) || isPressed(0x8100)) {
				// Each press advances the text by 2 ticks; once dialogLinesLeft is 2 or less, the
				// dialog closes instead.
				if (dialogLinesLeft > 2) {
					dialogLinesLeft -= 2;
					dialogFirstLine += 2;
				} else {
					dialogText = null;
					clearInput();
				}
			}
		}
		drawCommandBar("", getText(0, 17));
	}

	public static final void drawSpeechDialog() {
		int value = dialogFrame;
		setClipRegion(0, 0, 130, 130);
		if (value <= 4) {
			// Frames 0 to 4 move the panel from (dialogOriginX, dialogOriginY) toward (65, 18). With dialogOriginX 5
			// and value 4: x = 53, half-width 52, half-height 12.
			int x = dialogOriginX + ((65 - dialogOriginX) * value) / 5;
			int y = dialogOriginY + ((18 - dialogOriginY) * value) / 5;
			int rs = 13 * value;
			int rt = 3 * value;
			drawPanel(x - rs, y - rt, rs * 2, rt * 2);
		} else {
			// A dialogPortrait of -1 means none. Only values up to 2 show the extra sprite and narrow
			// the text column to 25.
			boolean hasBest = dialogPortrait != -1 && dialogPortrait <= 2;
			drawPanel(0, 0, 130, 37);
			sprites[29].drawFrame(graphics, 9, 0, 0, 0, 0, 0);
			sprites[29].drawFrame(graphics, 8, 130, 3, 1, 0, 0);
			sprites[29].drawFrame(graphics, 9, 130, 0, 1, 0, 0);
			if (dialogLayout == 0) {
				if (hasBest)
					sprites[-1].drawFrame(graphics, dialogPortrait, 3, 4, 0, 0, 0);
				font.drawString(graphics, dialogTitle, hasBest ? 55 : 5, 6, 20);
				font.paletteIndex = 0;
				font.drawWrappedString(graphics, dialogText, hasBest ? 55 : 5, 16, 20, hasBest ? 25 : 103, dialogFirstLine, 2);
			} else {
				if (hasBest)
					sprites[-1].drawFrame(graphics, dialogPortrait, 127, 4, 1, 0, 0);
				font.drawString(graphics, dialogTitle, 5, 6, 20);
				font.paletteIndex = 0;
				font.drawWrappedString(graphics, dialogText, 5, 16, 20, hasBest ? 25 : 103, dialogFirstLine, 2);
			}
			// The arrow sits at x 120 for layout 0 and at x 80 otherwise.
			sprites[29].drawAnimFrame(graphics, 5, animFrame % 6 >> 1, dialogLayout == 0 ? 120 : 80, 30, 0, 0, 0);
		}
		dialogFrame++;
		// The pause screen paints this panel through drawScene but ignores keys here, so they
		// reach the pause menu.
		if (currentScreen != 14 && (isPressed(0x50020) || isPressed(0x8100))) {
			if (dialogLinesLeft > 2) {
				dialogLinesLeft -= 2;
				dialogFirstLine += 2;
			} else {
				dialogText = null;
				// Closing the dialog also closes menu 5, which clears scriptsPaused so the script
				// continues.
				closeMenu();
				clearInput();
			}
		}
	}

	/**
	 * Shrinking circle effect around (x, y) for kinds 0 to 4; after it finishes, kinds 3 and 4
	 * spawn actors from the player and close the menu.
	 */
	public static final void drawCircleWipe(int wipeKind, int x, int y, int step) {
		// A negative wipeProgress marks the wipe as idle. It is set to -1 below after the completion
		// step, so that step runs once.
		if (wipeProgress < 0)
			return;
		// The radius is 240 minus the progress after adding step. Starting at 0 with step 80 the
		// circle is drawn with radius 160, 80, 0 and -80, and the fifth call runs the completion.
		if (wipeProgress <= 240) {
			wipeProgress += step;
			int radius = 240 - wipeProgress;
			// fading alpha in the top byte
			int c = 0xEE00 - 54 * wipeProgress << 16 & 0xFF000000;
			setColor(c);
			int left;
			int top;
			left = x - radius;
			top = y - radius;
			int width = 0 + 2 * radius;
			int height = 0 + 2 * radius;
			if (wipeKind >= 0 && wipeKind <= 2)
				fillArc(left, top, width, height, 0, 360);
			int sparkRadius;
			sparkRadius = radius >> 2;
			if (wipeKind == 4 || wipeKind == 1)
				setColor(0x59C0FF);
			else
				setColor(0xFFDC42);
			setClip(0, 0, 130, 130);
			// Twenty 2-degree slices spaced 18 degrees apart from 9 degrees, each with a random
			// radius from a quarter to three-eighths of the circle's radius.
			for (int ray = 0; ray < 20; ray++) {
				int r = sparkRadius + randomRange(0, sparkRadius >> 1);
				int start = 9 + (360 * ray) / 20;
				fillArc(x - r, y - r, r * 2, r * 2, start, 2);
			}
			setClip(0, 0, 130, 130);
			return;
		}
		// Kind 3 completion: when the stage's entry in Actor.typeTable is valid, the player enters
		// state 16 and spawnCount actors are created with lifeTimer 300, each kept active with
		// flag 0x10 and numbered by spawnId.
		if (wipeKind == 3) {
			if (Actor.isValidType(Actor.typeTable[Actor.indexTable[Actor.stageIndex]])) {
				Actor.spawnMode = 0;
				Actor.spawnLayer = 2;
				player.setState(16);
				Actor.spawnCount = Actor.countTable[Actor.indexTable[0]];
				Actor.spawned = new Actor[Actor.spawnCount];
				for (int n = 0; n < Actor.spawnCount; n++) {
					Actor.spawned[n] = player.spawn(39, 17, 16, 0, -12, 302, false);
					Actor.spawned[n].flags |= 0x1000;
					Actor.spawned[n].spawnId = n;
					Actor.spawned[n].lifeTimer = 300;
					Actor.spawned[n].state = 0;
					Actor.spawned[n].typeCode = Actor.indexTable[Actor.stageIndex];
					Actor.spawned[n].subType = 0;
					Actor.spawned[n].syncPosition();
					Actor.spawned[n].flags |= 0x10;
				}

			}
			// Menu 14 stays open so its pending dialog can still run.
			if (openMenuId != 14)
				closeMenu();
		} else if (wipeKind == 4) {
			// Kind 4 completion fires one projectile 10 pixels ahead of the player at speed 1024
			// in the facing direction.
			Actor.spawnMode = 1;
			Actor.spawnLayer = 2;
			if (Actor.isValidType(Actor.typeTable[Actor.indexTable[Actor.stageIndex]])) {
				player.setState(22);
				if (Actor.projectiles == null)
					Actor.projectiles = new Actor[2];
				// The previous guard moves to slot 1 with lifeTimer 1000 before slot 0 is
				// overwritten, so at most two projectiles are tracked.
				if (Actor.projectiles[0] != null) {
					Actor.projectiles[1] = Actor.projectiles[0];
					if (Actor.projectiles[1].kind == 8 || Actor.projectiles[1].kind == 9 || Actor.projectiles[1].kind == 10)
						Actor.projectiles[1].setMode(10);
					Actor.projectiles[1].lifeTimer = 1000;
				}
				Actor.projectiles[0] = player.spawn(39, 17, 7, !player.facingLeft ? 10 : -10, -30, 302, false);
				Actor.projectiles[0].flags |= 0x10;
				Actor.projectiles[0].velX = !Actor.projectiles[0].facingLeft ? 1024 : -1024;
				Actor.projectiles[0].syncPosition();
			}
			closeMenu();
		}
		// Parks the wipe so later calls return at once.
		wipeProgress = -1;
	}

	/**
	 * Radius falls linearly with Actor.progress: 60 at 0, 30 at 225 and 0 at 450; each ray reaches
	 * up to half as far again.
	 */
	public static final void drawBurst(int frameIndex, int x, int y) {
		int r = (60 * (450 - Actor.progress)) / 450;
		int c;
		if (frameIndex == 1)
			c = 0x59C0FF;
		else
			c = 0xFFDC42;
		graphics.setColor(c);
		for (int ray = 0; ray < 20; ray++) {
			int rayRadius = r + randomRange(0, r >> 1);
			int start = 9 + (360 * ray) / 20;
			fillArc(x - rayRadius, y - rayRadius, rayRadius * 2, rayRadius * 2, start, 2);
		}

	}

	private static void resetCamera() {
		// Leaves the camera alone while a script runs in a mode whose stageTypes entry is 2.
		// Otherwise it zeroes all state and snaps through mode bit 1.
		if (cameraScriptActorId != -1 && stageTypes[currentStage] == 2)
			return;
		camY = 0;
		camX = 0;
		targetCamY = 0;
		targetCamX = 0;
		camSpeedY = 0;
		camSpeedX = 0;
		camLocked = false;
		maxCamSpeedX = 0;
		// Mode bit 1 makes updateCamera snap to the player from the cleared state.
		updateCamera(1);
	}

	/**
	 * Follows the player each frame. Bit 1 of mode snaps to a freshly computed target; otherwise
	 * the camera eases with computeScrollStep using the dead zone, the facing lead, aim pans and
	 * any camera script. Limits are applied afterwards and cameraBounds is rewritten.
	 */
	public static final void updateCamera(int mode) {
		int pending = 0;
		// A running script tile owns the camera: following and scene clamping are skipped, and the
		// method ends after applying the shake.
		if (hasRunningTile())
			pending = 1;

		if (player == null)
			return;
		cameraClamped = false;
		clampLeft = false;
		clampRight = false;
		clampBottom = false;
		clampTop = false;
		// Scene edges are tested only in free play without a camera script.
		if (cameraScriptActorId == -1 && pending == 0 && currentScene != null) {
			// currentScene.bounds holds left, top, right and bottom. The view is 130x130, so each
			// side is compared against camX/camY or camX/camY + 130.
			if (camX + 130 > currentScene.bounds[2]) {
				clampRight = true;
				cameraClamped = true;
			}
			if (camX < currentScene.bounds[0]) {
				clampLeft = true;
				cameraClamped = true;
			}
			if (camY + 130 > currentScene.bounds[3]) {
				clampBottom = true;
				cameraClamped = true;
			}
			if (camY < currentScene.bounds[1]) {
				clampTop = true;
				cameraClamped = true;
			}
		}
		if (cameraClamped) {
			if (scriptRunning) {
				// posY - 90 puts the player 90 pixels below the top of the view, 40 above the
				// bottom.
				targetCamY = player.posY - 90;
				if (!clampTop && !clampBottom) {
					// Horizontally the view goes to the left limit when the player moves right or
					// stands facing right, otherwise to the right limit.
					if (player.velX >= 0 && (player.velX != 0 || !player.facingLeft))
						targetCamX = minX;
					else
						targetCamX = maxX - 130;
				} else if (clampTop)
					targetCamY = minY;
				else
					targetCamY = bottomBound - 130;
				cameraFrozen = true;
			} else if (shakeFramesY == 0)
				targetCamY = player.posY - 90;
			// The vertical dead zone runs from deadZoneTop to deadZoneTop + 40. With targetCamY 100,
			// deadZoneTop is 150, and the camera retargets only when the player's top reaches 150 or
			// below, or posY reaches 190 or more.
			deadZoneTop = targetCamY + 50;
			// Only the axes that went out of bounds jump to their target.
			if (clampLeft || clampRight)
				camX = targetCamX;
			if (clampTop || clampBottom)
				camY = targetCamY;
			if (shakeFramesY <= 0 && shakeFramesX <= 0)
				updateCamera();
		} else
			cameraFrozen = false;
		if (!camLocked && pending == 0) {
			boolean holdX = false;
			boolean holdY = false;
			if (cameraFrozen) {
				holdX = true;
				holdY = true;
			}
			if (cameraScriptActorId != -1) {
				if (cameraScriptType == 0 || cameraScriptType == 3 || cameraScriptType >= 4 && lockCameraX)
					holdX = true;
				if (currentStage != 3)
					holdY = true;
				if (cameraScriptType >= 4 && lockCameraX)
					holdY = false;
			}
			if (currentStage == 9) {
				if (cameraScriptActorId != -1 && cameraScriptType >= 4 && lockCameraX) {
					holdX = true;
					holdY = false;
				}
				if (cameraScriptActorId != -1 && cameraScriptType >= 4 && (!lockCameraX || freezeCameraOnce)) {
					holdX = true;
					holdY = true;
					freezeCameraOnce = false;
				}
			}
			if (!holdX) {
				targetCamX = player.facingLeft ? player.posX - 86 : player.posX - 43;
				prevFollowState = followState;
				followState = 0;
				if (!player.isCarried && Actor.pendingMenu == null)
					if (Math.abs(targetCamX - camX) <= 0)
						if (prevFollowState != 2)
							followState = 1;
						else
							followState = 2;
					else
						followState = 2;
			}
			if (!holdY) {
				deadZoneSide = -1;
				player.computeBounds();
				if (player.bounds[1] <= deadZoneTop)
					deadZoneSide = 0;
				if (player.posY >= deadZoneTop + 40)
					deadZoneSide = 1;
				if ((player.velY < 0 || player.isBlocked(true) || Actor.pendingMenu != null || player.stuck) && deadZoneSide == 0 ||
						(player.velY > 0 || player.isBlocked(false) || Actor.pendingMenu != null || player.stuck) && deadZoneSide == 1) {
					if (deadZoneSide == 0)
						deadZoneTop = player.bounds[1];
					else
						deadZoneTop = player.bounds[3] - 40;
					targetCamY = deadZoneTop - 50;
				}
			}
			maxCamSpeedX = 12;
			if ((mode & 1) != 0 && (cameraScriptActorId == -1 || stageTypes[currentStage] != 2)) {
				targetCamX = player.facingLeft ? player.posX - 86 : player.posX - 43;
				if (targetCamX < 0)
					targetCamX = 0;
				if (stageTypes[currentStage] == 3 && currentStage != 9)
					targetCamY = 0;
				else
					targetCamY = player.posY - 90;
				// mapPixelHeight serves as the lower limit for the view's bottom edge. The clamp to 0
				// comes after it, so a limit under 130 yields 0.
				if (targetCamY + 130 > mapPixelHeight)
					targetCamY = mapPixelHeight - 130;
				if (targetCamY < 0)
					targetCamY = 0;
				// cameraEaseMode 0 jumps straight to the target; any other value eases toward it
				// through computeScrollStep.
				if (cameraEaseMode == 0) {
					camY = targetCamY;
					camX = targetCamX;
					camSpeedX = 0;
					camSpeedY = 0;
				} else {
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, maxCamSpeedX, 2);
					camSpeedY = computeScrollStep(camSpeedY, targetCamY - camY, 32, 2);
				}
				deadZoneTop = targetCamY + 50;
			} else {
				if (Actor.aimFlag && cameraMode != 1 && cameraScriptActorId == -1) {
					if (Actor.aimStep == 1) {
						int aimX;
						if (Math.abs((aimX = player.facingLeft ? player.posX - 86 : player.posX - 43) - camX) < 21) {
							if (targetCamX != aimX) {
								targetCamX = aimX;
								Actor.aimSpeedIndex = 0;
							} else {
								Actor.aimStep++;
								Actor.aimFlag = false;
							}
						} else if (Math.abs(camX - player.posX + 65) > 2) {
							targetCamX = player.posX - 65;
							Actor.aimSpeedIndex = 1;
						} else {
							Actor.aimStep++;
							Actor.aimFlag = false;
						}
					} else if (Actor.aimStep == 3) {
						int aimX = player.facingLeft ? player.posX - 86 : player.posX - 43;
						if (Math.abs(camX - aimX) > 2) {
							targetCamX = aimX;
							Actor.aimSpeedIndex = 2;
						} else {
							Actor.aimStep++;
							Actor.aimStep = 0;
							Actor.aimFlag = false;
						}
					} else {
						Actor.aimStep = 0;
						Actor.aimFlag = false;
					}
				}
				if (player.velX == 0 && (mode & 4) == 0 && Actor.pendingMenu == null && !player.stuck && cameraScriptActorId == -1 && !forceHorizontalScroll && !Actor.aimFlag)
					camSpeedX = 0;
				else if (Actor.aimFlag && cameraScriptActorId == -1)
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, aimScrollParams[Actor.aimSpeedIndex], aimScrollParams[Actor.aimSpeedIndex + 3]);
				else if (followState == 2)
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, 12, 2);
				else
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, maxCamSpeedX, 2);

				if (followState == 1 || (followState == 0 && prevFollowState == 1))
					camSpeedX = 0;
				camSpeedY = computeScrollStep(camSpeedY, targetCamY - camY, 32, 2);
				if (cameraScriptActorId != -1 && cameraScriptType == 1)
					camSpeedY = computeScrollStep(camSpeedY, targetCamY - camY, 40, 15);
				if (!cameraFrozen && !Actor.shaking)
					camX += camSpeedX;
				camY += camSpeedY;
				if (cameraScriptActorId != -1 && cameraScriptType >= 4)
					if (lockCameraX)
						camX = targetCamX;
					else
						camY = targetCamY;
			}
		}
		if (Actor.isFrozen && Actor.snapCamera2) {
			camX = player.posX - 65;
			camY = player.posY - 65;
		}
		if (pending != 0) {
			applyCameraShake();
			return;
		}
		// Clamping is deferred while either hold timer runs. Every other path recomputes limits
		// and forces cameraEaseMode back to 0.
		if ((mode & 1) != 0 && cameraEaseMode != 1 && !scriptRunning) {
			if (shakeFramesX <= 0 && shakeFramesY <= 0 && currentScene != null)
				clampScroll();
		} else {
			updateCamera();
			cameraEaseMode = 0;
		}
		updateBounds();
	}

	public static final void updateBounds() {
		cameraBounds[0] = camX;
		cameraBounds[1] = camY;
		cameraBounds[2] = camX + 130;
		cameraBounds[3] = camY + 130;
	}

	public static final void clampScroll() {
		if (minX > 0 && camX < minX) {
			camX = minX;
		} else if (maxX > 0 && camX > maxX - 130) {
			camX = maxX - 130;
		}

		if (minY > 0 && camY < minY) {
			camY = minY;
		} else {
			if (bottomBound > 0 && camY > bottomBound - 130) {
				camY = bottomBound - 130;
			}
		}
	}

	public static final void updateCamera() {
		clampScroll();

		applyCameraShake();

		// snap to the left or right bound while the player moves towards it
		if (player.posX - 43 <= minX && player.velX > 0
				&& cameraScriptActorId == -1 && shakeFramesY <= 0) {
			camX = minX;
			return;
		}
		if (player.posX + 43 > maxX && player.velX < 0
				&& cameraScriptActorId == -1 && shakeFramesY <= 0) {
			camX = maxX - 130;
		}
	}

	private static void applyCameraShake() {
		int i1;
		if (shakeFramesX > 0) {
			// The offset is ceil(shakeFramesX/2), and its sign flips with parity. Starting at 6 the
			// steps are +3, -3, +2, -2, +1, -1, which nets to zero.
			i1 = shakeFramesX / 2 + shakeFramesX % 2;
			if ((shakeFramesX & 1) != 0)
				i1 = -i1;
			camX += i1;
			shakeFramesX--;
		}
		if (shakeFramesY > 0) {
			i1 = shakeFramesY / 2;
			if (i1 > 10)
				i1 = 10;
			i1 += shakeFramesX % 2;
			if ((shakeFramesY & 1) != 0)
				i1 = -i1;
			camY += i1;
			shakeFramesY--;
		}
		// The shake is clamped after it is applied, so it never moves the view outside
		// 0..mapPixelWidth-130 horizontally or 0..mapPixelHeight-130 vertically.
		if (camX < 0)
			camX = 0;
		else if (camX > mapPixelWidth - 130)
			camX = mapPixelWidth - 130;

		if (camY < 0)
			camY = 0;
		else if (camY > mapPixelHeight - 130)
			camY = mapPixelHeight - 130;
	}

	private static int computeScrollStep(int base, int speed, int limit,
			int step) {
		int target;
		if (speed < 0)
			target = base - step;
		else
			target = base + step;
		int delta = speed / 2;
		if (Math.abs(target) < Math.abs(delta))
			delta = target;
		if (delta > limit)
			delta = limit;
		else if (delta < -limit)
			delta = -limit;
		return delta;
	}

	public static final void setScene(Actor actor) {
		// sceneChanged is cleared even when the scene does not change, so it is true only right after
		// a real switch. checkSceneTriggers relies on that to stop early.
		sceneChanged = false;
		if (currentScene == actor)
			return;
		letterboxHeight = 65;
		letterboxTarget = 0;
		previousScene = currentScene;
		currentScene = actor;
		sceneChanged = true;
		particlesEnabled = currentScene.sceneType == 4;

		pendingCameraMode = 1;
		actor.enter();
	}

	static final void flushGridWrites() {
		for (; pendingTileWriteTop > 0;) {
			// Pairs are read from the top down: the slot at pendingTileWriteTop is the target index and
			// the slot below it is the value. Slot 0 is never read as an index. If two pairs share
			// an index, the lower pair is written last and wins.
			int idx = pendingTileWrites[pendingTileWriteTop--];
			int val = pendingTileWrites[pendingTileWriteTop--];
			collisionGrid[idx] = (byte) val;
		}
	}

	static final void startShakeY(int amt) {
		if (shakeFramesY <= 0)
			if (amt > 0)
				shakeFramesY = amt;
			else
				shakeFramesY = -amt;
	}

	static final void startShake(int amtX, int amtY) {
		// Clearing the low bit keeps the horizontal shake count even, so the alternating offsets
		// in applyCameraShake cancel out and the camera ends where it started.
		int fixed = amtX >> 1 << 1;

		if (shakeFramesX <= 0) {
			if (fixed > 0)
				shakeFramesX = fixed;
			else
				shakeFramesX = -fixed;
		}
		if (shakeFramesY <= 0)
			if (amtY > 0)
				shakeFramesY = amtY;
			else
				shakeFramesY = -amtY;
	}

	static final void drawCommandBar(String rightLabel, String leftLabel) {
		drawSoftKeyBar(rightLabel, leftLabel, false);
	}

	static final void drawSoftKeyBar(String rightLabel, String leftLabel, boolean hide) {
		if (!hide) {
			int y;
			if (compactLayout)
				y = 40;
			else
				y = 15;
			setClip(0, 130 - y, 130, y);
			if (!compactLayout) {
				setColor(0);
				fillRect(0, 130 - y, 130, y);
			}
			setColor(0x580801);
			drawRect(0, 130 - y, 129, y - 2);
			sprites[29].drawFrame(graphics, 9, 1, 130 - y, 0, 0, 0);
			sprites[29].drawFrame(graphics, 30, 130 / 2, 130 - y, 0, 0, 0);
			sprites[29].drawFrame(graphics, 9, 129, 130 - y, 1, 0, 0);
		} else {
			setClip(0, 130 - 15, 130, 15);
			setColor(0);
			fillRect(0, 130 - 15, 130, 15);
		}
		font.paletteIndex = 0;
		// leftLabel is drawn at the left edge (TOP|LEFT) and rightLabel at the right edge (TOP|RIGHT).
		if (leftLabel != null && leftLabel != "")
			font.drawString(graphics, leftLabel, 2, 130 - 10, 20);
		if (rightLabel != null && rightLabel != "")
			font.drawString(graphics, rightLabel, 128, 130 - 10, 24);
	}

	private static void drawConfirmDialog() {
		setColor(0x88000000);
		setClip(0, 0, 130, 130);
		fillRect(0, 0, 130, 130);

		int i = 45;
		int cy = 65;

		drawPanel(0, i, 130, 55);
		sprites[29].drawFrame(graphics, 8, 0, i, 0, 0, 0);
		sprites[29].drawFrame(graphics, 8, 130, i, 1, 0, 0);
		sprites[29].drawFrame(graphics, 9, 15, i, 0, 0, 0);
		sprites[29].drawFrame(graphics, 9, 115, i, 1, 0, 0);

		font.paletteIndex = 0;
		switch (dialogId) {
		case 6:
			int itemY = cy + 7;
			font.drawWrappedString(graphics, getText(0, 14), 65, itemY, 3, 105, 0, -1);
			break;
		case 7:
			itemY = cy + 7;
			font.drawWrappedString(graphics, getText(0, 46), 65, itemY, 3, 105, 0, -1);
			break;
		}

		drawCommandBar(getText(0, 16), getText(0, 15));
	}

	/* Runs the loading step selected by the current progress value. */
	private static void loadScreenAssets() throws Exception {
		setClip(0, 0, 130, 130);
		setColor(0xFFFFFF);
		fillRect(0, 0, 130, 130);

		try {
			if (animFrame == 1)
				if (logoImage == null)
					logoImage = Image.createImage("/logo.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		drawImage(logoImage, 130 / 2, 130 / 2, 3);
		drawProgress(animFrame, 47);

		if (animFrame == 2)
			loadFont();
		else if (animFrame == 7)
			loadSoundData();
		else if (animFrame == 12)
			loadMenuResources();
		else if (animFrame == 17) {
			Platform.init(GloftSOFD.instance, GloftSOFD.display, 130, 130);
			String prop = GloftSOFD.instance.getAppProperty("GL-Censored");

			if (prop != null) {
				String s = prop.trim();
				s = s.toLowerCase();
				censored = s.compareTo("true") == 0;
				return;
			}

			prop = GloftSOFD.instance.getAppProperty("BLOOD");
			if (prop == null)
				return;

			String s1 = prop.trim();
			s1 = s1.toLowerCase();
			censored = s1.compareTo("0") == 0;
			return;
		} else if (animFrame == 22)
			saveSeedRecord(false);
		else if (animFrame == 27)
			loadTextTable(0);
		else if (animFrame == 32)
			loadSineTable();
		else if (animFrame == 37)
			loadPaths();
		else if (animFrame == 42) {
			// nothing is loaded at this step
		} else if (animFrame >= 47) {
			logoImage = null;
			setScreen(23);
			soundEnabled = false;
		} else
			System.gc();
	}

	private static void loadBannerImage(int bannerPalette, boolean load) {
		try {
			openResource("/1");
			if (load) {
				currentSheet = loadSprite(1);
				currentSheet.buildImages(bannerPalette, 0, -1, -1);
				bannerImage = currentSheet.images[bannerPalette][0];
			}
			currentSheet.images[0][0] = null;
			currentSheet = null;
			closeResource();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawSoundPrompt() {
		setClip(0, 0, 130, 130);
		setColor(0);
		fillRect(0, 0, 130, 130);
		font.drawString(graphics, getText(0, 22), 65, 65, 3);
		drawCommandBar(getText(0, 16), getText(0, 15));

		if (isPressed(131072)) {
			soundEnabled = false;
			setScreen(18);
			return;
		}
		if (isPressed(262144)) {
			soundEnabled = true;
			setScreen(18);
			loadTrack(-1);
			playOnce(0);
		}
	}

	private static void resetGameState() {
		cursorIndex = 0;
		mapPage = 9;
		currentStage = 0;
		highestUnlockedStage = 0;
		setScreen(20);
		for (int i1 = 0; i1 < saveData.length; i1++)
			writeByte(saveData, i1, 0);
		resetStats();
		writeShort(saveData, 32, (short) 1);
		writeShort(saveData, 0x3C, (short) maxHealth);
		writeShort(saveData, 0x3E, (short) playerHealth);
		writeShort(saveData, 0x40, (short) healthPieces);
		writeShort(saveData, 0x42, (short) maxPower);
		writeShort(saveData, 0x44, (short) playerPower);
		writeShort(saveData, 0x46, (short) powerUpgrades);
		saveSeedRecord(true);
		loadStageState();

		Actor.storyFlag = false;
		Actor.eventFlag = false;
		Actor.hintFlag = false;
		return;
	}

	private static void drawGameOverScreen() {
		drawScene();
		setClip(0, 0, 130, 130);
		drawPanelBorder(5, 20, 130 - 10, 90);
		font.paletteIndex = 1;
		if (currentScreen == 12)
			font.drawString(graphics, getText(0, 115), 65, 65, 3);
		font.paletteIndex = 0;
		font.drawWrappedString(graphics, getText(0, 27), 65, 65 + 13, 3, 130 - 10, 0, -1);
		drawCommandBar(getText(0, 16), getText(0, 15));
		if (isPressed(131072)) {
			unloadStage();
			saveSeedRecord(true);
			placeMapCursor(false);
			setScreen(19);
			return;
		}
		if (isPressed(262144)) {
			playOnce(-1);
			restartStage();
			return;
		}
	}

	private static void drawHelpPages() {
		setClip(0, 0, 130, 130);
		drawPanelBorder(0, 0, 130, 130);
		font.paletteIndex = 1;
		font.drawString(graphics, getText(0, 7), 65, 10, 17); // title
		font.paletteIndex = 0;
		if (menuCursor == 0)
			font.drawWrappedString(graphics, getText(0, 130), 65, 65 + 5, 3, 130 - 10, 0, -1);
		else if (menuCursor == 2)
			font.drawWrappedString(graphics, getText(0, 131), 65, 65 + 5, 3, 130 - 10, 0, -1);
		else
			font.drawWrappedString(graphics, getText(0, 34 + menuCursor), 65, 65 + 5, 3,
					130 - 10, 0, -1);
		drawCommandBar(getText(0, 18), getText(0, 17));

		// The counter is shown 1-based, for example "1/3" for menuCursor 0.
		font.drawWrappedString(graphics, (menuCursor + 1) + "/" + 3, 65, 130 - 10, 17,
				130 - 10, 0, -1);
		if (isPressed(270400)) {
			// The page cycles through 0..2 in both directions. Stepping back from 0 gives
			// (-1+3)%3 = 2.
			menuCursor = ++menuCursor % 3;
			playOnce(-1);
		}
		if (isPressed(131072)) {
			// Leaving the menu returns to the screen stored in previousScreen and resets
			// menuCursor to 0.
			setScreen(previousScreen);
			menuCursor = 0;
		}
		if (isPressed(4112)) {
			menuCursor = (--menuCursor + 3) % 3;
			playOnce(-1);
		}
	}

	public static final void drawInfoScreen() {
		setClip(0, 0, 130, 130);
		setColor(0);
		fillRect(0, 0, 130, 130);

		font.drawWrappedString(graphics, getText(0, 43), 65, 65, 3, 130 - 10, 0, -1);
		drawCommandBar("", getText(0, 17));

		if (isPressed(327712)) {
			playOnce(-1);
			if (Platform.isAvailable()) {
				setScreen(7);
				Platform.start("LOADING...", 0);
			} else {
				setScreen(2);
			}
		}
	}

	private static void updatePromoScreen() {
		Platform.paint(graphics);
		int key = 0;
		if (isPressed(16388)) {
			key = 0x15;
			blockScreenSwitch = false;
		} else if (isPressed(33024)) {
			key = 0x20;
			blockScreenSwitch = false;
		} else if (isPressed(4112)) {
			key = 0x17;
			blockScreenSwitch = false;
		} else if (isPressed(8256)) {
			key = 0x18;
			blockScreenSwitch = false;
		} else if (isPressed(131072)) {
			key = 0x1A;
			blockScreenSwitch = false;
		} else if (isPressed(327712)) {
			key = 0x19;
			// Only this key sets blockScreenSwitch, which stops the switch to screen 2 even when the key is
			// handled. With no key pressed, key 0 is passed on.
			blockScreenSwitch = true;
		}
		if (Platform.handleKey(key) && !blockScreenSwitch) {
			setScreen(2);
		}
	}

	public static final void drawFrame(int x, int y, int w, int h, int rx) {
		setClip(0, 0, 130, 130);
		setColor(-587202560);
		fillRect(x, y, w, h);
		setColor(15692292);
		drawRect(x - 1, y - 1, w + 1, h + 1);
		int ry = y;
		sprites[29].drawFrame(graphics, 9, x, ry, 0, 0, 0);
		sprites[29].drawFrame(graphics, 9, rx, ry, 1, 0, 0);
		sprites[29].drawFrame(graphics, 9, x, ry + h - 1, 0, 0, 0);
		sprites[29].drawFrame(graphics, 9, rx, ry + h - 1, 1, 0, 0);
		sprites[29].drawFrame(graphics, 8, x, y + 1, 0, 0, 0);
		sprites[29].drawFrame(graphics, 8, w + x, y + h - 1, 3, 0, 0);
		return;
	}

	private static void drawPauseScreen() {
		drawScene();
		drawFrame(18, 18, 95, 95, 104);
		drawMenuItems(1, 65, 35);
		if (confirmDialogOpen) {
			dialogId = 6;
			drawConfirmDialog();
		}
		handleCommand(1);
		if (!confirmDialogOpen)
			moveSelection(menuItemCodes[1].length, false);

	}

	public static final void drawGaugeBar(int x, int y, int w, int fillWidth, int c[],
			int c2[]) {
		setColor(0);
		fillRect(x, y + 1, w + 1, 7 + 2);
		setColor(9794829);
		drawLine(x, y, x + w, y);
		drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
		drawLine(x + w + 1, y + 1, x + w + 1, y + 7 + 1);
		drawLine(x, y + 7 + 2, x + w, y + 7 + 2);
		drawColorBars(x + 1, y + 2, w - 2, c);
		if (fillWidth > 2)
			drawColorBars(x + 1, y + 2, fillWidth - 2, c2);
	}

	public static final void drawColorBars(int x, int y, int w, int c[]) {
		for (int i = 0; i < c.length; i++) {
			setColor(c[i]);
			drawLine(x, y + i, x + w, y + i);
		}
	}

	private static void finishStage() {
		Actor.helpersSaved = false;
		// helpersSaved is cleared first, so this byte is always written as 0.
		writeByte(saveData, 0x284, Actor.helpersSaved ? 1 : 0);
		// highestUnlockedStage is only raised, to at least currentStage+1, and never lowered.
		if (highestUnlockedStage < currentStage + 1)
			highestUnlockedStage = currentStage + 1;
		stageCleared = true;
		Actor.saveProgress();
		saveSeedRecord(true);
		unloadStage();
		placeMapCursor(true);
		setScreen(19);
	}

	private static void paintObjects() {
		setClipRegion(0, 0, 130, 130);
		// collect the visible actors sorted by depth, then paint them
		paintCount = 0;
		for (int i1 = 0; i1 < actorCount; i1++) {
			if (actors[i1] == null)
				continue;
			if ((actors[i1].flags & 0x400) != 0) {
				continue;
			}
			Actor actor = actors[i1];
			if (actor.isOnScreen()) {
				int type = actor.type;
				if (type == 22 || type == 49 || type == 20
						|| (actor.flags & 0x8000) != 0 || type == 40 || type == 23
						|| type == 59)
					continue;
				insertPaintObject(actor);
			} else if (actor.wasOnScreen) {
				actor.leaveScreen();
			}
		}
		if (hasRunningTile()) {
			for (int j = 0; j < cineActorCount; j++) {
				if (cineActors[j] == null)
					continue;
				Actor actor = cineActors[j];
				if ((actor.flags & 0x80) != 0)
					continue;
				insertPaintObject(actor);
			}
		}
		if ((player.flags & 0x80) == 0)
			insertPaintObject(player);
		if (3 == stageTypes[currentStage]) {
			if (helper1 != null && (helper1.flags & 0x80) == 0)
				insertPaintObject(helper1);
			if (helper2 != null && (helper2.flags & 0x80) == 0)
				insertPaintObject(helper2);
		}
		for (int k = 0; k < paintCount; k++) {
			Actor actor;
			if ((actor = paintList[k]) != null)
				actor.paint();
		}

	}

	private static void insertPaintObject(Actor actor) {
		int i = 0;
		for (; i < paintCount; i++)
			if (paintList[i].depth > actor.depth)
				break;

		if (paintCount >= maxPainted) {
			for (int k = 0; k < maxPainted; k++)
				System.out.println("paint out of bound: " + paintList[k].type);

		}
		for (int j1 = paintCount; j1 > i; j1--)
			paintList[j1] = paintList[j1 - 1];

		paintList[i] = actor;
		paintCount++;
	}

	private static void insertUpdateObject(Actor actor) {
		if (updateCount >= maxUpdated) {
			for (int i = 0; i < maxUpdated; i++)
				System.out.println("update out of bound: " + updateList[i].type);

		}
		updateList[updateCount++] = actor;
	}

	private static boolean isInUpdateRange(Actor actor) {
		if ((actor.flags & 0x20) != 0)
			return false;
		if ((actor.flags & 0x10) != 0)
			return true;
		if (actor == player || actor == player.partner)
			return true;
		if (actor == companionActor)
			return true;
		if (currentScene != null && actor.zone != null
				&& !Actor.zonesOverlap(currentScene.zone, actor.zone)) {
			if (actor.type == 2) {
				int state = actor.getState();
				if (state == 3 || state == 13)
					return true;
			}
			if (actor.type == 39 && actor.subType == 29)
				return true;
			return false;
		}
		if (currentScene == null && actor.type == 22)
			return true;
		int r = 2;
		if (actor.type == 40 || actor.type == 49) {
			r = 7;
			if (actor.type == 49 && Actor.zonesAdjacent(actor.zone, player.zone)) {
				return true;
			}
		} else if (actor.type == 33)
			r = 4;
		else if (actor.type == 42)
			r = 14;
		else if (actor.type == 78)
			r = 14;
		else if (actor.type == 72)
			r = 6;
		else if (actor.type == 74)
			r = 3;
		else if (actor.type == 45)
			r = 4;
		else {
			if (actor.collider == null && actor.trigger == null) {
				if (actor.type == 14)
					r = 4;
				else if (actor.type == 10)
					r = 4;
				else if (actor.type == 89)
					r = 3;
				else if (actor.type == 50)
					r = 3;
				else if (actor.type == 95)
					r = 3;
				else if (actor.type == 79)
					r = 3;
			} else {
				r = 6;
			}
		}
		if (actor.distance < r)
			return true;
		return false;
	}

	public static final void checkSceneTriggers() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == null)
				continue;
			// The current scene actor is skipped. If sceneChanged is already true on entry, the loop
			// returns after the first trigger check.
			if (actors[i].type == 22 && currentScene != actors[i]) {
				actors[i].checkTrigger();
				// stop once a trigger has switched the scene
				if (sceneChanged)
					return;
			}
		}

	}

    private static void updateActors() {
        player.update();
        if (player.state == 0 && player.action == 9) {
            return;
        }
        if (Actor.activeTarget != null && Actor.activeTarget.type == 33 && player.onPlatform) {
            Actor.activeTarget.counter = 0;
        }
        // This pass runs on one frame only and then clears sceneChanged. Triggers and enemies are
        // deactivated, and plain actors with spawnIndex -1 are removed, except types 84 and 85 and
        // type 39 in action 13.
        if (sceneChanged) {
            for (int i = 0; i < actorCount; i++) {
                Actor actor;
                if ((actor = actors[i]) != null) {
                    if (actor.type == 74) {
                        if (actor.target == null && actor.targetId != -1) {
                            actor.target = findActorById(actor.targetId);
                        }
                        if (actor.target != null) {
                            if (actor.target == currentScene) {
                                actor.flags |= 0x10;
                                actor.flags &= ~0x20;
                                actor.setFrame(0);
                            } else {
                                actor.flags &= ~0x10;
                                actor.flags |= 0x20;
                            }
                        }
                    }
                    if (actor.isTrigger()) {
                        if (currentScene != null && Actor.overlaps(actor.bounds, currentScene.bounds)) {
                            actor.flags &= ~0x400;
                        } else if (previousScene != null && Actor.overlaps(actor.bounds, previousScene.bounds)) {
                            actor.setActive(false);
                        }
                        if (actors[i] != null) {
                            actors[i].attach(null);
                        }
                    } else if (actor.isEnemy()) {
                        if (actor.state != 0) {
                            actor.setActive(false);
                        }
                    } else if (actor != null && actor.spawnIndex == -1 && actor.type != 84 && actor.type != 85 && (actor.type != 39 || actor.action != 13)) {
                        removeActor(actor);
                    }
                }
            }
            sceneChanged = false;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.type != 0 && isInUpdateRange(actor)) {
                if (actor.type == 23) {
                    actor.update();
                } else {
                    insertUpdateObject(actor);
                }
            }
        }
        for (int i = 0; i < updateCount; i++) {
            Actor actor;
            if ((actor = updateList[i]) != null && Actor.partyMembers[0] != actor && Actor.partyMembers[1] != actor && Actor.partyMembers[2] != actor && (!sceneChanged || actor.type != 22)) {
                actor.update();
                if (actor != null && actor.child != null && !actor.child.updated) {
                    actor.child.update();
                }
            }
        }
        if (3 == stageTypes[currentStage] && helper1 != null && helper2 != null) {
            helper1.update();
            helper2.update();
            return;
        }
        if (2 == stageTypes[currentStage] && !menuOpen) {
            // scrollSpeed is rebuilt every frame from -256, and countIfActive may change it. A
            // result of 0 or more becomes 0.
            Actor.scrollSpeed = -256;
            Actor.activeCount = 0;
            for (int i = 0; i < 3; i++) {
                if (Actor.partyMembers[i] != null) {
                    Actor.partyMembers[i].countIfActive();
                }
            }
            if (Actor.scrollSpeed >= 0) {
                Actor.scrollSpeed = 0;
            }
            if (Actor.activeCount == 0) {
                if (Actor.isBoosting()) {
                    if (Actor.scrollSpeed > -384) {
                        if (Actor.speedStep == 0) {
                            Actor.speedStep++;
                        }
                        Actor.scrollSpeed += -64 * Actor.speedStep;
                    } else {
                        Actor.scrollSpeed = -384;
                        Actor.speedStep = 0;
                    }
                } else if (Actor.scrollSpeed != 0) {
                    Actor.scrollSpeed = -256;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (Actor.partyMembers[i] != null) {
                    Actor.partyMembers[i].update();
                }
            }
        }
    }

    private static void updateFrame() {
        // God mode needs cheatsUnlocked. Turning it off also clears noClip, and noClip can only be
        // toggled while god mode is on.
        if (isPressed(2048) && cheatsUnlocked) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.invincible = true;
                tickCount = 50000;
            } else {
                Actor.godMode = false;
                Actor.invincible = false;
            }
            if (!Actor.godMode) {
                Actor.noClip = false;
            }
        }
        if (Actor.godMode && isPressed(1024)) {
            Actor.noClip = !Actor.noClip;
        }
        if (openMenuId == 5) {
            scriptsPaused = true;
        }
        if (hasRunningTile()) {
            updateTiles();
            if (Actor.cutsceneActor != null) {
                Actor.cutsceneActor.update();
            }
            if (Actor.linkedHelpers && helper1 != null && helper2 != null && currentStage == 3) {
                helper1.posX = helper2.posX = player.posX;
                helper1.posY = helper2.posY = player.posY;
            }
        } else {
            if (pendingScriptCount > 0) {
                runPendingTiles();
            }
            updateActors();
        }
        if (skipRequested) {
            while (hasRunningTile()) {
                if (Actor.linkedHelpers && helper1 != null && helper2 != null && currentStage == 3) {
                    helper1.posX = helper2.posX = player.posX;
                    helper1.posY = helper2.posY = player.posY;
                }
                updateTiles();
            }
            skipRequested = false;
        }
        drawScene();
        if (isPressed(262144) && !menuOpen && !hasRunningTile()) {
            menuCursor = 0;
            setScreen(14);
            return;
        }
        if (Actor.godMode && dialogText == null) {
            font.paletteIndex = 0;
            font.drawString(graphics, "is GOD MODULE!", 127, 20, 9);
        }
        // pendingCameraMode picks the camera mode for one frame only and is then reset to -1; 2 is used
        // otherwise.
        if (pendingCameraMode != -1) {
            updateCamera(pendingCameraMode);
            pendingCameraMode = -1;
            return;
        }
        updateCamera(2);
    }

    private static void drawScene() {
        if (Actor.shaking) {
            scrollBackground(camX + Actor.shakeTime % 130, 0, true);
            resetScreenClip(camX + Actor.shakeTime % 130, 0, 2);
        } else if (stageTypes[currentStage] == 3) {
            scrollBackground(camX, camY < 0 ? 0 : camY, true);
            // In door mode 3 the buffer scrolls at 1/8 of camX and wraps every curWidth * 12
            // pixels. A negative camY is drawn as 0.
            resetScreenClip((camX >> 3) % (curWidth * 12), camY < 0 ? 0 : camY, 2);
        } else {
            scrollBackground(camX, camY, true);
            resetScreenClip(camX, camY < 0 ? 0 : camY, 1);
        }
        setClip(0, 0, 130, 130);
        if (!hasRunningTile() && !Actor.inCutscene && !Actor.inTransition && (Actor.boss == null || Actor.boss.state != 3)) {
            if (player.action == 18) {
                drawCircleWipe(3, player.posX - camX, player.posY - camY - 30, 80);
            } else if (player.action == 23) {
                drawCircleWipe(4, player.posX - camX + (player.facingLeft ? -20 : 20), player.posY - camY - 28, 80);
            }
        }
        if (menuOpen) {
            if (openMenuId >= 6 && openMenuId <= 8) {
                drawCircleWipe(openMenuId - 6, player.posX - camX + (player.facingLeft ? -20 : 20), player.posY - camY - 33, 40);
            } else if (openMenuId == 13) {
                Actor.boss.paintOverlay();
            } else if (openMenuId == 3) {
                drawTransition(transitionColorIndex, true, 0);
            } else if (openMenuId == 10) {
                drawTransition(2, true, 0);
            } else if (openMenuId == 11) {
                drawTransition(1, true, 0);
            }
        }

        paintObjects();

        if (Actor.burstTimer > 0) {
            drawBurst(Actor.burstStyle, player.posX - camX, player.posY - camY + 0 - 48);
        }

        for (int i = 0; i < paintCount; i++) {
            Actor actor;
            if ((actor = paintList[i]) == null) {
                System.out.println("null actor in s_paintActors");
            }

            if (actor.attachment != null) {
                actor.attachment.paint();
            }
        }

        drawParticles();
        if (menuOpen && openMenuId == 14) {
            setClipRegion(0, 0, 130, 130);
            tickMenu();
        }

        updateLetterbox();

        if (openMenuId == 5 && menuOpen) {
            drawSpeechDialog();
        }

        // Menu 18 ends the run: it resets and saves, switches to screen 6 and then closes the
        // menu, which clears menuOpen and openMenuId.
        if (menuOpen && openMenuId == 18) {
            stageCleared = true;
            playerHealth = maxHealth;
            Actor.resetAll();
            saveSeedRecord(true);
            unloadStage();
            scriptFrames = null;
            stopSound();
            setScreen(6);
            closeMenu();
        }

        if (hasRunningTile()) {
            drawSoftKeyBar(openMenuId != 17 && skipAllowed ? getText(0, 20) : "", openMenuId == 5 ? getText(0, 17) : "", true);
        }

        if (!hasRunningTile() && dialogText == null && letterboxHeight <= 0 && !menuOpen && currentScreen == 8) {
            if (hudAllowed) {
                updateHudOffset();
                drawHud();
            }

            drawHintIcon();
        } else {
            drawHud();
        }

        if (!hasRunningTile()) {
            updateLetterbox();
        }

        if (Actor.boss != null && (Actor.boss.flags & 128) == 0 && (Actor.boss.flags & 32) == 0 && !hasRunningTile()) {
            drawGauge(Actor.boss.health, Actor.bossMaxHp);
        }

    }

    static final void drawPanelBorder(int x, int y, int width, int height) {
        drawPanel(x, y, width, height - 1);
        sprites[29].drawFrame(graphics, 8, x, y, 0, 0, 0);
        sprites[29].drawFrame(graphics, 8, x + width, y, 1, 0, 0);
        sprites[29].drawFrame(graphics, 9, 15 + x, y, 0, 0, 0);
        sprites[29].drawFrame(graphics, 9, x + width - 15, y, 1, 0, 0);
    }

    static final void drawProgress(int current, int total) {
        drawGaugeBar(32, 110, 65, current * 65 / total, gaugeBackground, accentColors);
        if (font != null) {
            font.drawString(graphics, "" + current * 100 / total + "%", 64, 111, 17);
        }

    }

    /**
     * Text 130 is shown for one line or fewer, and 80 + loadingTipIndex otherwise. The progress bar
     * shows until animFrame passes target. After that the prompt blinks on for 5 frames of every
     * 10.
     */
    private static void drawLoadingScreen(boolean blink, int target) {
        setClip(0, 0, 130, 130);
        drawPanelBorder(0, 0, 130, 130);
        Actor.drawSpinner(65, 65, 65, 65, 38, 30, animFrame * 5, true);
        font.paletteIndex = 0;
        if (currentStage != 11) {
            String text;
            if (loadingTipIndex <= 1) {
                text = getText(0, 130);
            } else {
                text = getText(0, 80 + loadingTipIndex);
            }

            font.drawWrappedString(graphics, text, 65, 15, 17, 120, 0, -1);
        }

        if (animFrame <= target) {
            drawProgress(animFrame, target);
            loadComplete = false;
        } else {
            // blinking prompt once loading is complete
            if (animFrame % 10 < 5 && blink) {
                font.drawString(graphics, getText(0, 10), 65, 110, 17);
            }

        }

    }

    private static void updateLoadingScreen() {
        drawLoadingScreen(true, 72);
        // loadComplete latches on the first load step that reports done. A key press after that starts
        // screen 8 with the bars fully shut.
        if (!loadComplete && handleLoadStep(animFrame)) {
            loadComplete = true;
        }

        if (loadComplete && anyPressed()) {
            resetCamera();
            letterboxHeight = 65;
            letterboxTarget = 0;
            setScreen(8);
            letterboxDelay = 2;
        }

        System.gc();
    }

    private static void startGame() {
        if (readShort(saveData, 16) > 0) {
            loadGlobalFlags();
            skipSavedPosition = true;
        } else {
            resetStats();
            skipSavedPosition = true;
        }

        startOnStageSelect = false;
    }

    /**
     * menuItemCodes[index][menuCursor] holds the command code. While confirmDialogOpen is set, a confirmation
     * is open: 131072 cancels it and 262144 runs the code.
     */
    private static void handleCommand(int index) {
        if (confirmDialogOpen) {
            if (isPressed(131072)) {
                confirmDialogOpen = false;
                animFrame = 0;
                clearInput();
            } else if (isPressed(262144)) {
                if (menuItemCodes[index][menuCursor] != 13) {
                    playOnce(-1);
                }

                confirmDialogOpen = false;
                if (menuItemCodes[index][menuCursor] == 9) {
                    currentScreen = 11;
                } else if (menuItemCodes[index][menuCursor] == 13) {
                    restartStage();
                } else if (menuItemCodes[index][menuCursor] == 0) {
                    unloadStage();
                    setScreen(2);
                } else if (menuItemCodes[index][menuCursor] == 1) {
                    resetGameState();
                }

                clearInput();
            }
        } else {
            if (isPressed(131072)) {
                if (index == 1) {
                    setScreen(8);
                }

                clearInput();
                return;
            }

            if (isPressed(327712)) {
                switch (menuItemCodes[index][menuCursor]) {
                    case 0:
                        confirmDialogOpen = true;
                        break;
                    case 1:
                        if (readShort(saveData, 16) > 0) {
                            confirmDialogOpen = true;
                            dialogId = 7;
                        } else {
                            resetGameState();
                        }
                        break;
                    case 2:
                        // Continue reads the mode from byte 14 and highestUnlockedStage from byte 15. When
                        // the boss flag at offset 24 is 1 and the mode is below 8, play resumes in
                        // the next mode and resumingFromSave is false.
                        bannerImage = null;
                        currentStage = readByte(saveData, 14);
                        highestUnlockedStage = readByte(saveData, 15);
                        stageCleared = readShort(saveData, 24) == 1;
                        resumingFromSave = true;
                        if (stageCleared && currentStage < 8) {
                            ++currentStage;
                            resumingFromSave = false;
                        }

                        if (readShort(saveData, 16) > 0) {
                            loadGlobalFlags();
                        } else {
                            resetStats();
                        }

                        setScreen(9);
                        break;
                    case 3:
                        currentStage = readByte(saveData, 14);
                        mapPage = 9;
                        startOnStageSelect = true;
                        placeMapCursor(stageCleared);
                        if (isCheatMode) {
                            highestUnlockedStage = 9;
                        } else {
                            highestUnlockedStage = readByte(saveData, 15);
                        }

                        setScreen(19);
                        break;
                    case 5:
                        if (Platform.isActivated()) {
                            setFlagBits(32);
                            writeByte(saveData, 10, (byte) flagBits);
                            saveSeedRecord(true);
                            setScreen(7);
                            Platform.startAlt("LOADING...", 0);
                        }
                        break;
                    case 6:
                        soundEnabled = !soundEnabled;
                        animFrame = 0;
                        if (!soundEnabled) {
                            stopSound();
                        } else if (soundEnabled) {
                            if (index == 1) {
                                playCurrent();
                            } else {
                                playSound(0, -1);
                            }
                        }
                        break;
                    case 7:
                        menuCursor = 0;
                        playOnce(-1);
                        setScreen(5);
                        break;
                    case 8:
                        setScreen(6);
                        break;
                    case 9:
                        confirmDialogOpen = true;
                        dialogId = 6;
                        break;
                    case 12:
                        setScreen(8);
                        break;
                    case 13:
                        confirmDialogOpen = true;
                        break;
                    case 117:
                        if (Platform.isAvailable()) {
                            setFlagBits(16);
                            writeByte(saveData, 10, (byte) flagBits);
                            saveSeedRecord(true);
                            setScreen(7);
                            Platform.start("LOADING...", 0);
                        }
                        break;
                }

                if (menuItemCodes[index][menuCursor] != 12 && menuItemCodes[index][menuCursor] != 6) {
                    playOnce(-1);
                }

                clearInput();
            }
        }
    }

    private static void initSprites() throws Exception {
        sprites = new SpriteSheet[45];
        setScreen(1);
    }

    /**
     * letterboxHeight is the height of the black bars at the top and bottom of the screen. They only move
     * while letterboxDelay is below 0 or a menu is open. Each call brings them 20 closer to letterboxTarget,
     * and they snap to it once within 20: 65, 45, 25, 5, 0.
     */
    private static void updateLetterbox() {
        if (letterboxDelay < 0 || menuOpen) {
            if (letterboxTarget != letterboxHeight) {
                int delta = letterboxTarget - letterboxHeight;
                if (delta > -20 && delta < 20) {
                    letterboxHeight = letterboxTarget;
                } else {
                    letterboxHeight += delta > 0 ? 20 : -20;
                }
            }
        }

        // After updateLoadingScreen sets letterboxHeight to 65 and letterboxDelay to 2, the two bars cover the
        // whole 130-pixel screen. They stay shut for three calls before opening. letterboxDelay goes
        // back to 2 once they are gone.
        if (letterboxHeight > 0) {
            --letterboxDelay;
            setClipRegion(0, 0, 130, 130);
            setColor(-587202560);
            fillRect(0, 0, 130, letterboxHeight);
            fillRect(0, 130 - letterboxHeight, 130, letterboxHeight);
        } else {
            letterboxDelay = 2;
        }

    }

    public static final void openMenu(int menuId) {
        hudAllowed = false;
        if (menuId == 18) {
            menuOpen = true;
            openMenuId = menuId;
        }

        if (menuOpen) {
            return;
        }

        menuOpen = true;
        openMenuId = menuId;
        if (!transitionPreset) {
            transitionFrame = 0;
        }

        if (menuId == 13 || menuId == 16) {
            for (int i = 0; i < 10; i++) {
                Actor.particleAngles[i] = randomRange(i * 36, i * 36 + 18);
                Actor.particleSpeeds[i] = randomRange(5, 15);
            }

            player.flags |= 4096;
            companionActor.flags |= 4096;
        }

    }

    public static final void closeMenu() {
        menuOpen = false;
        if (openMenuId != 5) {
            hudAllowed = true;
        }

        if (openMenuId == 10 || openMenuId == 11) {
            currentScreen = 32;
            textScrollY = 77 + 4 * (3 + (font.metrics[1] & 255));
            if (openMenuId == 10) {
                healthPieces++;
                upgradePanel = 0;
            } else {
                powerUpgrades++;
                upgradePanel = 1;
            }

            menuFrame = 0;
            upgradeApplied = false;
            hudAllowed = false;
        }

        // Closing always clears openMenuId and dialogText, and it removes any queued actor.
        openMenuId = -1;
        if (queuedActor != null) {
            removeActor(queuedActor);
            queuedActor = null;
        }

        dialogText = null;
        scriptsPaused = false;
    }

    public static final void drawBarTiles(int startX, int startY, int endX, int endY, int angle, int mode, int markerY) {
        int stepX = 6 * cos(angle);
        int stepY = 6 * sin(angle);
        // positions are kept in 8-bit fixed point
        int fixedX = startX << 8;
        int markerDrawn = 0;
        int nextY;
        for (int fixedY = startY << 8; fixedY < endY << 8; fixedY = nextY) {
            int nextX = fixedX + stepX;
            nextY = fixedY + stepY;
            int px = fixedX >> 8;
            int py = fixedY >> 8;
            int lineEndX = px;
            int lineEndY = py + 4;
            int drawMarker = 0;
            if (mode == 0 && fixedY >= markerY && markerDrawn == 0) {
                drawMarker = 1;
            }

            if (drawMarker != 0) {
                int frame;
                if ((frame = animFrame % 10) <= 9) {
                    sprites[22].drawAnimFrame(graphics, 13, 0, px, py + 3, 0, 0, 0);
                } else {
                    sprites[22].drawAnimFrame(graphics, 13, frame - 9, px, py + 3, 0, 0, 0);
                }

                markerDrawn = 1;
                nextY++;
            } else {
                setColor(16777215);
                drawLine(px, py, lineEndX, lineEndY);
                setColor(13027014);
                drawLine(px - 2, py + 2, lineEndX - 2, lineEndY + 2);
                drawLine(px + 1, py + 2, lineEndX + 1, lineEndY + 2);
            }

            fixedX = nextX;
        }

    }

    /**
     * Nothing is drawn while the bars are showing. For example, 50 of 100 gives 58982 * 50 >> 16 =
     * 45, which selects gaugeMid. Values of 60 and up use gaugeHigh, and values below 30 use
     * gaugeLow.
     */
    public static final void drawGauge(int current, int total) {
        if (letterboxHeight > 0) {
            return;
        }

        // 5898240 is 90 in 16.16 fixed point
        int x = current * (5898240 / total) >> 16;
        if (current == total) {
            x = 90;
        }

        int[] colors;
        if (x >= 60) {
            colors = gaugeHigh;
        } else if (x >= 30) {
            colors = gaugeMid;
        } else {
            colors = gaugeLow;
        }

        drawGaugeBar(19, 117, 90, x, gaugeBackground, colors);
    }

    public static final void drawJaggedLine(int x0, int length, int y) {
        int endX = x0 + length;
        if (x0 <= 130 && endX >= 0 && y > 0 && y <= 130) {
            if (x0 < 0) {
                x0 = 0;
            }

            if (endX > 130) {
                endX = 130;
            }

            for (int line = 0; line < 1; line++) {
                setColor(jaggedLineColors[randomRange(0, 3)]);
                int mode = randomRange(0, 2);
                int stepScale = randomRange(5, 7);
                int amplitude = randomRange(2, 4);
                int xA = x0;
                int yA = y - randomRange(0, 3);
                int xB = x0;
                if (mode == 0) {
                    while (xA < endX - 5 || xB < endX - 5) {
                        xB = xA + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        int yB = y - amplitude + randomRange(-1, 2);
                        drawLine(xA, yA, xB, yB);
                        if (randomRange(0, 4) == 0) {
                            drawLine(xB, yB, xB + 1, yB);
                            xB++;
                        }

                        xA = xB + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        yA = y + amplitude + randomRange(-1, 2);
                        drawLine(xB, yB, xA, yA);
                        if (randomRange(0, 4) == 0) {
                            drawLine(xA, yA, xA + 1, yA);
                            xA++;
                        }
                    }
                } else {
                    while (xA < endX - 5 || xB < endX - 5) {
                        xB = xA + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        int yB = y + amplitude + randomRange(-1, 2);
                        drawLine(xA, yA, xB, yB);
                        if (randomRange(0, 4) == 0) {
                            drawLine(xB, yB, xB + 1, yB);
                            xB++;
                        }

                        xA = xB + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        yA = y - amplitude + randomRange(-1, 2);
                        drawLine(xB, yB, xA, yA);
                        if (randomRange(0, 4) == 0) {
                            drawLine(xA, yA, xA + 1, yA);
                            xA++;
                        }
                    }
                }
            }

        }
    }

    /**
     * Each level has a 4-byte record in levelTileSheets and levelTilePalettes. Steps 1, 5 and 6 do nothing.
     * Steps 7 and 8 build the sets for the sprites loaded in steps 2 and 3, so they must come
     * after those steps.
     */
    private static void loadTilesetStep(int step, int level) throws Exception {
        if (step == 0) {
            openResource("/16");
        } else if (step != 1) {
            if (step == 2) {
                baseTileSheet = loadSprite(levelTileSheets[level * 4 + 2]);
            } else if (step == 3) {
                topTileSheet = loadSprite(levelTileSheets[level * 4 + 3]);
            } else if (step == 4) {
                dirtyAll = true;
                closeResource();
            } else if (step != 5 && step != 6) {
                if (step == 7) {
                    byte set = levelTilePalettes[level * 4 + 2];
                    baseTileSheet.paletteIndex = set;
                    baseTileSheet.buildImages(set, 0, -1, -1);
                    baseTileSheet.releaseData();
                    cachedTileA = baseTileSheet.images[set][0];
                } else if (step == 8) {
                    byte set = levelTilePalettes[level * 4 + 3];
                    topTileSheet.paletteIndex = set;
                    topTileSheet.buildImages(set, 0, -1, -1);
                    topTileSheet.releaseData();
                    cachedTileB = topTileSheet.images[set][0];
                }
            }
        }

        System.gc();
    }

    private static void releaseTiles() {
        cachedTileA = null;
        cachedTileB = null;
        System.gc();
    }

    private static void initOffscreen() {
        if (tileBufferImage == null) {
            tileBufferImage = Image.createImage(BUFFER_SIZE, BUFFER_SIZE);
        }

        if (backBuffer == null) {
            backBuffer = tileBufferImage.getGraphics();
        }

        dirtyAll = true;
    }

    // Redraws only the tile columns and rows that came into view, then copies the wrap-around buffer.
    private static void scrollBackground(int scrollX, int scrollY, boolean noClamp) {
        if (scrollY < 0) {
            scrollY -= 12;
        }
        int firstCol;
        int drawFirstCol = firstCol = scrollX / 12;
        int lastCol;
        int drawLastCol = lastCol = (scrollX + 130 - 1) / 12;
        int firstRow = scrollY / 12;
        int lastRow = (scrollY + 130 - 1) / 12;
        if (scrollY < 0) {
            scrollY += 12;
        }
        if (firstCol < 0) {
            firstCol = 0;
            drawFirstCol = 0;
        } else if (firstCol > levelWidth - 1 && !noClamp) {
            firstCol = levelWidth - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        } else if (firstRow > curHeight - 1) {
            firstRow = curHeight - 1;
        }
        // prevFirstCol, prevLastCol, prevFirstRow and prevLastRow hold the previous first and last visible
        // column and row. If the new range overlaps the old one, only the newly exposed columns
        // are drawn. drawFirstCol and drawLastCol then shrink to the old range, so the row pass
        // below does not draw those columns a second time. If the ranges do not overlap, the whole
        // view is redrawn.
        if (!dirtyAll && (firstCol != prevFirstCol || lastCol != prevLastCol)) {
            if (lastCol >= prevFirstCol && firstCol <= prevLastCol) {
                if (firstCol < prevFirstCol) {
                    drawFirstCol = prevFirstCol;
                    redrawRegion(firstCol, firstRow, prevFirstCol - 1, lastRow);
                } else if (lastCol > prevLastCol) {
                    drawLastCol = prevLastCol;
                    redrawRegion(prevLastCol + 1, firstRow, lastCol, lastRow);
                }
            } else {
                dirtyAll = true;
            }
        }
        if (!dirtyAll && (firstRow != prevFirstRow || lastRow != prevLastRow)) {
            if (lastRow >= prevFirstRow && firstRow <= prevLastRow) {
                if (firstRow < prevFirstRow) {
                    redrawRegion(drawFirstCol, firstRow, drawLastCol, prevFirstRow - 1);
                } else if (lastRow > prevLastRow) {
                    redrawRegion(drawFirstCol, prevLastRow + 1, drawLastCol, lastRow);
                }
            } else {
                dirtyAll = true;
            }
        }
        if (dirtyAll) {
            dirtyAll = false;
            redrawRegion(firstCol, firstRow, lastCol, lastRow);
        }
        prevFirstCol = firstCol;
        prevFirstRow = firstRow;
        prevLastCol = lastCol;
        prevLastRow = lastRow;
        copyBufferToScreen(scrollX, scrollY);
    }

    private static void redrawRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
        for (int row = firstRow; row <= lastRow; row++) {
            int cacheRow = row % 12;
            for (int col = firstCol; col <= lastCol; col++) {
                int cacheCol = col % 12;
                drawTile(backBuffer, cacheCol * 12, cacheRow * 12, col % levelWidth + row * levelWidth);
            }
        }
    }

    private static void resetScreenClip(int x, int y, int size) {
        setClipRegion(0, 0, 130, 130);
    }

    // Copies the visible 130x130 window out of the 144x144 wrap-around tile buffer.
    private static void copyBufferToScreen(int x, int y) {
        if (y < 0) {
            y = y % BUFFER_SIZE + BUFFER_SIZE;
        }
        int startX = x % BUFFER_SIZE;
        int startY = y % BUFFER_SIZE;
        int endX = (x + 130) % BUFFER_SIZE;
        int endY = (y + 130) % BUFFER_SIZE;
        if (endX > startX) {
            if (endY > startY) {
                drawTileBlock(startX, startY, 130, 130, 0, 0);
            } else {
                drawTileBlock(startX, startY, 130, 130 - endY, 0, 0);
                drawTileBlock(startX, 0, 130, endY, 0, 130 - endY);
            }
        } else if (endY > startY) {
            drawTileBlock(startX, startY, 130 - endX, 130, 0, 0);
            drawTileBlock(0, startY, endX, 130, 130 - endX, 0);
        } else {
            drawTileBlock(startX, startY, 130 - endX, 130 - endY, 0, 0);
            drawTileBlock(startX, 0, 130 - endX, endY, 0, 130 - endY);
            drawTileBlock(0, startY, endX, 130 - endY, 130 - endX, 0);
            drawTileBlock(0, 0, endX, endY, 130 - endX, 130 - endY);
        }
    }

    private static void drawTileBlock(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClipRegion(destX, destY, width, height);
        drawImage(tileBufferImage, destX - srcX, destY - srcY, 0);
    }

    // Draws both tile layers; two bits per tile in the packed arrays select the mirroring.
    private static void drawTile(Graphics graphics, int x, int y, int index) {
        if ((backTiles[index] & 0xFF) != 255) {
            int transform = 0;
            int tile = backTiles[index] & 0xFF;
            int packed = backTileFlips[index >> 2] & 0xFF;
            int mirror;
            if ((mirror = packed >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((mirror & 0x1) != 0) {
                    transform = 2;
                }
                if ((mirror & 0x2) != 0) {
                    transform |= 1;
                }
            }
            int srcX = tile * 12 % cachedTileA.getWidth();
            int srcY = tile * 12 / cachedTileA.getWidth() * 12;
            graphics.drawRegion(cachedTileA, srcX, srcY, 12, 12, transform, x, y, 20);
        }
        // The second layer is drawn over the first, from frontTiles and frontTileFlips, in the same way.
        if ((frontTiles[index] & 0xFF) != 255) {
            int transform = 0;
            int tile = frontTiles[index] & 0xFF;
            int packed = frontTileFlips[index >> 2] & 0xFF;
            int mirror;
            if ((mirror = packed >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((mirror & 0x1) != 0) {
                    transform = 2;
                }
                if ((mirror & 0x2) != 0) {
                    transform |= 1;
                }
            }
            int srcX = tile * 12 % cachedTileB.getWidth();
            int srcY = tile * 12 / cachedTileB.getWidth() * 12;
            graphics.drawRegion(cachedTileB, srcX, srcY, 12, 12, transform, x, y, 20);
        }
    }

    public static final void addActor(Actor actor) {
        // -98 means the actor has no placement slot. removeActor checks for it before writing to
        // actorSlotMarks.
        actor.saveSlot = -98;
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = actor;
        } else if (actorCount >= maxActors) {
            System.out.println(new StringBuffer().append("s_actors_num exceed maxnum").append(maxActors).toString());
            for (int i = 0; i < actorCount; i++) {
                System.out.println(new StringBuffer().append(i).append(" actor == ").append(actors[i].type).append("   anim: ").append(actors[i].animId).toString());
            }
        } else {
            actors[actorCount++] = actor;
        }
    }

    public static final void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        actor.setParent(null);
        actor.target = null;
        actor.source = null;
        actor.holder = null;
        actor.carried = null;
        actor.follower = null;
        actor.leader = null;
        actor.collider = null;
        actor.blocker = null;
        if ((actor.flags & 0x2000) != 0) {
            actor.flags = actor.flags | 0x400;
            return;
        }
        if (Actor.selectedActor == actor) {
            Actor.selectedActor = null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // -99 in actorSlotMarks marks this placed actor as gone. When loadActors restores, it
                // skips such slots for the types listed in keepsRemovalMark.
                if (actor.saveSlot != -98) {
                    actorSlotMarks[actor.saveSlot] = -99;
                }
                // Ids of actors flagged 0x200 are appended to removedIds. loadActors skips any
                // record whose id appears in that table.
                if ((actors[i].flags & 0x200) != 0) {
                    if (!Actor.skipRemovalRecord) {
                        removedIds[removedIdCount++] = (short) actors[i].id;
                    }
                }
                actors[i].release();
                actors[i] = null;
                freeSlots[freeSlotCount++] = i;
                break;
            }
        }
        for (int i = 0; i < updateCount; i++) {
            if (updateList[i] == actor) {
                updateList[i] = null;
                break;
            }
        }
        if (Actor.targetList != null) {
            for (int i = 0; i < Actor.targetList.length; i++) {
                if (Actor.targetList[i] == actor) {
                    Actor.targetList[i] = null;
                    break;
                }
            }
        }
        if (Actor.memberList != null) {
            for (int i = 0; i < Actor.memberList.length; i++) {
                if (Actor.memberList[i] == actor) {
                    Actor.memberList[i] = null;
                    break;
                }
            }
        }
        if (Actor.groupList != null) {
            for (int i = 0; i < Actor.groupList.length; i++) {
                if (Actor.groupList[i] == actor) {
                    Actor.groupList[i] = null;
                    break;
                }
            }
        }
        if (Actor.trackedActor == actor) {
            Actor.trackedActor = null;
        }
    }

    public static final Actor findLinkedActor(Actor actor) {
        if (actor == null) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].linkedActor == actor) {
                return actors[i];
            }
        }
        return null;
    }

    public static final Actor findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].id == id) {
                return actors[i];
            }
        }
        if (helper1 != null && id == helper1.id) {
            return helper1;
        }
        if (helper2 != null && id == helper2.id) {
            return helper2;
        }
        return null;
    }

    public static final void addCineActor(Actor actor) {
        if (cineActorCount >= maxCineActors) {
            System.out.print(new StringBuffer().append("s_cine_actors_num exceed maxnum").append(maxCineActors).toString());
        } else {
            cineActors[cineActorCount++] = actor;
        }
    }

    public static final void clearCineActors() {
        for (int i = 0; i < cineActorCount; i++) {
            cineActors[i] = null;
        }
        cineActorCount = 0;
    }

    public static final Actor findCineActorById(int id) {
        for (int i = 0; i < cineActorCount; i++) {
            if (cineActors[i] != null && cineActors[i].id == id) {
                return cineActors[i];
            }
        }
        return null;
    }

    // 18 bytes per actor: anim, frame, x, y, state, flags, extra.
    public static final void saveActorState(Actor actor, int index) {
        Actor.stateBuffer[index * 18] = (byte) actor.animId;
        Actor.stateBuffer[index * 18 + 1] = (byte) actor.animFrame;
        writeShort(Actor.stateBuffer, index * 18 + 2, (short) actor.posX);
        writeShort(Actor.stateBuffer, index * 18 + 4, (short) actor.posY);
        writeInt(Actor.stateBuffer, index * 18 + 6, actor.stateData);
        writeInt(Actor.stateBuffer, index * 18 + 10, actor.flags);
        writeInt(Actor.stateBuffer, index * 18 + 14, actor.extraData);
    }

    public static final void loadActorState(Actor actor, int index) {
        actor.animId = Actor.stateBuffer[index * 18];
        actor.animFrame = Actor.stateBuffer[index * 18 + 1];
        actor.posX = readShort(Actor.stateBuffer, index * 18 + 2);
        actor.posY = readShort(Actor.stateBuffer, index * 18 + 4);
        actor.stateData = readIntLE(Actor.stateBuffer, index * 18 + 6);
        actor.flags = readIntLE(Actor.stateBuffer, index * 18 + 10);
        actor.extraData = readIntLE(Actor.stateBuffer, index * 18 + 14);
    }

    /**
     * These are the types whose removal mark (actorSlotMarks -99) still applies on a restoring load.
     */
    private static boolean keepsRemovalMark(int type) {
        return type == 35 || type == 23 || type == 48 || type == 82;
    }

    /**
     * actorStream is a stream of records. Each is a count byte followed by that many little-endian
     * shorts: the first is the type, the second the id. The low byte is unsigned and the high byte
     * signed, so 0x34, 0x12 gives 0x1234, and a high byte of 0xFF makes the value negative.
     */
    private static void loadActors(boolean restoring) {
        int pos = 0;
        if (!restoring) {
            for (int j = 0; j < maxActors; j++) {
                actorSlotMarks[j] = 0;
            }
        }
        int slot = 0;
        while (pos < actorStream.length) {
            byte count = actorStream[pos++];
            int dataStart = pos;
            for (int n = 0; n < count; n++) {
                recordBuffer[n] = (short) ((actorStream[pos++] & 0xFF) + (actorStream[pos++] << 8));
            }
            int removed = 0;
            for (int t = 0; t < removedIdCount; t++) {
                if (removedIds[t] == recordBuffer[1]) {
                    removed = 1;
                    break;
                }
            }
            if (removed != 0) {
                slot++;
            } else {
                Actor actor = null;
                short typeCode = recordBuffer[0];
                if (typeCode != 0) {
                    // Slots are numbered the same way in both modes, so actorSlotMarks indices line up
                    // between saving and restoring.
                    int actorSlot = slot++;
                    if (!restoring) {
                        actor = new Actor(recordBuffer, dataStart, count);
                        actor.saveSlot = actorSlot;
                    } else if (actorSlotMarks[slot - 1] == -99 && keepsRemovalMark(typeCode)) {
                        continue;
                    } else {
                        actorSlotMarks[slot - 1] = 0;
                        actor = new Actor(recordBuffer, dataStart, count);
                        actor.saveSlot = actorSlot;
                    }
                }
                if (typeCode == 0) {
                    if (player == null) {
                        player = new Actor(recordBuffer, dataStart, count);
                    }
                } else if (typeCode == 69) {
                    if (helper1 == null) {
                        helper1 = new Actor(recordBuffer, dataStart, count);
                    } else if (helper2 == null) {
                        helper2 = new Actor(recordBuffer, dataStart, count);
                    }
                } else {
                    addActor(actor);
                    if (actor.type == 28 && companionActor == null) {
                        companionActor = actor;
                    }
                    actors[actorCount - 1].saveSlot = slot - 1;
                    actor.applyParams(recordBuffer);
                }
            }
        }
    }

    public static final void resetStage() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        clearActorLists();
        closeMenu();
        Actor.primaryRef = null;
        Actor.secondaryRef = null;
        actorCount = 0;
        freeSlotCount = 0;
        player = null;
        helper1 = null;
        helper2 = null;
        enemyActor = null;
        currentScene = null;
        companionActor = null;
        Actor.groupList = null;
        Actor.memberList = null;
        Actor.targetList = null;
        cameraScriptActorId = -1;
        scriptRunning = false;
        flushGridWrites();
    }

    private static void loadFont() throws Exception {
        openResource("/1");
        font = loadSprite(0);
        closeResource();
    }

    private static void loadMenuResources() throws Exception {
        openResource("/2");
        sprites[29] = loadSprite(29);
        sprites[27] = loadSprite(27);
        sprites[27].buildImages(0, 0, -1, -1);
        sprites[27].releaseData();
        sprites[29].buildImages(0, 0, -1, -1);
        sprites[29].releaseData();
        closeResource();
    }

    private static void loadStageResources(int stage) throws Exception {
        openResource(levelNames[stage]);
        byte[] actorData = readChunk(0);
        byte[] mapData = readChunk(1);
        closeResource();
        actorStream = actorData;
        loadMapData(mapData);
    }

    /**
     * Checks whether currentStage is in the stage list for the given sprite id.
     * Unknown ids and null lists return false.
     */
    public static final boolean stageNeedsSprite(int type) {
        int[] modes;
        switch (type) {
        case 21:
            modes = stagesNeedingSprite21;
            break;
        case 3:
            modes = stagesNeedingSprite3;
            break;
        case 22:
            modes = stagesNeedingSprite22;
            break;
        case 34:
            modes = stagesNeedingSprite34;
            break;
        case 39:
            modes = stagesNeedingSprite39;
            break;
        default:
            modes = null;
        }
        if (modes != null) {
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] == currentStage) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills spriteNeeded (45 entries) with a 1 for each sprite the stage needs. Each record's type
     * is mapped through Actor.spriteIndexByType, where -1 means no sprite. This must run after
     * actorStream is set at step 15. A record may hold at most 20 shorts.
     */
    private static void buildSpriteFlags() {
        for (int i = 0; i < 45; i++) {
            spriteNeeded[i] = 0;
        }
        short[] params = new short[20];
        int pos = 0;
        while (pos < actorStream.length) {
            byte count = actorStream[pos++];
            for (int k = 0; k < count; k++) {
                params[k] = (short) ((actorStream[pos++] & 0xFF) + (actorStream[pos++] << 8));
            }
            if (params[0] < Actor.spriteIndexByType.length && Actor.spriteIndexByType[params[0]] != -1) {
                spriteNeeded[Actor.spriteIndexByType[params[0]]] = 1;
            }
        }
        markSpriteNeeded(17);
        markSpriteNeeded(27);
        markSpriteNeeded(-1);
        markSpriteNeeded(16);
        markSpriteNeeded(33);
        markSpriteNeeded(-1);
        markSpriteNeeded(33);
        if (spriteNeeded[Actor.spriteIndexByType[73]] == 1) {
            markSpriteNeeded(24);
        }
        if (spriteNeeded[Actor.spriteIndexByType[13]] == 1) {
            markSpriteNeeded(11);
        }
        if (spriteNeeded[Actor.spriteIndexByType[90]] == 1) {
            markSpriteNeeded(14);
        }
        if (spriteNeeded[Actor.spriteIndexByType[90]] == 1) {
            markSpriteNeeded(15);
        }
        if (stageNeedsSprite(21)) {
            markSpriteNeeded(21);
        }
        if (stageNeedsSprite(3)) {
            markSpriteNeeded(3);
        }
        if (stageNeedsSprite(22)) {
            markSpriteNeeded(22);
        }
        if (stageNeedsSprite(34)) {
            markSpriteNeeded(34);
        }
        if (stageNeedsSprite(39)) {
            markSpriteNeeded(39);
            markSpriteNeeded(24);
        }
    }

    public static final void markSpriteNeeded(int sprite) {
        if (sprite >= 0) {
            spriteNeeded[sprite] = 1;
        }
    }

    // Runs one step of the stage loader; returns true once all steps are done.
    private static boolean handleLoadStep(int step) {
        // Step map: 1 loads the text table; 3 loads the track and offscreen buffer; 4–13 call
        // loadTilesetStep 0–9; 14 loads the string set; 15 loads the actor stream and map; 17 opens
        // "/2" and flags sprites; 18–62 load sprites 0–44; 63 closes the resource; 71 builds the
        // actors; 72 and later report done. Steps 16, 64–67 and 69 only collect garbage. "/2"
        // stays open from step 17 to step 63, so every sprite step must fall in between.
        try {
            if (step == 1) {
                stageCleared = false;
                loadTextTable(2 + currentStage);
                if (currentStage != 6 && currentStage != 9) {
                    return false;
                }
                return false;
            }
            if (step == 3) {
                loadTrack(currentStage);
                initOffscreen();
            } else if (step < 14) {
                loadTilesetStep(step - 4, currentStage);
            } else {
                if (step < 15) {
                    loadMapLayers(currentStage, true);
                    return false;
                }
                if (step == 15) {
                    loadStageResources(currentStage);
                } else if (step == 17) {
                    openResource("/2");
                    buildSpriteFlags();
                } else if (step < 63 && step > 17) {
                    int i = step - 18;
                    if (spriteNeeded[i] == 1 && 27 != i) {
                        sprites[i] = loadSprite(i);
                    }
                } else if (step == 63) {
                    closeResource();
                } else if (step == 68) {
                } else if (step == 69) {
                    System.gc();
                } else if (step == 70) {
                } else if (step == 71) {
                    // Tables must be read before actors, because loadActors reads removedIds and
                    // actorSlotMarks. On the first run, saved actors and stage state are restored instead
                    // of being built from the stream.
                    loadStageTables();
                    if (resumingFromSave) {
                        restoreActors(true);
                        loadStageState();
                        checkSceneTriggers();
                        resumingFromSave = false;
                    } else {
                        loadActors(false);
                    }
                } else if (step <= 71) {
                    System.gc();
                } else {
                    return true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    private static void unloadStage() {
        resetStage();
        actorStream = null;
        particlesReady = false;
        Actor.clearStatics();
        clearMapData();
        releaseTiles();
        clearLayers();
        baseTileSheet = null;
        topTileSheet = null;
        for (int i = 0; i < 45; i++) {
            if (i != 29 && i != 27) {
                sprites[i] = null;
            }
        }
        // Text tables 2–10 match loadTextTable(2 + currentStage) for modes 0–8.
        for (int i = 2; i < 11; i++) {
            unloadText(i);
        }
        System.gc();
    }

    public static final void clearActorLists() {
        for (int i = 0; i < maxPainted; i++) {
            if (paintList[i] != null) {
                paintList[i].listLink = null;
                paintList[i] = null;
            }
        }
        paintCount = 0;
        updateCount = 0;
        for (int i = 0; i < maxUpdated; i++) {
            if (updateList[i] != null) {
                updateList[i].listLink = null;
                updateList[i] = null;
            }
        }
        cineActorCount = 0;
        for (int i = 0; i < maxCineActors; i++) {
            if (cineActors[i] != null) {
                cineActors[i].listLink = null;
                cineActors[i] = null;
            }
        }
    }

    public static final void loadStageTables() {
        for (int i = 0; i < 9; i++) {
            // saveData layout: 86–103 holds nine table lengths; 104–643 holds nine 30-entry
            // tables; 644–652 holds helper state; 653–663 holds flags; from 999 there is one byte
            // per actor slot. removedIds is removedIdTables[currentStage] itself, so appended removals
            // land in that mode's table.
            removedIdCounts[i] = readShort(saveData, 86 + 2 * i);
        }
        removedIdCount = removedIdCounts[currentStage];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 30; j++) {
                removedIdTables[i][j] = readShort(saveData, 104 + i * 30 * 2 + j * 2);
            }
        }
        removedIds = removedIdTables[currentStage];
        for (int i = 0; i < maxActors; i++) {
            actorSlotMarks[i] = readByte(saveData, 999 + i);
        }
    }

    private static void resetStats() {
        playerHealth = 60;
        maxHealth = 60;
        playerPower = 60;
        maxPower = 60;
        healthPieces = 0;
        powerUpgrades = 0;
        tickCount = 0;
    }

    private static void loadStageState() {
        if (currentStage == 3) {
            Actor.helpersSaved = readByte(saveData, 644) == 1;
            if (helper1 != null && Actor.helpersSaved) {
                helper2.posX = helper1.posX = readShort(saveData, 645);
                helper2.posY = helper1.posY = readShort(saveData, 647);
                helper2.stateData = helper1.stateData = readIntLE(saveData, 649);
            }
        }
        if (player != null && !skipSavedPosition) {
            // Read from offsets 18–25, and skipped while skipSavedPosition is set. In mode 5 the player is
            // raised 20 pixels.
            player.posX = readShort(saveData, 18);
            player.posY = readShort(saveData, 20);
            player.facingLeft = readShort(saveData, 22) == 1;
            stageCleared = readShort(saveData, 24) == 1;
            if (currentStage == 5) {
                player.posY -= 20;
            }
        }
        loadGlobalFlags();
    }

    public static final void loadGlobalFlags() {
        Actor.savedCounter = readShort(saveData, 26);
        for (int i = 0; i < 2; i++) {
            Actor.savedCounts[i] = readShort(saveData, 28 + 2 * i);
            Actor.savedLimits[i] = readShort(saveData, 32 + 2 * i);
            Actor.savedLevels[i] = readShort(saveData, 36 + 2 * i);
            Actor.savedBonuses[i] = readShort(saveData, 40 + 2 * i);
        }
        maxHealth = readShort(saveData, 60);
        playerHealth = readShort(saveData, 62);
        healthPieces = readShort(saveData, 64);
        maxPower = readShort(saveData, 66);
        playerPower = readShort(saveData, 68);
        powerUpgrades = readShort(saveData, 70);
        tickCount = readIntLE(saveData, 72);
        Actor.introSeen = readByte(saveData, 653) == 1;
        Actor.tutorialDone = readByte(saveData, 654) == 1;
        Actor.mapUnlocked = readByte(saveData, 655) == 1;
        Actor.shopUnlocked = readByte(saveData, 656) == 1;
        Actor.bridgeRepaired = readByte(saveData, 657) == 1;
        Actor.gateOpened = readByte(saveData, 658) == 1;
        Actor.keyObtained = readByte(saveData, 659) == 1;
        Actor.bossBeaten = readByte(saveData, 660) == 1;
        Actor.secretFound = readByte(saveData, 661) == 1;
        Actor.bonusUnlocked = readByte(saveData, 662) == 1;
        Actor.endingReached = readByte(saveData, 663) == 1;
    }

    private static void restoreActors(boolean flag) {
        int j;
        Actor actor;
        if (currentStage == 5 && flag) {
            for (int i = 0; i < 3; i++) {
                Actor.slotIds[i] = readShort(saveData, 664 + i * 2);
            }

            for (int k = 0; k < 54; k++) {
                Actor.stateBuffer[k] = readByte(saveData, 677 + k);
            }

        }
        if (resumingFromSave) {
            loadActors(false);
        } else {
            loadActors(flag);
        }
        if (currentStage == 5 && flag) {
            cameraScriptActorId = readShort(saveData, 731);
            for (int l = 0; l < actorCount; l++) {
                actor = actors[l];
                for (int i1 = 0; i1 < 3; i1++) {
                    if (Actor.slotIds[i1] != -1 && Actor.slotIds[i1] == actor.id) {
                        Actor.partyMembers[i1] = actor;
                        loadActorState(Actor.partyMembers[i1], i1);
                    }
                }

                if (cameraScriptActorId != -1) {
                    if (cameraScriptActorId == actor.id) {
                        actor.flags |= 0x10;
                        actor.flags &= 0xffffffdf;
                    }
                    if (actor.linkedId == cameraScriptActorId) {
                        int start = readShort(saveData, 733);
                        int end = start + readShort(saveData, 735);
                        int x = start - 2;
                        camY = x;
                        targetCamY = x;
                        cameraBounds[1] = x;
                        actor.positionDelta = actor.position - end;
                        actor.position = end;
                        cameraBounds[3] = camY + 130;
                        actor.flags |= 0x10;
                        actor.flags &= 0xffffffdf;
                        cameraScriptType = 4;
                    }
                }
            }

            for (j = 0; j < 3; j++) {
                if (Actor.slotIds[j] == -1) {
                    Actor.partyMembers[j] = null;
                }
            }

        }
    }

    private static void restartStage() {
        resetStage();
        Actor.resetAll();
        loadStageTables();
        restoreActors(true);
        loadStageState();
        playerHealth = maxHealth;
        resetTileStates();
        resetCamera();
        letterboxHeight = 0;
        letterboxTarget = 0;
        setScreen(8);
    }

    private static byte[] readSizedBlock(int i) throws Exception {
        byte abyte0[] = readChunk(i);
        // The entry after a block holds two unsigned 16-bit values, kept in gridWidth and
        // gridHeight. getTile and setTile use them as width and height.
        seekChunk(i + 1);
        gridWidth = readUnsignedShort();
        gridHeight = readUnsignedShort();
        return abyte0;
    }

    private static byte[] readBlockRaw(int i) throws Exception {
        byte abyte0[];
        return abyte0 = readChunk(i);
    }

    private static void loadMapLayers(int i, boolean flag) throws Exception {
        if (i == 11) {
            openResource(levelNames[i - 2]);
        } else if (i == 12) {
            openResource(levelNames[i - 1]);
        } else if (i == 13) {
            openResource(levelNames[i - 4]);
        } else {
            openResource(levelNames[i]);
        }
        if (flag) {
            collisionGrid = readSizedBlock(2);
        }
        // Each readSizedBlock overwrites gridWidth and gridHeight, so the sizes kept below come
        // from the last call, the one for frontTiles. With flag, entries 2, 5, 7, 8 and 10 are read;
        // without it, 0, 2, 3 and 5 are read and collisionGrid is not loaded.
        backTiles = readSizedBlock(flag ? 5 : 0);
        backTileFlips = readBlockRaw(flag ? 7 : 2);
        frontTiles = readSizedBlock(flag ? 8 : 3);
        frontTileFlips = readBlockRaw(flag ? 10 : 5);
        curWidth = gridWidth;
        levelWidth = gridWidth;
        curHeight = gridHeight;
        mapPixelWidth = gridWidth * 12;
        mapPixelHeight = gridHeight * 12;
        closeResource();
        if (flag) {
            for (int j = 0; j < collisionGrid.length; j++) {
                if (collisionGrid[j] == -1) {
                    collisionGrid[j] = 0;
                }
            }

        }
        pendingTileWriteTop = -1;
    }

    private static void clearLayers() {
        collisionGrid = frontTileFlips = backTileFlips = frontTiles = backTiles = null;
    }

    public static final int getTile(int i, int j) {
        // Cells off either side or below the bottom read as 0 when stageTypes[currentStage] is 2,
        // and as 24 otherwise. Cells above the top read as 0 only when it is 3.
        if (i < 0 || i >= gridWidth || j >= gridHeight) {
            if (stageTypes[currentStage] == 2) {
                return 0;
            } else {
                return 24;
            }
        }
        if (stageTypes[currentStage] == 3) {
            if (j < 0) {
                return 0;
            }
        } else if (j < 0) {
            return 24;
        }
        return collisionGrid[i + j * gridWidth];
    }

    public static final void setTile(int i, int j, int k) {
        if (i < 0 || j < 0 || i >= gridWidth || j >= gridHeight) {
            return;
        } else {
            collisionGrid[i + j * gridWidth] = (byte) k;
            return;
        }
    }

    private static void loadSineTable() throws Exception {
        openResource("/17");
        seekChunk(0);
        sineTable = new int[256];
        for (int i = 0; i < 256; i++) {
            sineTable[i] = readLittleEndianInt();
        }

        closeResource();
    }

    private static void loadPaths() throws Exception {
        openResource("/18");
        byte[] abyte0 = readChunk(0);
        closeResource();
        InputStream inputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        mapRegions = new int[datainputstream.readInt()][];
        for (int i = 0; i < mapRegions.length; i++) {
            int j = datainputstream.readInt();
            mapRegions[i] = new int[j];
            for (int k = 0; k < j; k++) {
                mapRegions[i][k] = datainputstream.readInt();
            }

        }

    }

    // Integer approximation of sqrt(i*i + j*j)
    public static final int approxDistance(int i, int j) {
        if (i < 0) {
            i = -i;
        }
        if (j < 0) {
            j = -j;
        }
        int k,
                l;
        if (i < j) {
            k = i;
            l = j;
        } else {
            k = j;
            l = i;
        }
        int i1 = l * 1007 + k * 441;
        if (l < k << 4) {
            i1 -= l * 40;
        }
        return i1 + 512 >> 10;
    }

    // Angle in degrees; the table holds 256 steps over a full turn
    public static final int sin(int i) {
        for (; i < 0; i += 360) {
        }

        return sineTable[i % 360 * 256 / 360];
    }

    public static final int cos(int i) {
        return sin(90 - i);
    }

    public static final int randomRange(int i, int j) {
        if (j != i) {
            int k;
            if ((k = random.nextInt()) < 0) {
                k *= -1;
            }
            return i + k % (j - i);
        } else {
            return j;
        }
    }

    public static final int blendMagnitude(int i, int j) {
        if (i == 0 && j == 0) {
            return 0;
        }
        if (i < 0) {
            i = -i;
        }
        if (j < 0) {
            j = -j;
        }
        int k = i > j ? j : i;
        return i + j - (k >> 1) - (k >> 2) + (k >> 3);
    }

    private static SpriteSheet loadSprite(int i)
            throws Exception {
        SpriteSheet spritesheet = new SpriteSheet();
        spritesheet.load(readChunk(i), 0);
        return spritesheet;
    }

    public static final SpriteSheet getSprite(int i) {
        return sprites[i];
    }

    private static void loadTextTable(int i) throws Exception {
        openResource("/15");
        byte abyte0[] = readChunk(i);
        closeResource();
        parseTextTable(i, abyte0);
        // Entry 32 of table 0 replaces "#SK" in each entry listed in skPlaceholderTextIds and is then
        // dropped. This always works on table 0, whatever i is.
        String s = textTable[0][32];
        for (int j = 0; j < skPlaceholderTextIds.length; j++) {
            int k = skPlaceholderTextIds[j];
            textTable[0][k] = replaceAll(textTable[0][k], "#SK", s);
        }

        textTable[0][32] = null;
    }

    private static void unloadText(int i) {
        clearTextTable(i);
    }

    static final void parseTextTable(int i, byte abyte0[]) {
        if (abyte0 == null) {
            return;
        }
        try {
            InputStream inputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            datainputstream.skip(6L);
            short word0 = datainputstream.readShort();
            textTable[i] = new String[word0];
            for (int j = 0; j < word0; j++) {
                textTable[i][j] = datainputstream.readUTF().toUpperCase().trim();
            }

            datainputstream.close();
            inputstream.close();
        } catch (Exception exception) {
        }
    }

    static final void clearTextTable(int i) {
        textTable[i] = null;
    }

    static final String getText(int i, int j) {

        return textTable[i][j];
    }

    static final int writeByte(byte abyte0[], int i, int j) {
        abyte0[i++] = (byte) j;
        return i;
    }

    static final int writeShort(byte abyte0[], int i, short word0) {
        abyte0[i++] = (byte) (word0 & 0xff);
        abyte0[i++] = (byte) (word0 >>> 8 & 0xff);
        return i;
    }

    static final int writeInt(byte abyte0[], int i, int j) {
        abyte0[i++] = (byte) (j & 0xff);
        abyte0[i++] = (byte) (j >>> 8 & 0xff);
        abyte0[i++] = (byte) (j >>> 16 & 0xff);
        abyte0[i++] = (byte) (j >>> 24 & 0xff);
        return i;
    }

    static final byte readByte(byte abyte0[], int i) {
        return abyte0[i];
    }

    static final short readShort(byte abyte0[], int i) {
        return (short) ((abyte0[i++] & 0xff) | (abyte0[i] & 0xff) << 8);
    }

    static final int readIntLE(byte abyte0[], int i) {
        return abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8
                | (abyte0[i++] & 0xff) << 16 | (abyte0[i] & 0xff) << 24;
    }

    // Header: total entry count, chunk count, then the first entry of each chunk
    static final void openResource(String s) throws Exception {
        if (dataPath != null && s.compareTo(dataPath) == 0) {
            return;
        }
        if (dataStream != null) {
            closeResource();
        }
        dataPath = s;
        dataStream = dataPath.getClass().getResourceAsStream(dataPath);

        entryCount = (short) readUnsignedShort();

        chunkCount = (short) readUnsignedShort();

        chunkStarts = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short) readUnsignedShort();

        }
        chunkIndex = 0;

        loadChunkOffsets();
    }

    private static void loadChunkOffsets() throws Exception {
        int len;
        if (chunkIndex == chunkCount - 1) {
            len = entryCount - chunkStarts[chunkIndex];
        } else {
            len = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        entryOffsets = new int[len + 1];

        for (int i = 0; i < len + 1; i++) {

            entryOffsets[i] = readLittleEndianInt();
        }
    }

    static final void closeResource() throws Exception {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        dataOffset = 0;
    }

    // Positions the stream at the given entry and returns its payload length
    static final int seekChunk(int i) throws Exception {
        int chunk = chunkCount - 1;
        do {
            if (chunk < 0 || chunkStarts[chunk] <= i) {
                break;
            }
            chunk--;
        } while (true);
        if (chunkIndex != chunk) {
            chunkIndex = chunk;
            closeResource();

            if (chunkIndex == 0) {
                {
                    dataStream = dataPath.getClass().getResourceAsStream(dataPath);

                    readUnsignedShort();

                    readUnsignedShort();

                    for (int i1 = 0; i1 < chunkCount; i1++) {
                        readUnsignedShort();

                    }
                }
            } else {
                dataStream = dataPath
                        .getClass()
                        .getResourceAsStream(
                                new StringBuffer().append(dataPath).append(".")
                                        .append(chunkIndex).toString());
            }
            loadChunkOffsets();
        } else if (dataStream == null) {
            if (chunkIndex == 0) {
                dataStream = dataPath.getClass().getResourceAsStream(dataPath);

            } else {
                dataStream = dataPath
                        .getClass()
                        .getResourceAsStream(
                                new StringBuffer().append(dataPath).append(".")
                                        .append(chunkIndex).toString());
            }
        }
        int j = i - chunkStarts[chunkIndex];
        int i2 = entryOffsets[j];
        int j2 = entryOffsets[j + 1] - entryOffsets[j] - 1;

        seekTo(i2);

        readUnsignedByte();

        return j2;
    }

    static final byte[] readChunk(int i) throws Exception {
        int j;
        byte abyte0[];
        if ((j = seekChunk(i)) < 0) {
            return null;
        } else {
            readFully(abyte0 = new byte[j], 0, j);

            return abyte0;
        }
    }

    static final void seekTo(int i) throws Exception {
        if (dataOffset == i) {
            return;
        }
        if (dataOffset > i) {
            closeResource();
            if (chunkIndex == 0) {
                dataStream = dataPath.getClass().getResourceAsStream(dataPath);

            } else {
                dataStream = dataPath
                        .getClass()
                        .getResourceAsStream(
                                new StringBuffer().append(dataPath).append(".")
                                        .append(chunkIndex).toString());
            }
        } else {
            i -= dataOffset;
        }
        skipBytes(i);
    }

    static final void skipBytes(int i) throws Exception {
        if (i == 0) {
            return;
        }
        if (dataBuffer == null) {
            dataBuffer = new byte[256];
        }

        for (; i > 256; i -= 256) {
            readFully(dataBuffer, 0, 256);
        }
        if (i > 0) {
            readFully(dataBuffer, 0, i);
        }
    }

    static final int readUnsignedByte() throws Exception {
        int i;
        if ((i = dataStream.read()) >= 0) {
            dataOffset++;
        }
        return i;
    }

    static final int readUnsignedShort() throws Exception {
        return readUnsignedByte() & 0xff
                | (readUnsignedByte() & 0xff) << 8;
    }

    static final int readLittleEndianInt() throws Exception {
        return readUnsignedByte() & 0xff
                | (readUnsignedByte() & 0xff) << 8
                | ((readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24);
    }

    static final int readFully(byte abyte0[], int i, int j) throws Exception {
        int k = i;
        int l = j;
        int i1 = 0;
        for (; l > 0; k += i1) {
            i1 = dataStream.read(abyte0, k, l);
            l -= i1;
        }
        dataOffset += j;

        return j;
    }

    private void drawMenu() {
        checkCheatCode();
        setClip(0, 0, 130, 130);
        if (bannerImage == null) {
            loadBannerImage(0, true);
        }
        drawImage(bannerImage, 0, 0, 0);
        if (cheatsUnlocked) {
            font.paletteIndex = 0;
            font.drawString(graphics, "is GOD MODULE!", 127, 20, 9);
        }
        if (cheatsUnlocked) {
            graphics.setColor(0xffffff);
            graphics.drawString(new StringBuffer().append("level :").append(currentStage).toString(), 0, 10, 0);
            if (isPressed(1)) {
                currentStage++;
            }
            if (currentStage > 8) {
                currentStage = 0;
            }
            if (isPressed(2048)) {
                bannerImage = null;
                setScreen(9);
            }
        }
        font.paletteIndex = 0;
        drawSelectedItem(menuListIndex, 65, 105);
        font.paletteIndex = 0;
        if (confirmDialogOpen) {
            drawConfirmDialog();
        } else {
            moveSelection(menuItemCodes[menuListIndex].length, true);
        }
        handleCommand(menuListIndex);
    }

    private static String getMenuItemText(int i, int j) {

        return getText(0, menuItemCodes[i][j]);
    }

    private static void drawMenuItems(int i, int j, int k) {
        int l = 0;
        for (int i2 = 0; i2 < menuItemCodes[i].length; i2++) {
            if ((i == 0 || i == 2)
                    && (!Platform.isAvailable() ? menuItemCodes[i][i2] == 117
                    || menuItemCodes[i][i2] == 5 : !Platform
                    .isActivated() && menuItemCodes[i][i2] == 5)) {
                continue;
            }
            int l1 = j;
            String s = getMenuItemText(i, i2);

            if ((i == 0 || i == 2) && Platform.isAvailable()
                    && menuItemCodes[i][i2] == 117) {
                font.paletteIndex = menuCursor != i2 ? 1 : 2;
            } else if ((i == 0 || i == 2) && Platform.isAvailable()
                    && Platform.isActivated()
                    && menuItemCodes[i][i2] == 5) {
                font.paletteIndex = menuCursor != i2 ? 1 : 2;
            } else if (i != 1) {
                font.paletteIndex = menuCursor != i2 ? 0 : 2;
            } else {
                font.paletteIndex = menuCursor != i2 ? 0 : 1;
            }
            if (menuItemCodes[i][i2] == 6) {
                font.drawString(graphics,
                        new StringBuffer().append(s).append(": ").append(
                                soundEnabled ? getText(0, 23)
                                        : getText(0, 24)).toString(),
                        l1, 12 * l + k, 3);
            } else {
                font.drawString(graphics, s, l1, 12 * l + k, 3);
            }
            if (menuItemCodes[i][i2] == 117) {
                Platform.drawIcon(graphics, newBadgeImage, l1
                                + SpriteSheet.lastWidth / 2 - 5, 12 * l + k,
                        6);
            } else if (menuItemCodes[i][i2] == 5) {
                Platform.drawAltIcon(graphics, newBadgeImage, l1
                                + SpriteSheet.lastWidth / 2 - 5, 12 * l + k,
                        6);
            }
            l++;
        }

        drawCommandBar(i != 1 ? "" : getText(0, 18), getText(0, 21));

    }

    private static void drawSelectedItem(int i, int j, int k) {
        setColor(0);
        fillRect(0, 90, 130, 40);
        String s = getMenuItemText(i, menuCursor);
        if (menuItemCodes[i][menuCursor] == 6) {
            s = new StringBuffer().append(s).append(": ").append(
                    soundEnabled ? getText(0, 23) : getText(0, 24))
                    .toString();
        }

        if (menuItemCodes[i][menuCursor] != 5 && menuItemCodes[i][menuCursor] != 117) {
            font.paletteIndex = 0;
        } else {
            font.paletteIndex = 1;
        }
        font.drawString(graphics, s, j, k, 3);
        if (menuItemCodes[i][menuCursor] == 117) {
            Platform.drawIcon(graphics, newBadgeImage, j - 5, k + 10, 3);
        } else if (menuItemCodes[i][menuCursor] == 5) {
            Platform.drawAltIcon(graphics, newBadgeImage, j - 5, k + 10, 3);
        }
        int i1 = font.stringWidth(s) / 2;
        if (animFrame % 8 < 4) {
            sprites[29].drawAnimFrame(graphics, 1,
                    0, 65 + i1 + 16, 105, 0,
                    0, 0);
            sprites[29].drawAnimFrame(graphics, 1,
                    0, 65 - i1 - 16, 105, 1,
                    0, 0);
        } else {
            sprites[29].drawAnimFrame(graphics, 1,
                    animFrame % 8 - 3, 65 + i1 + 16, 105, 0,
                    0, 0);
            sprites[29].drawAnimFrame(graphics, 1,
                    animFrame % 8 - 3, 65 - i1 - 16, 105, 1,
                    0, 0);
        }

        // compactLayout is true only during this drawCommandBar call.
        compactLayout = true;
        drawCommandBar(
                i != 1 ? "" : getText(0, 18),
                getText(0, 21));
        compactLayout = false;
    }

    private static void moveSelection(int i, boolean flag) {
        if (i <= 0) {
            return;
        }
        if (isPressed(flag ? 4112 : 16388)) {
            playOnce(-1);
            menuCursor = menuCursor + i - 1;
            menuCursor %= i;
            if ((menuListIndex == 0 || menuListIndex == 2)
                    && menuItemCodes[menuListIndex][menuCursor] == 5) {
                if (!Platform.isAvailable()) {
                    menuCursor = menuCursor + i - 2;
                    menuCursor %= i;
                } else if (Platform.isAvailable() && !Platform.isActivated()) {
                    menuCursor = menuCursor + i - 1;
                    menuCursor %= i;
                }
            }
        } else if (isPressed(flag ? 8256 : 33024)) {
            playOnce(-1);
            menuCursor++;
            menuCursor %= i;
            if (menuListIndex == 0 || menuListIndex == 2) {
                if (menuItemCodes[menuListIndex][menuCursor] == 117) {
                    if (!Platform.isAvailable()) {
                        menuCursor = (menuCursor + 2) % i;
                    }
                } else if (menuItemCodes[menuListIndex][menuCursor] == 5) {
                    if (Platform.isAvailable() && !Platform.isActivated()) {
                        menuCursor = ++menuCursor % i;
                    }
                }
            }
        }
    }

	// Each copied event ends with two extra bytes holding the offset of its first step.
	public static final void loadMapData(byte[] data) {
		int pos = 0;
		
		short actionCount = data[pos++];
		
		scriptEvents = new byte[actionCount][][];
		scriptIds = new short[actionCount];
		eventPointers = new int[actionCount][];

		for (int i = 0; i < actionCount; i++) {
			scriptIds[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			
			byte eventCount = data[pos++];
			pos += 2;
			
			scriptEvents[i] = new byte[eventCount][];
			eventPointers[i] = new int[eventCount];

			for (int j = 0; j < eventCount; j++) {
				int eventStart = pos;
				byte eventType = data[pos++];
				pos++;
				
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
				int opCodeSearchLoopMax = pos;
				for (int k = 0; k < stepCount; k++) {
					pos += 2;	// step time
	
					byte opcodeCount = data[pos++];
					
					for (int opCodeSearchLoopCounter = 0; opCodeSearchLoopCounter < opcodeCount; opCodeSearchLoopCounter++) {
						byte opcode;
						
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
								pos += ((opcode - 34) % 3 + 1 << 1) + 2;
								break;
								
							case 37:
							case 38:
							case 39:
								pos += (opcode - 34) % 3 + 1 << 1;
								break;
								
							default:
								break;
							}
						}
					}
				}
				int eventLength = pos - eventStart;
				scriptEvents[i][j] = new byte[eventLength + 2];
				eventPointers[i][j] = opCodeSearchLoopMax - eventStart;
				System.arraycopy(data, eventStart, scriptEvents[i][j], 0, eventLength);
				
				scriptEvents[i][j][eventLength] = (byte)(eventPointers[i][j] & 0xff);
				scriptEvents[i][j][eventLength + 1] = (byte)(eventPointers[i][j] >> 8 & 0xff);
			}
		}
		scriptFrames = new short[actionCount];
		resetTileStates();
	}
	
	/**
	 * Clears scriptsPaused so updateTiles runs again. Every tile is marked not started and
	 * rewound to its stored start offset.
	 */
	public static final void resetTileStates() {
		scriptsPaused = false;
		for (int i = 0; i < scriptFrames.length; i++)
			scriptFrames[i] = -1;

		for (int i = 0; i < scriptIds.length; i++) {
			byte[][] events = scriptEvents[i];
			
			for (int j = 0; j < events.length; j++) {
				byte[] currentEvent = events[j];
				eventPointers[i][j] = 
					(currentEvent[currentEvent.length - 2] & 0xff) + 
							(currentEvent[currentEvent.length - 1] << 8 & 0xff);
			}
		}
	}
	
	public static final void clearMapData() {
		scriptEvents = null;
		scriptIds = null;
		scriptFrames = null;
		eventPointers = null;
	}
	
	public static final void startScript(int actionIndex) {
		hudAllowed = false;
		scriptRunning = true;
		scriptFrames[actionIndex] = 0;
		letterboxTarget = 15;
		clearInput();
		Actor.scriptStep = 0;
		Actor.setCinematic(true);
	}
	
	public static final void setTileReady(int tile) {
		scriptFrames[tile] = 0;
	}
	
	public static final void suspendTile(int tile) {
		scriptFrames[tile] = -2;
		
		byte[][] events = scriptEvents[tile];
		
		for (int i = 0; i < events.length; i++) {
			byte[] event = events[i];
			
			eventPointers[tile][i] =
					(event[event.length - 2] & 0xff) + 
							(event[event.length - 1] << 8 & 0xff);
		}
	}
	
	public static final void restartTile(int tile) {
		scriptFrames[tile] = 0;
		
		byte[][] events = scriptEvents[tile];
		
		for (int i = 0; i < events.length; i++) {
			byte[] event = events[i];
	
			eventPointers[tile][i] =
					(event[event.length - 2] & 0xff) + 
							(event[event.length - 1] << 8 & 0xff);
		}
	}
	
	/**
	 * Marks the tile done and returns to free play. pendingCameraMode is set only when the tile is not
	 * pending.
	 */
	public static final void finishTile(int tile) {
		hudAllowed = true;
		scriptRunning = false;
		scriptFrames[tile] = -2;
		
		if (currentScreen != 15)
			letterboxTarget = 0;
		if (!isTileActive(tile)) {
			pendingCameraMode = 1;
		}
		
		if (currentStage != 9 && currentStage != 3)
			cameraEaseMode = 1;
		
		skipAllowed = true;
		transitionPreset = false;
		clearCineActors();
		if (openMenuId != 17 && openMenuId != 18)
			closeMenu();
	}
	
	public static final int findTileIndex(int tileId) {
		for (int i = 0; i < scriptIds.length; i++)
			if (scriptIds[i] == tileId)
				return i;

		return -1;
	}
	
	public static final void updateTiles() {
		// Mask 131072 is key code -4 in keyToMask. Pressing it while skipAllowed is set clears
		// scriptsPaused so the tiles keep running.
		if (isPressed(131072) && skipAllowed) {
			skipRequested = true;
			scriptsPaused = false;
			clearInput();
		}
		
		if (scriptsPaused)
			return;
		
		for (int i = 0; i < scriptIds.length; i++) {
			boolean tileAlreadyRunning = false;
			
			for (int pi = 0; pi < pendingScriptCount; pi++)
				if (i == pendingScripts[pi]) {
					tileAlreadyRunning = true;
					break;
				}
			
			if (!tileAlreadyRunning)
				runTileScript(i, tileAlreadyRunning, 1);
		}
	}
	
	public static final void runPendingTiles() {
		for (int i = 0; i < pendingScriptCount; i++)
			runTileScript(pendingScripts[i], true, pendingFinishModes[i]);
	}
	
	public static final boolean isTileActive(int tile) {
		boolean tileAlreadyRunning = false;
		
		for (int i = 0; i < pendingScriptCount; i++)
			if (tile == pendingScripts[i]) {
				tileAlreadyRunning = true;
				break;
			}
				
		return tileAlreadyRunning;
	}
	
	// True when a started tile is not among the pending ones.
	public static final boolean hasRunningTile() {
		if (scriptFrames != null) {
			for (int i = 0; i < scriptFrames.length; i++) {
				if (scriptFrames[i] >= 0) {
					boolean pending = false;
					for (int pi = 0; pi < pendingScriptCount; pi++) {
						if (i == pendingScripts[pi]) {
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
		if (scriptFrames[tile] >= 0) {
			boolean allDone = true;
			byte[][] events = scriptEvents[tile];
			short frame = scriptFrames[tile]++;
			for (int eventIndex = 0; eventIndex < events.length; eventIndex++) {
				Actor currentActor = null;
				byte[] event = events[eventIndex];
				if (eventPointers[tile][eventIndex] < event.length - 2) {
					byte eventType = event[0];
					switch (eventType) {
					case 2:
						currentActor = findActorById((event[2] & 0xff) + ((event[3] & 0xff) << 8));
						break;
						
					case 3: {
						short actorType = (short) ((event[2] & 0xff) + ((event[3] & 0xff) << 8));
						int targetActorId = (actorType << 16) + (tile << 8) + eventIndex;
						if ((currentActor = findCineActorById(targetActorId)) == null) {
							player.spawn(-2, actorType, 0, 0, 0, 200, false);
							(currentActor = Actor.lastCreated).id = targetActorId;
							currentActor.visible = false;
							currentActor.flags &= ~1;
							addCineActor(currentActor);
						}
						break;
					}
					
					default:
						break;
					}
					int nextEventIp = eventPointers[tile][eventIndex];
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
								if (frame <= targetTime) {
									targetX = x;
									targetY = y;
									if (eventCode == 12) {
										targetX -= 65;
										targetY -= 65;
									}
									if (eventCode == 11 || eventCode == 12) {
										if (targetX < 0) {
											targetX = 0;
										} else if (targetX > mapPixelWidth - 130) {
											targetX = mapPixelWidth - 130;
										}
										if (targetY < 0) {
											targetY = 0;
										} else if (targetY > mapPixelHeight - 130) {
											targetY = mapPixelHeight - 130;
										}
									}
									moveEndTime = targetTime;
								}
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
					if (targetTime == frame) {
						eventPointers[tile][eventIndex] = nextEventIp;
					} else if (targetTime < frame) {
						eventPointers[tile][eventIndex] = nextEventIp;
					}
					if (eventPointers[tile][eventIndex] < event.length - 2) {
						allDone = false;
					} else if (eventType == 3) {
						removeActor(currentActor);
					}
					if (moveEndTime >= 0) {
						if (eventType == 1) {
							camX += (targetX - camX) / (moveEndTime - frame + 1);
							camY += (targetY - camY) / (moveEndTime - frame + 1);
							updateCamera();
						} else {
							currentActor.posX += (targetX - currentActor.posX) / (moveEndTime - frame + 1);
							currentActor.posY += (targetY - currentActor.posY) / (moveEndTime - frame + 1);
							currentActor.syncPosition();
						}
					}
				}
			}
			// forceScriptEnd, set by opcode 0x65, ends this tile after the other script has started.
			if (allDone || forceScriptEnd) {
				forceScriptEnd = false;
				if (finishMode == 0) {
					restartTile(tile);
					return;
				}
				finishTile(tile);
				// The choice made by opcode 0x72 is settled after the tile finishes. Accepting
				// costs a fifth of hero health but never drops it below 1, so 50 becomes 40 and 3
				// stays 3. Declining cuts playerHealth by a third, so 60 becomes 40.
				if (choicePending) {
					choicePending = false;
					skipAllowed = false;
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
						playerHealth -= playerHealth / 3;
					}
				}
			}
		}
	}
	
	static final void applyEventAction(int eventParam1, int param1, int eventObjectId, int argCount) {
		if (argCount == 1)
			return;
		
		if (argCount == 2) {
			switch (eventParam1) {
			case 0:
				letterboxHeight = 65;
				letterboxTarget = 15;
				return;
				
			case 1:
				letterboxTarget = 15;
				return;
				
			case 2:
				letterboxTarget = 0;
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
			forceScriptEnd = true;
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
			
			if (dialogText == null) {
				dialogText = getText(txt, optionCount);
				dialogTitle = getText(0, intro1 + 108);
				dialogFrame = 0;
				dialogPortrait = intro1;
				dialogLayout = intro2;
				dialogPortrait = -1;
				boolean hasPortrait = dialogPortrait != -1 && dialogPortrait <= 2;
				font.paletteIndex = 0;
				font.wrapText(new StringBuffer().append('}').append(dialogText).toString(), hasPortrait ? 25 : 103);
				dialogFirstLine = 0;
				dialogOriginX = ix - camX;
				dialogOriginY = iy - camY;
				openMenu(5);
			}
			break;
		}
		
		case 0x71: 
			removeActor(actor);
			break;
		
		case 0x72: 
			choiceEffectIndex = randomRange(0, 5);
			player.spawnEffect(choiceEffectIds[choiceEffectIndex], camX + 65, camY + 65);
			
			acceptScriptId = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			nextEventIp += 2;
			
			declineScriptId = (short)((eventBytecode[nextEventIp] & 0xff) + ((eventBytecode[nextEventIp + 1] & 0xff) << 8));
			
			choicePending = true;
			choiceAccepted = false;
			break;
			
		case 0x73: 
			skipAllowed = false;
			break;
			
		case 0x75: 
			transitionPreset = true;
			baseX = actor.posX;
			baseY = actor.posY;
			transitionFrame = 0;
			break;
		
		case 0x77:
			openMenu(17);
			break;
		
		case 0x78:
			actor.animationIndex = eventBytecode[nextEventIp] & 0xff;
			break;
		
		case 0x79:
			openMenu(18);
			break;
			
		default:
			break;
		}
		
		return opcodeLength;
	}
	
	public static final void saveSeedRecord(boolean doWrite) {
		try {
			// Only record 1 is used. Writing stores saveSize bytes and adds the record if the
			// store is empty. Reading fills saveData and sets saveLoaded. Reading an empty store
			// leaves saveData unchanged. Exceptions are swallowed.
			RecordStore rs = RecordStore.openRecordStore("/dvseed.sav", true);
			if (rs.getNumRecords() > 0) {
				if (doWrite)
					rs.setRecord(1, saveData, 0, saveSize);
				else {
					rs.getRecord(1, saveData, 0);
					saveLoaded = true;
				}
			}
			else {
				if (doWrite)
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
		flagBits |= bits & 0xFF;
	}
	
	private static void drawStartScreen() {
		setClip(0, 0, 130, 130);
		if (bannerImage == null)
			loadBannerImage(0, true);
		drawImage(bannerImage, 0, 0, 0);
		font.paletteIndex = 0;
		// Blinking prompt
		if (animFrame % 10 > 5)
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

    // Advances through the key sequence; returns true once the whole sequence was entered.
    private static boolean checkCheatCode() {
        if (isPressed(cheatKeySequence[cheatKeyIndex])) {
            cheatKeyIndex++;
            if (cheatKeyIndex == cheatKeySequence.length) {
                cheatKeyIndex = 0;
                playOnce(-1);
                clearInput();
                cheatsUnlocked = true;
                return true;
            }
        } else if (anyPressed()) {
            cheatKeyIndex = 0;
        }
        return false;
    }

    public static final void updateInput() {
        if (pressedKeys != 0) {
            framesSincePress = 0;
        }
        if (releasedKeys != 0) {
            holdFrames = -1;
        }
        // framesSincePress is reset and then incremented, so it reads 1 on a frame with a press and
        // counts up after that.
        framesSincePress += 1;
        if (heldKeys != downKeys || heldKeys == 0) {
            // records whether the last hold lasted at most two frames
            if (player != null && (player.state == 2 || player.state == 3) && holdFrames >= 0) {
                if (holdFrames <= 2) {
                    Actor.shortPress = true;
                } else {
                    Actor.shortPress = false;
                }
            }
            holdFrames = -1;
        }
        if (heldKeys != 0) {
            ++holdFrames;
        }
        heldKeys = downKeys;
        pressedKeys = newKeys;
        releasedKeys = releaseMask;
        newKeys = 0;
        releaseMask = 0;
    }

    protected final void keyPressed(int n) {
        newKeys |= GameCanvas.keyToMask(n);
        int n2 = GameCanvas.keyToMask(n);
        newKeys |= n2;
        // a new direction or the fire key cancels the other directions
        if ((n2 & 0x1010) != 0) {
            newKeys &= ~0x2040;
            newKeys &= ~0x4004;
            newKeys &= ~0x8100;
        }
        if ((n2 & 0x2040) != 0) {
            newKeys &= ~0x1010;
            newKeys &= ~0x4004;
            newKeys &= ~0x8100;
        }
        if ((n2 & 0x4004) != 0) {
            newKeys &= ~0x1010;
            newKeys &= ~0x2040;
            newKeys &= ~0x8100;
        }
        if ((n2 & 0x8100) != 0) {
            newKeys &= ~0x1010;
            newKeys &= ~0x2040;
            newKeys &= ~0x4004;
        }
        if ((n2 & 0x10020) != 0) {
            newKeys &= ~0x1010;
            newKeys &= ~0x2040;
            newKeys &= ~0x8100;
            newKeys &= ~0x4004;
        }
        // The filtering above touches only newKeys. Held keys are only ORed in, so a
        // direction still down stays in heldKeys alongside a newer one until its own release
        // clears it.
        heldKeys |= newKeys;
        downKeys |= newKeys;
    }

    protected final void keyReleased(int n) {
        releaseMask |= GameCanvas.keyToMask(n);
        downKeys &= ~releaseMask;
        heldKeys &= ~releaseMask;
    }

    public static final boolean isHeld(int n) {
        return (heldKeys & n) != 0;
    }

    public static final boolean isPressed(int n) {
        return (pressedKeys & n) != 0;
    }

    public static final boolean anyPressed() {
        return pressedKeys != 0;
    }

    public static final void clearInput() {
        downKeys = 0;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        newKeys = 0;
        releaseMask = 0;
    }

    public static final void drawParticles() {
        if (isRainStage() && openMenuId != 1) {
            if (!particlesEnabled) {
                return;
            }
            if (!particlesReady) {
                for (int n = 0; n < 30; ++n) {
                    particleX[n] = (short) (n * 8);
                    particleY[n] = (short) (GameCanvas.randomRange(0, 100) * 130 / 100);
                    particleFallSpeed[n] = (byte) (10 + GameCanvas.randomRange(0, 8));
                    particleDriftSpeed[n] = (byte) (7 + GameCanvas.randomRange(0, 6));
                    particleKind[n] = (byte) GameCanvas.randomRange(0, 3);
                }
                particlesReady = true;
            }
            GameCanvas.setColor(-1428431909);
            for (int n = 0; n < particleCount; ++n) {
                if (currentScreen != 14 && currentScreen != 31) {
                    particleY[n] += particleFallSpeed[n];
                    particleX[n] -= particleDriftSpeed[n];
                    while (particleY[n] < 0) {
                        particleY[n] += 130;
                    }
                    while (particleY[n] > 130) {
                        particleY[n] -= 130;
                    }
                    while (particleX[n] > 130) {
                        particleX[n] -= 130;
                    }
                    while (particleX[n] < 0) {
                        particleX[n] += 130;
                    }
                }
                GameCanvas.setColor(particleColors[particleKind[n]]);
                GameCanvas.drawLine(particleX[n], particleY[n], particleX[n] - 7, particleY[n] + 13);
            }
            // occasionally start a screen flash
            if (GameCanvas.randomRange(0, 500) == 40 && !flashOn) {
                flashOn = true;
                flashTimer = 0;
                shortFlash = GameCanvas.randomRange(0, 3) == 0;
            }
            if (flashOn && currentScreen != 14) {
                int n7 = flashTimer++;
                if (shortFlash) {
                    GameCanvas.setColor(flashColors[0]);
                    GameCanvas.fillRect(0, 0, 130, 130);
                    flashOn = false;
                    return;
                }
                if (n7 <= 1) {
                    GameCanvas.setColor(flashColors[n7]);
                    GameCanvas.fillRect(0, 0, 130, 130);
                    return;
                }
                flashOn = false;
            }
        }
    }

    public static final void drawArcs(boolean bl2, int n) {
        GameCanvas.setColor(872414976);
        if (n == 0) {
            for (int n2 = 0; n2 < 3; ++n2) {
                int n3 = (arcAngleA + n2 * 15) % 180;
                int start;
                if (bl2) {
                    if (n3 < 90) {
                        arcWidthA = n3 * 45 / 90;
                        start = 270;
                    } else {
                        arcWidthA = (180 - n3) * 45 / 90;
                        start = 90;
                    }
                } else if (n3 < 90) {
                    arcWidthA = n3 * 45 / 90;
                    start = 90;
                } else {
                    arcWidthA = (180 - n3) * 45 / 90;
                    start = 270;
                }
                GameCanvas.setColor(arcColors[n2]);
                GameCanvas.drawArc(player.posX - arcWidthA / 2 - camX, player.posY - 17 - 22 - camY, arcWidthA, 45, start, 180);
                GameCanvas.drawArc(player.posX - arcWidthA / 2 + 1 - camX, player.posY - 17 - 22 - camY, arcWidthA, 45, start, 180);
            }
            arcAngleA = (arcAngleA + 3) % 180;
            return;
        }
        if (n == 1) {
            for (int n2 = 0; n2 < 3; ++n2) {
                int n3 = (arcAngleB + n2 * 15) % 180;
                int start;
                if (bl2) {
                    if (n3 < 90) {
                        arcHeightB = n3 * 45 / 90;
                        start = 180;
                    } else {
                        arcHeightB = (180 - n3) * 45 / 90;
                        start = 0;
                    }
                } else if (n3 < 90) {
                    arcHeightB = n3 * 45 / 90;
                    start = 0;
                } else {
                    arcHeightB = (180 - n3) * 45 / 90;
                    start = 180;
                }
                GameCanvas.setColor(arcColors[n2]);
                GameCanvas.drawArc(player.posX - 22 - camX, player.posY - 17 - arcHeightB / 2 - camY, 45, arcHeightB, start, 180);
                GameCanvas.drawArc(player.posX - 22 - camX, player.posY - 17 - arcHeightB / 2 + 1 - camY, 45, arcHeightB, start, 180);
            }
            arcAngleB = (arcAngleB + 4) % 180;
            return;
        }
        if (n == 888) {
            if (arcAngleB == 0 || arcAngleB == 180 || GameCanvas.cos(arcAngleB) == 0) {
                arcAngleB = (arcAngleB + 1) % 45;
                return;
            }
            // fixed-point trigonometry, 8 fractional bits
            int n2 = 5632 / GameCanvas.cos(arcAngleB);
            int n3 = 22 * GameCanvas.sin(arcAngleB) * GameCanvas.cos(45) / GameCanvas.cos(arcAngleB) >> 8;
            System.out.println(new StringBuffer().append("r2  ").append(n2).toString());
            System.out.println(new StringBuffer().append("r3  ").append(n3).toString());
            if (bl2) {
                GameCanvas.drawArc(player.posX + n3 - n2 - camX, player.posY - 17 + n3 - n2 - camY, n2 * 2, n2 * 2, 135 - arcAngleB, arcAngleB * 2);
            } else {
                GameCanvas.drawArc(player.posX - n3 - n2 - camX, player.posY - 17 - n3 - n2 - camY, n2 * 2, n2 * 2, 315 - arcAngleB, arcAngleB * 2);
            }
            arcAngleB = (arcAngleB + 1) % 45;
        }
    }

    public static final boolean isRainStage() {
        return currentStage == 2 || currentStage == 3;
    }

    private static void tryLoadMapLayers(int n) {
        try {
            GameCanvas.loadMapLayers(n, false);
        } catch (Exception ignore) {
        }
    }

    private static void loadPageTileset(int n) {
        for (int i2 = 0; i2 < 9; ++i2) {
            GameCanvas.loadPageTilesetStep(n, i2);
        }
    }

    private static void loadPageTilesetStep(int n, int n2) {
        try {
            if (n == 11) {
                GameCanvas.loadTilesetStep(n2, n - 2);
            } else if (n == 12) {
                GameCanvas.loadTilesetStep(n2, n - 1);
            } else if (n == 13) {
                GameCanvas.loadTilesetStep(n2, n - 4);
            } else {
                GameCanvas.loadTilesetStep(n2, n);
            }
        } catch (Exception e2) {
        }
    }

    private static void drawStripes(int n, int n2, int n3) {
        if (n2 > 8) {
            n2 = 8;
        }
        for (int i2 = 0; i2 < n; ++i2) {
            if (i2 % 2 == 0) {
                GameCanvas.drawLine(0, i2 + n3, n2 * 16, i2 + n3);
                continue;
            }
            GameCanvas.drawLine(130 - n2 * 16, i2 + n3, 130, i2 + n3);
        }
    }

    private static void drawFrame(int n, int n2, int n3, int n4, boolean drawBody, int outlineColor, int color) {
        if (drawBody) {
            GameCanvas.setColor(color);
            GameCanvas.fillRect(n, n2, n3 + 1, n4 + 2);
        }
        GameCanvas.setColor(outlineColor);
        GameCanvas.drawLine(n, n2, n + n3, n2);
        GameCanvas.drawLine(n - 1, n2 + 1, n - 1, n2 + 1 + n4);
        GameCanvas.drawLine(n, n2 + n4 + 2, n + n3, n2 + n4 + 2);
        GameCanvas.drawLine(n + n3 + 1, n2 + 1, n + n3 + 1, n2 + 1 + n4);
    }

    private static void drawWorldMap(boolean bl2) {
        if (subState != 2) {
            GameCanvas.scrollBackground(scrollTick, 0, true);
            GameCanvas.setClip(0, 0, 130, 130);
            // The toggle keeps the real progress in savedUnlockCount and restores it when
            // switched off. Setting 9 unlocks all nine stages.
            if (isPressed(0x800) && bl2 && cheatsUnlocked) {
                isCheatMode = !isCheatMode;
                if (isCheatMode) {
                    savedUnlockCount = highestUnlockedStage;
                    highestUnlockedStage = 9;
                } else {
                    highestUnlockedStage = savedUnlockCount;
                }
            }
        }
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, 130, 9);
        GameCanvas.fillRect(0, 72, 130, 60);
        GameCanvas.sprites[29].drawFrame(graphics, 13 + (highestUnlockedStage == 0 ? 0 : animFrame % 6 >> 1), 65, 50, 0, 0, 0);
        if (bl2) {
            GameCanvas.font.paletteIndex = 0;
            GameCanvas.font.drawString(graphics, new StringBuffer().append(GameCanvas.getText(0, 118)).append(" ").append(cursorIndex + 1).toString(), 65, 94, 3);
        }
        GameCanvas.font.paletteIndex = 1;
        GameCanvas.font.drawString(graphics, GameCanvas.getText(0, 119 + cursorIndex), 65, 106, 3);
        // subState 1 closes the stripes until width 11, then holds them at 12 and moves to
        // loading (2) with loadingStep reset. State 3 opens them back to 0 and returns to idle (0).
        // The map view (bl2) covers 86 rows, other views 175.
        if (subState == 1) {
            GameCanvas.drawStripes(bl2 ? 86 : 175, wipeProgress, 0);
            wipeProgress++;
            if (wipeProgress >= 11) {
                wipeProgress = 12;
                subState = 2;
                loadingStep = 0;
            }
        } else if (subState == 3) {
            wipeProgress--;
            GameCanvas.drawStripes(bl2 ? 86 : 175, wipeProgress, 0);
            if (wipeProgress <= 0) {
                subState = 0;
            }
        } else if (subState == 2 || subState == 1 && wipeProgress >= 9) {
            GameCanvas.fillRect(0, 0, 130, 86);
            Actor.drawSpinner(65, bl2 ? 35 : 145, 65, bl2 ? 35 : 145, 25, 20, 3 * animFrame, true);
            GameCanvas.font.paletteIndex = 0;
            GameCanvas.font.drawString(graphics, GameCanvas.getText(0, 26), 65, 65 + (bl2 ? 0 : 25), 17);
        }
        if (bl2) {
            byte limit = -1;
            int n = mapPage - 9;
            byte[] arrby = pageStageNodes[n];
            byte[] arrby2 = pagePathPoints[n];
            if (levelStarts[n + 1] - 1 >= highestUnlockedStage) {
                limit = arrby[highestUnlockedStage - levelStarts[n]];
            }
            int i2 = 0;
            if (highestUnlockedStage != 9 && n == 0) {
                i2 = 2;
            }
            for (; i2 < arrby2.length >> 1 && (limit <= 0 || i2 < limit); ++i2) {
                int n4 = 65 + arrby2[i2 << 1];
                int n5 = 85 + arrby2[(i2 << 1) + 1];
                if (moveState != 2 && cursorPathPoint == i2) {
                    GameCanvas.drawFrame(n4 - 2, n5 - 2, 1, 1, true, 15395562, 15480832);
                    continue;
                }
                GameCanvas.drawFrame(n4 - 1, n5 - 1, 0, 0, true, 13079364, 4196354);
            }
            for (int i3 = 0; i3 < arrby.length - 1; ++i3) {
                GameCanvas.sprites[29].drawFrame(graphics, 16, 65 + arrby2[arrby[i3] << 1], 85 + arrby2[(arrby[i3] << 1) + 1], 0, 0, 0);
            }
            if (moveState == 2) {
                GameCanvas.sprites[29].drawAnimFrame(graphics, 0, scrollTick % 8, 65 + cursorPos[cursorIndex << 1], 89 + cursorPos[(cursorIndex << 1) + 1] - 4, 0, 0, 0);
            }
        }
        // scrollTick drives the marker animation and the page draw offset, and it advances only
        // while idle.
        if (subState == 0) {
            ++scrollTick;
        }
    }

    private static void computeTarget() {
        int n = 0;
        int n2 = mapPage - 9;
        for (int i2 = 0; i2 < n2; ++i2) {
            if (i2 == 0 || i2 == 3) {
                n += 2;
                continue;
            }
            if (i2 == 2 || i2 == 4) {
                ++n;
                continue;
            }
            n += 3;
        }
        int n3 = cursorIndex - n;
        cursorPathPoint = pageStageNodes[n2][n3];
        if (n3 == 0 && reverseDir) {
            targetPathPoint = 0;
        } else if (reverseDir) {
            targetPathPoint = pageStageNodes[n2][n3 - 1];
        } else {
            targetPathPoint = pageStageNodes[n2][n3 + 1];
        }
    }

    private static void moveCursor(boolean bl2) {
        // Pages cycle through 9..13, and leaving a page starts the stripe transition (subState
        // 1). Past stage 0 or 8 the selection wraps only when all stages are unlocked; otherwise
        // it is clamped and the transition cancelled.
        if (bl2) {
            cursorIndex--;
            if (cursorIndex < levelStarts[mapPage - 9]) {
                mapPage--;
                if (mapPage < 9) {
                    mapPage = 13;
                }
                subState = 1;
                if (cursorIndex < 0) {
                    if (highestUnlockedStage == 9) {
                        cursorIndex = 8;
                        return;
                    }
                    mapPage = 9;
                    cursorIndex = 0;
                    subState = 0;
                }
            }
        } else {
            cursorIndex++;
            if (cursorIndex >= levelStarts[mapPage - 9 + 1]) {
                mapPage++;
                if (mapPage > 13) {
                    mapPage = 9;
                }
                subState = 1;
                if (cursorIndex >= 9) {
                    if (highestUnlockedStage == 9) {
                        cursorIndex = 0;
                        return;
                    }
                    mapPage = 13;
                    cursorIndex = 8;
                    subState = 0;
                }
            }
        }
    }

    private static void updateWorldMap() {
        GameCanvas.drawWorldMap(true);
        if (subState != 2) {
            GameCanvas.drawCommandBar(GameCanvas.getText(0, 18), GameCanvas.getText(0, 17));
        }
        // The cursor walks one path point per call toward targetPathPoint, with moveState 0 meaning
        // walking. Arrival sets phase 1 and moves the selection. If that opened a new page, the
        // walk continues from that page's path start or end, and the next arrival sets 2.
        // Otherwise it goes straight to 2, resting on the stage.
        if (moveState != 2) {
            if (reverseDir) {
                --cursorPathPoint;
            } else {
                ++cursorPathPoint;
            }
            if (cursorPathPoint == targetPathPoint) {
                moveState++;
                if (moveState == 1) {
                    if (reverseDir) {
                        GameCanvas.moveCursor(true);
                    } else {
                        GameCanvas.moveCursor(false);
                    }
                    if (subState == 1) {
                        if (reverseDir) {
                            int n = pageStageNodes[mapPage - 9].length;
                            targetPathPoint = pageStageNodes[mapPage - 9][n - 2];
                            cursorPathPoint = pageStageNodes[mapPage - 9][n - 1];
                        } else {
                            cursorPathPoint = 0;
                            targetPathPoint = pageStageNodes[mapPage - 9][0];
                        }
                    } else {
                        moveState = 2;
                    }
                }
            }
        }
        if (moveState != 0) {
            if (subState == 0) {
                if (isPressed(8256)) {
                    if (highestUnlockedStage <= cursorIndex) {
                        return;
                    }
                    moveState = 0;
                    reverseDir = false;
                    GameCanvas.computeTarget();
                } else if (isPressed(4112)) {
                    if (cursorIndex == 0 && highestUnlockedStage != 9) {
                        return;
                    }
                    reverseDir = true;
                    moveState = 0;
                    GameCanvas.computeTarget();
                }
                if (isPressed(0x50020)) {
                    currentStage = cursorIndex;
                    GameCanvas.setScreen(9);
                    if (startOnStageSelect) {
                        GameCanvas.startGame();
                    }
                    Actor.helpersSaved = false;
                    GameCanvas.writeByte(saveData, 644, Actor.helpersSaved ? 1 : 0);
                } else if (isPressed(0x20000)) {
                    GameCanvas.setScreen(2);
                    startOnStageSelect = false;
                }
            }
            GameCanvas.updateMapPageLoading();
        }
    }

    private static void updateMapPageLoading() {
        // Loading is spread over frames. loadingStep counts 0..12, so the transition spends 13 calls
        // in state 2. Step 2 loads all nine cells, step 5 loads the string set ignoring failures,
        // and step 8 loads it with failures printed.
        if (subState == 2) {
            try {
                if (loadingStep == 2) {
                    GameCanvas.loadPageTileset(mapPage);
                } else if (loadingStep == 5) {
                    GameCanvas.tryLoadMapLayers(mapPage);
                } else if (loadingStep == 8) {
                    GameCanvas.loadMapLayers(mapPage, false);
                } else if (loadingStep == 8) {
                    GameCanvas.loadPageTilesetStep(mapPage, loadingStep);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (loadingStep == 12) {
                scrollTick = 0;
                subState = 3;
                loadingStep = 0;
            } else {
                loadingStep++;
            }
        }
    }

    private static void updateScrollingText() {
        GameCanvas.setClip(0, 0, 130, 130);
        GameCanvas.drawPanelBorder(0, 0, 130, 130);
        GameCanvas.setClip(0, 10, 130, 100);
        String string = currentScreen == 20 ? GameCanvas.getText(0, 51) : GameCanvas.getText(0, 28);
        GameCanvas.font.paletteIndex = currentScreen != 6 ? 0 : 0;
        // The text scrolls up one pixel per call and restarts at y = 100 when drawWrappedString returns
        // a negative value.
        if (GameCanvas.font.drawWrappedString(graphics, string, 65, textScrollY, 17, 120, 0, -1) < 0) {
            textScrollY = 100;
        } else {
            textScrollY--;
        }
        if (previousScreen == 8) {
            GameCanvas.drawCommandBar(GameCanvas.getText(0, 20), "");
        } else {
            GameCanvas.drawCommandBar(GameCanvas.getText(0, 18), currentScreen == 6 ? "" : GameCanvas.getText(0, 17));
        }
        if (isPressed(0x40000) && currentScreen == 20) {
            GameCanvas.setScreen(19);
            skipSavedPosition = true;
            mapPage = 9;
        }
        if (isHeld(0x10020) || isHeld(0x8100)) {
            textScrollY -= 4;
        } else if (isPressed(0x20000)) {
            // Leaving goes to screen 27 only when entered from screen 8 and Platform.isAvailable()
            // holds. Otherwise it returns to screen 2 with the map reset to page 9.
            if (previousScreen == 8 && Platform.isAvailable()) {
                GameCanvas.setScreen(27);
                return;
            }
            GameCanvas.setScreen(2);
            mapPage = 9;
        }
    }

    private static void loadSoundData() {
        try {
            GameCanvas.openResource("/19");
            GameCanvas.loadTrack(-1);
            sfxData = GameCanvas.readChunk(5);
            sfx2Data = GameCanvas.readChunk(6);
            sfx3Data = GameCanvas.readChunk(7);
            GameCanvas.closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final void loadTrack(int n) {
        try {
            byte[] arrby;
            GameCanvas.openResource("/19");
            // The id mapping picks the chunk in "/19". A missing chunk keeps the previous
            // songData.
            if ((arrby = GameCanvas.readChunk(GameCanvas.mapSoundId(n))) == null) {
                return;
            }
            songData = null;
            songData = arrby;
            GameCanvas.closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final void playSound(int n, int n2) {
        if (n == -1) {
            return;
        }
        if (!soundEnabled) {
            return;
        }
        if (n == currentSound && midiPlayer != null && midiPlayer.getState() == 400) {
            return;
        }
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8: {
                currentSound = n;
                break;
            }
        }
        GameCanvas.stopSound();
        try {
            InputStream inputStream;
            byte[] arrby = songData;
            switch (n) {
                case 5: {
                    arrby = sfxData;
                    break;
                }
                case 6: {
                    arrby = sfx2Data;
                    break;
                }
                case 7: {
                    arrby = sfx3Data;
                    break;
                }
            }
            inputStream = new ByteArrayInputStream(arrby);
            inputStream.reset();
            // Ids below midiLimit are fed as MIDI, the rest as WAV.
            if (n < midiLimit) {
                midiPlayer = Manager.createPlayer(inputStream, "audio/midi");
            } else {
                midiPlayer = Manager.createPlayer(inputStream, "audio/x-wav");
            }
            midiPlayer.realize();
            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (midiPlayer == null) {
            return;
        }
        try {
            midiPlayer.setLoopCount(n2);
            midiPlayer.start();
            trackToResume = -1;
        } catch (Exception exception) {
            ErrorLog.log(exception, "play");
            exception.printStackTrace();
        }
    }

    public static final void playOnce(int n) {
        GameCanvas.playSound(n, 1);
    }

    public static final void stopSound() {
        try {
            if (midiPlayer == null) {
                return;
            }
            // Release follows the Player states: STARTED (400) stops, PREFETCHED (300)
            // deallocates, then close. Any exception leaves midiPlayer set.
            if (midiPlayer.getState() == 400) {
                midiPlayer.stop();
            }
            if (midiPlayer.getState() == 300) {
                midiPlayer.deallocate();
            }
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception exception) {
            return;
        }
    }

    public static final int mapSoundId(int n) {
        switch (n) {
            case 0:
            case 1:
            case 5: {
                return 1;
            }
            case 2:
            case 3:
            case 4: {
                return 2;
            }
            case 6:
            case 7: {
                return 3;
            }
            case 8: {
                return 8;
            }
            case -1: {
                return 0;
            }
        }
        return -1;
    }

    public static final void playCurrent() {
        GameCanvas.playSound(GameCanvas.mapSoundId(currentStage), -1);
    }

    public static final String replaceAll(String s, String string, String s2) {
        int n = 0;
        StringBuffer stringBuffer = new StringBuffer(s);
        int n2 = string.length();
        int[] arrn = new int[15];
        // remove every occurrence first, remembering where each one was
        while ((arrn[n++] = stringBuffer.toString().indexOf(string)) != -1) {
            for (int i2 = 0; i2 < n2; ++i2) {
                stringBuffer.deleteCharAt(arrn[n - 1]);
            }
        }
        n = 0;
        while (arrn[n] != -1) {
            stringBuffer.insert(arrn[n++], s2).toString();
            if (arrn[n] == -1) continue;
            arrn[n] += s2.length() * n;
        }
        if (arrn[0] != -1) {
            return stringBuffer.toString();
        }
        return s;
    }

   static {
      censored = false;
      transitionFrame = -1;
      wipeProgress = 0;
      beamColors = new int[]{16711680, 255, 65280};
      beamEdgeColors = new int[]{16743291, 8355839, 8388479};
      dialogFrame = 0;
      cameraMode = 0;
      followState = 0;
      prevFollowState = 0;
      cameraBounds = new int[4];
      forceHorizontalScroll = false;
      cameraScriptActorId = -1;
      lastAction = -1;
      lockCameraX = true;
      deadZoneSide = -1;
      pendingCameraMode = -1;
      aimScrollParams = new int[]{4, 12, 12, 1, 4, 4};
      pendingTileWrites = new int[500];
      pendingTileWriteTop = -1;
      compactLayout = false;
      stageTypes = new int[]{0, 0, 0, 3, 0, 2, 0, 0, 0};
      highestUnlockedStage = 0;
      accentColors = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
      letterboxDelay = 2;
      forceHudShow = false;
      menuOpen = false;
      gaugeBackground = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
      gaugeHigh = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
      gaugeMid = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
      gaugeLow = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
      noiseTable = new int[]{300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
      jaggedLineColors = new int[]{16711680, 16777215, 11010064};
      levelTileSheets = new byte[]{-1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 3, 4, -1, -1, 11, 12, -1, -1, 11, 12, -1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 11, 12};
      levelTilePalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      maxActors = 250;
      maxPainted = 50;
      maxUpdated = 70;
      // The pool sizes fix these capacities: 250 actors, 50 paint entries, 70 update entries and
      // 20 cinematic actors. actorSlotMarks and freeSlots hold one entry per actor.
      actors = new Actor[maxActors];
      paintList = new Actor[maxPainted];
      updateList = new Actor[maxUpdated];
      freeSlots = new int[maxActors];
      freeSlotCount = 0;
      maxCineActors = 20;
      cineActors = new Actor[maxCineActors];
      actorSlotMarks = new byte[maxActors];
      recordBuffer = new short[20];
      levelNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14"};
      spriteNeeded = new int[45];
      removedIdTables = new short[9][30];
      removedIdCounts = new short[9];
      stagesNeedingSprite21 = new int[]{0};
      stagesNeedingSprite3 = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      stagesNeedingSprite22 = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
      stagesNeedingSprite34 = new int[]{2, 4};
      stagesNeedingSprite39 = new int[]{6, 7, 5, 8};
      textTable = new String[11][];
      skPlaceholderTextIds = new int[]{130, 79, 82, 80};
      menuListIndex = 0;
      menuItemCodes = new byte[][]{{1, 117, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 117, 5, 6, 7, 8, 9}};
      skipAllowed = true;
      transitionPreset = false;
      pendingScripts = new int[3];
      pendingFinishModes = new byte[3];
      hudAllowed = true;
      opcodeLengths = new int[]{6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
      choiceEffectIndex = 0;
      choicePending = false;
      choiceAccepted = false;
      acceptScriptId = 0;
      declineScriptId = 0;
      choiceEffectIds = new int[]{25, 22, 28, 31, 19};
      saveSize = 999 + maxActors + 64;
      saveData = new byte[saveSize];
      saveLoaded = false;
      cheatKeyIndex = 0;
      cheatsUnlocked = false;
      cheatKeySequence = new int[]{2, 1, 1, 32};
      particleX = new short[30];
      particleKind = new byte[30];
      particleY = new short[30];
      particleFallSpeed = new byte[30];
      particleDriftSpeed = new byte[30];
      particlesReady = false;
      particleCount = 20;
      particlesEnabled = false;
      flashOn = false;
      shortFlash = false;
      flashColors = new int[]{-1996488705, -1426063361};
      particleColors = new int[]{-1428431909, -1145324613, 2004318071};
      arcWidthA = 45;
      arcHeightB = 45;
      arcAngleA = 0;
      arcAngleB = 180;
      arcColors = new int[]{872414976, 1728052992, -1711276288};
      scrollTick = 0;
      subState = 0;
      loadingStep = 0;
      savedUnlockCount = 0;
      isCheatMode = false;
      // mapPage starts at 9, which matches the offset used by placeMapCursor when indexing
      // levelStarts.
      mapPage = 9;
      levelStarts = new int[]{0, 2, 5, 6, 8, 9, 11};
      cursorPos = new byte[]{-30, -1, 30, -6, -43, 1, 6, -2, 54, -4, 1, -3, -29, -2, 37, -2, 1, -3};
      pageStageNodes = new byte[][]{{2, 6, 8}, {1, 4, 7, 9}, {4, 8}, {2, 6, 8}, {4, 8}};
      pagePathPoints = new byte[][]{{-61, -4, -46, -3, -30, -1, -15, -2, 1, 0, 15, -2, 30, -6, 45, -3, 60, -6}, {-58, 3, -43, 1, -29, -2, -8, 0, 6, -2, 22, 0, 37, -2, 54, -4, 62, -6}, {-61, 1, -46, 2, -30, 0, -15, -2, 1, -3, 15, -6, 30, -4, 45, -1, 60, 0}, {-58, 3, -43, 1, -29, -2, -8, 0, 6, -2, 22, 0, 37, -2, 54, -4, 62, -6}, {-61, 1, -46, 2, -30, 0, -15, -2, 1, -3, 15, -6, 30, -4, 45, -1, 60, 0}};
      cursorPathPoint = 0;
      targetPathPoint = 0;
      moveState = 2;
      soundEnabled = true;
      trackToResume = -1;
      midiLimit = 17;
   }
}
