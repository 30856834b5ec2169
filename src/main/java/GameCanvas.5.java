import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    static SpriteSheet font;
    private static SpriteSheet menuSprite;
    private static SpriteSheet hudSprite;
    public static SpriteSheet[] sprites;
    public static boolean isActive;
    public static final int[] palette = { -16711936, -16733696, -16261377, -16759862 };
    public static int[] introScript = { 42, 40, 64, 18, 86, 40, 64, 62, 42, 40, 43, 40, 64, 19, 85, 40, 64, 61, 43, 40, 44, 40, 64, 20, 84, 40, 64, 60, 44, 40 };
    public static int[] iconCoords = { 36, 40, 64, 12, 92, 40, 64, 68 };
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
    public static int menuSelection2;
    public static int levelIndex;
    public static int ammoCount;
    public static int lifeCount;
    public static int cameraY;
    public static int bonusCount;
    public static int maxX;
    public static int minY;
    public static boolean busy;
    public static boolean dialogOpen;
    public static boolean stageStarted;
    public static int lastTouch;
    public static boolean actionPending;
    public static int currentStageId;
    public static int lastAction;
    public static boolean bossMode;
    public static int currentActorType;
    public static Actor currentActor;
    public static int currentMode;
    public static boolean bossFlag;
    private static Image cachedTileA;
    private static Image cachedTileB;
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
    /**
     * Entries below actorCount may be null. Freed indices wait in freeSlots and are reused before
     * actorCount grows, so loops over actors must skip nulls.
     */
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
    private static String[] levelNames;
    private static int[] levelSizes;
    public static short[][] levelData;
    public static short[] currentTable;
    public static int tableLength;
    public static short[] tableLengths;
    public static int[] idsType21;
    public static int[] colorBuffer;
    public static int[] idsType22;
    public static int[] dirCodes;
    public static int[] idsType39;
    private static boolean isFirstRun;
    public static boolean fadeFlag;
    private static byte[] layerA;
    private static byte[] layerB;
    private static byte[] layerC;
    private static byte[] layerD;
    public static int levelWidth;
    public static int curHeight;
    static byte[] saveData;
    static boolean dataLoaded;

    // Redraws only the tile columns and rows that came into view, then copies the wrap-around buffer.
    private static void scrollBackground(int scrollX, int scrollY, boolean noClamp) {
        if (scrollY < 0) {
            scrollY -= 12;
        }
        int firstCol;
        int drawFirstCol = firstCol = scrollX / 12;
        int lastCol;
        // A 130-pixel view over 12-pixel tiles spans 11 or 12 columns. At scrollX 11 it covers
        // columns 0..11, which is the full 12-tile width of the 144-pixel cache ring.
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
        // animPhase, animStep, animCount and animLimit hold the previous first and last visible
        // column and row. If the new range overlaps the old one, only the newly exposed columns
        // are drawn. drawFirstCol and drawLastCol then shrink to the old range, so the row pass
        // below does not draw those columns a second time. If the ranges do not overlap, the whole
        // view is redrawn.
        if (!dirtyAll && (firstCol != animPhase || lastCol != animStep)) {
            if (lastCol >= animPhase && firstCol <= animStep) {
                if (firstCol < animPhase) {
                    drawFirstCol = animPhase;
                    redrawRegion(firstCol, firstRow, animPhase - 1, lastRow);
                } else if (lastCol > animStep) {
                    drawLastCol = animStep;
                    redrawRegion(animStep + 1, firstRow, lastCol, lastRow);
                }
            } else {
                dirtyAll = true;
            }
        }
        if (!dirtyAll && (firstRow != animCount || lastRow != animLimit)) {
            if (lastRow >= animCount && firstRow <= animLimit) {
                if (firstRow < animCount) {
                    redrawRegion(drawFirstCol, firstRow, drawLastCol, animCount - 1);
                } else if (lastRow > animLimit) {
                    redrawRegion(drawFirstCol, animLimit + 1, drawLastCol, lastRow);
                }
            } else {
                dirtyAll = true;
            }
        }
        if (dirtyAll) {
            dirtyAll = false;
            redrawRegion(firstCol, firstRow, lastCol, lastRow);
        }
        // These values become the "previous range" for the next call.
        animPhase = firstCol;
        animCount = firstRow;
        animStep = lastCol;
        animLimit = lastRow;
        redrawAt(scrollX, scrollY);
    }

    private static void redrawRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
        for (int row = firstRow; row <= lastRow; row++) {
            // A tile is cached at cell (col % 12, row % 12), so the buffer works as a ring. Only
            // cells that have gone stale need rewriting.
            int cacheRow = row % 12;
            int mapRow = 0;
            mapRow = row;
            for (int col = firstCol; col <= lastCol; col++) {
                int cacheCol = col % 12;
                drawTile(backBuffer, cacheCol * 12, cacheRow * 12, col % levelWidth + mapRow * levelWidth);
            }
        }
    }

    private static void resetBuffer(int x, int y, int size) {
        int i = 0;
        int j = 0;
        int k = 0;
        int m = 0;
        setClipRegion(0, 0, 130, 130);
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
    }

    // Copies the visible 130x130 window out of the 144x144 wrap-around tile buffer.
    private static void redrawAt(int x, int y) {
        if (y < 0) {
            y = y % 144 + 144;
        }
        int startX = x % 144;
        int startY = y % 144;
        int endX = (x + 130) % 144;
        int endY = (y + 130) % 144;
        // When the window crosses the buffer's right or bottom edge, it is copied in two or four
        // pieces. For x = 100: startX is 100 and endX is 86. Columns 100..143 (44 of them) land at
        // dest 0, and columns 0..85 land at dest 44.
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
        // The clip is set to the destination rectangle, and the whole image is drawn offset so
        // that (srcX, srcY) lands on (destX, destY).
        setClipRegion(destX, destY, width, height);
        drawImage(logoImage2, destX - srcX, destY - srcY, 0);
    }

    // Draws both tile layers; two bits per tile in the packed arrays select the mirroring.
    private static void drawTile(Graphics graphics, int x, int y, int index) {
        // A tile byte of 255 marks an empty cell in this layer.
        if ((layerA[index] & 0xFF) != 255) {
            int transform = 0;
            int tile = layerA[index] & 0xFF;
            int packed = layerB[index >> 2] & 0xFF;
            int mirror;
            // Four cells share one packed byte, and the first cell uses the top two bits: index &
            // 3 of 0 shifts by 6, and 3 shifts by 0. Bit 1 maps to the MIDP transform TRANS_MIRROR
            // (2) and bit 2 to TRANS_MIRROR_ROT180 (1). With both bits set the result is 3,
            // TRANS_ROT180.
            if ((mirror = packed >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((mirror & 0x1) != 0) {
                    transform = 2;
                }
                if ((mirror & 0x2) != 0) {
                    transform |= 1;
                }
            }
            // The sheet is read row-major in 12-pixel cells. On a 120-pixel-wide sheet, tile 13
            // comes from (36, 12). Anchor 20 is TOP | LEFT.
            int srcX = tile * 12 % cachedTileA.getWidth();
            int srcY = tile * 12 / cachedTileA.getWidth() * 12;
            graphics.drawRegion(cachedTileA, srcX, srcY, 12, 12, transform, x, y, 20);
        }
        // The second layer is drawn over the first, from layerC and layerD, in the same way.
        if ((layerC[index] & 0xFF) != 255) {
            int transform = 0;
            int tile = layerC[index] & 0xFF;
            int packed = layerD[index >> 2] & 0xFF;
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
        // keyHeld.
        actor.saveSlot = -98;
        // Holes left by removeActor are refilled first, most recently freed first.
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = actor;
        } else if (actorCount >= maxActors) {
            System.out.println(new StringBuffer().append("s_actors_num exceed maxnum").append(maxActors).toString());
            for (int i = 0; i < actorCount; i++) {
                System.out.println(new StringBuffer().append(i).append(" actor == ").append(actors[i].typeId).append("   anim: ").append(actors[i].animId).toString());
            }
        } else {
            actors[actorCount++] = actor;
        }
    }

    public static final void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // References are cleared even when removal is deferred below.
        actor.setParent((Actor) null);
        actor.target = null;
        actor.source = null;
        actor.holder = null;
        actor.carried = null;
        actor.follower = null;
        actor.leader = null;
        actor.collider = null;
        actor.blocker = null;
        // With flag 0x2000 set, the actor stays in every list and only gains 0x400. None of the
        // code below runs.
        if ((actor.flags & 0x2000) != 0) {
            actor.flags = actor.flags | 0x400;
            return;
        }
        if (Actor.selectedActor == actor) {
            Actor.selectedActor = null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // -99 in keyHeld marks this placed actor as gone. When loadActors restores, it
                // skips such slots for the types listed in containsValue.
                if (actor.saveSlot != -98) {
                    keyHeld[actor.saveSlot] = -99;
                }
                // Ids of actors flagged 0x200 are appended to currentTable. loadActors skips any
                // record whose id appears in that table.
                if ((actors[i].flags & 0x200) != 0) {
                    if (!Actor.skipRemovalRecord) {
                        currentTable[tableLength++] = (short) actors[i].id;
                    }
                }
                actors[i].release();
                actors[i] = null;
                // actorCount is not reduced. The index goes to freeSlots and the entry stays null.
                freeSlots[freeSlotCount++] = i;
                break;
            }
        }
        // The entry is nulled in place, and updateCount stays the same.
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

    /**
     * The player and helpers are not stored in actors, so they are checked separately.
     */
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
        // Bytes read back signed, so an anim id above 127 returns negative.
        actor.animId = Actor.stateBuffer[index * 18];
        actor.animFrame = Actor.stateBuffer[index * 18 + 1];
        actor.posX = readShort(Actor.stateBuffer, index * 18 + 2);
        actor.posY = readShort(Actor.stateBuffer, index * 18 + 4);
        actor.stateData = readInt2(Actor.stateBuffer, index * 18 + 6);
        actor.flags = readInt2(Actor.stateBuffer, index * 18 + 10);
        actor.extraData = readInt2(Actor.stateBuffer, index * 18 + 14);
    }

    /**
     * These are the types whose removal mark (keyHeld -99) still applies on a restoring load.
     */
    private static boolean containsValue(int type) {
        return type == 35 || type == 23 || type == 48 || type == 82;
    }

    /**
     * keyMask is a stream of records. Each is a count byte followed by that many little-endian
     * shorts: the first is the type, the second the id. The low byte is unsigned and the high byte
     * signed, so 0x34, 0x12 gives 0x1234, and a high byte of 0xFF makes the value negative.
     */
    private static void loadActors(boolean restoring) {
        int pos = 0;
        // A fresh load clears per-slot state. A restoring load keeps the state read in
        // loadStageTables.
        if (!restoring) {
            for (int j = 0; j < maxActors; j++) {
                keyHeld[j] = 0;
            }
        }
        int slot = 0;
        while (pos < keyMask.length) {
            byte count = keyMask[pos++];
            int dataStart = pos;
            for (int n = 0; n < count; n++) {
                keyCodes[n] = (short) ((keyMask[pos++] & 0xFF) + (keyMask[pos++] << 8));
            }
            int removed = 0;
            // A record whose id is in the removal table still takes a slot but creates no actor.
            for (int t = 0; t <= tableLength; t++) {
                if (currentTable[t] == keyCodes[1]) {
                    removed = 1;
                    break;
                }
            }
            if (removed != 0) {
                slot++;
            } else {
                Actor actor = null;
                short typeCode = keyCodes[0];
                if (typeCode != 0) {
                    // Slots are numbered the same way in both modes, so keyHeld indices line up
                    // between saving and restoring.
                    int actorSlot = slot++;
                    if (!restoring) {
                        actor = new Actor(keyCodes, dataStart, count);
                        actor.saveSlot = actorSlot;
                    } else if (keyHeld[slot - 1] == -99 && containsValue(typeCode)) {
                        continue;
                    } else {
                        keyHeld[slot - 1] = 0;
                        actor = new Actor(keyCodes, dataStart, count);
                        actor.saveSlot = actorSlot;
                    }
                }
                // Type 0 becomes the player, and type 69 fills helper1, then helper2, each only if
                // empty; any later ones are ignored. None of these go into actors. For type 69,
                // the Actor built above is dropped, but its slot is still used up.
                if (typeCode == 0) {
                    if (player == null) {
                        player = new Actor(keyCodes, dataStart, count);
                    }
                } else if (typeCode == 69) {
                    if (helper1 == null) {
                        helper1 = new Actor(keyCodes, dataStart, count);
                    } else if (helper2 == null) {
                        helper2 = new Actor(keyCodes, dataStart, count);
                    }
                } else {
                    addActor(actor);
                    if (actor.typeId == 28 && companionActor == null) {
                        companionActor = actor;
                    }
                    // addActor reset saveSlot to -98, and this line puts it back. It assumes the
                    // actor was appended at actorCount - 1, which holds only while freeSlotCount
                    // is 0.
                    actors[actorCount - 1].saveSlot = slot - 1;
                    actor.applyParams(keyCodes);
                }
            }
        }
    }

    /**
     * Releases every actor and clears shared references. actorCount and freeSlotCount return to 0,
     * so the next load appends from index 0.
     */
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
        currentActor = null;
        companionActor = null;
        Actor.groupList = null;
        Actor.memberList = null;
        Actor.targetList = null;
        currentStageId = -1;
        stageStarted = false;
        flushSaveBytes();
    }

    private static void loadTitleResources() throws Exception {
        openResource("/1");
        font = loadSprite(0);
        closeResource();
    }

    /**
     * Sprites 27 and 29 survive unloadStage, and the stage loader skips sprite 27.
     */
    private static void loadMenuResources() throws Exception {
        openResource("/2");
        sprites[29] = loadSprite(29);
        sprites[27] = loadSprite(27);
        sprites[27].prepareFrames(0, 0, -1, -1);
        sprites[27].releaseData();
        sprites[29].prepareFrames(0, 0, -1, -1);
        sprites[29].releaseData();
        closeResource();
    }

    private static void loadStageResources(int stage) throws Exception {
        openResource(levelNames[stage]);
        byte[] actorData = readChunk(0);
        byte[] mapData = readChunk(1);
        closeResource();
        keyMask = actorData;
        loadMapData(mapData);
    }

    /**
     * Despite its name, this only checks whether currentMode is in the mode list for the given id.
     * Unknown ids and null lists return false.
     */
    public static final boolean hasActorOfType(int type) {
        int[] modes;
        switch (type) {
        case 21:
            modes = idsType21;
            break;
        case 3:
            modes = colorBuffer;
            break;
        case 22:
            modes = idsType22;
            break;
        case 34:
            modes = dirCodes;
            break;
        case 39:
            modes = idsType39;
            break;
        default:
            modes = null;
        }
        if (modes != null) {
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] == currentMode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills levelSizes (45 entries) with a 1 for each sprite the stage needs. Each record's type
     * is mapped through Actor.spriteIndexByType, where -1 means no sprite. This must run after
     * keyMask is set at step 15. A record may hold at most 20 shorts.
     */
    private static void buildSpriteFlags() {
        for (int i = 0; i < 45; i++) {
            levelSizes[i] = 0;
        }
        short[] params = new short[20];
        int pos = 0;
        while (pos < keyMask.length) {
            byte count = keyMask[pos++];
            for (int k = 0; k < count; k++) {
                params[k] = (short) ((keyMask[pos++] & 0xFF) + (keyMask[pos++] << 8));
            }
            if (params[0] < Actor.spriteIndexByType.length && Actor.spriteIndexByType[params[0]] != -1) {
                levelSizes[Actor.spriteIndexByType[params[0]]] = 1;
            }
        }
        markSpriteNeeded(17);
        markSpriteNeeded(27);
        // -1 is ignored by markSpriteNeeded.
        markSpriteNeeded(-1);
        markSpriteNeeded(16);
        markSpriteNeeded(33);
        markSpriteNeeded(-1);
        markSpriteNeeded(33);
        if (levelSizes[Actor.spriteIndexByType[73]] == 1) {
            markSpriteNeeded(24);
        }
        if (levelSizes[Actor.spriteIndexByType[13]] == 1) {
            markSpriteNeeded(11);
        }
        if (levelSizes[Actor.spriteIndexByType[90]] == 1) {
            markSpriteNeeded(14);
        }
        if (levelSizes[Actor.spriteIndexByType[90]] == 1) {
            markSpriteNeeded(15);
        }
        if (hasActorOfType(21)) {
            markSpriteNeeded(21);
        }
        if (hasActorOfType(3)) {
            markSpriteNeeded(3);
        }
        if (hasActorOfType(22)) {
            markSpriteNeeded(22);
        }
        if (hasActorOfType(34)) {
            markSpriteNeeded(34);
        }
        if (hasActorOfType(39)) {
            markSpriteNeeded(39);
            markSpriteNeeded(24);
        }
    }

    public static final void markSpriteNeeded(int sprite) {
        if (sprite >= 0) {
            levelSizes[sprite] = 1;
        }
    }

    // Runs one step of the stage loader; returns true once all steps are done.
    private static boolean handleLoadStep(int step) {
        // Step map: 1 loads the text table; 3 loads the track and offscreen buffer; 4–13 call
        // loadResource 0–9; 14 loads the string set; 15 loads the actor stream and map; 17 opens
        // "/2" and flags sprites; 18–62 load sprites 0–44; 63 closes the resource; 71 builds the
        // actors; 72 and later report done. Steps 16, 64–67 and 69 only collect garbage. "/2"
        // stays open from step 17 to step 63, so every sprite step must fall in between.
        try {
            if (step == 1) {
                bossFlag = false;
                loadTextTable(2 + currentMode);
                if (currentMode != 6 && currentMode != 9) {
                    return false;
                }
                return false;
            }
            if (step == 3) {
                loadTrack(currentMode);
                initOffscreen();
            } else if (step < 14) {
                int i = step - 4;
                loadResource(i, currentMode);
            } else {
                if (step < 15) {
                    loadStringSet(currentMode, true);
                    return false;
                }
                if (step == 15) {
                    loadStageResources(currentMode);
                } else if (step == 17) {
                    openResource("/2");
                    buildSpriteFlags();
                } else if (step < 63 && step > 17) {
                    int i = step - 18;
                    // Sprite 27 is skipped because it persists from loadMenuResources.
                    if (levelSizes[i] == 1 && 27 != i) {
                        sprites[i] = loadSprite(i);
                    }
                } else if (step == 63) {
                    closeResource();
                } else if (step == 68) {
                } else if (step == 69) {
                    System.gc();
                } else if (step == 70) {
                } else if (step == 71) {
                    // Tables must be read before actors, because loadActors reads currentTable and
                    // keyHeld. On the first run, saved actors and stage state are restored instead
                    // of being built from the stream.
                    loadStageTables();
                    if (isFirstRun) {
                        restoreActors(true);
                        loadStageState();
                        tickObjects();
                        isFirstRun = false;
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
            // An exception is printed, and the step returns false just like an unfinished step.
            exception.printStackTrace();
        }
        return false;
    }

    private static void unloadStage() {
        resetStage();
        keyMask = null;
        dataLoaded = false;
        Actor.clearStatics();
        clearMapData();
        releaseTiles();
        clearLayers();
        menuSprite = null;
        hudSprite = null;
        // Sprites 27 and 29 are kept for the menu.
        for (int i = 0; i < 45; i++) {
            if (i != 29 && i != 27) {
                sprites[i] = null;
            }
        }
        // Text tables 2–10 match loadTextTable(2 + currentMode) for modes 0–8.
        for (int i = 2; i < 11; i++) {
            unloadText(i);
        }
        System.gc();
    }

    public static final void clearActorLists() {
        for (int i = 0; i < maxEffects; i++) {
            if (paintList[i] != null) {
                paintList[i].listLink = null;
                paintList[i] = null;
            }
        }
        paintCount = 0;
        updateCount = 0;
        for (int i = 0; i < maxBullets; i++) {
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
            // per actor slot. currentTable is levelData[currentMode] itself, so appended removals
            // land in that mode's table.
            tableLengths[i] = readShort(saveData, 86 + 2 * i);
        }
        tableLength = tableLengths[currentMode];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 30; j++) {
                levelData[i][j] = readShort(saveData, 104 + i * 30 * 2 + j * 2);
            }
        }
        currentTable = levelData[currentMode];
        for (int i = 0; i < maxActors; i++) {
            keyHeld[i] = readByte(saveData, 999 + i);
        }
    }

    private static void resetStats() {
        maxTime = 60;
        heightLimit = 60;
        limitTime = 60;
        frameRate = 60;
        killCount2 = 0;
        powerUpgrades = 0;
        tickCount = 0;
    }

    private static void loadStageState() {
        if (currentMode == 3) {
            Actor.helpersSaved = readByte(saveData, 644) == 1;
            if (helper1 != null && Actor.helpersSaved) {
                // Both helpers receive the same saved position and state.
                helper2.posX = helper1.posX = readShort(saveData, 645);
                helper2.posY = helper1.posY = readShort(saveData, 647);
                helper2.stateData = helper1.stateData = readInt2(saveData, 649);
            }
        }
        if (player != null && !fadeFlag) {
            // Read from offsets 18–25, and skipped while fadeFlag is set. In mode 5 the player is
            // raised 20 pixels.
            player.posX = readShort(saveData, 18);
            player.posY = readShort(saveData, 20);
            player.flipped = readShort(saveData, 22) == 1;
            bossFlag = readShort(saveData, 24) == 1;
            if (currentMode == 5) {
                player.posY -= 20;
            }
        }
        loadGlobalFlags();
    }

    public static final void loadGlobalFlags() {
        // Reads offsets 26–43 and 60–75, then flag bytes 653–663.
        Actor.savedCounter = readShort(saveData, 26);
        for (int i = 0; i < 2; i++) {
            Actor.savedCounts[i] = readShort(saveData, 28 + 2 * i);
            Actor.savedLimits[i] = readShort(saveData, 32 + 2 * i);
            Actor.savedLevels[i] = readShort(saveData, 36 + 2 * i);
            Actor.savedBonuses[i] = readShort(saveData, 40 + 2 * i);
        }
        heightLimit = readShort(saveData, 60);
        maxTime = readShort(saveData, 62);
        killCount2 = readShort(saveData, 64);
        frameRate = readShort(saveData, 66);
        limitTime = readShort(saveData, 68);
        powerUpgrades = readShort(saveData, 70);
        tickCount = readInt2(saveData, 72);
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

}
