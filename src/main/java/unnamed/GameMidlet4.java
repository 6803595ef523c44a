/*
 * Runs the game on one thread that startApp creates. That thread first does a staged setup behind
 * two timed splash screens, then loops over frames: each frame runs physicsLoops logic steps, acts
 * on each step's result code (crash message, delayed restart, clock reset or goal sequence), and
 * then waits so that a frame lasts at least 30 ms. The static inMenu flag, switched by gameToMenu
 * and menuToGame, makes each frame pass control to flow first, and it ends goalLoop early. Static
 * helpers load resources by path, and a static block and two static routines set or clear the
 * shared static flags.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMidlet4 extends FakeMIDlet implements Runnable {


    public GameCanvas2 canvas;
    public LevelManager3 character;
    public GameLogic gameLogic;
    public GameFlow flow;
    /**
     * The thread is created only once, so a startApp that follows a pause does not start a second
     * loop.
     */
    private Thread thread = null;
    public boolean destroyed = false;
    /**
     * Logic steps per rendered frame; setNumPhysicsLoops changes it.
     */
    public int physicsLoops = 2;
    public long startTime = 0L;
    public long elapsedTicks = 0L;
    /**
     * Zero means no restart is pending; otherwise it is the wall-clock time at which run restarts
     * the level.
     */
    public long finishDeadline = 0L;
    public boolean initialized = false;
    /**
     * Updated after every step: it becomes false when the step returned 4, so the clock waits one
     * step before it counts again.
     */
    public boolean clockRunning = false;
    public static boolean running;
    public static boolean inBackground;
    public static final int FRAME_MILLIS = 30;
    public static boolean inMenu;
    /**
     * Counts the finished setup stages from 1 to INIT_STEPS; once it reaches 10 it stays there.
     */
    public static int initStep;
    public static final int INIT_STEPS = 10;
    /**
     * One-byte scratch array that all readByte calls share.
     */
    private static byte[] byteBuffer;

    public void gameToMenu() {
        // The canvas is paused before inMenu is set, so the run loop sees the menu only after the
        // game has stopped.
        canvas.pauseGame();
        inMenu = true;
        flow.showMenu();
    }

    public void menuToGame() {
        flow.hideMenu();
        inMenu = false;
        canvas.resumeGame();
    }

    /**
     * Runs the next setup stage and returns the milliseconds it took, which init subtracts from
     * its splash budgets. It repaints first so the splash can show progress. Once all ten stages
     * are done, the default branch takes back the increment and sleeps 100 ms, so later calls
     * return about 100 and change nothing.
     */
    private long runInitStep() {
        initStep++;
        canvas.repaint();
        long currentTimeMillis = System.currentTimeMillis();
        switch(initStep) {
            case 1:
                character = new LevelManager3();
                break;
            case 2:
                gameLogic = new GameLogic(character);
                canvas.setGameLogic(gameLogic);
                break;
            case 3:
                flow = new GameFlow(this);
                // GameFlow loads in seven parts, one per stage from 3 to 9, which keeps each stage
                // short.
                flow.loadStep(1);
                break;
            case 4:
                flow.loadStep(2);
                break;
            case 5:
                flow.loadStep(3);
                break;
            case 6:
                flow.loadStep(4);
                break;
            case 7:
                flow.loadStep(5);
                break;
            case 8:
                flow.loadStep(6);
                break;
            case 9:
                flow.loadStep(7);
                break;
            case 10:
                canvas.setGameFlow(flow);
                canvas.setCameraOffset(-50, 150);
                setMode(1);
                break;
            default:
                initStep--;
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {}
                break;

        }
        return System.currentTimeMillis() - currentTimeMillis;
    }

    /**
     * Shows splash 1 and runs stages until the canvas is visible; that time does not count.
     * Stages, or 100 ms idle calls once stages run out, then run until 3000 ms of measured time
     * has passed, and splash 2 gets another 3000 ms. Example: if every stage took 50 ms, all ten
     * would use 500 ms of the first splash, about 25 idle calls would fill the rest, and splash 2
     * would last about 30 idle calls. Any stages still left run before the splash is cleared.
     */
    public void init() {
        long remaining = 3000L;

        Thread.yield();
        canvas = new GameCanvas2(this);
        FakeDisplay.getDisplay(this).setCurrent(canvas);
        canvas.setSplashMode(1);
        while (!canvas.isShown())
            runInitStep();
        for (; remaining > 0; remaining -= runInitStep())
            ;
        canvas.setSplashMode(2);
        for (remaining = 3000L; remaining > 0; remaining -= runInitStep())
            ;
        while (initStep < INIT_STEPS) {
            runInitStep();
        }
        canvas.setSplashMode(0);
        initialized = true;
    }

    /**
     * Reads into a new size-byte array until it is full or the stream ends; bytes past its end
     * stay zero. An IOException gives null.
     */
    public static byte[] readBigFile(String path, int size) {
        byte[] buffer = null;
        InputStream stream = null;
        try {
            stream = MultiME.getResourceAsStream(path.getClass(), "/" + path, "ei");
            buffer = new byte[size];
            // The loop stops when the array is full or when read returns 0 or -1.
            for (int n = 0, r; n < size && (r = stream.read(buffer, n, size - n)) > 0; n += r) {
            }
        } catch (IOException e) {
            buffer = null;
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException e) { }
        }
        return buffer;
    }

    /**
     * Reads one byte into the shared buffer and returns it as a signed byte.
     */
    public static byte readByte(InputStream input) {
        try {
            input.read(byteBuffer, 0, 1);
        } catch (IOException e) {
        }
        return byteBuffer[0];
    }

    /**
     * Adds a leading '/' when it is missing, so "a.bin" and "/a.bin" open the same resource; an
     * empty name throws StringIndexOutOfBoundsException at charAt.
     */
    public static InputStream readFile(String name) {
        InputStream stream;
        if (name.charAt(0) == '/') {
            stream = MultiME.getResourceAsStream(name.getClass(), name, "ei");
        }
        else {
            stream = MultiME.getResourceAsStream(name.getClass(), "/" + name, "ei");
        }
        return stream;
    }

    /**
     * Clears the run clock and any pending finish deadline; when runModeSetting is true, it also
     * shows the current level's name for 3 s.
     */
    public void restart(boolean runModeSetting) {
        gameLogic.reset(true);
        startTime = 0L;
        elapsedTicks = 0L;
        finishDeadline = 0L;
        if (runModeSetting) {
            canvas.showMessage(character.getLevelName(flow.getLevelGroup(), flow.getLevelInGroup()), 3000);
        }
        canvas.onRestart();
    }

    protected void destroyApp(boolean assumed) {
        // Clearing running first lets the run loop leave at its next check.
        running = false;
        // Entering and leaving the canvas monitor waits for any thread that holds that lock.
        synchronized (canvas) {
        }
        destroyed = true;
        flow.shutdown();
        notifyDestroyed();
        return;
    }

    protected void startApp() {
        running = true;
        inBackground = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Opens the menu unless it is already shown, so the game resumes inside the menu. Before init
     * ends there is no menu yet; the run loop opens it afterwards.
     */
    protected void pauseApp() {
        inBackground = true;
        if (!inMenu && initialized)
            gameToMenu();
        System.gc();
    }

    /**
     * When setup is already done (initialized), it is skipped. After it, the level is reset once
     * and flow gets state 0 before the frame loop starts.
     */
    public void run() {
        if (!initialized) {
            init();
        }

        canvas.setCommandListener(canvas);
        restart(false);
        flow.updateState(0);
        if (flow.isRestartRequested()) {
            restart(true);
        }
        long curTime = 0L;
        mainLoop:
        while (running) {

            // The level is reloaded whenever flow's selection differs from the logic's level; the
            // value loadLevel returns goes to both the logic and flow.
            if (gameLogic.getLevel() != flow.getSelectedLevel()) {
                int level = canvas.loadLevel(flow.getSelectedLevel());
                gameLogic.setLevel(level);
                flow.setCurrentLevel(level);
            }

            try {
                // While the menu is open, flow gets state 1 every frame and may ask for a restart.
                if (inMenu) {

                    flow.updateState(1);
                    if (flow.isRestartRequested()) {
                        restart(true);
                    }
                }
                for (int i = physicsLoops; i > 0; i--) {
                    // With clockRunning set, each step adds 20 ticks. For example, 150 such steps
                    // give 3000 ticks, and the finish time sent to flow is 3000 / 10 = 300.
                    if (clockRunning)
                        elapsedTicks += 20L;
                    if (startTime == 0L)
                        startTime = System.currentTimeMillis();
                    int state;
                    // Only the first state-3 step arms the deadline, so repeated 3s do not push
                    // the restart further back.
                    if ((state = gameLogic.step()) == 3 && finishDeadline == 0L) {
                        finishDeadline = System.currentTimeMillis() + 3000L;
                        canvas.showMessage("\u0420\u0430\u0437\u0431\u0438\u043b\u0441\u044f", 3000);
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    // restart sets finishDeadline back to zero, so this fires only once for each
                    // deadline.
                    if (finishDeadline != 0L && finishDeadline < System.currentTimeMillis()) {
                        restart(true);
                    }
                    if (state == 5) {
                        canvas.showMessage("\u0420\u0430\u0437\u0431\u0438\u043b\u0441\u044f", 3000);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        try {
                            // Sleeps up to 1 s, or only until a pending deadline if that comes
                            // sooner: with the deadline 400 ms away, it sleeps 400 ms and then
                            // restarts.
                            long delay = 1000L;
                            if (finishDeadline > 0L) {
                                delay = Math.min(finishDeadline - System.currentTimeMillis(), 1000L);
                            }
                            if (delay > 0L) {
                                Thread.sleep(delay);
                            }
                        } catch (InterruptedException e) {
                        }
                        restart(true);
                    } else if (state == 4) {
                        startTime = 0L;
                        elapsedTicks = 0L;
                    } else if (state == 1 || state == 2) {
                        // State 2 takes 10 ticks off, which is one unit of the time reported to
                        // flow: 3000 ticks become 2990, reported as 299.
                        if (state == 2) {
                            elapsedTicks -= 10L;
                        }

                        goalLoop();
                        flow.setFinishTime(elapsedTicks / 10L);
                        flow.updateState(2);
                        if (flow.isRestartRequested()) {
                            restart(true);
                        }
                        // Flow may clear running while it handles the result, and then the whole
                        // loop ends right away.
                        if (!running) {
                            break mainLoop;
                        }
                    }
                    clockRunning = state != 4;
                }

                if (running) {
                    gameLogic.advanceFrame();
                    long now;
                    // Waits out the rest of the 30 ms frame, at least 1 ms: if 12 ms have passed
                    // since curTime, it waits 18 ms.
                    if ((now = System.currentTimeMillis()) - curTime < FRAME_MILLIS) {
                        try {
                            synchronized (this) {
                                wait(Math.max(FRAME_MILLIS - (now - curTime), 1L));
                            }
                        } catch (InterruptedException e) {
                        }
                        curTime = System.currentTimeMillis();
                    } else {
                        curTime = now;
                    }
                    canvas.repaint();
                }
            } catch (Exception ex) {
            }
        }
        // The platform may have destroyed the MIDlet already.
        if (!destroyed)
            destroyApp(true);
        return;
    }

    /**
     * Shows one of two messages, depending on whether gameLogic reached the finish, and then keeps
     * stepping and drawing frames for 1 s, paced like run. It returns early if the menu opens, or
     * if a step gives 5, in which case it first sleeps out the rest of the second.
     */
    public void goalLoop() {
        long curTime = 0L;
        if (!gameLogic.reachedFinish) {
            canvas.showMessage("\u041d\u0430 \u043a\u043e\u0437\u043b\u0430!", 1000);
        } else {
            canvas.showMessage("\u0424\u0438\u043d\u0438\u0448\u0438\u0440\u043e\u0432\u0430\u043b", 1000);
        }
        long endTime = System.currentTimeMillis() + 1000L;
        while (endTime > System.currentTimeMillis()) {
            long time;
            if (inMenu) {
                canvas.repaint();
                return;
            }
            for (int i = physicsLoops; i > 0; i--) {
                if (gameLogic.step() == 5) {
                    try {
                        if ((time = endTime - System.currentTimeMillis()) > 0L) {
                            Thread.sleep(time);
                        }
                    }
                    catch (InterruptedException e) {}
                    return;
                }
            }
            gameLogic.advanceFrame();
            if ((time = System.currentTimeMillis()) - curTime < FRAME_MILLIS) {
                try {
                    synchronized (this) {
                        wait(Math.max(FRAME_MILLIS - (time - curTime), 1L));
                    }
                }
                catch (InterruptedException e) {}
                curTime = System.currentTimeMillis();
            }
            else
                curTime = time;
            canvas.repaint();
        }
    }

    public void setNumPhysicsLoops(int i) {
        physicsLoops = i;
    }

    public void setMode(int mode) {
        gameLogic.setCameraMode(mode);
    }

    /**
     * Sets the same static state as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ei");
        running = false;
        inBackground = true;
        initStep = 0;
        byteBuffer = new byte[1];
    }

    /**
     * Resets the static flags; byteBuffer becomes null, so readByte needs the static block or
     * staticClinitSuperClone to run again first.
     */
    public static void staticSuperCleaningRoutine() {
        running = false;
        inBackground = false;
        inMenu = false;
        initStep = 0;
        byteBuffer = null;
    }

    static {
        MultiME.classLoaded("ei");
        running = false;
        inBackground = true;
        initStep = 0;
        byteBuffer = new byte[1];
    }
}
