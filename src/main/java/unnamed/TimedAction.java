/*
 * Plays two roles, set by the constructor used. Built with an action id and the MIDlet, it is a
 * timer task whose run passes that id to the canvas's onTimer. Built with text, a menu and a
 * selection controller, it is a menu entry whose label ends in ">" and which opens its menu below
 * the current selection.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TimedAction extends TimerTask implements ActionListener 
{
	public int scrollX;
	public int scrollY;
	public int selectedIndex;
	public int focusIndex;
	public int pageSize;
	public int rowHeight;
	public int columnWidth;
	public int itemCount;
	public int cursorIndex;

	int actionId;

	GameMidlet2 owner;

	private String label;

	private Menu panel;

	private SelectionController screen;

	static {
		MultiME.classLoaded("cg");
	}

	public TimedAction() {
		resetFields();
	}

	public void resetFields()
	{
		selectedIndex = 0;
		scrollY = 0;
		scrollX = 0;
		rowHeight = 0;
		pageSize = 0;
		focusIndex = 0;
		cursorIndex = 0;
		itemCount = 0;
		columnWidth = 0;
	}

	public TimedAction(int action,
			GameMidlet2 gameMidlet) {
		owner = gameMidlet;
		actionId = action;
	}

	public void run() {
		owner.canvas.onTimer(actionId);
	}

	public TimedAction(String text, Menu panel, SelectionController screen) {
		label = new StringBuffer().append(text).append(">").toString();
		this.panel = panel;
		this.screen = screen;
	}

	public void setLabel(String text) {
		label = new StringBuffer().append(text).append(">").toString();
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * For ids 1 and 2 it registers this entry as the listener, makes the current selection the
	 * menu's parent, then selects the menu; other ids do nothing.
	 */
	public void performAction(int actionId) {
		switch (actionId) {
		case 1:
		case 2:
			screen.setListener(this);
			panel.setParent(screen.getSelection());
			screen.setSelection(panel, false);
			break;
		default:
			break;
		}
	}

	public void setPanel(Menu menu) {
		panel = menu;
	}

	public void paint(Graphics graphics, int y, int x) {
		graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cg");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
