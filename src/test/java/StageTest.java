/*
 * Plays stage 0 after a real new game: walking, jumping and attacking, a health piece, both
 * special moves, the pause menu, and damage to game over and retry. It then covers camera edges,
 * the trigger script that clears and saves the stage, continuing from that save, and quitting
 * through the pause menu. The setup drives from the start through the menu, story and map into
 * play once. Tests then run in name order, each starting where the previous one left off, so
 * values set in one test are checked in a later one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4-12, 14, 16 and 19 on stage 0, reached from the real start through a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
   @BeforeClass
   public static void toPlay() throws Exception {
      Play.toMenu();
      Play.newGameToPlay();
   }

   @Test
   public void a_aNewGameStartsOnTheFirstStageWithItsSceneCurrent() {
      assertEquals(0, GameCanvas.currentStage);
      // A new game starts with 60 health, and the camera's right limit must already come from the
      // current scene's bounds.
      assertEquals(60, GameCanvas.playerHealth);
      assertNotNull(GameCanvas.player);
      assertEquals(22, GameCanvas.currentScene.type);
      assertEquals(GameCanvas.currentScene.bounds[2], GameCanvas.maxX);
   }

   @Test
   public void b_thePlayerWalksJumpsAndAttacks() throws Exception {
      int x = GameCanvas.player.posX;
      // Holding key 6 for six frames moves the player right; key 2 is the jump, raising the
      // player, who lands back on the same row within 30 frames.
      Play.hold(54, 6);
      assertTrue(GameCanvas.player.posX > x);
      int y = GameCanvas.player.posY;
      Play.hold(50, 4);
      assertTrue(GameCanvas.player.posY < y);
      Play.frames(30);
      assertEquals(y, GameCanvas.player.posY);
      Play.key(53);
      // Key 5 attacks, which puts the player in state 8.
      assertEquals(8, GameCanvas.player.state);
   }

   @Test
   public void c_aPieceOpensTheUpgradePanelAndAKeyReturns() throws Exception {
      GameCanvas.playerHealth = 30;
      Actor piece = Play.find(10);
      // Standing 4 pixels left of the piece, type 10, picks it up and opens screen 32.
      Play.movePlayer(piece.posX - 4);
      Play.reach(32, 5000);
      Play.frames(12);
      assertEquals(1, GameCanvas.healthPieces);
      // Health was set to 30 first, so the piece's gain shows as 40 along with one counted piece.
      assertEquals(40, GameCanvas.playerHealth);
      Play.key(53);
      Play.reach(8, 2000);
      assertNull(Play.find(10));
   }

   @Test
   public void d_bothSpecialMovesPlayTheirWipeAndSpawn() throws Exception {
      // Power 60 pays for both moves: after key 1's move (action 18, state 16, which spawns a type
      // 39 actor) and key 3's move (action 23, state 22, which fires a projectile), 20 is left.
      GameCanvas.playerPower = 60;
      Play.key(49);
      assertEquals(18, GameCanvas.player.action);
      for (int t = 0; t < 200 && GameCanvas.player.state != 16; t++) {
         Play.frames(1);
      }
      assertEquals(16, GameCanvas.player.state);
      assertTrue(Actor.spawned.length > 0);
      assertSame(Actor.spawned[0], Play.find(39));
      Play.frames(20);
      Play.key(51);
      assertEquals(23, GameCanvas.player.action);
      for (int t = 0; t < 200 && GameCanvas.player.state != 22; t++) {
         Play.frames(1);
      }
      assertEquals(22, GameCanvas.player.state);
      assertNotNull(Actor.projectiles[0]);
      assertEquals(20, GameCanvas.playerPower);
   }

   @Test
   public void e_thePauseMenuOpensFromTheSoftKeyAndFromHidingAndResumes() throws Exception {
      Play.key(-1);
      Play.reach(14, 2000);
      Play.key(53);
      Play.reach(8, 2000);
      // Hiding and showing the canvas must open the pause menu, screen 14, just like the left soft
      // key.
      Play.game.hideNotify();
      Play.game.showNotify();
      Play.reach(14, 2000);
      Play.key(53);
      Play.reach(8, 2000);
   }

   @Test
   public void f_theEnemyHurtsThePlayerToGameOverAndRetryRestarts() throws Exception {
      int health = GameCanvas.playerHealth;
      // Each round drops the player onto the enemy, type 2, for at most 40 rounds, until contact
      // costs health.
      for (int t = 0; t < 40 && GameCanvas.playerHealth == health; t++) {
         Play.movePlayer(Play.find(2).posX);
      }
      assertTrue(GameCanvas.playerHealth < health);
      // With health at 1, the next hit must end play and open game over, screen 12.
      GameCanvas.playerHealth = 1;
      for (int t = 0; t < 60 && GameCanvas.currentScreen == 8; t++) {
         Play.movePlayer(Play.find(2).posX);
      }
      Play.reach(12, 3000);
      Play.frames(10);
      Play.key(-1);
      Play.reach(8, 8000);
      // Retry restores full health and reloads the enemy.
      assertEquals(GameCanvas.maxHealth, GameCanvas.playerHealth);
      assertNotNull(Play.find(2));
   }

   @Test
   public void h_theCameraFollowsTheWalkAndStopsAtTheScenesEdges() throws Exception {
      // The enemy is removed first so it cannot hurt the player during the walks.
      GameCanvas.removeActor(Play.find(2));
      Play.movePlayer(GameCanvas.currentScene.bounds[2] - 110);
      Play.hold(54, 25);
      Play.frames(40);
      // At the right edge the camera stops at maxX - 130, the view being 130 pixels wide; at the
      // left edge it stops at minX.
      assertEquals(GameCanvas.maxX - 130, GameCanvas.camX);
      Play.movePlayer(GameCanvas.currentScene.bounds[0] + 60);
      Play.hold(52, 40);
      Play.frames(40);
      assertEquals(GameCanvas.minX, GameCanvas.camX);
   }

   @Test
   public void i_theTriggersScriptTalksThenClearsTheStageWhichSavesAndUnlocks() throws Exception {
      // This health is what the stage clear saves; the continue test checks it comes back as 37.
      GameCanvas.playerHealth = 37;
      Play.runTrigger();
      Play.reach(15, 3000);
      Play.frames(10);
      Play.key(-1);
      Play.reach(19, 3000);
      assertEquals(1, GameCanvas.highestUnlockedStage);
      // Clearing stage 0 unlocks stage 1 and writes 1 into the short at byte 16 of the save data.
      assertEquals(1, GameCanvas.readShort(GameCanvas.saveData, 16));
   }

   @Test
   public void j_continueLoadsTheSavedStage() throws Exception {
      Play.waitForMap();
      Play.key(-4);
      Play.reach(2, 3000);
      // Health is changed so only a real load from the save can bring back 37.
      GameCanvas.playerHealth = 5;
      // With a save present, menu item 1 is the one this test selects to continue.
      while (GameCanvas.menuCursor != 1) {
         Play.key(54);
      }
      Play.key(53);
      Play.reach(9, 3000);
      // the saved stage was cleared, so play goes on with the next one
      assertEquals(GameCanvas.readByte(GameCanvas.saveData, 14) + 1, GameCanvas.currentStage);
      Play.startStage();
      assertEquals(37, GameCanvas.playerHealth);
   }

   @Test
   public void k_quittingFromThePauseMenuAsksThenUnloadsTheStage() throws Exception {
      Play.key(-1);
      Play.reach(14, 2000);
      while (GameCanvas.menuCursor != 4) {
         // Key 8 moves down the pause menu to item 4, the quit item.
         Play.key(56);
      }
      Play.key(53);
      // Quitting first asks, so the screen stays 14 until the left soft key confirms.
      assertEquals(14, GameCanvas.currentScreen);
      Play.key(-1);
      Play.reach(2, 3000);
      // Back on the main menu the stage is unloaded, leaving no actors.
      assertEquals(0, GameCanvas.actorCount);
   }
}
