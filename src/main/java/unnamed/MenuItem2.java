/*
 * Menu entry that works in one of three modes. A simple entry only reports fire. A two-state
 * toggle flips between on and off. A chooser shows its label, a colon and the current option. Keys
 * change selected and currentText, then report to the parent through onItemChosen(this). In
 * chooser mode the options also form a child ItemListPanel of simple entries whose parent is this
 * item, so picking one comes back to onItemChosen here. lastEnabled splits the options into plain
 * ones and ones marked with an arrow icon, both in the child list and when painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
menu item class 
    */

public class MenuItem2  implements MenuElement, ScreenController {

    /** array of options */
    private String[] options;

    /** selected index */
    protected int selected;

    /** highest available index */
    private int lastEnabled;

    /** label text */
    protected String label;

    /**
     * Receives onItemChosen after each change, and setList from onItemChosen here to leave the
     * child list.
     */
    private ScreenController parent;

    /**
     * Child list of the options, built only in chooser mode and rebuilt by setOptions; null
     * otherwise.
     */
    private ItemListPanel childList = null;

    /**
     * List the parent is switched back to once an option is picked from childList.
     */
    private ItemListPanel returnList = null;

    /**
     * Two-state mode: selected 0 shows the on text, 1 the off text.
     */
    private boolean toggle;

    /**
     * Set by fire in chooser mode and cleared by consumePressed, so each press is reported once.
     */
    private boolean pressed = false;

    private String currentText;

    /**
     * Supplies view for icon drawing and is handed on to child entries and panels.
     */
    private GameMidlet3 midlet = null;

    /**
     * One simple entry per option in the same order, so the index of a chosen child is the option
     * index.
     */
    private MenuItem2[] children = null;

    /** show arrow */
    private boolean showArrow;

    /** arrow direction */
    private boolean arrowUp;

    /** plain item without options */
    private boolean simple;

    static {
        MultiME.classLoaded("dr");
    }

    /** init */
    public MenuItem2(String label, int selected, ScreenController parent,
            String[] options, boolean toggle, GameMidlet3 midlet,
            ItemListPanel returnList, boolean simple) {
        this.midlet = midlet;
        // Simple entries keep the label as given, draw no arrow by default and never set options,
        // so they hold no value.
        if (simple) {
            this.simple = true;
            this.label = label;
            this.parent = parent;
            this.arrowUp = true;
            this.showArrow = false;
        } else {
            this.simple = false;
            this.label = label + ":";
            this.selected = selected;
            this.parent = parent;
            this.options = options;
            if (this.options == null) {
                this.options = new String[] { "" };
            }
            // By default every option lies within lastEnabled.
            this.lastEnabled = this.options.length - 1;
            this.toggle = toggle;
            // An out-of-range start index wraps: past the end to 0, below 0 to the last option.
            setValue(selected);
            // Toggle mode sets its text directly and builds no child list. returnList is set only
            // in list mode.
            if (toggle) {
                if (selected == 1) {
                    // Kept at 1 even where a missing option list wrapped it to 0.
                    this.selected = 1;
                    this.currentText = "Выкл";//"Off";
                } else {
                    this.currentText = "Вкл";//"On";
                }
            } else {
                this.returnList = returnList;
                updateText();
                buildChildren();
            }
        }
    }

    public void setArrows(boolean showArrow, boolean arrowUp) {
        this.showArrow = showArrow;
        this.arrowUp = arrowUp;
    }

    /**
     * Clamps selected and lastEnabled to the new length before rebuilding the text and children.
     */
    public void setOptions(String[] options) {
        this.options = options;
        if (this.selected > this.options.length - 1) {
            this.selected = this.options.length - 1;
        }
        if (this.lastEnabled > this.options.length - 1) {
            this.lastEnabled = this.options.length - 1;
        }
        updateText();
        buildChildren();
    }

    /**
     * Replaces any earlier child list. Each option becomes a simple MenuItem2 with this item as
     * parent, so its fire key calls back onItemChosen here. The panel title is the label with its
     * colon.
     */
    public void buildChildren() {
        this.childList =
            new ItemListPanel(this.label,
                               this.midlet,
                               this.returnList,
                               null);
        this.children = new MenuItem2[this.options.length];
        for (int i = 0; i < this.children.length; i++) {
            // Options beyond lastEnabled get the arrow icon.
            if (i > this.lastEnabled) {
                this.children[i] =
                    new MenuItem2(this.options[i], 0, this, null,
                                   false, this.midlet, this.returnList, true);
                this.children[i].setArrows(true, true);
            } else {
                this.children[i] =
                    new MenuItem2(this.options[i], 0, this, null,
                                   false, this.midlet, this.returnList, true);
            }
            this.childList.addItem(this.children[i]);
        }
    }

    public void setReturnList(ItemListPanel returnList) {
        this.returnList = returnList;
    }
    /** set label text */
    public void setLabel(String label) {
        // Keeps the constructor's colon rule, so a renamed chooser still reads "name:".
        if (this.simple) {
            this.label = label;
        } else {
            this.label = label + ":";
        }
    }
    /** is selectable? */
    public boolean isSelectable() {
        return true;
    }

    /**
     * Key codes: 1 fire, 2 right, 3 left; others are ignored. A simple entry reacts only to fire.
     */
    public void handleKey(int keyCode) {
        if (this.simple) {
            switch (keyCode) {
                case 1 /* key fire */:
                    this.parent.onItemChosen(this);
                    break;
            }
        } else {
            switch (keyCode) {
                case 1 /* key fire */:
                    // Fire flips a toggle between 0 and 1 and reports it. In list mode it only
                    // sets pressed and reports, leaving the index alone.
                    if (this.toggle) {
                        this.selected++;
                        if (this.selected > 1) {
                            this.selected = 0;
                        }
                        if (this.selected == 1) {
                            this.currentText = "Выкл";//"Off";
                        }else {
                            this.currentText = "Вкл"; //"On";
                        }
                        this.parent.onItemChosen(this);
                    } else {
                        this.pressed = true;
                        this.parent.onItemChosen(this);
                    }
                    break;
                case 2 /* key right*/:
                    // Right can only move a toggle from off (1) to on (0), and left only from on
                    // to off; pressing again at that end does nothing.
                    if (this.toggle) {
                        if (this.selected == 1) {
                            this.selected = 0;
                            this.currentText = "Вкл";//"On";
                            this.parent.onItemChosen(this);
                        }
                    } else {
                        // Example with three options: at 2, right makes 3, which is pulled back to
                        // 2 and not reported. At 1 it becomes 2 and is reported before updateText
                        // runs.
                        this.selected++;
                        if (this.selected <= this.options.length - 1) {
                            this.parent.onItemChosen(this);
                        } else {
                            this.selected = this.options.length - 1;
                        }
                        updateText();
                    }
                    break;
                case 3 /* key left */:
                    if (this.toggle) {
                        if (this.selected == 0) {
                            this.selected = 1;
                            this.currentText = "Выкл";//"Off";
                            this.parent.onItemChosen(this);
                        }
                    } else {
                        // Mirrors the right key: from 0 the index drops to -1, is reset to 0 and
                        // nothing is reported, so neither end wraps around.
                        this.selected--;
                        if (this.selected >= 0) {
                            updateText();
                            this.parent.onItemChosen(this);
                        } else {
                            this.selected = 0;
                        }
                        updateText();
                    }
                    break;
            }
        }
    }

    /** update text for selected index */
    private void updateText() {
        // Needs selected within options; every writer clamps or wraps it before this runs.
        this.currentText = this.options[this.selected];
    }
    /** paint label */
    public void paint(Graphics g, int y, int x) {
        if (this.simple) {
            if (!this.showArrow) {
                g.drawString(this.label, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // The label shifts right by icon 8's width plus 3 pixels to leave room for the
                // arrow at x.
                g.drawString(this.label, x+ Canvas2D.
                                                      iconWidths[8] + 3, y, Graphics.TOP | Graphics.LEFT);
                if (this.arrowUp) {
                    // Icon 8 for up, 9 for down, each centred on the font: y minus half the icon
                    // height plus half the font height.
                    this.midlet.view.drawIcon
                        (g,  8,  x,
                         (y - Canvas2D.iconHeights[8] / 2)
                             + (g.getFont().getHeight() / 2));
                } else {
                    this.midlet.view.drawIcon
                        (g, 9, x,
                         (y - Canvas2D.iconHeights[9] / 2)
                             + (g.getFont().getHeight() / 2));
                }
            }
        } else {
            // Layout from left to right: label, optional arrow, a 2-pixel gap, then currentText.
            int offsetX = x;
            g.drawString(this.label, offsetX, y, Graphics.TOP | Graphics.LEFT);
            offsetX += g.getFont().stringWidth(this.label);
            // The arrow is drawn when the chosen option lies beyond lastEnabled, centred on the
            // font height.
            if (this.selected > this.lastEnabled && !this.toggle) {
                this.midlet.view.drawIcon
                    (g, 8, offsetX + 1,
                     (y - Canvas2D.iconHeights[8] / 2)
                         + (g.getFont().getHeight() / 2));
                offsetX += Canvas2D.iconWidths[9] + 1;
            }
            offsetX += 2;
            g.drawString(this.currentText, offsetX, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Unlike the keys, this wraps: with three options, 3 becomes 0 and -1 becomes 2. It notifies
     * nobody and leaves the child list as it is.
     */
    public void setValue(int selected) {
        this.selected = selected;
        if (this.selected > this.options.length - 1) {
            this.selected = 0;
        }
        if (this.selected < 0) {
            this.selected = this.options.length - 1;
        }
        updateText();
    }
    /**
     * Only the upper end is clamped. Children past the new limit get the up arrow and the rest
     * lose it; before buildChildren has run only the field changes.
     */
    public void setLastEnabled(int lastEnabled) {
        this.lastEnabled = lastEnabled;
        if (this.lastEnabled > this.options.length - 1) {
            this.lastEnabled = this.options.length - 1;
        }
        if (this.childList != null) {
            for (int i = 0; i < this.children.length; i++) {
                if (i > lastEnabled) {
                    this.children[i].setArrows(true, true);
                } else {
                    this.children[i].setArrows(false, false);
                }
            }
        }
    }
    public int getLastEnabled() {
        return this.lastEnabled;
    }
    public int getLastIndex() {
        return this.options.length - 1;
    }
    public String[] getOptions() {
        return this.options;
    }

    public int getValue() {
        return this.selected;
    }

    /** The text shown for the selected option. */
    public String getText() {
        return this.currentText;
    }

    public ItemListPanel getList() {
        return this.childList;
    }

    public void setList(ItemListPanel panel, boolean keepPosition) {
    }

    public void refresh() {
    }

    /**
     * Called by a child entry. If item is no child, selected stays, yet the parent still returns
     * to returnList and is notified. Needs children, so only chooser mode supports it.
     */
    public void onItemChosen(MenuElement item) {
        for (int index = 0; index < this.children.length; index++) {
            if (item == this.children[index]) {
                this.selected = index;
                updateText();
                break;
            }
        }
        this.parent.setList(this.returnList, true);
        this.parent.onItemChosen(this);
    }

    public MenuItem2[] getChildren() {
        return this.children;
    }

    /**
     * Returns true once per fire press in list mode, then false until the next press.
     */
    public boolean consumePressed() {
        if (this.pressed) {
            this.pressed = false;
            return true;
        }
        return this.pressed;
    }
     /**
      * Repeats the registration call of the static initializer.
      */
     public static void staticClinitSuperClone() {
              MultiME.classLoaded("dr");
       }

      public static void staticSuperCleaningRoutine() {
       }

}
