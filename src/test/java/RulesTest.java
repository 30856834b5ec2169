/*
 * Tests single game rules by calling them directly: input latching, camera clamping and shaking,
 * archive reading, actor slots and removed ids, the save record, script opcodes and text wrapping.
 * The class reaches the main menu once and pauses run() so the frame loop cannot overwrite the
 * statics a test sets, then resumes it at the end. Each test sets the statics it needs itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly while run() is paused on the main menu. */
public class RulesTest {
   @BeforeClass
   public static void toMenu() throws Exception {
      Play.toMenu();
      // Pausing after reaching the menu keeps run() from reading input or moving the camera while
      // tests poke the statics.
      Play.pause();
   }

   @AfterClass
   public static void leave() {
      Play.resume();
   }

   @Before
   public void clearInput() {
      // Key state is static, so it is cleared before each test to keep one test's presses out of
      // the next.
      GameCanvas.clearInput();
   }

   private static Actor actor(int type, int id) {
      // Builds an actor from a record of type, id, x 60, y 60 and 1, the same five values
      // loadActors reads from the stream below.
      return new Actor(new short[] {(short) type, (short) id, 60, 60, 1}, 0, 5);
   }

   @Test
   public void aPressIsSeenOnExactlyOneFrameAndHeldUntilReleased() {
      // A press is latched only when updateInput runs: bit 32 for key 5 appears on the first
      // update, is gone from the pressed set on the second, yet stays held until the key is
      // released.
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
      // Key 4 then key 6 were pressed; only the later direction's bit, 64, survives, and key -2
      // adds nothing.
      assertEquals(64, GameCanvas.pressedKeys);
   }

   @Test
   public void theCameraStaysInsideTheSceneAndTheLowerBoundWins() {
      GameCanvas.minX = 24;
      GameCanvas.maxX = 300;
      GameCanvas.minY = 12;
      GameCanvas.bottomBound = 200;
      GameCanvas.camX = 10;
      GameCanvas.camY = 150;
      // The view is 130 wide and 130 high: camY 150 with bottomBound 200 clamps to 200 - 130 = 70,
      // and camX 10 rises to minX 24.
      GameCanvas.clampScroll();
      assertEquals(24, GameCanvas.camX);
      assertEquals(70, GameCanvas.camY);
      GameCanvas.camX = 250;
      GameCanvas.camY = 0;
      GameCanvas.clampScroll();
      // camX 250 is cut to maxX - 130 = 170, and camY 0 rises to minY 12.
      assertEquals(170, GameCanvas.camX);
      assertEquals(12, GameCanvas.camY);
      GameCanvas.maxX = 100;
      GameCanvas.camX = 0;
      GameCanvas.clampScroll();
      // With maxX 100 the upper limit is 100 - 130 = -30, below minX; the lower bound 24 is
      // applied last, so it wins.
      assertEquals(24, GameCanvas.camX);
   }

   @Test
   public void aShakeEndsWhereItStartedAndNeverLeavesTheMap() throws Exception {
      Method step = GameCanvas.class.getDeclaredMethod("applyCameraShake");
      step.setAccessible(true);
      GameCanvas.mapPixelWidth = 288;
      GameCanvas.mapPixelHeight = 132;
      GameCanvas.camX = 50;
      GameCanvas.camY = 1;
      GameCanvas.shakeFramesX = 0;
      GameCanvas.shakeFramesY = 0;
      // A shake of 7 sets 6 frames; each step keeps camX within 3 of 50 and the last one returns
      // it exactly to 50.
      GameCanvas.startShake(7, 0);
      assertEquals(6, GameCanvas.shakeFramesX);
      for (int i = 0; i < 6; i++) {
         step.invoke(null);
         assertTrue(GameCanvas.camX >= 47 && GameCanvas.camX <= 53);
      }
      assertEquals(50, GameCanvas.camX);
      // A vertical shake of -5 runs 5 steps; starting at camY 1, the view must stay within rows 0
      // to 2, never above the map, and the counter ends at 0.
      GameCanvas.startShakeY(-5);
      for (int i = 0; i < 5; i++) {
         step.invoke(null);
         assertTrue(GameCanvas.camY >= 0 && GameCanvas.camY <= 2);
      }
      assertEquals(0, GameCanvas.shakeFramesY);
   }

   @Test
   public void archiveEntriesReadWholeAndEmptyOnesAreNull() throws Exception {
      GameCanvas.openResource("/17");
      // Chunk 0 of archive 17 reads whole as 1024 bytes; bytes 256 and 257, taken low byte first,
      // must form 256.
      byte[] sine = GameCanvas.readChunk(0);
      GameCanvas.closeResource();
      assertEquals(1024, sine.length);
      assertEquals(256, (sine[256] & 255) | (sine[257] & 255) << 8);
      GameCanvas.openResource("/16");
      // In archive 16 chunk 0 is empty and comes back null, while chunk 3 has data.
      assertNull(GameCanvas.readChunk(0));
      assertNotNull(GameCanvas.readChunk(3));
      GameCanvas.closeResource();
   }

   @Test
   public void removedActorsLeaveHolesThatAreRefilledLastFreedFirst() throws Exception {
      // Resets the table and the removed-id list so the slot numbers asserted below start from 0.
      GameCanvas.actorCount = 0;
      GameCanvas.freeSlotCount = 0;
      GameCanvas.removedIds = new short[30];
      GameCanvas.removedIdCount = 0;
      Actor a = actor(39, 7);
      Actor b = actor(39, 8);
      Actor c = actor(39, 9);
      GameCanvas.addActor(a);
      GameCanvas.addActor(b);
      GameCanvas.addActor(c);
      a.saveSlot = 5;
      a.flags |= 0x200;
      // Removing a leaves a null hole at slot 0 and keeps actorCount at 3. Because a had flag
      // 0x200, its save slot 5 is marked -99 and its id 7 is recorded. b had no such flag, so only
      // one id is recorded.
      GameCanvas.removeActor(a);
      GameCanvas.removeActor(b);
      assertNull(GameCanvas.actors[0]);
      assertEquals(3, GameCanvas.actorCount);
      assertEquals(-99, GameCanvas.actorSlotMarks[5]);
      assertEquals(7, GameCanvas.removedIds[0]);
      assertEquals(1, GameCanvas.removedIdCount);
      Actor d = actor(39, 10);
      // The next add reuses the hole freed last, slot 1 from b, not slot 0.
      GameCanvas.addActor(d);
      assertSame(d, GameCanvas.actors[1]);
      c.flags |= 0x2000;
      // An actor with flag 0x2000 stays in its slot when removed and gains flag 0x400 instead.
      GameCanvas.removeActor(c);
      assertSame(c, GameCanvas.actors[2]);
      assertEquals(0x2400, c.flags & 0x2400);
      // the next load of the stage's records skips id 7, and only the table's used part
      GameCanvas.actorCount = 0;
      GameCanvas.freeSlotCount = 0;
      // Two records, each a 5 followed by five little-endian shorts: type 39 with id 7, then type
      // 39 with id 0.
      GameCanvas.actorStream = new byte[] {5, 39, 0, 7, 0, 60, 0, 60, 0, 1, 0, 5, 39, 0, 0, 0, 60, 0, 60, 0, 1, 0};
      Method load = GameCanvas.class.getDeclaredMethod("loadActors", boolean.class);
      load.setAccessible(true);
      load.invoke(null, false);
      // Id 7 is in removedIds and is skipped. Id 0 still loads although the unused tail of
      // removedIds is all zeros, which shows only the first removedIdCount entries are checked.
      assertEquals(1, GameCanvas.actorCount);
      assertEquals(0, GameCanvas.actors[0].id);
   }

   @Test
   public void theSaveRecordComesBackThroughTheRecordStoreAndTheLoaders() throws Exception {
      GameCanvas.player = actor(0, 1);
      GameCanvas.player.posX = 77;
      GameCanvas.player.posY = 96;
      GameCanvas.player.facingLeft = true;
      GameCanvas.currentStage = 4;
      GameCanvas.highestUnlockedStage = 5;
      GameCanvas.skipSavedPosition = false;
      GameCanvas.playerHealth = 33;
      GameCanvas.maxHealth = 80;
      GameCanvas.powerUpgrades = 3;
      GameCanvas.tickCount = 70000;
      Actor.gateOpened = true;
      GameCanvas.removedIdTables[4][0] = 12;
      GameCanvas.removedIdCount = 1;
      GameCanvas.actorSlotMarks[3] = -99;
      // saveProgress copies the live state into saveData, saveSeedRecord(true) writes it to the
      // record store, and after zeroing saveData, saveSeedRecord(false) reads it back.
      Actor.saveProgress();
      GameCanvas.saveSeedRecord(true);
      java.util.Arrays.fill(GameCanvas.saveData, (byte) 0);
      GameCanvas.saveSeedRecord(false);
      // Live values are wiped so the checks below can only pass if the loaders restore them from
      // the record read back.
      GameCanvas.player.posX = GameCanvas.player.posY = 0;
      GameCanvas.player.facingLeft = false;
      GameCanvas.playerHealth = GameCanvas.maxHealth = GameCanvas.powerUpgrades = GameCanvas.tickCount = 0;
      Actor.gateOpened = false;
      GameCanvas.removedIdTables[4][0] = 0;
      GameCanvas.actorSlotMarks[3] = 0;
      // Bytes 14 and 15 of the record hold the current stage, 4, and the highest unlocked stage,
      // 5.
      assertEquals(4, GameCanvas.readByte(GameCanvas.saveData, 14));
      assertEquals(5, GameCanvas.readByte(GameCanvas.saveData, 15));
      // loadStageTables must run before loadStageState, which is private and called by reflection.
      GameCanvas.loadStageTables();
      Method load = GameCanvas.class.getDeclaredMethod("loadStageState");
      load.setAccessible(true);
      load.invoke(null);
      assertEquals(77, GameCanvas.player.posX);
      assertEquals(96, GameCanvas.player.posY);
      assertTrue(GameCanvas.player.facingLeft);
      assertEquals(33, GameCanvas.playerHealth);
      assertEquals(80, GameCanvas.maxHealth);
      assertEquals(3, GameCanvas.powerUpgrades);
      assertEquals(70000, GameCanvas.tickCount);
      assertTrue(Actor.gateOpened);
      // Stage 4's removed id 12 comes back as the current removedIds list, with its count of 1.
      assertEquals(1, GameCanvas.removedIdCount);
      assertEquals(12, GameCanvas.removedIds[0]);
      assertEquals(-99, GameCanvas.actorSlotMarks[3]);
   }

   @Test
   public void aScriptStepActsOnlyAtItsTimeAndMovesOrFlagsItsActor() {
      GameCanvas.actorCount = 0;
      GameCanvas.freeSlotCount = 0;
      Actor a = actor(39, 21);
      GameCanvas.addActor(a);
      byte[] move = {21, 0, 100, 0, 40, 0};
      // The move's three little-endian shorts are actor id 21, x 100 and y 40; it consumes 6
      // bytes, and at time 3 of a step timed 4 it leaves the actor at 60.
      assertEquals(6, GameCanvas.executeOpcode(0x64, move, 0, 3, 4, a));
      assertEquals(60, a.posX);
      // At time 4 the move applies and the actor lands at 100, 40.
      GameCanvas.executeOpcode(0x64, move, 0, 4, 4, a);
      assertEquals(100, a.posX);
      assertEquals(40, a.posY);
      byte[] bits = {0x10, 0, 2, 0};
      // Opcode 0x6B sets flags from two shorts, low half 0x10 and high half 2, giving 0x20010.
      GameCanvas.executeOpcode(0x6B, bits, 0, 1, 1, a);
      assertEquals(0x20010, a.flags & 0x20010);
      // Opcode 0x6C clears the low bits 0x10 and leaves the high bit 0x20000 set.
      GameCanvas.executeOpcode(0x6C, new byte[] {0x10, 0, 0, 0}, 0, 1, 1, a);
      assertEquals(0x20000, a.flags & 0x20010);
   }

   @Test
   public void wrappedTextPagesByLinesAndReturnsTheBottomOfTheBlock() {
      SpriteSheet font = GameCanvas.font;
      Graphics g = Image.createImage(130, 130).getGraphics();
      // Line pitch is the font's metric plus 3 pixels of spacing; the last line adds no spacing,
      // hence the -3 below.
      int pitch = (font.metrics[1] & 255) + 3;
      String text = "ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT";
      // A leading } must not change the line count, so both wraps give the same dialogLinesLeft.
      font.wrapText("}" + text, 50);
      int lines = GameCanvas.dialogLinesLeft;
      assertTrue(lines > 3);
      font.wrapText(text, 50);
      assertEquals(lines, GameCanvas.dialogLinesLeft);
      // Anchor 17 is HCENTER | TOP and -1 draws every line, so the bottom is 10 + lines * pitch -
      // 3.
      assertEquals(10 + lines * pitch - 3, font.drawWrappedString(g, text, 65, 10, 17, 50, 0, -1));
      assertEquals(10 + 2 * pitch - 3, font.drawWrappedString(g, text, 65, 10, 17, 50, 2, 2));
      // Starting at the last line leaves one line to draw even though two were asked for.
      assertEquals(10 + pitch - 3, font.drawWrappedString(g, text, 65, 10, 17, 50, lines - 1, 2));
      int h = 2 * pitch - 3;
      // Anchor 3 is HCENTER | VCENTER, so a two-line block of height h centered on 65 ends at 65 -
      // h / 2 + h.
      assertEquals(65 - h / 2 + h, font.drawWrappedString(g, text, 65, 65, 3, 50, 0, 2));
      font.wrapText("UNBREAKABLEWORDLONGERTHANTHEWIDTH", 20);
      // A word wider than the width is not split and stays on a single line.
      assertEquals(1, GameCanvas.dialogLinesLeft);
   }
}
