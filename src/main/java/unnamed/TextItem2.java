/*
 * An inactive menu row that draws one line of text, so MenuList's cursor skips it. Its font and
 * width limit live in static fields that each MenuList constructor sets. An optional per-row font
 * overrides the shared one, and an optional icon can be drawn at the row's left. wrap turns a long
 * string into a sequence of these rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TextItem2 implements Control {
	private String label;
	private static Font sharedFont;
	private Font font;
	private int indent = 0;
	private static int maxWidth;

	private static int maxHeight;
	private boolean highlighted;
	private int highlightIndex;

	private MenuHost host;

	static {
		MultiME.classLoaded("de");
		maxWidth = 100;
		maxHeight = 100;
	}

	public TextItem2(String text, MenuHost hostRef) {
		this.label = text;
		this.host = hostRef;
		this.highlighted = false;
		this.highlightIndex = 0;
		this.font = null;
	}

	public static int getFontHeight() {
		return sharedFont.getBaselinePosition();
	}

	public void setFont(Font textFont) {
		this.font = textFont;
	}

	public static void setSharedFont(Font newFont) {
		sharedFont = newFont;
	}

	public static void setMaxSize(int width, int height) {
		maxWidth = width;
		maxHeight = height;
	}

	public void setText(String newText) {
		this.label = newText;
	}

	public boolean isActive() {
		return false;
	}

	public void handleKey(int key) {
	}

	public void paint(Graphics g, int yPos, int xPos) {
		// The caller's font is restored afterwards, so the following rows of the menu keep their
		// item font.
		Font prevFont = g.getFont();
		g.setFont(sharedFont);
		if (font != null) {
			g.setFont(font);
		}
		g.drawString(this.label, xPos + indent, yPos, Graphics.TOP | Graphics.LEFT);

		if (highlighted) {
			host.canvas.drawIcon(g, highlightIndex, xPos, yPos);

		}

		g.setFont(prevFont);
	}

	public static TextItem2[] wrap(String longStr, MenuHost hostRef) {

		// Lines are kept narrower than maxWidth minus this margin, in pixels.
		int margin = 25;

		int startIndex = 0;
		int endIndex = 0;
		Vector vector = new Vector();
		while (endIndex < longStr.length()) {
			int spacePos;
			// With no space left, the rest of the string becomes the last piece unchanged.
			if ((spacePos = longStr.indexOf(" ", startIndex)) == -1) {
				spacePos = longStr.length();
				endIndex = spacePos;
			}
			// A piece's first word is always taken, however wide.
			while (endIndex < longStr.length() && (endIndex <= startIndex + 1
					|| sharedFont.substringWidth(longStr, startIndex, spacePos
							- startIndex) < maxWidth - margin)) {
				endIndex = spacePos + 1;
				if ((spacePos = longStr.indexOf(" ", spacePos + 1)) != -1) {
					continue;
				}
				// After the last space, the remainder is added to the line only if it fits whole.
				if (sharedFont.substringWidth(longStr, startIndex,
						longStr.length() - startIndex) <= maxWidth - margin) {
					endIndex = longStr.length();
				}
				break;
			}
			vector.addElement(new TextItem2(longStr.substring(startIndex,
					endIndex), hostRef));
			// The next piece starts where this one ended, and endIndex becomes startIndex + 1, so
			// the first-word rule holds again. For example, if 'aa bb' fits but 'aa bb cc' does
			// not, the pieces are 'aa bb ', keeping its trailing space, and 'cc'.
			startIndex = ++endIndex - 1;

		}

		TextItem2[] items = new TextItem2[vector.size()];
		vector.copyInto(items);
		return items;
	}

	public void setIndent(int pixels) {
		this.indent = pixels;
	}

	public void setHighlight(boolean enabled, int index) {
		this.highlighted = enabled;
		this.highlightIndex = index;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("de");
		maxWidth = 100;
		maxHeight = 100;
	}

	public static void staticSuperCleaningRoutine() {
		sharedFont = null;
		maxWidth = 0;
		maxHeight = 0;
	}
}
