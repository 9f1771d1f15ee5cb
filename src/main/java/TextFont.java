/*
 * Wraps one lcdui Font fetched by face, style and size, and passes width, height and string
 * drawing calls to it; create sets the font, which every other method needs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One lcdui Font with the measuring and drawing calls the screen uses.
 */
public class TextFont {
   Font font;

   public static TextFont create(int face, int style, int size) {
      TextFont textFont = new TextFont();
      textFont.font = Font.getFont(face, style, size);
      return textFont;
   }

   public int width(String text) {
      return this.font.stringWidth(text);
   }

   public int width(char ch) {
      return this.font.charWidth(ch);
   }

   // throws when offset + length runs past the end of text
   public int width(String text, int offset, int length) {
      return this.font.substringWidth(text, offset, length);
   }

   public int height() {
      return this.font.getHeight();
   }

   public void draw(Graphics g, String text, int x, int y, int anchor) {
      // The Graphics keeps whatever font was last set on it, so draw sets this one before drawing.
      g.setFont(this.font);
      g.drawString(text, x, y, anchor);
   }
}
