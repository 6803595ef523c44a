/*
 * Holds a track as points in 16.16 fixed point at one eighth of the value: a value v given to a
 * Scaled method becomes (v << 16) >> 3, and the getters reverse this, so 100 is stored as 819200.
 * load reads a binary profile and appends points through addPointScaled, which keeps x strictly
 * increasing. drawTrack and drawOutline draw the part of the list between viewLeft and viewRight
 * and mark the two marker indices. drawTrack can also shade a side band through drawSide.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

// Track profile: a growing list of fixed-point vertices plus view and marker state.

public class RoadProfile {


    /**
     * Visible x range in internal units, set by setView. Drawing starts one point before viewLeft
     * and stops after the first point beyond viewRight.
     */
    private int viewLeft = 0, viewRight = 0;
    private int sideLeft = 0, sideRight = 0;
    /**
     * Depth reference for drawSide; only setSideAndBaseline sets it.
     */
    private int baseline = 0;
    public int startX, startY, endX, endY;
    /**
     * Indices of a marked segment. Drawing calls moveTo at firstMarker and lineTo at secondMarker,
     * and segmentFraction measures x against them. load sets both to 0.
     */
    public int secondMarker = 0, firstMarker = 0;
    /**
     * pointCount is the number of valid rows in points, which may have more rows.
     */
    public int pointCount, cursor;
    public int[][] points = null;
    public String levelName = "levelname";
    /**
     * Running average kept between drawSide calls, so the shading moves toward a new depth over
     * several frames.
     */
    private int smoothedDepth = 0;

    static {
        MultiME.classLoaded("dw");
    }

    public RoadProfile() {
        reset();
    }


    /**
     * Empties the list by zeroing pointCount but keeps the array. endY and the markers are left as
     * they are.
     */
    public void reset() {
        startX = 0;
        startY = 0;
        endX = 200 << 16;
        pointCount = 0;
        cursor = 0;
    }


    /**
     * Example: 80 becomes 80 * 8192 = 655360, which is 10.0 in 16.16.
     */
    public void setBounds(int startXScaled, int startYScaled, int endXScaled, int endYScaled) {
        startX = (startXScaled << 16) >> 3;
        startY = (startYScaled << 16) >> 3;
        endX = (endXScaled << 16) >> 3;
        endY = (endYScaled << 16) >> 3;
    }


    public int getStartX() {
        return (startX << 3) >> 16;
    }

    public int getStartY() {
        return (startY << 3) >> 16;
    }

    public int getEndX() {
        return (endX << 3) >> 16;
    }

    public int getEndY() {
        return (endY << 3) >> 16;
    }


    /**
     * index must be below pointCount; rows past it are zero or left over from earlier points.
     */
    public int getPointX(int index) {
        return (points[index][0] << 3) >> 16;
    }

    public int getPointY(int index) {
        return (points[index][1] << 3) >> 16;
    }

    // 65536 is 1 (<<16)
    public int segmentFraction(int targetX) {
        // Returns how far targetX lies from the firstMarker point toward the secondMarker point,
        // as a 16.16 fraction. A segment under 3 units wide, or a target past its end, gives
        // 65536.
        int dxNum = targetX - points[firstMarker][0];
        int dxDen = points[secondMarker][0] - points[firstMarker][0];
        int denAbs = dxDen < 0 ? -dxDen : dxDen;

        if (denAbs < 3 || dxNum > dxDen) {
            return 65536;
        }
        // Example: marker x values 0 and 100 with target 25 give (25 << 32) / 100 >> 16 = 16384, a
        // quarter.
        return (int) (((long) dxNum << 32) / dxDen >> 16);
    }

    public void setView(int leftScaled, int rightScaled) {
        viewLeft = (leftScaled << 16) >> 3;
        viewRight = (rightScaled << 16) >> 3;
    }

    public void setSide(int leftScaled, int rightScaled) {
        // This variant halves its inputs. setSideAndBaseline stores its values unchanged.
        sideLeft = leftScaled >> 1;
        sideRight = rightScaled >> 1;
    }

    public void setSideAndBaseline(int leftScaled, int rightScaled, int baselineScaled) {
        sideLeft = leftScaled;
        sideRight = rightScaled;
        baseline = baselineScaled;
    }

    /**
     * Draws the side line from sideLeft to sideRight across the segments startIndex to endIndex,
     * in a grey whose brightness follows smoothedDepth. drawTrack supplies the indices of the
     * segments that cross sideLeft and sideRight.
     */
    public void drawSide(Canvas2D canvas2D, int startIndex, int endIndex) {
        if (endIndex <= pointCount - 1) {
            int midpointY = (points[startIndex][1] + points[endIndex + 1][1]) >> 1;
            int heightDiff = baseline - midpointY;
            // The depth below baseline at the segment midpoint, clamped at zero. When baseline is
            // at or below either end point's y, the depth is capped at 327680, which is 5.0.
            int heightBelow = (heightDiff < 0) ? 0 : heightDiff;

            if (baseline <= points[startIndex][1] || baseline <= points[endIndex + 1][1]) {
                heightBelow = (heightBelow < 327680) ? heightBelow : 327680;
            }

            // Smoothing with weights 0.75 and 0.25 (49152 and 16384 in 16.16). Example: old 0 and
            // current 327680 give 81920.
            smoothedDepth = (int) (49152L * smoothedDepth >> 16) + (int) (16384L * heightBelow >> 16);

            // 557056 is 8.5; deeper values draw nothing. The brightness is 25 times the depth,
            // truncated: 81920 (1.25) gives 31, and 8.5 gives 212.
            if (smoothedDepth <= 557056) {
                int brightness = (int) (1638400L * smoothedDepth >> 16) >> 16;
                canvas2D.setColor(brightness, brightness, brightness);

                // Forms the line y = slope * x + intercept through the segment and evaluates it at
                // sideLeft. The divisor is never zero because adjacent points always differ in x.
                int slopeStart = (int) (((long) (points[startIndex][1] - points[startIndex + 1][1]) << 32) / (points[startIndex][0] - points[startIndex + 1][0]) >> 16);
                int interceptStart = points[startIndex][1] - (int) ((long) points[startIndex][0] * slopeStart >> 16);
                int startYAtLeft = interceptStart + (int) ((long) sideLeft * slopeStart >> 16);

                int slopeEnd = (int) (((long) (points[endIndex][1] - points[endIndex + 1][1]) << 32) / (points[endIndex][0] - points[endIndex + 1][0]) >> 16);
                int interceptEnd = points[endIndex][1] - (int) ((long) points[endIndex][0] * slopeEnd >> 16);
                int endYAtRight = interceptEnd + (int) ((long) sideRight * slopeEnd >> 16);

                if (startIndex == endIndex) {
                    canvas2D.drawLine(
                            sideLeft << 3 >> 16,
                            65536 + startYAtLeft << 3 >> 16,
                            sideRight << 3 >> 16,
                            65536 + endYAtRight << 3 >> 16);
                } else {
                    canvas2D.drawLine(
                            sideLeft << 3 >> 16,
                            65536 + startYAtLeft << 3 >> 16,
                            points[startIndex + 1][0] << 3 >> 16,
                            65536 + points[startIndex + 1][1] << 3 >> 16);

                    for (int i = startIndex + 1; i < endIndex; i++) {
                        canvas2D.drawLine(
                                points[i][0] << 3 >> 16,
                                65536 + points[i][1] << 3 >> 16,
                                points[i + 1][0] << 3 >> 16,
                                65536 + points[i + 1][1] << 3 >> 16);
                    }

                    canvas2D.drawLine(
                            points[endIndex][0] << 3 >> 16,
                            65536 + points[endIndex][1] << 3 >> 16,
                            sideRight << 3 >> 16,
                            65536 + endYAtRight << 3 >> 16);
                }
            }
        }
    }

    /**
     * For each visible segment, draws a line between offset copies of its points and a connector
     * from the point to its offset copy, in green. Each offset is the vector toward (offsetX,
     * trackOffsetY + 3276800) divided by a quarter of MathUtil2.distance of that vector. 3276800
     * is 50.0 in 16.16.
     */
    public synchronized void drawTrack(Canvas2D canvas2D, int offsetX, int trackOffsetY) {
        int seg = 0;
        int lastLeftEdge = 0, lastRightEdge = 0;

        // skip points before view
        while (seg < pointCount - 1 && points[seg][0] <= viewLeft) {
            seg++;
        }
        if (seg > 0) {
            seg--;
        }

        int dx1 = offsetX - points[seg][0];
        int dy1 = trackOffsetY + 3276800 - points[seg][1];
        int dist1 = MathUtil2.distance(dx1, dy1);
        dist1 >>= 1;
        dist1 >>= 1;

        int offX1 = (int) (((long) dx1 << 32) / dist1 >> 16);
        int offY1 = (int) (((long) dy1 << 32) / dist1 >> 16);

        canvas2D.setColor(0, 170, 0);

        while (seg < pointCount - 1) {
            // The previous point's offset is carried over, so each point's offset is computed
            // once.
            int offX0 = offX1;
            int offY0 = offY1;

            int dx2 = offsetX - points[seg + 1][0];
            int dy2 = trackOffsetY + 3276800 - points[seg + 1][1];
            int dist2 = MathUtil2.distance(dx2, dy2);
            dist2 >>= 1;
            dist2 >>= 1;

            offX1 = (int) (((long) dx2 << 32) / dist2 >> 16);
            offY1 = (int) (((long) dy2 << 32) / dist2 >> 16);

            canvas2D.drawLine(
                    points[seg][0] + offX0 << 3 >> 16,
                    points[seg][1] + offY0 << 3 >> 16,
                    points[seg + 1][0] + offX1 << 3 >> 16,
                    points[seg + 1][1] + offY1 << 3 >> 16);

            canvas2D.drawLine(
                    points[seg][0] << 3 >> 16,
                    points[seg][1] << 3 >> 16,
                    points[seg][0] + offX0 << 3 >> 16,
                    points[seg][1] + offY0 << 3 >> 16);

            // Records the first segment index that passes sideLeft and the first that passes
            // sideRight. Because 0 means "not found yet", detection starts at seg 2.
            if (seg > 1) {
                if (points[seg][0] > sideLeft && lastLeftEdge == 0) {
                    lastLeftEdge = seg - 1;
                }
                if (points[seg][0] > sideRight && lastRightEdge == 0) {
                    lastRightEdge = seg - 1;
                }
            }

            if (firstMarker == seg) {
                canvas2D.moveTo(
                        points[firstMarker][0] + offX0 << 3 >> 16,
                        points[firstMarker][1] + offY0 << 3 >> 16);
                canvas2D.setColor(0, 170, 0);
            }
            if (secondMarker == seg) {
                canvas2D.lineTo(
                        points[secondMarker][0] + offX0 << 3 >> 16,
                        points[secondMarker][1] + offY0 << 3 >> 16);
                canvas2D.setColor(0, 170, 0);
            }

            // The segment that starts past viewRight is still drawn before the loop stops, so the
            // right edge of the view is covered.
            if (points[seg][0] > viewRight) {
                break;
            }

            seg++;
        }

        // Draws the connector at the last point of the list with the most recently computed
        // offset.
        canvas2D.drawLine(
                points[pointCount - 1][0] << 3 >> 16,
                points[pointCount - 1][1] << 3 >> 16,
                points[pointCount - 1][0] + offX1 << 3 >> 16,
                points[pointCount - 1][1] + offY1 << 3 >> 16);

        if (Track2.shadowsEnabled) {
            drawSide(canvas2D, lastLeftEdge, lastRightEdge);
        }
    }


    /**
     * Walks the same visible range as drawTrack but draws only the plain polyline, without offsets
     * or side shading, and uses a brighter green after the marker calls.
     */
    public synchronized void drawOutline(Canvas2D canvas2D) {
        int seg = 0;

        // Skip points before visible range
        while (seg < pointCount - 1 && points[seg][0] <= viewLeft) {
            seg++;
        }
        if (seg > 0) {
            seg--;
        }

        while (seg < pointCount - 1) {
            canvas2D.drawLine(
                    points[seg][0] << 3 >> 16,
                    points[seg][1] << 3 >> 16,
                    points[seg + 1][0] << 3 >> 16,
                    points[seg + 1][1] << 3 >> 16);

            if (firstMarker == seg) {
                canvas2D.moveTo(
                        points[firstMarker][0] << 3 >> 16,
                        points[firstMarker][1] << 3 >> 16);
                canvas2D.setColor(0, 255, 0);
            }

            if (secondMarker == seg) {
                canvas2D.lineTo(
                        points[secondMarker][0] << 3 >> 16,
                        points[secondMarker][1] << 3 >> 16);
                canvas2D.setColor(0, 255, 0);
            }

            if (points[seg][0] > viewRight) {
                break;
            }

            seg++;
        }
    }

    public void addPointScaled(int xScaled, int yScaled) {
        int x = (xScaled << 16) >> 3;
        int y = (yScaled << 16) >> 3;
        addPoint(x, y);
    }

    /**
     * Grows the array to 100 rows at first, then by 30 rows each time it fills: 100, 130, 160. A
     * point whose x is not above the last point's x is dropped. This keeps x strictly increasing,
     * which the slope divisions in drawSide and the visible-range walks rely on.
     */
    public void addPoint(int x, int y) {
        if (points == null || points.length <= pointCount) {
            int newSize = 100;
            if (points != null) {
                newSize = (newSize < points.length + 30) ? points.length + 30 : newSize;
            }
            int[][] newArray = new int[newSize][2];
            if (points != null) {
                System.arraycopy(points, 0, newArray, 0, points.length);
            }
            points = newArray;
        }

        if (pointCount == 0 || points[pointCount - 1][0] < x) {
            points[pointCount][0] = x;
            points[pointCount][1] = y;
            pointCount++;
        }
    }

    /**
     * Format: a version byte (50 adds 20 skipped bytes), the four bounds, a short point count, and
     * the first point as two ints. Each later point is a byte pair of deltas, or the marker -1
     * followed by two ints that replace the running position. Example: base (10, 20) followed by
     * the bytes 3 and -2 gives (13, 18). Because -1 is the marker, a byte delta x of -1 cannot be
     * written.
     */
    public synchronized void load(DataInputStream dis) throws IOException {
        reset();

        byte profileVersion = dis.readByte();
        if (profileVersion == 50) {
            byte[] reserved = new byte[20];
            dis.readFully(reserved); // skip 20 bytes
        }

        secondMarker = 0;
        firstMarker = 0;

        // Bounds are read as internal values directly, unlike setBounds, which scales its
        // arguments.
        startX = dis.readInt();
        startY = dis.readInt();
        endX = dis.readInt();
        endY = dis.readInt();

        short pointCountLoaded = dis.readShort();

        int baseX = dis.readInt();
        int baseY = dis.readInt();

        int currentX = baseX;
        int currentY = baseY;

        addPointScaled(currentX, currentY);

        for (int i = 1; i < pointCountLoaded; i++) {
            byte deltaMarker = dis.readByte();
            int dx, dy;
            if (deltaMarker == -1) {
                currentY = 0;
                currentX = 0;
                dx = dis.readInt();
                dy = dis.readInt();
            } else {
                dx = deltaMarker;
                dy = dis.readByte();
            }
            currentX += dx;
            currentY += dy;
            // Points pass through addPoint, so any point without increasing x is dropped and
            // pointCount can end below the count in the file.
            addPointScaled(currentX, currentY);
        }

    }


    public static InputStream openResource(String fileName) {
        return MultiME.getResourceAsStream(new Object().getClass(), new StringBuffer().append("/").append(fileName).toString(), "dw");
    }
    /**
     * Repeats the load report. The class has no static fields, so the cleaning routine below has
     * nothing to reset.
     */
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("dw");

    }

    public static void staticSuperCleaningRoutine(){

    }

}
