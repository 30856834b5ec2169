import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {

	static SpriteSheet font;
	public static SpriteSheet[] sprites;
	private static Image bannerImage;
	private static Image arrowImage;

	public static Graphics graphics;
	public static boolean isActive;

	static int frameCounter2;
	public static final int[] palette = {-16711936, -16733696, -16261377, -16759862};

	public static int[] introScript = { 0x2A, 0x28, 0x40, 0x12, 0x56, 0x28, 0x40, 0x3E, 0x2A, 0x28, 0x2B, 0x28, 0x40, 0x13, 0x55, 0x28, 0x40, 0x3D, 0x2B, 0x28, 0x2C, 0x28, 0x40, 0x14, 0x54, 0x28, 0x40, 0x3C, 0x2C, 0x28 };

	public static int[] iconCoords = { 0x24, 0x28, 0x40, 0x0C, 0x5C, 0x28, 0x40, 0x44 };

	public static boolean hudVisible = false;
	public static int gameCounter;
	public static int levelIndex2;
	public static int menuSelection2;
	public static int animFrame;
	public static boolean censored;
	public static boolean focusLost;
	static int transitionFrame;
	static int baseX;
	static int baseY;
	public static int levelIndex;
	static final int[] angleTable;
	static final int[] arcOffsets;
	public static int coinTotal;
	public static int camX;
	public static int camY;
	public static int targetCamX;
	public static int targetCamY;
	public static int camSpeedX;
	public static int camSpeedY;
	public static int minCamX;
	public static int maxCamX;
	public static int minCamY;
	public static int maxCamY;
	public static int followSpeed;
	public static int cameraMode;
	public static int followState;
	public static int prevFollowState;
	public static boolean camLocked;
	public static int[] cameraBounds;
	public static boolean forceScroll;
	public static boolean cameraClamped;
	public static boolean clampLeft;
	public static boolean clampRight;
	public static boolean clampTop;
	public static boolean clampBottom;
	public static boolean cameraFrozen;
	public static boolean snapToBounds;
	public static int scriptType;
	public static boolean scriptRefresh;
	public static int cameraScript;
	public static boolean scriptHorizontal;
	public static int anchorY;
	public static int verticalEdge;
	public static int scrollMode;
	public static final int[] scrollParams;
	public static Actor currentActor;
	static int cameraHoldTimer;
	static int cameraPauseTimer;
	static final int[] doorOffsets;
	public static int currentMode;
	public static boolean bonusFlag;
	private static int spawnDelay;
	public static int killCount;
	public static int killGoal;
	public static boolean introDone;

	public static String loadingText;
	public static String helpText;

	public static int startX;
	public static int startY;

	public static int bestScore;
	public static int bestTime;
	public static int lastTime;
	public static int bonusTimer;
	public static int gameState;

	public static Actor player;
	public static int bonusIcon;

	private static String[][] textTable;
	private static int dataCursor;
	public static int difficulty2;
	public static boolean transitionActive;

	static byte[] saveData;

	public static int scrollTick;
	public static int subState;
	public static int subIndex;
	public static int levelIdx;
	public static int cursorIndex;

	private static int delayTicks;
	private static int lastPlayed;
	private static int pendingFrames;

	public static final void setScreen(int screen) {
		if (screen == 9) {
			stopSound();
			spawnDelay = currentMode == 0 ? 0 : randomRange(0, 7);
			pendingFrames = 0;
		} else if (screen == 12) {
			stopSound();
			playOnce(6);
		} else if (screen == 15) {
			stopSound();
			playOnce(7);
			killGoal = 1;
			killCount = 65;
		} else if (screen == 8 && levelIndex2 == 9) {
			pendingFrames = 0;
			playCurrent();
		}
		if (screen == 20) {
			cursorIndex = 0;
			scrollTick = 0;
			delayTicks = 105;
			levelIdx = 10;
			levelIndex = 12;
		}
		if (screen == 19 || screen == 20) {
			dataCursor = 0;
			subState = 2;
			subIndex = 0;
			levelIndex = 12;
			applyScrollDampingSetup();
		}
		if (screen == 6) {
			delayTicks = 100;
			String s = getText(0, 28);
			loadTrack(8);
			playOnce(8);
			String ver;
			if ((ver = ((MIDlet) GloftSOFD.midlet).getAppProperty("MIDlet-Version")) == null)
				ver = "0.0.0";
			int idx;
			if ((idx = s.indexOf("X.X.X")) != -1)
				textTable[0][28] = new StringBuffer().append(s.substring(0, idx)).append(" ").append(ver).append(s.substring(idx + 5)).toString();
			subState = 0;
		}
		if (screen == 2) {
			difficulty2 = 0;
			if (readShort(saveData, 16) == 0)
				dataCursor = 0;
			else {
				dataCursor = 2;
				difficulty2 = 1;
			}
			// Music keeps playing when coming from these screens.
			switch (levelIndex2) {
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
			loadTrack(-1);
			playOnce(0);
		}
		// The arrow image is held only while screen 2 is current. If loading fails, the trace is
		// printed and arrowImage stays null.
		if (levelIndex2 == 2 && screen != 2)
			arrowImage = null;
		else if (screen == 2 && levelIndex2 != 2)
			try {
				if (arrowImage == null)
					arrowImage = Image.createImage("/new.png");
			} catch (Exception exception) {
				Exception error = exception;
				error.printStackTrace();
			}
		if (screen == 14)
			dataCursor = 1;
		if (screen == 14 || screen == 7)
			stopSound();
		if (screen == 9)
			bannerImage = null;
		// bonusFlag is recomputed on every screen change, never carried over.
		bonusFlag = false;
		if (screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32)
			bonusFlag = true;
		if (screen == 8 && (levelIndex2 == 14 || levelIndex2 == 12))
			playCurrent();
		animFrame = 0;
		menuSelection2 = levelIndex2;
		// Every check above reads levelIndex2 as the screen being left, so this overwrite must
		// stay after them; the old screen moves into menuSelection2 first.
		levelIndex2 = screen;
		clearInput();
	}

	public final void run() {
		// Screen 11 ends the loop, and the MIDlet is then destroyed.
		while (levelIndex2 != 11) {
			System.currentTimeMillis();
			if (!focusLost) {
				// Plays the pending sound only when pendingFrames counts down to exactly zero,
				// then leaves it at -1, so the loop body runs at most once per tick. Counting is
				// suspended on screens 9 and 14, on screen 8 until introDone, and on screen 5 when
				// it was entered from 14.
				if ((levelIndex2 != 14 && levelIndex2 != 8 && levelIndex2 != 9 || levelIndex2 == 8 && introDone)
						&& (levelIndex2 != 5 || menuSelection2 != 14) && pendingFrames > 0)
					while (--pendingFrames == 0)
						playSound(lastPlayed, -1);
				// isActive is cleared before repaint and the thread then spins in 10 ms sleeps
				// until it is set again, so at most one frame is in flight.
				isActive = false;
				repaint();
				// wait until the frame has been painted
				while (!isActive)
					try {
						Thread.sleep(10L);
					} catch (Exception ignored) {
					}
			}
		}
		GloftSOFD.midlet.destroyApp(true);
	}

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

	static final void tickMenu() {
		if (loadingText != null) {
			drawDialog(0);
			transitionFrame++;
			return;
		}
		closeMenu();
	}

	static final void drawTransition(int index, boolean advance, int extra) {
		int cx = baseX - camX + 0;
		int cy = baseY - camY + 0;
		if (advance || !introDone)
			transitionFrame++;
		if (transitionFrame <= 8) {
			int step;
			// This is 8.8 fixed point: a = cy * transitionFrame / 8. With cy = 80 and frame 4,
			// step = 2560 and a = 40, so the bars reach cy at frame 8.
			int a = (step = (cy << 8) / 8) * transitionFrame >> 8;
			setColor(angleTable[index]);
			fillRect(cx - 10, cy - a, 20, a);
			setColor(arcOffsets[index]);
			fillRect(cx - 10 - 12, cy - a, 12, a);
			fillRect(cx + 10, cy - a, 12, a);
			return;
		}
		if (transitionFrame <= 32 + extra) {
			int phase;
			int wave;
			// The wave runs 0,1,2,3,3,2,1,0 over each 8 frames. shrink = 10*wave/24 px after the
			// >>8, so wave 3 gives shrink 1 and sideShrink 0.
			if ((wave = (phase = transitionFrame - 8 - extra - 1) % 8) > 3)
				wave = 7 - wave;
			int shrink;
			shrink = 2560 * wave / 24 >> 8;
			int sideShrink;
			sideShrink = 1536 * wave / 24 >> 8;
			setColor(angleTable[index]);
			fillRect(cx - 10 + shrink, 0, (10 - shrink) * 2, cy);
			setColor(arcOffsets[index]);
			fillRect(cx - 10 - (6 - sideShrink) * 2 + shrink, 0, (6 - sideShrink) * 2, cy);
			fillRect(cx + 10 - shrink, 0, (6 - sideShrink) * 2, cy);
			return;
		}
		if (transitionFrame <= 56 + extra * 2) {
			int t = transitionFrame - 32 - 1 - extra * 2;
			int shrink;
			// Over 24 frames the centre bar narrows by up to 10 px on each side (t = 24 gives
			// 2560/24*24 >> 8 = 10) and the side bars by up to 6 px, which closes them.
			shrink = 2560 * t / 24 >> 8;
			int sideShrink;
			sideShrink = 1536 * t / 24 >> 8;
			setColor(angleTable[index]);
			fillRect(cx - 10 + shrink, 0, (10 - shrink) * 2, cy);
			setColor(arcOffsets[index]);
			fillRect(cx - 10 - (6 - sideShrink) * 2 + shrink, 0, (6 - sideShrink) * 2, cy);
			fillRect(cx + 10 - shrink, 0, (6 - sideShrink) * 2, cy);
			return;
		}
		if (transitionFrame <= 64 + extra * 2) {
			// The final thin line shortens by cy/8 per frame and vanishes after 8 frames.
			int drop = (transitionFrame - 56 - extra * 2) * ((cy << 8) / 8) >> 8;
			setColor(angleTable[index]);
			fillRect(cx - 1, 0, 2, cy - drop);
			return;
		}
		// Once all phases are done this runs on every call, because transitionFrame only grows.
		playCurrent();
		if (advance) {
			if (loadingText != null) {
				introDone = false;
				openMenu(14);
				return;
			}
			closeMenu();
		} else
			transitionActive = false;
	}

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

	public static final void drawDialog(int index) {
		int step;
		// For the first 8 frames the panel grows from the centre (65,65), 16 px wider and 2 px
		// taller per frame; the text appears after that.
		if ((step = transitionFrame - index) <= 8) {
			int pad1 = 0, pad2 = 0, pad3 = 0;
			drawPanel(65 - 8 * step, 65 - 8 * step, 8 * step * 2, 2 * step);
		} else {
			drawPanel(0, 0, 130, 37);
			sprites[29].drawSprite(graphics, 8, 0, 0, 0, 0, 0);
			sprites[29].drawSprite(graphics, 8, 130, 0, 1, 0, 0);
			sprites[29].drawSprite(graphics, 9, 15, 0, 0, 0, 0);
			sprites[29].drawSprite(graphics, 9, 115, 0, 1, 0, 0);
			font.textCensored = 0;
			font.drawWrappedText(graphics, loadingText, 15, 6, 20, 103, lastTime, 2);
			sprites[29].drawAnimFrame(graphics, 5, animFrame % 6 >> 1, 122, 30, 0, 0, 0);
			if (isPressed(0x50020) || isPressed(0x8100)) {
				// Each press advances the text by 2 ticks; once bonusTimer is 2 or less, the
				// dialog closes instead.
				if (bonusTimer > 2) {
					bonusTimer -= 2;
					lastTime += 2;
				} else {
					loadingText = null;
					clearInput();
				}
			}
		}
		drawCommandBar("", getText(0, 17));
	}

	public static final void drawLoading() {
		int value = coinTotal;
		setClipRegion(0, 0, 130, 130);
		int x2 = 0;
		int y2 = 0;
		if (value <= 4) {
			// Frames 0 to 4 move the panel from (startX, startY) toward (65, 18). With startX 5
			// and value 4: x = 53, half-width 52, half-height 12.
			int x = startX + ((65 - startX) * value) / 5;
			int y = startY + ((18 - startY) * value) / 5;
			int rs = 13 * value;
			int rt = 3 * value;
			drawPanel(x - rs, y - rt, rs * 2, rt * 2);
		} else {
			// A bestScore of -1 means none. Only values up to 2 show the extra sprite and narrow
			// the text column to 25.
			boolean hasBest = bestScore != -1 && bestScore <= 2;
			drawPanel(0, 0, 130, 37);
			sprites[29].drawSprite(graphics, 9, 0, 0, 0, 0, 0);
			sprites[29].drawSprite(graphics, 8, 130, 3, 1, 0, 0);
			sprites[29].drawSprite(graphics, 9, 130, 0, 1, 0, 0);
			if (bestTime == 0) {
				if (hasBest)
					sprites[-1].drawSprite(graphics, bestScore, 3, 4, 0, 0, 0);
				font.drawText(graphics, helpText, hasBest ? 55 : 5, 6, 20);
				font.textCensored = 0;
				font.drawWrappedText(graphics, loadingText, hasBest ? 55 : 5, 16, 20, hasBest ? 25 : 103, lastTime, 2);
			} else {
				if (hasBest)
					sprites[-1].drawSprite(graphics, bestScore, 127, 4, 1, 0, 0);
				font.drawText(graphics, helpText, 5, 6, 20);
				font.textCensored = 0;
				font.drawWrappedText(graphics, loadingText, 5, 16, 20, hasBest ? 25 : 103, lastTime, 2);
			}
			sprites[29].drawAnimFrame(graphics, 5, animFrame % 6 >> 1, bestTime == 0 ? 120 : 80, 30, 0, 0, 0);
		}
		coinTotal++;
		// The press-to-skip is ignored on screen 14.
		if (levelIndex2 != 14 && (isPressed(0x50020) || isPressed(0x8100))) {
			if (bonusTimer > 2) {
				bonusTimer -= 2;
				lastTime += 2;
			} else {
				loadingText = null;
				closeMenu();
				clearInput();
			}
		}
	}

	public static final void drawCircleWipe(int frameIndex, int x, int y, int step) {
		// A negative levelIndex marks the wipe as idle. It is set to -1 below after the completion
		// step, so that step runs once.
		if (levelIndex < 0)
			return;
		if (levelIndex <= 240) {
			levelIndex += step;
			int radius = 240 - levelIndex;
			// fading alpha in the top byte
			int c = 0xEE00 - 54 * levelIndex << 16 & 0xFF000000;
			int fadeColor2 = c;
			int fadeColor3 = c;
			setColor(c);
			int left;
			int top;
			left = x - radius;
			top = y - radius;
			int width = 0 + 2 * radius;
			int height = 0 + 2 * radius;
			if (frameIndex >= 0 && frameIndex <= 2)
				fillArc(left, top, width, height, 0, 360);
			int sparkRadius;
			sparkRadius = radius >> 2;
			if (frameIndex == 4 || frameIndex == 1)
				setColor(0x59C0FF);
			else
				setColor(0xFFDC42);
			setClip(0, 0, 130, 130);
			// 20 rays, one every 18 degrees starting at 9, each 2 degrees wide. Their length is a
			// quarter of the radius plus a random extra of up to half of that.
			for (int ray = 0; ray < 20; ray++) {
				int r = sparkRadius + randomRange(0, sparkRadius >> 1);
				int start = 9 + (360 * ray) / 20;
				fillArc(x - r, y - r, r * 2, r * 2, start, 2);
			}
			setClip(0, 0, 130, 130);
			return;
		}
		if (frameIndex == 3) {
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
			if (gameState != 14)
				closeMenu();
		} else if (frameIndex == 4) {
			Actor.spawnMode = 1;
			Actor.spawnLayer = 2;
			if (Actor.isValidType(Actor.typeTable[Actor.indexTable[Actor.stageIndex]])) {
				player.setState(22);
				if (Actor.guards == null)
					Actor.guards = new Actor[2];
				// The previous guard moves to slot 1 with lifeTimer 1000 before slot 0 is
				// overwritten, so at most two guards are tracked.
				if (Actor.guards[0] != null) {
					Actor.guards[1] = Actor.guards[0];
					if (Actor.guards[1].kind == 8 || Actor.guards[1].kind == 9 || Actor.guards[1].kind == 10)
						Actor.guards[1].setMode(10);
					Actor.guards[1].lifeTimer = 1000;
				}
				Actor.guards[0] = player.spawn(39, 17, 7, !player.facingLeft ? 10 : -10, -30, 302, false);
				Actor.guards[0].flags |= 0x10;
				Actor.guards[0].velX = !Actor.guards[0].facingLeft ? 1024 : -1024;
				Actor.guards[0].syncPosition();
			}
			closeMenu();
		}
		levelIndex = -1;
	}

	public static final void drawBurst(int frameIndex, int x, int y) {
		// The radius shrinks linearly with Actor.progress: 0 gives 60, 225 gives 30 and 450 gives
		// 0.
		int r = (60 * (450 - Actor.progress)) / 450;
		int r2 = 0;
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
		// Leaves the camera alone while a script runs in a mode whose doorOffsets entry is 2.
		// Otherwise it zeroes all state and snaps through mode bit 1.
		if (cameraScript != -1 && doorOffsets[currentMode] == 2)
			return;
		camY = 0;
		camX = 0;
		targetCamY = 0;
		targetCamX = 0;
		camSpeedY = 0;
		camSpeedX = 0;
		camLocked = false;
		followSpeed = 0;
		updateCamera(1);
	}

	public static final void updateCamera(int mode) {
		int pending = 0;
		if (hasPendingTiles())
			pending = 1;

		// Nothing moves without a player. Because this returns early, cameraBounds keeps its last
		// value.
		if (player == null)
			return;
		cameraClamped = false;
		clampLeft = false;
		clampRight = false;
		clampBottom = false;
		clampTop = false;
		if (cameraScript == -1 && pending == 0 && currentActor != null) {
			// currentActor.bounds holds left, top, right and bottom. The view is 130x130, so each
			// side is compared against camX/camY or camX/camY + 130.
			if (camX + 130 > currentActor.bounds[2]) {
				clampRight = true;
				cameraClamped = true;
			}
			if (camX < currentActor.bounds[0]) {
				clampLeft = true;
				cameraClamped = true;
			}
			if (camY + 130 > currentActor.bounds[3]) {
				clampBottom = true;
				cameraClamped = true;
			}
			if (camY < currentActor.bounds[1]) {
				clampTop = true;
				cameraClamped = true;
			}
		}
		if (cameraClamped) {
			if (snapToBounds) {
				targetCamY = player.posY - 90;
				if (!clampTop && !clampBottom) {
					if (player.velX >= 0 && (player.velX != 0 || !player.facingLeft))
						targetCamX = minCamX;
					else
						targetCamX = maxCamX - 130;
				} else if (clampTop)
					targetCamY = minCamY;
				else
					targetCamY = maxCamY - 130;
				cameraFrozen = true;
			} else if (cameraHoldTimer == 0)
				targetCamY = player.posY - 90;
			// The vertical dead zone runs from anchorY to anchorY + 40. With targetCamY 100,
			// anchorY is 150, and the camera retargets only when the player's top reaches 150 or
			// below, or posY reaches 190 or more.
			anchorY = targetCamY + 50;
			if (clampLeft || clampRight)
				camX = targetCamX;
			if (clampTop || clampBottom)
				camY = targetCamY;
			if (cameraHoldTimer <= 0 && cameraPauseTimer <= 0)
				updateScrollLimits();
		} else
			cameraFrozen = false;
		if (!camLocked && pending == 0) {
			int pad1 = 0;
			boolean holdX = false;
			boolean holdY = false;
			int pad2 = 0;
			if (cameraFrozen) {
				holdX = true;
				holdY = true;
			}
			if (cameraScript != -1) {
				if (scriptType == 0 || scriptType == 3 || scriptType >= 4 && scriptHorizontal)
					holdX = true;
				if (currentMode != 3)
					holdY = true;
				if (scriptType >= 4 && scriptHorizontal)
					holdY = false;
			}
			if (currentMode == 9) {
				if (cameraScript != -1 && scriptType >= 4 && scriptHorizontal) {
					holdX = true;
					holdY = false;
				}
				if (cameraScript != -1 && scriptType >= 4 && (!scriptHorizontal || scriptRefresh)) {
					holdX = true;
					holdY = true;
					scriptRefresh = false;
				}
			}
			if (!holdX) {
				// Facing left puts the player 86 px from the view's left edge, otherwise 43 px,
				// leaving more room ahead of the facing direction.
				targetCamX = player.facingLeft ? player.posX - 86 : player.posX - 43;
				prevFollowState = followState;
				followState = 0;
				if (!player.carried && Actor.pendingMenu == null)
					if (Math.abs(targetCamX - camX) <= 0)
						if (prevFollowState != 2)
							followState = 1;
						else
							followState = 2;
					else
						followState = 2;
			}
			if (!holdY) {
				verticalEdge = -1;
				player.updatePhysics();
				if (player.bounds[1] <= anchorY)
					verticalEdge = 0;
				if (player.posY >= anchorY + 40)
					verticalEdge = 1;
				if ((player.velY < 0 || player.isBlocked(true) || Actor.pendingMenu != null || player.stuck) && verticalEdge == 0 ||
						(player.velY > 0 || player.isBlocked(false) || Actor.pendingMenu != null || player.stuck) && verticalEdge == 1) {
					if (verticalEdge == 0)
						anchorY = player.bounds[1];
					else
						anchorY = player.bounds[3] - 40;
					targetCamY = anchorY - 50;
				}
			}
			followSpeed = 12;
			// Mode bit 1 places the camera directly. Bit 4 further down keeps horizontal scrolling
			// active while the player stands still.
			if ((mode & 1) != 0 && (cameraScript == -1 || doorOffsets[currentMode] != 2)) {
				targetCamX = player.facingLeft ? player.posX - 86 : player.posX - 43;
				if (targetCamX < 0)
					targetCamX = 0;
				if (doorOffsets[currentMode] == 3 && currentMode != 9)
					targetCamY = 0;
				else
					targetCamY = player.posY - 90;
				// bonusIcon serves as the lower limit for the view's bottom edge. The clamp to 0
				// comes after it, so a limit under 130 yields 0.
				if (targetCamY + 130 > bonusIcon)
					targetCamY = bonusIcon - 130;
				if (targetCamY < 0)
					targetCamY = 0;
				// scrollMode 0 jumps straight to the target; any other value eases toward it
				// through computeScrollStep.
				if (scrollMode == 0) {
					camY = targetCamY;
					camX = targetCamX;
					camSpeedX = 0;
					camSpeedY = 0;
				} else {
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, followSpeed, 2);
					camSpeedY = computeScrollStep(camSpeedY, targetCamY - camY, 32, 2);
				}
				anchorY = targetCamY + 50;
			} else {
				if (Actor.aimFlag && cameraMode != 1 && cameraScript == -1) {
					if (Actor.aimStep == 1) {
						int aimX;
						if (Math.abs((aimX = player.facingLeft ? player.posX - 86 : player.posX - 43) - camX) < 21) {
							if (targetCamX != aimX) {
								targetCamX = aimX;
								Actor.aimDir = 0;
							} else {
								Actor.aimStep++;
								Actor.aimFlag = false;
							}
						} else if (Math.abs(camX - player.posX + 65) > 2) {
							targetCamX = player.posX - 65;
							Actor.aimDir = 1;
						} else {
							Actor.aimStep++;
							Actor.aimFlag = false;
						}
					} else if (Actor.aimStep == 3) {
						int aimX = player.facingLeft ? player.posX - 86 : player.posX - 43;
						if (Math.abs(camX - aimX) > 2) {
							targetCamX = aimX;
							Actor.aimDir = 2;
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
				if (player.velX == 0 && (mode & 4) == 0 && Actor.pendingMenu == null && !player.stuck && cameraScript == -1 && !forceScroll && !Actor.aimFlag)
					camSpeedX = 0;
				else if (Actor.aimFlag && cameraScript == -1)
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, scrollParams[Actor.aimDir], scrollParams[Actor.aimDir + 3]);
				else if (followState == 2)
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, 12, 2);
				else
					camSpeedX = computeScrollStep(camSpeedX, targetCamX - camX, followSpeed, 2);

				if (followState == 1 || (followState == 0 && prevFollowState == 1))
					camSpeedX = 0;
				camSpeedY = computeScrollStep(camSpeedY, targetCamY - camY, 32, 2);
				if (cameraScript != -1 && scriptType == 1)
					camSpeedY = computeScrollStep(camSpeedY, targetCamY - camY, 40, 15);
				// Freezing or shaking stops only horizontal motion; vertical speed is still
				// applied.
				if (!cameraFrozen && !Actor.shaking)
					camX += camSpeedX;
				camY += camSpeedY;
				if (cameraScript != -1 && scriptType >= 4)
					if (scriptHorizontal)
						camX = targetCamX;
					else
						camY = targetCamY;
			}
		}
		// This overrides everything above and centres the player in the 130x130 view.
		if (Actor.isFrozen && Actor.snapCamera2) {
			camX = player.posX - 65;
			camY = player.posY - 65;
		}
		// While tiles are pending, clamping and updateBounds are skipped for this frame.
		if (pending != 0) {
			applyScrollDamping();
			return;
		}
		// Clamping is deferred while either hold timer runs. Every other path recomputes limits
		// and forces scrollMode back to 0.
		if ((mode & 1) != 0 && scrollMode != 1 && !snapToBounds) {
			if (cameraPauseTimer <= 0 && cameraHoldTimer <= 0 && currentActor != null)
				clampScroll();
		} else {
			updateScrollLimits();
			scrollMode = 0;
		}
		updateBounds();
	}

	public static final void updateBounds() {
		cameraBounds[0] = camX;
		cameraBounds[1] = camY;
		cameraBounds[2] = camX + 130;
		cameraBounds[3] = camY + 130;
	}
}
