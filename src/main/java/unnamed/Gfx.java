/*
 * Holds one line of text for a list. The line is drawn with its own font, or with the shared
 * default font when it has none, shifted right by an indent, and may carry a hint that the host's
 * canvas draws. split() breaks a long text into such lines against the shared maximum width.
 * setDefaultFont must therefore be called before split, paint or getBaseline. The static block and
 * staticClinitSuperClone set the same defaults, and staticSuperCleaningRoutine clears them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/*
 * A line of text in a list; never selectable. split() wraps a text into lines
 * that fit the maximum width, and a hint can be drawn beside the text.
 */
public class Gfx
implements ListItem {

	private int indent = 0;
	private static Font defaultFont;
	private static int maxWidth, maxHeight;
	private String text;
	private boolean showHint;
	private Font font;
	private int hintIndex;
	private ScreenHost host;

	static {
		MultiME.classLoaded("v");
		Gfx.maxWidth = 100;
		Gfx.maxHeight = 100;
	}

	public Gfx(String text, ScreenHost host) {
		this.text = text;
		this.host = host;
		showHint = false;
		hintIndex = 0;
		font = null;
	}

	public static int getBaseline() {
		return defaultFont.getBaselinePosition();
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public static void setDefaultFont(Font font) {
		Gfx.defaultFont = font;
	}

	public static void setMaxSize(int maxWidth, int maxHeight) {
		Gfx.maxWidth = maxWidth;
		Gfx.maxHeight = maxHeight;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSelectable() {
		return false;
	}

	public void setIndex(int index) {
	}

	public void paint(Graphics g, int y, int x) {
		Font f = g.getFont();
		// The default font is set first, and the line's own font replaces it when not null; the
		// caller's font is put back after drawing.
		g.setFont(Gfx.defaultFont);
		if (font != null) {
			g.setFont(font);
		}
		g.drawString(text,
				x + indent, y, Graphics.TOP | Graphics.LEFT);
		if (showHint) {
			host.canvas.drawHint(g, hintIndex, x, y);
		}
		g.setFont(f);
	}

	public static Gfx[] split(String text, ScreenHost host) {
		int startPos = 0, pos = 0;
		// With the default maxWidth of 100, words are added while the text up to the next space
		// measures under 75 pixels.
		int margin = 25;
		Vector lines = new Vector();
		while (pos < text.length()) {
			int lastPos = text.indexOf(" ", startPos);
			if (lastPos == -1) {
				lastPos = text.length();
				pos = lastPos;
			}
			// The line grows word by word while its width stays under maxWidth - margin. Its first
			// word is always taken, however wide.
			while (pos < text.length() && (pos <= startPos + 1
					|| (Gfx.defaultFont).substringWidth(text, startPos, lastPos - startPos) < maxWidth - margin)) {
				pos = lastPos + 1;
				lastPos = text.indexOf(" ", lastPos + 1);
				if (lastPos == -1) {
					if ((Gfx.defaultFont).substringWidth(text, startPos, text.length()
							- startPos) <= maxWidth - margin)
						pos = text.length();
					break;
				}
			}
			// Each line ends just after a space and keeps it: for "aa bb cc", when "aa bb" and "bb
			// cc" are both too wide, the lines are "aa ", "bb " and "cc". An empty text gives an
			// empty array.
			lines.addElement(new Gfx(text.substring(startPos, pos), host));
			// startPos takes the old pos, where the next word begins, while pos moves one further,
			// so the next inner loop's pos <= startPos + 1 test takes that word.
			startPos = ++pos - 1;
		}
		Gfx[] result = new Gfx[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public void setHint(boolean showHint, int hintIndex) {
		this.showHint = showHint;
		this.hintIndex = hintIndex;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("v");
		Gfx.maxWidth = 100;
		Gfx.maxHeight = 100;
	}

	public static void staticSuperCleaningRoutine() {
		defaultFont = null;
		maxWidth = 0;
		maxHeight = 0;
	}

}
