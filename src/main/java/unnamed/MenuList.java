/*
 * Draws and navigates a vertical menu of Control rows, showing a window of rows from firstVisible
 * to lastVisible and keeping a cursor on active rows; when built with a byte array it is a
 * three-letter name editor instead. A MenuHost supplies the canvas for sizes, icons and the cursor
 * sprite, and its navigator is told when name entry ends. addItem measures how many rows fit and
 * calls updateVisible, which resets cursor and window. moveDown, moveUp and selectIndex then move
 * them, onKey passes keys to the row under the cursor, and paint steps rows by the same heights
 * addItem measures with.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class MenuList {

	protected MenuList parent;
	protected String title;

	protected int cursor;

	private Vector items;

	protected MenuHost host;

	protected Font titleFont;
	protected Font itemFont;
	private Font defaultFont;

	protected int topMargin;
	public int leftMargin;
	protected int lineGap;

	private int itemX; // X position for menu item content

	/**
	 * The window of painted rows, inclusive at both ends; firstVisible 0 with lastVisible -1 means
	 * nothing is shown, as after clear.
	 */
	private int firstVisible;
	private int lastVisible = -1;
	/**
	 * Row capacity of the window, capped at 13; the constructor estimates it from the fonts, and
	 * addItem replaces it with a count measured over the rows already added.
	 */
	private int visibleCount;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Animation step of the cursor sprite, 0 to 30, advanced once for each paint that draws the
	 * cursor.
	 */
	private int blinkFrame;

	private boolean editMode;
	/**
	 * editIndex is the letter under the caret, 0 to 2; editChars is the caller's array and is
	 * changed in place.
	 */
	private int editIndex;
	private byte[] editChars = null;

	static {
		MultiME.classLoaded("cz");
	}

	public MenuList(String menuTitle, MenuHost hostRef, MenuList parentMenu,
			byte[] editCharArray) {
		title = menuTitle;
		cursor = -1;
		items = new Vector();
		host = hostRef;
		parent = parentMenu;
		screenWidth = host.canvas.getWidth();
		screenHeight = host.canvas.getHeight();
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Screens at least 128 wide use a bold medium item font; narrower ones reuse the small
		// plain font.
		if (screenWidth >= 128) {
			itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else {
			itemFont = defaultFont;
		}
		// TextItem2 keeps its font and width limit in static fields, so the latest MenuList built
		// sets them for every TextItem2, and TextItem2.getFontHeight depends on this having run.
		TextItem2.setSharedFont(defaultFont);
		TextItem2.setMaxSize(screenWidth, screenHeight);
		topMargin = 1;
		if (screenWidth <= 100) {
			leftMargin = 6;
		} else {
			leftMargin = 9;
		}
		// Screens up to 100 high drop the title to free a row.
		if (screenHeight <= 100) {
			title = "";
		}
		itemX = leftMargin + 7; // Default content X position
		lineGap = 2;
		blinkFrame = 0;
		// Rows that fit below the margins, a 10-pixel reserve and the title; for example a
		// 160-pixel screen with title baseline 14, item baseline 12 and gap 2 gives (160 - 2 - 10
		// - 14) / 14 = 9.
		if (!title.equals("")) {
			visibleCount = (screenHeight - topMargin * 2 - 10 - titleFont
					.getBaselinePosition())
					/ (itemFont.getBaselinePosition() + lineGap);
		} else {
			visibleCount = (screenHeight - topMargin * 2 - 10)
					/ (itemFont.getBaselinePosition() + lineGap);
		}
		// A non-null array switches to name editing, which uses its first three bytes as the
		// letters.
		if (editCharArray != null) {
			editMode = true;
			editIndex = 0;
			leftMargin = 8;
			editChars = editCharArray;
		} else {
			editMode = false;
		}
		if (visibleCount > 13) {
			visibleCount = 13;
		}
	}

	public void setLineGap(int gap) {
		lineGap = gap;
	}

	public void setTitle(String newTitle) {
		title = newTitle;
	}

	public void updateVisible() {
		// In name editing there are no rows, so only the caret goes back to the first letter.
		if (editMode) {
			editIndex = 0;
			return;
		}
		if (items != null) {
			// The cursor goes to the first active row among the first visibleCount, or to row 0 if
			// none is active, and the window returns to the top.
			cursor = 0;
			for (int i = 0; i < items.size(); i++) {
				if (i >= visibleCount) {
					break;
				}
				Control ctrl = (Control) items.elementAt(i);
				if (ctrl.isActive()) {
					cursor = i;
					break;
				}
			}
			firstVisible = 0;
			lastVisible = items.size() - 1;
			if (lastVisible > visibleCount - 1) {
				lastVisible = visibleCount - 1;
			}
		} else {
			return;
		}
	}

	/**
	 * If no row is active, the cursor stays on the last row, and on an empty list it ends at -1.
	 */
	public void scrollToLast() {
		cursor = items.size() - 1;
		for (int i = items.size() - 1; i >= 0; i--) {
			Control ctrl = (Control) items.elementAt(i);
			if (ctrl.isActive()) {
				cursor = i;
				break;
			}
		}
		// The window is anchored to the list end: with 20 rows and visibleCount 8, firstVisible is
		// 12 and lastVisible 19.
		firstVisible = items.size() - visibleCount;
		if (firstVisible < 0) {
			firstVisible = 0;
		}
		lastVisible = items.size() - 1;
		if (lastVisible > cursor + visibleCount) {
			lastVisible = cursor + visibleCount;
		}
	}

	public void addItem(Control ctrl) {
		// Measures downward from the same start point paint uses, counting the rows already in the
		// list but not the new one, until the next row would pass screenHeight - 2 * topMargin -
		// 10.
		int startY = topMargin;
		visibleCount = 1;
		items.addElement(ctrl);
		if (!title.equals("")) {
			startY += 2 + titleFont.getBaselinePosition();
		}
		if (screenHeight < 100) {
			startY++;
		} else {
			startY += 4;
		}
		for (int i = 0; i < items.size() - 1; i++) {
			Control existing = (Control) items.elementAt(i);
			// Active rows take the item font's baseline; inactive rows take the larger of the
			// TextItem2 font baseline and Metrics.offsets[5]. paint steps by the same amounts, so
			// the two must change together.
			if (existing.isActive()) {
				startY += itemFont.getBaselinePosition() + lineGap;
			} else {
				int height = TextItem2.getFontHeight();
				if (height < Metrics.offsets[5]) {
					height = Metrics.offsets[5];
				}
				startY += height + lineGap;
			}
			if (startY > screenHeight - topMargin * 2 - 10) {
				break;
			}
			visibleCount++;
		}
		if (visibleCount > 13) {
			visibleCount = 13;
		}
		// Adding a row resets the cursor and window to the top.
		updateVisible();
	}

	public void moveDown() {
		if (editMode) {
			// Letter editing counts down: space becomes 'Z', letters step back to 'A', and below
			// 'A' wraps to space.
			if (editChars[editIndex] == 32) {
				editChars[editIndex] = 90;
				return;
			} else {
				editChars[editIndex]--;
				if (editChars[editIndex] < 65) {
					editChars[editIndex] = 32;
					return;
				} else
					return;
			}
		}
		if (items.size() == 0) {
			return;
		}
		Control current = (Control) items.elementAt(cursor);
		// An inactive row scrolls the window one row, until the last row is shown.
		if (!current.isActive() && lastVisible < items.size() - 1) {
			lastVisible++;
			cursor = lastVisible;
			firstVisible++;
			return;
		}
		// Moving past the last row wraps to the top through updateVisible.
		cursor++;
		if (cursor > items.size() - 1) {
			updateVisible();
			return;
		}
		// Looks for an active row from the new cursor through one row past the window; if none is
		// found, the window scrolls one row while more rows remain, otherwise the cursor steps
		// back onto its old row.
		boolean foundActive = false;
		int searchIndex;
		for (searchIndex = cursor; searchIndex <= lastVisible + 1 && searchIndex < items.size(); searchIndex++) {
			Control searchCtrl = (Control) items.elementAt(searchIndex);
			if (searchCtrl.isActive()) {
				foundActive = true;
				break;
			}
		}
		if (foundActive) {
			cursor = searchIndex;
		} else {
			if (lastVisible < items.size() - 1) {
				lastVisible++;
				firstVisible++;
			} else {
				cursor--;
			}
		}
		// If the row found lies just past the window, the window slides down one row and the
		// cursor is placed on its last row.
		if (cursor > lastVisible) {
			firstVisible++;
			lastVisible++;
			if (lastVisible > items.size() - 1) {
				lastVisible = items.size() - 1;
			}
			cursor = lastVisible;
		}
	}

	public void moveUp() {
		if (editMode) {
			// Letter editing counts up: space becomes 'A', letters step forward to 'Z', and past
			// 'Z' wraps to space.
			if (editChars[editIndex] == 32) {
				editChars[editIndex] = 65;
				return;
			} else {
				editChars[editIndex]++;
				if (editChars[editIndex] > 90) {
					editChars[editIndex] = 32;
					return;
				} else
					return;
			}
		}
		if (items.size() == 0) {
			return;
		}
		Control current = (Control) items.elementAt(cursor);
		cursor--;
		// Moving above the first row wraps to the list end.
		if (cursor < 0) {
			scrollToLast();
			return;
		}
		boolean foundActive = false;
		int searchIndex;
		// Searches only down to firstVisible; if no active row is there, the window scrolls up one
		// row while rows remain above it, otherwise the cursor wraps to the end.
		for (searchIndex = cursor; searchIndex >= firstVisible; searchIndex--) {
			Control searchCtrl = (Control) items.elementAt(searchIndex);
			if (searchCtrl.isActive()) {
				foundActive = true;
				break;
			}
		}
		if (foundActive) {
			cursor = searchIndex;
			if (cursor < firstVisible) {
				firstVisible--;
				if (firstVisible < 0) {
					cursor = 0;
					firstVisible = 0;
				}
				if (items.size() > visibleCount - 1) {
					lastVisible--;
				}
			}
		} else {
			if (firstVisible > 0) {
				firstVisible--;
				if (items.size() > visibleCount - 1) {
					lastVisible--;
				}
			} else {
				scrollToLast();
			}
		}
	}

	public void onKey(int keyCode) {
		if (editMode) {
			// Key 1 moves to the next letter and, on the third letter, passes the parent menu to
			// the navigator to leave the editor; keys 2 and 3 move the caret right and left within
			// 0 to 2.
			switch (keyCode) {
			case 1:
				if (editIndex == 2) {
					host.navigator.onRefresh(parent, false);
					return;
				} else {
					editIndex++;
					return;
				}
			case 2:
				editIndex++;
				if (editIndex > 2) {
					editIndex = 2;
				}
				return;
			case 3:
				editIndex--;
				if (editIndex < 0) {
					editIndex = 0;
				}
				return;
			default:
				return;
			}
		}
		if (cursor == -1) {
			return;
		}
		// Passes the key to the first active row at or after the cursor; with cursor -1, as after
		// clear, keys are ignored.
		for (int i = cursor; i < items.size(); i++) {
			Control ctrl = (Control) items.elementAt(i);
			if (ctrl != null && ctrl.isActive()) {
				ctrl.handleKey(keyCode);
				return;
			}
		}
	}

	protected void paint(Graphics graphics) {
		if (editMode) {
			graphics.setColor(0, 0, 20);
			graphics.setFont(titleFont);
			int y = 1;
			graphics.drawString("Enter Name", leftMargin, y, Graphics.TOP | Graphics.LEFT);
			y += titleFont.getHeight() + lineGap * 4;
			graphics.setFont(itemFont);
			// Letters are spaced by the width of 'W' and centred on their x, with '^' drawn one
			// line below the letter being edited.
			for (int i = 0; i < 3; i++) {
				graphics.drawChar((char) editChars[i], leftMargin + (i
						* itemFont.charWidth('W') + 1), y, Graphics.TOP | Graphics.HCENTER);
				if (i == editIndex) {
					graphics.drawChar('^', leftMargin + (i
							* itemFont.charWidth('W') + 1), y + itemFont
							.getHeight(), Graphics.TOP | Graphics.HCENTER);
				}
			}
			return;
		}
		graphics.setColor(0, 0, 0);
		int y = topMargin;
		if (!title.equals("")) {
			graphics.setFont(titleFont);
			graphics.drawString(title, leftMargin, y, Graphics.TOP | Graphics.LEFT);
			y += 2 + titleFont.getBaselinePosition();
		}
		// Icon 2 marks rows hidden above the window.
		if (firstVisible > 0) {
			host.canvas.drawIcon(graphics, 2, leftMargin - 3, y);
		}
		if (screenHeight < 100) {
			y++;
		} else {
			y += 4;
		}
		graphics.setFont(itemFont);
		for (int i = firstVisible; i < lastVisible + 1; i++) {
			Control ctrl = (Control) items.elementAt(i);
			graphics.setColor(0, 0, 0);
			ctrl.paint(graphics, y, itemX);
			if (i == cursor && ctrl.isActive()) {
				int iconX = leftMargin - host.canvas.cursorWidth / 2;
				int iconY = y + itemFont.getBaselinePosition() / 2
						- host.canvas.cursorHeight / 2;
				graphics.setClip(iconX, iconY, host.canvas.cursorWidth,
						host.canvas.cursorHeight);
				// cursorImage is a grid of frames six wide; the clip shows one cell, and the image
				// is shifted by column blinkFrame % 6 and row blinkFrame / 6, so frame 13 shows
				// column 1 of row 2.
				graphics.drawImage(host.canvas.cursorImage, iconX
						- host.canvas.cursorWidth * (blinkFrame % 6), iconY
						- host.canvas.cursorHeight * (blinkFrame / 6), Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				blinkFrame++;
				if (blinkFrame > 30) {
					blinkFrame = 0;
				}
			}
			if (ctrl.isActive()) {
				y += itemFont.getBaselinePosition() + lineGap;
			} else {
				int height = TextItem2.getFontHeight();
				if (height < Metrics.offsets[5]) {
					height = Metrics.offsets[5];
				}
				y += height + lineGap;
			}
		}
		// Icon 3 marks rows hidden below; it sits just under the last row, or is pinned to the
		// screen bottom when Metrics.offsets[3] more pixels would run off the screen.
		if (items.size() > lastVisible && lastVisible != items.size() - 1) {
			if (Metrics.offsets[3] + y > screenHeight) {
				host.canvas.drawIcon(graphics, 3, leftMargin - 3, screenHeight
						- Metrics.offsets[3]);
			} else {
				host.canvas.drawIcon(graphics, 3, leftMargin - 3, y - 2);
			}
		}
	}

	public void setParent(MenuList parentMenu) {
		parent = parentMenu;
	}

	public MenuList getParent() {
		return parent;
	}

	public int getCursor() {
		return cursor;
	}

	public void clear() {
		items.setSize(0);
		firstVisible = 0;
		lastVisible = -1;
		cursor = -1;
	}

	public String getText() {
		return new String(editChars);
	}

	public byte[] getChars() {
		return editChars;
	}

	/**
	 * Starts from the top and steps the cursor to targetIndex without checking isActive, sliding
	 * the window down whenever the cursor passes its end.
	 */
	public void selectIndex(int targetIndex) {
		updateVisible();
		while (cursor < targetIndex) {
			cursor++;
			if (cursor > lastVisible) {
				firstVisible++;
				lastVisible++;
			}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cz");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
