/*
 * Serves three roles, chosen by the constructor: a game-state slot whose fields resetState zeroes,
 * a TimerTask that on each run passes its id to host.canvas.runTask, and a menu link row drawn as
 * its label with '>' appended. As a link, keys 1 and 2 report the row to its owner, set the target
 * menu's parent to the owner's current menu, and ask the owner to show the target. Each
 * constructor sets only the fields of its own role.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TaskItem extends TimerTask implements Control {

	public int speed;
	public int phase;
	public int ticks;
	public int offsetY;
	public int delay;
	public int energy;
	public int frame;
	public int duration;
	public int height;

	int taskId;

	MenuHost host;
	private String label;
	private MenuList menu;
	private MenuNavigator owner;

	static {
		MultiME.classLoaded("dd");
	}

	public TaskItem() {
		resetState();
	}

	public void resetState() {
		speed = 0;
		phase = 0;
		ticks = 0;
		offsetY = 0;
		delay = 0;
		energy = 0;
		frame = 0;
		duration = 0;
		height = 0;
	}

	public TaskItem(int id, MenuHost hostRef) {
		this.host = hostRef;
		this.taskId = id;
	}

	public void run() {
		this.host.canvas.runTask(this.taskId);
	}

	public TaskItem(String text, MenuList menuRef, MenuNavigator navigatorRef) {
		this.label = text + ">";
		this.menu = menuRef;
		this.owner = navigatorRef;
	}

	public void setText(String newName) {
		this.label = newName + ">";
	}

	public String getLabel() {
		return this.label;
	}

	public boolean isActive() {
		return true;
	}

	public void handleKey(int key) {
		switch (key) {
		case 1:
		case 2:
			this.owner.onChildSelected(this);
			// The parent is set before onRefresh shows the target menu.
			this.menu.setParent(this.owner.getMenu());
			this.owner.onRefresh(this.menu, false);
			break;
		}
	}

	public void setMenu(MenuList targetMenu) {
		this.menu = targetMenu;
	}

	public void paint(Graphics g, int yPos, int xPos) {
		g.drawString(this.label, xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dd");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
