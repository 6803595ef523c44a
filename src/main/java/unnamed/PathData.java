/*
 * Holds a polyline whose x values strictly increase, loaded from a stream or appended, and draws
 * the part inside a horizontal view. Coordinates are stored shifted left 13 bits, and << 3 >> 16
 * turns them back into pixels. drawPath finds the segments holding two marks and, if
 * LevelManager.shadowsEnabled, passes them to drawBand for a smoothed grey band. load, drawPath
 * and drawAll share the instance lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class PathData {

	private int viewLeft = 0;

	private int viewRight = 0;

	private int markX = 0;

	private int markY = 0;

	// уровень, от которого считается полоса
	private int threshold = 0;

	public int left;

	public int top;

	public int right;

	public int startIndex = 0;

	public int endIndex = 0;

	public int bottom;

	public int pointCount;

	public int tick;

	public int points[][] = null;

	public String levelName = "levelname";

	// сглаженное значение для полосы
	private int accumulator = 0;

	static {
		MultiME.classLoaded("bd");
	}

	public PathData() {
		reset();
	}

	public void reset() {
		left = 0;
		top = 0;
		// 1600 << 13, so 1600 pixels in the stored scale. bottom is left unchanged.
		right = 13107200;
		pointCount = 0;
		tick = 0;
	}

	public void setBounds(int l, int t, int r, int b) {
		// Example: 10 is stored as 81920, and getLeft gives back 10. Inputs outside -32768 to
		// 32767 overflow the << 16.
		left = l << 16 >> 3;
		top = t << 16 >> 3;
		right = r << 16 >> 3;
		bottom = b << 16 >> 3;
	}

	public int getLeft() {
		return left << 3 >> 16;
	}

	public int getTop() {
		return top << 3 >> 16;
	}

	public int getRight() {
		return right << 3 >> 16;
	}

	public int getBottom() {
		return bottom << 3 >> 16;
	}

	public int getPointX(int i) {
		return points[i][0] << 3 >> 16;
	}

	public int getPointY(int i) {
		return points[i][1] << 3 >> 16;
	}

	/**
	 * Gives the progress of stored x value i from the start point to the end point in 16.16. It
	 * returns 1.0 when the span is under 3 units, which also avoids dividing by zero, or when i is
	 * past the end. Example: start 0, end 1000 and i 250 give 16384.
	 */
	public int segmentFraction(int i) {
		int d = i - points[startIndex][0];
		int t = points[endIndex][0] - points[startIndex][0];
		if ((t < 0 ? -t : t) < 3 || d > t) {
			return 0x10000;
		}
		return (int) (((long) d << 32) / t >> 16);
	}

	public void setView(int left, int right) {
		viewLeft = left << 16 >> 3;
		viewRight = right << 16 >> 3;
	}

	/**
	 * Halves the values, while setMarkAndThreshold stores them as given. drawBand treats both
	 * marks as x positions.
	 */
	public void setMark(int x, int y) {
		markX=x>>1;
		markY=y>>1;
	}

	public void setMarkAndThreshold(int markx, int marky, int t) {
		markX = markx;
		markY = marky;
		threshold = t;
	}

	public void drawBand(GameDisplay canvas, int from, int to) {
		if (to <= pointCount - 1) {
			// The level is floored at 0 and capped at 5.0 unless threshold lies above both points.
			int userlevel = threshold - ((points[from][1] + points[to + 1][1]) >> 1);
			userlevel = userlevel < 0 ? 0 : userlevel;
			if (threshold <= points[from][1] || threshold <= points[to + 1][1]) {
				userlevel = userlevel < (5 << 16) ? userlevel : 5 << 16;
			}

			// Keeps 0.75 of the old value and adds 0.25 of the level.
			accumulator = (int) ((accumulator * 0xC000L) >> 16) + (int) ((userlevel * 0x4000L) >> 16);
			if (accumulator <= 557056) {
				// Example: an accumulator of 4.0 gives grey 100, and the limit of 8.5 gives 212.
				int modcoeff = (int)(0x190000L * accumulator >> 16) >> 16;
				canvas.setColor(modcoeff, modcoeff, modcoeff);
				int dx = points[from][0] - points[from + 1][0];
				// Slope and intercept in 16.16 give y at the mark. dx is never zero because x
				// strictly increases.
				int a = (int) (((long) (points[from][1] - points[from + 1][1]) << 32) / dx >> 16);
				int b = points[from][1] - (int) ((long) (points[from][0]) * a >> 16);
				int y1 = (int) (((long) (markX) * a) >> 16) + b;
				dx = points[to][0] - points[to + 1][0];
				a = (int) (((long) (points[to][1] - points[to + 1][1]) << 32) / dx >> 16);
				b = points[to][1] - (int) (((long) (points[to][0]) * a) >> 16);
				int y2 = (int) (((long) (markY) * a) >> 16) + b;
				// The band runs 8 pixels (0x10000 stored) further along y than the path.
				if (from == to) {
					canvas.drawLine(markX << 3 >> 16, y1 + 0x10000 << 3 >> 16, markY << 3 >> 16, y2 + 0x10000 << 3 >> 16);
				} else {
					canvas.drawLine(markX << 3 >> 16, y1 + 0x10000 << 3 >> 16, points[from + 1][0] << 3 >> 16, points[from + 1][1] + 0x10000 << 3 >> 16);
					for (int i = from + 1; i < to; i++) {
						canvas.drawLine(points[i][0] << 3 >> 16, points[i][1] + 0x10000 << 3 >> 16, points[i + 1][0] << 3 >> 16, points[i + 1][1] + 0x10000 << 3 >> 16);
					}
					canvas.drawLine(points[to][0] << 3 >> 16, points[to][1] + 0x10000 << 3 >> 16, markY << 3 >> 16, y2 + 0x10000 << 3 >> 16);
				}
			}
		}
	}

	/** рисуем путь с цветом*/
	public synchronized void drawPath(GameDisplay canvas, int cx, int cy) {
		// 0 means not found, since a found value is at least 1.
		int from = 0;
		int to = 0;
		int i = 0;
		for (; i < pointCount - 1; i++) {
			if (points[i][0] > viewLeft) {
				break;
			}
		}
		if (i > 0) {
			i--;
		}
		int prevx;
		int newx = cx - points[i][0];
		int prevy;
		int newy = cy+0x320000- points[i][1];
		// Needs at least one point. The offset is the vector to (cx, cy + 0x320000), scaled by
		// 65536 over a quarter of its FixedMath.distance.
		int dist = FixedMath.distance(newx, newy) >> 1 >> 1;
		int dx = (int) (((long) newx << 32) / dist >> 16);
		int dy = (int) (((long) newy << 32) / dist >> 16);
		canvas.setColor(0, 170, 0);
		for (; i < pointCount - 1; i++) {
			prevx = dx;
			prevy = dy;
			newx = cx - points[i + 1][0];
			newy = cy+0x320000- points[i + 1][1];
			dist = FixedMath.distance(newx, newy) >> 1 >> 1;
			dx = (int) (((long) newx << 32) / dist >> 16);
			dy = (int) (((long) newy << 32) / dist >> 16);
			// Draws the offset segment, then a connector from the point to its offset copy.
			canvas.drawLine(points[i][0] + prevx << 3 >> 16, points[i][1] + prevy << 3 >> 16, points[i + 1][0] + dx << 3 >> 16, points[i + 1][1] + dy << 3 >> 16);
			canvas.drawLine(points[i][0] << 3 >> 16, points[i][1] << 3 >> 16, points[i][0] + prevx << 3 >> 16, points[i][1] + prevy << 3 >> 16);
			if (i > 1) {
				if (points[i][0] > markX && from == 0) {
					from = i - 1;
				}
				if (points[i][0] > markY && to == 0) {
					to = i - 1;
				}
			}
			if (startIndex == i) {
				canvas.moveTo(points[startIndex][0] + prevx << 3 >> 16, points[startIndex][1] + prevy << 3 >> 16);
				canvas.setColor(0, 170, 0);
			}
			if (endIndex == i) {
				canvas.lineTo(points[endIndex][0] + prevx << 3 >> 16, points[endIndex][1] + prevy << 3 >> 16);
				canvas.setColor(0, 170, 0);
			}
			if (points[i][0] > viewRight) {
				break;
			}
		}
		canvas.drawLine(points[pointCount - 1][0] << 3 >> 16, points[pointCount - 1][1] << 3 >> 16, points[pointCount - 1][0] + dx << 3 >> 16, points[pointCount - 1][1] + dy << 3 >> 16);
		if (LevelManager.shadowsEnabled) {
			drawBand(canvas, from, to);
		}
	}

	public synchronized void drawAll(GameDisplay canvas) {
		int i = 0;
		for (; i < pointCount - 1; i++) {
			if (points[i][0] > viewLeft) {
				break;
			}
		}
		if (i > 0) {
			i--;
		}
		for (; i < pointCount - 1; i++) {
			canvas.drawLine(points[i][0] << 3 >> 16, points[i][1] << 3 >> 16, points[i + 1][0] << 3 >> 16, points[i + 1][1] << 3 >> 16);
			if (startIndex == i) {
				canvas.moveTo(points[startIndex][0] << 3 >> 16, points[startIndex][1] << 3 >> 16);
				canvas.setColor(0, 255, 0);
			}
			if (endIndex == i) {
				canvas.lineTo(points[endIndex][0] << 3 >> 16, points[endIndex][1] << 3 >> 16);
				canvas.setColor(0, 255, 0);
			}
			if (points[i][0] > viewRight) {
				break;
			}
		}
	}

	public void addPoint(int nx, int ny) {
		nx = nx << 16 >> 3;
		ny = ny << 16 >> 3;
		appendPoint(nx, ny);
	}

	/**
	 * Capacity starts at 100 rows and grows by 30. A point whose x does not exceed the last one is
	 * dropped.
	 */
	public void appendPoint(int nx, int ny) {
		if (points == null || points.length <= pointCount) {
			int newlen = 100;
			if (points != null) {
				newlen = newlen < points.length + 30 ? points.length + 30 : newlen;
			}
			int ntemp[][] = new int[newlen][2];
			if (points != null) {
				System.arraycopy(points, 0, ntemp, 0, points.length);
			}
			points = ntemp;
		}
		if (pointCount == 0 || points[pointCount - 1][0] < nx) {
			points[pointCount][0] = nx;
			points[pointCount][1] = ny;
			pointCount++;
		}
	}

	/**
	 * Reads a header byte, and if it is 50 a 20-byte block is skipped. Next come four unscaled
	 * bounds, a short count and the first point as ints. Each later point is -1 followed by two
	 * absolute ints, or two signed deltas. Example: (100, 40) with deltas 3 and -2 gives (103,
	 * 38).
	 */
	public synchronized void load(DataInputStream dis) throws IOException {
		reset();
		if (dis.readByte() == 50) {
			byte buffer[] = new byte[20];
			dis.readFully(buffer);
		}
		startIndex = 0;
		endIndex = 0;
		left = dis.readInt();
		top = dis.readInt();
		right = dis.readInt();
		bottom = dis.readInt();
		int cnt = dis.readShort();
		int olddx, x = dis.readInt();
		int olddy, y = dis.readInt();
		addPoint(x, y);
		for (int i = 1; i < cnt; i++) {
			int marker = dis.readByte();
			if (marker == -1) {
				olddx = 0;
				olddy = 0;
				x = dis.readInt();
				y = dis.readInt();
			} else {
				olddx = marker;
				olddy = dis.readByte();
			}
			x += olddx;
			y += olddy;
			addPoint(x, y);
		}
	}

	public static InputStream openResource(String filepath) {
		return MultiME.getResourceAsStream((new Object()).getClass(), "/"+filepath, "bd");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bd");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
