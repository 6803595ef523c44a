/*
 * Plays three roles, chosen by constructor. It is a timer task that asks display.canvas to run
 * entry index, a menu item whose label ends in '>' and opens a submenu through a MenuListener, and
 * a record of public ints that reset zeroes. Only the no-argument form calls reset.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class MenuEntry extends TimerTask implements Renderable
{
	public int x;
	public int y;
	public int timer;
	public int delay;
	public int speed;
	public int offset;
	public int width;
	public int alpha;
	public int state;

    int index;
    private String label;
    private MenuScreen menu;
    private MenuListener listener;

    GameMidlet display;

	static
	{
		MultiME.classLoaded("bj");
	}

	public MenuEntry()
	{
		reset();
	}

	public void reset()
	{
		timer = 0;
		y = 0;
		x = 0;
		offset = 0;
		speed = 0;
		delay = 0;
		state = 0;
		alpha = 0;
		width = 0;
	}

	public MenuEntry(int index, GameMidlet display)
	{
		this.display = display;
		this.index = index;
	}

 	public void run()
	{
		display.canvas.runEntry(index);
	}

	public MenuEntry(String description, MenuScreen menu, MenuListener listener)
	{
		label = (description + ">");
		this.menu = menu;
		this.listener = listener;
	}

	public void setTitle(String title)
	{
		label = (title + ">");
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * Always true, so MenuScreen lets every entry hold the cursor.
	 */
	public boolean isReady()
	{
		return true;
	}

	/**
	 * Only keys 1 and 2 act, and they need the listener and menu set by the three-argument
	 * constructor. The submenu's parent is read from listener.getMenu() before showMenu is called.
	 */
	public void select(int key)
	{
		switch (key)
		{
            default:
				break;
            case 1:
            case 2:
				listener.selectItem(this);
				this.menu.setParent(listener.getMenu());
				listener.showMenu(this.menu, false);
		}
	}

	public void setMenu(MenuScreen menu)
	{
		this.menu = menu;
	}

	public void paintAt(Graphics g, int y, int textX)
	{
		g.drawString(label, textX, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bj");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
