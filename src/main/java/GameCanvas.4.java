import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    private static final int BUFFER_SIZE = 144;

    static SpriteSheet font;
    private static SpriteSheet menuSprite;
    private static SpriteSheet hudSprite;
    public static SpriteSheet[] sprites;
    private static Image bannerImage;
    public static Graphics graphics;
    public static boolean isActive;
    static int menuIndex;
    public static final int[] colorTable = {-16711936, -16733696, -16261377, -16759862};
    public static int[] frameOffsets = {42, 40, 64, 18, 86, 40, 64, 62, 42, 40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64,
            20, 84, 40, 64, 60, 44, 40};
    public static int[] introScript = {36, 40, 64, 12, 92, 40, 64, 68};
    public static boolean censored = false;
    public static int scrollOffset = -41;
    public static int tickCount;
    public static int maxTime = 60;
    public static int heightLimit = 60;
    public static int killCount2 = 0;
    public static int timeLimit = 60;
    public static int timeReset = 60;
    public static int powerUpgrades = 0;
    public static int releasedKeys = 0;
    private static int menuFrame;
    private static int menuSelection;
    private static boolean hasSelection;
    public static int gameState;
    public static int animFrame;
    public static boolean needsRepaint;
    public static boolean needsLayout;
    static int selectedIndex;
    static int baseY;
    static int baseX;
    public static int levelIndex;
    static final int[] rowTable;
    static final int[] columnTable;
    public static int coinTotal;
    public static int camX;
    public static int cameraY;
    public static int gridRows;
    public static int minY;
    public static int tileCount;
    public static int tileIndex;
    public static boolean flagX;
    public static int[] cameraBounds;
    public static boolean busy;
    public static boolean soundReady;
    public static boolean paused;
    public static boolean screenDirty;
    public static boolean inputLocked;
    public static boolean vibrationOn;
    public static boolean cheatUsed;
    public static boolean dialogOpen;
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFacing;
    public static int lastLevel;
    public static int memo;
    public static int pendingIndex;
    public static final int[] panelColors;
    public static Actor currentActor;
    public static Actor previousScene;
    private static boolean hasSave;
    public static int dialogId;
    static final int[] doorOffsets;
    public static int currentMode;
    public static int spawnTimer;
    public static boolean bossFlag;
    public static final int[] accentColors;
    private static int dialogLines;
    public static boolean hintFlag;
    private static boolean endFlag;
    public static int killCount;
    public static int killGoal;
    public static int difficulty;
    public static boolean introDone;
    public static int pendingMenuId;
    public static String loadingText;
    public static int statusCode;
    public static int menuState;
    public static Actor queuedActor;
    public static final int[] gaugeBackground;
    public static final int[] gaugeLow;
    public static final int[] gaugeHigh;
    public static final int[] gaugeMid;
    private static int[] noiseTable;
    private static int[] themeColors;
    private static Image cachedTileA;
    private static Image cachedTileB;
    static byte[] dataBlobA;
    static byte[] dataBlobB;
    private static Image logoImage2;
    private static Graphics backBuffer;
    private static boolean dirtyAll;
    public static Actor player;
    public static Actor helper1;
    public static Actor helper2;
    public static Actor companionActor;
    public static int actorLimit;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] paintList;
    public static int paintCount;
    public static Actor[] updateList;
    public static int updateCount;
    private static boolean isFirstRun;
    public static boolean gameLoaded;
    public static int loadStep;
    public static int curWidth;
    public static int difficulty2;
    private static byte[][] comboTables;
    public static short[] paletteShort;
    public static boolean contactSheetFlag;
    public static boolean hasExit;
    public static boolean hasBonusHint;
    public static boolean canAct;
    public static int optionFour;
    public static boolean hintVisible;
    static byte[] saveData;
    public static int flagBits;
    static int cursorX;
    static int cursorY;
    static boolean godModeEnabled;
    private static boolean levelsUnlocked;
    public static int resumeState;
    private static int delayTicks;
    public static boolean audioAvailable;

    /**
     * Updates the player first, then the other actors. Returns at once while the player is in
     * state 0 with action 9, so nothing else moves on those frames.
     */
    private static void updateActors() {
        player.update();
        if (player.state == 0 && player.action == 9) {
            return;
        }
        if (Actor.activeTarget != null && Actor.activeTarget.type == 33 && player.onPlatform) {
            Actor.activeTarget.counter = 0;
        }
        // This pass runs on one frame only and then clears dialogOpen. Triggers and enemies are
        // deactivated, and plain actors with spawnIndex -1 are removed, except types 84 and 85 and
        // type 39 in action 13.
        if (dialogOpen) {
            for (int i = 0; i < actorCount; i++) {
                Actor actor;
                if ((actor = actors[i]) != null) {
                    if (actor.type == 74) {
                        // A type 74 actor looks up its target by id only the first time; a
                        // targetId of -1 means it never gets one.
                        if (actor.target == null && actor.targetId != -1) {
                            actor.target = findActorById(actor.targetId);
                        }
                        if (actor.target != null) {
                            if (actor.target == currentActor) {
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
                        if (currentActor != null && Actor.overlaps(actor.bounds, currentActor.bounds)) {
                            actor.flags &= ~0x400;
                        } else if (previousScene != null && Actor.overlaps(actor.bounds, previousScene.bounds)) {
                            actor.setActive(false);
                        }
                        // actors[i] is read again rather than reusing actor, so a slot emptied by
                        // the calls above is skipped.
                        if (actors[i] != null) {
                            actors[i].attach((Actor) null);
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
            dialogOpen = false;
        }
        // Every updated flag is cleared before the update pass, so the child check below updates a
        // child at most once per frame, even when it is also in updateList.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.type != 0 && isVisibleObject(actor)) {
                // Type 23 is updated right here and never goes into updateList.
                if (actor.type == 23) {
                    actor.update();
                } else {
                    insertUpdateObject(actor);
                }
            }
        }
        for (int i = 0; i < updateCount; i++) {
            Actor actor;
            // Party members are left out here. In mode 2 they are updated last, after the scroll
            // speed has been worked out.
            if ((actor = updateList[i]) != null && Actor.partyMembers[0] != actor && Actor.partyMembers[1] != actor && Actor.partyMembers[2] != actor && (!dialogOpen || actor.type != 22)) {
                actor.update();
                if (actor != null && actor.child != null && !actor.child.updated) {
                    actor.child.update();
                }
            }
        }
        // In door mode 3 the two helpers are updated and the party block is never reached.
        if (3 == doorOffsets[currentMode] && helper1 != null && helper2 != null) {
            helper1.update();
            helper2.update();
            return;
        }
        if (2 == doorOffsets[currentMode] && !introDone) {
            // scrollSpeed is rebuilt every frame from -256, and checkProgress may change it. A
            // result of 0 or more becomes 0.
            Actor.scrollSpeed = -256;
            Actor.activeCount = 0;
            for (int i = 0; i < 3; i++) {
                if (Actor.partyMembers[i] != null) {
                    Actor.partyMembers[i].checkProgress();
                }
            }
            if (Actor.scrollSpeed >= 0) {
                Actor.scrollSpeed = 0;
            }
            if (Actor.activeCount == 0) {
                if (Actor.isBoosting()) {
                    // While boosting with no active members, the speed drops by 64 per speedStep,
                    // and speedStep is raised to 1 when it is 0. It stops at -384, where speedStep
                    // goes back to 0.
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
        // God mode needs godModeEnabled. Turning it off also clears noClip, and noClip can only be
        // toggled while god mode is on.
        if (isKeyPressed(2048) && godModeEnabled) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.invincible = true;
                releasedKeys = 50000;
            } else {
                Actor.godMode = false;
                Actor.invincible = false;
            }
            if (!Actor.godMode) {
                Actor.noClip = false;
            }
        }
        if (Actor.godMode && isKeyPressed(1024)) {
            Actor.noClip = !Actor.noClip;
        }
        if (menuState == 5) {
            contactSheetFlag = true;
        }
        if (hasPendingTiles()) {
            updateTiles();
            if (Actor.cutsceneActor != null) {
                Actor.cutsceneActor.update();
            }
            if (Actor.linkedHelpers && helper1 != null && helper2 != null && currentMode == 3) {
                helper1.x = helper2.x = player.x;
                helper1.y = helper2.y = player.y;
            }
        } else {
            if (optionFour > 0) {
                runPendingTiles();
            }
            updateActors();
        }
        // An exit drains every pending tile step in this one frame before the scene is drawn.
        if (hasExit) {
            while (hasPendingTiles()) {
                if (Actor.linkedHelpers && helper1 != null && helper2 != null && currentMode == 3) {
                    helper1.x = helper2.x = player.x;
                    helper1.y = helper2.y = player.y;
                }
                updateTiles();
            }
            hasExit = false;
        }
        drawScene();
        // Returns before the camera update once screen 14 has been set.
        if (isKeyPressed(262144) && !introDone && !hasPendingTiles()) {
            difficulty2 = 0;
            setScreen(14);
            return;
        }
        if (Actor.godMode && loadingText == null) {
            font.currentSet = 0;
            font.drawString(graphics, "is GOD MODULE!", 127, 20, 9);
        }
        // memo picks the camera mode for one frame only and is then reset to -1; 2 is used
        // otherwise.
        if (memo != -1) {
            updateCamera(memo);
            memo = -1;
            return;
        }
        updateCamera(2);
    }

    private static void drawScene() {
        if (Actor.shaking) {
            // A shake moves the view right by shakeTime % 130, so by at most 129 pixels.
            updateViewport(camX + Actor.shakeTime % 130, 0, true);
            resetBuffer(camX + Actor.shakeTime % 130, 0, 2);
        } else if (doorOffsets[currentMode] == 3) {
            updateViewport(camX, cameraY < 0 ? 0 : cameraY, true);
            // In door mode 3 the buffer scrolls at 1/8 of camX and wraps every curWidth * 12
            // pixels. A negative cameraY is drawn as 0.
            resetBuffer((camX >> 3) % (curWidth * 12), cameraY < 0 ? 0 : cameraY, 2);
        } else {
            updateViewport(camX, cameraY, true);
            resetBuffer(camX, cameraY < 0 ? 0 : cameraY, 1);
        }
        setClip(0, 0, 130, 130);
        if (!hasPendingTiles() && !Actor.inCutscene && !Actor.inTransition && (Actor.boss == null || Actor.boss.state != 3)) {
            if (player.action == 18) {
                drawCircleWipe(3, player.x - camX, player.y - cameraY - 30, 80);
            } else if (player.action == 23) {
                drawCircleWipe(4, player.x - camX + (player.facingLeft ? -20 : 20), player.y - cameraY - 28, 80);
            }
        }
        if (introDone) {
            if (menuState >= 6 && menuState <= 8) {
                drawCircleWipe(menuState - 6, player.x - camX + (player.facingLeft ? -20 : 20), player.y - cameraY - 33, 40);
            } else if (menuState == 13) {
                Actor.boss.paintOverlay();
            } else if (menuState == 3) {
                drawTransition(pendingMenuId, true, 0);
            } else if (menuState == 10) {
                drawTransition(2, true, 0);
            } else if (menuState == 11) {
                drawTransition(1, true, 0);
            }
        }

        // Attachments are painted after all objects, so they end up on top of them.
        paintObjects();

        if (Actor.comboTimer > 0) {
            drawBurst(Actor.comboCount, player.x - camX, player.y - cameraY + 0 - 48);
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
        if (introDone && menuState == 14) {
            setClipRegion(0, 0, 130, 130);
            tickMenu();
        }

        updatePanel();

        if (menuState == 5 && introDone) {
            drawLoading();
        }

        // Menu 18 ends the run: it resets and saves, switches to screen 6 and then closes the
        // menu, which clears introDone and menuState.
        if (introDone && menuState == 18) {
            bossFlag = true;
            maxTime = heightLimit;
            Actor.resetAll();
            saveSeedRecord(true);
            resetGameState();
            paletteShort = null;
            stopSound();
            setScreen(6);
            closeMenu();
        }

        if (hasPendingTiles()) {
            drawDialogBox(menuState != 17 && hasBonusHint ? getText(0, 20) : "", menuState == 5 ? getText(0, 17) : "", true);
        }

        if (!hasPendingTiles() && loadingText == null && killGoal <= 0 && !introDone && gameState == 8) {
            if (hintVisible) {
                updateHudOffset();
                drawHud();
            }

            drawHintIcon();
        } else {
            drawHud();
        }

        if (!hasPendingTiles()) {
            // With no tiles pending, the bars are stepped and drawn a second time here, on top of
            // the HUD.
            updatePanel();
        }

        if (Actor.boss != null && (Actor.boss.flags & 128) == 0 && (Actor.boss.flags & 32) == 0 && !hasPendingTiles()) {
            drawGauge(Actor.boss.hp, Actor.bossMaxHp);
        }

    }

    static final void drawPanelBorder(int x, int y, int width, int height) {
        drawPanel(x, y, width, height - 1);
        sprites[29].drawFrame(graphics, 8, x, y, 0, 0, 0);
        sprites[29].drawFrame(graphics, 8, x + width, y, 1, 0, 0);
        sprites[29].drawFrame(graphics, 9, 15 + x, y, 0, 0, 0);
        sprites[29].drawFrame(graphics, 9, x + width - 15, y, 1, 0, 0);
    }

    /**
     * total must not be zero. For example, 36 of 72 fills 36 * 65 / 72 = 32 of the 65-pixel bar
     * and prints 50%.
     */
    static final void drawProgress(int current, int total) {
        drawBar(32, 110, 65, current * 65 / total, gaugeBackground, accentColors);
        if (font != null) {
            font.drawString(graphics, "" + current * 100 / total + "%", 64, 111, 17);
        }

    }

    /**
     * Text 130 is shown for one line or fewer, and 80 + dialogLines otherwise. The progress bar
     * shows until animFrame passes target. After that the prompt blinks on for 5 frames of every
     * 10.
     */
    private static void drawDialog(boolean blink, int target) {
        setClip(0, 0, 130, 130);
        drawPanelBorder(0, 0, 130, 130);
        Actor.drawSpinner(65, 65, 65, 65, 38, 30, animFrame * 5, true);
        font.currentSet = 0;
        if (currentMode != 11) {
            String text;
            if (dialogLines <= 1) {
                text = getText(0, 130);
            } else {
                text = getText(0, 80 + dialogLines);
            }

            font.drawStringWrapped(graphics, text, 65, 15, 17, 120, 0, -1);
        }

        if (animFrame <= target) {
            drawProgress(animFrame, target);
            hintFlag = false;
        } else {
            // blinking prompt once loading is complete
            if (animFrame % 10 < 5 && blink) {
                font.drawString(graphics, getText(0, 10), 65, 110, 17);
            }

        }

    }

    private static void updateOverlay() {
        drawDialog(true, 72);
        // hintFlag latches on the first load step that reports done. A key press after that starts
        // screen 8 with the bars fully shut.
        if (!hintFlag && handleLoadStep(animFrame)) {
            hintFlag = true;
        }

        if (hintFlag && anyPressed()) {
            resetCamera();
            killGoal = 65;
            killCount = 0;
            setScreen(8);
            difficulty = 2;
        }

        System.gc();
    }

    private static void startGame() {
        // A short above 0 at offset 16 of saveData means stored progress exists, so the flags are
        // loaded instead of reset.
        if (readShort(saveData, 16) > 0) {
            loadGlobalFlags();
            gameLoaded = true;
        } else {
            resetStats();
            gameLoaded = true;
        }

        endFlag = false;
    }

    /**
     * comboTables[index][difficulty2] holds the command code. While hasSave is set, a confirmation
     * is open: 131072 cancels it and 262144 runs the code.
     */
    private static void handleCommand(int index) {
        if (hasSave) {
            if (isKeyPressed(131072)) {
                hasSave = false;
                animFrame = 0;
                clearInput();
            } else if (isKeyPressed(262144)) {
                if (comboTables[index][difficulty2] != 13) {
                    playOnce(-1);
                }

                hasSave = false;
                if (comboTables[index][difficulty2] == 9) {
                    gameState = 11;
                } else if (comboTables[index][difficulty2] == 13) {
                    resetGame();
                } else if (comboTables[index][difficulty2] == 0) {
                    resetGameState();
                    setScreen(2);
                } else if (comboTables[index][difficulty2] == 1) {
                    startNewGame();
                }

                clearInput();
            }
        } else {
            if (isKeyPressed(131072)) {
                if (index == 1) {
                    setScreen(8);
                }

                clearInput();
                return;
            }

            if (isKeyPressed(327712)) {
                switch (comboTables[index][difficulty2]) {
                    case 0:
                        hasSave = true;
                        break;
                    case 1:
                        if (readShort(saveData, 16) > 0) {
                            hasSave = true;
                            dialogId = 7;
                        } else {
                            setScreen(20);
                        }
                        break;
                    case 2:
                        // Continue reads the mode from byte 14 and spawnTimer from byte 15. When
                        // the boss flag at offset 24 is 1 and the mode is below 8, play resumes in
                        // the next mode and isFirstRun is false.
                        bannerImage = null;
                        currentMode = readByte(saveData, 14);
                        spawnTimer = readByte(saveData, 15);
                        bossFlag = readShort(saveData, 24) == 1;
                        isFirstRun = true;
                        if (bossFlag && currentMode < 8) {
                            ++currentMode;
                            isFirstRun = false;
                        }

                        if (readShort(saveData, 16) > 0) {
                            loadGlobalFlags();
                        } else {
                            resetStats();
                        }

                        setScreen(9);
                        break;
                    case 3:
                        currentMode = readByte(saveData, 14);
                        resumeState = 9;
                        endFlag = true;
                        updateLevelIndex(bossFlag);
                        if (levelsUnlocked) {
                            spawnTimer = 9;
                        } else {
                            spawnTimer = readByte(saveData, 15);
                        }

                        setScreen(19);
                        break;
                    case 5:
                        // Flag bits 32 here and 16 below are written to byte 10 and saved before
                        // the platform screen starts.
                        if (Platform.isAltReady()) {
                            addFlags(32);
                            writeByte(saveData, 10, (byte) flagBits);
                            saveSeedRecord(true);
                            setScreen(7);
                            Platform.startAlt("LOADING...", 0);
                        }
                        break;
                    case 6:
                        audioAvailable = !audioAvailable;
                        animFrame = 0;
                        if (!audioAvailable) {
                            stopSound();
                        } else if (audioAvailable) {
                            if (index == 1) {
                                playCurrent();
                            } else {
                                playSound(0, -1);
                            }
                        }
                        break;
                    case 7:
                        difficulty2 = 0;
                        playOnce(-1);
                        setScreen(5);
                        break;
                    case 8:
                        setScreen(6);
                        break;
                    case 9:
                        hasSave = true;
                        dialogId = 6;
                        break;
                    case 12:
                        setScreen(8);
                        break;
                    case 13:
                        hasSave = true;
                        break;
                    case 117:
                        if (Platform.isReady()) {
                            addFlags(16);
                            writeByte(saveData, 10, (byte) flagBits);
                            saveSeedRecord(true);
                            setScreen(7);
                            Platform.start("LOADING...", 0);
                        }
                        break;
                }

                // Codes 12 and 6 play no click here; code 6 has already toggled the sound itself.
                if (comboTables[index][difficulty2] != 12 && comboTables[index][difficulty2] != 6) {
                    playOnce(-1);
                }

                clearInput();
            }
        }
    }

    private static void initSprites() throws Exception {
        // Slots 22 and 29 are drawn from directly in this class.
        sprites = new SpriteSheet[45];
        setScreen(1);
    }

    /**
     * killGoal is the height of the black bars at the top and bottom of the screen. They only move
     * while difficulty is below 0 or a menu is open. Each call brings them 20 closer to killCount,
     * and they snap to it once within 20: 65, 45, 25, 5, 0.
     */
    private static void updatePanel() {
        if (difficulty < 0 || introDone) {
            if (killCount != killGoal) {
                int delta = killCount - killGoal;
                if (delta > -20 && delta < 20) {
                    killGoal = killCount;
                } else {
                    killGoal += delta > 0 ? 20 : -20;
                }
            }
        }

        // After updateOverlay sets killGoal to 65 and difficulty to 2, the two bars cover the
        // whole 130-pixel screen. They stay shut for three calls before opening. difficulty goes
        // back to 2 once they are gone.
        if (killGoal > 0) {
            --difficulty;
            setClipRegion(0, 0, 130, 130);
            setColor(-587202560);
            fillRect(0, 0, 130, killGoal);
            fillRect(0, 130 - killGoal, 130, killGoal);
        } else {
            difficulty = 2;
        }

    }

    /**
     * Menu 18 always opens. Any other menu is ignored while one is already open.
     */
    public static final void openMenu(int menuId) {
        hintVisible = false;
        if (menuId == 18) {
            introDone = true;
            menuState = menuId;
        }

        if (introDone) {
            return;
        }

        introDone = true;
        menuState = menuId;
        if (!canAct) {
            selectedIndex = 0;
        }

        // Menus 13 and 16 give each of the 10 particles an angle in the first half of its own
        // 36-degree sector; particle 3, for example, gets 108 to 126.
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
        introDone = false;
        if (menuState != 5) {
            hintVisible = true;
        }

        if (menuState == 10 || menuState == 11) {
            gameState = 32;
            // For example, header[1] of 10 gives 77 + 4 * 13 = 129 ticks. The & 255 reads the byte
            // as 0 to 255.
            delayTicks = 77 + 4 * (3 + (font.header[1] & 255));
            if (menuState == 10) {
                killCount2++;
                menuSelection = 0;
            } else {
                powerUpgrades++;
                menuSelection = 1;
            }

            menuFrame = 0;
            hasSelection = false;
            hintVisible = false;
        }

        // Closing always clears menuState and loadingText, and it removes any queued actor.
        menuState = -1;
        if (queuedActor != null) {
            removeActor(queuedActor);
            queuedActor = null;
        }

        loadingText = null;
        contactSheetFlag = false;
    }

    public static final void drawBarTiles(int startX, int startY, int endX, int endY, int angle, int mode, int markerY) {
        // Positions step along the angle by 6 units per segment. The loop only moves forward by
        // stepY, so it ends only for angles with a positive sin. markerY is compared in the same
        // fixed-point units as fixedY.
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
            // In mode 0 the marker replaces the first segment at or past markerY and is drawn only
            // once.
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
     * 45, which selects gaugeHigh. Values of 60 and up use gaugeLow, and values below 30 use
     * gaugeMid.
     */
    public static final void drawGauge(int current, int total) {
        if (killGoal > 0) {
            return;
        }

        // 5898240 is 90 in 16.16 fixed point
        int x = current * (5898240 / total) >> 16;
        // Truncating 5898240 / total can lose the last pixel: a total of 7 gives 842605 * 7 >> 16
        // = 89. A full value is therefore forced to 90. total must not be zero.
        if (current == total) {
            x = 90;
        }

        int[] colors;
        if (x >= 60) {
            colors = gaugeLow;
        } else if (x >= 30) {
            colors = gaugeHigh;
        } else {
            colors = gaugeMid;
        }

        drawBar(19, 117, 90, x, gaugeBackground, colors);
    }

    /**
     * Spans that lie wholly off the 130 by 130 screen are dropped; the others are clipped to
     * 0..130. noiseTable entries are per mille of stepScale. mode decides whether the zigzag
     * starts upward or downward.
     */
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
                int color;
                setColor(color = themeColors[randomRange(0, 3)]);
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
                        drawLine(yA, xA, yB, xB);
                        if (randomRange(0, 4) == 0) {
                            drawLine(yB, xB, yB, xB + 1);
                            xB++;
                        }

                        xA = xB + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        yA = y + amplitude + randomRange(-1, 2);
                        drawLine(yB, xB, yA, xA);
                        if (randomRange(0, 4) == 0) {
                            drawLine(yA, xA, yA, xA + 1);
                            xA++;
                        }
                    }
                } else {
                    while (xA < endX - 5 || xB < endX - 5) {
                        xB = xA + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        int yB = y + amplitude + randomRange(-1, 2);
                        drawLine(yA, xA, yB, xB);
                        if (randomRange(0, 4) == 0) {
                            drawLine(yB, xB, yB, xB + 1);
                            xB++;
                        }

                        xA = xB + stepScale * noiseTable[randomRange(0, 10)] / 1000;
                        yA = y - amplitude + randomRange(-1, 2);
                        drawLine(yB, xB, yA, xA);
                        if (randomRange(0, 4) == 0) {
                            drawLine(yA, xA, yA, xA + 1);
                            xA++;
                        }
                    }
                }
            }

        }
    }

    /**
     * Each level has a 4-byte record in dataBlobA and dataBlobB. Steps 1, 5 and 6 do nothing.
     * Steps 7 and 8 build the sets for the sprites loaded in steps 2 and 3, so they must come
     * after those steps.
     */
    private static void loadResource(int step, int level) throws Exception {
        if (step == 0) {
            openResource("/16");
        } else if (step != 1) {
            if (step == 2) {
                menuSprite = loadSprite(dataBlobA[level * 4 + 2]);
            } else if (step == 3) {
                hudSprite = loadSprite(dataBlobA[level * 4 + 3]);
            } else if (step == 4) {
                dirtyAll = true;
                closeResource();
            } else if (step != 5 && step != 6) {
                if (step == 7) {
                    byte set = dataBlobB[level * 4 + 2];
                    menuSprite.currentSet = set;
                    menuSprite.buildImages(set, 0, -1, -1);
                    menuSprite.finishLoad();
                    cachedTileA = menuSprite.images[set][0];
                } else if (step == 8) {
                    byte set = dataBlobB[level * 4 + 3];
                    hudSprite.currentSet = set;
                    hudSprite.buildImages(set, 0, -1, -1);
                    hudSprite.finishLoad();
                    cachedTileB = hudSprite.images[set][0];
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

    /**
     * The 144 by 144 buffer is made only once and is larger than the 130-pixel view. It is a
     * mutable image, so getGraphics can draw into it. dirtyAll forces a full redraw.
     */
    private static void initOffscreen() {
        if (logoImage2 == null) {
            logoImage2 = Image.createImage(144, BUFFER_SIZE);
        }

        if (backBuffer == null) {
            backBuffer = logoImage2.getGraphics();
        }

        dirtyAll = true;
    }
}
