/*
 * Runs the game's lifecycle and main loop. startApp starts one worker thread whose run method
 * first completes a staged initialization of canvas, track, physics and menu, then loops: each
 * frame steps physics physicsLoops times, advances the race clock, reacts to the state each step
 * returns, updates physics, waits out the rest of FRAME_MS and repaints. gameToMenu and menuToGame
 * toggle the static inMenu flag, which the loop, goalLoop and pauseApp all read. restart resets
 * physics and the three timing fields. Static helpers open resources through MultiME.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/*
This is the main midlet class of a mobile motorcycle racing game. It initializes the game core (track, physics, and Canvas2D),
 * runs the gameplay loop (physics updates, goals, timing, restart) on a separate thread, and handles input/pause/resume via the
 * MIDP MIDlet lifecycle.
 * */

public class GameMidlet3
        extends FakeMIDlet
        implements Runnable {

    static {
        // Reports the class load to MultiME under the key "dy"; staticClinitSuperClone makes the
        // same call again.
        MultiME.classLoaded("dy");
    }

    public Canvas2D view;
    public Track2 level;
    public MathUtil2 physics;
    public RaceGame menu;

    /**
     * Created only once, by startApp, so a startApp after a pause does not start a second loop.
     */
    private Thread gameThread = null;

    public boolean finished = false;
    /**
     * Number of physics.step calls per drawn frame in both run and goalLoop. With 2 loops a
     * running clock gains 40 ms of game time per frame.
     */
    public int physicsLoops = 2;

    /**
     * Wall-clock time of the first step after a restart; 0 means not yet set, and state 4 clears
     * it again.
     */
    public long levelStartTime = 0L;
    /**
     * Race time in milliseconds, built from fixed 20 ms steps rather than the wall clock, so it
     * does not depend on how fast frames run.
     */
    public long gameTime = 0L;
    /**
     * Deadline 3000 ms after state 3 is first seen, at which the loop restarts the level; 0 means
     * no deadline.
     */
    public long goalTime = 0L;

    /**
     * Set at the end of init. run skips init when it is true, and pauseApp opens the menu only
     * once it is true.
     */
    public boolean initialized = false;
    public boolean clockRunning = false;

    /**
     * Shared by all instances: startApp sets it and destroyApp clears it, which ends the run loop.
     */
    public static boolean running = false;
    public static boolean paused = true;
    public static final int FRAME_MS = 30;
    public static boolean inMenu;

    /**
     * Count of init steps done; runInitStep keeps it at MAX_INIT_STEPS or below, so later calls
     * only sleep.
     */
    public static int initStep = 0;
    public static final int MAX_INIT_STEPS = 10;
    private static byte[] byteBuffer = new byte[1];

    /**
     * Pauses rendering before switching to the menu; menuToGame undoes the same steps in reverse
     * order.
     */
    public void gameToMenu() {
        view.pauseRendering();
        inMenu = true;
        menu.addCommands();
    }

    public void menuToGame() {
        menu.removeCommands();
        inMenu = false;
        view.resumeRendering();
    }

    /**
     * Runs the next of ten initialization steps and returns its duration in milliseconds, so init
     * can count down time budgets. Steps depend on each other: step 2 needs the track from step 1,
     * steps 4 to 9 need the menu from step 3, and step 10 calls setMode, which needs physics.
     */
    private long runInitStep() {
        initStep++;

        view.repaint();
        long start = System.currentTimeMillis();

        switch (initStep) {
            case 1:
                level = new Track2();
                break;
            case 2:
                physics = new MathUtil2(level);
                view.setScreen(physics);
                break;
            case 3:
                menu = new RaceGame(this);
                menu.initStage(1);
                break;
            case 4:
                menu.initStage(2);
                break;
            case 5:
                menu.initStage(3);
                break;
            case 6:
                menu.initStage(4);
                break;
            case 7:
                menu.initStage(5);
                break;
            case 8:
                menu.initStage(6);
                break;
            case 9:
                menu.initStage(7);
                break;
            case 10:
                // Final step: the canvas switches from the physics screen to the menu, and physics
                // gets mode 1.
                view.setScreen(menu);
                view.setViewOffset(-50, 150);
                setMode(1);
                break;
            default:
                // All steps done: undo the increment and wait a bit
                initStep--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                break;
        }

        // Once all steps are done, the caller sees the 100 ms sleep, so the timed loops in init
        // still use up their budgets and end.
        return System.currentTimeMillis() - start;
    }




    /**
     * Builds and shows the canvas, then runs init steps in phases: until the canvas is shown, then
     * about 3000 ms with canvas state 1, then about 3000 ms with state 2, then any steps still
     * left. Example: if every step took 400 ms, phase one would run 8 steps (3200 ms), and phase
     * two would run steps 9 and 10 (800 ms) and then 22 sleeps of 100 ms.
     */
    public void init() {
        long remaining;
        Thread.yield();
        view = new Canvas2D(this);

        FakeDisplay.getDisplay(this).setCurrent(view);

        view.setState(1);
        while (!view.isShown()) {
            runInitStep();
        }

        remaining = 3000;
        while (remaining > 0) {
            remaining -= runInitStep();
        }

        view.setState(2);
        remaining = 3000;
        while (remaining > 0) {
            remaining -= runInitStep();
        }

        while (initStep < MAX_INIT_STEPS) {
            runInitStep();
        }

        // State 0 and initialized are set only after all ten steps, which run needs before it uses
        // view, physics and menu.
        view.setState(0);
        initialized = true;
    }


    /**
     * Returns an array of exactly sizeHint bytes. The caller must know an upper bound, because
     * content past sizeHint is cut off. The name always gets a '/' prefix.
     */
    public static byte[] readBigFile(String fileName, int sizeHint) {
        byte[] resultBuffer = null;
        InputStream inputStream = null;
        try {
            inputStream = MultiME.getResourceAsStream(fileName.getClass(), new StringBuffer().append("/").append(fileName).toString(), "dy");
            resultBuffer = new byte[sizeHint];
            // Reads until the buffer is full or the stream ends, so only bytes past its end stay
            // zero. The result is null on an IOException.
            for (int n = 0, r; n < sizeHint && (r = inputStream.read(resultBuffer, n, sizeHint - n)) > 0; n += r) {
            }
        } catch (IOException ignored) {
            resultBuffer = null;
        } finally {
            if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) { }
        }
        return resultBuffer;
    }

    /**
     * Returns whatever byteBuffer holds after the read. If the read throws or the stream has
     * ended, the buffer keeps its earlier byte and that byte is returned.
     */
    public static byte readByte(InputStream inputStream) {
        try {
            inputStream.read(byteBuffer, 0, 1);
        } catch (IOException ignored) {
        }
        return byteBuffer[0];
    }

    /**
     * Adds a leading '/' only when the name lacks one, so "a.bin" and "/a.bin" open the same
     * resource.
     */
    public static InputStream readFile(String fileName) {
        InputStream inputStream;
        if (fileName.charAt(0) == '/') {
            inputStream = MultiME.getResourceAsStream(fileName.getClass(), fileName, "dy");
        } else {
            inputStream = MultiME.getResourceAsStream(fileName.getClass(), new StringBuffer().append("/").append(fileName).toString(), "dy");
        }
        return inputStream;
    }



    /**
     * Clearing goalTime is what stops the run loop from restarting again on every later step, and
     * clearing levelStartTime lets the next step record a new start. With showMessage, the level
     * name chosen in the menu is shown for 3000 ms.
     */
    public void restart(boolean showMessage) {
        physics.resetPhysics(true);
        levelStartTime = 0L;
        gameTime = 0L;
        goalTime = 0L;
        if (showMessage) {
            view.showMessage((level.getLevelName(menu.getLevelChoice(), menu.getTrackIndex())), 3000);
        }
        view.resetView();
    }

    /**
     * Clears running so the loop ends. The empty synchronized block takes and releases the view's
     * lock, so it waits for any thread inside a synchronized(view) section. finished keeps run
     * from calling destroyApp a second time.
     */
    protected void destroyApp(boolean unconditional) {
        running = false;
        synchronized (view) {

        }
        finished = true;
        menu.refresh();
        notifyDestroyed();
    }

    /**
     * The platform calls this on the first start and after every pause. Only the first call
     * creates the thread.
     */
    protected void startApp() {
        running = true;
        paused = false;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Once initialized, moves to the menu, so the run loop shows menu screen 1 on its next pass.
     */
    protected void pauseApp() {
        paused = true;
        // Before init ends there is no menu yet; the run loop opens it afterwards.
        if (!inMenu && initialized) {
            gameToMenu();
        }
        System.gc();
    }

    /**
     * Thread body. Initializes if needed, registers the canvas as its own command listener, resets
     * the level, shows menu screen 0, and restarts with the level name when the menu reports a
     * game request. Then it loops until running is cleared.
     */
    public void run() {
        long lastFrameTime;
        int state;

        if (!initialized) {
            init();
        }

        // Register input listener
        view.setCommandListener(view);
        restart(false);

        menu.selectScreen(0);
        if (menu.takeGameRequest()) {
            restart(true);
        }

        lastFrameTime = 0L;

        while (running) {

            // Apply physics input state if different from menu/racer flags
            if (physics.getState() != menu.getRacerFlags()) {
                // Stores the mapped value back into the menu, so the next pass compares physics
                // with what was actually applied.
                int mappedKey = view.mapKey(menu.getRacerFlags());
                physics.applyKey(mappedKey);
                menu.setRacerFlags(mappedKey);
            }

            // An exception in one pass is caught below and ignored, and the loop goes on with the
            // next pass.
            try {
                if (inMenu) {
                    menu.selectScreen(1);
                    if (menu.takeGameRequest()) {
                        restart(true);
                    }
                }

                // A running clock adds 20 ms of game time per physics step. It is set from the
                // previous step's state.
                for (int i = physicsLoops; i > 0; i--) {
                    if (clockRunning) {
                        gameTime += 20L;
                    }

                    if (levelStartTime == 0L) {
                        levelStartTime = System.currentTimeMillis();
                    }

                    state = physics.step();

                    // State 3 sets the deadline only once. Example: first seen at t=10000, it
                    // restarts the level on the first step after t=13000.
                    if (state == 3 && goalTime == 0L) {
                        goalTime = System.currentTimeMillis() + 3000L;
                        view.showMessage("Разбился", 3000);
                        view.repaint();
                        view.serviceRepaints();
                    }

                    if (goalTime != 0L && goalTime < System.currentTimeMillis()) {
                        restart(true);
                    }

                    // State 5 repaints at once, then sleeps up to 1000 ms before restarting. An
                    // earlier state-3 deadline shortens the sleep, for example to 400 ms if that
                    // deadline is 400 ms away; a deadline already passed gives no sleep.
                    if (state == 5) {
                        view.showMessage("Разбился", 3000);
                        view.repaint();
                        view.serviceRepaints();

                        try {
                            long delay = 1000L;

                            if (goalTime > 0L) {
                                delay = Math.min(goalTime - System.currentTimeMillis(), 1000L);
                            }

                            if (delay > 0L) {
                                Thread.sleep(delay);
                            }
                        } catch (InterruptedException ignored) {
                        }

                        restart(true);
                    } else if (state == 4) {
                        levelStartTime = 0L;
                        gameTime = 0L;
                    } else if (state == 1 || state == 2) {
                        if (state == 2) {
                            gameTime -= 10L;
                        }

                        goalLoop();
                        menu.setRaceTime(gameTime / 10L);
                        menu.selectScreen(2);

                        if (menu.takeGameRequest()) {
                            restart(true);
                        }

                        // Running may have been cleared while the menu screen was up; the break
                        // skips the remaining steps of this frame.
                        if (!running) {
                            break;
                        }
                    }

                    // The clock runs unless the bike is still before the start line (state 4).
                    clockRunning = (state != 4);
                }
                // Frame pacing: waits the rest of FRAME_MS since the last frame, at least 1 ms.
                // Example: 12 ms after the last frame it waits 18 ms; after 40 ms it does not
                // wait.
                if (running) {
                    physics.update();
                    long now = System.currentTimeMillis();
                    if (now - lastFrameTime < FRAME_MS) {
                        try {
                            synchronized (this) {
                                wait(Math.max(FRAME_MS - (now - lastFrameTime), 1));
                            }
                        } catch (InterruptedException ignored) {
                        }
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        lastFrameTime = now;
                    }

                    view.repaint();
                    continue;
                }
                // Reached only when running was cleared during this frame's steps.
                break;
            } catch (Exception ignored) {
            }
        }

        // The platform may have destroyed the MIDlet already.
        if (!finished) {
            destroyApp(true);
        }
    }


    /**
     * Keeps stepping and drawing physics for about 1000 ms after the finish, with the same pacing
     * as run, and does not advance gameTime. It returns early when the menu opens. On state 5 it
     * first sleeps out the rest of the second. lastFrameTime starts at 0, so the first frame does
     * not wait.
     */
    public void goalLoop() {
        long lastFrameTime = 0L;

        if (!physics.frontOk) {
            view.showMessage("На заднем колесе!", 1000);
        } else {
            view.showMessage("Финиш", 1000);
        }

        long endTime = System.currentTimeMillis() + 1000L;

        while (endTime > System.currentTimeMillis()) {
            if (inMenu) {
                view.repaint();
                return;
            }

            for (int i = physicsLoops; i > 0; i--) {
                int state = physics.step();

                if (state == 5) {
                    try {
                        long remaining = endTime - System.currentTimeMillis();
                        if (remaining > 0L) {
                            Thread.sleep(remaining);
                        }
                    } catch (InterruptedException ignored) {
                    }
                    return;
                }
            }

            physics.update();

            long now = System.currentTimeMillis();
            if (now - lastFrameTime < FRAME_MS) {
                try {
                    synchronized (this) {
                        wait(Math.max(FRAME_MS - (now - lastFrameTime), 1));
                    }
                } catch (InterruptedException ignored) {
                }
                lastFrameTime = System.currentTimeMillis();
            } else {
                lastFrameTime = now;
            }

            view.repaint();
        }
    }


    /**
     * A value of zero or less stops physics steps and the clock, while physics.update and repaint
     * still run each frame.
     */
    public void setNumPhysicsLoops(int loops) {
        physicsLoops = loops;
    }

    public void setMode(int mode) {
        physics.setMode(mode);
    }

    /**
     * Sets the static fields back to their declared initial values and repeats the load report.
     * inMenu keeps its current value.
     */
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("dy");
        running = false;
        paused = true;
        initStep = 0;
        byteBuffer = new byte[1];
    }

    /**
     * Sets byteBuffer to null, so staticClinitSuperClone has to run again before readByte is used.
     */
    public static void staticSuperCleaningRoutine(){
        running = false;
        paused = false;
        inMenu = false;
        initStep = 0;
        byteBuffer = null;

    }
}
