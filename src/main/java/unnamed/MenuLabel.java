/*
 * Serves one of three roles, chosen by the constructor. With a key code and an owner it is a
 * TimerTask whose run passes the key to the owner's view. With text, a panel and a
 * ScreenController it is a menu entry that draws its label with ">" appended and opens its panel
 * as a sub-list on key 1 or 2. The no-argument form only zeroes the motion and timing fields.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class MenuLabel
        extends TimerTask
        implements MenuElement {
    public int positionX;
    public int positionY;
    public int x;
    public int velocityX;
    public int velocityY;
    public int hoverTicks;
    public int frames;
    public int time;
    public int scrollOffset;
    int keyCode;
    GameMidlet3 owner;
    private String label;
    private ItemListPanel handler;
    private ScreenController menu;

    static {
        MultiME.classLoaded("dz");
    }

    public MenuLabel() {
        reset();
    }

    public void reset(){
        x = 0;
        positionY = 0;
        positionX = 0;
        hoverTicks = 0;
        velocityY = 0;
        velocityX = 0;
        scrollOffset = 0;
        time = 0;
        frames = 0;
    }
    public MenuLabel(int keyEvent, GameMidlet3 owner) {
        this.owner = owner;
        keyCode = keyEvent;
    }

    public void run() {
        owner.view.handleKey(keyCode);
    }

    public MenuLabel(String text, ItemListPanel panel, ScreenController menu){
        label = new StringBuffer().append(text).append(">").toString();
        handler = panel;
        this.menu = menu;
    }

    public void setLabel(String newLabel){
        label = new StringBuffer().append(newLabel).append(">").toString();
    }

    public String getLabel(){
        return label;
    }

    public boolean isSelectable(){
        return true;
    }

    /**
     * Tells the menu first, then sets the panel's parent to the current list before switching, so
     * getList still returns the old list at that point.
     */
    public void handleKey(int key){
        switch (key) {
            case 1:
            case 2:
                menu.onItemChosen(this);
                handler.setParent(menu.getList());
                menu.setList(handler, false);
                break;
            default:
                break;
        }
    }

    public void setHandler(ItemListPanel itemList) {
        handler = itemList;
    }

    public void paint(Graphics graphics, int yPos, int xPos) {
        graphics.drawString(label, xPos, yPos, Graphics.TOP|Graphics.LEFT);
    }
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("dz");
    }

    public static void staticSuperCleaningRoutine(){

    }
}
