/*
 * Loads levels from the levels.mrg resource and answers collision queries against the current
 * level's path. At construction a name and byte-offset table is read for three packs, and the
 * first level is loaded. setLevel then derives one unit normal per point and the start and end
 * indices. World coordinates are twice the path coordinates, so most methods shift by one bit in
 * one direction or the other. updateSearchRange keeps a static window of point indices between
 * calls, and computeCollision tests only the segments inside that window, so the window must be
 * updated before each collision query.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class LevelManager {

   public static int sharedCounter;
   public static final int STATE_PLAYING = 1;
   public static final int STATE_PAUSED = 2;
   public static int lastIndex;
   public static final int STATE_READY = 1;
   public static boolean offsetCoords;
   public static boolean shadowsEnabled;
   /**
    * One 16.16 unit normal per point, for the segment from that point to the next; rows are reused
    * across levels while capacity allows.
    */
   private int[][] normals;
   public PathData levelData;
   /**
    * Squared contact radii per size index, in 16.16 path units; farRadius is always the smaller of
    * the two and marks a direct hit.
    */
   private int[] nearRadius;
   private int[] farRadius;
   public int currentPack;
   public int currentLevel;
   public String[][] levelNames;
   /**
    * Byte offset of each level's data from the start of levels.mrg, indexed [pack][level].
    */
   private static int[][] levelIds;
   public int worldWidth;
   public int worldHeight;
   public int maxX;
   private int normalCapacity;
   /**
    * Static window of point indices scanned by computeCollision; kept between calls so
    * updateSearchRange can move it incrementally, and shared by all instances.
    */
   private static int searchStart;
   private static int searchEnd;
   private static int currentMinX;
   private static int currentMaxX;
   /**
    * Contact normal (or sum of grazing normals) written by computeCollision when it reports
    * contact.
    */
   public int hitX;
   public int hitY;


   static {
      MultiME.classLoaded("bm");
      offsetCoords = true;
      shadowsEnabled = true;
      levelIds = new int[3][];
      searchStart = 0;
      searchEnd = 0;
      currentMinX = 0;
      currentMaxX = 0;
   }

   public LevelManager() {
      this.normals = null;
      this.levelData = null;
      this.nearRadius = new int[3];
      this.farRadius = new int[3];
      this.currentPack = 0;
      // Starting at -1 lets reloadCurrent, which advances by one, open level 0 of pack 0.
      this.currentLevel = -1;
      this.levelNames = new String[3][];
      this.normalCapacity = 0;

      for(int i = 0; i < 3; ++i) {
         // Halves threshold±19660 and squares it in 16.16; for a threshold of 65536 this gives
         // near = 42598²>>16 = 27688 and far = 22938²>>16 = 8028.
         this.nearRadius[i] = (int)((long)(FixedMath.thresholds[i] + 19660 >> 1) * (long)(FixedMath.thresholds[i] + 19660 >> 1) >> 16);
         this.farRadius[i] = (int)((long)(FixedMath.thresholds[i] - 19660 >> 1) * (long)(FixedMath.thresholds[i] - 19660 >> 1) >> 16);
      }

      // A failed read is ignored, so packs not yet read keep null name arrays.
      try {
         this.loadLevelList();
      } catch (IOException e) {
         ;
      }

      this.reloadCurrent();
   }

   public InputStream getResource(String name) {
      InputStream stream;
      // A missing leading slash is added, so "levels.mrg" and "/levels.mrg" open the same
      // resource.
      if(name.charAt(0) == '/') {
         stream = MultiME.getResourceAsStream(this.getClass(), name, "bm");
      } else {
         stream = MultiME.getResourceAsStream(this.getClass(), (new StringBuffer()).append("/").append(name).toString(), "bm");
      }

      return stream;
   }

   private void loadLevelList() throws IOException {
      // Layout per pack: an int level count, then per level an int offset and a zero-terminated
      // name of up to 40 bytes.
      DataInputStream input = new DataInputStream(this.getResource("levels.mrg"));
      byte[] nameBuffer = new byte[40];
      int[] counts = new int[3];

      for(int pack = 0; pack < 3; ++pack) {
         int count = input.readInt();
         counts[pack] = count;
         levelIds[pack] = new int[counts[pack]];
         this.levelNames[pack] = new String[counts[pack]];

         for(int level = 0; level < counts[pack]; ++level) {
            int offset = input.readInt();
            levelIds[pack][level] = offset;

            // names are zero-terminated, underscores stand for spaces
            for(int i = 0; i < 40; ++i) {
               // Reading stops at the terminator, so the next readInt starts right after it.
               nameBuffer[i] = input.readByte();
               if(nameBuffer[i] == 0) {
                  this.levelNames[pack][level] = (new String(nameBuffer, 0, i)).replace('_', ' ');
                  break;
               }
            }
         }
      }
      input.close();
   }

   public String getLevelName(int pack, int level) {
      String name;
      // Only upper bounds are checked; out-of-range indices give "---".
      if(pack < this.levelNames.length && level < this.levelNames[pack].length) {
         name = this.levelNames[pack][level];
      } else {
         name = "---";
      }

      return name;
   }

   public void reloadCurrent() {
      int level = this.currentLevel;
      int pack = this.currentPack;
      // Advances to the next level of the current pack; selectLevel wraps past the end.
      int nextLevel = level + 1;
      this.selectLevel(pack, nextLevel);
   }

   public int selectLevel(int pack, int level) {
      this.currentPack = pack;
      this.currentLevel = level;
      // A level past the end of the pack wraps to 0; the pack itself is not range-checked.
      if(this.currentLevel >= this.levelNames[this.currentPack].length) {
         this.currentLevel = 0;
      }

      // loadLevel takes 1-based numbers and subtracts one to index levelIds.
      int packNumber = this.currentPack + 1;
      int levelNumber = this.currentLevel + 1;
      this.loadLevel(packNumber, levelNumber);
      return this.currentLevel;
   }

   private void loadLevel(int packNumber, int levelNumber) {
      DataInputStream input = new DataInputStream(this.getResource("/levels.mrg"));

      try {
         // skipBytes may skip fewer bytes than asked, so it loops until the whole offset is
         // consumed.
         for(int remaining = levelIds[packNumber - 1][levelNumber - 1]; remaining > 0; remaining -= input.skipBytes(remaining)) {
            ;
         }

         // One PathData is reused for every load.
         if(this.levelData == null) {
            this.levelData = new PathData();
         }

         this.levelData.load(input);
         input.close();
         this.setLevel(this.levelData);
      } catch (IOException e) {
         // Read errors are ignored and the previous setLevel results stay in place.
         ;
      }
   }

   public void updateWorldSize(int value) {
      // The argument is not used; width and height are the path's left and top doubled into world
      // units.
      this.worldWidth = this.levelData.left << 1;
      this.worldHeight = this.levelData.top << 1;
   }

   public int getStartX() {
      // World x of the point at endIndex.
      return this.levelData.points[this.levelData.endIndex][0] << 1;
   }

   public int getCheckpointX() {
      return this.levelData.points[this.levelData.startIndex][0] << 1;
   }

   public int getWorldWidth() {
      return this.levelData.left << 1;
   }

   public int getWorldHeight() {
      return this.levelData.top << 1;
   }

   public int getHeightAt(int x) {
      // World x is halved into path units before the lookup.
      return this.levelData.segmentFraction(x >> 1);
   }

   public void setLevel(PathData data) {
      // Starting at the minimum lets the first interior point set maxX.
      this.maxX = Integer.MIN_VALUE;
      this.levelData = data;
      int pointCount = this.levelData.pointCount;
      // The array grows only when a level has more points, to at least 100 rows; dropping the old
      // reference before System.gc lets it be collected before the new allocation.
      if(this.normals == null || this.normalCapacity < pointCount) {
         this.normals = null;
         System.gc();
         this.normalCapacity = pointCount < 100?100:pointCount;
         this.normals = new int[this.normalCapacity][2];
      }

      searchStart = 0;
      searchEnd = 0;
      currentMinX = data.points[searchStart][0];
      currentMaxX = data.points[searchEnd][0];

      for(int i = 0; i < pointCount; ++i) {
         // The modulo makes the last point's segment wrap back to point 0.
         int dx = data.points[(i + 1) % pointCount][0] - data.points[i][0];
         int dy = data.points[(i + 1) % pointCount][1] - data.points[i][1];
         // maxX ignores the first and last points.
         if(i != 0 && i != pointCount - 1) {
            this.maxX = this.maxX < data.points[i][0]?data.points[i][0]:this.maxX;
         }

         // unit normal of the segment in 16.16 fixed point
         int normalX = -dy;
         int normalY = dx;
         int length = FixedMath.length(normalX, normalY);
         // (n<<32)/length>>16 equals n*65536/length, so a segment of dx=65536, dy=0 with a length
         // of 65536 yields the normal (0, 65536).
         this.normals[i][0] = (int)(((long)normalX << 32) / (long)length >> 16);
         this.normals[i][1] = (int)(((long)normalY << 32) / (long)length >> 16);
         // Set only while still 0: startIndex becomes the index after the first point right of
         // left, endIndex the first point right of right.
         if(this.levelData.startIndex == 0 && data.points[i][0] > this.levelData.left) {
            this.levelData.startIndex = i + 1;
         }

         if(this.levelData.endIndex == 0 && data.points[i][0] > this.levelData.right) {
            this.levelData.endIndex = i;
         }
      }

      // Window reset so the next updateSearchRange scans from index 0.
      searchStart = 0;
      searchEnd = 0;
      currentMinX = 0;
      currentMaxX = 0;
   }

   public void moveObject(int x, int y) {
      this.levelData.setView(x, y);
   }

   public void renderAt(GameDisplay display, int x, int y) {
      if(display != null) {
         display.setColor(0, 170, 0);
         int halfX = x >> 1;
         int halfY = y >> 1;
         this.levelData.drawPath(display, halfX, halfY);
      }

   }

   public void render(GameDisplay display) {
      display.setColor(0, 255, 0);
      this.levelData.drawAll(display);
   }

   public void updateSearchRange(int startX, int endX, int threshold) {
      // 98304 is 1.5 in 16.16, insetting the range by that much on each side before halving into
      // path units.
      this.levelData.setMarkAndThreshold(startX + 98304 >> 1, endX - 98304 >> 1, threshold >> 1);
      int endHalf = endX >> 1;
      int startHalf = startX >> 1;
      // Clamps the remembered window to the current level, which may have fewer points.
      searchEnd = searchEnd < this.levelData.pointCount - 1?searchEnd:this.levelData.pointCount - 1;
      searchStart = searchStart < 0?0:searchStart;
      // Only one side moves per call: grow right if the end passed the cached maximum, else grow
      // left if the start fell below the cached minimum, else shrink both sides.
      if(endHalf > currentMaxX) {
         while(searchEnd < this.levelData.pointCount - 1 && endHalf > this.levelData.points[++searchEnd][0]) {
            ;
         }
      } else if(startHalf < currentMinX) {
         while(searchStart > 0 && startHalf < this.levelData.points[--searchStart][0]) {
            ;
         }
      } else {
         // Moves the start past startHalf, then back one so the segment containing startHalf stays
         // in the window.
         while(searchStart < this.levelData.pointCount - 1 && startHalf > this.levelData.points[++searchStart][0]) {
            ;
         }

         if(searchStart > 0) {
            --searchStart;
         }

         while(searchEnd > 0 && endHalf < this.levelData.points[--searchEnd][0]) {
            ;
         }

         // One past the last point left of endHalf, for the same reason, clamped to the last
         // index.
         searchEnd = searchEnd + 1 < this.levelData.pointCount - 1?searchEnd + 1:this.levelData.pointCount - 1;
      }

      // Cached bounds are what the next call compares against.
      currentMinX = this.levelData.points[searchStart][0];
      currentMaxX = this.levelData.points[searchEnd][0];
   }

   // 0: direct hit, 1: grazing contact, 2: no contact; the contact normal goes to hitX/hitY
   public int computeCollision(MenuEntry entry, int sizeIndex) {
      // Tests the entry against each segment from searchStart to searchEnd-1 only if its velocity
      // (entry.delay, entry.speed) points into that segment's normal. It returns 0 at once for a
      // direct hit, returns 1 when only grazing contacts remain and their summed normal still
      // faces the motion, and returns 2 otherwise.
      int contacts = 0;
      int result = 2;
      int x = entry.x >> 1;
      int y = entry.y >> 1;
      // Moves the probe up by 1.0 in path units.
      if(offsetCoords) {
         y -= 65536;
      }

      int sumX = 0;
      int sumY = 0;

      for(int index = searchStart; index < searchEnd; ++index) {
         int x1 = this.levelData.points[index][0];
         int y1 = this.levelData.points[index][1];
         int x2 = this.levelData.points[index + 1][0];
         int y2 = this.levelData.points[index + 1][1];

         // Cheap reject when the segment's x span is farther than nearRadius from the probe.
         if(x - this.nearRadius[sizeIndex] <= x2 && x + this.nearRadius[sizeIndex] >= x1) {
            int dx = x1 - x2;
            int dy = y1 - y2;
            // The segment vector is reversed (x1-x2), hence the -dx and -dy in projection and
            // closestX.
            int lengthSquared = (int)((long)dx * (long)dx >> 16) + (int)((long)dy * (long)dy >> 16);
            int projection = (int)((long)(x - x1) * (long)(-dx) >> 16) + (int)((long)(y - y1) * (long)(-dy) >> 16);
            int t;
            // Degenerate segments skip the division; the ±Integer.MAX_VALUE result clamps to one
            // endpoint.
            if((lengthSquared < 0?-lengthSquared:lengthSquared) >= 3) {
               t = (int)(((long)projection << 32) / (long)lengthSquared >> 16);
            } else {
               t = (projection > 0?1:-1) * (lengthSquared > 0?1:-1) * Integer.MAX_VALUE;
            }

            // t is clamped to 0..65536; e.g. segment (0,0)-(131072,0) and probe x=65536 give
            // projection 131072, lengthSquared 262144, t=32768, closestX=65536.
            if(t < 0) {
               t = 0;
            }

            if(t > 65536) {
               t = 65536;
            }

            // closest point on the segment
            int closestX = x1 + (int)((long)t * (long)(-dx) >> 16);
            int closestY = y1 + (int)((long)t * (long)(-dy) >> 16);
            int offX = x - closestX;
            int offY = y - closestY;
            long distanceSquared;
            int contact;
            // Below farRadius counts as a direct hit (0), between farRadius and nearRadius as
            // grazing (1), beyond as none (2).
            if((distanceSquared = ((long)offX * (long)offX >> 16) + ((long)offY * (long)offY >> 16)) < (long)this.nearRadius[sizeIndex]) {
               if(distanceSquared >= (long)this.farRadius[sizeIndex]) {
                  contact = 1;
               } else {
                  contact = 0;
               }
            } else {
               contact = 2;
            }

            // A negative dot product means moving into the segment; the first direct hit wins and
            // skips the rest.
            if(contact == 0 && (int)((long)this.normals[index][0] * (long)entry.delay >> 16) + (int)((long)this.normals[index][1] * (long)entry.speed >> 16) < 0) {
               this.hitX = this.normals[index][0];
               this.hitY = this.normals[index][1];
               return 0;
            }

            // Grazing normals are summed so corners between segments give a combined normal.
            if(contact == 1 && (int)((long)this.normals[index][0] * (long)entry.delay >> 16) + (int)((long)this.normals[index][1] * (long)entry.speed >> 16) < 0) {
               ++contacts;
               result = 1;
               if(contacts == 1) {
                  sumX = this.normals[index][0];
                  sumY = this.normals[index][1];
               } else {
                  sumX += this.normals[index][0];
                  sumY += this.normals[index][1];
               }
            }
         }
      }

      if(result == 1) {
         // If the summed normal no longer opposes the motion, the result is 2 and hitX/hitY keep
         // their old values.
         if((int)((long)sumX * (long)entry.delay >> 16) + (int)((long)sumY * (long)entry.speed >> 16) >= 0) {
            return 2;
         }

         this.hitX = sumX;
         this.hitY = sumY;
      }

      return result;
   }

   /**
    * Sets the same values as the static initializer.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bm");
      offsetCoords = true;
      shadowsEnabled = true;
      levelIds = new int[3][];
      searchStart = 0;
      searchEnd = 0;
      currentMinX = 0;
      currentMaxX = 0;
   }

   /**
    * After this levelIds is null, so staticClinitSuperClone must run before another LevelManager
    * is built.
    */
   public static void staticSuperCleaningRoutine() {
      offsetCoords = false;
      shadowsEnabled = false;
      levelIds = null;
      searchStart = 0;
      searchEnd = 0;
      currentMinX = 0;
      currentMaxX = 0;
   }
}
