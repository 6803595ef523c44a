/*
 * Loads the level table and level geometry from levels.mrg, keeps each segment's normal, and
 * tracks a window of track points near the view. collide tests bodies against the segments in that
 * window. Callers use doubled coordinates that each method halves (>> 1) before touching level
 * points, and values are 16.16 fixed point with 65536 as one. The constructor reads the table and
 * loads the first level; selectLevel reloads, setLevel rebuilds normals and resets the window,
 * moveTo slides it and collide reads it. The window and table are static, so all instances share
 * them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
level list loading
track geometry and segment normals
visible point range
collision detection against the track
    */
public class Track2 {

    /**
     * Not read or written anywhere.
     */
    public static int side;

    public static final int SIDE_LEFT = 1;

    public static final int SIDE_RIGHT = 2;

    public static int sideMode;

    public static final int SIDE_NONE = 1;

    /**
     * When true, collide subtracts 65536 from the body's level-scale y before testing segments.
     */
    public static boolean perspectiveEnabled;

    public static boolean shadowsEnabled;

    /**
     * Unit normal (-dy, dx) of the segment from point i to i+1, the last wrapping to point 0, in
     * 16.16.
     */
    private int[][] segmentNormals;

    public RoadProfile level;

    private int[] nearRadius; // squared outer collision radius per size
    private int[] farRadius; // squared inner collision radius per size

    public int worldIndex; // current world index
    public int levelIndex; // current level index

    public String[][] levelNames; // level names per world

    private static int[][] levelData;  // offset of each level in levels.mrg

    public int cameraX;

    public int cameraY;

    /**
     * Largest x over all points except the first and last, set by setLevel.
     */
    public int maxX;

    /**
     * Rows allocated in segmentNormals; at least 100 and it only grows.
     */
    private int normalCapacity;

    private static int nearIndex;  // first track point of the visible range
    private static int farIndex;  // last track point of the visible range

    /**
     * x of the points at nearIndex and farIndex; moveTo compares the new view edges with them to
     * decide which end to move.
     */
    private static int leftBound;
    private static int rightBound;

    /**
     * Normal of the last contact found by collide; left untouched when it returns 2.
     */
    public int hitX;

    public int hitY;

    static {
        MultiME.classLoaded("dq");
        perspectiveEnabled = true;
        shadowsEnabled = true;
        levelData = new int[3][];
        nearIndex = 0;
        farIndex = 0;
        leftBound = 0;
        rightBound = 0;
    }

    public Track2() {
        this.segmentNormals = null;
        this.level = null;
        this.nearRadius = new int[3];
        this.farRadius = new int[3];
        this.worldIndex = 0;
         // Starts at -1 so the resetLevel call at the end of the constructor selects level 0.
         this.levelIndex = -1;  // level index
        this.levelNames = new String[3][];

        this.normalCapacity = 0;
        for (int a = 0; a < 3; a++) {
            // Outer radius: class radius plus 19660, halved to level scale, then squared in fixed
            // point. If radii[a] were 65536: 85196 >> 1 = 42598, and 42598 * 42598 >> 16 = 27688.
            // The inner radius subtracts 19660 the same way.
            this.nearRadius[a] = (int) ((long) (MathUtil2.radii[a] + 19660 >> 1) * (MathUtil2.radii[a] + 19660 >> 1) >> 16);
            this.farRadius[a] = (int) ((long) (MathUtil2.radii[a] - 19660 >> 1) * (MathUtil2.radii[a] - 19660 >> 1) >> 16);
        }
        // An IOException from the table is dropped; resetLevel still runs and loads level 0 of
        // world 0.
        try {
            loadLevels();
        } catch (IOException e) { }
        resetLevel();
    }

    public InputStream openResource(String path) {
          InputStream stream;
          // The path must be non-empty; a leading slash is added when absent.
          if (path.charAt(0) == '/') {
              stream = MultiME.getResourceAsStream(getClass(), path, "dq");
          } else {
              stream = MultiME.getResourceAsStream(getClass(), "/" + path, "dq");
          }
          return stream;
      }


    // Set the level names and build reference list
    private void loadLevels() throws IOException {
        // Table layout for each of three worlds: an int count, then per level an int byte offset
        // and a name of up to 40 bytes ended by a zero byte. Underscores become spaces; a name
        // with no zero byte within 40 bytes stays null.
        byte[] name;
        InputStream stream = null;
        stream = openResource("levels.mrg");

        DataInputStream input = new DataInputStream(stream);
        name = new byte[40];
        int[] counts = new int[3];
        for (int x = 0; x < 3; x++) {
            counts[x] = input.readInt();
            this.levelData[x] = new int[counts[x]];
            this.levelNames[x] = new String[counts[x]];
            for (int  y = 0; y < counts[x]; y++) {
                int levelOffset = input.readInt();
                this.levelData[x][y] = levelOffset;
                for (int z = 0; z < 40; z++) {
                    name[z] = input.readByte();
                    if (name[z] == 0) {
                        this.levelNames[x][y] = new String(name, 0, z).replace('_', ' ');
                        break;
                    }
                }
            }
        }
        input.close();
    }

    // Get the name of the specified level
    public String getLevelName(int world, int level) {
        // Only upper bounds are checked: too-high indices give "---", negative ones throw.
        if (world < this.levelNames.length && level < this.levelNames[world].length) {
            return this.levelNames[world][level];
        }
        return "---";
    }

    public void resetLevel() {
        selectLevel(this.worldIndex, this.levelIndex + 1);
    }

    // Select level and load its data
    public int selectLevel(int world, int level) {
        this.worldIndex = world;
        this.levelIndex = level;
        // An index past the world's last level wraps to 0; the world index is not checked.
        if (this.levelIndex >= this.levelNames[this.worldIndex].length) {
            this.levelIndex = 0;
        }
        // Ids are passed 1-based and turned back into indices inside loadLevelData.
        loadLevelData(this.worldIndex + 1, this.levelIndex + 1);
        return this.levelIndex;
    }

    // Load level data from levels.mrg
    private void loadLevelData(int worldId, int levelId) {
        DataInputStream input;
        int offset;
        // The file is reopened for every load, so offsets count from its start. skipBytes may skip
        // fewer bytes than asked, hence the loop.
        InputStream stream=openResource("/levels.mrg");
         input = new DataInputStream(stream);
        try {
            offset = this.levelData[worldId - 1][levelId - 1];
            while (offset > 0) {
                offset -= input.skipBytes(offset);
            }
            // An existing RoadProfile is reused and loaded over. On an IOException the earlier
            // level stays and setLevel is not called.
            if (this.level == null) {
                this.level = new RoadProfile();
            }
            this.level.load(input);
            input.close();
            setLevel(this.level);
        } catch (IOException e) {
        }
    }

    // Set camera position to the level start
    public void updateCamera(int cameraX) {
        // Level start, doubled into caller scale.
        this.cameraX = this.level.startX << 1;
        this.cameraY = this.level.startY << 1;
    }

    // X of the point at the second marker, the finish line
    public int getFinishLineX() {
        return this.level.points[this.level.secondMarker][0] << 1;
    }

    // X of the point at the first marker, the start line
    public int getStartLineX() {
        return this.level.points[this.level.firstMarker][0] << 1;
    }

    // Level start X
    public int getStartX() {
        return this.level.startX << 1;
    }

    // Level start Y
    public int getStartY() {
        return this.level.startY << 1;
    }

    // How far x lies from the start line to the finish line
    public int getProgress(int x) {
        return this.level.segmentFraction(x >> 1);
    }

    // Set the current level
    public void setLevel(RoadProfile level) {
        this.maxX = Integer.MIN_VALUE;
        this.level = level;
        int levelPointCount = this.level.pointCount;
        // The buffer is replaced only when too small; the old array is dropped and System.gc
        // requested before the new allocation.
        if (this.segmentNormals == null || this.normalCapacity < levelPointCount) {
            this.segmentNormals = null;
            System.gc();
            this.normalCapacity = levelPointCount < 100 ? 100 : levelPointCount;
            this.segmentNormals = new int[this.normalCapacity][2];
        }
        nearIndex = 0;
        farIndex = 0;
        leftBound = this.level.points[nearIndex][0];
        rightBound = this.level.points[farIndex][0];
        for (int point = 0; point < levelPointCount; point++) {
            int dx = this.level.points[(point + 1) % levelPointCount][0] - this.level.points[point][0];
            int dy = this.level.points[(point + 1) % levelPointCount][1] - this.level.points[point][1];
            if (point != 0 && point != levelPointCount - 1) {
                this.maxX = this.maxX < this.level.points[point][0] ? this.level.points[point][0] : this.maxX;
            }
            int normalX = -dy;
            int normalY = dx;
            int length = MathUtil2.length(normalX, normalY);
            // Dividing by the vector's length (n << 32 / length >> 16) scales the normal to unit
            // length in 16.16.
            this.segmentNormals[point][0] = (int) (((long) normalX << 32) / length >> 16);
            this.segmentNormals[point][1] = (int) (((long) normalY << 32) / length >> 16);
            // Markers are set only while still 0: firstMarker becomes the index after the first
            // point right of startX, secondMarker the first point right of endX. Nonzero markers
            // from the level data are kept.
            if (this.level.firstMarker == 0 && this.level.points[point][0] > this.level.startX) {
                this.level.firstMarker = point + 1;
            }
            if (this.level.secondMarker == 0 && this.level.points[point][0] > this.level.endX) {
                this.level.secondMarker = point;
            }
        }
        // The window restarts at point 0 with both bounds 0, so the first moveTo with rightX above
        // 0 grows the far end.
        nearIndex = 0;
        farIndex = 0;
        leftBound = 0;
        rightBound = 0;
    }

    // Move the camera to the specified range of x
    public void moveCamera(int left, int right) {
        this.level.setView(left, right);
    }

    // Paint the track at the specified position
    public void paintAt(Canvas2D canvas, int x, int y) {
        if (canvas != null) {
            canvas.setColor(0, 170, 0);
            this.level.drawTrack(canvas, x >> 1, y >> 1);
        }
    }

    // Paint the outline of the track
    public void paint(Canvas2D canvas) {
        canvas.setColor(0, 255, 0);
        this.level.drawOutline(canvas);
    }

    // Update the level view and the range of track points in sight
    public void moveTo(int left, int right, int baseline) {
        // Moves each side in by 98304 before halving into level scale.
        this.level.setSideAndBaseline(left + 98304 >> 1, right - 98304 >> 1, baseline >> 1);
        // In level scale, rightX bounds the far end of the visible range and leftX the near end.
        int rightX = right >> 1;
        int leftX = left >> 1;
        // Clamps both indices in case the level has fewer points than the last window reached.
        farIndex = farIndex < this.level.pointCount - 1 ? farIndex : this.level.pointCount - 1;
        nearIndex = nearIndex < 0 ? 0 : nearIndex;
        // When the view grows, only one end moves per call. The far end advances to the first
        // point at or right of rightX, or else the near end steps back to the first point at or
        // left of leftX.
        if (rightX > rightBound) {
            while (farIndex < this.level.pointCount - 1 && rightX > this.level.points[++farIndex][0]) {
            }
        } else if (leftX < leftBound) {
            while (nearIndex > 0 && leftX < this.level.points[--nearIndex][0]) {
            }
        } else {
            // Otherwise the window shrinks from both sides.
            while (nearIndex < this.level.pointCount - 1 && leftX > this.level.points[++nearIndex][0]) {
            }
            if (nearIndex > 0) {
                // Steps back one so nearIndex is the last point at or before leftX.
                nearIndex--;
            }
            while (farIndex > 0 && rightX < this.level.points[--farIndex][0]) {
            }
            // Puts farIndex one past the last point left of rightX, capped at the final point.
            farIndex = farIndex + 1 < this.level.pointCount - 1 ? farIndex + 1 : this.level.pointCount - 1;
        }
        // Stored for the next call's comparison.
        leftBound = this.level.points[nearIndex][0];
        rightBound = this.level.points[farIndex][0];
    }

    // Detect collisions near the specified point: 0 hit, 1 touching, 2 free
    public int collide(MenuLabel body, int radiusClass) {
        // The result starts free and becomes 1 on the first approaching touch; an approaching deep
        // hit returns 0 at once.
        int collisionState = 2;
        int collisionCount = 0;
        int hitNormalX = 0;
        int hitNormalY = 0;

        int x = body.positionX >> 1;
        int y = body.positionY >> 1;

        if (perspectiveEnabled) {
            y -= 65536;
        }

        // Segment i joins points i and i+1, so only segments wholly inside the window are tested.
        for (int i = nearIndex; i < farIndex; i++) {
            int x1 = this.level.points[i][0];
            int y1 = this.level.points[i][1];
            int x2 = this.level.points[i + 1][0];
            int y2 = this.level.points[i + 1][1];
            int segmentState;
            // Coarse x test: the squared outer radius serves as the margin around the segment's x
            // span.
            if (x - nearRadius[radiusClass] <= x2
                    && x + nearRadius[radiusClass] >= x1) {
                int deltaX = x1 - x2;
                int deltaY = y1 - y2;
                int segmentLengthSquared =
                    (int)((deltaX * (long) deltaX) >> 16) +
                    (int)((deltaY * (long) deltaY) >> 16);
                // Projection of the body onto the segment as a fraction t of its length, dot /
                // length², where 65536 is the far endpoint.
                int dotProduct =
                    (int)(((x - x1) * (long) -deltaX) >> 16) +
                    (int)(((y - y1) * (long) -deltaY) >> 16);
                int dotProductAbs = segmentLengthSquared;
                if (dotProductAbs < 0) {
                    dotProductAbs = -dotProductAbs;
                }
                int projectionFactor;
                // When the squared length is below 3 the division is skipped. t becomes plus or
                // minus Integer.MAX_VALUE from the signs, and the clamps below pin it to an
                // endpoint.
                if (dotProductAbs >= 3) {
                    projectionFactor =
                        (int)(((long)dotProduct << 32) /
                             (long)segmentLengthSquared >> 16);
                } else {
                    projectionFactor = Integer.MAX_VALUE;
                    if (dotProduct <= 0) {
                        projectionFactor = -projectionFactor;
                    }
                    if (segmentLengthSquared <= 0) {
                        projectionFactor = -projectionFactor;
                    }
                }
                // Clamping t to [0, 65536] makes the nearest point an endpoint when the projection
                // falls outside; for example, t = 98304 becomes 65536, point i+1.
                if (projectionFactor < 0) {
                    projectionFactor = 0;
                }
                if (projectionFactor > 65536) {
                    projectionFactor = 65536;
                }
                int projectionX = x1 + (int)(((long)projectionFactor * -deltaX) >> 16);
                int projectionY = y1 + (int)(((long)projectionFactor * -deltaY) >> 16);
                int deltaXp = x - projectionX;
                int deltaYp = y - projectionY;
                long distanceSquared =
                    ((long)deltaXp * deltaXp >> 16) +
                    ((long)deltaYp * deltaYp >> 16);
                // Distance and radii are both squared, so no square root is needed.
                if (distanceSquared < nearRadius[radiusClass]) {
                    if (distanceSquared >= farRadius[radiusClass]) {
                        segmentState = 1;
                    } else {
                        segmentState = 0;
                    }
                } else {
                    segmentState = 2;
                }
                // A segment is skipped when it is clear, or when the velocity dotted with its
                // normal is at least zero. So only approaching contacts count.
                if ((segmentState != 0
                     || (int)(segmentNormals[i][0] * (long) body.velocityX >> 16) + (int)(segmentNormals[i][1] * (long) body.velocityY >> 16) >= 0)
                        && (segmentState != 1
                            || (int)(segmentNormals[i][0] * (long) body.velocityX >> 16) + (int)(segmentNormals[i][1] * (long) body.velocityY >> 16) >= 0)) {
                    continue;
                }
                // A deep hit ends the scan at once with that segment's normal.
                if (segmentState == 0) {
                    this.hitX = segmentNormals[i][0];
                    this.hitY = segmentNormals[i][1];
                    return 0;
                }
                // Touching segments add their normals, so hitX/hitY then hold a sum rather than a
                // unit vector.
                collisionCount++;
                collisionState = 1;
                if (collisionCount == 1) {
                    hitNormalX = segmentNormals[i][0];
                    hitNormalY = segmentNormals[i][1];
                } else {
                    hitNormalX += segmentNormals[i][0];
                    hitNormalY += segmentNormals[i][1];
                }
            }
        }
        if (collisionState == 1) {
            // If the summed normal does not oppose the velocity, the body counts as free and
            // hitX/hitY stay unchanged.
            if ((int)(hitNormalX * (long) body.velocityX >> 16) + (int)(hitNormalY * (long) body.velocityY >> 16) >= 0) {
                return 2;
            }
            this.hitX = hitNormalX;
            this.hitY = hitNormalY;
        }
        return collisionState;
    }


	public static void staticClinitSuperClone() {
        MultiME.classLoaded("dq");
        perspectiveEnabled = true;
        shadowsEnabled = true;
        levelData = new int[3][];
        nearIndex = 0;
        farIndex = 0;
        leftBound = 0;
        rightBound = 0;
    }

    /**
     * Afterwards levelData is null, so staticClinitSuperClone must run before another Track2 is
     * constructed.
     */
    public static void staticSuperCleaningRoutine() {
        perspectiveEnabled = false;
        shadowsEnabled = false;
        levelData = null;
        nearIndex = 0;
        farIndex = 0;
        leftBound = 0;
        rightBound = 0;
    }
}
