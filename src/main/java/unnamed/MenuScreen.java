/*
 * Shows a scrolling list of Renderable items or, when given a byte buffer, a three-letter name
 * entry. The constructor derives fonts, margins and a row estimate from the canvas size.
 * clampWindow, selectLast, moveUp, moveDown and scrollTo keep the selected index and the
 * firstVisible to lastVisible window in step, and only ready items may hold the cursor. handleKey
 * passes keys to an item, and paint draws the title, the window, an animated cursor and scroll
 * arrows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class MenuScreen
{
	protected MenuScreen parent; //родительское меню
	protected String title; //заголовок
	protected int selected; //индекс активного элемента
	private Vector items; //пункты меню
	protected GameMidlet owner; //владелец меню

	protected Font titleFont; //шрифт заголовка
	protected Font itemFont; //шрифт элементов
	private Font smallFont;
	protected int topY;// смещение области по вертикали
	public int textX;// смещение области по горизонтали
	protected int lineSpacing;// расстояние между строками
	private int itemX;//смещение текста пунктов по горизонтали
	private int firstVisible;// первый показаный элемент
	private int lastVisible = -1;//последний показаный элемент
	private int maxVisible;// максимум показаных
	private int width;
	private int height;
	private int frame;
	private boolean inputMode;
	private int cursorPos;
	private byte[] inputBuf =(byte[])null;

	static {
		MultiME.classLoaded("bg");
	}

	public MenuScreen(String title, GameMidlet owner, MenuScreen parent, byte[] inputBuf)
	{
		this.title = title;
		// -1 means no selection, and handleKey ignores keys until clampWindow sets a real index.
		selected = -1;
		items = new Vector();
		this.owner = owner;
		this.parent = parent;
		width = owner.canvas.getWidth();
		height = owner.canvas.getHeight();
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (width >= 128) {
			itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else {
			itemFont = smallFont;
		}
		TextItem.setDefaultFont(smallFont);
		TextItem.setWrapSize(width, height);
		topY = 1;
		if (width <= 100) {
			textX = 6;
		} else {
			textX = 9;
		}
		// Screens 100 pixels tall or less drop the title, which frees its height in the row count
		// below.
		if (height <= 100) {
			this.title = "";
		}
		itemX = textX + 7;
		lineSpacing = 2;
		frame = 0;
		if (!this.title.equals("")) {
			// First row estimate, which addItem recomputes. Example: height 160, title baseline
			// 16, item baseline 12 and spacing 2 give (160 - 2 - 10 - 16) / 14 = 9.
			maxVisible = (height - (topY << 1) - 10 - titleFont.getBaselinePosition()) / (itemFont.getBaselinePosition() + lineSpacing);
		} else {
			maxVisible = (height - (topY << 1) - 10) / (itemFont.getBaselinePosition() + lineSpacing);
		}

		// The array is kept, not copied, so edits land in the caller's array, and paint reads its
		// first three bytes.
		if (inputBuf != null) {
			inputMode = true;
			cursorPos = 0;
			textX = 8;
			this.inputBuf = inputBuf;
		} else {
			inputMode = false;
		}

		if (maxVisible > 13) {
			maxVisible = 13;
		}
	}

	public void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Resets to the top. Otherwise the first ready item among the first maxVisible rows is
	 * selected, or 0 if none is ready, and the window covers rows 0 to min(size, maxVisible) - 1.
	 */
	public void clampWindow() {
		if (this.inputMode) {
			cursorPos = 0;
		} else if (items != null) {
			selected = 0;
			for (int i = 0; (i < items.size()) && (i < maxVisible); i++) {
				if (((Renderable) items.elementAt(i)).isReady()) {
					selected = i;
					break;
				}
			}
			firstVisible = 0;
			lastVisible = items.size() - 1;
			if (lastVisible > maxVisible - 1) {
				lastVisible = maxVisible - 1;
			}
		}
	}

	/**
	 * Example: 20 items, maxVisible 8 and a ready last item give selected 19 and a window of 12 to
	 * 19.
	 */
	public void selectLast() {
		selected = items.size() - 1;
		// If nothing is ready, the last index stays selected.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (((Renderable) items.elementAt(i)).isReady()) {
				selected = i;
				break;
			}
		}
		firstVisible = items.size() - maxVisible;
		if (firstVisible < 0) {
			firstVisible = 0;
		}
		lastVisible = items.size() - 1;
		if (lastVisible > selected + maxVisible) {
			lastVisible = selected + maxVisible;
		}
	}

	/**
	 * Lays out every earlier item the way paint does and counts rows until y passes height -
	 * 2*topY - 10. Counting starts at 1, so one row always fits. It ends in clampWindow, so each
	 * add resets the window to the top.
	 */
	public void addItem(Renderable item) {
		int y = topY;
		maxVisible = 1;
		items.addElement(item);
		if (!title.equals("")) {
			y += titleFont.getBaselinePosition() + 2;
		}
		if (height < 100) {
			y++;
		} else {
			y += 4;
		}
		for (int i = 0; i < items.size() - 1; i++) {
			if (((Renderable) items.elementAt(i)).isReady()) {
				y += itemFont.getBaselinePosition() + lineSpacing;
			} else {
				y += (TextItem.getFontBaseline() < GameDisplay.sizes[5] ? GameDisplay.sizes[5] : TextItem.getFontBaseline()) + lineSpacing;

			}

			if (y > height - (topY << 1) - 10) {
				break;
			}
			maxVisible++;
		}
		if (maxVisible > 13) {
			maxVisible = 13;
		}
		clampWindow();
	}

	/**
	 * In input mode, cycles the letter under the cursor backwards: space, Z, Y ... A, space.
	 */
	public void moveDown() {
		if (this.inputMode) {
			if (this.inputBuf[this.cursorPos] == 32) {
				this.inputBuf[this.cursorPos] = 90;
			} else {
				this.inputBuf[this.cursorPos] = ((byte) (this.inputBuf[this.cursorPos] - '\001'));
				if (this.inputBuf[this.cursorPos] < 65) {
					this.inputBuf[this.cursorPos] = ' ';
				}
			}
			return;
		} else if (items.size() == 0) {
			return;
		}
		// When the current item is not ready, the window scrolls one row and the new last row is
		// selected, until the last row is shown.
		if (!((Renderable) items.elementAt(this.selected)).isReady()
				&& this.lastVisible < items.size() - 1) {
			this.lastVisible += 1;
			this.selected = this.lastVisible;
			this.firstVisible += 1;
		} else {
			// Past the last item the selection wraps to the top.
			this.selected += 1;
			if (this.selected > items.size() - 1) {
				clampWindow();
			} else {
				// Searches up to one row below the window. If nothing is found, the window scrolls
				// a row when rows remain, or else the selection steps back. Example: window 0 to
				// 7, selected 7 and item 8 ready: selected becomes 8 and the check below shifts
				// the window to 1 to 8.
				boolean ready = false;
				int i = this.selected;
				for (; i <= this.lastVisible + 1 && i < items.size(); i++) {
					if (((Renderable) items.elementAt(i)).isReady()) {
						ready = true;
						break;
					}
				}
				if (ready) {
					this.selected = i;
				} else if (this.lastVisible < items.size() - 1) {
					this.lastVisible += 1;
					this.firstVisible += 1;
				} else {
					this.selected -= 1;
				}
				if (this.selected > this.lastVisible) {
					this.firstVisible += 1;
					this.lastVisible += 1;
					if (this.lastVisible > items.size() - 1) {
						this.lastVisible = (items.size() - 1);
					}
					this.selected = this.lastVisible;
				}
			}
		}
	}

	/**
	 * In input mode, cycles the letter forwards: space, A, B ... Z, space.
	 */
	public void moveUp() {
		if (this.inputMode) {
			if (this.inputBuf[this.cursorPos] == 32) {
				this.inputBuf[this.cursorPos] = 65;
			} else {
				this.inputBuf[this.cursorPos] = ((byte) (this.inputBuf[this.cursorPos] + '\001'));
				if (this.inputBuf[this.cursorPos] > 90) {
					this.inputBuf[this.cursorPos] = ' ';
				}
			}
			return;
		} else if (items.size() == 0) {
			return;
		}
		Renderable item = (Renderable) items.elementAt(this.selected);
		this.selected -= 1;
		if (this.selected < 0) {
			selectLast();
		} else {
			// Searches upward only to firstVisible. With nothing ready there, the window scrolls
			// up a row if it can, or else the selection wraps to the bottom.
			boolean ready = false;
			int i = this.selected;
			for (; i >= this.firstVisible; i--) {
				if (((Renderable) items.elementAt(i)).isReady()) {
					ready = true;
					break;
				}
			}
			if (ready) {
				this.selected = i;
				if (this.selected < this.firstVisible) {
					this.firstVisible -= 1;
					if (this.firstVisible < 0) {
						this.selected = 0;
						this.firstVisible = 0;
					}
					if (items.size() > this.maxVisible - 1) {
						this.lastVisible -= 1;
					}
				}
			} else if (this.firstVisible > 0) {
				this.firstVisible -= 1;
				if (items.size() > this.maxVisible - 1) {
					this.lastVisible -= 1;
				}
			} else {
				selectLast();
			}
		}
	}

	/**
	 * In input mode the cursor stays within 0 to 2. Key 2 advances, key 3 goes back, and key 1
	 * advances but on the last letter returns to the parent through owner.race. Otherwise the key
	 * goes to the first non-null ready item at or after the selection.
	 */
	public void handleKey(int key)
	{
		if (this.inputMode) {
			switch (key)
			{
	            case 1:
					if (this.cursorPos == 2) {
						this.owner.race.showMenu(this.parent, false);
						return;
					}
					this.cursorPos += 1;
					return;
	            case 2:
					this.cursorPos += 1;
					if (this.cursorPos > 2) {
						this.cursorPos = 2;
						return;
					}
					break;
	            case 3:
					this.cursorPos -= 1;
					if (this.cursorPos < 0) {
						this.cursorPos = 0;
					}
					break;
	            default:
					break;
			}
			return;
		}
		if (this.selected != -1) {
			for (int i = this.selected; i < items.size(); i++) {
				Renderable item;
				if ((item = (Renderable) items.elementAt(i)) != null) {
					if (item.isReady()) {
						item.select(key);
						return;
					}
				}
			}
		}
	}

	/**
	 * Row heights here must match addItem, or the drawn window would not fit the maxVisible it
	 * computed.
	 */
	protected void paint(Graphics g) {
		if (this.inputMode) {
			g.setColor(0, 0, 20);
			g.setFont(titleFont);
			int i = 1;
			g.drawString("Введите имя", textX, i, Graphics.TOP | Graphics.LEFT);
			i += titleFont.getHeight() + (this.lineSpacing << 2);

			g.setFont(itemFont);
			for (int z = 0; z < 3; z++) {
				g.drawChar((char) this.inputBuf[z], textX + z * itemFont.charWidth('W') + 1, i, Graphics.TOP | Graphics.HCENTER);
				if (z == this.cursorPos) {
					g.drawChar('^', textX + z * itemFont.charWidth('W') + 1, i + itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
				}
			}
			return;
		}

		int y = topY;
		g.setColor(0, 0, 0);
		if (!title.equals("")) {
			g.setFont(titleFont);
			g.drawString(title, textX, y, Graphics.TOP | Graphics.LEFT);
			y += titleFont.getBaselinePosition() + 2;
		}
		if (this.firstVisible > 0) {
			owner.canvas.drawIcon(g, 2, textX - 3, y);
		}
		if (height < 100) {
			y++;
		} else {
			y += 4;
		}
		g.setFont(itemFont);
		for (int i = this.firstVisible; i < this.lastVisible + 1; i++) {
			Renderable item = (Renderable) items.elementAt(i);
			g.setColor(0, 0, 0);
			item.paintAt(g, y, itemX);
			if ((i == this.selected) && (item.isReady())) {
				int x = this.textX - this.owner.canvas.iconWidth / 2;
				int iconY = y + this.itemFont.getBaselinePosition() / 2 - this.owner.canvas.iconHeight / 2;
				// The clip shows one cell of the icon sheet, which holds six frames per row.
				// Example: frame 8 shows column 2, row 1. frame cycles through 0 to 30.
				g.setClip(x, iconY, this.owner.canvas.iconWidth, this.owner.canvas.iconHeight);
				g.drawImage(this.owner.canvas.iconImage, x - this.owner.canvas.iconWidth * (this.frame % 6), iconY - this.owner.canvas.iconHeight * (this.frame / 6), Graphics.TOP | Graphics.LEFT);

				// Restores a full-screen clip so later rows and arrows are not cut off.
				g.setClip(0, 0, this.width, this.height);
				this.frame += 1;
				if(this.frame>30)
				{
					frame=0;
				}
			}
			if (item.isReady()) {
				y += itemFont.getBaselinePosition() + lineSpacing;
			} else {
				y += (TextItem.getFontBaseline() < GameDisplay.sizes[5] ? GameDisplay.sizes[5] : TextItem.getFontBaseline()) + lineSpacing;
			}
		}
		// Down arrow while rows remain below, pinned to the bottom edge when it would overflow.
		if ((items.size() > lastVisible) && (lastVisible != items.size() - 1)) {
			if (GameDisplay.sizes[3] + y > height) {
				owner.canvas.drawIcon(g, 3, textX - 3, height - GameDisplay.sizes[3]);
			} else {
				owner.canvas.drawIcon(g, 3, textX - 3, y - 2);
			}
		}
	}

	public void setParent(MenuScreen parent) {
		this.parent = parent;
	}

	public MenuScreen getParent() {
		return parent;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Back to the state of a new screen, with no items, no selection and an empty window.
	 */
	public void clear() {
		items.setSize(0);
		firstVisible = 0;
		lastVisible = -1;
		selected = -1;
	}

	public String getInputText() {
		return new String(this.inputBuf);
	}

	public byte[] getInputBytes() {
		return this.inputBuf;
	}

	/**
	 * Steps from the top one row at a time and ignores readiness, so it expects an index inside
	 * the list. Example: maxVisible 5 and target 7, with item 0 ready, give a window of 3 to 7 and
	 * selected 7.
	 */
	public void scrollTo(int selectedIndex) {
		clampWindow();
		while (this.selected < selectedIndex) {
			this.selected += 1;
			if (this.selected > this.lastVisible) {
				this.firstVisible += 1;
				this.lastVisible += 1;
			}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bg");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
