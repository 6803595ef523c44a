/*
 * Holds the track table and the current track, and tests wheel circles against the track polyline.
 * The constructor precomputes squared radii per size, reads each group's track names and byte
 * offsets from a resource, then loads the first track. selectTrack seeks to a track's offset in
 * that same resource, and setTrack derives unit normals and the start and finish indices. Points
 * are kept at half the caller's scale, so inputs are shifted right by one and outputs left by one.
 * checkCollision tests only segments in the window kept by updateSegment, which setTrack resets to
 * empty.
 */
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

	public static boolean shadowsEnabled = true;

	/**
	 * Unit normal, in 16.16, of the segment from each point to the next; the array is replaced
	 * only when a track has more points than capacity.
	 */
	private int[][] normals = null;

	public TrackGeometry track = null;

	private int[] innerRadiusSq = new int[3];

	private int[] outerRadiusSq = new int[3];

	public int currentIndex = 0;

	public int pointIndex = -1;

	public String[][] trackNames = new String[3][];

	/**
	 * For each group, the byte offset of each track's data from the start of the resource;
	 * loadTrackData skips that many bytes.
	 */
	private static int[][] segmentCache = new int[3][];

	public int startX;

	public int startY;

	public int maxX;

	private int capacity = 0;

	private static int segStart = 0;

	private static int segEnd = 0;

	private static int leftBound = 0;

	private static int rightBound = 0;

	public int resultX;

	public int resultY;

	public TrackMap() {
		for (int index = 0; index < 3; index++) {
			// The first square uses radius plus 19660 and the second radius minus 19660, each
			// halved to match the halved coordinates: for radius 65536 the first is ((85196 >>
			// 1)^2) >> 16 = 27688.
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

		// pointIndex starts at -1, so this first refresh loads track 0 of group 0.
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

	/**
	 * Each of the three groups is an int count followed by that many entries, each an int offset
	 * and a zero-terminated name of at most 40 bytes; underscores in names become spaces.
	 */
	private void loadTrackTable() throws IOException {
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
		// Only the upper bounds are checked; an out-of-range group or index gives "---".
		if (group < trackNames.length && index < trackNames[group].length) {
			return trackNames[group][index];
		}

		return "---";
	}

	public void refresh() {
		selectTrack(currentIndex, pointIndex + 1);
	}

	public int selectTrack(int group, int index) {
		currentIndex = group;
		pointIndex = index;

		// With five tracks in the group, index 5 wraps to 0; the index returned is the one
		// selected.
		if (pointIndex >= trackNames[currentIndex].length) {
			pointIndex = 0;
		}

		loadTrackData(currentIndex + 1, pointIndex + 1);

		return pointIndex;
	}

	/**
	 * Group and index are 1-based here. skipBytes may skip fewer bytes than asked, so it is
	 * repeated until the offset is reached; on a read error the previous track stays loaded.
	 */
	private void loadTrackData(int group, int index) {
		InputStream stream = openResource("/d1gger17_PRO.YPOBHU");
		DataInputStream dataStream = new DataInputStream(stream);

		try {
			for (int remaining = segmentCache[group - 1][index - 1]; remaining > 0; remaining -= dataStream
					.skipBytes(remaining)) {

			}

			if (track == null) {
				track = new TrackGeometry();
			}

			track.load(dataStream);
			dataStream.close();
			setTrack(track);
		} catch (IOException exception) {
			return;
		}
	}

	/**
	 * The argument is not used; startX and startY take the doubled finishX and finishY.
	 */
	public void computeBounds(int unused) {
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

		// At least 100 rows are allocated. The old array is released and collected first so that
		// its memory is free before the new allocation.
		if (normals == null || capacity < count) {
			normals = null;
			System.gc();
			capacity = count < 100 ? 100 : count;
			normals = new int[capacity][2];
		}

		segStart = 0;
		segEnd = 0;
		leftBound = track.points[segStart][0];
		rightBound = track.points[segEnd][0];

		for (int point = 0; point < count; point++) {
			// The last point uses point 0 as its next point.
			int dx = track.points[(point + 1) % count][0]
					- track.points[point][0];
			int dy = track.points[(point + 1) % count][1]
					- track.points[point][1];

			if (point != 0 && point != count - 1) {
				maxX = maxX < track.points[point][0] ? track.points[point][0]
						: maxX;
			}

			// The normal is the segment direction turned by 90 degrees, in 16.16. With dy = 0 and
			// length equal to dx, it is (0, 65536).
			int normalX = -dy;

			int normalY = dx;

			int length;
			length = MathUtil.length(normalX, normalY);
			// Shifting left by 32, dividing by the length and dropping 16 bits gives component /
			// length in 16.16.
			normals[point][0] = (int) (((long) normalX << 32) / length >> 16);
			normals[point][1] = (int) (((long) normalY << 32) / length >> 16);

			// A stored 0 means not yet found: finishIndex becomes the point after the first one
			// whose x passes finishX, and startIndex becomes the first point past startLineX.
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
		leftBound = 0;
		rightBound = 0;
	}

	public void setCarPosition(int x, int y) {
		track.setPosition(x, y);
	}

	public void drawAt(ColorGraphics graphics, int x, int y) {
		if (graphics != null) {
			graphics.setColor(0, 170, 0);
			track.draw(graphics, x >> 1, y >> 1);
		}
	}

	public void draw(ColorGraphics graphics) {
		graphics.setColor(0, 255, 0);
		track.draw(graphics);
	}

	/**
	 * Keeps segStart..segEnd around the given range in halved coordinates. It extends one end, or
	 * re-centres when neither end was passed. leftBound and rightBound cache the x of both ends for
	 * the next call.
	 */
	public void updateSegment(int left, int right, int baseline) {
		track.update(left + 98304 >> 1, right - 98304 >> 1, baseline >> 1);

		int rightX = right >> 1;
		int leftX = left >> 1;
		// Clamps the window to the point range, which a newly loaded track may have shrunk.
		segEnd = segEnd < track.pointCount - 1 ? segEnd : track.pointCount - 1;
		segStart = segStart < 0 ? 0 : segStart;

		// Moving right raises segEnd until its point lies at or past rightX; moving left lowers
		// segStart until its point lies at or before leftX.
		if (rightX > rightBound) {
			while (segEnd < track.pointCount - 1
					&& rightX > track.points[++segEnd][0]) {

			}
		} else if (leftX < leftBound) {
			while (segStart > 0 && leftX < track.points[--segStart][0]) {

			}
		} else {
			// Otherwise both ends tighten: segStart goes to the point before the first one at or
			// past leftX, and segEnd to the point after the last one at or before rightX.
			while (segStart < track.pointCount - 1
					&& leftX > track.points[++segStart][0]) {

			}

			if (segStart > 0) {
				segStart--;
			}

			while (segEnd > 0 && rightX < track.points[--segEnd][0]) {

			}

			segEnd = segEnd + 1 < track.pointCount - 1 ? segEnd + 1
					: track.pointCount - 1;
		}

		leftBound = track.points[segStart][0];
		rightBound = track.points[segEnd][0];
	}

	// Returns 0 when the wheel sinks into the ground, 1 when it touches it
	// and 2 when it is free; the ground normal is left in resultX/resultY.
	public int checkCollision(TimedMessage body, int size) {
		int collisionCount = 0;
		int result = 2;
		int x = body.dragX >> 1;
		int y = body.dragY >> 1;

		// When useBias is set, y is lowered by 65536 before testing.
		if (useBias) {
			y -= 65536;
		}

		int trackNormalX = 0;

		int trackNormalY = 0;
		int seg;

		for (seg = segStart; seg < segEnd; seg++) {
			int x1 = track.points[seg][0];
			int y1 = track.points[seg][1];
			int x2 = track.points[seg + 1][0];
			int y2 = track.points[seg + 1][1];

			// Segments whose x range lies outside the inner radius around x are skipped.
			if (x - innerRadiusSq[size] > x2 || x + innerRadiusSq[size] < x1) {
				continue;
			}

			int vx = x1 - x2;

			int vy = y1 - y2;
			int lengthSquared = (int) ((long) vx * vx >> 16)
					+ (int) ((long) vy * vy >> 16);

			// projection / lengthSquared gives the fraction along the segment of the nearest
			// point, clamped to 0..65536: projection 32768 with lengthSquared 65536 gives 32768,
			// the midpoint.
			int projection = (int) ((long) (x - x1) * -vx >> 16)
					+ (int) ((long) (y - y1) * -vy >> 16);

			int factor;

			// When the length is below 3, the division is skipped and an extreme value is used,
			// which the clamps turn into 0 or 65536.
			if ((lengthSquared < 0 ? -lengthSquared : lengthSquared) >= 3) {
				factor = (int) (((long) projection << 32) / lengthSquared >> 16);
			} else {
				factor = (projection > 0 ? 1 : -1) * (lengthSquared > 0 ? 1 : -1)
						* Integer.MAX_VALUE;
			}

			if (factor < 0) {
				factor = 0;
			}

			if (factor > 65536) {
				factor = 65536;
			}

			int nearestY = y1 + (int) ((long) factor * -vy >> 16);
			int nearestX = x1 + (int) ((long) factor * -vx >> 16);
			int distY = y - nearestY;
			int distX = x - nearestX;
			long distSq; 

			int segmentStatus;

			// A distance below the first square means contact: at or above the second square it
			// touches (1), below it it sinks (0); otherwise the segment is free (2).
			if ((distSq = ((long) distX * distX >> 16)
					+ ((long) distY * distY >> 16)) < innerRadiusSq[size]) {
				if (distSq >= outerRadiusSq[size]) {
					segmentStatus = 1;
				} else {
					segmentStatus = 0;
				}
			} else {
				segmentStatus = 2;
			}

			// Contact counts only when the segment normal dotted with (startY, touchX) is
			// negative; a sinking contact returns at once with that normal.
			if (segmentStatus == 0
					&& (int) ((long) normals[seg][0] * body.startY >> 16)
							+ (int) ((long) normals[seg][1] * body.touchX >> 16) < 0) {
				resultX = normals[seg][0];
				resultY = normals[seg][1];
				return 0;
			}

			if (segmentStatus == 1
					&& (int) ((long) normals[seg][0] * body.startY >> 16)
							+ (int) ((long) normals[seg][1] * body.touchX >> 16) < 0) {
				// Touching segments add their normals together.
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
			// If the summed normal dotted with (startY, touchX) is not negative, the touches are
			// reported as free and resultX and resultY are left unchanged.
			if ((int) ((long) trackNormalX * body.startY >> 16)
					+ (int) ((long) trackNormalY * body.touchX >> 16) >= 0) {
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
		shadowsEnabled = true;
		segmentCache = new int[3][];
		segStart = 0;
		segEnd = 0;
		leftBound = 0;
		rightBound = 0;
	}

	public static void staticSuperCleaningRoutine() {
		useBias = false;
		shadowsEnabled = false;
		segmentCache = null;
		segStart = 0;
		segEnd = 0;
		leftBound = 0;
		rightBound = 0;
	}
}
