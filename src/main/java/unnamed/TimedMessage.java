/*
 * Serves two roles, picked by the constructor. Built with a level index and the game, it is a
 * TimerTask whose every run passes that index to the canvas's onTimer. Built with a label, submenu
 * and host, it is a MenuItem that shows its label with a trailing ">" and opens the submenu when
 * activated.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TimedMessage extends TimerTask implements MenuItem {
    public int dragX;
    public int dragY;
    public int startX;
    public int startY;
    public int touchX;
    public int touchY;
    public int pointerCount;
    public int lastY;
    public int lastX;
    int levelIndex;
    GameApp game;
    
    private String label;
    private Menu2 menu;
    private MenuNavigator host;

    static {
        MultiME.classLoaded("cq");
    }

    public TimedMessage() {
        reset();
    }
    
    public void reset() {
        dragX = 0;
        dragY = 0;
        touchX = 0;
        touchY = 0;
        startX = 0;
        startY = 0;
        lastX = 0;
        lastY = 0;
        pointerCount = 0;
    }
    
    public void run() {
        // Needs the two-argument constructor; the other constructors leave game null.
        this.game.canvas.onTimer(levelIndex);
    }
    
    public TimedMessage(int levelIndex, GameApp game) {
        this.game = game;
        this.levelIndex = levelIndex;
    }
    
    public TimedMessage(String label, Menu2 menu, MenuNavigator host) {
        this.label = label + ">";
        this.menu = menu;
        this.host = host;
    }
    
    /**
     * Adds the same trailing ">" that the constructor adds.
     */
    public void setLabel(String label) {
        this.label = label + ">";
    }
    
    public String getLabel() {
        return label;
    }
    
    public boolean isEnabled() {
        return true;
    }
    
    /**
     * Actions 1 and 2 open the submenu: the host records this item, the submenu's parent becomes
     * the menu now shown, then the submenu is shown with clearHistory false. Other actions are
     * ignored.
     */
    public void onAction(int action) {
        switch (action) {
            case 1:
            case 2:
                host.addItem(this);
                menu.setParentMenu(host.getCurrentMenu());
                host.showMenu(menu, false);
                break;
        }
    }
    
    public void setMenu(Menu2 menu) {
        this.menu = menu;
    }
    
    /**
     * y comes before x here; the label is drawn with its top-left corner at that point.
     */
    public void paint(Graphics g, int y, int x) {
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Runs the static initialisation again
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cq");
    }

    public static void staticSuperCleaningRoutine() {}

}
