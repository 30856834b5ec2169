import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the maker's in-game promotion module (screen 7, menu items 117 and 5, screen 27),
 * which no registry serves. It is always available and activated, shows the text it was started
 * with, and finishes on the back key.
 */
final class Platform {
   private static String text = "";
   private static int width;
   private static int height;

   static void init(GloftSOFD midlet, Display display, int w, int h) {
      width = w;
      height = h;
   }

   static boolean isAvailable() {
      return true;
   }

   static boolean isActivated() {
      return true;
   }

   static void start(String message, int mode) {
      text = message;
   }

   static void startAlt(String message, int mode) {
      text = message;
   }

   static void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(0xffffff);
      g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
   }

   /** 0x1A is the back key. */
   static boolean handleKey(int key) {
      return key == 0x1A;
   }

   static void drawIcon(Graphics g, Image image, int x, int y, int anchor) {
      if (image != null) {
         g.drawImage(image, x, y, anchor);
      }
   }

   static void drawAltIcon(Graphics g, Image image, int x, int y, int anchor) {
      drawIcon(g, image, x, y, anchor);
   }
}
