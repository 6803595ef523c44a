/*
 * Drawable contract; note that paintAt takes y before x.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable{
	void setTitle( String s );
	void paintAt( Graphics g, int y, int x );
	boolean isReady();
	void select( int n );
}
