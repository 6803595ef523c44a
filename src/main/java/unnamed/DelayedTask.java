/*
 * Does three separate jobs depending on the constructor used: a set of counters zeroed on
 * creation, a TimerTask that asks the game canvas to run a stored action id, and a menu item that
 * opens a submenu screen. run needs the (actionId, game) constructor and activate needs the
 * (label, screen, navigator) one, because each reads fields that the other constructors leave
 * null.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class DelayedTask extends TimerTask implements MenuItem3 {

    public int lives;
    public int index;
    public int bestScore;
    public int errors;
    public int depth;
    public int tick;
    public int spawnCount;
    public int moveCount;
    public int flags;
    int actionId;
    GameMidlet4 game;
    private String label;
    private MenuScreen2 screen;
    private MenuNavigator2 navigator;

    public DelayedTask() {
        resetCounters();
    }

    /**
     * Only the no-argument constructor calls this; the other constructors leave the counters at
     * Java's default of zero.
     */
    public void resetCounters() {
        bestScore = 0;
        index = 0;
        lives = 0;
        tick = 0;
        depth = 0;
        errors = 0;
        flags = 0;
        moveCount = 0;
        spawnCount = 0;
    }

    public DelayedTask(int actionId, GameMidlet4 game) {
        this.game = game;
        this.actionId = actionId;
    }

    public void run() {
        this.game.canvas.runAction(this.actionId);
    }

    public DelayedTask(String label, MenuScreen2 screen, MenuNavigator2 navigator) {
        // The label always gets a trailing '>', so "Sound" is stored and drawn as "Sound>".
        this.label = new StringBuffer().append(label).append(">").toString();
        this.screen = screen;
        this.navigator = navigator;
    }

    public void setLabel(String label) {
        this.label = new StringBuffer().append(label).append(">").toString();
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Codes 1 and 2 both open the submenu; any other code is ignored.
     */
    public void activate(int i) {
        switch (i) {
            case 1:
            case 2:
                navigator.openItem(this);
                // The submenu's parent is taken from the navigator before showScreen replaces the
                // current screen.
                screen.setParentScreen(navigator.currentScreen());
                navigator.showScreen(screen, false);
                break;
            default:
                break;
        }
    }

    public void setScreen(MenuScreen2 screen) {
        this.screen = screen;
    }

    /**
     * j is the y coordinate and k the x coordinate, in that order, with the label's top-left
     * corner placed there.
     */
    public void drawLabel(Graphics g, int j, int k) {
        g.drawString(label, k, j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Makes the same call as the static initializer below.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ej");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("ej");
    }
}
