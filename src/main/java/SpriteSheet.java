import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet or the font, read from our plain sheet format (big-endian):
 * byte version, byte line height; u8 frame count, then per frame u16 width, u16 height and s16 x,
 * s16 y, the offset of the frame's top-left corner from the point it is drawn at;
 * u8 animation count, then per animation u8 length and that many u8 frame indices;
 * u8 palette count, then R, G, B per palette. A frame image is a blank rectangle of the
 * frame's size filled with the palette's colour. Text uses the MIDP system font.
 */
final class SpriteSheet {
   private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /** Pixel width of the string drawn last by drawString. */
   static int lastWidth;
   int paletteIndex;
   Image[][] images = new Image[0][0];
   byte[] metrics = new byte[2];
   /** Width and height of each frame; dropped by releaseData (only needed to build images). */
   private int[] sizes;
   /** Offset of each frame's top-left corner from the point it is drawn at. */
   private short[] offsets;
   private byte[][] anims = new byte[0][];
   private int[] colors = new int[0];
   private String wrappedText;
   private int wrappedWidth;
   private Vector wrappedLines;

   /** Parses the sheet at data[offset]; a null array leaves an empty sheet that draws nothing. */
   void load(byte[] data, int offset) {
      if (data == null) {
         return;
      }
      int p = offset;
      metrics[0] = data[p++];
      metrics[1] = data[p++];
      int frames = data[p++] & 255;
      sizes = new int[frames * 2];
      offsets = new short[frames * 2];
      for (int i = 0; i < frames * 2; i += 2, p += 8) {
         sizes[i] = (data[p] & 255) << 8 | data[p + 1] & 255;
         sizes[i + 1] = (data[p + 2] & 255) << 8 | data[p + 3] & 255;
         offsets[i] = (short) (data[p + 4] << 8 | data[p + 5] & 255);
         offsets[i + 1] = (short) (data[p + 6] << 8 | data[p + 7] & 255);
      }
      anims = new byte[data[p++] & 255][];
      for (int i = 0; i < anims.length; i++) {
         anims[i] = new byte[data[p++] & 255];
         System.arraycopy(data, p, anims[i], 0, anims[i].length);
         p += anims[i].length;
      }
      colors = new int[data[p++] & 255];
      for (int i = 0; i < colors.length; i++, p += 3) {
         colors[i] = (data[p] & 255) << 16 | (data[p + 1] & 255) << 8 | data[p + 2] & 255;
      }
      images = new Image[colors.length][frames];
   }

   /** Builds the missing frame images of one palette (the other arguments are always 0, -1, -1). */
   void buildImages(int palette, int first, int last, int extra) {
      if (sizes == null || palette < 0 || palette >= images.length) {
         return;
      }
      Image[] row = images[palette];
      for (int i = 0; i < row.length; i++) {
         int w = sizes[i * 2], h = sizes[i * 2 + 1];
         if (row[i] == null && w > 0 && h > 0) {
            row[i] = Image.createImage(w, h);
            Graphics g = row[i].getGraphics();
            g.setColor(colors[palette]);
            g.fillRect(0, 0, w, h);
         }
      }
   }

   /** Drops what is only needed to build images; drawing goes on from the built ones. */
   void releaseData() {
      sizes = null;
   }

   /**
    * Draws a frame with its top-left corner at its offset from (x, y); mirroring (flags bit0 x,
    * bit1 y) mirrors the offset too, so a right-hand corner drawn mirrored at x = 130 hangs to
    * the left of it. The last two arguments are unused.
    */
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
      int p = paletteIndex;
      if (g == null || p < 0 || p >= images.length || frame < 0 || frame >= images[p].length) {
         return;
      }
      if (images[p][frame] == null) {
         buildImages(p, 0, -1, -1); // sheets that were never built are built on first draw
      }
      Image img = images[p][frame];
      if (img != null) {
         int w = img.getWidth(), h = img.getHeight();
         int t = (flags & 3) == 1 ? Sprite.TRANS_MIRROR : (flags & 3) == 2 ? Sprite.TRANS_MIRROR_ROT180
               : (flags & 3) == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
         int ox = offsets[frame * 2], oy = offsets[frame * 2 + 1];
         g.drawRegion(img, 0, 0, w, h, t, (flags & 1) != 0 ? x - ox - w : x + ox,
               (flags & 2) != 0 ? y - oy - h : y + oy, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Draws frame frameInAnim (modulo the length) of animation anim, placed as drawFrame. */
   void drawAnimFrame(Graphics g, int anim, int frameInAnim, int x, int y, int flags, int offX, int offY) {
      if (anim < 0 || anim >= anims.length || anims[anim].length == 0) {
         return;
      }
      int n = anims[anim].length;
      drawFrame(g, anims[anim][(frameInAnim % n + n) % n] & 255, x, y, flags, 0, 0);
   }

   /** Draws one line; anchor: HCENTER/RIGHT/LEFT and VCENTER/TOP bits (9: RIGHT wins). */
   void drawString(Graphics g, String s, int x, int y, int anchor) {
      s = strip(s);
      lastWidth = FONT.stringWidth(s);
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= lastWidth;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= lastWidth / 2;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= lineHeight() / 2;
      }
      g.setFont(FONT);
      g.setColor(paletteIndex >= 0 && paletteIndex < colors.length ? colors[paletteIndex] : 0xFFFFFF);
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
   }

   int stringWidth(String s) {
      return FONT.stringWidth(strip(s));
   }

   /**
    * Word-wraps text to maxWidth px and draws lines firstLine .. firstLine + lineCount - 1
    * (lineCount -1: all) with a pitch of metrics[1] + 3. y is the top of the first line, or with
    * anchor 3 the vertical centre of the drawn block. Returns the y just below the last line.
    */
   int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int maxWidth, int firstLine, int lineCount) {
      if (text == null) {
         return y;
      }
      Vector lines = wrap(text, maxWidth);
      int end = lineCount < 0 ? lines.size() : Math.min(lines.size(), firstLine + lineCount);
      if (end <= firstLine) {
         return y;
      }
      int pitch = lineHeight() + 3;
      int height = (end - firstLine) * pitch - 3;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height / 2;
      }
      for (int i = firstLine; i < end; i++) {
         drawString(g, (String) lines.elementAt(i), x, y + (i - firstLine) * pitch, anchor & ~Graphics.VCENTER);
      }
      return y + height;
   }

   /** Wraps text as drawWrappedString does; the dialog pages through GameCanvas.dialogLinesLeft lines. */
   void wrapText(String text, int width) {
      GameCanvas.dialogLinesLeft = text == null ? 0 : wrap(text, width).size();
   }

   private int lineHeight() {
      return metrics[1] != 0 ? metrics[1] & 255 : FONT.getHeight();
   }

   /** A leading '}' is a control mark: neither drawn nor counted. */
   private static String strip(String s) {
      return s == null ? "" : s.length() > 0 && s.charAt(0) == '}' ? s.substring(1) : s;
   }

   /** Splits on spaces; '\n' and '|' force a break. The last result is kept (texts repeat per frame). */
   private Vector wrap(String text, int width) {
      text = strip(text);
      if (text.equals(wrappedText) && width == wrappedWidth) {
         return wrappedLines;
      }
      Vector lines = new Vector();
      String line = "";
      for (int i = 0, n = text.length(); i < n; ) {
         int j = i;
         while (j < n && " \n|".indexOf(text.charAt(j)) < 0) {
            j++;
         }
         String word = text.substring(i, j);
         String joined = line.length() == 0 ? word : line + " " + word;
         if (line.length() > 0 && FONT.stringWidth(joined) > width) {
            lines.addElement(line);
            joined = word;
         }
         line = joined;
         if (j < n && text.charAt(j) != ' ') {
            lines.addElement(line);
            line = "";
         }
         i = j + 1;
      }
      if (line.length() > 0) {
         lines.addElement(line);
      }
      wrappedText = text;
      wrappedWidth = width;
      wrappedLines = lines;
      return lines;
   }
}
