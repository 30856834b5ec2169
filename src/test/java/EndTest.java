/*
 * Drives the running game from the main menu into late stages through the cheat's stage select. It
 * checks that the stage 8 boss can be beaten through to the stage clear and the map, and that the
 * scripted ending writes the save and walks its screens back to the menu. It also checks that
 * stage 3's two helpers trail the player in order. Tests run in name order, each starting where
 * the previous one left the game, so the first test's menu and cheat entry serve the later ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13, 15 and 18 (screen 27) on the last stage, and the fourth stage's helpers, reached through
 * the god mode stage select.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
   /** With the cheat entered, 0 counts the stage up and * loads it. */
   private static void loadStage(int mode) throws Exception {
      // Key 0 steps currentStage until it equals mode; if it never does, this loop does not end.
      while (GameCanvas.currentStage != mode) {
         Play.key(48);
      }
      Play.key(42);
      Play.reach(9, 3000);
      Play.startStage();
   }

   @Test
   public void a_theBossGaugeFallsToItsDefeatAndTheStageClears() throws Exception {
      Play.toMenu();
      Play.key(49);
      Play.key(48);
      Play.key(48);
      Play.key(53);
      loadStage(8);
      Actor boss = Actor.boss;
      assertNotNull(boss);
      assertEquals(boss.health, Actor.bossMaxHp);
      // In play, the star key must turn god mode on.
      Play.key(42);
      assertTrue(Actor.godMode);
      int health = boss.health;
      // Each round puts the player 16 pixels left of the boss and attacks, for at most 200 rounds
      // or until the boss's health reaches 0.
      for (int t = 0; t < 200 && boss.health > 0; t++) {
         Play.movePlayer(boss.posX - 16);
         Play.key(53);
      }
      assertTrue(boss.health < health);
      assertEquals(0, boss.health);
      Play.reach(15, 8000);
      Play.frames(10);
      Play.key(-1);
      Play.reach(19, 3000);
   }

   @Test
   public void b_theEndingSavesThenCreditsThenThePromotionInfo() throws Exception {
      Play.waitForMap();
      Play.key(-4);
      Play.reach(2, 3000);
      loadStage(8);
      Play.runTrigger();
      Play.reach(6, 5000);
      // The short at byte 24 of the save data must read 1 once the ending's script has run.
      assertEquals(1, GameCanvas.readShort(GameCanvas.saveData, 24));
      Play.key(-4);
      Play.reach(27, 3000);
      Play.key(53);
      Play.reach(7, 3000);
      Play.key(-4);
      Play.reach(2, 3000);
   }

   @Test
   public void c_theFourthStagesTwoHelpersWalkAfterThePlayerOneBehindTheOther() throws Exception {
      loadStage(3);
      Actor first = GameCanvas.helper1;
      Actor second = GameCanvas.helper2;
      assertNotNull(GameCanvas.sprites[1]);
      Play.movePlayer(130);
      Play.frames(80);
      assertTrue(first.posX > 90);
      // After 80 frames both helpers must have followed the player's move to 130 and stay left of
      // it, helper1 behind helper2.
      assertTrue(first.posX < second.posX && second.posX < GameCanvas.player.posX);
   }
}
