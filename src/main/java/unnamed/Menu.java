/*
 * Shows a titled, scrolling list of ActionListener items, or, when given a byte buffer, an entry
 * screen for a three-letter name. The list treats selected, firstVisible and lastVisible as one
 * window. addItem recounts how many rows fit from the item heights and resets the window through
 * updateVisible. moveUp and moveDown move the selection one row at a time, skipping non-selectable
 * items, and paint draws the rows in the window with scroll arrows and an animated cursor. In name
 * entry, moveUp and moveDown cycle the letter under the cursor, and handleKey moves the cursor or,
 * after the last letter, returns to the parent menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class Menu {
    protected Menu parent;
    protected String title;
    /**
     * Index of the highlighted item. It is -1 until the first updateVisible and again after
     * clearItems, and handleKey ignores keys while it is -1.
     */
    protected int selected;
    private Vector items;
    protected GameMidlet2 manager;
    protected Font titleFont;
    protected Font itemFont;
    private Font smallFont;
    protected int topMargin;
    public int leftMargin;
    protected int lineSpacing;
    /**
     * X at which items draw their text, fixed from the margin the constructor picks first.
     */
    private int textOffset;
    /**
     * Indices of the first and last rows shown; lastVisible is -1 while the list is empty.
     */
    private int firstVisible;
    private int lastVisible = -1;
    /**
     * Number of rows that fit on screen; it never exceeds 13.
     */
    private int visibleCount;
    private int width;
    private int height;
    /**
     * Cursor animation frame from 0 to 30, advanced each time the selected row is painted.
     */
    private int animFrame;
    /**
     * True in name-entry mode; every input and paint method checks it first.
     */
    private boolean editing;
    /**
     * Position of the letter being edited, from 0 to 2.
     */
    private int cursorPos;
    /**
     * The caller's buffer, kept by reference, so edits show up in the array that was passed in.
     * paint reads its first three bytes.
     */
    private byte[] nameChars;

    static {
        MultiME.classLoaded("bw");
    }

    public Menu(String title, GameMidlet2 manager, Menu parent, byte[] nameChars) {
        this.nameChars = null;
        this.title = title;
        this.selected = -1;
        this.items = new Vector();
        this.manager = manager;
        this.parent = parent;
        this.width = manager.canvas.getWidth();
        this.height = manager.canvas.getHeight();
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Screens narrower than 128 px use the small font for items as well.
        if(this.width >= 128) {
            this.itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        else {
            this.itemFont = this.smallFont;
        }
        LayoutUtil.setFont(this.smallFont);
        LayoutUtil.setScreenSize(this.width, this.height);
        this.topMargin = 1;
        if(this.width <= 100) {
            this.leftMargin = 6;
        }
        else {
            this.leftMargin = 9;
        }
        // Screens at most 100 px high drop the title to save a line.
        if(this.height <= 100) {
            this.title = "";
        }
        // textOffset is fixed from this margin before name-entry mode overrides leftMargin below.
        this.textOffset = this.leftMargin + 7;
        this.lineSpacing = 2;
        this.animFrame = 0;
        if(!this.title.equals("")) {
            // First estimate of the row count: the height minus two top margins, 10 px and the
            // title, divided by the row height. With no title, height 160, a 14-px baseline and
            // spacing 2 give (160-2-10)/16 = 9. addItem replaces this with a count from the real
            // item heights.
            this.visibleCount = (this.height - (this.topMargin << 1) - 10 - this.titleFont.getBaselinePosition()) / (this.itemFont.getBaselinePosition() + this.lineSpacing);
        }
        else {
            this.visibleCount = (this.height - (this.topMargin << 1) - 10) / (this.itemFont.getBaselinePosition() + this.lineSpacing);
        }
        // при переданном буфере меню работает как ввод имени из трёх символов
        if(nameChars != null) {
            this.editing = true;
            this.cursorPos = 0;
            this.leftMargin = 8;
            this.nameChars = nameChars;
        }
        else {
            this.editing = false;
        }
        if(this.visibleCount > 13) {
            this.visibleCount = 13;
        }
    }

    /**
     * Affects row heights from the next addItem and paint onward; visibleCount is not recounted
     * here.
     */
    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void updateVisible() {
        // In name entry, only the cursor returns to the first letter.
        if(this.editing) {
            this.cursorPos = 0;
            return;
        }
        // Selects the first selectable item among the rows that fit, or item 0 if there is none,
        // and scrolls to the top. With no items, lastVisible becomes -1.
        if(this.items != null) {
            this.selected = 0;
            for(int i = 0; i < this.items.size() && i < this.visibleCount; ++i) {
                if(((ActionListener) this.items.elementAt(i)).isSelectable()) {
                    this.selected = i;
                    break;
                }
            }
            this.firstVisible = 0;
            this.lastVisible = this.items.size() - 1;
            if(this.lastVisible > this.visibleCount - 1) {
                this.lastVisible = this.visibleCount - 1;
            }
        }
    }

    /**
     * Selects the last selectable item and scrolls so the list ends at the bottom of the window.
     * If nothing is selectable, the last item stays selected.
     */
    public void selectLast() {
        this.selected = this.items.size() - 1;
        int index = this.items.size() - 1;
        while(index >= 0) {
            if(((ActionListener) this.items.elementAt(index)).isSelectable()) {
                this.selected = index;
                break;
            }
            --index;
        }
        // Places the window so the last item sits at the bottom; 20 items and 8 rows give
        // firstVisible 12. lastVisible is the last item unless that lies more than visibleCount
        // past the selection.
        this.firstVisible = this.items.size() - this.visibleCount;
        if(this.firstVisible < 0) {
            this.firstVisible = 0;
        }
        this.lastVisible = this.items.size() - 1;
        if(this.lastVisible > this.selected + this.visibleCount) {
            this.lastVisible = this.selected + this.visibleCount;
        }
    }

    public void addItem(ActionListener listener) {
        // Recounts visibleCount by stacking row heights from the top: the title, then a 1 or 4 px
        // gap, then the rows. It stops when the next row would pass the height minus two top
        // margins and 10 px.
        int posY = this.topMargin;
        this.visibleCount = 1;
        this.items.addElement(listener);
        if(!this.title.equals("")) {
            posY += this.titleFont.getBaselinePosition() + 2;
        }
        if(this.height < 100) {
            ++posY;
        }
        else {
            posY += 4;
        }
        int index = 0;
        // Only the items before the new one are measured; the count starts at 1 and each item that
        // fits adds one row.
        while(index < this.items.size() - 1) {
            if(((ActionListener) this.items.elementAt(index)).isSelectable()) {
                posY += this.itemFont.getBaselinePosition() + this.lineSpacing;
            }
            else {
                // A non-selectable row is as tall as the larger of the LayoutUtil line height and
                // sprite 5's height, plus spacing; paint uses the same heights.
                posY += ((LayoutUtil.getLineHeight() >= GameCanvas.spriteHeights[5]) ? LayoutUtil.getLineHeight() : GameCanvas.spriteHeights[5]) + this.lineSpacing;
            }
            if(posY > this.height - (this.topMargin << 1) - 10) {
                break;
            }
            ++this.visibleCount;
            ++index;
        }
        if(this.visibleCount > 13) {
            this.visibleCount = 13;
        }
        // Adding an item resets the selection and the scroll position to the top.
        this.updateVisible();
    }

    public void moveDown() {
        if(this.editing) {
            // перебор символов: пробел, Z..A, пробел
            if(this.nameChars[this.cursorPos] == 32) {
                this.nameChars[this.cursorPos] = 90;
                return;
            }
            --this.nameChars[this.cursorPos];
            // The check runs after the decrement, so 'A' steps to space. Any other byte outside
            // the cycle that drops below 65 also turns into space.
            if(this.nameChars[this.cursorPos] < 65) {
                this.nameChars[this.cursorPos] = 32;
                return;
            }
        }
        else {
            if(this.items.size() != 0) {
                // If the current row cannot be selected, the view slides one row down and selects
                // the new bottom row, until the last row is shown.
                if(!((ActionListener) this.items.elementAt(this.selected)).isSelectable()
                        && this.lastVisible < this.items.size() - 1) {
                    ++this.lastVisible;
                    this.selected = this.lastVisible;
                    ++this.firstVisible;
                    return;
                }
                // Moving past the last item wraps to the top through updateVisible.
                ++this.selected;
                if(this.selected > this.items.size() - 1) {
                    this.updateVisible();
                    return;
                }
                boolean found = false;
                // Searches forward up to one row beyond the window; a hit there is scrolled into
                // view by the check at the end.
                int index = this.selected;
                while(index <= this.lastVisible + 1 && index < this.items.size()) {
                    if(((ActionListener) this.items.elementAt(index)).isSelectable()) {
                        found = true;
                        break;
                    }
                    ++index;
                }
                if(found) {
                    this.selected = index;
                }
                else if(this.lastVisible < this.items.size() - 1) {
                    // When no selectable row is near, the window scrolls one row and selected
                    // stays on the non-selectable index it stepped to. At the very bottom, the
                    // step is undone instead.
                    ++this.lastVisible;
                    ++this.firstVisible;
                }
                else {
                    --this.selected;
                }
                // A selection below the window scrolls it by one row, clamped to the last item,
                // and the selection snaps to the new bottom row.
                if(this.selected > this.lastVisible) {
                    ++this.firstVisible;
                    ++this.lastVisible;
                    if(this.lastVisible > this.items.size() - 1) {
                        this.lastVisible = this.items.size() - 1;
                    }
                    this.selected = this.lastVisible;
                }
            }
        }
    }

    public void moveUp() {
        if(this.editing) {
            // перебор символов: пробел, A..Z, пробел
            if(this.nameChars[this.cursorPos] == 32) {
                this.nameChars[this.cursorPos] = 65;
                return;
            }
            ++this.nameChars[this.cursorPos];
            // The check runs after the increment, so 'Z' steps to space.
            if(this.nameChars[this.cursorPos] > 90) {
                this.nameChars[this.cursorPos] = 32;
                return;
            }
        }
        else {
            if(this.items.size() == 0) {
                return;
            }
            ActionListener current = (ActionListener) this.items.elementAt(this.selected);
            // Moving above the first item wraps to the bottom through selectLast.
            --this.selected;
            if(this.selected < 0) {
                this.selectLast();
                return;
            }
            boolean found = false;
            int index = this.selected;
            // Searches backward only as far as the top row of the window.
            while(index >= this.firstVisible) {
                if(((ActionListener) this.items.elementAt(index)).isSelectable()) {
                    found = true;
                    break;
                }
                --index;
            }
            if(found) {
                this.selected = index;
                if(this.selected < this.firstVisible) {
                    --this.firstVisible;
                    if(this.firstVisible < 0) {
                        this.selected = 0;
                        this.firstVisible = 0;
                    }
                    if(this.items.size() > this.visibleCount - 1) {
                        --this.lastVisible;
                    }
                    return;
                }
            }
            else if(this.firstVisible > 0) {
                // With nothing selectable in view, the window scrolls up one row and the selection
                // stays put. lastVisible follows only when the list holds at least visibleCount
                // items.
                --this.firstVisible;
                if(this.items.size() > this.visibleCount - 1) {
                    --this.lastVisible;
                }
            }
            else {
                // At the top with nothing selectable, the selection wraps to the bottom.
                this.selectLast();
            }
        }
    }

    public void handleKey(int keyCode) {
        if(this.editing) {
            switch(keyCode) {
                case 1: {
                    // Key 1 moves to the next letter; on the third letter it hands control back to
                    // the parent menu through raceFlow.showMenu.
                    if(this.cursorPos == 2) {
                        this.manager.raceFlow.showMenu(this.parent, false);
                        break;
                    }
                    ++this.cursorPos;
                    break;
                }
                case 2: {
                    // Key 2 moves right and stops at the third letter.
                    ++this.cursorPos;
                    if(this.cursorPos > 2) {
                        this.cursorPos = 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    // Key 3 moves left and stops at the first letter; other key codes are ignored.
                    --this.cursorPos;
                    if(this.cursorPos >= 0) {
                        break;
                    }
                    this.cursorPos = 0;
                    break;
                }
            }
            return;
        }
        else if(this.selected == -1) {
            return;
        }
        // The key goes to the selected item, or to the first selectable item after it; nothing
        // happens if there is none.
        int index = this.selected;
        while(index < this.items.size()) {
            ActionListener item;
            if((item = (ActionListener) this.items.elementAt(index)) != null && item.isSelectable()) {
                item.handleKey(keyCode);
                return;
            }
            ++index;
        }
    }

    protected void paint(Graphics graphics) {
        if(this.editing) {
            graphics.setColor(0, 0, 20);
            graphics.setFont(this.titleFont);
            int titleY = 1;
            graphics.drawString("Введите имя", this.leftMargin, titleY, Graphics.TOP | Graphics.LEFT);
            // The letters sit below the title with a gap of four line spacings, one 'W' width
            // apart, and a caret marks the letter under the cursor.
            int charY = titleY + (this.titleFont.getHeight() + (this.lineSpacing << 2));
            graphics.setFont(this.itemFont);
            int index = 0;
            while(index < 3) {
                graphics.drawChar((char)this.nameChars[index], this.leftMargin + index * this.itemFont.charWidth('W') + 1, charY, Graphics.TOP | Graphics.HCENTER);
                if(index == this.cursorPos) {
                    graphics.drawChar('^', this.leftMargin + index * this.itemFont.charWidth('W') + 1, charY + this.itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                ++index;
            }
            return;
        }
        graphics.setColor(0, 0, 0);
        int posY = this.topMargin;
        if(!this.title.equals("")) {
            graphics.setFont(this.titleFont);
            graphics.drawString(this.title, this.leftMargin, posY, Graphics.TOP | Graphics.LEFT);
            posY += this.titleFont.getBaselinePosition() + 2;
        }
        // Sprite 2 shows that rows are scrolled off the top.
        if(this.firstVisible > 0) {
            this.manager.canvas.drawSprite(graphics, 2, this.leftMargin - 3, posY);
        }
        if(this.height < 100) {
            ++posY;
        }
        else {
            posY += 4;
        }
        graphics.setFont(this.itemFont);
        int index = this.firstVisible;
        // Rows use the same heights as in addItem, so the drawn window matches the count made
        // there.
        while(index < this.lastVisible + 1) {
            ActionListener item = (ActionListener) this.items.elementAt(index);
            graphics.setColor(0, 0, 0);
            item.paint(graphics, posY, this.textOffset);
            if(index == this.selected && item.isSelectable()) {
                // анимированный курсор: кадры 6 в ряд
                int cursorX = this.leftMargin - this.manager.canvas.cursorFrameWidth / 2;
                int cursorY = posY + this.itemFont.getBaselinePosition() / 2 - this.manager.canvas.cursorFrameHeight / 2;
                graphics.setClip(cursorX, cursorY, this.manager.canvas.cursorFrameWidth, this.manager.canvas.cursorFrameHeight);
                graphics.drawImage(this.manager.canvas.cursorSprites, cursorX - this.manager.canvas.cursorFrameWidth * (this.animFrame % 6), cursorY - this.manager.canvas.cursorFrameHeight * (this.animFrame / 6), Graphics.TOP | Graphics.LEFT);
                // The clip returns to the full screen so later drawing is not cut off.
                graphics.setClip(0, 0, this.width, this.height);
                ++this.animFrame;
                if(this.animFrame > 30) {
                    this.animFrame = 0;
                }
            }
            if(item.isSelectable()) {
                posY += this.itemFont.getBaselinePosition() + this.lineSpacing;
            }
            else {
                posY += ((LayoutUtil.getLineHeight() >= GameCanvas.spriteHeights[5]) ? LayoutUtil.getLineHeight() : GameCanvas.spriteHeights[5]) + this.lineSpacing;
            }
            ++index;
        }
        // Sprite 3 shows that rows lie below the window. It is pinned to the bottom edge when it
        // would not fit under the last row.
        if(this.items.size() > this.lastVisible && this.lastVisible != this.items.size() - 1) {
            if(GameCanvas.spriteHeights[3] + posY > this.height) {
                this.manager.canvas.drawSprite(graphics, 3, this.leftMargin - 3, this.height - GameCanvas.spriteHeights[3]);
            }
            else {
                this.manager.canvas.drawSprite(graphics, 3, this.leftMargin - 3, posY - 2);
            }
        }
    }

    public void setParent(Menu parent) {
        this.parent = parent;
    }

    public Menu getParent() {
        return this.parent;
    }

    public int getSelected() {
        return this.selected;
    }

    public void clearItems() {
        // Empties the list and leaves selected at -1, so keys are ignored until items are added.
        this.items.setSize(0);
        this.firstVisible = 0;
        this.lastVisible = -1;
        this.selected = -1;
    }

    public String getName() {
        // Builds the name from every byte of the buffer using the platform default charset.
        return new String(this.nameChars);
    }

    public byte[] getNameChars() {
        // Returns the buffer itself, not a copy.
        return this.nameChars;
    }

    public void scrollTo(int target) {
        // Starts from the top and steps selected one item at a time up to target, scrolling the
        // window by one row whenever the selection passes the bottom. Non-selectable items are not
        // skipped.
        this.updateVisible();
        while(this.selected < target) {
            ++this.selected;
            if(this.selected > this.lastVisible) {
                ++this.firstVisible;
                ++this.lastVisible;
            }
        }
    }

    public static void staticClinitSuperClone() {
        // Registers the class with MultiME again, as the static initializer does.
        MultiME.classLoaded("bw");
    }

    public static void staticSuperCleaningRoutine() {}
}
