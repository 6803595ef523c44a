/*
 * A menu row that is either a compact entry in a pick list or a full setting row drawn as its
 * label, a colon and the current value. A full row is either a two-state toggle, where selected 1
 * shows Off and 0 shows On, or a choice from values; for a choice, buildMenu creates a MenuList of
 * compact rows with this row as their listener. Picking a compact row calls onChildSelected here,
 * which stores that row's index, refreshes the navigator with parentMenu and then reports this row
 * to its own listener. Values after lastEnabled are marked with an arrow icon both in the row and
 * in its pick list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class OptionItem2 implements Control, MenuNavigator {
	private String[] values;
	protected int selected;
	/**
	 * Highest index drawn without the arrow icon; it is kept no higher than the last value.
	 */
	private int lastEnabled;
	protected String label;
	private MenuNavigator listener;
	private MenuList subMenu = null;
	private MenuList parentMenu = null;
	private boolean toggle;
	private boolean clicked = false;
	private String valueText;
	private MenuHost host = null;
	private OptionItem2[] options = null;

	private boolean hasArrow;
	private boolean arrowRight;
	private boolean compact;

	static {
		MultiME.classLoaded("df");
	}

	public OptionItem2(String optionName, int initialValue,
			MenuNavigator navigator, String[] optionValues, boolean isToggle,
			MenuHost menuHost, MenuList parent, boolean simpleMode) {
		this.host = menuHost;
		// Compact rows keep only a label and a listener; they have no values and no pick list.
		if (simpleMode) {
			this.compact = true;
			this.label = optionName;
			this.listener = navigator;
			this.arrowRight = true;
			this.hasArrow = false;
		} else {
			this.compact = false;
			this.label = optionName + ":";
			this.selected = initialValue;
			this.listener = navigator;
			this.values = optionValues;
			if (this.values == null) {
				this.values = new String[] { "" };
			}
			this.lastEnabled = this.values.length - 1;
			this.toggle = isToggle;
			// Out-of-range starting values wrap: an index above the last becomes 0, and one below
			// 0 becomes the last index.
			setSelected(initialValue);
			if (isToggle) {
				if (initialValue == 1) {
					// Kept at 1 even where a missing value list wrapped it to 0.
					this.selected = 1;
					this.valueText = "Off";
				} else {
					this.valueText = "On";
				}
			} else {
				this.parentMenu = parent;
				updateValueText();
				buildMenu();
			}
		}
	}

	public void setArrow(boolean hasArrow, boolean rightDirection) {
		this.hasArrow = hasArrow;
		this.arrowRight = rightDirection;
	}

	public void setValues(String[] newValues) {
		this.values = newValues;
		// newValues needs at least one entry, since updateValueText reads values[selected]; the
		// pick list is rebuilt, replacing the previous MenuList and its rows.
		if (this.selected > this.values.length - 1) {
			this.selected = this.values.length - 1;
		}
		if (this.lastEnabled > this.values.length - 1) {
			this.lastEnabled = this.values.length - 1;
		}
		updateValueText();
		buildMenu();
	}

	public void buildMenu() {
		subMenu = new MenuList(label, host, parentMenu, null);
		options = new OptionItem2[values.length];
		// Each value becomes a compact row whose listener is this item; rows past lastEnabled get
		// a right arrow.
		for (int i = 0; i < options.length; i++) {
			if (i > lastEnabled) {
				options[i] = new OptionItem2(values[i], 0, this, null, false,
						host, parentMenu, true);
				options[i].setArrow(true, true);
			} else {
				options[i] = new OptionItem2(values[i], 0, this, null, false,
						host, parentMenu, true);
			}
			subMenu.addItem(options[i]);
		}
	}

	public void setSubMenu(MenuList menu) {
		parentMenu = menu;
	}

	public void setText(String newLabel) {
		if (compact) {
			label = newLabel;
		} else {
			label = newLabel + ":";
		}
	}

	public boolean isActive() {
		return true;
	}

	public void handleKey(int key) {
		if (compact) {
			if (key == 1) {
				listener.onChildSelected(this);
			}
			return;
		}
		switch (key) {
		case 1:
			// Key 1 flips a toggle between 0 and 1, or on a choice row sets the flag that
			// consumeClicked reports; in both cases the listener is notified.
			if (toggle) {
				selected++;
				if (selected > 1) {
					selected = 0;
				}
				if (selected == 1) {
					valueText = "Off";
				} else {
					valueText = "On";
				}
				listener.onChildSelected(this);
			} else {
				clicked = true;
				listener.onChildSelected(this);
			}
			return;
		case 2:
			// On a toggle, key 2 only switches Off to On and key 3 only switches On to Off,
			// notifying the listener only when the state changes.
			if (toggle) {
				if (selected == 1) {
					selected = 0;
					valueText = "On";
					listener.onChildSelected(this);
				}
				return;
			}
			// On a choice row the index stops at the ends without notifying: with three values and
			// selected 2, key 2 leaves selected at 2 and stays silent.
			selected++;
			if (selected > values.length - 1) {
				selected = values.length - 1;
			} else {
				listener.onChildSelected(this);
			}
			updateValueText();
			return;
		case 3:
			if (toggle) {
				if (selected == 0) {
					selected = 1;
					valueText = "Off";
					listener.onChildSelected(this);
				}
				return;
			}
			selected--;
			if (selected < 0) {
				selected = 0;
			} else {
				updateValueText();
				listener.onChildSelected(this);
			}
			updateValueText();
			return;
		}
	}

	private void updateValueText() {
		valueText = values[selected];
	}

	public void paint(Graphics graphics, int y, int x) {
		if (compact) {
			// A compact row with an arrow shifts its text right by Metrics.insets[8] + 3 and
			// centres the icon on the font height, using icon 8 for a right arrow and 9 otherwise.
			if (!hasArrow) {
				graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString(label, x + Metrics.insets[8] + 3, y, Graphics.TOP | Graphics.LEFT);
				if (arrowRight) {
					host.canvas
							.drawIcon(
									graphics,
									8,
									x,
									y - Metrics.offsets[8] / 2 + graphics
											.getFont().getHeight() / 2);
				} else {
					host.canvas
							.drawIcon(
									graphics,
									9,
									x,
									y - Metrics.offsets[9] / 2 + graphics
											.getFont().getHeight() / 2);
				}
			}
		} else {
			int currentX = x;
			graphics.drawString(label, currentX, y, Graphics.TOP | Graphics.LEFT);
			currentX += graphics.getFont().stringWidth(label);
			// The arrow icon between label and value appears only when a choice row holds a value
			// past lastEnabled.
			if (selected > lastEnabled && !toggle) {
				host.canvas
						.drawIcon(
								graphics,
								8,
								currentX + 1,
								y
										- Metrics.offsets[8]
										/ 2
										+ graphics.getFont().getHeight()
										/ 2);
				currentX += Metrics.insets[9] + 1;
			}
			currentX += 2;
			graphics.drawString(valueText, currentX, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void setLastEnabled(int index) {
		this.lastEnabled = index;
		if (this.lastEnabled > values.length - 1) {
			this.lastEnabled = values.length - 1;
		}
		// Arrows on the existing pick-list rows follow the requested index.
		if (subMenu != null) {
			for (int i = 0; i < options.length; i++) {
				if (i > index) {
					options[i].setArrow(true, true);
				} else {
					options[i].setArrow(false, false);
				}
			}
		}
	}

	public int getLastEnabled() {
		return lastEnabled;
	}

	public int getMaxIndex() {
		return values.length - 1;
	}

	public String[] getValues() {
		return values;
	}

	public void setSelected(int index) {
		this.selected = index;
		if (this.selected > values.length - 1) {
			this.selected = 0;
		}
		if (this.selected < 0) {
			this.selected = values.length - 1;
		}
		updateValueText();
	}

	public int getSelected() {
		return selected;
	}

	public MenuList getMenu() {
		return subMenu;
	}

	public void onRefresh(MenuList menu, boolean fromSelect) {
	}

	public void onFocus() {
	}

	public void onChildSelected(Control child) {
		for (int i = 0; i < options.length; i++) {
			if (child == options[i]) {
				selected = i;
				updateValueText();
				break;
			}
		}
		// The navigator is refreshed with parentMenu first, and only then is this row reported as
		// changed.
		listener.onRefresh(parentMenu, true);
		listener.onChildSelected(this);
	}

	public OptionItem2[] getOptions() {
		return options;
	}

	public boolean consumeClicked() {
		// Returns true once for each key-1 press on a choice row, then false until the next press.
		if (clicked) {
			clicked = false;
			return true;
		}
		return clicked;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("df");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
