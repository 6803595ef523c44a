/*
 * Runs the game as a MIDlet: startApp starts one worker thread, whose run first finishes init and
 * then loops until running goes false. init is a ten-step load paced across two splash screens.
 * Each loop pass syncs the physics model with the level, lets the level handle menu state and runs
 * physicsLoops physics steps. It then reacts to their result codes (crash, clock reset, goal) and
 * paces frames to about 30 ms. Restarts, menu switches and timing go through instance fields and
 * the static flags running, paused, inMenu and loadStep, which the lifecycle methods also set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameApp extends FakeMIDlet implements Runnable {
    public ColorGraphics canvas;
    public TrackMap board;
    public MathUtil physics;
    public LevelController level;
    private Thread thread = null;
    public boolean destroyed = false;
    /**
     * Physics steps per frame in run and goalLoop; both loops count it down to 1, so zero or less
     * runs no steps.
     */
    public int physicsLoops = 2;
    /**
     * Wall-clock time of the first step after a restart; 0 means unset, and the next step fills it
     * in.
     */
    public long startTime = 0;
    /**
     * Race clock that is handed to the level as gameTime / 10 when a goal is reached.
     */
    public long gameTime = 0;
    /**
     * Wall-clock moment after which a crash restarts the track; 0 means no crash is pending, which
     * also lets only the first code 3 set it.
     */
    public long deadline = 0;
    public boolean initialized = false;
    /**
     * Whether the next physics step advances gameTime; it is set from the previous step's result.
     */
    public boolean clockRunning = false;
    public static boolean running;
    public static boolean paused;
    public static final int FRAME_MILLIS = 30;
    public static boolean inMenu;
    /**
     * Count of load steps done; runLoadStep never lets it pass 10.
     */
    public static int loadStep;
    public static final int DEFAULT_PHYSICS_LOOPS = 10;
    private static byte[] byteBuffer;

    static {
        MultiME.classLoaded("cp");
        running = false;
        paused = true;
        loadStep = 0;
        byteBuffer = new byte[1];
    }
    
    /**
     * Setting inMenu makes the run loop hand each frame to level.processState(1) and makes
     * goalLoop stop early.
     */
    public void gameToMenu() {
        canvas.enterMenu();
        inMenu = true;
        level.openMenu();
    }
    
    /**
     * Undoes gameToMenu in the opposite order: the level closes its menu before the canvas goes
     * back to game view.
     */
    public void menuToGame() {
        level.closeMenu();
        inMenu = false;
        canvas.enterGame();
    }
    
    /**
     * Does the next of ten load steps and returns the milliseconds it took, sleep included. The
     * repaint comes first so the canvas can show the new loadStep. Steps must run in order:
     * MathUtil needs the TrackMap from step 1, loadPart needs the controller from step 3, and step
     * 10 gives the canvas the finished level.
     */
    private long runLoadStep() {
        loadStep++;
        canvas.repaint();
        long time = System.currentTimeMillis();
        switch (loadStep) {
            case 1:
                board = new TrackMap();
                break;
            case 2:
                physics = new MathUtil(board);
                canvas.setPhysics(physics);
                break;
            case 3:
                level = new LevelController(this);
                level.loadPart(1);
                break;
            case 4:
                level.loadPart(2);
                break;
            case 5:
                level.loadPart(3);
                break;
            case 6:
                level.loadPart(4);
                break;
            case 7:
                level.loadPart(5);
                break;
            case 8:
                level.loadPart(6);
                break;
            case 9:
                level.loadPart(7);
                break;
            case 10:
                canvas.setLevel(level);
                canvas.setOffset(-50, 150);
                setMode(1);
                break;
            // Past step 10 the counter is put back to 10 and the call only sleeps 100 ms, so
            // callers can keep calling it to fill time.
            default:
                loadStep--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
        }
        return System.currentTimeMillis() - time;
    }
    
    /**
     * Shows splash screen 1 and runs load steps until the canvas is on screen, then until 3000 ms
     * of step time have passed. It does the same for screen 2, then finishes any steps left before
     * switching to screen 0. Example: if all ten steps take 500 ms in total, the first screen then
     * spends about 25 more calls of 100 ms sleeping. initialized is set last, so pauseApp opens no
     * menu during loading.
     */
    public void init() throws IOException {
        Thread.yield();
        canvas = new ColorGraphics(this);
        FakeDisplay.getDisplay(this).setCurrent(canvas);
        canvas.setScreen(1);
        long timeCount = 3000;
        // Steps run here are not counted against the 3000 ms budget.
        while (!canvas.isShown()) {
            runLoadStep();
        }
        while (timeCount > 0) {
            timeCount = timeCount - runLoadStep();
        }
        canvas.setScreen(2);
        timeCount = 3000;
        while (timeCount > 0) {
            timeCount = timeCount - runLoadStep();
        }
        while (loadStep < 10) {
            runLoadStep();
        }
        canvas.setScreen(0);
        initialized = true;
    }
    
    /**
     * Reads until length bytes are filled or the stream ends; bytes past its end stay zero. An
     * IOException gives null.
     */
    public static byte[] readBigFile(String filename, int length) {
        byte[] byteArray = null;
        InputStream stream = null;
        try {
            // A leading slash is always added here; readFile adds one only when it is missing.
            stream = MultiME.getResourceAsStream(filename.getClass(), "/" + filename, "cp");
            byteArray = new byte[length];
            // read may return fewer bytes than asked, so n moves on by r each pass; the loop ends
            // when length bytes are in or read returns 0 or -1.
            for (int n = 0, r; n < length && (r = stream.read(byteArray, n, length - n)) > 0; n += r) {
            }
        } catch (IOException e) {
            byteArray = null;
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException e) { }
        }
        return byteArray;
    }
    
    /**
     * Reads one byte into the shared static buffer and returns it signed, in -128..127; an
     * IOException is ignored.
     */
    public static byte readByte(InputStream is) {
        try {
            is.read(byteBuffer, 0, 1);
        } catch (IOException e) {
        }
        return byteBuffer[0];
    }
    
    public static InputStream readFile(String filename) {
        InputStream stream;
        // Example: "track.bin" becomes "/track.bin", while "/track.bin" is used as is. An empty
        // name throws StringIndexOutOfBoundsException from charAt.
        if (filename.charAt(0) == '/')
            stream = MultiME.getResourceAsStream(filename.getClass(), filename, "cp");
        else
            stream = MultiME.getResourceAsStream(filename.getClass(), "/" + filename, "cp");
        return stream;
    }
    
    /**
     * Puts the physics back to its start and zeroes the clock fields, so the next step takes a new
     * startTime and a later crash can set a new deadline. With displayScore, the track name for
     * the current level and track shows for 3000 ms.
     */
    public void restart(boolean displayScore) {
        physics.reset(true);
        startTime = 0;
        gameTime = 0;
        deadline = 0;
        if (displayScore)
            canvas.showMessage(board.getTrackName(level.getLevelIndex(), level.getTrackIndex()), 3000);
        canvas.resetView();
    }
    
    protected void destroyApp(boolean unconditional) {
        running = false;
        // The empty block returns only once no other thread holds the canvas lock, so teardown
        // waits for any code synchronized on the canvas to leave it.
        synchronized (canvas) {
        }
        // Marks the app destroyed so that run, on leaving its loop, does not call destroyApp a
        // second time.
        destroyed = true;
        this.level.shutdown();
        this.notifyDestroyed();
    }
    
    protected void startApp() {
        this.running = true;
        this.paused = false;
        // Only the first start makes the thread; after a pause, startApp just sets the flags again
        // and the same thread goes on.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
    
    protected void pauseApp() {
        this.paused = true;
        // Before init ends there is no menu yet; the run loop opens it afterwards.
        if (!inMenu && initialized)
            this.gameToMenu();
        System.gc();
    }
    
    public void run() {
        long nextFrame = 0;
        if (!initialized) {
            try {
                init();
            } catch (IOException e) {
                // An IOException from loading becomes an unchecked RuntimeException with no
                // message, which ends the thread.
                throw new RuntimeException();
            }
        }
        canvas.setCommandListener(canvas);
        restart(false);
        // processState(0) runs once before the loop; if the level then asks for a restart, the
        // track restarts with its name shown.
        level.processState(0);
        if (level.needsRestart())
            restart(true);
        while (running) {
            // When the level's model differs from the physics model, the canvas resolves it and
            // both take the resolved value.
            if (physics.getModel() != level.getModel()) {
                int newPhysicsModel = canvas.resolveModel(level.getModel());
                physics.setModel(newPhysicsModel);
                level.setModel(newPhysicsModel);
            }
            // Any exception in a pass is caught and dropped, so the loop goes on with the next
            // frame.
            try {
                if (inMenu) {
                    level.processState(1);
                    if (level.needsRestart())
                        restart(true);
                }
                for (int i = physicsLoops; i > 0; i--) {
                    // While clockRunning is set, each step adds 20 to gameTime. With physicsLoops
                    // 2, that is 40 per frame.
                    if (clockRunning)
                        gameTime = gameTime + 20;
                    if (startTime == 0)
                        startTime = System.currentTimeMillis();
                    int physicsResponse = physics.step();
                    // Code 3 starts a 3000 ms deadline once and shows the message; serviceRepaints
                    // makes it draw before more steps run.
                    if (physicsResponse == 3 && deadline == 0) {
                        deadline = System.currentTimeMillis() + 3000;
                        canvas.showMessage("Разбился", 3000);
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    // Checked on every step, so a pending deadline restarts the track even when
                    // later steps return other codes.
                    if (deadline != 0 && deadline < System.currentTimeMillis())
                        restart(true);
                    // Code 5 restarts after a pause of at most 1000 ms, cut short by a pending
                    // deadline. Example: a deadline 400 ms away gives a 400 ms sleep, and one
                    // already past gives a negative value and no sleep.
                    if (physicsResponse == 5) {
                        canvas.showMessage("Разбился", 3000);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        try {
                            long sleptTime = 1000;
                            if (deadline > 0)
                                sleptTime = Math.min(deadline - System.currentTimeMillis(),
                                                     1000);
                            if (sleptTime > 0)
                                Thread.sleep(sleptTime);
                        } catch (InterruptedException e) {
                        }
                        restart(true);
                    } else if (physicsResponse == 4) {
                        // Resets the clock. clockRunning is then false, so the next step adds no
                        // time.
                        startTime = 0;
                        gameTime = 0;
                    } else if (physicsResponse == 1 || physicsResponse == 2) {
                        // Code 2 takes 10 off gameTime first. Either code plays goalLoop, then
                        // hands gameTime / 10 to the level. Example: 150 counted steps with code 1
                        // give gameTime 3000 and submit 300.
                        if (physicsResponse == 2)
                            gameTime = gameTime - 10;
                        goalLoop();
                        level.submitTime(gameTime / 10);
                        level.processState(2);
                        if (level.needsRestart())
                            restart(true);
                        // If level handling stopped the app, leave the step loop at once.
                        if (!running)
                            break;
                    }
                    // Code 4 stops the clock for the following step; any other code lets it run.
                    clockRunning = (physicsResponse != 4);
                }
                if (running) {
                    physics.updateFrame();
                    long newTime = System.currentTimeMillis();
                    // If fewer than 30 ms have passed since the last frame mark, wait out the
                    // rest, at least 1 ms. Example: 12 ms since the mark gives wait(18). On the
                    // first pass nextFrame is 0, so there is no wait.
                    if (newTime - nextFrame < FRAME_MILLIS) {
                        try {
                            synchronized (this) {
                                wait(Math.max(FRAME_MILLIS - (newTime - nextFrame),
                                              1));
                            }
                        } catch (InterruptedException e) {
                        }
                        // The mark is taken after the wait, so the next frame counts from when
                        // this one resumed.
                        nextFrame = System.currentTimeMillis();
                    } else {
                        nextFrame = newTime;
                    }
                    canvas.repaint();
                }
            } catch (Exception e) {
            }
        }
        // Reached only after running goes false; the platform may have destroyed the MIDlet already.
        if (!destroyed)
            destroyApp(true);
    }
    
    /**
     * Plays out a goal for up to 1000 ms: it shows one of two messages chosen by physics.finished
     * and keeps stepping physics and redrawing at the same 30 ms pacing as run. It returns early
     * when the menu opens, or when a step gives code 5, in which case it first sleeps out the rest
     * of the second. gameTime is not advanced here, so the time submitted afterwards leaves this
     * second out.
     */
    public void goalLoop() {
        long nextFrame = 0;
        if (!physics.finished)
            canvas.showMessage("На козла!", 1000);
        else
            canvas.showMessage("Финишировал", 1000);
        long endTime = System.currentTimeMillis() + 1000;
        while (endTime > System.currentTimeMillis()) {
            if (inMenu) {
                canvas.repaint();
                return;
            }
            for (int i = physicsLoops; i > 0; i--) {
                int physicsResponse = physics.step();
                if (physicsResponse == 5) {
                    try {
                        long sleptTime =
 (endTime - System.currentTimeMillis());
                        if (sleptTime > 0)
                            Thread.sleep(sleptTime);
                    } catch (InterruptedException e) {
                    }
                    return;
                }
            }
            physics.updateFrame();
            long newTime = System.currentTimeMillis();
            if (newTime - nextFrame < FRAME_MILLIS) {
                try {
                    synchronized (this) {
                        wait(Math.max(FRAME_MILLIS - (newTime - nextFrame), 1));
                    }
                } catch (InterruptedException e) {
                }
                nextFrame = System.currentTimeMillis();
            } else {
                nextFrame = newTime;
            }
            canvas.repaint();
        }
    }
    
    /**
     * Takes effect at the next frame, as run and goalLoop read physicsLoops each time they start
     * their step loop.
     */
    public void setNumPhysicsLoops(int newValue) {
        physicsLoops = newValue;
    }
    
    /**
     * Needs physics, which is created in load step 2; runLoadStep sets mode 1 once loading
     * finishes.
     */
    public void setMode(int newValue) {
        physics.setMode(newValue);
    }

    // Runs the static initialisation again
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cp");
        running = false;
        paused = true;
        loadStep = 0;
        byteBuffer = new byte[1];
    }

    // Clears the static state
    public static void staticSuperCleaningRoutine() {
        // Unlike the static initializer, this leaves paused false and also clears inMenu.
        // byteBuffer becomes null, so readByte throws NullPointerException until
        // staticClinitSuperClone runs again.
        running = false;
        paused = false;
        inMenu = false;
        loadStep = 0;
        byteBuffer = null;
    }
}
