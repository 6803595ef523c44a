package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implementations hold text, paint at x, y and take key codes.
 */
public interface Control
{
    public void setText(String str);

    public void paint(Graphics g, int x, int y);

    public boolean isActive();

    public void handleKey(int keyCode);
}
