/*
 * Plays the menus from a cold start: loading up to the sound prompt, the sound answer, menu
 * wrapping and the sound toggle. It then covers the cheat sequence, the help pages, the about text
 * and its scroll, both promotion items and exit. Tests run in name order and each relies on the
 * screen the previous one ended on, so an early failure leaves later tests on the wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-3 and 17-19 from the real start: loading, sound prompt, main menu, help, about, promotion, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /** Main menu items without a save: NEW GAME, MORE GAMES, EXTRAS, SOUND, HELP, ABOUT, EXIT. */
   private static void select(int item) throws InterruptedException {
      // Key 6 moves the cursor down one item; an item outside 0 to 6 makes this loop spin forever.
      while (GameCanvas.menuCursor != item) {
         Play.key(54);
      }
      Play.key(53);
   }

   @Test
   public void a_loadingEndsOnTheSoundPromptWithEverythingLoaded() throws Exception {
      Play.start();
      // Loading can be slow, so up to 20 seconds are allowed to reach the sound prompt, screen 23.
      Play.reach(23, 20000);
      assertNotNull(GameCanvas.font);
      assertNotNull(GameCanvas.sprites[29]);
      assertNotNull(GameCanvas.sprites[27]);
      assertEquals(256, GameCanvas.sineTable.length);
      assertNotNull(GameCanvas.getText(0, 22));
   }

   @Test
   public void b_theSoundAnswerIsKeptThenSplashThenMenu() throws Exception {
      // The left soft key answers the prompt with yes, which soundEnabled must keep.
      Play.key(-1);
      Play.reach(18, 3000);
      assertTrue(GameCanvas.soundEnabled);
      Play.key(53);
      Play.reach(2, 3000);
   }

   @Test
   public void c_theMenuWrapsBothWaysAndSoundToggles() throws Exception {
      assertEquals(0, GameCanvas.menuCursor);
      // Key 4 on the first item wraps to the last, 6, and key 6 wraps back to 0, so the menu has
      // seven items.
      Play.key(52);
      assertEquals(6, GameCanvas.menuCursor);
      Play.key(54);
      assertEquals(0, GameCanvas.menuCursor);
      // Selecting SOUND flips soundEnabled off and leaves the main menu open.
      select(3);
      assertFalse(GameCanvas.soundEnabled);
      assertEquals(2, GameCanvas.currentScreen);
   }

   @Test
   public void d_theCheatSequenceEntersGodModeWithoutSelecting() throws Exception {
      // Keys 1, 0, 0 then 5 form the cheat; the closing 5 must not also select the item under the
      // cursor, so the screen stays 2.
      Play.key(49);
      Play.key(48);
      Play.key(48);
      Play.key(53);
      assertTrue(GameCanvas.cheatsUnlocked);
      assertEquals(2, GameCanvas.currentScreen);
   }

   @Test
   public void e_helpTurnsThreePagesAndBackReturns() throws Exception {
      select(4);
      Play.reach(5, 2000);
      // On help, menuCursor is the page index: two steps right reach page 2, a third wraps to 0,
      // and key 4 wraps back to 2.
      Play.key(54);
      Play.key(54);
      assertEquals(2, GameCanvas.menuCursor);
      Play.key(54);
      assertEquals(0, GameCanvas.menuCursor);
      Play.key(52);
      assertEquals(2, GameCanvas.menuCursor);
      Play.key(-4);
      Play.reach(2, 2000);
   }

   @Test
   public void f_aboutShowsTheVersionAndScrolls() throws Exception {
      select(5);
      Play.reach(6, 2000);
      String about = GameCanvas.getText(0, 28);
      // The about text must no longer hold the X.X.X pattern and must show 0.0.0 in its place.
      assertFalse(about.indexOf("X.X.X") >= 0);
      assertTrue(about.indexOf("0.0.0") >= 0);
      // textScrollY is private, so it is read by reflection; it must shrink over five frames as
      // the text scrolls up.
      int y = Play.field("textScrollY");
      Play.frames(5);
      assertTrue(Play.field("textScrollY") < y);
      Play.key(-4);
      Play.reach(2, 2000);
   }

   @Test
   public void g_bothPromotionItemsOpenTheStandInAndBackReturns() throws Exception {
      select(1);
      Play.reach(7, 2000);
      Play.key(-4);
      Play.reach(2, 2000);
      select(2);
      Play.reach(7, 2000);
      Play.key(-4);
      Play.reach(2, 2000);
   }

   @Test
   public void h_exitAsksThenEndsTheLoop() throws Exception {
      select(6);
      // Selecting EXIT only asks first; the left soft key confirms and leads to screen 11.
      assertEquals(2, GameCanvas.currentScreen);
      Play.key(-1);
      Play.reach(11, 2000);
      // With the loop ended, animFrame stops advancing, so it must be unchanged after 300 ms.
      int frame = GameCanvas.animFrame;
      Thread.sleep(300);
      assertEquals(frame, GameCanvas.animFrame);
   }
}
