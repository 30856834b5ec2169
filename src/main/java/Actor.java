import javax.microedition.lcdui.Graphics;

/**
 * Everything that lives in a stage: the player, scenes, triggers, pieces, enemies, the boss,
 * effects and followers. Positions are world pixels (x = centre, y = feet); velocities are 8.8
 * fixed point. The statics are the shared state GameCanvas reads and writes.
 */
final class Actor {
   // Stale on every screen but 8; paint through GameCanvas.graphics instead.
   static Graphics graphics;
   // Lets upgrade panel 1 refill the power gauge.
   static boolean canRecharge = true;
   static int hudIcon;
   static int controlMode;
   // The special moves spawn typeTable[indexTable[stageIndex]] actors, countTable[..] of them.
   static int[] typeTable = new int[]{39};
   static int[] indexTable = new int[]{0};
   static int stageIndex;
   static int[] countTable = new int[]{8};
   static int spawnMode;
   static int spawnLayer;
   static int spawnCount;
   static Actor[] spawned;
   static Actor[] projectiles;
   static int progress;
   static Actor pendingMenu;
   static boolean aimFlag;
   static int aimStep;
   static int aimSpeedIndex;
   static boolean shaking;
   static int shakeTime;
   static boolean isFrozen;
   static boolean snapCamera2;
   static boolean storyFlag;
   static boolean eventFlag;
   static boolean hintFlag;
   static boolean helpersSaved;
   static Actor activeTarget;
   static Actor[] partyMembers = new Actor[3];
   static int scrollSpeed;
   static int activeCount;
   static int speedStep;
   static boolean godMode;
   static boolean invincible;
   static boolean noClip;
   static Actor cutsceneActor;
   static boolean linkedHelpers;
   static boolean inCutscene;
   static boolean inTransition;
   static Actor boss;
   static int bossMaxHp = 1;
   static int burstTimer;
   static int burstStyle;
   static int[] particleAngles = new int[10];
   static int[] particleSpeeds = new int[10];
   static Actor selectedActor;
   static boolean skipRemovalRecord;
   static Actor[] targetList;
   static Actor[] memberList;
   static Actor[] groupList;
   static Actor trackedActor;
   static byte[] stateBuffer = new byte[54];
   static Actor primaryRef;
   static Actor secondaryRef;
   // Sheet (GameCanvas.sprites index) per actor type, -1 = not drawn. 13, 73 and 90 only tell the
   // stage loader which extra sheets to load; pieces use the menu sheet 27.
   static int[] spriteIndexByType = new int[91];
   static int savedCounter;
   static int[] savedCounts = new int[2];
   static int[] savedLimits = new int[2];
   static int[] savedLevels = new int[2];
   static int[] savedBonuses = new int[2];
   static boolean introSeen, tutorialDone, mapUnlocked, shopUnlocked, bridgeRepaired, gateOpened, keyObtained, bossBeaten, secretFound, bonusUnlocked, endingReached;
   static int[] slotIds = new int[3];
   static int scriptStep;
   static Actor lastCreated;
   static Actor hero;
   static boolean shortPress;

   private static final int WALK = 512;
   private static final int JUMP = -1664;
   private static final int HOP = -512;
   private static final int GRAVITY = 128;
   private static final int MAX_FALL = 2048;
   // A special move costs this much of the power gauge (GameCanvas.playerPower).
   private static final int MOVE_COST = 20;

   int posX, posY, velX, velY, type, id, health, flags, state, action, kind, subType, typeCode, spawnId, spawnIndex, saveSlot, lifeTimer, counter, targetId, linkedId, depth, distance, sceneType, animId, animFrame, animationIndex, nextAnimation, stateData, extraData, position, positionDelta;
   boolean facingLeft, isCarried, stuck, onPlatform, updated, wasOnScreen, visible;
   int[] bounds = new int[4];
   int[] zone;
   Actor target, linkedActor, partner, child, attachment, collider, trigger, listLink, source, holder, carried, follower, leader, blocker;

   // 24.8 position, half width and height of the body, frames left of a hit's blink, a
   // trigger's script id, the queued animation and frames left of a script animation.
   private int fx, fy, halfW, tall, hurtTimer, script, queued = -1, animTimer, lastHealth;

   private Actor(int t, int x, int y) {
      type = t;
      posX = x;
      posY = y;
      flags = 1;
      visible = true;
      health = 1;
      nextAnimation = -1;
      targetId = -1;
      linkedId = -1;
      halfW = 8;
      tall = 24;
      depth = t == 0 ? 50 : t == 2 || t == 42 ? 40 : 30;
      if (t == 42) {
         halfW = 14;
         tall = 36;
      } else if (t == 23) {
         halfW = 12;
         tall = 36;
      } else if (t == 10 || t == 14) {
         animId = t == 10 ? 1 : 3;
      }
      computeBounds();
   }

   /** One level record; rec is GameCanvas's shared buffer, so the parameters are copied here. */
   Actor(short[] rec, int dataStart, int count) {
      this(rec[0], rec[2], rec[3]);
      id = rec[1];
      int p4 = count > 4 ? rec[4] : 0;
      if (type == 22) {
         // x, y is the scene's top-left corner here.
         bounds[2] = posX + p4;
         bounds[3] = posY + (count > 5 ? rec[5] : 0);
         bounds[0] = posX;
         bounds[1] = posY;
         sceneType = count > 6 ? rec[6] : 0;
      } else if (type == 23) {
         script = p4;
      } else if (type == 2 || type == 42) {
         health = p4 > 0 ? p4 : 1;
         // enemies set out towards the stage's start
         facingLeft = true;
      }
   }

   /** Called once the actor is in GameCanvas.actors: the global side of its record. */
   void applyParams(short[] rec) {
      if (type == 42) {
         boss = this;
         bossMaxHp = health;
      } else if (type == 10 || type == 14) {
         // a collected piece is recorded in the stage's removal table and does not come back
         flags |= 0x200;
      }
   }

   static boolean isValidType(int t) {
      return t > 0 && t < spriteIndexByType.length && spriteIndexByType[t] >= 0;
   }

   /** Writes the stage and progress part of the save record (little-endian, see the loaders). */
   static void saveProgress() {
      byte[] d = GameCanvas.saveData;
      Actor p = GameCanvas.player;
      GameCanvas.writeByte(d, 14, GameCanvas.currentStage);
      GameCanvas.writeByte(d, 15, GameCanvas.highestUnlockedStage);
      GameCanvas.writeShort(d, 16, (short) 1);
      if (p != null) {
         GameCanvas.writeShort(d, 18, (short) p.posX);
         GameCanvas.writeShort(d, 20, (short) p.posY);
         GameCanvas.writeShort(d, 22, (short) (p.facingLeft ? 1 : 0));
      }
      GameCanvas.writeShort(d, 24, (short) (GameCanvas.stageCleared ? 1 : 0));
      GameCanvas.writeShort(d, 26, (short) savedCounter);
      for (int i = 0; i < 2; i++) {
         GameCanvas.writeShort(d, 28 + 2 * i, (short) savedCounts[i]);
         GameCanvas.writeShort(d, 32 + 2 * i, (short) savedLimits[i]);
         GameCanvas.writeShort(d, 36 + 2 * i, (short) savedLevels[i]);
         GameCanvas.writeShort(d, 40 + 2 * i, (short) savedBonuses[i]);
      }
      GameCanvas.writeShort(d, 60, (short) GameCanvas.maxHealth);
      GameCanvas.writeShort(d, 62, (short) GameCanvas.playerHealth);
      GameCanvas.writeShort(d, 64, (short) GameCanvas.healthPieces);
      GameCanvas.writeShort(d, 66, (short) GameCanvas.maxPower);
      GameCanvas.writeShort(d, 68, (short) GameCanvas.playerPower);
      GameCanvas.writeShort(d, 70, (short) GameCanvas.powerUpgrades);
      GameCanvas.writeInt(d, 72, GameCanvas.tickCount);
      // removedIds is removedIdTables[currentStage]; its length lives in removedIdCount meanwhile
      GameCanvas.removedIdCounts[GameCanvas.currentStage] = (short) GameCanvas.removedIdCount;
      for (int i = 0; i < 9; i++) {
         GameCanvas.writeShort(d, 86 + 2 * i, GameCanvas.removedIdCounts[i]);
         for (int j = 0; j < 30; j++) {
            GameCanvas.writeShort(d, 104 + i * 60 + j * 2, GameCanvas.removedIdTables[i][j]);
         }
      }
      GameCanvas.writeByte(d, 644, helpersSaved ? 1 : 0);
      Actor h = GameCanvas.helper1;
      if (h != null) {
         GameCanvas.writeShort(d, 645, (short) h.posX);
         GameCanvas.writeShort(d, 647, (short) h.posY);
         GameCanvas.writeInt(d, 649, h.stateData);
      }
      boolean[] f = {introSeen, tutorialDone, mapUnlocked, shopUnlocked, bridgeRepaired, gateOpened, keyObtained, bossBeaten, secretFound, bonusUnlocked, endingReached};
      for (int i = 0; i < f.length; i++) {
         GameCanvas.writeByte(d, 653 + i, f[i] ? 1 : 0);
      }
      for (int i = 0; i < 3; i++) {
         Actor m = partyMembers[i];
         GameCanvas.writeShort(d, 664 + 2 * i, (short) (m == null ? -1 : m.id));
         if (m != null) {
            GameCanvas.saveActorState(m, i);
         }
      }
      System.arraycopy(stateBuffer, 0, d, 677, 54);
      GameCanvas.writeShort(d, 731, (short) GameCanvas.cameraScriptActorId);
      // The actor linked to the current scene: camera top + 2 and how far its path reaches.
      Actor l = null;
      for (int i = 0; i < GameCanvas.actorCount && GameCanvas.cameraScriptActorId != -1; i++) {
         if (GameCanvas.actors[i] != null && GameCanvas.actors[i].linkedId == GameCanvas.cameraScriptActorId) {
            l = GameCanvas.actors[i];
         }
      }
      GameCanvas.writeShort(d, 733, (short) (l == null ? 0 : GameCanvas.camY + 2));
      GameCanvas.writeShort(d, 735, (short) (l == null ? 0 : l.position - GameCanvas.camY - 2));
      for (int i = 0; i < GameCanvas.maxActors; i++) {
         GameCanvas.writeByte(d, 999 + i, GameCanvas.actorSlotMarks[i]);
      }
   }

   static boolean zonesOverlap(int[] a, int[] b) {
      return a == null || b == null || overlaps(a, b);
   }

   static boolean zonesAdjacent(int[] a, int[] b) {
      return a != null && b != null && a[0] <= b[2] + 1 && b[0] <= a[2] + 1 && a[1] <= b[3] + 1 && b[1] <= a[3] + 1;
   }

   /** Rectangles {left, top, right, bottom}, right and bottom exclusive. */
   static boolean overlaps(int[] a, int[] b) {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   static boolean isBoosting() {
      return false;
   }

   /** Drops every per-stage static; partyMembers stays a usable array. */
   static void resetAll() {
      boss = null;
      bossMaxHp = 1;
      spawned = null;
      projectiles = null;
      lastCreated = null;
      hero = null;
      cutsceneActor = null;
      activeTarget = null;
      pendingMenu = null;
      selectedActor = null;
      trackedActor = null;
      partyMembers = new Actor[3];
      aimFlag = false;
      aimStep = 0;
      shaking = false;
      isFrozen = false;
      inCutscene = false;
      inTransition = false;
      linkedHelpers = false;
      burstTimer = 0;
      scriptStep = 0;
      shortPress = false;
   }

   static void clearStatics() {
      resetAll();
   }

   /** The loading spinner: eight dots on a ring between radii r2 and r1 around (cx, cy). */
   static void drawSpinner(int x, int y, int cx, int cy, int r1, int r2, int phase, boolean on) {
      Graphics g = GameCanvas.graphics;
      if (!on || g == null || GameCanvas.sineTable == null) {
         return;
      }
      int r = (r1 + r2) / 2;
      int d = r1 - r2;
      for (int i = 0; i < 8; i++) {
         int c = 60 + i * 25;
         g.setColor(c << 16 | c * 3 / 4 << 8 | c / 4);
         int a = phase + i * 45;
         g.fillArc(cx + (GameCanvas.cos(a) * r >> 8) - d / 2, cy - (GameCanvas.sin(a) * r >> 8) - d / 2, d, d, 0, 360);
      }
   }

   /** A tile script starts: the player stops where it is. */
   static void setCinematic(boolean on) {
      inCutscene = on;
      if (on && GameCanvas.player != null) {
         GameCanvas.player.setActive(false);
      }
   }

   void update() {
      updated = true;
      // Scripts and loaders set posX/posY directly.
      if (fx >> 8 != posX) {
         fx = posX << 8;
      }
      if (fy >> 8 != posY) {
         fy = posY << 8;
      }
      // lifeTimer is in ms, like the other game timers (a frame counts as frameMillis ms).
      if (lifeTimer > 0) {
         lifeTimer -= GameCanvas.frameMillis;
         if (lifeTimer <= 0) {
            GameCanvas.removeActor(this);
            return;
         }
      }
      if (hurtTimer > 0) {
         hurtTimer--;
      }
      computeBounds();
      Actor p = GameCanvas.player;
      boolean touch = p != null && p != this && overlaps(bounds, p.bounds) && !GameCanvas.menuOpen;
      switch (type) {
      case 0:
         updatePlayer();
         break;
      case 2:
      case 42:
         updateEnemy(touch);
         break;
      case 10:
      case 14:
         if (touch) {
            GameCanvas.queuedActor = this;
            GameCanvas.openMenu(type == 10 ? 10 : 11);
         }
         break;
      case 22:
         checkTrigger();
         break;
      case 23:
         if (touch) {
            int i = GameCanvas.findTileIndex(script);
            if (i >= 0) {
               GameCanvas.startScript(i);
            }
            GameCanvas.removeActor(this);
         }
         break;
      case 28:
      case 69:
         follow(p);
         break;
      case 39:
         // Burst pieces start still and fly out, each at its own angle; projectiles come with velX.
         if (velX == 0 && velY == 0 && spawnCount > 0) {
            int a = spawnId * 360 / spawnCount;
            velX = GameCanvas.cos(a) * 5;
            velY = -GameCanvas.sin(a) * 5;
         }
         fx += velX;
         fy += velY;
         posX = fx >> 8;
         posY = fy >> 8;
         computeBounds();
         hitEnemies(bounds, 1);
      }
      computeBounds();
   }

   private void updatePlayer() {
      // hero.health follows the health gauge; a script that changes it changes the gauge.
      if (hero == this && health != lastHealth) {
         GameCanvas.playerHealth = health;
      }
      hero = this;
      inCutscene = false;
      boolean ground = isBlocked(false);
      if (action != 0) {
         // a special move holds still until GameCanvas has run its wipe (wipeProgress back to -1)
         velX = 0;
         if (GameCanvas.wipeProgress < 0) {
            action = 0;
            state = 0;
         }
      } else if (state == 13) {
         if (hurtTimer < 16) {
            state = 0;
         }
      } else {
         if ((state == 8 || state == 16 || state == 22) && --counter <= 0) {
            state = 0;
         }
         velX = 0;
         if (!GameCanvas.menuOpen && (flags & 0x1000) == 0) {
            if (GameCanvas.isHeld(0x1010)) {
               velX = -WALK;
               facingLeft = true;
            } else if (GameCanvas.isHeld(0x2040)) {
               velX = WALK;
               facingLeft = false;
            }
            if (GameCanvas.isPressed(0x4004) && ground) {
               velY = JUMP;
               shortPress = false;
               state = 2;
            }
            if (GameCanvas.isPressed(0x10020)) {
               setState(8);
            }
            int move = GameCanvas.isPressed(2) ? 18 : GameCanvas.isPressed(8) ? 23 : 0;
            if (move != 0 && ground && GameCanvas.playerPower >= MOVE_COST) {
               GameCanvas.playerPower -= MOVE_COST;
               action = state = move;
               velX = 0;
               GameCanvas.wipeProgress = 0;
            }
         }
      }
      // a tap of the jump key (GameCanvas sets shortPress) gives a short hop
      if (state == 2 && shortPress && velY < HOP) {
         velY = HOP;
      }
      move();
      if (state <= 3) {
         state = isBlocked(false) ? (velX != 0 ? 1 : 0) : (velY < 0 ? 2 : 3);
      }
      computeBounds();
      if (state == 8) {
         int x = facingLeft ? posX - 28 : posX;
         hitEnemies(new int[]{x, posY - 22, x + 28, posY - 2}, 1);
      }
      show(state <= 1 ? state : state <= 3 ? 2 : state == 8 ? 3 : state == 13 ? 4 : 5);
      health = lastHealth = GameCanvas.playerHealth;
   }

   private void updateEnemy(boolean touch) {
      if (state == 3) {
         // the defeated boss waits for its menu; paintOverlay then clears the stage
         if (GameCanvas.openMenuId != 13) {
            GameCanvas.openMenu(13);
         }
         return;
      }
      if (GameCanvas.menuOpen) {
         return;   // holds still while a menu or a panel's transition is open
      }
      state = 1;
      velX = facingLeft ? -256 : 256;
      if (move()) {
         facingLeft = !facingLeft;
      }
      computeBounds();
      if (touch) {
         hurtPlayer(type == 42 ? 20 : 10);
      }
   }

   /** Costs the player health (GameCanvas.playerHealth); at 0 the game is over (screen 12). */
   private void hurtPlayer(int amount) {
      Actor p = GameCanvas.player;
      if (godMode || invincible || p.hurtTimer > 0 || GameCanvas.currentScreen != 8) {
         return;
      }
      p.hurtTimer = 30;
      p.setActive(false);
      p.state = 13;
      p.velX = p.posX < posX ? -WALK : WALK;
      p.velY = -768;
      GameCanvas.playerHealth -= amount;
      if (GameCanvas.playerHealth <= 0) {
         GameCanvas.playerHealth = 0;
         GameCanvas.setScreen(12);
      }
   }

   /** Hits every enemy in box that is not still blinking from the last hit. */
   private static void hitEnemies(int[] box, int damage) {
      for (int i = 0; i < GameCanvas.actorCount; i++) {
         Actor a = GameCanvas.actors[i];
         if (a != null && a.isEnemy() && a.state != 3 && a.hurtTimer == 0 && overlaps(box, a.bounds)) {
            a.hurtTimer = 12;
            a.health -= damage;
            if (a.health <= 0) {
               a.health = 0;
               if (a.type == 42) {
                  a.state = 3;
                  a.counter = 0;
               } else {
                  GameCanvas.removeActor(a);
               }
            }
         }
      }
   }

   private void follow(Actor p) {
      // the second helper keeps closer, so the two come to rest apart, one behind the other
      int gap = this == GameCanvas.helper2 ? 4 : 20;
      int d = p.posX + (p.facingLeft ? gap : -gap) - posX;
      if (d > 130 || d < -130 || p.posY - posY > 130 || posY - p.posY > 130) {
         setPosition(p.posX, p.posY);
         d = 0;
      }
      velX = d > 16 ? 384 : d < -16 ? -384 : 0;
      if (velX != 0) {
         facingLeft = velX < 0;
      }
      // hop over whatever blocks the way
      if (move() && isBlocked(false) && (d > 24 || d < -24)) {
         velY = JUMP;
      }
      state = velX != 0 ? 1 : 0;
      show(state);
   }

   /** x, then gravity and y, against the solid tiles; returns true when a wall stopped it. */
   private boolean move() {
      boolean wall = !step((fx + velX >> 8) - posX, false);
      if (wall) {
         velX = 0;
         fx = posX << 8;
      } else {
         fx += velX;
      }
      if (velY >= 0 && isBlocked(false)) {
         velY = 0;
         fy = posY << 8;
         return wall;
      }
      velY = Math.min(velY + GRAVITY, MAX_FALL);
      if (step((fy + velY >> 8) - posY, true)) {
         fy += velY;
      } else {
         velY = 0;
         fy = posY << 8;
      }
      return wall;
   }

   /** Moves d px one at a time while the body stays clear of solid tiles. */
   private boolean step(int d, boolean vertical) {
      int s = d < 0 ? -1 : 1;
      for (; d != 0; d -= s) {
         int x = vertical ? posX : posX + s;
         int y = vertical ? posY + s : posY;
         if (!free(x, y)) {
            return false;
         }
         posX = x;
         posY = y;
      }
      return true;
   }

   private boolean free(int x, int y) {
      for (int r = cell(y - tall); r <= cell(y - 1); r++) {
         for (int c = cell(x - halfW); c <= cell(x + halfW - 1); c++) {
            if (GameCanvas.getTile(c, r) != 0) {
               return false;
            }
         }
      }
      return true;
   }

   private static int cell(int v) {
      return v < 0 ? (v + 1) / 12 - 1 : v / 12;
   }

   void paint() {
      animate();
      Graphics g = GameCanvas.graphics;
      int s = type >= 0 && type < spriteIndexByType.length ? spriteIndexByType[type] : -1;
      // bit 0 is the visible bit; a hit makes the actor blink
      if (g == null || s < 0 || GameCanvas.sprites[s] == null || (flags & 1) == 0 || (hurtTimer & 2) != 0) {
         return;
      }
      SpriteSheet sheet = GameCanvas.sprites[s];
      sheet.paletteIndex = 0;
      computeBounds();
      // frames stand on the point they are drawn at (the body's bottom); the pieces' sheet 27,
      // shared with the upgrade panel, is centred on it
      int y = s == 27 ? (bounds[1] + bounds[3]) / 2 : bounds[3];
      sheet.drawAnimFrame(g, animId, animFrame, posX - GameCanvas.camX, y - GameCanvas.camY, facingLeft ? 1 : 0, 0, 0);
   }

   /** The defeated boss (menu 13): sparks fly out of it, then the stage is cleared. */
   void paintOverlay() {
      Graphics g = GameCanvas.graphics;
      counter++;
      g.setClip(0, 0, 130, 130);
      g.setColor((counter & 2) != 0 ? 0xFFFFFF : 0xFFDC42);
      int x = posX - GameCanvas.camX;
      int y = posY - tall / 2 - GameCanvas.camY;
      for (int i = 0; i < 10; i++) {
         int r = counter * particleSpeeds[i] / 2;
         g.fillRect(x + (GameCanvas.cos(particleAngles[i]) * r >> 8) - 2, y - (GameCanvas.sin(particleAngles[i]) * r >> 8) - 2, 4, 4);
      }
      if (counter >= 40) {
         flags &= ~1;
         GameCanvas.closeMenu();
         GameCanvas.setScreen(15);
      }
   }

   void setState(int s) {
      state = s;
      // 8 (attack) and 16 / 22 (a special move's wipe is over) last a few frames
      counter = 8;
      if (s == 16 || s == 22) {
         action = 0;
      }
   }

   int getState() {
      return state;
   }

   void setMode(int m) {
      kind = m;
   }

   /** A new actor relative to this one; a == -2 makes a script puppet of type b, kept out of the actor list. */
   Actor spawn(int a, int b, int anim, int dx, int dy, int n, boolean f) {
      Actor o = new Actor(a == -2 ? b : a, posX + dx, posY + dy);
      o.facingLeft = facingLeft;
      o.animId = anim;
      o.depth = n;
      o.spawnIndex = -1;
      lastCreated = o;
      if (a != -2) {
         GameCanvas.addActor(o);
      }
      return o;
   }

   void spawnEffect(int e, int x, int y) {
      Actor o = spawn(39, 17, 0, x - posX, y - posY, 302, false);
      o.velY = -256;
      o.lifeTimer = 1000;
   }

   void syncPosition() {
      fx = posX << 8;
      fy = posY << 8;
      computeBounds();
   }

   void computeBounds() {
      // a scene's bounds are its room, fixed by its record
      if (type == 22) {
         return;
      }
      // effects are placed by their centre, everything else by its feet
      int y = type == 39 ? posY + tall / 2 : posY;
      bounds[0] = posX - halfW;
      bounds[1] = y - tall;
      bounds[2] = posX + halfW;
      bounds[3] = y;
   }

   /** true: a solid tile right above the head; false: right under the feet. */
   boolean isBlocked(boolean up) {
      return !free(posX, up ? posY - 1 : posY + 1);
   }

   /** A scene becomes current: its bounds are the camera limits. */
   void enter() {
      GameCanvas.minX = bounds[0];
      GameCanvas.minY = bounds[1];
      GameCanvas.maxX = bounds[2];
      GameCanvas.bottomBound = bounds[3];
   }

   void checkTrigger() {
      Actor p = GameCanvas.player;
      if (p != null && GameCanvas.currentScene != this && p.posX >= bounds[0] && p.posX < bounds[2] && p.posY > bounds[1] && p.posY <= bounds[3]) {
         GameCanvas.setScene(this);
      }
   }

   /** Whether it is in view; also refreshes distance (65 px steps from the view's centre). */
   boolean isOnScreen() {
      computeBounds();
      int[] c = GameCanvas.cameraBounds;
      int dx = Math.max(0, Math.max(bounds[0] - c[0] - 65, c[0] + 65 - bounds[2]));
      int dy = Math.max(0, Math.max(bounds[1] - c[1] - 65, c[1] + 65 - bounds[3]));
      distance = Math.max(dx, dy) / 65;
      boolean on = overlaps(bounds, c);
      if (on) {
         wasOnScreen = true;
      }
      return on;
   }

   void leaveScreen() {
      wasOnScreen = false;
      // a flying effect is done once it has left the view
      if (type == 39) {
         GameCanvas.removeActor(this);
      }
   }

   void setFrame(int f) {
      animFrame = f;
   }

   boolean isTrigger() {
      return type == 23;
   }

   boolean isEnemy() {
      return type == 2 || type == 42;
   }

   void setActive(boolean on) {
      if (!on) {
         state = 0;
         action = 0;
         velX = 0;
         velY = 0;
      }
   }

   void attach(Actor a) {
      attachment = a;
   }

   void setParent(Actor a) {
      holder = a;
   }

   void countIfActive() {
      if (state != 0) {
         activeCount++;
      }
   }

   void release() {
      attachment = null;
      child = null;
   }

   /** A script animation: it counts as running for a few frames, then a queued one follows. */
   void setAnimation(int a) {
      show(a);
      animTimer = 10;
   }

   boolean isAnimating() {
      return animTimer > 0;
   }

   void queueAnimation(int a) {
      queued = a;
   }

   void setPosition(int x, int y) {
      posX = x;
      posY = y;
      syncPosition();
   }

   private void show(int a) {
      if (animId != a) {
         animId = a;
         animFrame = 0;
      }
   }

   private void animate() {
      if (animTimer > 0) {
         animTimer--;
      }
      if (animTimer == 0) {
         int a = queued >= 0 ? queued : nextAnimation;
         if (a >= 0) {
            queued = -1;
            nextAnimation = -1;
            setAnimation(a);
         }
      }
   }

   static {
      for (int i = 0; i < spriteIndexByType.length; i++) {
         spriteIndexByType[i] = -1;
      }
      spriteIndexByType[0] = 0;
      spriteIndexByType[2] = 2;
      spriteIndexByType[10] = 27;
      spriteIndexByType[14] = 27;
      spriteIndexByType[28] = 28;
      spriteIndexByType[39] = 17;
      spriteIndexByType[42] = 42;
      spriteIndexByType[69] = 1;
      spriteIndexByType[13] = 11;
      spriteIndexByType[73] = 24;
      spriteIndexByType[90] = 14;
   }
}
