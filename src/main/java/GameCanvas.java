import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
   static SpriteSheet font;
   private static SpriteSheet menuSprite;
   private static SpriteSheet hudSprite;
   public static SpriteSheet[] sprites;
   private static Image bannerImage;
   private static Image arrowImage;
   public static Random random;
   public static Graphics graphics;
   public static boolean isActive;
   static int frameCounter2;
   public static final int[] palette = new int[]{-16711936, -16733696, -16261377, -16759862};
   public static int[] introScript = new int[]{42, 40, 64, 18, 86, 40, 64, 62, 42, 40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64, 20, 84, 40, 64, 60, 44, 40};
   public static int[] iconCoords = new int[]{36, 40, 64, 12, 92, 40, 64, 68};
   public static boolean hudVisible = false;
   public static int scrollOffset = -41;
   public static int hudTimer;
   public static int gridStep = 5;
   public static int maxTime = 60;
   public static int heightLimit = 60;
   public static int killCount2 = 0;
   public static int limitTime = 60;
   public static int frameRate = 60;
   public static int powerUpgrades = 0;
   public static int tickCount = 0;
   public static long startTime = 0L;
   private static int menuFrame;
   private static int menuSelection;
   private static boolean hasSelection;
   public static int levelIndex2;
   public static int menuSelection2;
   public static int animFrame;
   public static boolean censored;
   public static boolean focusLost;
   static int selectedIndex;
   static int baseX;
   static int baseY;
   public static int levelIndex;
   static final int[] angleTable;
   static final int[] arcOffsets;
   public static int coinTotal;
   public static int camX;
   public static int ammoCount;
   public static int lifeCount;
   public static int cameraY;
   public static int gridRows;
   public static int comboCount;
   public static int bonusCount;
   public static int maxX;
   public static int minY;
   public static int bottomBound;
   public static int rightBound;
   public static int cameraMode;
   public static int hintIndex;
   public static int exitCode;
   public static boolean camLocked;
   public static int[] cameraBounds;
   public static boolean flagX;
   public static boolean cameraClamped;
   public static boolean clampLeft;
   public static boolean clampRight;
   public static boolean clampTop;
   public static boolean clampBottom;
   public static boolean busy;
   public static boolean dialogOpen;
   public static boolean flagAf;
   public static int lastTouch;
   public static boolean flagAh;
   public static int currentStageId;
   public static int lastAction;
   public static boolean bossMode;
   public static int lastScore;
   public static int currentActorType;
   public static int memo;
   public static int itemCount;
   public static final int[] cellSizes;
   public static Actor currentActor;
   public static Actor previousScene;
   static int[] lookupTable;
   static int currentFile;
   static int pickCursor;
   static int frameCount;
   static boolean gameOver;
   public static int dialogId;
   static final int[] doorOffsets;
   public static int currentMode;
   public static int spawnTimer;
   public static boolean bossFlag;
   public static boolean bonusFlag;
   public static final int[] accentColors;
   private static int dialogLines;
   public static boolean hintFlag;
   private static boolean endFlag;
   public static int killCount;
   public static int killGoal;
   public static int difficulty;
   public static boolean resumeFlag;
   public static boolean introDone;
   public static int pendingMenuId;
   public static String loadingText;
   public static String helpText;
   public static int startX;
   public static int startY;
   public static int bestScore;
   public static int bestTime;
   public static int lastTime;
   public static int bonusTimer;
   public static int gameState;
   public static Actor queuedActor;
   public static final int[] gaugeBackground;
   public static final int[] gaugeHigh;
   public static final int[] gaugeMid;
   public static final int[] gaugeLow;
   private static int[] noiseTable;
   private static int[] themeColors;
   private static Image cachedTileA;
   private static Image cachedTileB;
   static byte[] dataBlobA;
   static byte[] dataBlobB;
   private static Image logoImage2;
   private static Graphics backBuffer;
   private static boolean dirtyAll;
   private static int animPhase;
   private static int animCount;
   private static int animStep;
   private static int animLimit;
   public static Actor player;
   public static Actor enemyActor;
   public static Actor helper1;
   public static Actor helper2;
   public static Actor companionActor;
   public static int maxActors;
   public static int maxEffects;
   public static int maxBullets;
   public static Actor[] actors;
   public static int actorCount;
   public static Actor[] paintList;
   public static int paintCount;
   public static Actor[] updateList;
   public static int updateCount;
   public static int[] freeSlots;
   public static int freeSlotCount;
   public static int maxCineActors;
   public static Actor[] cineActors;
   public static int cineActorCount;
   public static byte[] keyHeld;
   static short[] keyCodes;
   public static byte[] keyMask;
   public static short[][] levelData;
   public static short[] currentTable;
   public static int tableLength;
   public static short[] tableLengths;
   public static int[] idsType21;
   public static int[] colorBuffer;
   public static int[] idsType22;
   public static int[] dirCodes;
   public static int[] idsType39;
   private static String[] levelNames;
   private static int[] levelSizes;
   public static boolean fadeFlag;
   public static int fadeStep;
   public static int fadeTarget;
   public static int fadeSpeed;
   public static int bonusIcon;
   private static boolean isFirstRun;
   private static byte[] saveBytes;
   private static byte[] layerA;
   private static byte[] layerB;
   private static byte[] layerC;
   private static byte[] layerD;
   public static int levelWidth;
   public static int curWidth;
   public static int curHeight;
   static int[] sineTable;
   public static int[][] mapRegions;
   private static String[][] textTable;
   public static final int[] bonusColors;
   private static String dataPath;
   private static InputStream dataStream;
   private static int dataOffset;
   private static short dataLength;
   private static int[] dataIndex;
   private static short chunkCount;
   private static short[] chunkStarts;
   private static int chunkIndex;
   private static byte[] dataBuffer;
   private static int dataCursor;
   public static int difficulty2;
   private static byte[][] comboTables;
   public static byte[][][] stageMaps;
   public static short[] animTable;
   public static short[] paletteShort;
   public static int[][] scoreTable;
   public static boolean hasBeenLoaded;
   public static boolean optionTwo;
   public static boolean hasBonusHint;
   public static boolean canAct;
   public static int optionFive;
   public static int[] optionSix;
   public static byte[] optionSeven;
   public static boolean hintVisible;
   static final int[] cooldownTable;
   static int cooldown;
   static boolean flagCg;
   static boolean flagCh;
   static int counterCi;
   static int counterCj;
   static final int[] soundIds;
   static boolean flagCl;
   static final int saveSize;
   static byte[] saveData;
   public static boolean saveFlag;
   public static int flagBits;
   static int pressedKeys;
   static int newKeys;
   static int downKeys;
   static int heldKeys;
   static int hasShake;
   static int releasedKeys;
   static int releaseMask;
   static int frameCounter;
   static int saveIndexY;
   static boolean godMode;
   static final int[] cursorLimits;
   static short[] particleX;
   static byte[] particleKind;
   static short[] particleY;
   static byte[] particleVx;
   static byte[] particleVy;
   static boolean dataLoaded;
   static int particleCount;
   static boolean cameraLocked;
   static boolean flashOn;
   static int flashTimer;
   static boolean deathLatch;
   static final int[] flashColors;
   public static final int[] colorTable;
   public static int arcWidthA;
   public static int arcWidthB;
   public static int arcAngleA;
   public static int arcAngleB;
   public static int[] arcColors;
   public static int scrollTick;
   public static int subState;
   public static int subIndex;
   private static int savedMode;
   private static boolean isCheatMode;
   public static int levelIdx;
   public static final int[] levelStarts;
   public static int cursorIndex;
   public static final byte[] cursorPos;
   public static final byte[][] levelRows;
   private static final byte[][] levelBytes;
   private static int soundTimer;
   private static int soundIndex;
   private static int moveState;
   private static boolean reverseDir;
   private static int delayTicks;
   private static Player midiPlayer;
   public static boolean audioAvailable;
   private static int currentSound;
   private static int lastPlayed;
   private static int pendingFrames;
   private static int midiLimit;
   private static byte[] songData;
   private static byte[] sfxData;
   private static byte[] sfx2Data;
   private static byte[] sfx3Data;
   private static SpriteSheet currentSheet;
   private static boolean hasSave;
   private static boolean compactLayout;
   private static Image logoImage;

   GameCanvas() {
      int[] initialPair = new int[]{0, 1};
      this.setFullScreenMode(true);
      focusLost = false;
      random = new Random(System.currentTimeMillis());
      levelIndex2 = 0;
      menuSelection2 = -1;
      animFrame = 0;
   }

   /**
    * Runs once per repaint and dispatches on levelIndex2. Screens not listed in the switch draw
    * nothing but still poll input below.
    */
   public final void paint(Graphics g) {
      try {
         graphics = g;
         ++animFrame;
         // Every frame counts as 50 ms. Timers that add frameCounter2 (hudTimer, startTime)
         // therefore run on frame count, not on real elapsed time.
         frameCounter2 = 50;
         switch(levelIndex2) {
         case 0:
            initSprites();
            break;
         case 1:
            loadScreenAssets();
            break;
         case 2:
            this.drawMenu();
            break;
         case 5:
            drawTransition();
            break;
         case 6:
         case 20:
            updateOptions();
            break;
         case 7:
            handleMenuInput();
            break;
         case 8:
            Actor.graphics = graphics;
            updateFrame();
            break;
         case 9:
            updateOverlay();
            break;
         case 12:
            drawMainMenu();
            break;
         case 14:
            drawOptions();
            break;
         case 15:
            updatePanel();
            if (killCount == killGoal) {
               this.drawHelpScreen();
            }
            break;
         case 18:
            drawStartScreen();
            break;
         case 19:
            updateGame();
            break;
         case 23:
            drawTitleMenu();
            break;
         case 27:
            drawInfoScreen();
            break;
         case 30:
            resetGameState();
            break;
         case 32:
            GameCanvas.drawMenuPanel(menuSelection);
         }

         // The static drawing helpers use this shared Graphics, so they only work inside paint.
         // Input is polled after drawing, so a screen sees the keys from the previous frame.
         graphics = null;
         updateInput();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // This is set even when a screen threw, because the exception is caught above.
      isActive = true;
   }

   // Slides the HUD in while the player is in an action state and out again after 4 s without one.
   private static void updateHudOffset() {
      // Player states 8 and 13 to 25 count as action. resumeFlag forces the HUD to show once and
      // is then cleared.
      if (player.state != 8 && (player.state < 13 || player.state > 25) && !resumeFlag) {
         hudVisible = false;
      } else {
         hudVisible = true;
         hudTimer = 0;
         resumeFlag = false;
      }

      if (hudVisible && scrollOffset < 0) {
         scrollOffset += 5;
         if (scrollOffset > 0) {
            scrollOffset = 0;
         }
      }

      if (!hudVisible && scrollOffset > -41) {
         // At 50 per frame, the 4000 threshold is reached after 80 frames without action.
         hudTimer += frameCounter2;
         if (hudTimer >= 4000) {
            // scrollOffset moves 5 px per frame and is kept between -41 (hidden) and 0 (shown). A
            // full slide takes 9 frames, because the last step is clamped.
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
    * Maps value 0..60 onto 0..42 px. For example, 60 gives 42 px, and the cap of 120 gives 84 px.
    * The inner fill is inset by 1 px on each side, so it is 2 px narrower.
    */
   public static final void drawProgressBar(int trackColor, int fillColor, int x, int y, int height, int value) {
      setColor(trackColor);
      fillRect(x, y, value * 42 / 60, height);
      setColor(fillColor);
      fillRect(x + 1, y + 1, value * 42 / 60 - 2, height - 2);
      setColor(trackColor);
      // Divider lines are drawn every gridStep px across the inner width. With width 42 and
      // gridStep 5 this gives (40 / 5) + 1 = 9 lines.
      if (value > 0) {
         for(int i = 0; i <= (value * 42 / 60 - 2) / gridStep; ++i) {
            drawLine(x + i * gridStep, y, x + i * gridStep, y + height - 1);
         }
      }

   }

   private static void drawHud() {
      sprites[29].drawFrame(graphics, 0, 0, scrollOffset, 0, 0, 0);
      setColor(15773760);
      // The outline is one pixel wider than the bar, and its width follows the current cap
      // (heightLimit), not the current value. An empty part of the track therefore shows how much
      // room is left.
      drawRect(39, 4 + scrollOffset, heightLimit * 42 / 60 + 1, 4);
      setColor(0);
      fillRect(40, 5 + scrollOffset, heightLimit * 42 / 60, 3);
      drawProgressBar(1611800, 63488, 40, 5 + scrollOffset, 3, maxTime);
      setColor(15773760);
      drawRect(39, 10 + scrollOffset, frameRate * 42 / 60 + 1, 4);
      setColor(0);
      fillRect(40, 11 + scrollOffset, frameRate * 42 / 60, 3);
      setColor(2132128);
      fillRect(40, 11 + scrollOffset, limitTime * 42 / 60, 3);
      setColor(3725552);
      fillRect(41, 12 + scrollOffset, limitTime * 42 / 60 - 2, 1);
      drawProgressBar(2132128, 3725552, 40, 11 + scrollOffset, 3, limitTime);
      sprites[29].drawFrame(graphics, 5 + Actor.hudIcon, 0, scrollOffset, 0, 0, 0);
      // startTime counts down by 50 per frame. Input is cleared on the frame it runs out.
      if (startTime > 0L) {
         startTime -= (long)frameCounter2;
         if (startTime <= 0L) {
            clearInput();
         }

         // The marker blinks, 2 frames on and 2 frames off. It sits 37 px above the player's
         // position minus ammoCount, and camX converts world x to screen x.
         sprites[29].drawAnimation(graphics, 3, animFrame % 4 < 2 ? 0 : 1, player.posX - camX, player.posY - ammoCount - 37, 0, 0, 0);
      }

   }

   public static final void drawHintIcon() {
      // The hint icon is never drawn in control mode 2.
      if (Actor.controlMode != 2 && hintVisible) {
         sprites[29].drawFrame(graphics, 11, 10, 123, 0, 0, 0);
      }

   }

   private static void drawMenuPanel(int panel) {
      drawScene();
      setColor(-587202560);
      setClip(10, 3, 112, 125);
      fillRect(10, 3, 112, 125);
      sprites[29].drawFrame(graphics, 10, 66, 63, 0, 0, 0);
      setColor(15692292);
      drawLine(11, 5, 11, 126);
      drawLine(120, 4, 120, 126);
      int filled = panel == 0 ? killCount2 : powerUpgrades;
      // Once an upgrade has happened, all four slots show as filled until the panel is left.
      if (hasSelection) {
         filled = 4;
      }

      ++menuFrame;
      // On the fifth frame either raise the gauge's maximum (all four pieces collected) or refill it.
      if (!hasSelection && menuFrame == 5) {
         // The first gauge (panel 0) works as follows. Four pieces raise heightLimit by 10, up to
         // 120, and refill maxTime to the new cap. For example, 60 becomes 70 and maxTime becomes
         // 70. Fewer pieces only add 10 to maxTime, kept at or below heightLimit.
         if (panel == 0) {
            if (filled == 4) {
               killCount2 = 0;
               heightLimit += 10;
               if (heightLimit > 120) {
                  heightLimit = 120;
               }

               maxTime = heightLimit;
               // hasSelection makes sure the upgrade is applied only once per visit, even though
               // menuFrame keeps counting.
               hasSelection = true;
            } else {
               maxTime += 10;
               if (maxTime > heightLimit) {
                  maxTime = heightLimit;
               }
            }
         } else if (panel == 1) {
            if (filled == 4) {
               powerUpgrades = 0;
               frameRate += 10;
               if (frameRate > 120) {
                  frameRate = 120;
               }

               limitTime = frameRate;
               hasSelection = true;
            } else {
               // Without Actor.canRecharge the second gauge is not refilled, but it is still
               // clipped to its cap.
               if (Actor.canRecharge) {
                  limitTime += 10;
               }

               if (limitTime > frameRate) {
                  limitTime = frameRate;
               }
            }
         }
      }

      for(int offset = -1; offset <= 1; ++offset) {
         // Three passes draw a 3 px thick outline. The middle pass uses palette[panel * 2] and the
         // outer two use palette[panel * 2 + 1].
         setColor(palette[(offset == 0 ? 0 : 1) + panel * 2]);
         // The shift binds more loosely than the subtraction, so the diameter is (30 - offset) *
         // 2. That gives 62, 60 and 58 for offsets -1, 0 and 1.
         drawArc(34 + offset, 10 + offset, 30 - offset << 1, 30 - offset << 1, 0, 360);
         drawRect(43 + offset, 19 + offset, 21 - offset << 1, 21 - offset << 1);
         drawArc(43 + offset, 19 + offset, 21 - offset << 1, 21 - offset << 1, 0, 360);

         for(int slot = 0; slot < 4; ++slot) {
            // Each offset reads its own block of 10 introScript values, which hold five x/y
            // points. The last point repeats the first, so slots 0..3 draw four joined lines
            // forming a closed shape. Block 0 is (42,40)-(64,18)-(86,40)-(64,62)-(42,40).
            drawLine(introScript[slot * 2 + (offset + 1) * 10], introScript[slot * 2 + 1 + (offset + 1) * 10], introScript[slot * 2 + 2 + (offset + 1) * 10], introScript[slot * 2 + 3 + (offset + 1) * 10]);
            sprites[29].drawFrame(graphics, 25, iconCoords[slot * 2], iconCoords[slot * 2 + 1], 0, 0, 0);
            // A piece icon is drawn over the slot frame for each collected piece only.
            if (slot < filled) {
               sprites[27].phase = 0;
               sprites[27].drawAnimation(graphics, panel == 0 ? 1 : 3, 0, iconCoords[slot * 2], iconCoords[slot * 2 + 1], 0, 0, 0);
            }
         }
      }

      font.phase = 0;
      String label;
      if (filled < 4) {
         String raw = getText(0, 69 + panel);
         // 52 is the character '4', so '#' becomes the number of pieces still missing. For
         // example, filled 1 gives '3'. This works only while filled is between 0 and 4.
         label = raw.replace('#', (char)(52 - filled));
      } else {
         label = getText(0, 71 + panel);
      }

      // Scroll the text upwards inside the clip and restart it once it has left the top.
      setClip(0, 77, 130, 4 * (3 + (font.metrics[1] & 255)) - 3);
      if (font.drawWrappedText(graphics, label, 65, delayTicks, 17, 102, 0, -1) < 77) {
         // The value returned is compared with 77, the top of the clip. The text then restarts at
         // 77 + 4 * (height + 3), which is 3 px below the clip's bottom edge.
         delayTicks = 77 + 4 * (3 + (font.metrics[1] & 255));
      } else {
         --delayTicks;
      }

      setClip(0, 0, 130, 130);
      // The blinking prompt (5 frames on, 5 off) and key handling begin only after 10 frames on
      // this panel.
      if (menuFrame > 10) {
         if (animFrame % 10 < 5) {
            font.drawWrappedText(graphics, getText(0, 10), 66, 117, 17, 120, 0, -1);
         }

         if (anyPressed()) {
            levelIndex2 = 8;
            hasSelection = false;
            hintVisible = true;
            playCurrent();
         }
      }

   }

   protected final void hideNotify() {
      // In MIDP media, state 400 is Player.STARTED. Only a track that is actually playing is
      // remembered for resuming.
      if (currentSound >= 0 && midiPlayer != null && midiPlayer.getState() == 400) {
         lastPlayed = currentSound;
      }

      stopSound();
      focusLost = true;
   }

   protected final void showNotify() {
      focusLost = false;
      // Screens 0, 1, 9 and 15 keep their frame count across a hide and show. All other screens
      // restart their animation.
      if (levelIndex2 != 0 && levelIndex2 != 1 && levelIndex2 != 9 && levelIndex2 != 15) {
         animFrame = 0;
      }

      if (levelIndex2 == 8 && !introDone && !hasPendingTiles()) {
         difficulty2 = 0;
         setScreen(14);
      }

      // A remembered track is queued for a 3-frame delayed restart, except on screen 14.
      if (lastPlayed >= 0 && levelIndex2 != 14) {
         pendingFrames = 3;
      }

      // Keys held while the app was hidden are dropped, so they do not fire on return.
      clearInput();
   }

   private void drawHelpScreen() {
      drawScene();
      drawPanelBorder(0, 0, 130, 130);
      drawDialog("", getText(0, 17));
      setClip(0, 0, 130, 130);
      font.drawText(graphics, getText(0, 116), 65, 65, 17);
      // Both counters are cleared before finishGame. Otherwise paint case 15 would keep showing
      // this screen, because it checks killCount == killGoal.
      if (GameCanvas.isPressed(327712)) {
         killGoal = 0;
         killCount = 0;
         finishGame();
      }

   }

   public static final void updateLevelIndex(boolean forward) {
      // When forward is true, cursorIndex is currentMode + 1. A value of 9 wraps to cursor 0 and
      // group 9.
      cursorIndex = currentMode + (forward ? 1 : 0);
      if (currentMode + (forward ? 1 : 0) == 9) {
         cursorIndex = 0;
         levelIdx = 9;
      } else {
         // levelStarts holds the first cursor of each group, offset by 9 from levelIdx. For
         // example, starting at 9 with cursor 5: levelStarts[1] = 2 and levelStarts[2] = 5 both
         // pass, levelStarts[3] = 6 stops, so levelIdx ends at 11. This loop only ever increases
         // levelIdx.
         while(levelStarts[levelIdx - 9 + 1] <= cursorIndex) {
            ++levelIdx;
         }

      }
   }

   static {
      int[] screenBounds = new int[]{636, 420, 660, 480};
      censored = false;
      selectedIndex = -1;
      int[] colorPair = new int[]{16724804, 3453695};
      levelIndex = 0;
      angleTable = new int[]{16711680, 255, 65280};
      arcOffsets = new int[]{16743291, 8355839, 8388479};
      coinTotal = 0;
      int[] fadeColors = new int[]{-297151236, -297479947, -582956048, -868497173, -1153907488};
      cameraMode = 0;
      hintIndex = 0;
      exitCode = 0;
      cameraBounds = new int[4];
      flagX = false;
      currentStageId = -1;
      lastAction = -1;
      bossMode = true;
      currentActorType = -1;
      memo = -1;
      cellSizes = new int[]{4, 12, 12, 1, 4, 4};
      lookupTable = new int[500];
      currentFile = -1;
      compactLayout = false;
      doorOffsets = new int[]{0, 0, 0, 3, 0, 2, 0, 0, 0};
      int[] tileMap = new int[]{0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26, 27, 28, 29, 32, -1, -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1, -1, -1, -1, -1, -1};
      spawnTimer = 0;
      accentColors = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
      difficulty = 2;
      resumeFlag = false;
      introDone = false;
      int[] gaugeSteps = new int[]{-1441722095, -1155390942, -869059789, -582728636};
      gaugeBackground = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
      gaugeHigh = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
      gaugeMid = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
      gaugeLow = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
      noiseTable = new int[]{300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
      themeColors = new int[]{16711680, 16777215, 11010064};
      dataBlobA = new byte[]{-1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 3, 4, -1, -1, 11, 12, -1, -1, 11, 12, -1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 11, 12};
      dataBlobB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      maxActors = 250;
      maxEffects = 50;
      maxBullets = 70;
      // The pool sizes fix these capacities: 250 actors, 50 paint entries, 70 update entries and
      // 20 cinematic actors. keyHeld and freeSlots hold one entry per actor.
      actors = new Actor[maxActors];
      paintList = new Actor[maxEffects];
      updateList = new Actor[maxBullets];
      freeSlots = new int[maxActors];
      freeSlotCount = 0;
      maxCineActors = 20;
      cineActors = new Actor[maxCineActors];
      keyHeld = new byte[maxActors];
      keyCodes = new short[20];
      levelNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14"};
      levelSizes = new int[45];
      levelData = new short[9][30];
      tableLengths = new short[9];
      idsType21 = new int[]{0};
      colorBuffer = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      idsType22 = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
      dirCodes = new int[]{2, 4};
      idsType39 = new int[]{6, 7, 5, 8};
      textTable = new String[11][];
      bonusColors = new int[]{130, 79, 82, 80};
      dataCursor = 0;
      comboTables = new byte[][]{{1, 117, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 117, 5, 6, 7, 8, 9}};
      hasBonusHint = true;
      canAct = false;
      optionSix = new int[3];
      optionSeven = new byte[3];
      hintVisible = true;
      cooldownTable = new int[]{6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
      cooldown = 0;
      flagCg = false;
      flagCh = false;
      counterCi = 0;
      counterCj = 0;
      int[] pairMasks = new int[]{327712, 4112, 8256, 16388, 33024};
      soundIds = new int[]{25, 22, 28, 31, 19};
      // The save buffer is 999 + 250 + 64 = 1313 bytes, so it grows together with maxActors.
      saveSize = 999 + maxActors + 64;
      saveData = new byte[saveSize];
      saveFlag = false;
      saveIndexY = 0;
      godMode = false;
      cursorLimits = new int[]{2, 1, 1, 32};
      particleX = new short[30];
      particleKind = new byte[30];
      particleY = new short[30];
      particleVx = new byte[30];
      particleVy = new byte[30];
      dataLoaded = false;
      particleCount = 20;
      cameraLocked = false;
      flashOn = false;
      deathLatch = false;
      flashColors = new int[]{-1996488705, -1426063361};
      int[] colorRamp = new int[]{16317688, 16317688, 16317504, 16294936, 16252928};
      colorTable = new int[]{-1428431909, -1145324613, 2004318071};
      arcWidthA = 45;
      arcWidthB = 45;
      arcAngleA = 0;
      arcAngleB = 180;
      arcColors = new int[]{872414976, 1728052992, -1711276288};
      int[] indices = new int[]{0, 4, 8, 13};
      short[] xOffsets = new short[]{2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
      short[] yOffsets = new short[]{34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196, 184, 213, 208, 156, 48, 300, 135, 273};
      scrollTick = 0;
      subState = 0;
      subIndex = 0;
      savedMode = 0;
      isCheatMode = false;
      // levelIdx starts at 9, which matches the offset used by updateLevelIndex when indexing
      // levelStarts.
      levelIdx = 9;
      levelStarts = new int[]{0, 2, 5, 6, 8, 9, 11};
      byte[] stepPattern = new byte[]{40, 4, 40, 4, 40, 4, 40, 4};
      String[] defaultPaths = new String[]{"/3"};
      cursorPos = new byte[]{-30, -1, 30, -6, -43, 1, 6, -2, 54, -4, 1, -3, -29, -2, 37, -2, 1, -3};
      levelRows = new byte[][]{{2, 6, 8}, {1, 4, 7, 9}, {4, 8}, {2, 6, 8}, {4, 8}};
      levelBytes = new byte[][]{{-61, -4, -46, -3, -30, -1, -15, -2, 1, 0, 15, -2, 30, -6, 45, -3, 60, -6}, {-58, 3, -43, 1, -29, -2, -8, 0, 6, -2, 22, 0, 37, -2, 54, -4, 62, -6}, {-61, 1, -46, 2, -30, 0, -15, -2, 1, -3, 15, -6, 30, -4, 45, -1, 60, 0}, {-58, 3, -43, 1, -29, -2, -8, 0, 6, -2, 22, 0, 37, -2, 54, -4, 62, -6}, {-61, 1, -46, 2, -30, 0, -15, -2, 1, -3, 15, -6, 30, -4, 45, -1, 60, 0}};
      byte[] stepDeltas = new byte[]{3, 5, 7, 8, 10};
      soundTimer = 0;
      soundIndex = 0;
      moveState = 2;
      audioAvailable = true;
      // -1 means no track is remembered, so showNotify does not queue a restart.
      lastPlayed = -1;
      midiLimit = 17;
   }
}
