/*
 * Shows a scrollable menu of MenuItem rows on the host canvas or, when built with a byte array, a
 * three-character name editor that edits that array in place. addItem measures how many rows fit
 * and calls resetScroll. decrementChar and incrementChar then move the cursor down and up, keeping
 * the window scrollStart..visibleEnd around it. paint draws only that window plus arrows and an
 * animated cursor. handleKey forwards keys to a row, or in name mode moves between the three
 * characters; all these methods share the cursor and window fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ItemList {
    protected ItemList parent;
    protected String title;
    /**
     * Index of the highlighted row; -1 means no row, which handleKey treats as nothing to forward
     * to.
     */
    protected int cursor;
    private Vector items;
    protected Micro host;
    protected Font titleFont;
    protected Font itemFont;
    private Font smallFont;
    protected int margin;
    public int textX;
    protected int gap;
    private int itemX;
    /**
     * scrollStart and visibleEnd bound the painted rows inclusively; visibleEnd starts at -1 so an
     * empty list paints no rows.
     */
    private int scrollStart;
    private int visibleEnd = -1;
    /**
     * Number of rows that fit on screen, capped at 13.
     */
    private int visibleCount;
    private int width;
    private int height;
    /**
     * Frame of the cursor sprite sheet, read as six columns per sheet row and wrapped after 30.
     */
    private int animFrame;
    private boolean textMode;
    /**
     * Which of the three name characters is being edited, 0 to 2.
     */
    private int charIndex;
    /**
     * Edited in place, so the caller's array sees each change; paint and getText read it, and
     * indices 0..2 are used, so it needs at least three bytes.
     */
    private byte[] textBuffer = null;

    static {
        MultiME.classLoaded("e");
    }

    public ItemList(String title, Micro host, ItemList parent, byte[] array) {
        super();
        this.title = title;
        cursor = -1;
        items = new Vector();
        this.host = host;
        this.parent = parent;
        width = host.canvas.getWidth();
        height = host.canvas.getHeight();
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Screens at least 128 pixels wide use the medium bold font for rows; narrower ones reuse
        // the small font.
        if (width >= 128) {
            itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            itemFont = smallFont;
        }
        TextLayout.setFont(smallFont);
        TextLayout.setScreenSize(width, height);
        margin = 1;
        if (width <= 100) {
            textX = 6;
        } else {
            textX = 9;
        }
        // Screens 100 pixels high or less drop the title to gain room for rows.
        if (height <= 100) {
            this.title = "";
        }
        itemX = textX + 7;
        gap = 2;
        animFrame = 0;
        if (!this.title.equals("")) {
            // Estimate before any row is added: free height after margins, a fixed 10 pixels and
            // the title, divided by one row pitch. E.g. height 160, title baseline 14, row
            // baseline 12, gap 2: (160-2-10-14)/14 = 9 rows. addItem replaces this with a per-row
            // measure.
            visibleCount = (height - (margin << 1) - 10 - titleFont.getBaselinePosition()) / (itemFont
                    .getBaselinePosition() + gap);
        } else {
            visibleCount = (height - (margin << 1) - 10) / (itemFont.getBaselinePosition() + gap);
        }
        // A non-null array switches the list into three-letter name entry
        if (array != null) {
            textMode = true;
            charIndex = 0;
            // Name mode uses its own left position.
            textX = 8;
            textBuffer = array;
        } else {
            textMode = false;
        }
        if (visibleCount > 13) {
            visibleCount = 13;
        }
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Puts the cursor on the first selectable row within the first screen, or on row 0 if there is
     * none, and shows the list from the top; in name mode it only returns to the first character.
     */
    public void resetScroll() {
        if (textMode) {
            charIndex = 0;
        } else if (items != null) {
            cursor = 0;
            for (int i = 0; i < items.size() && i < visibleCount; i++) {
                if (((MenuItem) items.elementAt(i)).isSelectable()) {
                    cursor = i;
                    break;
                }
            }
            scrollStart = 0;
            // The window ends at the last item or at the last row that fits, whichever comes
            // first; with no items visibleEnd becomes -1.
            visibleEnd = items.size() - 1;
            if (visibleEnd > visibleCount - 1) {
                visibleEnd = visibleCount - 1;
            }
        }
    }

    /**
     * Jumps to the end of the list. If no row is selectable the cursor stays on the last item.
     */
    public void scrollToLast() {
        cursor = items.size() - 1;
        for (int i = (int) (items.size() - 1); i >= 0; i--) {
            if (((MenuItem) items.elementAt(i)).isSelectable()) {
                cursor = i;
                break;
            }
        }
        // Shows the last screenful; e.g. 20 items and 9 visible rows give scrollStart 11.
        scrollStart = items.size() - visibleCount;
        if (scrollStart < 0) {
            scrollStart = 0;
        }
        visibleEnd = items.size() - 1;
        if (visibleEnd > cursor + visibleCount) {
            visibleEnd = cursor + visibleCount;
        }
    }

    /**
     * Appends a row, then counts rows from the top: selectable rows take the item font baseline
     * plus gap, other rows the taller of the text line height and Icons.heights[5] plus gap.
     * Counting stops at the first row that would pass the height minus margins and 10 pixels, is
     * capped at 13, and resetScroll then returns the cursor to the top.
     */
    public void addItem(MenuItem item) {
        // This local shadows the field, which is still read below for the bottom limit.
        int margin = this.margin;
        visibleCount = 1;
        items.addElement(item);
        if (!title.equals("")) {
            margin += titleFont.getBaselinePosition() + 2;
        }
        if (height < 100) {
            margin++;
        } else {
            margin += 4;
        }
        for (int index = 0; index < items.size() - 1; index++) {
            if (((MenuItem) items.elementAt(index)).isSelectable()) {
                margin += itemFont.getBaselinePosition() + gap;
            } else {
                margin += (TextLayout.getLineHeight() < Icons.heights[5] ? Icons.heights[5] : TextLayout.getLineHeight()) + gap;
            }
            if (margin > height - (this.margin << 1) - 10) {
                break;
            }
            visibleCount++;
        }
        if (visibleCount > 13) {
            visibleCount = 13;
        }
        resetScroll();
    }

    /**
     * In list mode this moves the selection down; in name mode it steps the current character
     * backwards.
     */
    public void decrementChar() {
        if (textMode) {
            // Letters cycle Z..A, then a space
            if (textBuffer[charIndex] == 32) {
                textBuffer[charIndex] = 90;
                return;
            }
            textBuffer[charIndex]--;
            if (textBuffer[charIndex] < 65) {
                textBuffer[charIndex] = 32;
            }
        } else if (items.size() != 0) {
            // A non-selectable row scrolls the window one row (the else branch), until the last
            // row is shown.
            if (((MenuItem) items.elementAt(cursor)).isSelectable() || visibleEnd >= items.size() - 1) {
                cursor++;
                if (cursor > items.size() - 1) {
                    // Stepping past the last row wraps to the top.
                    resetScroll();
                    return;
                }
                boolean found = false;
                int i = cursor;
                // Looks for the next selectable row no further than one row below the window.
                while (i <= visibleEnd + 1 && i < items.size()) {
                    if (((MenuItem) items.elementAt(i)).isSelectable()) {
                        found = true;
                        break;
                    }
                    i++;
                }
                if (found) {
                    cursor = i;
                } else if (visibleEnd < items.size() - 1) {
                    visibleEnd++;
                    scrollStart++;
                } else {
                    // Nothing left to reveal, so the step is undone.
                    cursor--;
                }
                // If the cursor fell below the window, scroll one row and pin the cursor to the
                // last shown row.
                if (cursor > visibleEnd) {
                    scrollStart++;
                    visibleEnd++;
                    if (visibleEnd > items.size() - 1) {
                        visibleEnd = items.size() - 1;
                    }
                    cursor = visibleEnd;
                }
            } else {
                // Cursor on a non-selectable row: reveal one more row and put the cursor on it.
                visibleEnd++;
                cursor = visibleEnd;
                scrollStart++;
            }
        }
    }

    /**
     * In list mode this moves the selection up; in name mode it steps the current character
     * forwards.
     */
    public void incrementChar() {
        if (textMode) {
            // Letters cycle A..Z, then a space
            if (textBuffer[charIndex] == 32) {
                textBuffer[charIndex] = 65;
                return;
            }
            textBuffer[charIndex]++;
            if (textBuffer[charIndex] > 90) {
                textBuffer[charIndex] = 32;
            }
        } else if (items.size() != 0) {
            MenuItem item = (MenuItem) items.elementAt(cursor);
            cursor--;
            if (cursor < 0) {
                // Stepping above the first row wraps to the end of the list.
                scrollToLast();
                return;
            }
            boolean found = false;
            int i = cursor;
            // Searches upward only as far as the top of the window.
            while (i >= scrollStart) {
                if (((MenuItem) items.elementAt(i)).isSelectable()) {
                    found = true;
                    break;
                }
                i--;
            }
            if (found) {
                cursor = i;
                if (cursor < scrollStart) {
                    scrollStart--;
                    if (scrollStart < 0) {
                        cursor = 0;
                        scrollStart = 0;
                    }
                    if (items.size() > visibleCount - 1) {
                        visibleEnd--;
                    }
                }
            } else if (scrollStart > 0) {
                scrollStart--;
                if (items.size() > visibleCount - 1) {
                    visibleEnd--;
                }
            } else {
                // At the top with nothing selectable above, wrap to the end.
                scrollToLast();
            }
        }
    }

    /**
     * In name mode key 1 advances to the next character, or on the third one returns to the parent
     * list through host.navigator; keys 2 and 3 move right and left, clamped to 0..2. Otherwise
     * the key goes to the first selectable row from the cursor onward.
     */
    public void handleKey(int key) {
        if (textMode) {
            switch (key) {
                case 1:
                    if (charIndex == 2) {
                        host.navigator.show(parent, false);
                        return;
                    }
                    charIndex++;
                    return;
                case 2:
                    charIndex++;
                    if (charIndex > 2) {
                        charIndex = 2;
                        return;
                    }
                    return;
                case 3:
                    charIndex--;
                    if (charIndex < 0) {
                        charIndex = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            MenuItem item;
            if (cursor != -1) {
                for (int i = cursor; i < items.size(); i++) {
                    item = (MenuItem) items.elementAt(i);
                    if (item != null && item.isSelectable()) {
                        item.handleKey(key);
                        return;
                    }
                }
            }
        }
    }

    protected void paint(Graphics g) {
        int y;
        if (textMode) {
            g.setColor(0, 0, 20);
            g.setFont(titleFont);
            y = 1;
            g.drawString("Введите имя", textX, y, Graphics.TOP | Graphics.LEFT);
            y += titleFont.getHeight();
            // Leaves four gaps between the heading and the characters.
            y += gap << 2;
            g.setFont(itemFont);
            for (int i = 0; i < 3; i++) {
                // Each character slot is one 'W' width of the item font apart.
                int tx = textX + 1 + i * itemFont.charWidth('W');
                g.drawChar((char) textBuffer[i], tx, y, Graphics.TOP | Graphics.HCENTER);
                if (i == charIndex) {
                    // A caret marks the character being edited.
                    g.drawChar('^', tx, y + itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        g.setColor(0, 0, 0);
        y = margin;
        if (!title.equals("")) {
            g.setFont(titleFont);
            g.drawString(title, textX, y, Graphics.TOP | Graphics.LEFT);
            y += titleFont.getBaselinePosition() + 2;
        }
        // An arrow is drawn under the title when rows are scrolled off the top.
        if (scrollStart > 0) {
            int arrowY = y;
            UIElementWave draw = host.canvas;
            int drawX = textX - 3;
            int drawY = arrowY;
            draw.drawArrow(g, 2, drawX, drawY);
        }
        // Same offset addItem adds, so painted rows line up with its measured heights.
        if (height < 100) {
            y++;
        } else {
            y += 4;
        }
        g.setFont(itemFont);
        for (int row = scrollStart; row < visibleEnd + 1; row++) {
            MenuItem item = (MenuItem) items.elementAt(row);
            g.setColor(0, 0, 0);
            item.paint(g, y, itemX);
            // Only a selectable row under the cursor gets the animated sprite.
            if (row == cursor && item.isSelectable()) {
                int animX = textX - host.canvas.cursorWidth / 2;
                int animY = y + itemFont.getBaselinePosition() / 2 - host.canvas.cursorHeight / 2;
                // Clipping to one cell lets drawImage, shifted by column animFrame % 6 and row
                // animFrame / 6, show only that cell; e.g. frame 8 is column 2, row 1. The clip is
                // restored to the full screen afterwards.
                g.setClip(animX, animY, host.canvas.cursorWidth, host.canvas.cursorHeight);
                g.drawImage(host.canvas.cursorImage,
                        animX - host.canvas.cursorWidth * (animFrame % 6),
                        animY - host.canvas.cursorHeight * (animFrame / 6), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, width, height);
                animFrame++;
                if (animFrame > 30) {
                    animFrame = 0;
                }
            }
            // Row pitch must match the measure in addItem or rows would drift from the counted
            // window.
            if (item.isSelectable()) {
                y = (int) (y + itemFont.getBaselinePosition() + gap);
            } else {
                y = y + (TextLayout.getLineHeight() < Icons.heights[5] ? Icons.heights[5] : TextLayout.getLineHeight()) + gap;
            }
        }
        // A second arrow shows when rows remain below the window, pinned to the bottom edge if it
        // would fall off screen.
        if (items.size() > visibleEnd && visibleEnd != items.size() - 1) {
            UIElementWave draw;
            int arrowY;
            int drawX;
            if (Icons.heights[3] + y > height) {
                draw = host.canvas;
                drawX = textX - 3;
                arrowY = height - Icons.heights[3];
            } else {
                draw = host.canvas;
                drawX = textX - 3;
                arrowY = y - 2;
            }
            draw.drawArrow(g, 3, drawX, arrowY);
        }
    }

    public void setParent(ItemList parent) {
        this.parent = parent;
    }

    public ItemList getParent() {
        return parent;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Empties the list and returns to the no-cursor state of a new list.
     */
    public void clear() {
        items.setSize(0);
        scrollStart = 0;
        visibleEnd = -1;
        cursor = -1;
    }

    /**
     * Decodes the bytes with the platform default encoding.
     */
    public String getText() {
        return new String(textBuffer);
    }

    public byte[] getTextBytes() {
        return textBuffer;
    }

    /**
     * Starts from the top and steps the cursor one row at a time to target, scrolling whenever it
     * passes visibleEnd; non-selectable rows are not skipped.
     */
    public void setCursor(int target) {
        resetScroll();
        while (cursor < target) {
            if (++cursor > visibleEnd) {
                scrollStart++;
                visibleEnd++;
            }
        }
    }

    /**
     * Repeats the call made by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("e");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
