/*
 * Reads a table of level names and byte offsets from levels.mrg, then loads one level's LevelData
 * by skipping to its offset in a fresh stream and precomputes a 16.16 normal for each segment
 * between consecutive points. Callers work at twice the level's scale, so positions are halved on
 * the way in and doubled on the way out. update keeps a static window of segment indices around a
 * horizontal range, and resolveCollision tests a moving point only against segments inside that
 * window, so update has to run first for the same range.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public class LevelPhysics
{
	/**
	 * One row per segment start point, holding the normal's x and y in 16.16; rows past pointCount
	 * are left over from larger levels.
	 */
	private int[][] normals = null;
	
	public LevelData level = null;
	
	/**
	 * Indexed by the size passed to resolveCollision: the outer and inner squared-distance
	 * thresholds in 16.16 that separate clear, touching and inside.
	 */
	private int[] maxDistSq = new int[3];
	private int[] minDistSq = new int[3];
	
	public int worldIndex = 0;
	/**
	 * Starts at -1 because selectCurrent loads the level after levelIndex, so construction loads
	 * level 0 of world 0.
	 */
	public int levelIndex = -1;
	
	public String[][] levelNames = new String[3][];
	
	/**
	 * Per world, the byte offset of each level's data from the start of levels.mrg; static, so
	 * every instance shares it.
	 */
	private static int[][] levelIds = new int[3][];
	
	public int scrollX, scrollY;
		
	public int maxX;
	
	private int segmentCapacity = 0;

	/**
	 * Segment window shared by all instances: update moves these indices and caches the x of their
	 * points as the bounds.
	 */
	private static int leftSegment = 0;
	private static int rightSegment = 0;
	private static int leftBound = 0;
	private static int rightBound = 0;
	
	public static int currentWorld;
	public static int scratchInt;
	
	public static boolean fixedPointOffset = true;
	public static boolean shadowsEnabled = true;
	
	/**
	 * Output of resolveCollision: the hit segment's normal or the unnormalised sum of touching
	 * normals; left unchanged when it returns 2.
	 */
	public int resultX, resultY;
	
	static
	{
		MultiME.classLoaded("x");
	}
	
	public static final int STATE_ACTIVE = 1;
		
	public static final int STATE_RUNNING = 1;
	public static final int STATE_IDLE = 2;

	public LevelPhysics()
	
	{	
		// The + binds before >>, so each bound is ((radius ± 19660) >> 1) squared and shifted back
		// to 16.16; a radius of 65536 gives 42598 * 42598 >> 16 = 27688 as the max and 22938 *
		// 22938 >> 16 = 8028 as the min.
		for(int i = 0; i < 3; ++ i)
		{
			maxDistSq[i] = (int)((long)(Physics.radii[i] + 19660 >> 1) * (long)(Physics.radii[i] + 19660 >> 1) >> 16);
			minDistSq[i] = (int)((long)(Physics.radii[i] - 19660 >> 1) * (long)(Physics.radii[i] - 19660 >> 1) >> 16);
		}
		

		try
		{
			loadLevels();
		} catch (IOException e) {}
		
		selectCurrent();
	}
	
	public InputStream openResource(String path)
	{
		InputStream is = null;

		if(path.charAt(0) == '/')
		{
			is = MultiME.getResourceAsStream(getClass(), path, "x");
		}
		else
		{
			is = MultiME.getResourceAsStream(getClass(), "/" + path, "x");
		}
		
		return is;
	}
	
	private void loadLevels() throws IOException
	{
		// For each of three worlds the file holds an int count, then per level an int byte offset
		// followed by a name of at most 40 bytes ended by a zero byte.
		InputStream is = openResource("levels.mrg");
		
		DataInputStream dis = new DataInputStream(is);
		
		int j, k, i;
		byte[] b = new byte[40];
		
		int[] l = new int[3];
		for(i = 0; i < l.length; ++ i)
		{
			l[i] = dis.readInt();
			
			levelIds[i] = new int[l[i]];
			levelNames[i] = new String[l[i]];
			
			for(k = 0; k < l[i]; ++ k)
			{
				levelIds[i][k] = dis.readInt();
								
				// The labelled break leaves only the byte loop; a name with no zero byte within 40
				// bytes stays null, and reading resumes right after those bytes.
				main : {
					for(j = 0; j < 40; ++ j)
					{
						b[j] = dis.readByte();
						
						if(b[j] == 0x00)
						{
							levelNames[i][k] = new String(b, 0, j).replace('_', ' ');
							break main;
						}
					}
				}
			}
		}
		dis.close();
	}
	
	public String getLevelName(int world, int level)
	{
		if(world < levelNames.length && level < levelNames[world].length)
		{
			return levelNames[world][level];
		}
		
		return "---";
	}
	
	public void selectCurrent()
	{
		setLevel(worldIndex, levelIndex + 1);
	}
	
	public int setLevel(int world, int level)
	{
		worldIndex = world;		
		levelIndex = level;
		
		// An index past the world's last level wraps to 0; the return value reports the index
		// actually loaded.
		if(levelIndex >= levelNames[worldIndex].length)
		{
			levelIndex = 0;
		}

		
		loadLevelData(worldIndex + 1, levelIndex + 1);
		
		return levelIndex;
	}
	
	private void loadLevelData(int worldId, int levelId)
	{
		InputStream is = openResource("/levels.mrg");

		DataInputStream dis = new DataInputStream(is);
		
		try
		{
			int offset = levelIds[worldId-1][levelId-1];
			
	        // Each load opens a new stream, so the offset counts from the file start; skipBytes
	        // may skip fewer bytes than asked, hence the loop.
	        while(offset > 0)
	        {
				offset -= dis.skipBytes(offset);	        	
	        }

	            if(level == null)
	            {
	            	level = new LevelData();
	            }
	            
	            level.load(dis);
	            
	            dis.close();
	            loadLevel(level);
		} catch (IOException e) {}
	}
	
	public void updateScroll(int unused)
	{	    	
		scrollX = level.startX << 1;
		scrollY = level.startY << 1;
	}
	
	public int getRightEdge()
	{
		
		return level.points[level.endSegment][0] << 1;
	}
	
	public int getGoalX()
	{
		return level.points[level.startSegment][0] << 1;
	}
	
	public int getWorldWidth() { return level.startX << 1; }
	public int getWorldHeight() { return level.startY << 1; }
	
	public int getHeightAt(int x)
	{
		return level.heightAt(x >> 1);
	}
	
	public void loadLevel(LevelData ld)
	{
		// Starts at Integer.MIN_VALUE so the first interior point sets it; the first and last
		// points never count, and the value stays in level scale.
		maxX = Integer.MIN_VALUE;
		
		level = ld;
		
		int j = level.pointCount;
						
		int N, nx, ny;
		
		// Reallocates only when the level has more points than rows, with at least 100 rows;
		// dropping the old array before System.gc lets it be reclaimed first.
		if(normals == null || segmentCapacity < j)
		{
			normals = null;

			System.gc();
			
			segmentCapacity = j > 100 ? j : 100;
			
			normals = new int[segmentCapacity][2];
		}
		
		leftSegment = 0;
		rightSegment = 0;
		leftBound = ld.points[leftSegment][0];
		rightBound = ld.points[rightSegment][0];

		for(int i = 0; i < j; ++ i)
		{
			nx = ld.points[(i + 1) % j][0] - ld.points[i][0];
			ny = ld.points[(i + 1) % j][1] - ld.points[i][1];
			
			if(i != 0 && i != j - 1)
			{
				maxX = maxX < ld.points[i][0] ? ld.points[i][0] : maxX;
			}
			
			// segment normal (-dy, dx), normalised
			int px = -ny;
			int py = nx;
			N = Physics.length(px, py);
			// ((p << 32) / N) >> 16 equals (p << 16) / N; if N is the segment length in the same
			// units, dx 65536 and dy 0 give px 0, py 65536 and the normal (0, 65536).
			normals[i][0] = (int)(((long)px << 32) / N >> 16);
			normals[i][1] = (int)(((long)py << 32) / N  >> 16);
				
			// Found only while still 0: startSegment becomes one past the first point whose x
			// exceeds startX, and endSegment becomes the first point whose x exceeds endX.
			if(level.startSegment == 0 && ld.points[i][0] > level.startX)
			{
				level.startSegment = i + 1;
			}
			
			if(level.endSegment == 0 && ld.points[i][0] > level.endX)
			{
				level.endSegment = i;
			}
		}
		
		leftSegment = 0;
		rightSegment = 0;
		leftBound = 0;
		rightBound = 0;
	}
	
	public void translateLevel(int x, int y)
	{
		level.translate(x, y);
	}
	
	public void drawLevel(GameCanvas3 canvas, int scrollX, int scrollY)
	{
		if(canvas != null)
		{
			canvas.setColor(0, 170, 0);
		
			level.draw(canvas, scrollX >> 1, scrollY >> 1);
		}
		
	}
	
	public void drawOverlay(GameCanvas3 canvas)
	{
		canvas.setColor(0, 255, 0);
		level.drawHighlight(canvas);
	}
	
	public void update(int left, int right, int baseline)
	{			
		level.update(left + 98304 >> 1, right - 98304 >> 1, baseline >> 1);
		
		int rightX = right >> 1;
		int leftX = left >> 1;
		
		rightSegment = rightSegment < level.pointCount ? rightSegment : level.pointCount - 1;
		leftSegment = leftSegment < 0 ? 0 : leftSegment;
		
		// Past the cached right bound, only rightSegment grows; past the left bound, only
		// leftSegment moves back; otherwise both ends are tightened. With points at x 0, 10, 20,
		// 30, a window of 0..0 and the range 12..25, the first call moves rightSegment to 3, and a
		// second call takes the last branch, leaving the window at 1..3.
		if(rightX > rightBound)
		{
			while(rightSegment < level.pointCount - 1 && rightX > level.points[++rightSegment][0]) {}
		}
		else if(leftX < leftBound)
		{			
			while(leftSegment > 0 && leftX < level.points[--leftSegment][0]) {}
		}
		else
		{
			// Stops at the first point at or right of leftX, then steps back one so the segment
			// holding leftX stays in the window; rightSegment mirrors this from the right.
			while(leftSegment < level.pointCount - 1 && leftX > level.points[++leftSegment][0]) {}
			
			leftSegment -= (leftSegment > 0 ? 1 : 0);
			
			while(rightSegment > 0 && rightX < level.points[--rightSegment][0]) {}
			
			rightSegment = rightSegment + 1 < level.pointCount - 1 ? rightSegment + 1 : level.pointCount - 1;
		}

		leftBound = level.points[leftSegment][0];
		rightBound = level.points[rightSegment][0];
	}
	
	// returns 0 when inside a segment, 1 when touching, 2 when clear
	public int resolveCollision(MoveQuery mq, int size)
	{
		// touchCount counts touching segments whose normals are summed into hitNormalX and
		// hitNormalY.
		int touchCount = 0;
		int lastStatus = 2;
		
		int x = mq.posX >> 1;
		int y = mq.posY >> 1;
				
		int x1, y1, x2, y2;
		int deltaX, deltaY;
		int factor, projection, nearestX, nearestY;
		
		long distanceSquared, summedSpeed, normalSpeed;
		int lengthSquared;
		
		int hitNormalX = 0, hitNormalY = 0;
		
		if(fixedPointOffset)
		{
			y -= 65536;
		}
		
		for(int i = leftSegment; i < rightSegment; ++ i)
		{
			x1 = level.points[i][0];
			y1 = level.points[i][1];
			
			x2 = level.points[i + 1][0];
			y2 = level.points[i + 1][1];
			
			// Skips segments whose x span lies more than maxDistSq[size] from x, taking x1 as the
			// smaller end.
			if(x - maxDistSq[size] > x2 || x + maxDistSq[size] < x1)
			{
				continue;
			}
			
			
			// The delta runs from end to start, so -deltaX and -deltaY give the direction used for
			// the projection and the nearest point.
			deltaX = x1 - x2;
			deltaY = y1 - y2;
			
			lengthSquared = (int)((long)deltaX*deltaX >> 16) + (int)((long)deltaY*deltaY >> 16);
			projection = (int)((long)(x - x1)*-deltaX >> 16) + (int)((long)(y - y1)*-deltaY >> 16);
						
			// factor is the projection of the point onto the segment, clamped to 0..65536. For a
			// segment from (0,0) to (2.0,0) and x = 1.0, lengthSquared = 262144, projection =
			// 131072 and factor = 32768 (0.5). Near-zero length gives a signed extreme that the
			// clamp turns into 0 or 1.
			factor = Math.abs(lengthSquared) < 3 ? (projection > 0 ? 1 : -1) * (lengthSquared > 0 ? 1 : -1) * 0x7fffffff : (int)(((long)projection << 32)/lengthSquared >> 16);
			
			factor = factor < 0 ? 0 : factor;
			factor = factor > 65536 ? 65536 : factor;
			
			nearestX = x1 + (int)((long)factor*-deltaX >> 16);
			nearestY = y1 + (int)((long)factor*-deltaY >> 16);

			deltaX = x - nearestX;
			deltaY = y - nearestY;
						
			distanceSquared = ((long)deltaX*deltaX >> 16) + ((long)deltaY*deltaY >> 16);
			
			int segmentStatus = 0;
			
			// Below minDistSq the point is inside (0); from minDistSq up to maxDistSq it touches
			// (1); at or beyond maxDistSq it is clear (2).
			if(distanceSquared < maxDistSq[size])
			{
				if(distanceSquared >= minDistSq[size])
				{
					segmentStatus = 1;
				}
				else
				{
					segmentStatus = 0;
				}
			}
			else
			{
				segmentStatus = 2;
			}

			
			if(segmentStatus == 0)
			{					
				// Inside counts only when the velocity points against the normal; that normal is
				// returned at once and later segments are not tested.
				normalSpeed = (int)((long)normals[i][0] * mq.velX >> 16) + (int)((long)normals[i][1] * mq.velY >> 16);
				
				if(normalSpeed < 0)
				{
					resultX = normals[i][0];
					resultY = normals[i][1];
					
					return 0;
				}
			}
			else if(segmentStatus == 1)
			{
				// Touching segments the velocity heads into add their normals; because hitNormal
				// starts at 0, the first-touch branch gives the same sum.
				if((int)((long)normals[i][0] * mq.velX >> 16) + (int)((long)normals[i][1] * mq.velY >> 16) < 0)
				{
					++touchCount; lastStatus = 1;

					if(touchCount == 1)
					{
						hitNormalX = normals[i][0];
						hitNormalY = normals[i][1];
					}
					else
					{
						hitNormalX += normals[i][0];
						hitNormalY += normals[i][1];
					}
				}
			}
		}

		if(lastStatus == 1)
		{
			// The summed normal is tested again; if it no longer opposes the velocity, the result
			// becomes clear and resultX and resultY keep their earlier values.
			summedSpeed = (int)((long)hitNormalX * mq.velX >> 16) + (int)((long)hitNormalY * mq.velY >> 16);
			
			if(summedSpeed < 0)
			{
				resultX = hitNormalX;
				resultY = hitNormalY;
			}
			else
			{
				lastStatus = 2;
			}
		}
		
		return lastStatus;
	}
	
	/**
	 * Restores static state to its load-time values; it must run after staticSuperCleaningRoutine
	 * and before loadLevels, which writes into levelIds.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("x");
		fixedPointOffset = true;
		shadowsEnabled = true;
		levelIds = new int[3][];
		leftSegment = 0;
		rightSegment = 0;
		leftBound = 0;
		rightBound = 0;
	}
	
	public static void staticSuperCleaningRoutine()
	{
		fixedPointOffset = false;
		shadowsEnabled = false;
		levelIds = null;
		leftSegment = 0;
		rightSegment = 0;
		leftBound = 0;
		rightBound = 0;
	}
}
