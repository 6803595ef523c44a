/*
 * Stores a track as a list of points in fixed units of 8192 per pixel, built with addPoint or read
 * by load from a delta-coded stream. drawTrack and drawTrackOutline walk the points from just left
 * of the bounds set by setViewBounds to just past their right edge, shifting back to pixels for
 * each GameCanvas3 call. drawTrack also finds the segments under the two anchor x positions set by
 * setAnchor and hands them to drawShadow, whose smoothed height carries over between calls.
 * progressAt reports how far an x lies between the start and finish points.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/*
 * A level track: a polyline of points read from a resource stream, with start
 * and finish indices, drawing helpers and the progress between start and finish.
 * Coordinates are kept multiplied by 8192 (x << 16 >> 3).
 */
public class LevelData {

	private int viewLeft = 0, viewRight = 0;

	private int anchorX = 0, anchorY = 0, horizon = 0;

	public int startX, startY;
	// ending point coordinates
	public int endX, endY;

	public int startIndex = 0, endIndex = 0;

	public int pointCount;

	public int scratch;

	public int[][] points = null;

	public String name = "levelname";

	private int smoothedHeight = 0;

	static {
		MultiME.classLoaded("r");
	}

	public LevelData() {
		reset();
	}

	public void reset() {
		startX = 0;
		startY = 0;
		// 13107200 is 1600 pixels in the fixed units.
		endX = 13107200;
		pointCount = 0;
		scratch = 0;
	}

	public void setStartAndEnd(int sx, int sy, int ex, int ey) {
		// Pixels become fixed units by multiplying by 8192, and the getters shift back: 10 px is
		// stored as 81920 and read back as 10.
		startX = sx << 16 >> 3;
		startY = sy << 16 >> 3;
		endX = ex << 16 >> 3;
		endY = ey << 16 >> 3;
	}

	/**
	 * Start and finish coordinates in pixels.
	 */
	public int getStartX() {
		return startX << 3 >> 16;
	}

	public int getStartY() {
		return startY << 3 >> 16;
	}

	public int getEndX() {
		return endX << 3 >> 16;
	}

	public int getEndY() {
		return endY << 3 >> 16;
	}

	public int getPointX(int i) {
		return points[i][0] << 3 >> 16;
	}

	public int getPointY(int i) {
		return points[i][1] << 3 >> 16;
	}

	// Fraction of the way from the start point to the finish point at ox, 16.16
	// fixed point; 0x10000 past the finish or when start and finish are too close.
	public int progressAt(int ox) {
		int travelled = ox - points[startIndex][0];
		int span = points[endIndex][0] - points[startIndex][0];
		if ((span < 0 ? -span : span) >= 3 && travelled <= span)
			return (int) (((long) travelled << 32) / span >> 16);
		return 0x10000;
	}

	public void setViewBounds(int left, int right) {
		viewLeft = left << 16 >> 3;
		viewRight = right << 16 >> 3;
	}

	public void setAnchor(int x, int y) {
		// This form halves both values, while the three-argument form stores them as given; both
		// anchors are x positions that drawTrack compares with point x.
		anchorX = x >> 1;
		anchorY = y >> 1;
	}

	public void setAnchor(int x, int y, int horizon) {
		this.anchorX = x;
		this.anchorY = y;
		this.horizon = horizon;
	}

	// draws the segments between the two anchors in a grey that follows the
	// smoothed height of the horizon above them
	public void drawShadow(GameCanvas3 c, int from, int to) {
		if (to > pointCount - 1)
			return;

		// h is the horizon minus the mean y of the two outer points, floored at 0. It is capped at
		// 327680 (40 px) when horizon is not greater than either point's y.
		int h = horizon - ((points[from][1] + points[to + 1][1]) >> 1);

		if (h < 0)
			h = 0;
		if (horizon <= points[from][1] || horizon <= points[to + 1][1])
			h = h < 327680 ? h : 327680;
		// smoothedHeight keeps 0.75 of its old value and adds 0.25 of h, so the shade shifts over
		// several frames; above 557056 (68 px) nothing is drawn.
		smoothedHeight = (int) (smoothedHeight * 49152L >> 16) + (int) (h * 16384L >> 16);
		if (smoothedHeight > 557056)
			return;

		// n is 25 * smoothedHeight / 65536, a grey from 0 up to 212 at the cutoff; for example,
		// 262144 gives 100.
		int n = (int) (1638400L * smoothedHeight >> 16) >> 16;
		c.setColor(n, n, n);

		int fromDx = points[from][0] - points[from + 1][0];
		// Slope of segment from..from+1 in 16.16 and its y at x = 0, so y is that line evaluated
		// at anchorX; for points added through addFixedPoint, fromDx is never zero.
		int fromSlope = (int) (((long) (points[from][1] - points[from + 1][1]) << 32) / fromDx >> 16);
		int fromOffset = points[from][1] - (int) ((long) points[from][0] * fromSlope >> 16);
		int y = (int) ((long) anchorX * fromSlope >> 16) + fromOffset;

		int toDx = points[to][0] - points[to + 1][0];
		int toSlope = (int) (((long) (points[to][1] - points[to + 1][1]) << 32) / toDx >> 16);
		int toOffset = points[to][1] - (int) ((long) points[to][0] * toSlope >> 16);
		int toY = (int) ((long) anchorY * toSlope >> 16) + toOffset;

		if (from == to) {
			c.drawLine(anchorX << 3 >> 16, (y + 65536) << 3 >> 16, anchorY << 3 >> 16, (toY + 65536) << 3 >> 16);
			return;
		}

		c.drawLine(anchorX << 3 >> 16, (y + 65536) << 3 >> 16, points[from + 1][0] << 3 >> 16, (points[from
				+ 1][1] + 65536) << 3 >> 16);
		for (int i = from + 1; i < to; ++i) {
			c.drawLine(points[i][0] << 3 >> 16, (points[i][1] + 65536) << 3 >> 16, points[i + 1][0] << 3 >> 16,
					(points[i + 1][1] + 65536) << 3 >> 16);
		}
		c.drawLine(points[to][0] << 3 >> 16, (points[to][1] + 65536) << 3 >> 16, anchorY << 3 >> 16, (toY + 65536) << 3 >> 16);
	}

	/**
	 * Synchronized like drawTrackOutline and load, so drawing does not interleave with a load
	 * refilling the points.
	 */
	public synchronized void drawTrack(GameCanvas3 c, int centerX, int centerY) {
		int i, shadowStart = 0, shadowEnd = 0, distance;
		// Finds the first point right of viewLeft and steps back one, so the segment entering the
		// view is drawn too.
		for (i = 0; i < pointCount - 1 && points[i][0] <= viewLeft; ++i)
			;
		if (i > 0) {
			--i;
		}

		int prevX = centerX - points[i][0];
		// Each point is offset toward (centerX, centerY + 400 px): each component of that vector
		// times 262144, divided by TrigTables.distance of it.
		int prevY = centerY + 3276800 - points[i][1];
		distance = TrigTables.distance(prevX, prevY);
		int offsetX = (int) (((long) prevX << 32) / (distance >> 1 >> 1) >> 16);
		int offsetY = (int) (((long) prevY << 32) / (distance >> 1 >> 1) >> 16);

		c.setColor(0, 0xaa, 0);
		for (; i < pointCount - 1; ++i) {
			int prevOffsetX = offsetX;
			int prevOffsetY = offsetY;
			prevX = centerX - points[i + 1][0];
			prevY = centerY + 3276800 - points[i + 1][1];
			distance = TrigTables.distance(prevX, prevY);
			offsetX = (int) (((long) prevX << 32) / (distance >> 1 >> 1) >> 16);
			offsetY = (int) (((long) prevY << 32) / (distance >> 1 >> 1) >> 16);
			// Draws the offset edge between consecutive points, then the connector from the point
			// to its offset point.
			c.drawLine((points[i][0] + prevOffsetX) << 3 >> 16, (points[i][1] + prevOffsetY) << 3 >> 16,
					(points[i + 1][0] + offsetX) << 3 >> 16, (points[i + 1][1] + offsetY) << 3 >> 16);
			c.drawLine(points[i][0] << 3 >> 16, points[i][1] << 3 >> 16, (points[i][0] + prevOffsetX) << 3 >> 16,
					(points[i][1] + prevOffsetY) << 3 >> 16);
			// shadowStart and shadowEnd take the index before the first point right of anchorX and
			// anchorY; 0 means unset, and the i > 1 test keeps 0 from being a found value.
			if (i > 1) {
				if (points[i][0] > anchorX && shadowStart == 0)
					shadowStart = i - 1;
				if (points[i][0] > anchorY && shadowEnd == 0)
					shadowEnd = i - 1;
			}
			if (startIndex == i) { // start
				c.drawStartMarker((points[startIndex][0] + prevOffsetX) << 3 >> 16,
						(points[startIndex][1] + prevOffsetY) << 3 >> 16);
				// The track green is set again after each marker.
				c.setColor(0, 0xaa, 0);
			}

			if (endIndex == i) {// finish
				c.drawFinishMarker((points[endIndex][0] + prevOffsetX) << 3 >> 16, (points[endIndex][1] + prevOffsetY) << 3 >> 16);
				c.setColor(0, 0xaa, 0);
			}

			if (points[i][0] > viewRight)
				break;
		}
		// Closes with a connector at the last point, using the last offset computed.
		c.drawLine(points[pointCount - 1][0] << 3 >> 16, points[pointCount - 1][1] << 3 >> 16, (points[pointCount - 1][0] + offsetX) << 3 >> 16,
				(points[pointCount - 1][1] + offsetY) << 3 >> 16);

		if (GameWorld.shadowsEnabled)
			drawShadow(c, shadowStart, shadowEnd);
	}

	/**
	 * Uses whatever colour the canvas already has until the first marker, after which bright green
	 * is set.
	 */
	public synchronized void drawTrackOutline(GameCanvas3 c) {
		int i;
		for (i = 0; i < pointCount - 1 && points[i][0] <= viewLeft; ++i)
			;
		if (i > 0)
			--i;
		for (; i < pointCount - 1; ++i) {
			c.drawLine(points[i][0] << 3 >> 16, points[i][1] << 3 >> 16, points[i + 1][0] << 3 >> 16,
					points[i + 1][1] << 3 >> 16);

			if (startIndex == i) { // start
				c.drawStartMarker(points[startIndex][0] << 3 >> 16, points[startIndex][1] << 3 >> 16);
				c.setColor(0, 255, 0);
			}
			if (endIndex == i) { // finish
				c.drawFinishMarker(points[endIndex][0] << 3 >> 16, points[endIndex][1] << 3 >> 16);
				c.setColor(0, 255, 0);
			}
			if (points[i][0] > viewRight)
				break;
		}
	}

	public void addPoint(int px, int py) {
		addFixedPoint(px << 16 >> 3, py << 16 >> 3);
	}

	// appends a point unless it does not lie right of the last one
	public void addFixedPoint(int px, int py) {
		// Capacity starts at 100 and then grows by 30 per step. A point whose x is not greater
		// than the last one's is dropped, which keeps x strictly increasing.
		if (points == null || points.length <= pointCount) {
			int nlen = 100;
			if (points != null)
				nlen = (nlen < points.length + 30 ? points.length + 30 : nlen);
			int[][] npoints = new int[nlen][2];
			if (points != null) // copy old array
				System.arraycopy(points, 0, npoints, 0, points.length);
			points = npoints;
		}
		if (pointCount == 0 || points[pointCount - 1][0] < px) {
			points[pointCount][0] = px;
			points[pointCount][1] = py;
			++pointCount;
		}
	}

	// reads an optional 20-byte block (when the first byte is 50), start and
	// finish, then the points: each is a byte delta from the previous one, or -1
	// followed by two ints relative to the origin
	public synchronized void load(DataInputStream dis) throws IOException {
		reset();
		// The first byte is always consumed; only the value 50 makes 20 more bytes get skipped.
		if (dis.readByte() == 50)
			dis.readFully(new byte[20]);
		endIndex = startIndex = 0;
		// Start and finish are stored as read, without the scaling setStartAndEnd applies.
		startX = dis.readInt();
		startY = dis.readInt();
		endX = dis.readInt();
		endY = dis.readInt();
		// dx and dy are the running position in pixels: a first point (10, 20) followed by bytes 5
		// and -3 gives (15, 17). After -1 the totals restart at 0, so the two ints become the
		// position itself.
		int count = dis.readShort(), px = dis.readInt(), py = dis.readInt(), dx = px, dy = py;
		addPoint(dx, dy);
		for (int i = 1; i < count; ++i) {
			int encodeByte = dis.readByte();
			if (encodeByte == -1) {
				dx = dy = 0;
				px = dis.readInt();
				py = dis.readInt();
			} else {
				px = encodeByte;
				py = dis.readByte();
			}
			dx += px;
			dy += py;
			addPoint(dx, dy);
		}
	}

	public static InputStream openResource(String name) {
		// Opens "/" + name through MultiME with the tag "r", the same tag this class passes to
		// classLoaded.
		return MultiME.getResourceAsStream(
				new Object().getClass(), "/" + name, "r");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("r");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
