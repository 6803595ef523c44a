/*
 * Holds score, combo and level counters plus six TaskItem slots; the constructor fills every slot
 * before calling reset, which zeroes level, combo, score and each slot, sets ready, and leaves
 * bonus untouched.
 */
package unnamed;

import multime.MultiME;

public class GameCounters {

	public boolean ready;

	public int score;
	public int bonus;

	public int combo;

	public int level;

	public TaskItem[] slots = new TaskItem[6];

	static {
		MultiME.classLoaded("dc");
	}

	public GameCounters() {
		for (int i = 0; i < 6; i++) {
			slots[i] = new TaskItem();
		}
		reset();
	}

	public void reset() {
		level = 0;
		combo = 0;
		score = 0;
		ready = true;

		for (int i = 0; i < 6; i++) {
			slots[i].resetState();
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dc");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
