/*
 * Runs the physics over the first track of the real level data, one step per call, and reads the
 * codes that step returns. In the tests, 4 means the clock is held, 0 means the race runs, 1 or 2
 * means a finish, 3 means a crash, and 5 means a fall below the track. Positions and velocities
 * are 16.16 fixed point, so n << 16 is n units. Some tests move all six bike points by the same
 * amount, which shifts the bike without changing its shape. Each test begins from
 * resetPhysics(true) on mode 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The physics on the real levels.mrg, as GameMidlet3 drives it: one step per 20 ms. */
public class MathUtil2Test {

    private Track2 track;
    private MathUtil2 physics;

    @Before
    public void firstTrack() {
        track = new Track2();
        physics = new MathUtil2(track);
        physics.setMode(1);
        physics.resetPhysics(true);
    }

    private MenuLabel point(int slot) {
        // FRONT and REAR index into these six points.
        return physics.score.slots[slot];
    }

    /** Steps until a code other than 0 and 4, and returns it; -1 if none comes in time. */
    private int stepUntilEvent(int steps) {
        for (int i = 0; i < steps; i++) {
            int state = physics.step();
            // Codes 0 and 4 are ordinary riding, so any other code counts as an event.
            if (state != 0 && state != 4) {
                return state;
            }
        }
        return -1;
    }

    @Test
    public void ridesTheFirstTrackToTheFinishOnce() {
        physics.setKeys(MathUtil2.KEY_GAS);
        // Even with the gas held, the first step still returns 4.
        assertEquals("the clock is held before the start line", 4, physics.step());
        int steps = 0;
        int state = 4;
        // The post-increment allows at most 200 steps, which is 4 s at 20 ms per step.
        while (state == 4 && steps++ < 200) {
            state = physics.step();
        }
        assertEquals("the clock runs once the start line is crossed", 0, state);
        int finish = stepUntilEvent(2000);
        assertTrue("finish code " + finish, finish == 1 || finish == 2);
        assertTrue(physics.frontOk);
        assertTrue(point(MathUtil2.FRONT).positionX >= track.getFinishLineX());
        // After a finish, step gives only 0 or 4, while getState keeps the finish code.
        assertEquals("a finish is reported once", -1, stepUntilEvent(50));
        assertEquals(finish, physics.getState());
    }

    @Test
    public void standingStillHoldsTheClock() {
        for (int i = 0; i < 100; i++) {
            assertEquals(4, physics.step());
        }
        assertEquals(4, physics.getState());
    }

    @Test
    public void wheelieOverTheBackIsACrashUntilTheRestart() {
        physics.setKeys(MathUtil2.KEY_GAS | MathUtil2.KEY_BACK);
        assertEquals(3, stepUntilEvent(1500));
        // The crash code repeats on every step until restartRace is called.
        assertEquals(3, physics.step());
        assertEquals(3, physics.getState());
        physics.restartRace(true);
        assertEquals(4, physics.step());
        // A delta of 65536 allows one unit of difference from the start.
        assertEquals(track.getStartX(), point(MathUtil2.REAR).positionX, 65536);
    }

    @Test
    public void fallingBelowTheTrackIsAHardCrash() {
        for (int i = 0; i < 6; i++) {
            // The bike is lowered by 200 units, and step reports 5 at once.
            point(i).positionY -= 200 << 16;
        }
        assertEquals(5, physics.step());
        assertEquals(5, physics.step());
    }

    @Test
    public void landingOnTheFrontWheelFromHighUpBreaksTheBike() {
        for (int i = 0; i < 6; i++) {
            // The bike is raised 40 units, with the forward lean pitching it onto its front wheel.
            point(i).positionY += 40 << 16;
        }
        physics.setKeys(MathUtil2.KEY_FORWARD);
        assertEquals(3, stepUntilEvent(300));
    }

    @Test
    public void crossingTheFinishInTheAirIsNotFrontOk() {
        // Places the front point 6 units before the finish line, lifted 8 units into the air and
        // moving right.
        int dx = track.getFinishLineX() - (6 << 16) - point(MathUtil2.FRONT).positionX;
        for (int i = 0; i < 6; i++) {
            point(i).positionX += dx;
            point(i).positionY += 8 << 16;
            point(i).velocityX = 20 << 16;
        }
        int finish = stepUntilEvent(50);
        assertTrue("finish code " + finish, finish == 1 || finish == 2);
        assertFalse(physics.frontOk);
    }

    @Test
    public void leaningTurnsTheBikeInTheAir() {
        int level = noseHeightAfterJump(0);
        // Leaning back must raise the nose by more than 2 units relative to no keys, and leaning
        // forward must lower it by more than 2 units.
        assertTrue(noseHeightAfterJump(MathUtil2.KEY_BACK) > level + (2 << 16));
        assertTrue(noseHeightAfterJump(MathUtil2.KEY_FORWARD) < level - (2 << 16));
    }

    /** Front wheel above the rear after 0.5 s of a jump with the given keys. */
    private int noseHeightAfterJump(int keys) {
        physics.resetPhysics(true);
        for (int i = 0; i < 6; i++) {
            point(i).positionY += 30 << 16;
            // Positive Y is up here, as the fall test lowers Y. The bike is lifted 30 units and
            // given an upward speed so it is airborne for the 25 steps (0.5 s).
            point(i).velocityY = 10 << 16;
        }
        physics.setKeys(keys);
        for (int i = 0; i < 25; i++) {
            physics.step();
        }
        return point(MathUtil2.FRONT).positionY - point(MathUtil2.REAR).positionY;
    }

    @Test
    public void brakesSlowTheBikeDown() {
        physics.setKeys(MathUtil2.KEY_GAS);
        for (int i = 0; i < 100; i++) {
            physics.step();
        }
        int speed = point(MathUtil2.REAR).velocityX;
        physics.setKeys(MathUtil2.KEY_BRAKE);
        for (int i = 0; i < 25; i++) {
            physics.step();
        }
        // Within 25 steps (0.5 s) of braking, the speed must drop below half of what 100 steps (2
        // s) of gas built up.
        assertTrue(point(MathUtil2.REAR).velocityX < speed / 2);
    }

    @Test
    public void aHigherLeagueRidesFaster() {
        int slow = distanceIn(150);
        physics.setLeague(3);
        // In 150 steps (3 s), league 3 must cover more than 10 units farther than the default
        // league.
        assertTrue(distanceIn(150) > slow + (10 << 16));
    }

    private int distanceIn(int steps) {
        physics.resetPhysics(true);
        physics.setKeys(MathUtil2.KEY_GAS);
        for (int i = 0; i < steps; i++) {
            physics.step();
        }
        return point(MathUtil2.REAR).positionX - track.getStartX();
    }

    @Test
    public void menusStopTheRaceWithoutRestartingIt() {
        physics.reset();
        assertFalse(physics.isRunning());
        assertEquals(0, physics.getState());
        // After reset, getState gives 0 but step still returns the held-clock code.
        assertEquals(4, physics.step());
        physics.resetPhysics(true);
        assertTrue(physics.isRunning());
        assertEquals(4, physics.getState());
    }

    @Test
    public void theViewPastTheEndOfAFullTrackStaysOnItsPoints() {
        RoadProfile road = new RoadProfile();
        for (int i = 0; i < 100; i++) {
            // Builds 100 flat points spaced 8 units apart (1 << 19), so the last point is at 792
            // units.
            road.addPoint(i << 19, 0);
        }
        track.setLevel(road);
        track.moveTo(0, 1 << 30, 0);
        // 1 << 30 is 16384 units, far past the last point, so the view is moved beyond the end of
        // the points.
        track.moveTo(1 << 30, 0, 0);
        assertEquals(2, track.collide(point(MathUtil2.REAR), 0));
    }
}
