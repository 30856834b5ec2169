import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Skeleton: behaviour to come (issue 4). */
final class SpriteSheet {
   static int lastWidth;
   int paletteIndex;
   Image[][] images;
   byte[] metrics = new byte[2];

   void load(byte[] data, int offset) { }
   void buildImages(int palette, int first, int last, int extra) { }
   void releaseData() { }
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY) { }
   void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offX, int offY) { }
   void drawString(Graphics g, String s, int x, int y, int anchor) { }
   int drawWrappedString(Graphics g, String s, int x, int y, int anchor, int width, int first, int count) { return y; }
   void wrapText(String s, int width) { }
   int stringWidth(String s) { return 0; }
}
