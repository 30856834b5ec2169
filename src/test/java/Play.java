import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a screen, as the README's headless start does,
 * and plays it through its keys while GameCanvas.run() paints the frames.
 */
final class Play {
   static GameCanvas game;

   static void start() throws Exception {
      if (game == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftSOFD"});
         while (GloftSOFD.game == null) {
            Thread.sleep(10);
         }
         game = GloftSOFD.game;
      }
   }

   /** Waits until run() has painted n more frames. */
   static void frames(int n) throws InterruptedException {
      for (int i = 0; i < n; i++) {
         int frame = GameCanvas.animFrame;
         for (int t = 0; t < 1000 && GameCanvas.animFrame == frame; t++) {
            Thread.sleep(2);
         }
      }
   }

   static void key(int code) throws InterruptedException {
      game.keyPressed(code);
      frames(2);
      game.keyReleased(code);
      frames(2);
   }

   /** Holds a key down for n frames. */
   static void hold(int code, int n) throws InterruptedException {
      game.keyPressed(code);
      frames(n);
      game.keyReleased(code);
      frames(1);
   }

   /** Waits up to ms for screen id `screen`; true when it came. */
   static boolean until(int screen, int ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (GameCanvas.currentScreen != screen && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      return GameCanvas.currentScreen == screen;
   }

   /** Waits up to ms for screen `screen`, failing with the screen it is on instead. */
   static void reach(int screen, int ms) throws InterruptedException {
      check(until(screen, ms), "screen " + screen);
   }

   /** From the start to the main menu, answering the sound prompt with no. */
   static void toMenu() throws Exception {
      start();
      check(until(23, 20000), "sound prompt");
      key(-4);
      check(until(18, 5000), "splash");
      key(53);
      check(until(2, 5000), "main menu");
   }

   /** From the main menu through a new game, its story and the map into stage 0's play. */
   static void newGameToPlay() throws Exception {
      key(53);
      check(until(20, 3000), "story");
      key(-1);
      check(until(19, 3000), "map");
      waitForMap();
      key(53);
      check(until(9, 3000), "stage loading");
      startStage();
   }

   /** On the stage loading screen: waits for its last step, then a key starts play. */
   static void startStage() throws Exception {
      frames(3);
      for (int t = 0; t < 400 && !GameCanvas.loadComplete; t++) {
         frames(1);
      }
      key(53);
      check(until(8, 3000), "play");
   }

   /** Waits until the world map has loaded and its cursor rests. */
   static void waitForMap() throws Exception {
      for (int t = 0; t < 200 && (GameCanvas.subState != 0 || field("moveState") != 2); t++) {
         frames(1);
      }
   }

   /** The first actor of a type in the stage, or null. */
   static Actor find(int type) {
      for (int i = 0; i < GameCanvas.actorCount; i++) {
         if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == type) {
            return GameCanvas.actors[i];
         }
      }
      return null;
   }

   /** Puts the player beside a point, as a script's move does, and waits a frame. */
   static void movePlayer(int x) throws InterruptedException {
      GameCanvas.player.setPosition(x, GameCanvas.player.posY);
      frames(2);
   }

   /** Walks into the stage's script trigger, then pages its dialog with 5 until play is left. */
   static void runTrigger() throws Exception {
      movePlayer(find(23).posX - 60);
      game.keyPressed(54);
      for (int t = 0; t < 60 && GameCanvas.openMenuId != 5; t++) {
         frames(1);
      }
      game.keyReleased(54);
      check(GameCanvas.openMenuId == 5, "the script's dialog");
      for (int t = 0; t < 20 && GameCanvas.currentScreen == 8; t++) {
         key(53);
      }
   }

   /** Stops run()'s frames (as the MIDlet's pause does) so a test can call the rules directly. */
   static void pause() throws InterruptedException {
      game.pause();
      Thread.sleep(100);
   }

   static void resume() {
      game.resume();
   }

   /** A private static int of GameCanvas. */
   static int field(String name) throws Exception {
      java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(null);
   }

   static void check(boolean ok, String what) {
      if (!ok) {
         throw new AssertionError("did not reach " + what + ", screen " + GameCanvas.currentScreen);
      }
   }
}
