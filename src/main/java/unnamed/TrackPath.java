/*
 * Holds a polyline whose x coordinates strictly increase, plus a position and a rotation. All of
 * them are stored as the integer value times 8192 (shifted left 16, then right 3) and converted
 * back by the getters. Points arrive through addPoint, addPointScaled or load, which decodes a
 * header and delta-coded points; setClipRange limits which points the draw methods walk. drawPath
 * draws the plain line with start and end markers. drawTrack draws an outline pushed toward a view
 * point and, when Settings.drawShadow is set, a shaded section through drawRange. load and both
 * draw methods are synchronized on the instance, so no draw runs during a load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class TrackPath {
   private int clipStart;
   private int clipEnd;
   private int offsetX;
   private int offsetY;
   /**
    * Reference y that drawRange compares the points against; only setView sets it.
    */
   private int horizon;
   public int endIndex;
   public int startIndex;
   public int segmentIndex;
   /**
    * Number of used rows in points; the array may hold more.
    */
   public int pointCount;
   public int posX;
   public int posY;
   public int posZ;
   /**
    * Each row is {x, y} in stored units, and addPoint keeps x strictly increasing.
    */
   public int[][] points;
   public int rotation;
   public String levelName;
   /**
    * Depth value averaged across drawRange calls, so the shadow shade changes gradually between
    * frames.
    */
   private int smoothedSpeed;

   public TrackPath() {
      clipStart = 0;
      clipEnd = 0;
      offsetX = 0;
      offsetY = 0;
      horizon = 0;
      startIndex = 0;
      endIndex = 0;
      points = null;
      levelName = "levelname";
      smoothedSpeed = 0;
      reset();
   }

   /**
    * Leaves posZ at 13107200, which getPosZ reads back as 1600; the point array is kept, and
    * setting pointCount to 0 empties it.
    */
   public void reset() {
      posX = posY = 0;
      posZ = 13107200;
      pointCount = 0;
      segmentIndex = 0;
   }

   // Values are kept in 16.16 fixed point divided by 8
   public void setPosition(int x, int y, int z, int angle) {
      // Example: x = 10 is stored as 81920, and getPosX returns 10; inputs must lie in
      // -32768..32767, because larger values overflow the left shift.
      posX = x << 16 >> 3;
      posY = y << 16 >> 3;
      posZ = z << 16 >> 3;
      rotation = angle << 16 >> 3;
   }

   public int getPosX() {
      return posX << 3 >> 16;
   }

   public int getPosY() {
      return posY << 3 >> 16;
   }

   public int getPosZ() {
      return posZ << 3 >> 16;
   }

   public int getRotation() {
      return rotation << 3 >> 16;
   }

   public int getPointX(int index) {
      return points[index][0] << 3 >> 16;
   }

   public int getPointY(int index) {
      return points[index][1] << 3 >> 16;
   }

   /**
    * Returns how far x lies from the start point toward the end point as a 16.16 fraction, where
    * 65536 is the whole span. Example: start 0, end 8192 and x 2048 give 16384, a quarter. A span
    * under 3 units or an x past the end returns 65536, and an x before the start gives a negative
    * result.
    */
   public int computeSegmentFraction(int x) {
      int distance = x - points[startIndex][0];

      int span = points[endIndex][0] - points[startIndex][0];

      if ((span < 0 ? -span : span) >= 3 && distance <= span) {
         return (int)((long)distance * 4294967296L / (long)span >> 16);
      }
      return 65536;
   }

   /**
    * The draw methods begin at the last point at or before clipStart and stop after the first
    * point beyond clipEnd.
    */
   public void setClipRange(int start, int end) {
      clipStart = start << 16 >> 3;
      clipEnd = end << 16 >> 3;
   }

   /**
    * Unlike setView, this halves the inputs and stores them without unit conversion.
    */
   public void setOffset(int x1, int x2) {
      offsetX = x1 >> 1;
      this.offsetY = x2 >> 1;
   }

   public void setView(int x1, int x2, int horizon) {
      offsetX = x1;
      offsetY = x2;
      this.horizon = horizon;
   }

   /**
    * Draws the part of the line between x = offsetX and x = offsetY, shifted by 65536 in y (8
    * after conversion). Its gray depends on how far horizon exceeds the average y of points from
    * and to + 1, so to + 1 must be a stored point.
    */
   public void drawRange(Painter painter, int from, int to) {
      if (to <= pointCount - 1) {
         int height = horizon - (points[from][1] + points[to + 1][1] >> 1);
         height = height < 0 ? 0 : height;
         if (horizon <= points[from][1] || horizon <= points[to + 1][1]) {
            // If horizon is at or below either point's y, the depth is capped at 327680.
            height = height < 327680 ? height : 327680;
         }

         // Smoothing: three quarters of the previous value plus a quarter of the new one. Example:
         // a previous value of 0 and a new value of 65536 give 16384.
         height = (int)((long)smoothedSpeed * 49152L >> 16) + (int)((long)height * 16384L >> 16);
         smoothedSpeed = height;
         if (smoothedSpeed <= 557056) {
            // The shade is smoothedSpeed times 25, over 65536, which ranges 0..212 within the
            // drawing limit; example: 262144 gives 100.
            int shade = (int)((long)smoothedSpeed * 1638400L >> 16) >> 16;
            painter.setColor(shade, shade, shade);
            int dx = points[from][0] - points[from + 1][0];
            // Slope of the segment in 16.16; dx is never zero because x strictly increases. startY
            // is that segment's y at x = offsetX, and endY is found the same way at offsetY.
            int slope = (int)((long)(points[from][1] - points[from + 1][1]) * 4294967296L / (long)dx >> 16);
            int intercept = points[from][1] - (int)((long)points[from][0] * (long)slope >> 16);
            int startY = (int)((long)offsetX * (long)slope >> 16) + intercept;
            dx = points[to][0] - points[to + 1][0];
            slope = (int)((long)(points[to][1] - points[to + 1][1]) * 4294967296L / (long)dx >> 16);
            intercept = points[to][1] - (int)((long)points[to][0] * (long)slope >> 16);
            int endY = (int)((long)offsetY * (long)slope >> 16) + intercept;
            // When both ends fall in one segment, a single line is drawn. Otherwise the first and
            // last segments are cut at offsetX and offsetY, and the segments between them are
            // drawn whole.
            if (from == to) {
               painter.drawLine(offsetX << 3 >> 16, startY + 65536 << 3 >> 16, offsetY << 3 >> 16, endY + 65536 << 3 >> 16);
            } else {
               painter.drawLine(offsetX << 3 >> 16, startY + 65536 << 3 >> 16, points[from + 1][0] << 3 >> 16, points[from + 1][1] + 65536 << 3 >> 16);

               int i;
               for(i = from + 1; i < to; ++i) {
                  painter.drawLine(points[i][0] << 3 >> 16, points[i][1] + 65536 << 3 >> 16, points[i + 1][0] << 3 >> 16, points[i + 1][1] + 65536 << 3 >> 16);
               }

               painter.drawLine(points[to][0] << 3 >> 16, points[to][1] + 65536 << 3 >> 16, offsetY << 3 >> 16, endY + 65536 << 3 >> 16);
            }
         }
      }

   }

   /**
    * For each point from the clip start, divides the vector toward (viewX, viewY + 3276800) by a
    * quarter of Geometry.distance, giving length 262144 when that call returns the vector's
    * length. Each step draws a line joining the pushed-out points and a spoke from the point to
    * its pushed-out copy. It also records the segments holding offsetX and offsetY for drawRange.
    */
   synchronized public void drawTrack(Painter painter, int viewX, int viewY) {
      int rangeStart = 0;
      int rangeEnd = 0;

      int index;
      for(index = 0; index < pointCount - 1 && points[index][0] <= clipStart; ++index) {
         ;
      }

      // Backs up one so drawing starts at the last point at or before clipStart.
      if (index > 0) {
         --index;
      }

      int dx = viewX - points[index][0];
      int dy = viewY + 3276800 - points[index][1];
      int length = Geometry.distance(dx, dy);
      int normalX = (int)((long)dx * 4294967296L / (long)(length >> 1 >> 1) >> 16);
      int normalY = (int)((long)dy * 4294967296L / (long)(length >> 1 >> 1) >> 16);
      painter.setColor(0, 170, 0);

      for(; index < pointCount - 1; ++index) {
         int prevNormalX = normalX;
         int prevNormalY = normalY;
         int nextDx = viewX - points[index + 1][0];
         int nextDy = viewY + 3276800 - points[index + 1][1];
         int nextLength = Geometry.distance(nextDx, nextDy);
         normalX = (int)((long)nextDx * 4294967296L / (long)(nextLength >> 1 >> 1) >> 16);
         normalY = (int)((long)nextDy * 4294967296L / (long)(nextLength >> 1 >> 1) >> 16);
         painter.drawLine(points[index][0] + prevNormalX << 3 >> 16, points[index][1] + prevNormalY << 3 >> 16, points[index + 1][0] + normalX << 3 >> 16, points[index + 1][1] + normalY << 3 >> 16);
         painter.drawLine(points[index][0] << 3 >> 16, points[index][1] << 3 >> 16, points[index][0] + prevNormalX << 3 >> 16, points[index][1] + prevNormalY << 3 >> 16);
         // Zero doubles as "not found yet", and only points after index 1 are checked, so the
         // first match sets each bound once.
         if (index > 1) {
            if (points[index][0] > offsetX && rangeStart == 0) {
               rangeStart = index - 1;
            }

            if (points[index][0] > offsetY && rangeEnd == 0) {
               rangeEnd = index - 1;
            }
         }

         if (startIndex == index) {
            painter.drawStartMarker(points[startIndex][0] + prevNormalX << 3 >> 16, points[startIndex][1] + prevNormalY << 3 >> 16);
            // The outline green is restored after each marker.
            painter.setColor(0, 170, 0);
         }

         if (endIndex == index) {
            painter.drawEndMarker(points[endIndex][0] + prevNormalX << 3 >> 16, points[endIndex][1] + prevNormalY << 3 >> 16);
            painter.setColor(0, 170, 0);
         }

         // Stops after the first point beyond clipEnd.
         if (points[index][0] > clipEnd) {
            break;
         }
      }

      // Spoke at the last stored point, using normalX and normalY as the loop left them.
      painter.drawLine(points[pointCount - 1][0] << 3 >> 16, points[pointCount - 1][1] << 3 >> 16, points[pointCount - 1][0] + normalX << 3 >> 16, points[pointCount - 1][1] + normalY << 3 >> 16);
      if (Settings.drawShadow) {
         drawRange(painter, rangeStart, rangeEnd);
      }

   }

   /**
    * Draws the plain polyline from the clip start to just past clipEnd, with markers at startIndex
    * and endIndex. After a marker the color becomes 0,255,0; segments before the first marker use
    * the painter's current color.
    */
   synchronized public void drawPath(Painter painter) {
      int index;
      for(index = 0; index < pointCount - 1 && points[index][0] <= clipStart; ++index) {
         ;
      }

      if (index > 0) {
         --index;
      }

      while(index < pointCount - 1) {
         painter.drawLine(points[index][0] << 3 >> 16, points[index][1] << 3 >> 16, points[index + 1][0] << 3 >> 16, points[index + 1][1] << 3 >> 16);
         if (startIndex == index) {
            painter.drawStartMarker(points[startIndex][0] << 3 >> 16, points[startIndex][1] << 3 >> 16);
            painter.setColor(0, 255, 0);
         }

         if (endIndex == index) {
            painter.drawEndMarker(points[endIndex][0] << 3 >> 16, points[endIndex][1] << 3 >> 16);
            painter.setColor(0, 255, 0);
         }

         if (points[index][0] > clipEnd) {
            return;
         }

         ++index;
      }

   }

   public void addPointScaled(int x, int y) {
      addPoint(x << 16 >> 3, y << 16 >> 3);
   }

   /**
    * When full, grows the array to the larger of 100 and the old length plus 30 (example: 100 rows
    * become 130), copying the row arrays across. A point whose x is not greater than the last x is
    * dropped without error.
    */
   public void addPoint(int x, int y) {
      int capacity;
      if (points == null || points.length <= pointCount) {
         capacity = 100;
         if (points != null) {
            capacity = capacity < points.length + 30 ? points.length + 30 : capacity;
         }

         int[][] grown = new int[capacity][2];
         if (points != null) {
            System.arraycopy(points, 0, grown, 0, points.length);
         }

         points = grown;
      }

      // Only points that move forward along x are accepted
      if (pointCount == 0 || points[pointCount - 1][0] < x) {
         points[pointCount][0] = x;
         points[pointCount][1] = y;
         ++pointCount;
      }

   }

   /**
    * Reads one byte and, if it is 50, skips 20 more. It then reads position and rotation as raw
    * stored-unit ints, a point count, and an absolute first point in plain units. Each further
    * point is either -1 followed by two absolute ints, or two signed bytes added to the previous
    * point; example: (100, 50) followed by bytes 3 and -2 gives (103, 48). Dropped points leave
    * pointCount below the count read, and a count of 1 or less yields one point.
    */
   synchronized public void load(DataInputStream stream) throws IOException {
      reset();
      if (stream.readByte() == 50) {
         stream.readFully(new byte[20]);
      }

      startIndex = endIndex = 0;
      posX = stream.readInt();
      posY = stream.readInt();
      posZ = stream.readInt();
      rotation = stream.readInt();
      short count = stream.readShort();
      int x = stream.readInt();
      int y = stream.readInt();
      addPointScaled(x, y);

      for(int i = 1; i < count; ++i) {
         byte step;
         int stepX;
         int stepY;
         // -1 introduces an absolute point; other values are byte-sized relative steps
         if ((step = stream.readByte()) == -1) {
            y = x = 0;
            stepX = stream.readInt();
            stepY = stream.readInt();
         } else {
            stepX = step;
            stepY = stream.readByte();
         }
         x += stepX;
         y += stepY;
         addPointScaled(x, y);
      }

   }

   /**
    * Opens "/" + name through MultiME.getResourceAsStream, passing the class of a new Object and
    * the key "cw".
    */
   public static InputStream openResource(String name) {
      return MultiME.getResourceAsStream(new Object().getClass(), "/" + name, "cw");
   }

   static {
      MultiME.classLoaded("cw");
   }

   /**
    * Repeats the static initializer's MultiME.classLoaded("cw") call.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cw");
   }

   public static void staticSuperCleaningRoutine() {

   }
}
