/*
 * Draws and drives a scrollable on-screen menu of MenuItem rows or, when given a byte buffer, a
 * three-letter name editor. A window of rows from firstVisible to lastVisible, both inclusive, is
 * shown, and selectedIndex marks the highlighted row. addItem recomputes how many rows fit and
 * resets the selection. moveUp and moveDown step past non-selectable rows and scroll the window,
 * and paint draws exactly that window. handleKey forwards keys to the selected item; in input mode
 * it moves a cursor over the buffer and hands control back to the parent menu after the last
 * letter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class Menu2 {
   /**
    * Menu that the name editor switches to through host.level.setCurrent once the third letter is
    * confirmed.
    */
   protected Menu2 parent;

   protected String title;
   /**
    * Index into items of the highlighted row; it is -1 after construction or clear, and handleKey
    * ignores keys while it is -1.
    */
   protected int selectedIndex;

   /**
    * MenuItem rows in display order, indexed directly by the window and selection fields.
    */
   private Vector items;

   protected GameApp host;
   protected Font titleFont, itemFont;
   private Font smallFont;

   /**
    * Top offset of the title; twice this value is also subtracted from the height when counting
    * rows.
    */
   protected int margin;
   /**
    * Left x of the title, scroll icons and cursor; 6 or 9 depending on screen width, or 8 in input
    * mode.
    */
   public int padding;
   protected int lineGap;
   /**
    * X offset passed to each MenuItem.paint, taken from the width-based padding before input mode
    * can change padding.
    */
   private int itemOffset;
   /**
    * Inclusive bounds of the drawn rows; a lastVisible of -1 means no row is drawn.
    */
   private int firstVisible;
   private int lastVisible = -1;
   /**
    * Number of rows the window may hold, never more than 13.
    */
   private int visibleRows;
   private int width;
   private int height;
   /**
    * Cursor animation frame, cycling from 0 to 30 and advanced once per paint while a selectable
    * row is selected.
    */
   private int animFrame;

   // Name entry mode: three letters edited in place instead of a list of items
   private boolean inputMode;
   /**
    * Letter under the cursor, kept within 0..2.
    */
   private int inputPos;
   /**
    * Caller-owned buffer; the editing keys cycle each of its first three bytes through space (32)
    * and A..Z (65..90).
    */
   private byte[] inputText = null;


   /**
    * A non-null inputBuffer switches the menu to name entry, and it must hold at least three bytes
    * because paint reads three of them.
    */
   public Menu2(String title, GameApp app, Menu2 prev, byte[] inputBuffer) {
      this.title = title;
      selectedIndex = -1;
      this.items = new Vector();

      host = app;
      parent = prev;
      this.width = host.canvas.getWidth();
      this.height = host.canvas.getHeight();

      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      if (this.width >= 128)
         itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      else
         itemFont = smallFont;

      // Configures the shared Layout with the small font and the screen size;
      // Layout.getLineHeight, used later for non-selectable rows, is read only after this setup.
      Layout.setFont(smallFont);
      Layout.setScreenSize(this.width, this.height);
      margin = 1;

      if (this.width <= 100)
         padding = 6;
      else
         padding = 9;

      // Screens 100 pixels tall or less never show a title, so the row count below uses the
      // title-less formula.
      if (this.height <= 100) this.title = "";

      this.itemOffset = this.padding + 7;
      this.lineGap = 2;

      this.animFrame = 0;
      if (!this.title.equals("")) {
         // Example: height 160, a title baseline of 15, an item baseline of 12 and a gap of 2 give
         // (160-2-10-15)/14 = 9 rows; addItem later replaces this estimate.
         this.visibleRows = (this.height - (this.margin << 1) - 10 - titleFont.getBaselinePosition()) / (itemFont.getBaselinePosition() + this.lineGap);
      } else this.visibleRows = (this.height - (this.margin << 1) - 10) / (itemFont.getBaselinePosition() + this.lineGap);

      if (inputBuffer != null) {
         inputMode = true;
         inputPos = 0;
         // itemOffset was already fixed above, so this padding only moves the heading, letters and
         // caret drawn in input mode.
         padding = 8;
         this.inputText = inputBuffer;
      }
      else {
         inputMode = false;
      }

      if (this.visibleRows > 13) this.visibleRows = 13;
   }

   public void setLineGap (int lineGap) {
      this.lineGap = lineGap;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * In list mode this selects the first selectable row among the first visibleRows items, or row
    * 0 if there is none. It then shows the window from the top, ending at min(size-1,
    * visibleRows-1); an empty list leaves lastVisible at -1.
    */
   public void resetSelection() {
      if (inputMode) {
         inputPos = 0;
         return;
      }
      if (items != null) {
         selectedIndex = 0;
         for (int i = 0; i < items.size() && i < visibleRows; i++) {
            if (((MenuItem) this.items.elementAt(i)).isSelectable()) {
               selectedIndex = i;
               break;
            }
         }
         firstVisible = 0;
         lastVisible = items.size() - 1;
         if (lastVisible > visibleRows - 1) lastVisible = visibleRows - 1;
      }
   }

   /**
    * Selects the last selectable row, or the last row if none is selectable, and scrolls so the
    * list ends at the bottom. Example: 20 items, 8 visible rows and a selectable row 19 give
    * firstVisible 12 and lastVisible 19.
    */
   public void selectLast() {
      selectedIndex = items.size() - 1;
      for (int i = this.items.size() - 1; i >= 0; i--) {
         if (((MenuItem) this.items.elementAt(i)).isSelectable()) {
            selectedIndex = i;
            break;
         }
      }

      firstVisible = items.size() - visibleRows;
      if (firstVisible < 0) firstVisible = 0;
      lastVisible = items.size() - 1;
      if (lastVisible > selectedIndex + visibleRows)
         lastVisible = selectedIndex + visibleRows;
   }

   /**
    * After appending, recounts visibleRows over the rows before the new one and then calls
    * resetSelection, so each addition returns the menu to its top.
    */
   public void addItem(MenuItem item) {
      int current = margin;
      visibleRows = 1;
      items.addElement(item);

      if (!this.title.equals(""))
         current += titleFont.getBaselinePosition() + 2;
      if (this.height < 100)
         current++;
      else current += 4;

      // Count how many rows fit on screen below the title
      for (int i = 0; i < items.size() - 1; i++) {
         // Row heights here must match the advances in paint, or the counted window and the drawn
         // rows disagree; non-selectable rows use the larger of the Layout line height and
         // imageHeights[5].
         if (((MenuItem) this.items.elementAt(i)).isSelectable())
            current += itemFont.getBaselinePosition() + this.lineGap;
         else
            current += (Layout.getLineHeight() < ColorGraphics.imageHeights[5] ? ColorGraphics.imageHeights[5] : Layout.getLineHeight()) + this.lineGap;

         // visibleRows starts at 1 and grows by one for each earlier row whose bottom stays within
         // the height minus both margins and 10 pixels.
         if (current > height - (margin << 1) - 10)
            break;
         visibleRows++;
      }
      if (visibleRows > 13) visibleRows = 13;
      resetSelection();
   }

   /**
    * In input mode this steps the letter down. In list mode it moves to the next selectable row,
    * scrolls one row when that row lies just below the window, and wraps to the top past the end.
    */
   public void moveDown() {
      if (inputMode) {
         // Cycle the letter under the cursor: space -> Z ... A -> space
         if (inputText[inputPos] == 32) {
            inputText[inputPos] = 90;
            return;
         }
         inputText[inputPos]--;
         if (inputText[inputPos] < 65) {
            inputText[inputPos] = 32;
            return;
         }
      }
      else if (items.size() == 0) {
         return;
      }
      // From a non-selectable row the window scrolls one row, until the last row is shown.
      else if (!((MenuItem) this.items.elementAt(selectedIndex)).isSelectable()
            && this.lastVisible < items.size() - 1) {
         this.lastVisible++;
         selectedIndex = lastVisible;
         this.firstVisible++;
      } else {
         this.selectedIndex++;
         // Past the last row, the selection wraps to the top through resetSelection.
         if (selectedIndex > items.size() - 1) {
            resetSelection();
         } else {
            boolean go = false;
            int i;
            // The search may reach one row below the window, and the check further down then
            // scrolls to it. Example: window 0..7 with row 7 selected and row 8 selectable becomes
            // window 1..8 with row 8 selected.
            for (i = this.selectedIndex; i <= this.lastVisible + 1 && i < items.size(); i++) {
               if (((MenuItem) this.items.elementAt(i)).isSelectable()) {
                  go = true;
                  break;
               }
            }
            if (go)
               this.selectedIndex = i;
            else if (this.lastVisible < items.size() - 1) {
               // No selectable row is within reach: scroll one row if more rows remain, otherwise
               // undo the increment so the selection stays put.
               this.lastVisible++;
               this.firstVisible++;
            } else selectedIndex--;

            if (this.selectedIndex > this.lastVisible) {
               this.firstVisible++;
               this.lastVisible++;
               if (this.lastVisible > items.size() - 1) this.lastVisible = items.size() - 1;
               this.selectedIndex = this.lastVisible;
            }
         }
      }
   }

   /**
    * In input mode this steps the letter up. In list mode it searches upward within the window for
    * a selectable row, scrolls up one row when none is found, and wraps to the bottom through
    * selectLast once the top is reached.
    */
   public void moveUp() {
      if (inputMode) {
         // Cycle the letter under the cursor: space -> A ... Z -> space
         if (inputText[inputPos] == 32) {
            inputText[inputPos] = 65;
            return;
         }
         inputText[inputPos]++;
         if (inputText[inputPos] > 90) {
            inputText[inputPos] = 32;
            return;
         }
         return;
      }
      else if (items.size() == 0)
         return;
      MenuItem current = (MenuItem) items.elementAt(selectedIndex);
      selectedIndex--;
      // Stepping above row 0 wraps to the bottom.
      if (selectedIndex < 0) { selectLast(); return; }
      boolean go = false;
      int i;

      for (i = this.selectedIndex; i >= this.firstVisible; i--) {
         if (((MenuItem) this.items.elementAt(i)).isSelectable()) {
            go = true;
            break;
         }
      }
      if (go) {
         this.selectedIndex = i;
         if (this.selectedIndex < this.firstVisible) {
            this.firstVisible--;
            if (this.firstVisible < 0) {
               this.selectedIndex = 0;
               this.firstVisible = 0;
            }
            if (items.size() > this.visibleRows - 1) this.lastVisible--;
         }   
      }  
      else {
         // Scrolling up without a match leaves selectedIndex on the row just stepped to, which may
         // be non-selectable.
         if (firstVisible > 0) {
            firstVisible--;
            if (items.size() > this.visibleRows - 1) this.lastVisible--;
         } 
         else selectLast();
      }
   }

   /**
    * In input mode, key 2 moves the cursor right and key 3 moves it left, both clamped to 0..2.
    * Key 1 advances the cursor or, on the third letter, makes host.level show the parent; other
    * keys are ignored. In list mode, nothing happens while selectedIndex is -1; otherwise the key
    * goes to the first selectable item at or after selectedIndex.
    */
   public void handleKey(int key) {
      if (inputMode) {
         switch (key) {
            case 2:
               inputPos++;
               if (inputPos > 2) {
                  inputPos = 2;
                  return; 
               }
               break;
            case 3:
               inputPos--;
               if (inputPos < 0)
                  inputPos = 0;
               break;
            case 1:
               if (inputPos == 2) {
                  this.host.level.setCurrent(parent, false);
                  return;
               } else inputPos++;
         }
         return;
      } else if (selectedIndex == -1) return;
      int i = selectedIndex;
      while (i < items.size()) {
         MenuItem current;
         if ((current = (MenuItem) items.elementAt(i)) != null &&
                 current.isSelectable()) {
            current.handleKey(key);
            break;
         }
         i++;
      }
   }

   /**
    * Draws either the name editor or the current window of rows, with the title, animated cursor
    * and scroll icons.
    */
   protected void paint(Graphics g) {
      if (inputMode) {
         g.setColor(0, 0, 20); 
         g.setFont(titleFont);
         int offset = 1;
         g.drawString("Введите Имя", padding, offset, Graphics.TOP | Graphics.LEFT);
         // Letters start below the heading by its height plus four line gaps, which is 8 pixels
         // with the default gap of 2.
         offset += titleFont.getHeight() + (lineGap << 2);
         g.setFont(itemFont);
         for (int i = 0; i < 3; i++) {
            // Columns are one 'W' width apart, so each letter stays in a fixed column whatever its
            // own width.
            g.drawChar((char) inputText[i], padding + i * itemFont.charWidth('W') + 1, offset, Graphics.TOP | Graphics.HCENTER);
            if (i == inputPos)
               g.drawChar('^', padding + i * itemFont.charWidth('W') + 1, offset + itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
         }
         return;
      }

      g.setColor(0, 0, 0);
      int current = margin;

      if (!title.equals("")) {
         g.setFont(titleFont);
         g.drawString(title, padding, current, Graphics.TOP | Graphics.LEFT);
         current += titleFont.getBaselinePosition() + 2;
      }
      // Icon 2 signals rows hidden above the window.
      if (firstVisible > 0)
         host.canvas.drawIcon(g, 2, padding - 3, current);
      if (height < 100)
         current++;
      else current += 4;
      g.setFont(itemFont);
      
      
      // Draws only rows firstVisible..lastVisible, so both must be valid indices into items.
      for (int i = firstVisible; i < lastVisible + 1; i++) {
         MenuItem item = (MenuItem) items.elementAt(i);
         g.setColor(0, 0, 0);
         item.paint(g, current, itemOffset);
         if (i == selectedIndex) {
            if (item.isSelectable()) {
               // Animated cursor: frames laid out six per row in one image
               int animX = padding - host.canvas.cursorWidth / 2;
               int animY = current + itemFont.getBaselinePosition() / 2 - host.canvas.cursorHeight / 2;
               g.setClip(animX, animY, host.canvas.cursorWidth, host.canvas.cursorHeight);
               // Example: frame 8 shows column 8 % 6 = 2 of image row 8 / 6 = 1; frames 0..30 span
               // six image rows, and the last row holds only frame 30.
               g.drawImage(host.canvas.cursorImage, animX - host.canvas.cursorWidth * (animFrame % 6), animY - host.canvas.cursorHeight * (animFrame / 6), Graphics.TOP | Graphics.LEFT);
               // Restores the full-screen clip so later rows and icons are not cut to the cursor
               // frame.
               g.setClip(0, 0, width, height);
               animFrame++;
               if (animFrame > 30) animFrame = 0; 
            }
         }
         if (item.isSelectable())
            current += itemFont.getBaselinePosition() + lineGap;
         else
            current += (Layout.getLineHeight() < ColorGraphics.imageHeights[5] ? ColorGraphics.imageHeights[5] : Layout.getLineHeight()) + lineGap;
      }
      // Icon 3 signals rows hidden below; it goes under the last drawn row, or is pinned to the
      // bottom edge if it would not fit there.
      if (items.size() > lastVisible && lastVisible != items.size() - 1) {
         if (ColorGraphics.imageHeights[3] + current > height)
            host.canvas.drawIcon(g, 3, padding - 3, height - ColorGraphics.imageHeights[3]);
         else
            host.canvas.drawIcon(g, 3, padding - 3, current - 2);
      }
   }

   public void setParent(Menu2 menu) {
      this.parent = menu;
   }

   public Menu2 getParent() {
      return this.parent;
   }

   public int getSelectedIndex() {
      return selectedIndex;
   }

   /**
    * Returns to the no-selection state, so keys are ignored until addItem calls resetSelection.
    */
   public void clear() {
      items.setSize(0);
      firstVisible = 0;
      lastVisible = -1;
      selectedIndex = -1;
   }

   /**
    * Decodes the whole buffer with the platform default charset.
    */
   public String getText() {
      return new String(this.inputText);
   }

   /**
    * Returns the constructor's buffer itself, so it reflects every edit made by moveUp and
    * moveDown.
    */
   public byte[] getTextBytes(){
      return this.inputText;
   }

   /**
    * Starts from resetSelection, then steps toward index one row at a time, scrolling by one
    * whenever the selection passes lastVisible. It does not skip non-selectable rows, and an index
    * at or before the first selectable row leaves that row selected.
    */
   public void selectIndex(int index) {
      resetSelection();
      while (selectedIndex < index) {
         selectedIndex++;
         if (selectedIndex > lastVisible) {
            this.firstVisible++;
            this.lastVisible++;
         }
      }
   }

   static {MultiME.classLoaded("cv");}

   /**
    * Repeats the static initializer's MultiME.classLoaded("cv") call.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cv");
   }

   public static void staticSuperCleaningRoutine() {

   }
}
