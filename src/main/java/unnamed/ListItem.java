/*
 * Contract for list rows that take text and an index, paint at (y, x) and report whether they are
 * selectable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ListItem {

	public void setIndex(int index);

	public void setText(String text);

	public void paint(Graphics g, int y, int x);

	public boolean isSelectable();

}
