/*
 * Shows a scrollable vertical list of ListItem rows on the host canvas, or, when built with a byte
 * buffer, a three-letter name editor that writes into that buffer. addItem recomputes how many
 * rows fit and resets the view through showFirst, and moveUp, moveDown and selectIndex then shift
 * the selection and the inclusive window firstVisible..lastVisible. paint draws only that window,
 * with the title, scroll arrows and an animated cursor on the selected row. handleKey either
 * passes the key to the first selectable item at or after the selection, or moves the edit cursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Row heights used for fitting and drawing come from the same formula in addItem and paint, so a
 * change to one must be made in the other.
 */
public class ListPanel {

    /**
     * The panel handed to host.menu.show when name entry finishes on its last letter.
     */
    protected ListPanel parent;
    protected String title;
    /**
     * Index into items, or -1 after construction or clear(), in which case handleKey does nothing
     * in list mode.
     */
    protected int selected;
    private Vector items;
    protected ScreenHost host;
    protected Font titleFont;
    protected Font itemFont;
    private Font smallFont;
    protected int margin;
    public int textX;
    protected int gap;
    private int itemWidth;
    /**
     * firstVisible and lastVisible bound the drawn rows inclusively; lastVisible is -1 while the
     * list is empty.
     */
    private int firstVisible;
    private int lastVisible = -1;
    /**
     * Starts as an estimate based on font height and is replaced on every addItem by a count based
     * on each row's own height; it is capped at 13 in both places.
     */
    private int visibleCount;
    private int width;
    private int height;
    /**
     * Cursor animation frame, 0..30, advanced once per paint of the selected row.
     */
    private int animFrame;
    // Name entry mode: a buffer of three characters, each A-Z or space
    private boolean editMode;
    /**
     * Index of the letter being edited, kept within 0..2.
     */
    private int editCursor;
    private byte[] editBuffer = null;

    /**
     * The editBuffer array is kept, not copied, so letters changed by moveUp and moveDown show up
     * in the caller's array. Example estimate with no title: height 160, margin 1, item baseline
     * 14 and gap 2 give (160-2-10)/16 = 9 rows.
     */
    public ListPanel(String title, ScreenHost host, ListPanel parent, byte[] editBuffer) {
        this.title = title;
        this.selected = -1;
        this.items = new Vector();
        this.host = host;
        this.parent = parent;
        this.width = host.canvas.getWidth();
        this.height = host.canvas.getHeight();
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (this.width >= 128) {
            this.itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            this.itemFont = this.smallFont;
        }

        // Configures TextLine statically with this panel's small font and screen size.
        TextLine.setFont(this.smallFont);
        TextLine.setScreenSize(this.width, this.height);
        this.margin = 1;
        if (this.width <= 100) {
            this.textX = 6;
        } else {
            this.textX = 9;
        }

        if (this.height <= 100) {
            // Screens 100 pixels tall or less get no title, which frees its line for rows.
            this.title = "";
        }

        // itemWidth is computed here from the list-mode textX, so the later edit-mode override to
        // 8 does not change it.
        this.itemWidth = this.textX + 7;
        this.gap = 2;
        this.animFrame = 0;
        if (!this.title.equals("")) {
            this.visibleCount = (this.height - (this.margin << 1) - 10 - this.titleFont.getBaselinePosition()) / (this.itemFont.getBaselinePosition() + this.gap);
        } else {
            this.visibleCount = (this.height - (this.margin << 1) - 10) / (this.itemFont.getBaselinePosition() + this.gap);
        }

        if (editBuffer != null) {
            this.editMode = true;
            this.editCursor = 0;
            this.textX = 8;
            this.editBuffer = editBuffer;
        } else {
            this.editMode = false;
        }

        if (this.visibleCount > 13) {
            this.visibleCount = 13;
        }

    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * In list mode, selects the first selectable item among the first visibleCount rows, or index
     * 0 if there is none. The window is then reset to rows 0..min(size-1, visibleCount-1).
     */
    public void showFirst() {
        if (this.editMode) {
            this.editCursor = 0;
        } else if (this.items != null) {
            this.selected = 0;

            for (int i = 0; i < this.items.size() && i < this.visibleCount; ++i) {
                if ((((ListItem) this.items.elementAt(i)).isSelectable())) {
                    this.selected = i;
                    break;
                }
            }

            this.firstVisible = 0;
            this.lastVisible = this.items.size() - 1;
            if (this.lastVisible > this.visibleCount - 1) {
                this.lastVisible = this.visibleCount - 1;
            }
        }

    }

    /**
     * Used when the selection wraps upward past the top. The window is aligned so the last
     * visibleCount items show, starting at 0 for short lists.
     */
    public void showLast() {
        this.selected = this.items.size() - 1;

        // selected stays at the last index when no item is selectable.
        for (int i = this.items.size() - 1; i >= 0; --i) {
            if ((((ListItem) this.items.elementAt(i)).isSelectable())) {
                this.selected = i;
                break;
            }
        }

        this.firstVisible = this.items.size() - this.visibleCount;
        if (this.firstVisible < 0) {
            this.firstVisible = 0;
        }

        this.lastVisible = this.items.size() - 1;
        if (this.lastVisible > this.selected + this.visibleCount) {
            this.lastVisible = this.selected + this.visibleCount;
        }

    }

    /**
     * Rebuilds visibleCount by walking the earlier items' heights from the top offset that paint
     * uses. Each row whose top edge still lies above height-2*margin-10 is counted, including the
     * new one, so visibleCount never exceeds the item count.
     */
    public void addItem(ListItem item) {
        int count = 1;
        this.items.addElement(item);
        int top = this.margin;
        if (!this.title.equals("")) {
            top += this.titleFont.getBaselinePosition() + 2;
        }

        if (this.height < 100) {
            ++top;
        } else {
            top += 4;
        }

        for (int i = 0; i < this.items.size() - 1; ++i) {
            if ((((ListItem) this.items.elementAt(i)).isSelectable())) {
                top += this.itemFont.getBaselinePosition() + this.gap;
            } else {
                top += (TextLine.getLineHeight() < GameCanvas3.sizes[5] ? GameCanvas3.sizes[5] : TextLine.getLineHeight()) + this.gap;
            }

            if (top > this.height - (this.margin << 1) - 10) {
                break;
            }

            ++count;
        }

        this.visibleCount = count;
        if (this.visibleCount > 13) {
            this.visibleCount = 13;
        }

        // Adding an item always resets the selection and scrolling to the top.
        this.showFirst();
    }

    /**
     * In edit mode, Down steps the letter backward through the cycle space, Z, Y … A, space.
     */
    public void moveDown() {
        if (this.editMode) {
            if (this.editBuffer[this.editCursor] == 32) {
                this.editBuffer[this.editCursor] = 90;
            } else {
                --this.editBuffer[this.editCursor];
                if (this.editBuffer[this.editCursor] < 65) {
                    this.editBuffer[this.editCursor] = 32;
                }
            }
        } else {
            if (this.items.size() == 0) {
                return;
            }

            // When the selection is on a non-selectable line, Down scrolls the window by one and
            // selects its new bottom row, until the last row is shown.
            if (!((ListItem) this.items.elementAt(this.selected)).isSelectable()
                    && this.lastVisible < this.items.size() - 1) {
                ++this.lastVisible;
                this.selected = this.lastVisible;
                ++this.firstVisible;
            } else {
                // Moving past the last item wraps to the top through showFirst.
                ++this.selected;
                int i;
                if (this.selected > this.items.size() - 1) {
                    this.showFirst();
                } else {
                    boolean found = false;
                    i = this.selected;

                    // The search may look one row past the window, so a selectable item just below
                    // it can be reached with a single press.
                    while (i <= this.lastVisible + 1 && i < this.items.size()) {
                        if (((ListItem) this.items.elementAt(i)).isSelectable()) {
                            found = true;
                            break;
                        }

                        ++i;
                    }

                    if (found) {
                        this.selected = i;
                    } else if (this.lastVisible < this.items.size() - 1) {
                        ++this.lastVisible;
                        ++this.firstVisible;
                    } else {
                        --this.selected;
                    }

                    // Example: window 0..4, selected moves to 5 and row 5 is selectable. The
                    // window becomes 1..5 with 5 selected.
                    if (this.selected > this.lastVisible) {
                        ++this.firstVisible;
                        ++this.lastVisible;
                        if (this.lastVisible > this.items.size() - 1) {
                            this.lastVisible = this.items.size() - 1;
                        }

                        this.selected = this.lastVisible;
                    }

                }
            }
        }
    }

    /**
     * In edit mode, Up steps the letter forward through the cycle space, A, B … Z, space.
     */
    public void moveUp() {
        if (this.editMode) {
            if (this.editBuffer[this.editCursor] == 32) {
                this.editBuffer[this.editCursor] = 65;
            } else {
                ++this.editBuffer[this.editCursor];
                if (this.editBuffer[this.editCursor] > 90) {
                    this.editBuffer[this.editCursor] = 32;
                }
            }
        } else {
            if (this.items.size() == 0) {
                return;
            }

            ListItem selectedItem = (ListItem) this.items.elementAt(this.selected);
            --this.selected;
            // Moving above index 0 wraps to the bottom through showLast.
            if (this.selected < 0) {
                this.showLast();
            } else {
                boolean found = false;
                int i = this.selected;

                // The search stops at the top of the window rather than at index 0, so hidden rows
                // above are revealed one per press.
                while (i >= this.firstVisible) {
                    if (((ListItem) this.items.elementAt(i)).isSelectable()) {
                        found = true;
                        break;
                    }

                    --i;
                }

                if (found) {
                    this.selected = i;
                    if (this.selected < this.firstVisible) {
                        --this.firstVisible;
                        if (this.firstVisible < 0) {
                            this.selected = 0;
                            this.firstVisible = 0;
                        }

                        if (this.items.size() > this.visibleCount - 1) {
                            --this.lastVisible;
                        }
                    }

                } else {
                    // With nothing selectable in view, the window scrolls up one row and selected
                    // stays on the decremented index. If the window is already at the top, the
                    // selection wraps to the bottom.
                    if (this.firstVisible > 0) {
                        --this.firstVisible;
                        if (this.items.size() > this.visibleCount - 1) {
                            --this.lastVisible;
                        }
                    } else {
                        this.showLast();
                    }

                }
            }
        }
    }

    /**
     * Edit keys: 1 moves to the next letter and, on the third letter, shows the parent panel
     * through host.menu instead. 2 moves right and 3 moves left, both clamped to 0..2.
     */
    public void handleKey(int key) {
        if (this.editMode) {
            switch (key) {
                case 1:
                    if (this.editCursor == 2) { //editor limit
                        this.host.menu.show(this.parent, false);
                        return;
                    }

                    ++this.editCursor;
                    break;
                case 2:
                    ++this.editCursor;
                    if (this.editCursor > 2) { //editor limit
                        this.editCursor = 2;
                    }
                    break;
                case 3:
                    --this.editCursor;
                    if (this.editCursor < 0) {
                        this.editCursor = 0;
                    }
            }
        } else if (this.selected != -1) {
            // The key goes to the first non-null selectable item from the selection downward, and
            // only to that one.
            for (int i = this.selected; i < this.items.size(); ++i) {
                ListItem item;
                if ((item = (ListItem) this.items.elementAt(i)) != null && item.isSelectable()) {
                    item.handleKey(key);
                    break;
                }
            }
        }

    }

    protected void paint(Graphics g) {
        if (this.editMode) {
            g.setColor(0, 0, 20);
            g.setFont(this.titleFont);
            int i = 1;
            g.drawString("Введите имя", this.textX, i, Graphics.TOP | Graphics.LEFT);
            i = i + this.titleFont.getHeight() + (this.gap << 2);
            g.setFont(this.itemFont);

            // The letters are spaced by the width of 'W' so each one gets a full cell, and a '^'
            // is drawn one font height below the letter being edited.
            for (int j = 0; j < 3; ++j) {
                g.drawChar((char) this.editBuffer[j], this.textX + j * this.itemFont.charWidth('W') + 1, i, Graphics.TOP | Graphics.HCENTER);
                if (j == this.editCursor) {
                    g.drawChar('^', this.textX + j * this.itemFont.charWidth('W') + 1, i + this.itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            g.setColor(0, 0, 0);
            int top = this.margin;
            if (!this.title.equals("")) {
                g.setFont(this.titleFont);
                g.drawString(this.title, this.textX, top, Graphics.TOP | Graphics.LEFT);
                top += this.titleFont.getBaselinePosition() + 2;
            }

            if (this.firstVisible > 0) {
                // Up arrow, shown whenever rows are hidden above the window.
                this.host.canvas.drawArrow(g, 2, this.textX - 3, top);
            }

            if (this.height < 100) {
                ++top;
            } else {
                top += 4;
            }

            g.setFont(this.itemFont);

            for (int index = this.firstVisible; index < this.lastVisible + 1; ++index) {
                ListItem item = (ListItem) this.items.elementAt(index);
                g.setColor(0, 0, 0);
                item.paint(g, top, this.itemWidth);
                if (index == this.selected && item.isSelectable()) {
                    // animated cursor: frames laid out 6 per row in the cursor image
                    int cursorX = this.textX - this.host.canvas.cursorWidth / 2;
                    int cursorY = top + this.itemFont.getBaselinePosition() / 2 - this.host.canvas.cursorHeight / 2;
                    g.setClip(cursorX, cursorY, this.host.canvas.cursorWidth, this.host.canvas.cursorHeight);
                    g.drawImage(this.host.canvas.cursorImage, cursorX - this.host.canvas.cursorWidth * (this.animFrame % 6), cursorY - this.host.canvas.cursorHeight * (this.animFrame / 6), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.width, this.height);
                    ++this.animFrame;
                    if (this.animFrame > 30) {
                        this.animFrame = 0;
                    }
                }

                if (item.isSelectable()) {
                    top += this.itemFont.getBaselinePosition() + this.gap;
                } else {
                    // Unselectable rows take the taller of the TextLine line height and
                    // GameCanvas3.sizes[5], which matches addItem's fitting.
                    top += (TextLine.getLineHeight() < GameCanvas3.sizes[5] ? GameCanvas3.sizes[5] : TextLine.getLineHeight()) + this.gap;
                }
            }

            // Down arrow, shown when rows remain below the window. It is placed just under the
            // last row, or pinned to the bottom edge if its height, GameCanvas3.sizes[3], would
            // run off the screen.
            if (this.items.size() > this.lastVisible && this.lastVisible != this.items.size() - 1) {
                int arrowHeight = GameCanvas3.sizes[3];
                if (arrowHeight + top > this.height) {
                    this.host.canvas.drawArrow(g, 3, this.textX - 3, this.height - arrowHeight);
                } else {
                    this.host.canvas.drawArrow(g, 3, this.textX - 3, top - 2);
                }
            }

        }
    }

    public void setParent(ListPanel parent) {
        this.parent = parent;
    }

    public ListPanel getParent() {
        return this.parent;
    }

    public int getSelected() {
        return this.selected;
    }

    /**
     * Empties the list and resets the window and selection to their empty states; a later addItem
     * restores a valid view.
     */
    public void clear() {
        this.items.setSize(0);
        this.firstVisible = 0;
        this.lastVisible = -1;
        this.selected = -1;
    }

    /**
     * Builds the name from the buffer's three bytes with the platform default charset.
     */
    public String getText() {
        return new String(this.editBuffer);
    }

    public byte[] getEditBuffer() {
        return this.editBuffer;
    }

    /**
     * Starts from showFirst and steps the selection one row at a time up to index, scrolling the
     * window by one each time it passes lastVisible. It does not skip unselectable rows.
     */
    public void selectIndex(int index) {
        this.showFirst();

        while (this.selected < index) {
            ++this.selected;
            if (this.selected > this.lastVisible) {
                ++this.firstVisible;
                ++this.lastVisible;
            }
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("y");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        // Makes the same MultiME.classLoaded call with the same tag that staticClinitSuperClone
        // makes.
        MultiME.classLoaded("y");
    }
}
