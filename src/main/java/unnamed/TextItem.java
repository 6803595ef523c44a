/*
 * Holds one line of menu text with an optional icon and an x offset, and draws it in its own font
 * or the shared default font. wrapText splits a string at spaces into such lines so that each fits
 * the shared wrap width. The default font must be set with setDefaultFont before painting,
 * wrapping or asking for the baseline.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TextItem implements Renderable {

   private String text;
   private static Font defaultFont;
   private Font customFont;
   private int offsetX;
   /**
    * Pixel width used by wrapText; defaults to 100.
    */
   private static int wrapWidth;
   private static int wrapHeight;
   private boolean hasIcon;
   private int iconIndex;
   private GameMidlet owner;


   static {
      MultiME.classLoaded("bk");
      wrapWidth = 100;
      wrapHeight = 100;
   }

   public TextItem(String text, GameMidlet owner) {
      this.offsetX = 0;
      this.text = text;
      this.owner = owner;
      this.hasIcon = false;
      this.iconIndex = 0;
      this.customFont = null;
   }

   public static int getFontBaseline() {
      return defaultFont.getBaselinePosition();
   }

   public void setFont(Font font) {
      this.customFont = font;
   }

   public static void setDefaultFont(Font font) {
      defaultFont = font;
   }

   public static void setWrapSize(int width, int height) {
      wrapWidth = width;
      wrapHeight = height;
   }

   public void setTitle(String text) {
      this.text = text;
   }

   public boolean isReady() {
      return false;
   }

   public void select(int key) {}

   public void paintAt(Graphics graphics, int y, int x) {
      // The caller's font is restored after drawing.
      Font previousFont = graphics.getFont();
      graphics.setFont(defaultFont);
      if(this.customFont != null) {
         graphics.setFont(this.customFont);
      }

      // offsetX moves only the text; the icon is drawn at x.
      graphics.drawString(this.text, x + this.offsetX, y, Graphics.TOP | Graphics.LEFT);
      if(this.hasIcon) {
         this.owner.canvas.drawImage(graphics, this.iconIndex, x, y);
      }

      graphics.setFont(previousFont);
   }

   /**
    * Each line ends after a space and keeps it; widths are measured with defaultFont against
    * wrapWidth minus 25.
    */
   public static TextItem[] wrapText(String text, GameMidlet owner) {
      int start = 0;
      int end = 0;

      int space;
      Vector lines = new Vector();
      while(end < text.length()) {
         int margin = 25;
         // With no further space the remainder of the text is the candidate line.
         if((space = text.indexOf(" ", start)) == -1) {
            end = space = text.length();
         }

         // extend the line word by word while it still fits; its first word is always taken
         while(end < text.length() && (end <= start + 1 || defaultFont.substringWidth(text, start, space - start) < wrapWidth - margin)) {
            end = space + 1;
            space = text.indexOf(" ", space + 1);
            if(space == -1) {
               // For the last word, the rest of the text is taken only if it fits.
               if(defaultFont.substringWidth(text, start, text.length() - start) <= wrapWidth - margin) {
                  end = text.length();
               }
               break;
            }
         }

         // E.g. "ab cd" where only "ab" fits gives "ab " and then "cd".
         lines.addElement(new TextItem(text.substring(start, end), owner));
         // start moves to the old end while end moves one past it, so end <= start+1 forces the
         // next line to take a word.
         start = ++end - 1;
      }

      TextItem[] items = new TextItem[lines.size()];
      lines.copyInto(items);
      return items;
   }

   public void setOffsetX(int offsetX) {
      this.offsetX = offsetX;
   }

   public void setIcon(boolean hasIcon, int iconIndex) {
      this.hasIcon = hasIcon;
      this.iconIndex = iconIndex;
   }

   /**
    * Restores the static initializer's wrap size.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bk");
      wrapWidth = 100;
      wrapHeight = 100;
   }

   /**
    * Clears the default font, so setDefaultFont must be called again before use.
    */
   public static void staticSuperCleaningRoutine() {
      defaultFont = null;
      wrapWidth = 0;
      wrapHeight = 0;
   }
}
