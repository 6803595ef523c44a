package unnamed;

import multime.MultiME;

/**
score object (different labels)
    */

public class Score {

    /** the six body slots the physics moves */
    public MenuLabel[] slots;

    /** refresh indicator */
    public boolean reset;

    /** score */
    public int value;

    /** lives */
    public int lives;

    /** combo */
    public int combo;

    /** bonus */
    public int bonus;

    static {
        MultiME.classLoaded("dv");
    }

    /** constructor */
    public Score() {
        // Exactly six slots are always allocated, and resetScore relies on indexes 0 to 5.
        this.slots = new MenuLabel[6];
        for (int a = 0; a < 6; a++) {
            this.slots[a] = new MenuLabel();
        }
        resetScore();
    }

    /** reset score */
    public void resetScore() {
        this.bonus = 0;
        this.combo = 0;
        this.value = 0;
        this.reset = true;
        for (int index = 0; index < 6; index++) {
            this.slots[index].reset();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
