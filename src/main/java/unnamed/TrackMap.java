package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class TrackMap {
	static {
		MultiME.classLoaded("ch");
	}

	public static int currentTrack = 0;

	public static final int MODE_SINGLE = 1;

	public static final int MODE_MULTI = 2;

	public static int selectedCircuit = 0;

	public static final int MODE_DEFAULT = 1;

	public static boolean useBias = true;

	public static boolean debugEnabled = true;

	private int[][] normals = null;

	public TrackGeometry track = null;

	private int[] innerRadiusSq = new int[3];

	private int[] outerRadiusSq = new int[3];

	public int currentIndex = 0;

	public int pointIndex = -1;

	public String[][] trackNames = new String[3][];

	private static int[][] segmentCache = new int[3][];

	public int startX;

	public int startY;

	public int maxX;

	private int capacity = 0;

	private static int segStart = 0;

	private static int segEnd = 0;

	private static int lastX = 0;

	private static int lastY = 0;

	public int resultX;

	public int resultY;

	/**
	 * Squared radii per mode in 16.16 fixed point. For a radius of 65536 this gives inner
	 * (42598²)>>16 = 27688 and outer (22938²)>>16 = 8028.
	 */
	public TrackMap() {
		for (int index = 0; index < 3; index++) {
			innerRadiusSq[index] = (int) ((long) (MathUtil.radii[index] + 19660 >> 1)
					* (MathUtil.radii[index] + 19660 >> 1) >> 16);
			outerRadiusSq[index] = (int) ((long) (MathUtil.radii[index] - 19660 >> 1)
					* (MathUtil.radii[index] - 19660 >> 1) >> 16);
		}

		try {
			loadTrackTable();
		} catch (IOException exception) {
			;
		}

		refresh();
	}

	public InputStream openResource(String path) {
		InputStream stream;

		if (path.charAt(0) == '/') {
			stream = MultiME.getResourceAsStream(getClass(), path, "ch");
		} else {
			stream = MultiME.getResourceAsStream(getClass(), new StringBuffer()
					.append("/").append(path).toString(), "ch");
		}

		return stream;
	}

	private void loadTrackTable() throws IOException {
		// The layout is read three times, once per group: an int count, then per track an int byte
		// offset and a name of at most 40 bytes ending in a zero byte. Underscores become spaces,
		// and a name with no zero in 40 bytes stays null.
		InputStream stream = openResource("d1gger17_PRO.YPOBHU");
		DataInputStream dataStream = new DataInputStream(stream);
		byte[] nameBytes = new byte[40];
		int[] count = new int[3];

		for (int group = 0; group < 3; group++) {
			count[group] = dataStream.readInt();
			segmentCache[group] = new int[count[group]];
			trackNames[group] = new String[count[group]];

			for (int index = 0; index < count[group]; index++) {
				int value = dataStream.readInt();
				segmentCache[group][index] = value;

				for (int pos = 0; pos < 40; pos++) {
					nameBytes[pos] = dataStream.readByte();

					if (nameBytes[pos] == 0) {
						trackNames[group][index] = new String(nameBytes, 0, pos)
								.replace('_', ' ');
						break;
					}
				}
			}
		}
		dataStream.close();
	}

	public String getTrackName(int group, int index) {
		// Only the upper bounds are checked; negative indices are not handled here.
		if (group < trackNames.length && index < trackNames[group].length) {
			return trackNames[group][index];
		}

		return "---";
	}

	public void refresh() {
		selectTrack(currentIndex, pointIndex + 1);
	}

	/**
	 * point wraps to 0 past the last track of the group. Both indices go on one-based.
	 */
	public int selectTrack(int index, int point) {
		currentIndex = index;
		pointIndex = point;

		if (pointIndex >= trackNames[currentIndex].length) {
			pointIndex = 0;
		}

		loadTrackData(currentIndex + 1, pointIndex + 1);

		return pointIndex;
	}

	private void loadTrackData(int offset, int index) {
		InputStream stream = openResource("/d1gger17_PRO.YPOBHU");
		DataInputStream dataStream = new DataInputStream(stream);

		try {
			// skipBytes may skip fewer bytes than asked, so it repeats until the stored offset is
			// reached.
			for (int remaining = segmentCache[offset - 1][index - 1]; remaining > 0; remaining -= dataStream
					.skipBytes(remaining)) {

			}

			if (track == null) {
				track = new TrackGeometry();
			}

			track.load(dataStream);
			dataStream.close();
			setTrack(track);
		} catch (IOException exception) {
			// On IOException the previous geometry stays in place.
			return;
		}
	}

	public void computeBounds(int info) {
		startX = track.finishX << 1;
		startY = track.finishY << 1;
	}

	public int getStartX() {
		return track.points[track.startIndex][0] << 1;
	}

	public int getEndX() {
		return track.points[track.finishIndex][0] << 1;
	}

	public int getMaxLeft() {
		return track.finishX << 1;
	}

	public int getMaxRight() {
		return track.finishY << 1;
	}

	public int getTrackEdge(int x) {
		return track.getHeight(x >> 1);
	}

	public void setTrack(TrackGeometry geometry) {
		maxX = Integer.MIN_VALUE;

		int count;
		track = geometry;
		count = track.pointCount;

		// The normals array only grows, with at least 100 entries, so shorter tracks reuse it.
		if (normals == null || capacity < count) {
			normals = null;
			System.gc();
			capacity = count < 100 ? 100 : count;
			normals = new int[capacity][2];
		}

		segStart = 0;
		segEnd = 0;
		lastX = track.points[segStart][0];
		lastY = track.points[segEnd][0];

		for (int point = 0; point < count; point++) {
			// The last point pairs with the first one, wrapping by modulo.
			int dx = track.points[(point + 1) % count][0]
					- track.points[point][0];
			int dy = track.points[(point + 1) % count][1]
					- track.points[point][1];

			// maxX ignores the first and last points.
			if (point != 0 && point != count - 1) {
				maxX = maxX < track.points[point][0] ? track.points[point][0]
						: maxX;
			}

			// The normal is the segment direction turned by 90 degrees, in 16.16. With dy = 0 and
			// tangentLen equal to dx, it is (0, 65536).
			int dt = -dy;

			int dw = dx;

			int tangentLen;
			tangentLen = MathUtil.length(dt, dw);
			normals[point][0] = (int) (((long) dt << 32) / tangentLen >> 16);
			normals[point][1] = (int) (((long) dw << 32) / tangentLen >> 16);

			// Both indices are set only while still 0, each to the first point past its line.
			if (track.finishIndex == 0
					&& track.points[point][0] > track.finishX) {
				track.finishIndex = point + 1;
			}

			if (track.startIndex == 0 && track.points[point][0] > track.startLineX) {
				track.startIndex = point;
			}
		}

		segStart = 0;
		segEnd = 0;
		lastX = 0;
		lastY = 0;
	}

	public void setCarPosition(int x, int y) {
		track.setPosition(x, y);
	}

	public void drawAt(ColorGraphics graphics, int x, int z) {
		if (graphics != null) {
			graphics.setColor(0, 170, 0);
			track.draw(graphics, x >> 1, z >> 1);
		}
	}

	public void draw(ColorGraphics graphics) {
		graphics.setColor(0, 255, 0);
		track.draw(graphics);
	}

	/**
	 * Keeps segStart..segEnd around the given position in halved coordinates. It extends one end,
	 * or re-centres when neither end was passed. lastX/lastY cache the x of both ends for the next
	 * call.
	 */
	public void updateSegment(int z, int x, int spinVel) {
		track.update(z + 98304 >> 1, x - 98304 >> 1, spinVel >> 1);

		int px = x >> 1;
		int py = z >> 1;
		segEnd = segEnd < track.pointCount - 1 ? segEnd : track.pointCount - 1;
		segStart = segStart < 0 ? 0 : segStart;

		if (px > lastY) {
			while (segEnd < track.pointCount - 1
					&& px > track.points[++segEnd][0]) {

			}
		} else if (py < lastX) {
			while (segStart > 0 && py < track.points[--segStart][0]) {

			}
		} else {
			while (segStart < track.pointCount - 1
					&& py > track.points[++segStart][0]) {

			}

			if (segStart > 0) {
				segStart--;
			}

			while (segEnd > 0 && px < track.points[--segEnd][0]) {

			}

			segEnd = segEnd + 1 < track.pointCount - 1 ? segEnd + 1
					: track.pointCount - 1;
		}

		lastX = track.points[segStart][0];
		lastY = track.points[segEnd][0];
	}

	// Returns 0 when the wheel sinks into the ground, 1 when it touches it
	// and 2 when it is free; the ground normal is left in resultX/resultY.
	public int checkCollision(TimedMessage message, int mode) {
		int collisionCount = 0;
		int result = 2;
		int px = message.dragX >> 1;
		int py = message.dragY >> 1;

		// When useBias is set, py is lowered by 65536 before testing.
		if (useBias) {
			py -= 65536;
		}

		int trackNormalX = 0;

		int trackNormalY = 0;
		int seg;

		for (seg = segStart; seg < segEnd; seg++) {
			int ax = track.points[seg][0];
			int bx = track.points[seg][1];
			int cx = track.points[seg + 1][0];
			int dx = track.points[seg + 1][1];

			// Segments whose x range lies outside the inner radius around px are skipped.
			if (px - innerRadiusSq[mode] > cx || px + innerRadiusSq[mode] < ax) {
				continue;
			}

			int vx = ax - cx;

			int vy = bx - dx;
			int ff = (int) ((long) vx * vx >> 16)
					+ (int) ((long) vy * vy >> 16);

			int samplingT = (int) ((long) (px - ax) * -vx >> 16)
					+ (int) ((long) (py - bx) * -vy >> 16);

			int dotProduct;

			// Near-zero squared lengths are not divided by. The projection is clamped to 0..65536,
			// keeping the closest point on the segment.
			if ((ff < 0 ? -ff : ff) >= 3) {
				dotProduct = (int) (((long) samplingT << 32) / ff >> 16);
			} else {
				dotProduct = (samplingT > 0 ? 1 : -1) * (ff > 0 ? 1 : -1)
						* Integer.MAX_VALUE;
			}

			if (dotProduct < 0) {
				dotProduct = 0;
			}

			if (dotProduct > 65536) {
				dotProduct = 65536;
			}

			int ay = bx + (int) ((long) dotProduct * -vy >> 16);
			int pcy = ax + (int) ((long) dotProduct * -vx >> 16);
			int dg = py - ay;
			int ds = px - pcy;
			long distSq; 

			int currentResult;

			if ((distSq = ((long) ds * ds >> 16)
					+ ((long) dg * dg >> 16)) < innerRadiusSq[mode]) {
				if (distSq >= outerRadiusSq[mode]) {
					currentResult = 1;
				} else {
					currentResult = 0;
				}
			} else {
				currentResult = 2;
			}

			// A hit counts only when the motion (startY, touchX) points against the normal. The
			// first deep hit returns at once.
			if (currentResult == 0
					&& (int) ((long) normals[seg][0] * message.startY >> 16)
							+ (int) ((long) normals[seg][1] * message.touchX >> 16) < 0) {
				resultX = normals[seg][0];
				resultY = normals[seg][1];
				return 0;
			}

			// Normals of touching segments are summed, not rescaled.
			if (currentResult == 1
					&& (int) ((long) normals[seg][0] * message.startY >> 16)
							+ (int) ((long) normals[seg][1] * message.touchX >> 16) < 0) {
				collisionCount++;
				result = 1;

				if (collisionCount == 1) {
					trackNormalX = normals[seg][0];
					trackNormalY = normals[seg][1];
				} else {
					trackNormalX += normals[seg][0];
					trackNormalY += normals[seg][1];
				}
			}
		}

		if (result == 1) {
			// If the summed normal does not oppose the motion, the wheel counts as free.
			if ((int) ((long) trackNormalX * message.startY >> 16)
					+ (int) ((long) trackNormalY * message.touchX >> 16) >= 0) {
				return 2;
			}

			resultX = trackNormalX;
			resultY = trackNormalY;
			return result;
		}

		return result;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ch");
		useBias = true;
		debugEnabled = true;
		segmentCache = new int[3][];
		segStart = 0;
		segEnd = 0;
		lastX = 0;
		lastY = 0;
	}

	/**
	 * segmentCache is null after this; staticClinitSuperClone must run before a new TrackMap is
	 * built.
	 */
	public static void staticSuperCleaningRoutine() {
		useBias = false;
		debugEnabled = false;
		segmentCache = null;
		segStart = 0;
		segEnd = 0;
		lastX = 0;
		lastY = 0;
	}
}
