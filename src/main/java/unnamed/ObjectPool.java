package unnamed;

import multime.MultiME;

/*
 * A fixed set of six MoveQuery slots together with counters and a flag that
 * reset() clears.
 */
public class ObjectPool {

	public MoveQuery[] items;
	public int head, tail, size;
	public boolean dirty;
	public int spare;

	static {
		MultiME.classLoaded("s");
	}

	public ObjectPool() {
		// Six slots are created once and reused. reset() clears counters and items and marks the
		// pool dirty without reallocating.
		items = new MoveQuery[6];
		for (int i = 0; i < 6; i++) {
			items[i] = new MoveQuery();
		}
		reset();
	}

	public void reset() {
		size = tail = head = 0;
		dirty = true;
		for (int i = 0; i < 6; i++) {
			items[i].reset();
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("s");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
