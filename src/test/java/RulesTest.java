import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly while run() is paused on the main menu. */
public class RulesTest {
   @BeforeClass
   public static void toMenu() throws Exception {
      Play.toMenu();
      Play.pause();
   }

   @AfterClass
   public static void leave() {
      Play.resume();
   }

   @Before
   public void clearInput() {
      GameCanvas.clearInput();
   }

   private static Actor actor(int type, int id) {
      return new Actor(new short[] {(short) type, (short) id, 60, 60, 1}, 0, 5);
   }

   @Test
   public void aPressIsSeenOnExactlyOneFrameAndHeldUntilReleased() {
      Play.game.keyPressed(53);
      assertFalse(GameCanvas.isPressed(32));
      GameCanvas.updateInput();
      assertTrue(GameCanvas.isPressed(32));
      GameCanvas.updateInput();
      assertFalse(GameCanvas.isPressed(32));
      assertTrue(GameCanvas.isHeld(32));
      Play.game.keyReleased(53);
      assertFalse(GameCanvas.isHeld(32));
   }

   @Test
   public void aNewDirectionCancelsTheOthersAndUnknownKeysAreIgnored() {
      Play.game.keyPressed(52);
      Play.game.keyPressed(54);
      Play.game.keyPressed(-2);
      GameCanvas.updateInput();
      assertEquals(64, GameCanvas.pressedKeys);
   }

   @Test
   public void theCameraStaysInsideTheSceneAndTheLowerBoundWins() {
      GameCanvas.bonusCount = 24;
      GameCanvas.maxX = 300;
      GameCanvas.minY = 12;
      GameCanvas.bottomBound = 200;
      GameCanvas.camX = 10;
      GameCanvas.ammoCount = 150;
      GameCanvas.clampScroll();
      assertEquals(24, GameCanvas.camX);
      assertEquals(70, GameCanvas.ammoCount);
      GameCanvas.camX = 250;
      GameCanvas.ammoCount = 0;
      GameCanvas.clampScroll();
      assertEquals(170, GameCanvas.camX);
      assertEquals(12, GameCanvas.ammoCount);
      GameCanvas.maxX = 100;
      GameCanvas.camX = 0;
      GameCanvas.clampScroll();
      assertEquals(24, GameCanvas.camX);
   }

   @Test
   public void aShakeEndsWhereItStartedAndNeverLeavesTheMap() throws Exception {
      Method step = GameCanvas.class.getDeclaredMethod("applyScrollDamping");
      step.setAccessible(true);
      GameCanvas.fadeSpeed = 288;
      GameCanvas.bonusIcon = 132;
      GameCanvas.camX = 50;
      GameCanvas.ammoCount = 1;
      GameCanvas.frameCount = 0;
      GameCanvas.pickCursor = 0;
      GameCanvas.startShake(7, 0);
      assertEquals(6, GameCanvas.frameCount);
      for (int i = 0; i < 6; i++) {
         step.invoke(null);
         assertTrue(GameCanvas.camX >= 47 && GameCanvas.camX <= 53);
      }
      assertEquals(50, GameCanvas.camX);
      GameCanvas.startShakeY(-5);
      for (int i = 0; i < 5; i++) {
         step.invoke(null);
         assertTrue(GameCanvas.ammoCount >= 0 && GameCanvas.ammoCount <= 2);
      }
      assertEquals(0, GameCanvas.pickCursor);
   }

   @Test
   public void archiveEntriesReadWholeAndEmptyOnesAreNull() throws Exception {
      GameCanvas.openResource("/17");
      byte[] sine = GameCanvas.readChunk(0);
      GameCanvas.closeResource();
      assertEquals(1024, sine.length);
      assertEquals(256, (sine[256] & 255) | (sine[257] & 255) << 8);
      GameCanvas.openResource("/16");
      assertNull(GameCanvas.readChunk(0));
      assertNotNull(GameCanvas.readChunk(3));
      GameCanvas.closeResource();
   }

   @Test
   public void removedActorsLeaveHolesThatAreRefilledLastFreedFirst() {
      GameCanvas.actorCount = 0;
      GameCanvas.freeSlotCount = 0;
      GameCanvas.currentTable = new short[30];
      GameCanvas.tableLength = 0;
      Actor a = actor(39, 7);
      Actor b = actor(39, 8);
      Actor c = actor(39, 9);
      GameCanvas.addActor(a);
      GameCanvas.addActor(b);
      GameCanvas.addActor(c);
      a.saveSlot = 5;
      a.flags |= 0x200;
      GameCanvas.removeActor(a);
      GameCanvas.removeActor(b);
      assertNull(GameCanvas.actors[0]);
      assertEquals(3, GameCanvas.actorCount);
      assertEquals(-99, GameCanvas.keyHeld[5]);
      assertEquals(7, GameCanvas.currentTable[0]);
      assertEquals(1, GameCanvas.tableLength);
      Actor d = actor(39, 10);
      GameCanvas.addActor(d);
      assertSame(d, GameCanvas.actors[1]);
      c.flags |= 0x2000;
      GameCanvas.removeActor(c);
      assertSame(c, GameCanvas.actors[2]);
      assertEquals(0x2400, c.flags & 0x2400);
   }
}
