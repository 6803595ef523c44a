/*
 * Loads the level list and the per-level track data from the levels.mrg resource, prepares segment
 * normals for the current track, and tests wheel positions against the track. The constructor
 * reads the index of names and byte offsets. selectLevel and loadTrack then reopen the resource,
 * skip to a level's offset and hand the stream to Track, after which setTrack derives the normals
 * and the start and finish indices. During play, updatePosition keeps a static window of point
 * indices matched to the visible x range, and collide tests only segments inside it. Caller
 * coordinates are twice track coordinates, hence the shifts by one between the two.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class LevelManager2 {
    public static int sceneIndex;
    public static final int MODE_START = 1;
    public static final int MODE_END = 2;
    public static int lastLevelIndex;
    public static final int MODE_CURSOR = 1;
    public static boolean perspectiveEnabled;
    public static boolean shadowsEnabled;
    /**
     * Normal of each segment in 16.16; row i is the segment from point i to point i+1, and the
     * last one wraps to point 0. Rows past pointCount are left over from larger tracks.
     */
    private int[][] segmentNormals;
    public Track track;
    /**
     * Squared distance, per wheel type, below which a wheel touches a segment. collide also uses
     * it unsquared as the x margin of its quick reject.
     */
    private int[] minDistSq;
    /**
     * Squared distance, per wheel type, below which contact counts as penetration (code 0) rather
     * than a touch (code 1).
     */
    private int[] maxDistSq;
    public int worldIndex;
    public int levelIndex;
    public String[][] levelNames;
    /**
     * Byte offset, per world and level, of each level's track data within levels.mrg.
     * loadLevelIndex fills it and loadTrack uses it as a skip count.
     */
    private static int[][] levelCounts;
    public int maxX;
    public int maxY;
    public int trackMaxX;
    /**
     * Row count of segmentNormals, never below 100 once allocated, so shorter tracks reuse the
     * array.
     */
    private int segmentCapacity;
    /**
     * Window of point indices that collide scans. It is static, so it is shared by every instance.
     */
    private static int scanStart;
    private static int scanEnd;
    /**
     * X of the window's end points after the last updatePosition, used to tell which edge the view
     * moved past.
     */
    private static int lastMinX;
    private static int lastMaxX;
    /**
     * Normal written by collide on codes 0 and 1; it stays unchanged when collide returns 2.
     */
    public int resultX;
    public int resultY;

    public LevelManager2() {
        this.segmentNormals = null;
        this.track = null;
        this.minDistSq = new int[3];
        this.maxDistSq = new int[3];
        this.worldIndex = 0;
        this.levelIndex = -1;
        this.levelNames = new String[3][];
        this.segmentCapacity = 0;
        int i = 0;
        while(i < 3) {
            // Each threshold is the square of half the wheel radius plus or minus 19660, in 16.16.
            // For example, a radius of 65536 gives (85196 >> 1)^2 >> 16 = 27688 for minDistSq.
            this.minDistSq[i] = (int)((long)(Car.wheelRadius[i] + 19660 >> 1) * (Car.wheelRadius[i] + 19660 >> 1) >> 16);
            this.maxDistSq[i] = (int)((long)(Car.wheelRadius[i] - 19660 >> 1) * (Car.wheelRadius[i] - 19660 >> 1) >> 16);
            ++i;
        }
        // Index read errors are swallowed here. Since levelIndex starts at -1, reloadLevel selects
        // level 0 of world 0.
        try {
            this.loadLevelIndex();
        }
        catch(IOException e) {}
        this.reloadLevel();
    }
    
    public InputStream openResource(String name) { // открывает ресурс, при необходимости добавляя ведущий "/"
        InputStream inputStream;
        // The name must be non-empty. A name without a leading slash gets one, so "levels.mrg" and
        // "/levels.mrg" open the same resource.
        if (name.charAt(0) == '/') {
            inputStream = MultiME.getResourceAsStream(getClass(), name, "bx");
        } else {
            inputStream = MultiME.getResourceAsStream(getClass(), new StringBuffer().append("/").append(name).toString(), "bx");
        }
        return inputStream;
    }

    private void loadLevelIndex() throws IOException { // читает список уровней из levels.mrg
        InputStream resourceStream = openResource("levels.mrg");
        DataInputStream input = new DataInputStream(resourceStream);
        // Each level record is an int offset followed by a name of at most 40 bytes that ends in a
        // zero byte; underscores in the name become spaces.
        byte[] nameBuffer = new byte[0x28];
        int[] countPerWorld = new int[3];
        for (int world = 0; world < 3; world++) {
            countPerWorld[world] = input.readInt();
            levelCounts[world] = new int[countPerWorld[world]];
            levelNames[world] = new String[countPerWorld[world]];
            for (int level = 0; level < countPerWorld[world]; level++) {
                int length = input.readInt();
                levelCounts[world][level] = length;
                // If no zero byte appears within 40 bytes, the name stays null and the next record
                // starts right after those 40 bytes.
                for (int pos = 0; pos < 0x28; pos++) {
                    nameBuffer[pos] = input.readByte();
                    if (nameBuffer[pos] == 0) {
                        levelNames[world][level] = new String(nameBuffer, 0, pos).replace('_', ' ');
                        break;
                    }
                }
            }
        }
        input.close();
    }

    public String getLevelName(int world, int level) {
        // Only upper bounds are checked; out-of-range indices give the placeholder "---".
        if (world < levelNames.length && level < levelNames[world].length) {
            return levelNames[world][level];
        }
        return "---";
    }

    /**
     * Steps to the next level of the current world, wrapping to level 0 after the last one through
     * selectLevel.
     */
    public void reloadLevel() {
        selectLevel(worldIndex, levelIndex + 1);
    }

    /**
     * Indices are 0-based here and passed to loadTrack as 1-based. The return value is the index
     * actually loaded, so asking for level 5 in a world of 5 levels loads level 0.
     */
    public int selectLevel(int world, int level) {
        worldIndex = world;
        levelIndex = level;
        if (levelIndex >= levelNames[worldIndex].length) {
            levelIndex = 0;
        }
        loadTrack(worldIndex + 1, levelIndex + 1);
        return levelIndex;
    }

    /**
     * The resource is opened afresh each time because the stored offset counts from its first
     * byte.
     */
    private void loadTrack(int world, int level) { // пропускает данные до смещения уровня в levels.mrg и читает трассу
        InputStream inputStream = openResource("/levels.mrg");
        DataInputStream input = new DataInputStream(inputStream);
        try {
            int length = levelCounts[world - 1][level - 1];
            // skipBytes may skip fewer bytes than requested, so it repeats until the whole offset
            // is consumed.
            while (length > 0) {
                length -= input.skipBytes(length);
            }
            // A single Track instance is kept and refilled for every level.
            if (track == null) {
                track = new Track();
            }
            track.load(input);
            input.close();
            setTrack(track);
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Puts the finish point into maxX and maxY in caller coordinates; the argument is not read.
     */
    public void computeBounds(int level) {
        this.maxX = this.track.finishX << 1;
        this.maxY = this.track.finishY << 1;
    }

    public int getStartX() {
        // setTrack fills startIndex and finishIndex, so these getters need a track that has
        // already passed through it.
        return track.points[track.startIndex][0] << 1;
    }

    public int getEndX() {
        return track.points[track.finishIndex][0] << 1;
    }

    public int getWidthPx() {
        return track.finishX << 1;
    }

    public int getHeightPx() {
        return track.finishY << 1;
    }

    public int getTrackY(int x) {
        return track.getHeightAt(x >> 1);
    }

    public void setTrack(Track track) { // подготовка трассы: нормали сегментов, индексы старта и финиша
        trackMaxX = Integer.MIN_VALUE;
        this.track = track;
        int pointCount = this.track.pointCount;
        // The array is reallocated only when the new track has more points than it holds.
        // System.gc runs after the old array is dropped and before the new one is allocated.
        if (segmentNormals == null || segmentCapacity < pointCount) {
            segmentNormals = null;
            System.gc();
            segmentCapacity = (pointCount < 100) ? 100 : pointCount;
            segmentNormals = new int[segmentCapacity][2];
        }
        scanStart = 0;
        scanEnd = 0;
        lastMinX = track.points[scanStart][0];
        lastMaxX = track.points[scanEnd][0];
        for (int i = 0; i < pointCount; i++) {
            int dx = track.points[(i + 1) % pointCount][0] - track.points[i][0];
            int dy = track.points[(i + 1) % pointCount][1] - track.points[i][1];
            // The first and last points are left out of trackMaxX.
            if (i != 0 && i != pointCount - 1) {
                trackMaxX = (trackMaxX < track.points[i][0]) ? track.points[i][0] : trackMaxX;
            }
            // The normal is (-dy, dx) divided by Car.vectorLength of that pair. Shifting left by
            // 32, dividing, then shifting right by 16 yields value * 65536 / length, so a
            // component equal to the length gives 65536.
            int length = Car.vectorLength((-dy), dx);
            segmentNormals[i][0] = (int) ((((long) (-dy) << 32) / length) >> 16);
            segmentNormals[i][1] = (int) ((((long) dx << 32) / length) >> 16);
            // Both indices are searched only while they are still 0. The first point past finishX,
            // plus one, and the first point past startX are kept, and an index that is non-zero on
            // entry is left as it is.
            if (this.track.finishIndex == 0 && track.points[i][0] > this.track.finishX) {
                this.track.finishIndex = i + 1;
            }
            if (this.track.startIndex == 0 && track.points[i][0] > this.track.startX) {
                this.track.startIndex = i;
            }
        }
        // The window restarts at point 0, so updatePosition grows it from the start of the track.
        scanStart = 0;
        scanEnd = 0;
        lastMinX = 0;
        lastMaxX = 0;
    }

    public void moveTrackPoint(int x, int y) {
        this.track.movePoint(x, y);
    }

    public void drawAt(GameCanvas canvas, int x, int y) {
        if(canvas != null) {
            canvas.setColor(0, 170, 0);
            this.track.drawSection(canvas, x >> 1, y >> 1);
        }
    }

    public void drawAll(GameCanvas canvas) {
        canvas.setColor(0, 255, 0);
        this.track.draw(canvas);
    }

    public void updatePosition(int minX, int maxX, int y) {
        // The track's own visible range is inset by 98304 on each side before halving.
        this.track.setVisibleRange(minX + 98304 >> 1, maxX - 98304 >> 1, y >> 1);
        int right = maxX >> 1;
        int left = minX >> 1;
        scanEnd = scanEnd < this.track.pointCount - 1 ? scanEnd : this.track.pointCount - 1;
        scanStart = scanStart < 0 ? 0 : scanStart;
        // Only one edge moves per call, and growing to the right takes precedence over growing to
        // the left. With point x values 0, 10, 20, 30, 40, a window of 0..2 and right 35, scanEnd
        // steps to 3 and stops at 4, the first point past 35.
        if(right > lastMaxX) {
            while(scanEnd < this.track.pointCount - 1 && right > this.track.points[++scanEnd][0]) {}
        }
        else if(left < lastMinX) {
            while(scanStart > 0 && left < this.track.points[--scanStart][0]) {}
        }
        else {
            // Neither edge grew, so the window shrinks. scanStart ends one point before the first
            // point at or past left. scanEnd ends one past the last point at or before right,
            // clamped to the last point.
            while(scanStart < this.track.pointCount - 1 && left > this.track.points[++scanStart][0]) {}
            if(scanStart > 0) {
                --scanStart;
            }
            while(scanEnd > 0 && right < this.track.points[--scanEnd][0]) {}
            scanEnd = scanEnd + 1 < this.track.pointCount - 1 ? scanEnd + 1 : this.track.pointCount - 1;
        }
        lastMinX = this.track.points[scanStart][0];
        lastMaxX = this.track.points[scanEnd][0];
    }

    // 0 - удар о сегмент, 1 - касание (нормаль в resultX/resultY), 2 - нет контакта
    public int collide(TimedAction body, int wheel) {
        int hitCount = 0;
        int result = 2;
        // The body position is halved into track coordinates. With perspectiveEnabled, y is
        // reduced by 65536 before testing.
        int x = body.scrollX >> 1;
        int y = body.scrollY >> 1;
        if(perspectiveEnabled) {
            y -= 65536;
        }
        int sumX = 0;
        int sumY = 0;
        int segment = scanStart;
        // Only segments between scanStart and scanEnd are tested, so updatePosition must have
        // framed the body's x first.
        while(segment < scanEnd) {
            int x1 = this.track.points[segment][0];
            int y1 = this.track.points[segment][1];
            int x2 = this.track.points[segment + 1][0];
            int y2 = this.track.points[segment + 1][1];
            // Quick reject: a segment whose x span lies more than minDistSq away from the body is
            // skipped.
            if(x - this.minDistSq[wheel] > x2 || x + this.minDistSq[wheel] < x1) {
                ++segment;
            }
            else {
                int dx = x1 - x2;
                int dy = y1 - y2;
                int lengthSq = (int)((long)dx * (long)dx >> 16) + (int)((long)dy * (long)dy >> 16);
                // t is the body's projection onto the segment as a 16.16 fraction along it. For
                // example, a segment from (0,0) to (131072,0) and a body at x 65536 give lengthSq
                // 262144, projection 131072 and t 32768, so the nearest point is the midpoint at x
                // 65536.
                int projection = (int)((long)(x - x1) * (long)-dx >> 16) + (int)((long)(y - y1) * (long)-dy >> 16);
                int t = 0;
                // For a very short segment, t becomes plus or minus Integer.MAX_VALUE, and the
                // clamp below turns it into one end point.
                if(((lengthSq < 0) ? -lengthSq : lengthSq) >= 3) {
                    t = (int)(((long)projection << 32) / (long)lengthSq >> 16);
                }
                else {
                    t = ((projection <= 0) ? -1 : 1) * ((lengthSq <= 0) ? -1 : 1) * Integer.MAX_VALUE;
                }
                if(t < 0) {
                    t = 0;
                }
                if(t > 65536) {
                    t = 65536;
                }
                int nearX = x1 + (int)((long)t * (long)-dx >> 16);
                int nearY = y1 + (int)((long)t * (long)-dy >> 16);
                int offsetX = x - nearX;
                int offsetY = y - nearY;
                int contact;
                long distSq;
                // A distance at or above minDistSq means no contact, a distance between maxDistSq
                // and minDistSq is a touch, and one below maxDistSq is a penetration.
                if((distSq = ((long)offsetX * (long)offsetX >> 16) + ((long)offsetY * (long)offsetY >> 16)) < this.minDistSq[wheel]) {
                    if(distSq >= this.maxDistSq[wheel]) {
                        contact = 1;
                    }
                    else {
                        contact = 0;
                    }
                }
                else {
                    contact = 2;
                }
                // A penetration while moving into the segment (normal dot velocity below zero)
                // ends the scan at once with that segment's normal.
                if(contact == 0 && (int)((long)this.segmentNormals[segment][0] * (long)body.velocityX >> 16) + (int)((long)this.segmentNormals[segment][1] * (long)body.velocityY >> 16) < 0) {
                    this.resultX = this.segmentNormals[segment][0];
                    this.resultY = this.segmentNormals[segment][1];
                    return 0;
                }
                // The normals of all touched segments the body moves into are summed, so contact
                // with two segments yields the sum of both normals.
                if(contact == 1) {
                    if((int)((long)this.segmentNormals[segment][0] * (long)body.velocityX >> 16) + (int)((long)this.segmentNormals[segment][1] * (long)body.velocityY >> 16) < 0) {
                        ++hitCount;
                        result = 1;
                        if(hitCount == 1) {
                            sumX = this.segmentNormals[segment][0];
                            sumY = this.segmentNormals[segment][1];
                        }
                        else {
                            sumX += this.segmentNormals[segment][0];
                            sumY += this.segmentNormals[segment][1];
                        }
                    }
                }
                ++segment;
            }
        }
        if(result == 1) {
            // If the summed normal does not oppose the velocity, the touch is reported as no
            // contact and resultX and resultY keep their old values.
            if((int)((long)sumX * (long)body.velocityX >> 16) + (int)((long)sumY * (long)body.velocityY >> 16) >= 0) {
                return 2;
            }
            this.resultX = sumX;
            this.resultY = sumY;
        }
        return result;
    }

    /**
     * Restores the static state the static initializer sets. It must run again after
     * staticSuperCleaningRoutine before a new instance is built, because loadLevelIndex writes
     * into levelCounts.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bx");
        perspectiveEnabled = true;
        shadowsEnabled = true;
        levelCounts = new int[3][];
        scanStart = 0;
        scanEnd = 0;
        lastMinX = 0;
        lastMaxX = 0;
    }

    /**
     * Clears both flags, drops levelCounts and resets the scan window.
     */
    public static void staticSuperCleaningRoutine() {
        perspectiveEnabled = false;
        shadowsEnabled = false;
        levelCounts = null;
        scanStart = 0;
        scanEnd = 0;
        lastMinX = 0;
        lastMaxX = 0;
    }

    static {
        MultiME.classLoaded("bx");
        LevelManager2.perspectiveEnabled = true;
        LevelManager2.shadowsEnabled = true;
        LevelManager2.levelCounts = new int[3][];
        LevelManager2.scanStart = 0;
        LevelManager2.scanEnd = 0;
        LevelManager2.lastMinX = 0;
        LevelManager2.lastMaxX = 0;
    }
}
