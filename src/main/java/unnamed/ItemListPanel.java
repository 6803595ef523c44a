/*
 * Draws a scrolling list of MenuElement rows with an animated cursor or, when built with a name
 * array, a three-letter name editor. The constructor derives fonts, padding and a first row count
 * from the view size; addItem recomputes the row count from the real row heights and then calls
 * reset. moveUp, moveDown and selectItem keep selected inside the window
 * firstVisible..lastVisible, which paint reads to draw rows and scroll arrows. In editing mode the
 * same calls change letters and charPos instead, and key 1 on the last letter returns to parent
 * through midlet.menu.setList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ItemListPanel {
	protected ItemListPanel parent;
	protected String title;
	protected int selected;
	private Vector items;
	protected GameMidlet3 midlet;
	protected Font titleFont;
	protected Font itemFont;

	private Font smallFont;
	protected int topMargin;
	public int leftPad;
	protected int spacing;
	private int textX;
	private int firstVisible;
	/**
	 * Starting at -1 makes paint's row loop draw nothing until reset or selectLast sets the
	 * window.
	 */
	private int lastVisible = -1;
	private int rowCount;
	private int width;
	private int height;
	private int cursorFrame;

	private boolean editing = false;
	private int charPos; // which of the characters is being edited
	private byte[] nameChars = null; // the characters of the name

	public ItemListPanel(String title, GameMidlet3 midlet,
			ItemListPanel parent, byte[] nameChars) {
		this.title = title;
		this.selected = -1;
		this.items = new Vector();
		this.midlet = midlet;
		this.parent = parent;
		width = midlet.view.getWidth();
		height = midlet.view.getHeight();
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		if (width >= 128) {
			itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
		} else {
			itemFont = smallFont;
		}
		TextLabel.setDefaultFont(smallFont);
		TextLabel.setDefaultSize(width, height);
		topMargin = 1;
		if (width <= 100) {

			leftPad = 6;
		} else {

			leftPad = 9;
		}


		// Short screens drop the title, so the row count below takes the branch without the title
		// height.
		if (height <= 100) {
			this.title = "";
		}

		textX = leftPad + 7;
		spacing = 2;
		cursorFrame = 0;
		if (!this.title.equals("")) {
			// Example: height 160, title baseline 15, item baseline 12, spacing 2 gives (160 - 2 -
			// 10 - 15) / 14 = 9 rows.
			rowCount = (height - (topMargin << 1) - 10 - titleFont
					.getBaselinePosition())
					/ (itemFont.getBaselinePosition() + spacing);
		} else {
			rowCount = (height - (topMargin << 1) - 10)
					/ (itemFont.getBaselinePosition() + spacing);
		}

		if (nameChars != null) {
			editing = true;
			charPos = 0;
			leftPad = 8;
			this.nameChars = nameChars;
		} else {
			editing = false;
		}

		if (rowCount > 13) {
			rowCount = 13;
		}
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	// selects the first selectable item and returns to the top of the list
	public void reset() {
		if (editing) {
			charPos = 0;
		} else {
			if (items == null) {
				return;
			}

			selected = 0;
			// Only the first rowCount rows are searched; if none is selectable, selected stays 0.
			for (int i = 0; i < items.size() && i < rowCount; i++) {
				if (((MenuElement) items.elementAt(i)).isSelectable()) {
					selected = i;
					break;
				}
			}

			firstVisible = 0;
			lastVisible = items.size() - 1;
			if (lastVisible > rowCount - 1) {
				lastVisible = rowCount - 1;

			}
		}
	}

	public void selectLast() {
		selected = items.size() - 1;
		for (int i = items.size() - 1; i >= 0; i--) {
			if (((MenuElement) items.elementAt(i)).isSelectable()) {
				selected = i;
				break;
			}
		}

		// The window is placed so its last row is the last item, clamped to start at 0 for short
		// lists.
		firstVisible = items.size() - rowCount;
		if (firstVisible < 0) {
			firstVisible = 0;
		}

		lastVisible = items.size() - 1;
		if (lastVisible > selected + rowCount) {
			lastVisible = selected + rowCount;
		}
	}

	public void addItem(MenuElement menuelement) {
		int boff = topMargin;
		
		// The count is rebuilt from 1 on each add: every earlier item whose height still fits
		// below the title adds a row, using the same offsets as paint, capped at 13.
		rowCount = 1;
		items.addElement(menuelement);
		
		if (!title.equals("")) {
			boff += titleFont.getBaselinePosition() + 2;
		}

		if (height < 100) {
			boff++;
		} else {
			boff += 4;
		}

		for (int i = 0; i < items.size() - 1; i++) {
			if (((MenuElement) items.elementAt(i)).isSelectable()) {
				boff += itemFont.getBaselinePosition() + spacing;
			} else {
				boff += (TextLabel.getBaseline() < Canvas2D.metrics[5]
						? Canvas2D.metrics[5]
						: TextLabel.getBaseline()) + spacing;
			}

			if (boff > height - (topMargin << 1) - 10) {
				break;
			}
			rowCount++;
		}

		if (rowCount > 13) {
			rowCount = 13;
		}

		reset();
	}

	// while editing, changes the current letter; otherwise moves the cursor down
	public void moveDown() {

		if (editing) { // the name
			// Letters cycle downward from space to Z through A, and below A back to space; moveUp
			// runs the same cycle upward.
			if (nameChars[charPos] == 32) {
				nameChars[charPos] = 90;
			} else {
				nameChars[charPos]--;
				if (nameChars[charPos] < 65) {
					nameChars[charPos] = 32;
				}
			}
		} else { // the menu

			if (items.size() == 0) {
				return;
			}


			// From a non-selectable row the window scrolls by one instead, until it shows the last
			// row.
			if (!((MenuElement) items.elementAt(selected)).isSelectable()
					&& lastVisible < items.size() - 1) {
				lastVisible++;
				selected = lastVisible;
				firstVisible++;
				return;
			}

			// Past the last item the selection wraps to the top through reset.
			selected++;
			if (selected > items.size() - 1) {
				reset();
				return;
				
			}

			boolean foundLower = false;
			int k;
			// The search runs one row past the window, so a selectable row just below it is found
			// and then scrolled into view by the check further down.
			for (k = selected; k <= lastVisible + 1 && k < items.size(); k++) {
				if (((MenuElement) items.elementAt(k)).isSelectable()) {
					foundLower = true;
					break;
				}
			}

			if (foundLower) {
				selected = k;
			} else if (lastVisible < items.size() - 1) {
				lastVisible++;
				firstVisible++;
			} else {
				// No selectable row lies below and the window is already at the end, so the
				// selection stays put.
				selected--;
			}

			if (selected > lastVisible) {
				firstVisible++;
				lastVisible++;
				if (lastVisible > items.size() - 1) {
					lastVisible = items.size() - 1;
				}
				selected = lastVisible;
			}
		}
	}

	public void moveUp() {
		if (editing) {
			if (nameChars[charPos] == 32) {
				nameChars[charPos] = 65;
			} else {
				nameChars[charPos]++;
				if (nameChars[charPos] > 90) {
					nameChars[charPos] = 32;
				}
			}
		} else {
			if (items.size() == 0) {
				return;
			}
			MenuElement oldSelected = (MenuElement) items.elementAt(selected);
			selected--;
			if (selected < 0) {
				selectLast();
				return;
			}

			boolean foundUpper = false;
			int k;
			for (k = selected; k >= firstVisible; k--) {
				if (((MenuElement) items.elementAt(k)).isSelectable()) {
					foundUpper = true;
					break;
				}
			}

			if (foundUpper) {
				selected = k;
				// Scrolls up one row when the found row lies above the window; lastVisible follows
				// only when the list fills it.
				if (selected < firstVisible) { // when moving up
					firstVisible--;
					if (firstVisible < 0) {
						selected = 0;
						firstVisible = 0;
					}
					if (items.size() > rowCount - 1) {
						lastVisible--;
					}
				}
			} else { // at the top
				if (firstVisible > 0) {
					firstVisible--;
					if (items.size() > rowCount - 1) {
						lastVisible--;
					}
				} else {
					// At the very top with nothing selectable above, the selection wraps to the
					// last item.
					selectLast();
				}
			}
		}
	}



	public void handleKey(int keyCode) {
		if (editing) {
			switch (keyCode) {
			// Keys 3 and 2 move the edited letter left and right, clamped to positions 0..2.
			case 3: {
				charPos--;
				if (charPos < 0) {
					charPos = 0;
				}
				break;
			}

			case 2: {
				charPos++;
				if (charPos > 2) {
					charPos = 2;
					break;
				}
				break;
			}

			case 1: {
				// Key 1 advances to the next letter, and on the third letter leaves the editor for
				// the parent list.
				if (charPos == 2) {
					midlet.menu.setList(parent, false);
				} else {
					charPos++;
				}

				break;
			}

			default: {
				break;
			}
			}
		} else {
			if (selected != -1) {

				// The key goes to the first selectable element at or after selected, so a
				// non-selectable selection passes it further down.
				for (int k = selected; k < items.size(); k++) {
					MenuElement menuelement;
					if ((menuelement = (MenuElement) items.elementAt(k)) != null) {
						if (menuelement.isSelectable()) {
							menuelement.handleKey(keyCode);
							break;
						}
					}
				}
			}
		}
	}

    protected void paint(Graphics g) {
		if (editing) {
			g.setColor(0, 0, 20);
			g.setFont(titleFont);
			int boff = 1;
			g.drawString("Введите имя", leftPad,
					boff, Graphics.TOP | Graphics.LEFT);
			boff += titleFont.getHeight() + (spacing << 2);
			g.setFont(itemFont);
			for (int i = 0; i < 3; i++) {
				// Letters are spaced by the width of 'W' so that every letter fits in its column.
				g.drawChar((char) nameChars[i], leftPad + i
						* itemFont.charWidth('W') + 1,
						boff,
						Graphics.TOP | Graphics.HCENTER);
				if (i == charPos) {
					g.drawChar('^', leftPad + i
							* itemFont.charWidth('W') + 1,
							boff + itemFont.getHeight(),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else {
			g.setColor(0, 0, 0);
			int boff = topMargin;
			if (!title.equals("")) {
				g.setFont(titleFont);
				g.drawString(title, leftPad, boff,
						Graphics.TOP | Graphics.LEFT);
				boff += titleFont.getBaselinePosition() + 2;
			}

			if (firstVisible > 0) {
				// An up arrow shows that rows are hidden above the window.
				midlet.view.drawIcon(g, 2, leftPad - 3, boff);
			}
			if (height < 100) {
				boff++;
			} else {
				boff += 4;
			}
			g.setFont(itemFont);
			for (int i = firstVisible; i < lastVisible + 1; i++) {
				MenuElement menuelement = (MenuElement) items.elementAt(i);
				g.setColor(0, 0, 0);
				menuelement.paint(g, boff, textX);
				if (i == selected && menuelement.isSelectable()) {
					int x1 = leftPad - midlet.view.cursorWidth / 2;
					int y1 = boff
							+ itemFont.getBaselinePosition() / 2
							- midlet.view.cursorHeight / 2;
					// The cursor image holds frames in a grid six wide; clipping to one frame and
					// shifting the image selects it, so frame 8 is column 2, row 1.
					g.setClip(x1, y1, midlet.view.cursorWidth,
							midlet.view.cursorHeight);
					g.drawImage(midlet.view.cursorImage, x1
							- cursorFrame % 6 * midlet.view.cursorWidth, y1
							- cursorFrame / 6 * midlet.view.cursorHeight,
							Graphics.TOP | Graphics.LEFT);
					// The clip is reset to the whole screen so later rows and icons are not cut to
					// the cursor box.
					g.setClip(0, 0, width, height);
					cursorFrame++;
					// cursorFrame goes up once per paint of the selected row and runs 0..30.
					if (cursorFrame > 30) {
						cursorFrame = 0;
					}
				}
				if (menuelement.isSelectable()) {
					boff += itemFont.getBaselinePosition() + spacing;
				} else {
					boff += (TextLabel.getBaseline() < Canvas2D.metrics[5]
							? Canvas2D.metrics[5]
							: TextLabel.getBaseline()) + spacing;
				}
			}

			// A down arrow shows hidden rows below, pinned to the screen bottom when the spot
			// after the last row would overflow.
			if (items.size() > lastVisible && lastVisible != items.size() - 1) {
				if (Canvas2D.metrics[3] + boff > height) {
					midlet.view.drawIcon(g, 3, leftPad - 3, height
							- Canvas2D.metrics[3]);
				} else {
					midlet.view.drawIcon(g, 3, leftPad - 3, boff - 2);
				}
			}
		}
	}

	public void setParent(ItemListPanel parent) {
		this.parent = parent;
	}

	public ItemListPanel getParent() {
		return parent;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void clear() {
		// Resetting the window to an empty range stops paint and the key handlers from reading
		// removed items.
		items.setSize(0);
		firstVisible = 0;
		lastVisible = -1;
		selected = -1;
	}

	// returns the name
	public String getText() {
		// Converts the bytes with the platform's default character encoding.
		return new String(nameChars);
	}

	// returns the name as a byte array
	public byte[] getChars() {
		// Returns the array itself, so later editing changes what a caller holds.
		return nameChars;
	}

	// selects the item with the given index
	public void selectItem(int selected) {
		reset();
		// Steps one row at a time from the top, scrolling the window as needed, and does not skip
		// non-selectable rows.
		while (this.selected < selected) {
			this.selected++;
			if (this.selected > lastVisible) {
				firstVisible++;
				lastVisible++;
			}
		}
	}
	static {
		staticClinitSuperClone();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dp");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
