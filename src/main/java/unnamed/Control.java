package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implementations hold text, paint at a y and x, and take key codes.
 */
public interface Control
{
    public void setText(String str);

    public void paint(Graphics g, int y, int x);

    public boolean isActive();

    public void handleKey(int keyCode);
}
