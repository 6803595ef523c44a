package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable{
	void setTitle( String s );
	void paintAt( Graphics g, int line, int chars );
	boolean isReady();
	void select( int n );
}
