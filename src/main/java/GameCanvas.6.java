import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    static SpriteSheet font;
    public static SpriteSheet[] sprites;
    private static Image bannerImage;
    private static Image arrowImage;
    public static Random random;
    public static Graphics graphics;
    public static boolean isActive;

    static int frameCounter2;

    public static final int[] palette = {-16711936, -16733696,
            -16261377, -16759862};

    public static int[] introScript = {42, 40, '@', 18, 86, 40, '@', '>', 42,
            40, '+', 40, '@', 19, 85, 40, '@', '=', '+', 40, ',', 40, '@', 20,
            84, 40, '@', '<', ',', 40,};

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
    public static int levelIndex2;
    public static int animFrame;
    public static boolean censored;
    static int baseY;

    static final int[] angleTable;

    public static int ammoCount;
    public static int camX;
    public static int cameraY;
    public static int comboCount;
    public static int bonusCount;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int[] cameraBounds;
    public static int lastTouch;
    public static int currentStageId;
    public static boolean stageActive;
    public static int currentActorType;
    public static int memo;
    public static int itemCount;
    public static int lastScore;
    public static final int[] cellSizes;
    public static Actor currentActor;
    static int[] lookupTable;
    static int currentFile;
    private static boolean hasSave;
    private static boolean compactLayout;
    static final int[] doorOffsets;

    public static int currentMode;
    public static int killCount;
    public static int killGoal;
    public static Actor[] actors;
    public static int actorCount;
    private static String[] levelNames;
    private static boolean isFirstRun;
    public static int fadeStep;
    public static int fadeTarget;
    public static int fadeSpeed;
    public static int bonusIcon;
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

    static byte[] saveData;
    static boolean godMode;
    public static boolean audioAvailable;

    private static void loadActors2(boolean flag) {
        int j;
        Actor actor;
        if (currentMode == 5 && flag) {
            for (int i = 0; i < 3; i++) {
                // Mode 5 uses a fixed save layout. Three slot ids are little-endian shorts at 664,
                // 666 and 668, then come 54 flag bytes at 677 to 730, the stage id at 731, and
                // shorts at 733 and 735. These offsets must match whatever writes saveData.
                Actor.slotIds[i] = readShort(saveData, 664 + i * 2);
            }

            for (int k = 0; k < 54; k++) {
                Actor.savedFlags[k] = readByte(saveData, 677 + k);
            }

        }
        // On the first run the saved state is never passed on to loadActors.
        if (isFirstRun) {
            loadActors(false);
        } else {
            loadActors(flag);
        }
        if (currentMode == 5 && flag) {
            currentStageId = readShort(saveData, 731);
            for (int l = 0; l < actorCount; l++) {
                actor = actors[l];
                for (int i1 = 0; i1 < 3; i1++) {
                    if (Actor.slotIds[i1] != -1 && Actor.slotIds[i1] == actor.id) {
                        Actor.slotActors[i1] = actor;
                        loadActorState(Actor.slotActors[i1], i1);
                    }
                }

                if (currentStageId != -1) {
                    if (currentStageId == actor.id) {
                        // Sets bit 0x10 and clears bit 0x20, since 0xffffffdf is ~0x20.
                        actor.flags |= 0x10;
                        actor.flags &= 0xffffffdf;
                    }
                    if (actor.linkedId == currentStageId) {
                        int start = readShort(saveData, 733);
                        int end = start + readShort(saveData, 735);
                        // For example, start 100 and length 20 give end 120, camera 98 and right
                        // bound 228. The bound sits 130 past the camera, the screen width used by
                        // setClip.
                        int x = start - 2;
                        camX = x;
                        cameraY = x;
                        cameraBounds[1] = x;
                        // positionDelta keeps how far the actor moved to reach end.
                        actor.positionDelta = actor.position - end;
                        actor.position = end;
                        cameraBounds[3] = camX + 130;
                        actor.flags |= 0x10;
                        actor.flags &= 0xffffffdf;
                        lastTouch = 4;
                    }
                }
            }

            for (j = 0; j < 3; j++) {
                // Slots saved as -1 are cleared, while slots whose id matched no actor keep what
                // they held.
                if (Actor.slotIds[j] == -1) {
                    Actor.slotActors[j] = null;
                }
            }

        }
    }

    private static void resetGame() {
        resetStage();
        Actor.resetAll();
        loadStageTables();
        loadActors2(true);
        loadStageState();
        maxTime = heightLimit;
        resetTileStates();
        resetCamera();
        killGoal = 0;
        killCount = 0;
        setScreen(8);
    }

    private static byte[] readSizedBlock(int i) throws Exception {
        byte abyte0[] = readChunk(i);
        // The entry after a block holds two unsigned 16-bit values, kept in fadeStep and
        // fadeTarget. getTile and setTile use them as width and height.
        seekChunk(i + 1);
        fadeStep = readUnsignedShort();
        fadeTarget = readUnsignedShort();
        return abyte0;
    }

    private static byte[] readBlockRaw(int i) throws Exception {
        byte abyte0[];
        return abyte0 = readChunk(i);
    }

    private static void loadStringSet(int i, boolean flag) throws Exception {
        // Modes 11 and 13 both use levelNames[9], and mode 12 uses levelNames[11]. Any other value
        // indexes levelNames directly.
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
            saveBytes = readSizedBlock(2);
        }
        // Each readSizedBlock overwrites fadeStep and fadeTarget, so the sizes kept below come
        // from the last call, the one for layerC. With flag, entries 2, 5, 7, 8 and 10 are read;
        // without it, 0, 2, 3 and 5 are read and saveBytes is not loaded.
        layerA = readSizedBlock(flag ? 5 : 0);
        layerB = readBlockRaw(flag ? 7 : 2);
        layerC = readSizedBlock(flag ? 8 : 3);
        layerD = readBlockRaw(flag ? 10 : 5);
        curWidth = fadeStep;
        levelWidth = fadeStep;
        curHeight = fadeTarget;
        // For example, a width of 40 gives 480.
        fadeSpeed = fadeStep * 12;
        bonusIcon = fadeTarget * 12;
        closeResource();
        if (flag) {
            // Bytes of -1 (0xFF) in the grid are stored as 0.
            for (int j = 0; j < saveBytes.length; j++) {
                if (saveBytes[j] == -1) {
                    saveBytes[j] = 0;
                }
            }

        }
        currentFile = -1;
    }

    private static void clearLayers() {
        saveBytes = layerD = layerB = layerC = layerA = null;
    }

    public static final int getTile(int i, int j) {
        // Cells off either side or below the bottom read as 0 when doorOffsets[currentMode] is 2,
        // and as 24 otherwise. Cells above the top read as 0 only when it is 3.
        if (i < 0 || i >= fadeStep || j >= fadeTarget) {
            if (doorOffsets[currentMode] == 2) {
                return 0;
            } else {
                return 24;
            }
        }
        if (doorOffsets[currentMode] == 3) {
            if (j < 0) {
                return 0;
            }
        } else if (j < 0) {
            return 24;
        }
        // The grid is row-major: with width 20, cell (3, 2) is byte 43.
        return saveBytes[i + j * fadeStep];
    }

    public static final void setTile(int i, int j, int k) {
        // Writes outside the grid are dropped, and only the low 8 bits of k are stored.
        if (i < 0 || j < 0 || i >= fadeStep || j >= fadeTarget) {
            return;
        } else {
            saveBytes[i + j * fadeStep] = (byte) k;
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
        // DataInputStream reads big-endian ints, unlike the little-endian resource readers. The
        // layout is the region count, then for each region its length and values.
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
        // l is the larger magnitude and k the smaller. For (3, 4): 4*1007 + 3*441 = 5351. Since 4
        // < 48, subtract 160 to get 5191, and (5191 + 512) >> 10 = 5.
        int i1 = l * 1007 + k * 441;
        // The correction applies unless the larger value is at least 16 times the smaller.
        if (l < k << 4) {
            i1 -= l * 40;
        }
        // Adding 512 before the shift by 10 rounds to the nearest integer.
        return i1 + 512 >> 10;
    }

    // Angle in degrees; the table holds 256 steps over a full turn
    public static final int sin(int i) {
        // Adds 360 until the angle is non-negative; this takes one pass per turn.
        for (; i < 0; i += 360) {
        }

        // Maps 0..359 onto 0..255, so 90 gives 64 and 359 gives 255 and the index stays inside the
        // table.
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
            // For j > i the result is below j, so j itself is excluded. Equal bounds return that
            // bound.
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
        // Gives roughly the larger value plus 3/8 of the smaller. For (30, 40): 70 - 15 - 7 + 3 =
        // 51.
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
        // Entry 32 of table 0 replaces "#SK" in each entry listed in bonusColors and is then
        // dropped. This always works on table 0, whatever i is.
        String s = textTable[0][32];
        for (int j = 0; j < bonusColors.length; j++) {
            int k = bonusColors[j];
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
            // Skips a 6-byte header. The count is a big-endian short, and the strings are modified
            // UTF-8, upper-cased and trimmed. A read error is swallowed and can leave the later
            // entries null.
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
        // Low byte first, matching readShort.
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
        // Little-endian, and the cast sign-extends, so bytes FF FF read as -1.
        return (short) ((abyte0[i++] & 0xff) | (abyte0[i] & 0xff) << 8);
    }

    static final int readInt2(byte abyte0[], int i) {
        return abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8
                | (abyte0[i++] & 0xff) << 16 | (abyte0[i] & 0xff) << 24;
    }

    // Header: total entry count, chunk count, then the first entry of each chunk
    static final void openResource(String s) throws Exception {
        // Opening the same path again does nothing, so the stream keeps its position and the
        // loaded offset table stays in place.
        if (dataPath != null && s.compareTo(dataPath) == 0) {
            return;
        }
        if (dataStream != null) {
            closeResource();
        }
        dataPath = s;
        dataStream = dataPath.getClass().getResourceAsStream(dataPath);

        dataLength = (short) readUnsignedShort();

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
        // One more offset is read than the chunk has entries, so each entry's length is the next
        // offset minus its own. The last chunk takes its entry count from the total in the header.
        if (chunkIndex == chunkCount - 1) {
            len = dataLength - chunkStarts[chunkIndex];
        } else {
            len = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        dataIndex = new int[len + 1];

        for (int i = 0; i < len + 1; i++) {

            dataIndex[i] = readLittleEndianInt();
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
        // Picks the last chunk whose first entry is at or below i, so chunkStarts must be
        // ascending.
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

            // A changed chunk means a new stream. Chunk 0 is the base file, so its header is read
            // again to bring dataOffset in line with the stored offsets. Chunk N lives in a file
            // named path plus ".N" and begins directly with its offset table.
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
        // Entry offsets are byte positions from the start of the chunk's stream, header included,
        // so they compare directly with dataOffset. The payload length leaves out one leading
        // byte, which readUnsignedByte below skips. An entry whose next offset equals its own
        // gives -1, and readChunk then returns null.
        int j = i - chunkStarts[chunkIndex];
        int i2 = dataIndex[j];
        int j2 = dataIndex[j + 1] - dataIndex[j] - 1;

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
        // The stream only moves forward, so a backward seek reopens the file and skips from the
        // start. After closeResource, dataOffset is 0, so i is used whole.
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
        // At end of stream -1 is returned and dataOffset is left unchanged.
        if ((i = dataStream.read()) >= 0) {
            dataOffset++;
        }
        return i;
    }

    static final int readUnsignedShort() throws Exception {
        // Java evaluates operands left to right, so the first byte read is the low byte. All
        // resource readers here are little-endian.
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
        advanceSequence();
        setClip(0, 0, 130, 130);
        if (bannerImage == null) {
            loadLevel(0, true);
        }
        drawImage(bannerImage, 0, 0, 0);
        if (godMode) {
            font.colorIndex = 0;
            font.drawString(graphics, "is GOD MODULE!", 127, 20, 9);
        }
        if (godMode) {
            graphics.setColor(0xffffff);
            graphics.drawString(new StringBuffer().append("level :").append(currentMode).toString(), 0, 10, 0);
            if (isPressed(1)) {
                currentMode++;
            }
            // The debug mode selector wraps from 8 back to 0.
            if (currentMode > 8) {
                currentMode = 0;
            }
            if (isPressed(2048)) {
                bannerImage = null;
                setScreen(9);
            }
        }
        font.colorIndex = 0;
        drawSelectedItem(dataCursor, 65, 105);
        font.colorIndex = 0;
        if (hasSave) {
            drawPauseMenu();
        } else {
            moveSelection(comboTables[dataCursor].length, true);
        }
        handleCommand(dataCursor);
    }

    private static String getMenuItemText(int i, int j) {

        return getText(0, comboTables[i][j]);
    }

    private static void drawMenuItems(int i, int j, int k) {
        int l = 0;
        for (int i2 = 0; i2 < comboTables[i].length; i2++) {
            // Menus 0 and 2 hide item 117 when the platform is unavailable, and hide item 5 unless
            // the platform is also activated. l counts only drawn rows, so hidden items leave no
            // gap.
            if ((i == 0 || i == 2)
                    && (!Platform.isAvailable() ? comboTables[i][i2] == 117
                    || comboTables[i][i2] == 5 : !Platform
                    .isActivated() && comboTables[i][i2] == 5)) {
                continue;
            }
            int l1 = j;
            String s = getMenuItemText(i, i2);

            if ((i == 0 || i == 2) && Platform.isAvailable()
                    && comboTables[i][i2] == 117) {
                font.colorIndex = difficulty2 != i2 ? 1 : 2;
            } else if ((i == 0 || i == 2) && Platform.isAvailable()
                    && Platform.isActivated()
                    && comboTables[i][i2] == 5) {
                font.colorIndex = difficulty2 != i2 ? 1 : 2;
            } else if (i != 1) {
                font.colorIndex = difficulty2 != i2 ? 0 : 2;
            } else {
                font.colorIndex = difficulty2 != i2 ? 0 : 1;
            }
            // Item 6 shows the audio state using text 23 or 24.
            if (comboTables[i][i2] == 6) {
                font.drawString(graphics,
                        new StringBuffer().append(s).append(": ").append(
                                audioAvailable ? getText(0, 23)
                                        : getText(0, 24)).toString(),
                        l1, 12 * l + k, 3);
            } else {
                font.drawString(graphics, s, l1, 12 * l + k, 3);
            }
            if (comboTables[i][i2] == 117) {
                Platform.drawIcon(graphics, arrowImage, l1
                                + SpriteSheet.lastWidth / 2 - 5, 12 * l + k,
                        6);
            } else if (comboTables[i][i2] == 5) {
                Platform.drawAltIcon(graphics, arrowImage, l1
                                + SpriteSheet.lastWidth / 2 - 5, 12 * l + k,
                        6);
            }
            l++;
        }

        drawDialog(i != 1 ? "" : getText(0, 18), getText(0, 21));

    }

    private static void drawSelectedItem(int i, int j, int k) {
        setColor(0);
        // Clears the band from y 90 down to the bottom of the 130-pixel screen before redrawing
        // it.
        fillRect(0, 90, 130, 40);
        String s = getMenuItemText(i, difficulty2);
        if (comboTables[i][difficulty2] == 6) {
            s = new StringBuffer().append(s).append(": ").append(
                    audioAvailable ? getText(0, 23) : getText(0, 24))
                    .toString();
        }

        if (comboTables[i][difficulty2] != 5 && comboTables[i][difficulty2] != 117) {
            font.colorIndex = 0;
        } else {
            font.colorIndex = 1;
        }
        font.drawString(graphics, s, j, k, 3);
        if (comboTables[i][difficulty2] == 117) {
            Platform.drawIcon(graphics, arrowImage, j - 5, k + 10, 3);
        } else if (comboTables[i][difficulty2] == 5) {
            Platform.drawAltIcon(graphics, arrowImage, j - 5, k + 10, 3);
        }
        int i1 = font.stringWidth(s) / 2;
        // The arrows use frame 0 for four of every eight frames, then frames 1 to 4.
        if (animFrame % 8 < 4) {
            sprites[29].drawFrame(graphics, 1,
                    0, 65 + i1 + 16, 105, 0,
                    0, 0);
            sprites[29].drawFrame(graphics, 1,
                    0, 65 - i1 - 16, 105, 1,
                    0, 0);
        } else {
            sprites[29].drawFrame(graphics, 1,
                    animFrame % 8 - 3, 65 + i1 + 16, 105, 0,
                    0, 0);
            sprites[29].drawFrame(graphics, 1,
                    animFrame % 8 - 3, 65 - i1 - 16, 105, 1,
                    0, 0);
        }

        // compactLayout is true only during this drawDialog call.
        compactLayout = true;
        drawDialog(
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
            // Adding i - 1 and taking the remainder steps back with wrap; with 4 items, 0 goes to
            // 3.
            difficulty2 = difficulty2 + i - 1;
            difficulty2 %= i;
            if ((dataCursor == 0 || dataCursor == 2)
                    && comboTables[dataCursor][difficulty2] == 5) {
                if (!Platform.isAvailable()) {
                    // Steps back two from item 5. This skips both hidden items only when 117
                    // directly precedes 5, which the forward step of two also expects.
                    difficulty2 = difficulty2 + i - 2;
                    difficulty2 %= i;
                } else if (Platform.isAvailable() && !Platform.isActivated()) {
                    difficulty2 = difficulty2 + i - 1;
                    difficulty2 %= i;
                }
            }
        } else if (isPressed(flag ? 8256 : 33024)) {
            playOnce(-1);
            difficulty2++;
            difficulty2 %= i;
            if (dataCursor == 0 || dataCursor == 2) {
                if (comboTables[dataCursor][difficulty2] == 117) {
                    if (!Platform.isAvailable()) {
                        difficulty2 = (difficulty2 + 2) % i;
                    }
                } else if (comboTables[dataCursor][difficulty2] == 5) {
                    if (Platform.isAvailable() && !Platform.isActivated()) {
                        difficulty2 = ++difficulty2 % i;
                    }
                }
            }
        }
    }

}
