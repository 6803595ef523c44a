/*
 * A menu entry that either shows a label with a chosen value or, when built with submenu true,
 * stands as one option inside a submenu. Value items change their index through key codes 2 and 3,
 * or flip between two states when they are toggles, and on each real change they report to their
 * parent through selectChild. buildChildren fills a ListPanel with one simple child per label;
 * when a child is chosen it calls back into selectChild, which copies the child's position as the
 * index and notifies the parent. Labels past limitIndex are drawn with a marker frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class SelectorItem implements ListItem, ItemParent {

	protected String text;
	private ItemParent parent;
	
	private String[] labels;
	protected int selectedIndex;
	private int limitIndex;
	
	/**
	 * pressed is raised by select on non-toggle value items and cleared by consumePressed.
	 */
	private boolean isToggle, pressed = false;
	
	private String str;
	
	private ListPanel group = null, style = null;
	
	/**
	 * True for submenu entries, which keep labels and children null and use only text, the markers
	 * and the parent.
	 */
	private boolean simple;
	private SelectorItem[] children = null;
	
	private ScreenHost owner = null;
	
	static {
		MultiME.classLoaded("w");
	}
	
	public SelectorItem(String text, int index, ItemParent par, String[] labels, boolean toggle, ScreenHost owner, ListPanel style, boolean submenu) {
		this.owner = owner;
		
		if(submenu) {
			simple = true;
			this.text = text;
			this.parent = par;
			expanded = true;
			marked = false;
			return;
		}
		
		simple = false;
		
		this.text = text + ":";
		this.selectedIndex = index;
		this.parent = par;
		this.labels = labels;
		// Null labels become one empty label, so str stays readable and limitIndex becomes 0.
		if(this.labels == null) {
			this.labels = new String[]{""};
		}
		this.limitIndex = this.labels.length - 1;
		this.isToggle = toggle;
		
		this.setIndex(index); // wraps an index outside the label range
		
		// Toggles show "Вкл" unless the index is 1, and they store no style and build no children.
		if(toggle) {
			if(index == 1) {
				// Kept at 1 even where a missing label list wrapped it to 0.
				selectedIndex = 1;
				str = "Выкл";
			} else {
				str = "Вкл";
			}
		} else {
			this.style = style;
			this.updateDisplay();
			this.buildChildren();
		}
		
	}
	
	public void setMarkers(boolean mark, boolean exp) {
		marked = mark;
		expanded = exp;
	}
	
	public void setItems(String[] itemlist) {
		labels = itemlist;
		if(selectedIndex > labels.length - 1) {
			selectedIndex = labels.length - 1;
		}
		if(limitIndex > labels.length - 1) {
			limitIndex = labels.length - 1;
		}
		updateDisplay();
		buildChildren();
	}
	
	/**
	 * Builds a new panel on every call, with this item as each child's parent; children past
	 * limitIndex are marked and expanded.
	 */
	public void buildChildren() {
		group = new ListPanel(text, owner, style, null);
		children = new SelectorItem[labels.length];
		for(int i = 0; i<children.length; i++) {
			if(i > limitIndex) {
				children[i] = new SelectorItem(labels[i], 0, this, null, false, owner, style, true);
				children[i].setMarkers(true, true);
			} else {
				children[i] = new SelectorItem(labels[i], 0, this, null, false, owner, style, true);
			}			
			group.addItem(children[i]);
		}
	}
	
	public void setStyle(ListPanel style) {
		this.style = style;
	}
	
	public void setText(String text) {
		if(simple) {
			this.text = text;
		} else {
			this.text = text + ":";
		}
	}
	
	public boolean isSelectable() {
		return true;
	}

	public void handleKey(int key) {
		if(simple) {
			switch(key) {
			case 1: // select
				parent.selectChild(this);
			}
			return;
		}
		
		switch(key) {
		// Toggles only move from 1 to 0; other items step up, clamped at the last label, and
		// notify the parent only on a real change, so at the last of three labels the index stays
		// 2 silently.
		case 2: // next value
			if(isToggle) {
				if(selectedIndex == 1) {
					selectedIndex = 0;
					str = "Вкл";
					parent.selectChild(this);
				}
			} else {
				selectedIndex++;
				if(selectedIndex > labels.length - 1) {
					selectedIndex = labels.length - 1;
				} else {
					parent.selectChild(this);
				}
				updateDisplay();
			}
			return;
			
		case 3: // previous value
			// Toggles only move from 0 to 1; other items step down, clamped at 0.
			if(isToggle) {
				if(selectedIndex == 0) {
					selectedIndex = 1;
					str = "Выкл";
					parent.selectChild(this);
				}
				return;
			} else {
				selectedIndex--;
				if(selectedIndex < 0) {
					selectedIndex = 0;
				} else {
					updateDisplay();
					parent.selectChild(this);
				}
				updateDisplay();	
			}
			return;
			
		case 1: // select
			// Toggles cycle 0, 1, 0; other items raise pressed for consumePressed.
			if(isToggle) {
				selectedIndex++;
				if(selectedIndex > 1) {
					selectedIndex = 0;
				}
				if(selectedIndex == 1) {
					str = "Выкл";
				} else {
					str = "Вкл";
				}
				parent.selectChild(this);
			} else {
				pressed = true;
				parent.selectChild(this);
			}
			return;
		}
	}
	
	private boolean marked, expanded;
	
	private void updateDisplay() {
		str = labels[selectedIndex];
	}
	
	public void paint(Graphics g, int y, int x) {

		if(simple) {
			if(!marked) {
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// Marked entries shift the text right past frame 8 and draw frame 8 when expanded
				// or frame 9 otherwise, centred on the text line.
				g.drawString(text, x + GameCanvas3.frameWidths[8] + 3, y, Graphics.TOP | Graphics.LEFT);
				if(expanded) {
					owner.sprites.drawFrame(g, 8, x, y - (GameCanvas3.frameHeights[8] / 2 ) +  g.getFont().getHeight() / 2);
				} else {
					owner.sprites.drawFrame(g, 9, x, y - (GameCanvas3.frameHeights[9] / 2 )+ g.getFont().getHeight() / 2);
				}
			}
			return;
		}

		
		int xx = x;
		g.drawString(text, xx, y, Graphics.TOP | Graphics.LEFT);
		xx+=g.getFont().stringWidth(text);
		// A value past the limit gets frame 8 before the value string.
		if(selectedIndex > limitIndex && !isToggle) {
			owner.sprites.drawFrame(g, 8, xx + 1, y - (GameCanvas3.frameHeights[8] / 2) + g.getFont().getHeight() / 2);
			xx += GameCanvas3.frameWidths[9] + 1;
		}
		xx+=2;
		g.drawString(str, xx, y, Graphics.TOP | Graphics.LEFT);
	}

	public void setLimit(int limit) {
		limitIndex = limit;
		if(limitIndex > labels.length - 1) {
			limitIndex = labels.length - 1;
		}
		
		// Toggles have no group, so only the limit is stored.
		if(group == null) {
			return;
		}
		
		// Children are marked against the raw argument, not the clamped limitIndex.
		for(int i = 0; i<children.length; i++) {
			if(i > limit) {
				children[i].setMarkers(true, true);
			} else {
				children[i].setMarkers(false, false);
			}
		}
		
	}
	
	public int getLimit() {
		return limitIndex;
	}
	
	public int getLastIndex() {
		return labels.length-1;
	}
	
	public String[] getItems() {
		return labels;
	}
	
	public void setIndex(int index) {
		selectedIndex = index;
		// Out-of-range indexes wrap: with three labels, 3 becomes 0 and -1 becomes 2.
		if(selectedIndex > labels.length - 1) {
			selectedIndex = 0;
		}
		if(selectedIndex < 0) {
			selectedIndex = labels.length - 1;
		}
		updateDisplay();
	}
	
	public int getIndex() {
		return selectedIndex;
	}

	public ListPanel getGroup() {
		return group;
	}
	
	public void attachTo(ListPanel p, boolean go) {
	}

	public void refresh() {
	
	}

	public void selectChild(ListItem child) {
		// Children are matched by identity; an unmatched child leaves the index unchanged but the
		// parent is still told, after the style is attached.
		for(int i = 0; i<children.length; i++) {
			if(child == children[i]) {
				selectedIndex = i;
				updateDisplay();
				break;
			}
		}
		
		parent.attachTo(style, true);
		parent.selectChild(this);
	}
	
	public SelectorItem[] getChildren() {
		return children;
	}

	public boolean consumePressed() {
		// Returns true once per press, then false until the next select.
		if(pressed) {
			pressed = false;
			return true;
		}
		return pressed;
	}

	/**
	 * Repeats the registration done by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("w");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
