package unnamed;

import javax.microedition.lcdui.Graphics;

/**
interface for menu item structure
    */


public interface MenuElement {
    void setLabel(String label);
    /**
     * The implementations shown use y as the horizontal and x as the vertical position.
     */
    void paint(Graphics g, int x, int y);
    boolean isSelectable();
    void handleKey(int keyCode);
}
