/*
 * Draws and handles a menu entry that is either a plain label or a labelled value picker. A picker
 * is a two-state toggle or a list of options. For a list, createItems builds a child MenuScreen of
 * plain OptionItems that report back to their owner; choosing one makes the owner adopt its index,
 * return to the parent group and notify its own listener. Keys 1, 2 and 3 select, step forward and
 * step back, and lastEnabled decides which options are drawn with a leading image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class OptionItem implements Renderable, MenuListener {

   private String[] options;
   protected int selected;
   /**
    * Options after this index are drawn with image 8 in front.
    */
   private int lastEnabled;
   protected String label;
   private MenuListener listener;
   /**
    * Child menu listing one plain OptionItem per option; null until createItems runs.
    */
   private MenuScreen childGroup = null;
   private MenuScreen group = null;
   private boolean isToggle;
   /**
    * Set when key 1 hits a list picker; consumeFired reports and clears it.
    */
   private boolean fired = false;
   private String displayText;
   private GameMidlet owner = null;
   private OptionItem[] items = null;
   private boolean arrowsVisible;
   private boolean arrowOnLeft;
   private boolean isSimple;


   static {
      MultiME.classLoaded("bl");
   }

   public OptionItem(String label, int selected, MenuListener listener, String[] options, boolean isToggle, GameMidlet owner, MenuScreen group, boolean isSimple) {
      this.owner = owner;
      // Plain items keep only the label and listener; selected and options stay unset.
      if(isSimple) {
         this.isSimple = true;
         this.label = label;
         this.listener = listener;
         this.arrowOnLeft = true;
         this.arrowsVisible = false;
      } else {
         this.isSimple = false;
         this.label = label + ":";
         this.selected = selected;
         this.listener = listener;
         this.options = options;
         // A null option list becomes a single empty entry so selected always indexes something.
         if(this.options == null) {
            this.options = new String[]{""};
         }

         this.lastEnabled = this.options.length - 1;
         this.isToggle = isToggle;
         // setSelected wraps an out-of-range start index.
         this.setSelected(selected);
         int initial = selected;
         String text;
         if(isToggle) {
            if(initial == 1) {
               // Kept at 1 even where a missing option list wrapped it to 0.
               this.selected = 1;
               text = "Выкл";
            } else {
               text = "Вкл";
            }

            this.displayText = text;
         } else {
            // Only list pickers get a parent group and a child menu.
            this.group = group;
            this.updateDisplay();
            this.createItems();
         }
      }

   }

   public void setArrows(boolean arrowsVisible, boolean arrowOnLeft) {
      this.arrowsVisible = arrowsVisible;
      this.arrowOnLeft = arrowOnLeft;
   }

   public void setOptions(String[] options) {
      this.options = options;
      // Shrinking the list clamps selected and lastEnabled to its new last index.
      if(this.selected > this.options.length - 1) {
         this.selected = this.options.length - 1;
      }

      if(this.lastEnabled > this.options.length - 1) {
         this.lastEnabled = this.options.length - 1;
      }

      this.updateDisplay();
      this.createItems();
   }

   public void createItems() {
      // Each call builds a new child menu and replaces the old items.
      this.childGroup = new MenuScreen(this.label, this.owner, this.group, null);
      this.items = new OptionItem[this.options.length];

      for(int i = 0; i < this.items.length; ++i) {
         // Entries past lastEnabled show the left arrow image.
         if(i > this.lastEnabled) {
            String[] noOptions = null;
            this.items[i] = new OptionItem(this.options[i], 0, this, noOptions, false, this.owner, this.group, true);
            this.items[i].setArrows(true, true);
         } else {
            String[] noOptions = null;
            this.items[i] = new OptionItem(this.options[i], 0, this, noOptions, false, this.owner, this.group, true);
         }

         this.childGroup.addItem(this.items[i]);
      }

   }

   public void setGroup(MenuScreen group) {
      this.group = group;
   }

   public void setTitle(String label) {
      // Pickers show a colon after the label; plain items do not.
      if(this.isSimple) {
         this.label = label;
      } else {
         this.label = label + ":";
      }

   }

   public boolean isReady() {
      return true;
   }

   public void select(int key) {
      if(this.isSimple) {
         // A plain item only forwards key 1, normally to its owning picker's selectItem.
         if(key == 1) {
            this.listener.selectItem(this);
         }
      } else {
         switch(key) {
         case 1:
            if(this.isToggle) {
               // Toggles cycle 0 → 1 → 0 and always notify.
               ++this.selected;
               if(this.selected > 1) {
                  this.selected = 0;
               }

               String text;
               if(this.selected == 1) {
                  text = "Выкл";
               } else {
                  text = "Вкл";
               }

               this.displayText = text;
               this.listener.selectItem(this);
            } else {
               this.fired = true;
               this.listener.selectItem(this);
            }
            break;
         case 2:
            // Key 2 on a toggle only moves from 1 to 0 and sets the matching label.
            if(this.isToggle) {
               if(this.selected == 1) {
                  this.selected = 0;
                  this.displayText = "\u0412\u043a\u043b";
                  this.listener.selectItem(this);
               }
               break;
            }

            // At the last option the index stays clamped and no notification is sent; e.g. with 3
            // options and selected 2 nothing changes.
            ++this.selected;
            if(this.selected > this.options.length - 1) {
               this.selected = this.options.length - 1;
            } else {
               this.listener.selectItem(this);
            }

            this.updateDisplay();
            break;
         case 3:
            // Key 3 on a toggle only moves from 0 to 1.
            if(this.isToggle) {
               if(this.selected == 0) {
                  this.selected = 1;
                  this.displayText = "Выкл";
                  this.listener.selectItem(this);
               }
            } else {
               // Stepping back below 0 clamps to 0 without notifying.
               --this.selected;
               if(this.selected < 0) {
                  this.selected = 0;
               } else {
                  this.updateDisplay();
                  this.listener.selectItem(this);
               }

               this.updateDisplay();
            }
         }
      }

   }

   private void updateDisplay() {
      // Requires selected to index options.
      this.displayText = this.options[this.selected];
   }

   public void paintAt(Graphics graphics, int y, int x) {
      if(this.isSimple) {
         if(!this.arrowsVisible) {
            graphics.drawString(this.label, x, y, Graphics.TOP | Graphics.LEFT);
         } else {
            // The label moves right by image 8's width plus 3, and the icon is centred on the
            // font's line height.
            graphics.drawString(this.label, x + GameDisplay.imageWidths[8] + 3, y, Graphics.TOP | Graphics.LEFT);
            if(this.arrowOnLeft) {
               this.owner.canvas.drawImage(graphics, 8, x, y - GameDisplay.imageHeights[8] / 2 + graphics.getFont().getHeight() / 2);
            } else {
               this.owner.canvas.drawImage(graphics, 9, x, y - GameDisplay.imageHeights[9] / 2 + graphics.getFont().getHeight() / 2);
            }
         }
      } else {
         int left = x;
         graphics.drawString(this.label, x, y, Graphics.TOP | Graphics.LEFT);
         // Value text starts just after the label's pixel width.
         int textX = left + graphics.getFont().stringWidth(this.label);
         // Options past lastEnabled get image 8 before the value text.
         if(this.selected > this.lastEnabled && !this.isToggle) {
            this.owner.canvas.drawImage(graphics, 8, textX + 1, y - GameDisplay.imageHeights[8] / 2 + graphics.getFont().getHeight() / 2);
            textX += GameDisplay.imageWidths[9] + 1;
         }

         textX += 2;
         graphics.drawString(this.displayText, textX, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void setLastEnabled(int lastEnabled) {
      this.lastEnabled = lastEnabled;
      // Clamps to the last option; children are updated only once a child menu exists.
      if(this.lastEnabled > this.options.length - 1) {
         this.lastEnabled = this.options.length - 1;
      }

      if(this.childGroup != null) {
         for(int i = 0; i < this.items.length; ++i) {
            if(i > lastEnabled) {
               this.items[i].setArrows(true, true);
            } else {
               this.items[i].setArrows(false, false);
            }
         }

      }
   }

   public int getLastEnabled() {
      return this.lastEnabled;
   }

   public int getOptionCount() {
      // Returns the last index, not the count: 3 options give 2.
      return this.options.length - 1;
   }

   public String[] getOptions() {
      return this.options;
   }

   public void setSelected(int selected) {
      // Out-of-range indices wrap: with 3 options, 3 becomes 0 and -1 becomes 2.
      this.selected = selected;
      if(this.selected > this.options.length - 1) {
         this.selected = 0;
      }

      if(this.selected < 0) {
         this.selected = this.options.length - 1;
      }

      this.updateDisplay();
   }

   public int getSelected() {
      return this.selected;
   }

   public MenuScreen getMenu() {
      return this.childGroup;
   }

   public void showMenu(MenuScreen menu, boolean back) {}

   public void goBack() {}

   public void selectItem(Renderable item) {
      // Adopts the index of the child that was chosen, then returns to the parent group and
      // notifies the listener.
      for(int i = 0; i < this.items.length; ++i) {
         if(item == this.items[i]) {
            this.selected = i;
            this.updateDisplay();
            break;
         }
      }

      this.listener.showMenu(this.group, true);
      this.listener.selectItem(this);
   }

   public OptionItem[] getItems() {
      return this.items;
   }

   public boolean consumeFired() {
      // Returns true once per firing.
      if(this.fired) {
         this.fired = false;
         return true;
      } else {
         return this.fired;
      }
   }

   /**
    * Registers the class again, as the static initializer does.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bl");
   }

   public static void staticSuperCleaningRoutine() {}
}
