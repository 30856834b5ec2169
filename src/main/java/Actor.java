import javax.microedition.lcdui.Graphics;

/** Skeleton: every member GameCanvas uses; behaviour to come (issues 5 and 6). */
final class Actor {
   static Graphics graphics;
   static boolean canRecharge;
   static int hudIcon;
   static int controlMode;
   static int[] typeTable = new int[1];
   static int[] indexTable = new int[1];
   static int stageIndex;
   static int[] countTable = new int[1];
   static int spawnMode;
   static int spawnLayer;
   static int spawnCount;
   static Actor[] spawned;
   static Actor[] guards;
   static int progress;
   static Actor pendingMenu;
   static boolean aimFlag;
   static int aimStep;
   static int aimDir;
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
   static int comboTimer;
   static int comboCount;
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

   int posX, posY, velX, velY, type, id, health, flags, state, action, kind, subType, typeCode, spawnId, spawnIndex, saveSlot, lifeTimer, counter, targetId, linkedId, depth, distance, sceneType, animId, animFrame, animationIndex, nextAnimation, stateData, extraData, position, positionDelta;
   boolean facingLeft, isCarried, stuck, onPlatform, updated, wasOnScreen, visible;
   int[] bounds = new int[4];
   int[] zone;
   Actor target, linkedActor, partner, child, attachment, collider, trigger, listLink, source, holder, carried, follower, leader, blocker;

   Actor(short[] rec, int dataStart, int count) {
   }

   static boolean isValidType(int t) { return false; }
   static void saveProgress() { }
   static boolean zonesOverlap(int[] a, int[] b) { return true; }
   static boolean zonesAdjacent(int[] a, int[] b) { return false; }
   static boolean overlaps(int[] a, int[] b) { return false; }
   static boolean isBoosting() { return false; }
   static void resetAll() { }
   static void clearStatics() { }
   static void drawSpinner(int x, int y, int cx, int cy, int r1, int r2, int phase, boolean on) { }
   static void setCinematic(boolean on) { }

   void update() { updated = true; }
   void paint() { }
   void paintOverlay() { }
   void setState(int s) { state = s; }
   int getState() { return state; }
   void setMode(int m) { }
   Actor spawn(int a, int b, int anim, int dx, int dy, int n, boolean f) { return null; }
   void spawnEffect(int e, int x, int y) { }
   void syncPosition() { }
   void computeBounds() { }
   boolean isBlocked(boolean up) { return false; }
   void enter() { }
   void checkTrigger() { }
   boolean isOnScreen() { return false; }
   void leaveScreen() { wasOnScreen = false; }
   void setFrame(int f) { }
   boolean isTrigger() { return false; }
   boolean isEnemy() { return false; }
   void setActive(boolean on) { }
   void attach(Actor a) { }
   void setParent(Actor a) { }
   void checkProgress() { }
   void release() { }
   void applyParams(short[] rec) { }
   void setAnimation(int a) { }
   boolean isAnimating() { return false; }
   void queueAnimation(int a) { }
   void setPosition(int x, int y) { posX = x; posY = y; }
}
