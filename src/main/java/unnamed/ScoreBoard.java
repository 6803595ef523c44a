/*
 * Holds score counters and six MenuEntry records used as zeroed slots. reset clears score, combo
 * and steps, sets the board active and zeroes each slot, but leaves lives as they are.
 */
package unnamed;

import multime.MultiME;

public class ScoreBoard
{
	public boolean active;
	public int score;
	public int lives;
	public int combo;
	public int steps;
	public MenuEntry slots[] = new MenuEntry[6];

	static
	{
		MultiME.classLoaded("bi");
	}

	public ScoreBoard()
	{
		for (int i = 0; i < 6; i++)
		{
			slots[i] = new MenuEntry();
		}
		this.reset();
	}

	public void reset()
	{
		steps = 0;
		combo = 0;
		score = 0;
		active = true;
		for (int i = 0; i < 6; i++)
		{
			slots[i].reset();
		}
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bi");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
