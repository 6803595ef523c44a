/*
 * Loads level geometry from the levels.mrg resource and answers collision queries against it. The
 * constructor reads offsets and names for three worlds into levelTable and levelNames. selectLevel
 * seeks to one level's offset and has LevelData read it, then setLevel precomputes a unit normal
 * per segment. updatePosition must run as the view moves so the static segStart..segEnd window
 * covers nearby points, because resolveCollision tests only that window. Incoming coordinates are
 * halved and returned lengths doubled, so callers work at twice the level data's scale.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class LevelManager3 {
   public static int currentLevel;
   public static final int MODE_FIRST = 1;
   public static final int MODE_SECOND = 2;
   public static int activeSlot;
   public static final int MODE_DEFAULT = 1;
   public static boolean offsetEnabled;
   public static boolean shadowsEnabled;
   /**
    * Per-point unit normal of the segment to the next point, 16.16; reallocated only when a level
    * has more points than normalCapacity.
    */
   private int[][] normals;
   public LevelData level;
   /**
    * Per body size, squared outer and inner contact radii in 16.16, built from FixedMath.radii in
    * the constructor.
    */
   private int[] radiusSq;
   private int[] innerRadiusSq;
   public int worldIndex;
   public int levelIndex;
   public String[][] levelNames;
   /**
    * Per world, byte offset of each level's data in levels.mrg; allocated by the class
    * initializer, filled by loadLevelIndex.
    */
   private static int[][] levelTable;
   public int mapWidth;
   public int mapHeight;
   public int maxX;
   private int normalCapacity;
   /**
    * First and last point of the active window, shared by all instances; segStartX and segEndX
    * cache those points' x.
    */
   private static int segStart;
   private static int segEnd;
   private static int segStartX;
   private static int segEndX;
   public int hitNormalX;
   public int hitNormalY;

   public LevelManager3() {
      super();
      this.normals = null;
      this.level = null;
      this.radiusSq = new int[3];
      this.innerRadiusSq = new int[3];
      this.worldIndex = 0;
      this.levelIndex = -1;
      this.levelNames = new String[3][];
      this.normalCapacity = 0;
      for(int s = 0; s < 3; ++s) {
         // Half of the radius widened or narrowed by 19660, squared with a 16-bit shift to stay in
         // 16.16.
         this.radiusSq[s] = (int)((long)(FixedMath.radii[s] + 19660 >> 1) * (long)(FixedMath.radii[s] + 19660 >> 1) >> 16);
         this.innerRadiusSq[s] = (int)((long)(FixedMath.radii[s] - 19660 >> 1) * (long)(FixedMath.radii[s] - 19660 >> 1) >> 16);
      }

      try {
         this.loadLevelIndex();
      } catch (IOException e) {
      }

      // levelIndex starts at -1, so this loads world 0, level 0.
      this.loadCurrent();
   }

   public InputStream openResource(String name) {
      // A leading slash is added when missing so the lookup is absolute.
      Object stream = name.charAt(0) != '/' ? MultiME.getResourceAsStream(this.getClass(), "/" + name, "ea") : MultiME.getResourceAsStream(this.getClass(), name, "ea");
      return (InputStream)stream;
   }

   // Reads, per world, the level count followed by each level's data offset and zero-terminated name
   private void loadLevelIndex() throws IOException {
      InputStream in = this.openResource("levels.mrg");
      DataInputStream data = new DataInputStream(in);
      // Names are read up to 40 bytes; one with no zero byte in that span leaves its entry null.
      byte[] nameBytes = new byte[40];
      int[] counts = new int[3];

      for(int world = 0; world < 3; ++world) {
         counts[world] = data.readInt();
         levelTable[world] = new int[counts[world]];
         this.levelNames[world] = new String[counts[world]];

         for(int slot = 0; slot < counts[world]; ++slot) {
            int offset = data.readInt();
            levelTable[world][slot] = offset;

            for(int n = 0; n < 40; ++n) {
               nameBytes[n] = data.readByte();
               if (nameBytes[n] == 0) {
                  // Underscores in stored names become spaces.
                  this.levelNames[world][slot] = (new String(nameBytes, 0, n)).replace('_', ' ');
                  break;
               }
            }
         }
      }
      data.close();
   }

   public String getLevelName(int world, int slot) {
      // Indices past the end give "---" instead of throwing.
      return world >= this.levelNames.length || slot >= this.levelNames[world].length ? "---" : this.levelNames[world][slot];
   }

   public void loadCurrent() {
      this.selectLevel(this.worldIndex, this.levelIndex + 1);
   }

   public int selectLevel(int world, int slot) {
      this.worldIndex = world;
      this.levelIndex = slot;
      // A slot past the world's last level wraps to the first, so loadCurrent cycles through a
      // world.
      if (this.levelIndex >= this.levelNames[this.worldIndex].length) {
         this.levelIndex = 0;
      }

      // loadLevelData takes 1-based numbers.
      this.loadLevelData(this.worldIndex + 1, this.levelIndex + 1);
      return this.levelIndex;
   }

   private void loadLevelData(int world, int number) {
      InputStream in = this.openResource("/levels.mrg");
      DataInputStream data = new DataInputStream(in);

      try {
         // skipBytes may skip fewer bytes than asked, so it loops until the level's offset is
         // reached.
         for(int remaining = levelTable[world - 1][number - 1]; remaining > 0; remaining -= data.skipBytes(remaining)) {
         }

         // One LevelData object is reused across levels.
         if (this.level == null) {
            this.level = new LevelData();
         }

         this.level.load(data);
         data.close();
         // An IOException skips setLevel, so the normals stay those of the last level that loaded.
         this.setLevel(this.level);
      } catch (IOException e) {
      }

   }

   public void updateBounds(int unused) {
      this.mapWidth = this.level.width << 1;
      this.mapHeight = this.level.height << 1;
   }

   public int getStartX() {
      return this.level.points[this.level.startIndex][0] << 1;
   }

   public int getFinishX() {
      return this.level.points[this.level.finishIndex][0] << 1;
   }

   public int getWidth() {
      return this.level.width << 1;
   }

   public int getHeight() {
      return this.level.height << 1;
   }

   public int getBoundaryAt(int x) {
      return this.level.boundaryAt(x >> 1);
   }

   public void setLevel(LevelData data) {
      // maxX ends as the largest x among interior points; the first and last point are left out.
      this.maxX = Integer.MIN_VALUE;
      this.level = data;
      int pointCount = this.level.pointCount;
      // Capacity is at least 100 points; the old array is released and System.gc requested before
      // the new one is allocated.
      if (this.normals == null || this.normalCapacity < pointCount) {
         this.normals = null;
         System.gc();
         this.normalCapacity = pointCount < 100 ? 100 : pointCount;
         this.normals = new int[this.normalCapacity][2];
      }

      segStart = segEnd = 0;
      segStartX = this.level.points[segStart][0];
      segEndX = this.level.points[segEnd][0];

      for(int p = 0; p < pointCount; ++p) {
         // Segment p joins point p to point p+1, the last one wrapping to point 0.
         int dx = this.level.points[(p + 1) % pointCount][0] - this.level.points[p][0];
         int dy = this.level.points[(p + 1) % pointCount][1] - this.level.points[p][1];
         if (p != 0 && p != pointCount - 1) {
            this.maxX = this.maxX < this.level.points[p][0] ? this.level.points[p][0] : this.maxX;
         }

         // Unit normal of the segment in 16.16 fixed point
         int nx = -dy;
         int ny = dx;
         int length = FixedMath.length(nx, ny);
         // Shifting by 32 before dividing by a 16.16 length keeps the result 16.16; e.g. nx 0, ny
         // 3.0 with length 3.0 gives (0, 65536).
         this.normals[p][0] = (int)(((long)nx << 32) / (long)length >> 16);
         this.normals[p][1] = (int)(((long)ny << 32) / (long)length >> 16);
         // If finishIndex is still 0, it becomes the point after the first one past the level
         // width; startIndex likewise becomes the first point past startX.
         if (this.level.finishIndex == 0 && this.level.points[p][0] > this.level.width) {
            this.level.finishIndex = p + 1;
         }

         if (this.level.startIndex == 0 && this.level.points[p][0] > this.level.startX) {
            this.level.startIndex = p;
         }
      }

      // Resetting the window makes the next updatePosition search from the first point.
      segStart = segEnd = 0;
      segStartX = segEndX = 0;
   }

   public void moveTo(int x, int y) {
      this.level.moveTo(x, y);
   }

   public void drawAt(Renderer renderer, int x, int y) {
      if (renderer != null) {
         renderer.setColor(0, 170, 0);
         this.level.draw(renderer, x >> 1, y >> 1);
      }

   }

   public void draw(Renderer renderer) {
      renderer.setColor(0, 255, 0);
      this.level.draw(renderer);
   }

   // Keeps segStart..segEnd covering the points between left and right
   public void updatePosition(int left, int right, int scale) {
      this.level.updateView(left + 98304 >> 1, right - 98304 >> 1, scale >> 1);
      // Bounds are halved to level scale to compare with point x.
      int rightX = right >> 1;
      int leftX = left >> 1;
      segEnd = segEnd < this.level.pointCount - 1 ? segEnd : this.level.pointCount - 1;
      segStart = segStart < 0 ? 0 : segStart;
      // Only one case runs per call: extend right, extend left, or else pull both ends inward. The
      // loops have empty bodies; the pre-increment in each condition walks to the first point at
      // or beyond the bound.
      if (rightX > segEndX) {
         while(segEnd < this.level.pointCount - 1 && rightX > this.level.points[++segEnd][0]) {
         }
      } else if (leftX < segStartX) {
         while(segStart > 0 && leftX < this.level.points[--segStart][0]) {
         }
      } else {
         // segStart moves to the first point past leftX, then back one so the segment crossing
         // leftX stays in the window.
         while(segStart < this.level.pointCount - 1 && leftX > this.level.points[++segStart][0]) {
         }

         if (segStart > 0) {
            --segStart;
         }

         // segEnd moves left to the last point at or before rightX, then forward one for the same
         // reason, clamped to the last point.
         while(segEnd > 0 && rightX < this.level.points[--segEnd][0]) {
         }

         segEnd = segEnd + 1 < this.level.pointCount - 1 ? segEnd + 1 : this.level.pointCount - 1;
      }

      segStartX = this.level.points[segStart][0];
      segEndX = this.level.points[segEnd][0];
   }

   // Returns 0 when the body sinks into a segment, 1 when it touches the surface, 2 when it is free;
   // the collision normal is left in hitNormalX/hitNormalY
   public int resolveCollision(Body body, int size) {
      int hits = 0;
      int result = 2;
      // The body's lives and index fields, halved to level scale, are the tested x and y.
      int x = body.lives >> 1;
      int y = body.index >> 1;
      // Lifts the tested point by one 16.16 unit.
      if (offsetEnabled) {
         y -= 65536;
      }

      int sumX = 0;
      int sumY = 0;

      // Only segments inside the window set by updatePosition are tested.
      for(int seg = segStart; seg < segEnd; ++seg) {
         int x1 = this.level.points[seg][0];
         int y1 = this.level.points[seg][1];
         int x2 = this.level.points[seg + 1][0];
         int y2 = this.level.points[seg + 1][1];

         // Skips segments whose x span lies more than radiusSq[size] from the point.
         if (x - this.radiusSq[size] <= x2 && x + this.radiusSq[size] >= x1) {
            int dx = x1 - x2;
            int dy = y1 - y2;
            int lengthSq = (int)((long)dx * (long)dx >> 16) + (int)((long)dy * (long)dy >> 16);
            // proj is the point offset dotted with the segment direction; divided by lengthSq it
            // gives t along the segment, clamped to 0 at the first point and 65536 at the second.
            int proj = (int)((long)(x - x1) * (long)(-dx) >> 16) + (int)((long)(y - y1) * (long)(-dy) >> 16);
            int t;
            // Near-zero lengths avoid the division and saturate t, which the clamps below turn
            // into 0 or 65536.
            if ((lengthSq < 0 ? -lengthSq : lengthSq) >= 3) {
               t = (int)(((long)proj << 32) / (long)lengthSq >> 16);
            } else {
               t = (proj > 0 ? 1 : -1) * (lengthSq > 0 ? 1 : -1) * Integer.MAX_VALUE;
            }

            if (t < 0) {
               t = 0;
            }

            if (t > 65536) {
               t = 65536;
            }

            int nearX = x1 + (int)((long)t * (long)(-dx) >> 16);
            int nearY = y1 + (int)((long)t * (long)(-dy) >> 16);
            int offX = x - nearX;
            int offY = y - nearY;
            long distSq = ((long)offX * (long)offX >> 16) + ((long)offY * (long)offY >> 16);
            int contact;
            // Within the inner radius is a sink (0), between inner and outer a touch (1), beyond
            // the outer free (2).
            if (distSq < (long)this.radiusSq[size]) {
               contact = distSq >= (long)this.innerRadiusSq[size] ? 1 : 0;
            } else {
               contact = 2;
            }

            // A sink counts only when this normal dotted with (errors, depth) is negative; the
            // first such segment returns at once.
            if (contact == 0 && (int)((long)this.normals[seg][0] * (long)body.errors >> 16) + (int)((long)this.normals[seg][1] * (long)body.depth >> 16) < 0) {
               this.hitNormalX = this.normals[seg][0];
               this.hitNormalY = this.normals[seg][1];
               return 0;
            }

            // Touches meeting the same negative-dot condition are summed so several segments give
            // one combined normal.
            if (contact == 1 && (int)((long)this.normals[seg][0] * (long)body.errors >> 16) + (int)((long)this.normals[seg][1] * (long)body.depth >> 16) < 0) {
               ++hits;
               result = 1;
               if (hits == 1) {
                  sumX = this.normals[seg][0];
                  sumY = this.normals[seg][1];
               } else {
                  sumX += this.normals[seg][0];
                  sumY += this.normals[seg][1];
               }
            }
         }
      }

      if (result == 1) {
         // If the summed normal no longer opposes (errors, depth), the touch is reported as free.
         if ((int)((long)sumX * (long)body.errors >> 16) + (int)((long)sumY * (long)body.depth >> 16) >= 0) {
            return 2;
         }

         this.hitNormalX = sumX;
         this.hitNormalY = sumY;
      }

      return result;
   }

   /**
    * Repeats the static initializer so the statics can be set up again after
    * staticSuperCleaningRoutine.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ea");
      offsetEnabled = true;
      shadowsEnabled = true;
      levelTable = new int[3][];
      segStart = segEnd = 0;
      segStartX = segEndX = 0;
   }

   /**
    * Afterwards levelTable is null, so staticClinitSuperClone has to run before another
    * LevelManager3 is built.
    */
   public static void staticSuperCleaningRoutine() {
      offsetEnabled = false;
      shadowsEnabled = false;
      levelTable = null;
      segStart = segEnd = 0;
      segStartX = segEndX = 0;
   }

   static {
      MultiME.classLoaded("ea");
      offsetEnabled = true;
      shadowsEnabled = true;
      levelTable = new int[3][];
      segStart = segEnd = 0;
      segStartX = segEndX = 0;
   }
}
