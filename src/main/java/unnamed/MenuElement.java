package unnamed;

import javax.microedition.lcdui.Graphics;

/**
interface for menu item structure
    */


public interface MenuElement {
    void setLabel(String label);
    /**
     * Takes y before x.
     */
    void paint(Graphics g, int y, int x);
    boolean isSelectable();
    void handleKey(int keyCode);
}
