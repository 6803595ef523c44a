/*
 * Non-selectable line of menu text, drawn with a shared default font or its own font, with an
 * optional icon at its left edge. The default font and the wrap width are static and shared by
 * every label. wrapText and getBaseline read that font, so setDefaultFont must run before them.
 * wrapText breaks a string at spaces into one TextLabel per line, each within maxWidth less a
 * 25-pixel margin unless a single word is wider.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
just a basic menu item 
    */

public class TextLabel implements MenuElement {
    //text of label
    private String text;

    /**
     * Shared by all labels; null until setDefaultFont.
     */
    private static Font font;

    /**
     * When set, overrides the shared font for this label only.
     */
    private Font customFont;

    /**
     * Shifts only the text; the highlight icon stays at x.
     */
    private int offsetX = 0;

    /**
     * Wrap width read by wrapText, which subtracts its margin.
     */
    private static int maxWidth;

    private static int maxHeight;

    private boolean highlighted;

    private int highlightIndex;

    private GameMidlet3 owner;

    static {
        MultiME.classLoaded("ds");
        maxWidth = 100;
        maxHeight = 100;
    }

    /** text label : */
    public TextLabel(String text, GameMidlet3 owner) {
        this.text = text;
        this.owner = owner;
        this.highlighted = false;
        this.highlightIndex = 0;
        this.customFont = null;
    }



    // Calculate the baseline offset
    public static int getBaseline() {
        return font.getBaselinePosition();
    }

    // Set the custom font for the label
    public void setFont(Font font) {
        this.customFont = font;
    }

    // Set the default font for labels
    public static void setDefaultFont(Font newFont) {
        font = newFont;
    }

    /** set maximum width and height of label text for word wrap */
    public static void setDefaultSize(int width, int height) {
        TextLabel.maxWidth = width;
        TextLabel.maxHeight = height;
    }

    /** set label text */
    public void setLabel(String text) {
        this.text = text;
    }

    /** is selectable? */
    public boolean isSelectable() {
        return false;
    }

     public void handleKey(int keyCode) {
    }

    /** paint label */
    public void paint(Graphics g, int y, int x) {
        // The caller's font is restored at the end, so painting leaves g as it was.
        Font oldFont = g.getFont();
        g.setFont(font);
        if (this.customFont != null) {
            g.setFont(this.customFont);
        }
        g.drawString(this.text, x + this.offsetX, y, Graphics.TOP | Graphics.LEFT);
        if (this.highlighted) {
            this.owner.view.drawIcon(g, this.highlightIndex, x, y);
        }
        g.setFont(oldFont);
    }

    /** static func for word wrap text */
    public static TextLabel[] wrapText(String text,
                                               GameMidlet3 owner) {
        // Lines are substrings [currentPosition, spacePosition), so a line ending at a space keeps
        // it. With room for one word per line, "ab cd ef" gives "ab ", "cd " and "ef". Empty text
        // gives an empty array.
        int currentPosition = 0;
        int spacePosition = 0;
        int nextSpacePosition = 0;
        int margin = 25;
        Vector list = new Vector();

        while (spacePosition < text.length()) {
            if ((nextSpacePosition = text.indexOf(" ", currentPosition)) == -1) {
                spacePosition = nextSpacePosition = text.length();
            }
            // A line's first word is always taken, however wide.
            while (spacePosition < text.length()
                   && (spacePosition <= currentPosition + 1 || font.substringWidth
                       (text, currentPosition, nextSpacePosition - currentPosition)
                       < maxWidth - margin)) {
                spacePosition = nextSpacePosition + 1;
                if ((nextSpacePosition = text.indexOf(" ",
                                                      nextSpacePosition + 1))
                    == -1) {
                    // Out of spaces: the rest is taken whole only if it fits; otherwise the line
                    // ends after the last space found.
                    if (font.substringWidth(text, currentPosition,
                                            text.length()
                                            - currentPosition)
                        <= maxWidth - margin) {
                        spacePosition = text.length();
                    }
                    break;
                }
            }
            list.addElement(new TextLabel
                (text.substring(currentPosition, spacePosition), owner));
            // Moves currentPosition to the old spacePosition, the first character of the next
            // line, and spacePosition one past it. After the last line this lifts spacePosition
            // beyond the text length and ends the loop.
            currentPosition = ++spacePosition - 1;
        }

        TextLabel[] result = new TextLabel[list.size()];
        list.copyInto(result);
        return result;
    }

    /** set X offset */
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

   /** set highlight effect for label */
    public void setHighlight(boolean enabled, int iconIndex) {
        this.highlighted = enabled;
        this.highlightIndex = iconIndex;
    }

   	public static void staticClinitSuperClone() {
         MultiME.classLoaded("ds");
        /** max width of label */
       maxWidth = 100;
       /** max height of label */
       maxHeight = 100;
   }

   /**
    * Clears the shared font, so setDefaultFont must run again before wrapText or getBaseline.
    */
   public static void staticSuperCleaningRoutine() {
       font = null;
       maxWidth = 0;
       maxHeight = 0;
   }
}
