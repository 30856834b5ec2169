import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game state lives in static fields shared by the menu, input, particle and sound code. The key
 * callbacks on the instance feed the static input masks.
 */
final class GameCanvas extends Canvas implements Runnable {
    static SpriteSheet font;
    public static SpriteSheet[] sprites;
    public static Graphics graphics;
    public static boolean running;
    static int frameCount;
    public static final int[] barColors = { -16711936, -16733696, -16261377, -16759862 };
    public static int[] panelLayout = { 42, 40, 64, 18, 86, 40, 64, 62, 42, 40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64,
            20, 84, 40, 64, 60, 44, 40 };
    public static int[] panelLayoutSmall = { 36, 40, 64, 12, 92, 40, 64, 68 };
    public static boolean started = false;
    public static int introOffset = -41;
    public static int lastValue;
    public static int lives = 5;
    public static int score = 0;
    public static int frameRate = 60;
    public static int screen;
    public static int returnScreen;
    public static int tick;
    public static boolean visible;
    static int menuIndex;
    static int menuCount;
    static int menuOffset;
    public static int stripeWidth;
    static final int[] valueTable;
    static final int[] offsetTable;
    public static int gameMode;
    public static int cameraX;
    public static int cameraY;
    public static int statusValue;
    public static int rowCount;
    public static int columnCount;
    public static boolean loaded;
    static int[] buffer;
    static int bufferPos;
    static int bufferStart;
    static int bufferEnd;
    static boolean bufferReady;
    public static int transitionTimer;
    public static int currentStage;
    public static int unlockedStage;
    private static boolean startPending;
    public static int displayMode;
    public static Actor actor;
    public static int[] highScores;
    public static boolean fromInfoScreen;
    static byte[] saveData;
    static int pressedKeys;
    static int pendingPressed;
    static int liveHeldKeys;
    static int heldKeys;
    static int holdFrames;
    static int releasedKeys;
    static int pendingReleased;
    static int idleFrames;
    static int cheatIndex;
    static boolean cheatEnabled;
    static final int[] cheatSequence;
    static short[] particleX;
    static byte[] particleColor;
    static short[] particleY;
    static byte[] particleSpeedY;
    static byte[] particleSpeedX;
    static boolean particlesReady;
    static int particleCount;
    static boolean particlesEnabled;
    static boolean flashActive;
    static int flashFrame;
    static boolean flashShort;
    static final int[] flashColors;
    public static final int[] particleColors;
    public static int arcWidth;
    public static int arcHeight;
    public static int arcPhaseH;
    public static int arcPhaseV;
    public static int[] arcColors;
    public static int menuTick;
    public static int menuState;
    public static int loadStep;
    private static int savedUnlockedStage;
    private static boolean unlockAll;
    public static int worldPage;
    public static final int[] pageStart;
    public static int selectedStage;
    public static final byte[] stagePositions;
    public static final byte[][] stageNodes;
    private static final byte[][] pathPoints;
    private static int cursorPoint;
    private static int targetPoint;
    private static int cursorPhase;
    private static boolean movingBack;
    private static int scrollY;
    private static Player soundPlayer;
    public static boolean soundEnabled;
    private static int currentTrack;
    private static int trackState;
    private static int midiCount;
    private static byte[] musicData;
    private static byte[] clipData5;
    private static byte[] clipData6;
    private static byte[] clipData7;

    // Advances through the key sequence; returns true once the whole sequence was entered.
    private static boolean checkCheatCode() {
        // A wrong key sends the index back to 0 without testing that same press against the first
        // entry, so the sequence must restart on a later press. Completion clears all input so the
        // final key does not also act in the menu.
        if (isPressed(cheatSequence[cheatIndex])) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                playOnce(-1);
                clearInput();
                cheatEnabled = true;
                return true;
            }
        } else if (anyPressed()) {
            cheatIndex = 0;
        }
        return false;
    }

    /**
     * Key events accumulate in the pending masks between calls. The swap at the end latches them
     * into pressedKeys and releasedKeys and empties the pending masks, so each press is seen by
     * exactly one call's worth of frame logic.
     */
    public static final void updateInput() {
        if (pressedKeys != 0) {
            idleFrames = 0;
        }
        if (releasedKeys != 0) {
            holdFrames = -1;
        }
        // idleFrames is reset and then incremented, so it reads 1 on a frame with a press and
        // counts up after that.
        idleFrames += 1;
        // A change in the held set, or no key held, ends the current hold. holdFrames restarts at
        // -1 and reaches 0 on the first frame a key is held.
        if (heldKeys != liveHeldKeys || heldKeys == 0) {
            // records whether the last hold lasted at most two frames
            if (actor != null && (actor.state == 2 || actor.state == 3) && holdFrames >= 0) {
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
        heldKeys = liveHeldKeys;
        pressedKeys = pendingPressed;
        releasedKeys = pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    protected final void keyPressed(int n) {
        pendingPressed |= GameCanvas.mapKeyToFlag(n);
        int n2 = GameCanvas.mapKeyToFlag(n);
        pendingPressed |= n2;
        // a new direction or the fire key cancels the other directions
        if ((n2 & 0x1010) != 0) {
            pendingPressed &= ~0x2040;
            pendingPressed &= ~0x4004;
            pendingPressed &= ~0x8100;
        }
        if ((n2 & 0x2040) != 0) {
            pendingPressed &= ~0x1010;
            pendingPressed &= ~0x4004;
            pendingPressed &= ~0x8100;
        }
        if ((n2 & 0x4004) != 0) {
            pendingPressed &= ~0x1010;
            pendingPressed &= ~0x2040;
            pendingPressed &= ~0x8100;
        }
        if ((n2 & 0x8100) != 0) {
            pendingPressed &= ~0x1010;
            pendingPressed &= ~0x2040;
            pendingPressed &= ~0x4004;
        }
        if ((n2 & 0x10020) != 0) {
            pendingPressed &= ~0x1010;
            pendingPressed &= ~0x2040;
            pendingPressed &= ~0x8100;
            pendingPressed &= ~0x4004;
        }
        // The filtering above touches only pendingPressed. Held keys are only ORed in, so a
        // direction still down stays in heldKeys alongside a newer one until its own release
        // clears it.
        heldKeys |= pendingPressed;
        liveHeldKeys |= pendingPressed;
    }

    protected final void keyReleased(int n) {
        // A release clears the held bits at once, but releasedKeys reports it only after the next
        // updateInput.
        pendingReleased |= GameCanvas.mapKeyToFlag(n);
        liveHeldKeys &= ~pendingReleased;
        heldKeys &= ~pendingReleased;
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
        liveHeldKeys = 0;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    public static final void drawParticles() {
        if (isGameActive() && displayMode != 1) {
            if (!particlesEnabled) {
                return;
            }
            if (!particlesReady) {
                // Particles start on an 8-pixel column spacing with random heights across 0..130;
                // a roll of 50 gives 50*130/100 = 65. Only 30 entries are filled, so particleCount
                // must not exceed 30.
                for (int n = 0; n < 30; ++n) {
                    particleX[n] = (short) (n * 8);
                    particleY[n] = (short) (GameCanvas.randomRange(0, 100) * 130 / 100);
                    particleSpeedY[n] = (byte) (10 + GameCanvas.randomRange(0, 8));
                    particleSpeedX[n] = (byte) (7 + GameCanvas.randomRange(0, 6));
                    particleColor[n] = (byte) GameCanvas.randomRange(0, 3);
                }
                particlesReady = true;
            }
            GameCanvas.setColor(-1428431909);
            for (int n = 0; n < particleCount; ++n) {
                // On screens 14 and 31 the particles are drawn frozen in place.
                if (screen != 14 && screen != 31) {
                    particleY[n] += particleSpeedY[n];
                    particleX[n] -= particleSpeedX[n];
                    // Positions wrap into 0..130 on both axes.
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
                GameCanvas.setColor(particleColors[particleColor[n]]);
                GameCanvas.drawLine(particleX[n], particleY[n], particleX[n] - 7, particleY[n] + 13);
            }
            // occasionally start a screen flash
            if (GameCanvas.randomRange(0, 500) == 40 && !flashActive) {
                flashActive = true;
                flashFrame = 0;
                flashShort = GameCanvas.randomRange(0, 3) == 0;
            }
            // On screen 14 a started flash waits without advancing. A short flash fills one frame
            // with flashColors[0]. A long one fills frames 0 and 1 with flashColors[0] and [1] and
            // ends on the third call.
            if (flashActive && screen != 14) {
                int n7 = flashFrame++;
                if (flashShort) {
                    GameCanvas.setColor(flashColors[0]);
                    GameCanvas.fillRect(0, 0, 130, 130);
                    flashActive = false;
                    return;
                }
                if (n7 <= 1) {
                    GameCanvas.setColor(flashColors[n7]);
                    GameCanvas.fillRect(0, 0, 130, 130);
                    return;
                }
                flashActive = false;
            }
        }
    }

    public static final void drawArcs(boolean bl2, int n) {
        GameCanvas.setColor(872414976);
        if (n == 0) {
            for (int n2 = 0; n2 < 3; ++n2) {
                // The three arcs are spaced 15 phase steps apart in a 0..179 cycle. Size rises and
                // then falls: phase 30 gives 30*45/90 = 15, and phase 120 gives (180-120)*45/90 =
                // 30. It peaks at 45 at phase 90, where the start angle flips so the half-arc
                // faces the other way; bl2 swaps the two faces.
                int n3 = (arcPhaseH + n2 * 15) % 180;
                int start;
                if (bl2) {
                    if (n3 < 90) {
                        arcWidth = n3 * 45 / 90;
                        start = 270;
                    } else {
                        arcWidth = (180 - n3) * 45 / 90;
                        start = 90;
                    }
                } else if (n3 < 90) {
                    arcWidth = n3 * 45 / 90;
                    start = 90;
                } else {
                    arcWidth = (180 - n3) * 45 / 90;
                    start = 270;
                }
                GameCanvas.setColor(arcColors[n2]);
                // Each arc is drawn twice, one pixel apart, for a two-pixel stroke. The 45-pixel
                // box is centred on (actor.x, actor.y - 17), with 22 as about half its height.
                GameCanvas.drawArc(actor.x - arcWidth / 2 - cameraX, actor.y - 17 - 22 - cameraY, arcWidth, 45, start, 180);
                GameCanvas.drawArc(actor.x - arcWidth / 2 + 1 - cameraX, actor.y - 17 - 22 - cameraY, arcWidth, 45, start, 180);
            }
            // Horizontal arcs advance 3 phase steps per call, vertical ones 4.
            arcPhaseH = (arcPhaseH + 3) % 180;
            return;
        }
        if (n == 1) {
            for (int n2 = 0; n2 < 3; ++n2) {
                int n3 = (arcPhaseV + n2 * 15) % 180;
                int start;
                if (bl2) {
                    if (n3 < 90) {
                        arcHeight = n3 * 45 / 90;
                        start = 180;
                    } else {
                        arcHeight = (180 - n3) * 45 / 90;
                        start = 0;
                    }
                } else if (n3 < 90) {
                    arcHeight = n3 * 45 / 90;
                    start = 0;
                } else {
                    arcHeight = (180 - n3) * 45 / 90;
                    start = 180;
                }
                GameCanvas.setColor(arcColors[n2]);
                GameCanvas.drawArc(actor.x - 22 - cameraX, actor.y - 17 - arcHeight / 2 - cameraY, 45, arcHeight, start, 180);
                GameCanvas.drawArc(actor.x - 22 - cameraX, actor.y - 17 - arcHeight / 2 + 1 - cameraY, 45, arcHeight, start, 180);
            }
            arcPhaseV = (arcPhaseV + 4) % 180;
            return;
        }
        if (n == 888) {
            // A zero cosine would divide by zero below, so that phase is skipped. This mode cycles
            // its phase through 0..44.
            if (arcPhaseV == 0 || arcPhaseV == 180 || GameCanvas.cos(arcPhaseV) == 0) {
                arcPhaseV = (arcPhaseV + 1) % 45;
                return;
            }
            // fixed-point trigonometry, 8 fractional bits
            int n2 = 5632 / GameCanvas.cos(arcPhaseV);
            int n3 = 22 * GameCanvas.sin(arcPhaseV) * GameCanvas.cos(45) / GameCanvas.cos(arcPhaseV) >> 8;
            System.out.println(new StringBuffer().append("r2  ").append(n2).toString());
            System.out.println(new StringBuffer().append("r3  ").append(n3).toString());
            if (bl2) {
                GameCanvas.drawArc(actor.x + n3 - n2 - cameraX, actor.y - 17 + n3 - n2 - cameraY, n2 * 2, n2 * 2, 135 - arcPhaseV, arcPhaseV * 2);
            } else {
                GameCanvas.drawArc(actor.x - n3 - n2 - cameraX, actor.y - 17 - n3 - n2 - cameraY, n2 * 2, n2 * 2, 315 - arcPhaseV, arcPhaseV * 2);
            }
            arcPhaseV = (arcPhaseV + 1) % 45;
        }
    }

    public static final boolean isGameActive() {
        return currentStage == 2 || currentStage == 3;
    }

    private static void tryLoadStringSet(int n) {
        try {
            GameCanvas.loadStringSet(n, false);
        } catch (Exception ignore) {
        }
    }

    private static void runStages(int n) {
        for (int i2 = 0; i2 < 9; ++i2) {
            GameCanvas.handleCell(n, i2);
        }
    }

    /**
     * Pages 11, 12 and 13 load their cells from the resources of pages 9, 11 and 9; other pages
     * use their own. A failing cell is ignored so the remaining cells of the page still load.
     */
    private static void handleCell(int n, int n2) {
        try {
            if (n == 11) {
                GameCanvas.loadResource(n2, n - 2);
            } else if (n == 12) {
                GameCanvas.loadResource(n2, n - 1);
            } else if (n == 13) {
                GameCanvas.loadResource(n2, n - 4);
            } else {
                GameCanvas.loadResource(n2, n);
            }
        } catch (Exception e2) {
        }
    }

    private static void drawStripes(int n, int n2, int n3) {
        // Width is capped at 8 steps of 16 pixels, 128 of the 130-pixel screen. Even rows grow
        // from the left edge and odd rows from the right, so the two halves close in like a
        // shutter.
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

    /**
     * Fills an (n3+1)-by-(n4+2) body and outlines it with the corners left open; the side lines
     * sit one pixel outside the body. With n3 = n4 = 0 this draws a plus-shaped dot.
     */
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

    private static void drawMenu(boolean bl2) {
        if (menuState != 2) {
            GameCanvas.updateViewport(menuTick, 0, true);
            GameCanvas.setClip(0, 0, 130, 130);
            // The toggle keeps the real progress in savedUnlockedStage and restores it when
            // switched off. Setting 9 unlocks all nine stages.
            if (isPressed(0x800) && bl2 && cheatEnabled) {
                unlockAll = !unlockAll;
                if (unlockAll) {
                    savedUnlockedStage = unlockedStage;
                    unlockedStage = 9;
                } else {
                    unlockedStage = savedUnlockedStage;
                }
            }
        }
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, 130, 9);
        GameCanvas.fillRect(0, 72, 130, 60);
        GameCanvas.sprites[29].drawFrame(graphics, 13 + (unlockedStage == 0 ? 0 : tick % 6 >> 1), 65, 50, 0, 0, 0);
        if (bl2) {
            GameCanvas.font.palette = 0;
            GameCanvas.font.drawString(graphics, new StringBuffer().append(GameCanvas.getText(0, 118)).append(" ").append(selectedStage + 1).toString(), 65, 94, 3);
        }
        GameCanvas.font.palette = 1;
        GameCanvas.font.drawString(graphics, GameCanvas.getText(0, 119 + selectedStage), 65, 106, 3);
        // menuState 1 closes the stripes until width 11, then holds them at 12 and moves to
        // loading (2) with loadStep reset. State 3 opens them back to 0 and returns to idle (0).
        // The map view (bl2) covers 86 rows, other views 175.
        if (menuState == 1) {
            GameCanvas.drawStripes(bl2 ? 86 : 175, stripeWidth, 0);
            stripeWidth++;
            if (stripeWidth >= 11) {
                stripeWidth = 12;
                menuState = 2;
                loadStep = 0;
            }
        } else if (menuState == 3) {
            stripeWidth--;
            GameCanvas.drawStripes(bl2 ? 86 : 175, stripeWidth, 0);
            if (stripeWidth <= 0) {
                menuState = 0;
            }
        } else if (menuState == 2 || menuState == 1 && stripeWidth >= 9) {
            GameCanvas.fillRect(0, 0, 130, 86);
            Actor.drawSpinner(65, bl2 ? 35 : 145, 65, bl2 ? 35 : 145, 25, 20, 3 * tick, true);
            GameCanvas.font.palette = 0;
            GameCanvas.font.drawString(graphics, GameCanvas.getText(0, 26), 65, 65 + (bl2 ? 0 : 25), 17);
        }
        if (bl2) {
            // limit is the path point of the highest unlocked stage when that stage lies on this
            // page. A value of -1 or 0 draws the whole path.
            byte limit = -1;
            int n = worldPage - 9;
            byte[] arrby = stageNodes[n];
            byte[] arrby2 = pathPoints[n];
            if (pageStart[n + 1] - 1 >= unlockedStage) {
                limit = arrby[unlockedStage - pageStart[n]];
            }
            int i2 = 0;
            // On the first page the first two path points stay hidden until every stage is
            // unlocked.
            if (unlockedStage != 9 && n == 0) {
                i2 = 2;
            }
            for (; i2 < arrby2.length >> 1 && (limit <= 0 || i2 < limit); ++i2) {
                int n4 = 65 + arrby2[i2 << 1];
                int n5 = 85 + arrby2[(i2 << 1) + 1];
                // The point under the walking cursor is drawn larger and in highlight colours.
                if (cursorPhase != 2 && cursorPoint == i2) {
                    GameCanvas.drawFrame(n4 - 2, n5 - 2, 1, 1, true, 15395562, 15480832);
                    continue;
                }
                GameCanvas.drawFrame(n4 - 1, n5 - 1, 0, 0, true, 13079364, 4196354);
            }
            // The last node entry of a page gets no marker.
            for (int i3 = 0; i3 < arrby.length - 1; ++i3) {
                GameCanvas.sprites[29].drawFrame(graphics, 16, 65 + arrby2[arrby[i3] << 1], 85 + arrby2[(arrby[i3] << 1) + 1], 0, 0, 0);
            }
            if (cursorPhase == 2) {
                GameCanvas.sprites[29].drawAnimFrame(graphics, 0, menuTick % 8, 65 + stagePositions[selectedStage << 1], 89 + stagePositions[(selectedStage << 1) + 1] - 4, 0, 0, 0);
            }
        }
        // menuTick drives the marker animation and the page draw offset, and it advances only
        // while idle.
        if (menuState == 0) {
            ++menuTick;
        }
    }

    private static void computeTarget() {
        // Sums the stage counts of the pages before this one (2, 3, 1, 2, 1 for page indexes 0..4)
        // to get the first stage on the page. For page 11 (index 2) that is 2 + 3 = 5. n3 is then
        // the stage's index within its page and selects its path point.
        int n = 0;
        int n2 = worldPage - 9;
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
        int n3 = selectedStage - n;
        cursorPoint = stageNodes[n2][n3];
        // Moving back from a page's first stage walks toward path point 0.
        if (n3 == 0 && movingBack) {
            targetPoint = 0;
        } else if (movingBack) {
            targetPoint = stageNodes[n2][n3 - 1];
        } else {
            targetPoint = stageNodes[n2][n3 + 1];
        }
    }

    private static void moveCursor(boolean bl2) {
        // Pages cycle through 9..13, and leaving a page starts the stripe transition (menuState
        // 1). Past stage 0 or 8 the selection wraps only when all stages are unlocked; otherwise
        // it is clamped and the transition cancelled.
        if (bl2) {
            selectedStage--;
            if (selectedStage < pageStart[worldPage - 9]) {
                worldPage--;
                if (worldPage < 9) {
                    worldPage = 13;
                }
                menuState = 1;
                if (selectedStage < 0) {
                    if (unlockedStage == 9) {
                        selectedStage = 8;
                        return;
                    }
                    worldPage = 9;
                    selectedStage = 0;
                    menuState = 0;
                }
            }
        } else {
            selectedStage++;
            if (selectedStage >= pageStart[worldPage - 9 + 1]) {
                worldPage++;
                if (worldPage > 13) {
                    worldPage = 9;
                }
                menuState = 1;
                if (selectedStage >= 9) {
                    if (unlockedStage == 9) {
                        selectedStage = 0;
                        return;
                    }
                    worldPage = 13;
                    selectedStage = 8;
                    menuState = 0;
                }
            }
        }
    }

    private static void updateGame() {
        GameCanvas.drawMenu(true);
        if (menuState != 2) {
            GameCanvas.drawDialog(GameCanvas.getText(0, 18), GameCanvas.getText(0, 17));
        }
        // The cursor walks one path point per call toward targetPoint, with cursorPhase 0 meaning
        // walking. Arrival sets phase 1 and moves the selection. If that opened a new page, the
        // walk continues from that page's path start or end, and the next arrival sets 2.
        // Otherwise it goes straight to 2, resting on the stage.
        if (cursorPhase != 2) {
            if (movingBack) {
                --cursorPoint;
            } else {
                ++cursorPoint;
            }
            if (cursorPoint == targetPoint) {
                cursorPhase++;
                if (cursorPhase == 1) {
                    if (movingBack) {
                        GameCanvas.moveCursor(true);
                    } else {
                        GameCanvas.moveCursor(false);
                    }
                    if (menuState == 1) {
                        if (movingBack) {
                            int n = stageNodes[worldPage - 9].length;
                            targetPoint = stageNodes[worldPage - 9][n - 2];
                            cursorPoint = stageNodes[worldPage - 9][n - 1];
                        } else {
                            cursorPoint = 0;
                            targetPoint = stageNodes[worldPage - 9][0];
                        }
                    } else {
                        cursorPhase = 2;
                    }
                }
            }
        }
        // Input is read only between walks and while no transition runs. Moving forward needs the
        // next stage to be unlocked. Moving back from stage 0 needs all stages unlocked.
        if (cursorPhase != 0) {
            if (menuState == 0) {
                if (isPressed(8256)) {
                    if (unlockedStage <= selectedStage) {
                        return;
                    }
                    cursorPhase = 0;
                    movingBack = false;
                    GameCanvas.computeTarget();
                } else if (isPressed(4112)) {
                    if (selectedStage == 0 && unlockedStage != 9) {
                        return;
                    }
                    movingBack = true;
                    cursorPhase = 0;
                    GameCanvas.computeTarget();
                }
                if (isPressed(0x50020)) {
                    currentStage = selectedStage;
                    GameCanvas.setScreen(9);
                    if (startPending) {
                        GameCanvas.startGame();
                    }
                    // The saved flag is cleared and stored at offset 644 of saveData.
                    Actor.savedFlag = false;
                    GameCanvas.writeByte(saveData, 644, Actor.savedFlag ? 1 : 0);
                } else if (isPressed(0x20000)) {
                    GameCanvas.setScreen(2);
                    startPending = false;
                }
            }
            // This runs on every call so the loading steps progress during a transition.
            GameCanvas.updateSequence();
        }
    }

    private static void updateSequence() {
        // Loading is spread over frames. loadStep counts 0..12, so the transition spends 13 calls
        // in state 2. Step 2 loads all nine cells, step 5 loads the string set ignoring failures,
        // and step 8 loads it with failures printed.
        if (menuState == 2) {
            try {
                if (loadStep == 2) {
                    GameCanvas.runStages(worldPage);
                } else if (loadStep == 5) {
                    GameCanvas.tryLoadStringSet(worldPage);
                } else if (loadStep == 8) {
                    GameCanvas.loadStringSet(worldPage, false);
                } else if (loadStep == 8) {
                    GameCanvas.handleCell(worldPage, loadStep);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (loadStep == 12) {
                menuTick = 0;
                menuState = 3;
                loadStep = 0;
            } else {
                loadStep++;
            }
        }
    }

    private static void updateOptions() {
        GameCanvas.setClip(0, 0, 130, 130);
        GameCanvas.drawPanelBorder(0, 0, 130, 130);
        GameCanvas.setClip(0, 10, 130, 100);
        String string = screen == 20 ? GameCanvas.getText(0, 51) : GameCanvas.getText(0, 28);
        GameCanvas.font.palette = screen != 6 ? 0 : 0;
        // The text scrolls up one pixel per call and restarts at y = 100 when drawTextBox returns
        // a negative value.
        if (GameCanvas.font.drawTextBox(graphics, string, 65, scrollY, 17, 120, 0, -1) < 0) {
            scrollY = 100;
        } else {
            scrollY--;
        }
        if (returnScreen == 8) {
            GameCanvas.drawDialog(GameCanvas.getText(0, 20), "");
        } else {
            GameCanvas.drawDialog(GameCanvas.getText(0, 18), screen == 6 ? "" : GameCanvas.getText(0, 17));
        }
        if (isPressed(0x40000) && screen == 20) {
            GameCanvas.setScreen(19);
            fromInfoScreen = true;
            worldPage = 9;
        }
        // Holding either key adds 4 more, for 5 pixels per call.
        if (isHeld(0x10020) || isHeld(0x8100)) {
            scrollY -= 4;
        } else if (isPressed(0x20000)) {
            // Leaving goes to screen 27 only when entered from screen 8 and Platform.isReady()
            // holds. Otherwise it returns to screen 2 with the map reset to page 9.
            if (returnScreen == 8 && Platform.isReady()) {
                GameCanvas.setScreen(27);
                return;
            }
            GameCanvas.setScreen(2);
            worldPage = 9;
        }
    }

    /**
     * Loads chunk 0 (id -1) as music, plus chunks 5, 6 and 7 kept in memory as the clips for ids
     * 5, 6 and 7.
     */
    private static void loadResources() {
        try {
            GameCanvas.openResource("/19");
            GameCanvas.loadTrack(-1);
            clipData5 = GameCanvas.readChunk(5);
            clipData6 = GameCanvas.readChunk(6);
            clipData7 = GameCanvas.readChunk(7);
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
            // musicData.
            if ((arrby = GameCanvas.readChunk(GameCanvas.mapSoundId(n))) == null) {
                return;
            }
            musicData = null;
            musicData = arrby;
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
        // 400 is Player.STARTED, so a track already playing is not restarted. Only ids 0, 1, 2, 3,
        // 6 and 8 are remembered, so other ids always restart.
        if (n == currentTrack && soundPlayer != null && soundPlayer.getState() == 400) {
            return;
        }
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8: {
                currentTrack = n;
                break;
            }
        }
        // Only one Player is kept; the previous one is released before the next is built.
        GameCanvas.stopSound();
        try {
            InputStream inputStream;
            byte[] arrby = musicData;
            switch (n) {
                case 5: {
                    arrby = clipData5;
                    break;
                }
                case 6: {
                    arrby = clipData6;
                    break;
                }
                case 7: {
                    arrby = clipData7;
                    break;
                }
            }
            inputStream = new ByteArrayInputStream(arrby);
            inputStream.reset();
            // Ids below midiCount are fed as MIDI, the rest as WAV.
            if (n < midiCount) {
                soundPlayer = Manager.createPlayer(inputStream, "audio/midi");
            } else {
                soundPlayer = Manager.createPlayer(inputStream, "audio/x-wav");
            }
            soundPlayer.realize();
            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (soundPlayer == null) {
            return;
        }
        try {
            // n2 is the MMAPI loop count: 1 plays once, -1 loops until stopped.
            soundPlayer.setLoopCount(n2);
            soundPlayer.start();
            trackState = -1;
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
            if (soundPlayer == null) {
                return;
            }
            // Release follows the Player states: STARTED (400) stops, PREFETCHED (300)
            // deallocates, then close. Any exception leaves soundPlayer set.
            if (soundPlayer.getState() == 400) {
                soundPlayer.stop();
            }
            if (soundPlayer.getState() == 300) {
                soundPlayer.deallocate();
            }
            soundPlayer.close();
            soundPlayer = null;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Maps a sound id to its chunk in "/19"; unknown ids give -1.
     */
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
        // Music for the current stage loops until stopped.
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
        // Phase two inserts s2 in order, shifting each later index by s2.length() times the number
        // of inserts already made. Replacing "ab" with "Q" in "xabyab": the deletions record {1,
        // 2, -1} and leave "xy". Inserting at 1 gives "xQy", then the second index becomes 2 + 1*1
        // = 3, giving "xQyQ".
        while (arrn[n] != -1) {
            stringBuffer.insert(arrn[n++], s2).toString();
            if (arrn[n] == -1) continue;
            arrn[n] += s2.length() * n;
        }
        // With no occurrence the original string object is returned.
        if (arrn[0] != -1) {
            return stringBuffer.toString();
        }
        return s;
    }
}
