import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
	static SpriteSheet font;

	public static SpriteSheet[] sprites;

	private static Image bannerImage;

	public static Graphics graphics;

	public static boolean running;

	static int menuState;

	public static final int[] palette = { -16711936, -16733696, -16261377,
			-16759862 };

	public static int[] introScript = { 42, 40, 64, 18, 86, 40, 64, 62, 42,
			40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64, 20, 84, 40,
			64, 60, 44, 40 };

	public static int[] iconCoords = { 36, 40, 64, 12, 92, 40, 64, 68 };

	public static boolean hudVisible = false;

	public static int keysDown = -41;

	public static int maxTime = 60;

	public static int heightLimit = 60;

	public static int killCount2 = 0;

	public static int limitTime = 60;

	public static int frameRate = 60;

	public static int powerUpgrades = 0;

	public static int levelIndex2;

	public static int menuSelection2;

	public static int animFrame;

	public static boolean censored;

	public static boolean debugFlag;

	static int currentIndex;

	public static int lastAction;

	static final int[] exitCode;

	public static int camX;

	public static int ammoCount;

	public static int magnitudeX;

	public static int magnitudeY;

	public static int bonusCount;

	public static int maxX;

	public static int minY;

	public static int bottomBound;

	public static int hintIndex;

	public static int currentStageId;

	public static int lastScore;

	public static int itemCount;

	public static boolean camLocked;

	public static boolean cameraClamped;

	public static boolean isActive;

	public static boolean inTransition;

	public static int lastTouch;

	public static int cameraMode;

	public static int currentActorType;

	public static boolean bossMode;

	public static int magnitude;

	public static int memo;

	public static int exitCode2;

	public static Actor currentActor;

	public static Actor previousScene;

	static int[] lookupTable;

	static int currentFile;

	static int pickCursor;

	static int frameCount;

	private static boolean hasSave;

	private static boolean compactLayout;

	private static Image logoImage;

	private static SpriteSheet currentSheet;

	static boolean gameOver;

	public static int dialogId;

	static final int[] stageTypes;

	public static int currentMode;

	public static int spawnTimer;

	public static boolean bossFlag;

	public static int killCount;

	public static int killGoal;

	public static Actor player;

	public static Actor helper1;

	public static Actor helper2;

	public static Actor companionActor;

	public static int maxEffects;

	public static int maxBullets;

	public static Actor[] actors;

	public static int actorCount;

	public static Actor[] paintList;

	public static int paintCount;

	public static Actor[] updateList;

	public static int updateCount;

	public static Actor[] cineActors;

	public static int cineActorCount;

	public static int fadeSpeed;

	public static int bonusIcon;

	private static byte[] saveBytes;

	public static int difficulty;

	private static byte[][] comboTables;

	static byte[] saveData;

	static boolean cameraLocked;

	public static int levelIdx;

	public static int cursorIndex;

	public static boolean audioAvailable;

	public static final void clampScroll() {
		// 130 is the view size. Each bound applies only when it is positive. If both sides are
		// violated, the lower or left bound wins because of the else.
		if (bonusCount > 0 && camX < bonusCount) {
			camX = bonusCount;
		} else if (maxX > 0 && camX > maxX - 130) {
			camX = maxX - 130;
		}

		if (minY > 0 && ammoCount < minY) {
			ammoCount = minY;
		} else {
			if (bottomBound > 0 && ammoCount > bottomBound - 130) {
				ammoCount = bottomBound - 130;
			}
		}
	}

	public static final void updateCamera() {
		clampScroll();

		applyScrollDamping();

		// snap to the left or right bound while the player moves towards it
		if (player.posX - 43 <= bonusCount && player.velocityX > 0
				&& cameraMode == -1 && pickCursor <= 0) {
			camX = bonusCount;
			return;
		}
		if (player.posX + 43 > maxX && player.velocityX < 0
				&& cameraMode == -1 && pickCursor <= 0) {
			camX = maxX - 130;
		}
	}

	private static void applyScrollDamping() {
		int i1;
		if (frameCount > 0) {
			// The offset is ceil(frameCount/2), and its sign flips with parity. Starting at 6 the
			// steps are +3, -3, +2, -2, +1, -1, which nets to zero.
			i1 = frameCount / 2 + frameCount % 2;
			if ((frameCount & 1) != 0)
				i1 = -i1;
			camX += i1;
			frameCount--;
		}
		if (pickCursor > 0) {
			i1 = pickCursor / 2;
			// Each vertical shake step is capped at 10 before the parity term is added.
			if (i1 > 10)
				i1 = 10;
			i1 += frameCount % 2;
			if ((pickCursor & 1) != 0)
				i1 = -i1;
			ammoCount += i1;
			pickCursor--;
		}
		// The shake is clamped after it is applied, so it never moves the view outside
		// 0..fadeSpeed-130 horizontally or 0..bonusIcon-130 vertically.
		if (camX < 0)
			camX = 0;
		else if (camX > fadeSpeed - 130)
			camX = fadeSpeed - 130;

		if (ammoCount < 0)
			ammoCount = 0;
		else if (ammoCount > bonusIcon - 130)
			ammoCount = bonusIcon - 130;
	}

	/**
	 * The step heads toward base±step but never overshoots it, and it is capped at ±limit. With
	 * base 0, speed 20, step 4 and limit 8: target 4, half speed 10, result 4. With speed 40 and
	 * step 30: half speed 20, result capped to 8.
	 */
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
		// isActive is cleared even when the scene does not change, so it is true only right after
		// a real switch. tickObjects relies on that to stop early.
		isActive = false;
		if (currentActor == actor)
			return;
		killGoal = 65;
		killCount = 0;
		// The old scene is kept before it is replaced, and enter() runs only after every field is
		// set for the new scene.
		previousScene = currentActor;
		currentActor = actor;
		isActive = true;
		cameraLocked = currentActor.sceneType == 4;

		memo = 1;
		actor.enter();
	}

	static final void flushSaveBytes() {
		for (; currentFile > 0;) {
			// Pairs are read from the top down: the slot at currentFile is the target index and
			// the slot below it is the value. Slot 0 is never read as an index. If two pairs share
			// an index, the lower pair is written last and wins.
			int idx = lookupTable[currentFile--];
			int val = lookupTable[currentFile--];
			saveBytes[idx] = (byte) val;
		}
	}

	/**
	 * A new shake starts only when none is running. Only the magnitude of amt is kept.
	 */
	static final void startShakeY(int amt) {
		if (pickCursor <= 0)
			if (amt > 0)
				pickCursor = amt;
			else
				pickCursor = -amt;
	}

	static final void startShake(int amtX, int amtY) {
		// Clearing the low bit keeps the horizontal shake count even, so the alternating offsets
		// in applyScrollDamping cancel out and the camera ends where it started.
		int fixed = amtX >> 1 << 1;

		if (frameCount <= 0) {
			if (fixed > 0)
				frameCount = fixed;
			else
				frameCount = -fixed;
		}
		if (pickCursor <= 0)
			if (amtY > 0)
				pickCursor = amtY;
			else
				pickCursor = -amtY;
	}

	static final void drawDialog(String lText, String rText) {
		drawDialogBox(lText, rText, false);
	}

	static final void drawDialogBox(String lText, String rText, boolean hide) {
		String s1 = lText;
		String s2 = rText;
		String s3 = s1;
		if (!hide) {
			int y;
			// The compact layout uses a 40-pixel bar with no black fill, so the scene behind stays
			// visible.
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
		// rText is drawn at the left edge (TOP|LEFT) and lText at the right edge (TOP|RIGHT).
		if (s2 != null && s2 != "")
			font.drawString(graphics, s2, 2, 130 - 10, 20);
		if (s3 != null && s3 != "")
			font.drawString(graphics, s3, 128, 130 - 10, 24);
	}

	private static void drawPauseMenu() {
		setColor(0x88000000);
		setClip(0, 0, 130, 130);
		fillRect(0, 0, 130, 130);

		int i = 45;
		int cy = 65;

		fillPanel(0, i, 130, 55);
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

		drawDialog(getText(0, 16), getText(0, 15));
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
			loadTitleResources();
		else if (animFrame == 7)
			loadResources();
		else if (animFrame == 12)
			loadMenuResources();
		else if (animFrame == 17) {
			Adapter.init(GloftSOFD.instance, GloftSOFD.display, 130, 130);
			String prop = ((MIDlet) GloftSOFD.instance).getAppProperty("GL-Censored");

			// GL-Censored takes precedence and BLOOD is not read once it is present. If neither
			// property exists, censored keeps its previous value.
			if (prop != null) {
				String s = prop.trim();
				s = s.toLowerCase();
				censored = s.compareTo("true") == 0;
				return;
			}

			prop = ((MIDlet) GloftSOFD.instance).getAppProperty("BLOOD");
			if (prop == null)
				return;

			String s1 = prop.trim();
			s1 = s1.toLowerCase();
			// A BLOOD value of "0" turns censoring on.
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
			// The last step releases the logo image before leaving the loading screen. Progress
			// values that match no step, including 1, only call System.gc().
			logoImage = null;
			setScreen(23);
			audioAvailable = false;
		} else
			System.gc();
	}

	private static void loadLevel(int levelId, boolean load) {
		try {
			openResource("/1");
			if (load) {
				currentSheet = loadSprite(1);
				currentSheet.cacheImages(levelId, 0, -1, -1);
				bannerImage = currentSheet.frameImages[levelId][0];
			}
			currentSheet.frameImages[0][0] = null;
			currentSheet = null;
			closeResource();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawTitleMenu() {
		setClip(0, 0, 130, 130);
		setColor(0);
		fillRect(0, 0, 130, 130);
		font.drawString(graphics, getText(0, 22), 65, 65, 3);
		drawDialog(getText(0, 16), getText(0, 15));

		if (isPressed(131072)) {
			audioAvailable = false;
			setScreen(18);
			return;
		}
		if (isPressed(262144)) {
			audioAvailable = true;
			setScreen(18);
			loadTrack(-1);
			playOnce(0);
		}
	}

	private static void resetGameState() {
		cursorIndex = 0;
		levelIdx = 9;
		currentMode = 0;
		spawnTimer = 0;
		setScreen(20);
		// The whole record is zeroed before the defaults are written, so no value from a previous
		// game survives. The seed record is saved only after the defaults are in place.
		for (int i1 = 0; i1 < saveData.length; i1++)
			writeByte(saveData, i1, 0);
		resetStats();
		writeShort(saveData, 32, (short) 1);
		writeShort(saveData, 0x3C, (short) heightLimit);
		writeShort(saveData, 0x3E, (short) maxTime);
		writeShort(saveData, 0x40, (short) killCount2);
		writeShort(saveData, 0x42, (short) frameRate);
		writeShort(saveData, 0x44, (short) limitTime);
		writeShort(saveData, 0x46, (short) powerUpgrades);
		saveSeedRecord(true);
		loadStageState();

		Actor.storyFlag = false;
		Actor.eventFlag = false;
		Actor.hintFlag = false;
		return;
	}

	private static void drawMainMenu() {
		drawScene();
		setClip(0, 0, 130, 130);
		drawPanelBorder(5, 20, 130 - 10, 90);
		font.paletteIndex = 1;
		if (levelIndex2 == 12)
			font.drawString(graphics, getText(0, 115), 65, 65, 3);
		font.paletteIndex = 0;
		font.drawWrappedString(graphics, getText(0, 27), 65, 65 + 13, 3, 130 - 10, 0, -1);
		drawDialog(getText(0, 16), getText(0, 15));
		if (isPressed(131072)) {
			unloadStage();
			saveSeedRecord(true);
			updateLevelIndex(false);
			setScreen(19);
			return;
		}
		if (isPressed(262144)) {
			playOnce(-1);
			resetGame();
			return;
		}
	}

	private static void drawDifficultyMenu() {
		setClip(0, 0, 130, 130);
		drawPanelBorder(0, 0, 130, 130);
		font.paletteIndex = 1;
		font.drawString(graphics, getText(0, 7), 65, 10, 17); // title
		font.paletteIndex = 0;
		if (difficulty == 0)
			font.drawWrappedString(graphics, getText(0, 130), 65, 65 + 5, 3, 130 - 10, 0, -1);
		else if (difficulty == 2)
			font.drawWrappedString(graphics, getText(0, 131), 65, 65 + 5, 3, 130 - 10, 0, -1);
		else
			font.drawWrappedString(graphics, getText(0, 34 + difficulty), 65, 65 + 5, 3,
					130 - 10, 0, -1);
		drawDialog(getText(0, 18), getText(0, 17));

		// The counter is shown 1-based, for example "1/3" for difficulty 0.
		font.drawWrappedString(graphics, (difficulty + 1) + "/" + 3, 65, 130 - 10, 17,
				130 - 10, 0, -1);
		if (isPressed(270400)) {
			// Difficulty cycles through 0..2 in both directions. Stepping back from 0 gives
			// (-1+3)%3 = 2.
			difficulty = ++difficulty % 3;
			playOnce(-1);
		}
		if (isPressed(131072)) {
			// Leaving the menu returns to the screen stored in menuSelection2 and resets
			// difficulty to 0.
			setScreen(menuSelection2);
			difficulty = 0;
		}
		if (isPressed(4112)) {
			difficulty = (--difficulty + 3) % 3;
			playOnce(-1);
		}
	}

	public static final void drawInfoScreen() {
		setClip(0, 0, 130, 130);
		setColor(0);
		fillRect(0, 0, 130, 130);

		font.drawWrappedString(graphics, getText(0, 43), 65, 65, 3, 130 - 10, 0, -1);
		drawDialog("", getText(0, 17));

		if (isPressed(327712)) {
			playOnce(-1);
			if (Adapter.isAvailable()) {
				setScreen(7);
				Adapter.showMessage("LOADING...", 0);
			} else {
				setScreen(2);
			}
		}
	}

	private static void handleMenuInput() {
		Adapter.paint(graphics);
		int key = 0;
		if (isPressed(16388)) {
			key = 0x15;
			gameOver = false;
		} else if (isPressed(33024)) {
			key = 0x20;
			gameOver = false;
		} else if (isPressed(4112)) {
			key = 0x17;
			gameOver = false;
		} else if (isPressed(8256)) {
			key = 0x18;
			gameOver = false;
		} else if (isPressed(131072)) {
			key = 0x1A;
			gameOver = false;
		} else if (isPressed(327712)) {
			key = 0x19;
			// Only this key sets gameOver, which stops the switch to screen 2 even when the key is
			// handled. With no key pressed, key 0 is passed on.
			gameOver = true;
		}
		boolean handled;
		if ((handled = Adapter.handleKey(key)) && !gameOver) {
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

	private static void drawSelectionScreen() {
		drawScene();
		drawFrame(18, 18, 95, 95, 104);
		drawMenuItems(1, 65, 35);
		if (hasSave) {
			dialogId = 6;
			drawPauseMenu();
		}
		handleCommand(1);
		// The selection moves only while the save dialog is not shown.
		if (!hasSave)
			moveSelection(comboTables[1].length, false);

	}

	public static final void drawPanel(int x, int y, int w, int h, int c[],
			int c2[]) {
		setColor(0);
		fillRect(x, y + 1, w + 1, 7 + 2);
		setColor(9794829);
		drawLine(x, y, x + w, y);
		drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
		drawLine(x + w + 1, y + 1, x + w + 1, y + 7 + 1);
		drawLine(x, y + 7 + 2, x + w, y + 7 + 2);
		drawColorBars(x + 1, y + 2, w - 2, c);
		if (h > 2)
			drawColorBars(x + 1, y + 2, h - 2, c2);
	}

	public static final void drawColorBars(int x, int y, int w, int c[]) {
		for (int i = 0; i < c.length; i++) {
			// Each color draws one row, so the bar height equals c.length.
			setColor(c[i]);
			drawLine(x, y + i, x + w, y + i);
		}
	}

	private static void finishGame() {
		Actor.specialMode = false;
		// specialMode is cleared first, so this byte is always written as 0.
		writeByte(saveData, 0x284, Actor.specialMode ? 1 : 0);
		// spawnTimer is only raised, to at least currentMode+1, and never lowered.
		if (spawnTimer < currentMode + 1)
			spawnTimer = currentMode + 1;
		bossFlag = true;
		Actor.saveProgress();
		saveSeedRecord(true);
		unloadStage();
		updateLevelIndex(true);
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
		if (hasPendingTiles()) {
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
		// The helpers are painted only on stages whose type is 3. Flag 0x80 hides any of these
		// actors.
		if (3 == stageTypes[currentMode]) {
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
		// Insertion sort by depth. An equal depth goes after the existing entries, so of two
		// actors at the same depth the one inserted later paints on top.
		for (; i < paintCount; i++)
			if (paintList[i].depth > actor.depth)
				break;

		if (paintCount >= maxEffects) {
			for (int k = 0; k < maxEffects; k++)
				System.out.println("paint out of bound: " + paintList[k].type);

		}
		for (int j1 = paintCount; j1 > i; j1--)
			paintList[j1] = paintList[j1 - 1];

		paintList[i] = actor;
		paintCount++;
	}

	private static void insertUpdateObject(Actor actor) {
		if (updateCount >= maxBullets) {
			for (int i = 0; i < maxBullets; i++)
				System.out.println("update out of bound: " + updateList[i].type);

		}
		updateList[updateCount++] = actor;
	}

	private static boolean isVisibleObject(Actor actor) {
		// Flag 0x20 hides the actor even if 0x10 would force it visible.
		if ((actor.flags & 0x20) != 0)
			return false;
		if ((actor.flags & 0x10) != 0)
			return true;
		if (actor == player || actor == player.partner)
			return true;
		if (actor == companionActor)
			return true;
		// Outside the current zone, only type 2 in state 3 or 13 and type 39 with subType 29 stay
		// visible.
		if (currentActor != null && actor.zone != null
				&& !Actor.zonesOverlap(currentActor.zone, actor.zone)) {
			if (actor.type == 2) {
				int state = actor.getState();
				if (state == 3 || state == 13)
					return true;
			}
			if (actor.type == 39 && actor.subType == 29)
				return true;
			return false;
		}
		if (currentActor == null && actor.type == 22)
			return true;
		// The default radius is 2, and 6 for other types that have a collider or trigger. The
		// actor counts as visible only when distance is strictly less than the radius.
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

	public static final void tickObjects() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == null)
				continue;
			int flag = actors[i].type;
			// The current scene actor is skipped. If isActive is already true on entry, the loop
			// returns after the first trigger check.
			if (flag == 22 && currentActor != actors[i]) {
				actors[i].checkTrigger();
				// stop once a trigger has switched the scene
				if (isActive)
					return;
			}
		}

	}
}
