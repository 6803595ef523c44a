package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/*
 * MIDlet entry point: loads the game in small steps while a loading screen is
 * shown, then runs the physics and render loop on its own thread.
 */
public class ScreenHost extends FakeMIDlet
implements Runnable {

	public GameCanvas3 canvas;

	public GameWorld world;

	public TrigTables trigTables;

	public RaceSession session;

	private Thread thread = null;
	public boolean destroyed = false;

	public int physicsLoops = 2;

	public long startTime = 0, elapsed = 0, deadline = 0;

	public boolean initialized = false;

	public boolean clockRunning = false;

	public static boolean running, paused;

	/**
	 * Target frame period in ms. Both frame loops wait out whatever is left of it since the last
	 * frame.
	 */
	public static final int FRAME_MS = 30;
	public static boolean inMenu;
	public static int initStep;

	/**
	 * Equals the number of real cases in runInitStep(). init() loops until initStep reaches the
	 * literal 10, so keep the two in step.
	 */
	public static final int LOAD_STEPS = 10;

	private static byte[] byteBuf;
	static {
		MultiME.classLoaded("p");
		running = false;
		paused = true;
		initStep = 0;
		byteBuf = new byte[1];
	}

	public void gameToMenu() {
		canvas.enterMenu();
		inMenu = true;
		session.showMenu();
	}

	public void menuToGame() {
		session.hideMenu();
		inMenu = false;
		canvas.leaveMenu();
	}

	// performs one chunk of loading work at a time so a progress view can draw in
	// between
	private long runInitStep() {
		// Incremented before the switch so each call runs the next step. Past the last step the
		// default case undoes the increment and sleeps 100 ms, so extra calls leave initStep at 10
		// and still report elapsed time.
		initStep++;
		canvas.repaint();
		long t0 = System.currentTimeMillis();
		switch (initStep) {
			case 1:
				world = new GameWorld();
				break;
			case 2:
				trigTables = new TrigTables(world);
				canvas.setEngine(trigTables);
				break;
			case 3:
				session = new RaceSession(this);
				session.loadPart(1);
				break;
			case 4:
				session.loadPart(2);
				break;
			case 5:
				session.loadPart(3);
				break;
			case 6:
				session.loadPart(4);
				break;
			case 7:
				session.loadPart(5);
				break;
			case 8:
				session.loadPart(6);
				break;
			case 9:
				session.loadPart(7);
				break;
			case 10:
				canvas.setSession(session);
				canvas.setViewOffset(-50, 150);
				setMode(1);
				break;
			default:
				initStep--;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
		}
		// Returns the step's duration in ms so init() can charge it against a screen's display
		// budget.
		return System.currentTimeMillis() - t0;
	}

	public void init() {
		long delay = 3000;
		Thread.yield();
		canvas = new GameCanvas3(this);
		FakeDisplay.getDisplay(this).setCurrent(canvas);

		canvas.setScreen(1);
		// Loading goes on while the canvas is not yet shown, so that wait is not wasted.
		while (!canvas.isShown()) {
			runInitStep();
		}
		// Each screen stays up for about 3000 ms of measured work. Once all steps are done, every
		// call still costs the 100 ms sleep, so these loops always end.
		while (delay > 0) {
			delay -= runInitStep();
		}
		canvas.setScreen(2);
		delay = 3000;
		while (delay > 0) {
			delay -= runInitStep();
		}
		while (initStep < LOAD_STEPS) {
			runInitStep();
		}
		canvas.setScreen(0);
		initialized = true;
	}

	// reads len bytes of the resource /name
	public static byte[] readBigFile(String name, int len) {
		InputStream is = null;
		byte[] arr = null;
		try {
			is = MultiME.getResourceAsStream(name.getClass(), "/"
					+ name, "p");
			arr = new byte[len];
			// until arr is full or the stream ends; a read error gives null
			for (int n = 0, r; n < len && (r = is.read(arr, n, len - n)) > 0; n += r) {
			}
		} catch (IOException e) {
			arr = null;
		} finally {
			if (is != null) try { is.close(); } catch (IOException e) { }
		}
		return arr;
	}

	/**
	 * All callers share one static one-byte buffer. If the read throws, the byte from the previous
	 * call is returned.
	 */
	public static byte readByte(InputStream is) {
		try {
			is.read(byteBuf, 0, 1);
		} catch (IOException e) {
		}
		return byteBuf[0];
	}

	public static InputStream readFile(String name) {
		InputStream is;
		// A name is used as is when it starts with '/', otherwise '/' is added in front. An empty
		// name throws from charAt.
		if (name.charAt(0) == '/')
			is = MultiME.getResourceAsStream(name.getClass(), name, "p");
		else
			is = MultiME.getResourceAsStream(
					name.getClass(), "/" + name, "p");

		return is;
	}

	// restarts the current level; optionally shows the world's message for the
	// session's current level for three seconds
	public void restart(boolean announce) {
		trigTables.reset(true);
		startTime = 0;
		elapsed = 0;
		deadline = 0;
		if (announce)
			canvas.showMessage(world.getLevelTitle(session.getLevelGroup(), session.getLevelIndex()), 3000);
		canvas.reset();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		// Empty block: taking the canvas monitor blocks until any thread holding it lets go,
		// before shutdown goes on.
		synchronized (canvas) {
		}
		destroyed = true;
		// clean up before destruction
		session.shutdown();
		notifyDestroyed();
	}

	protected void startApp() {
		// start/restart the app
		running = true;
		paused = false;
		// The thread is created only once. A later startApp() after a pause only sets the flags
		// again.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void pauseApp() {
		paused = true;
		// pause the app; before init ends there is no menu yet, the run loop opens it afterwards
		if (!inMenu && initialized)
			gameToMenu();
		System.gc();
	}

	// the game loop: drives input, physics ticks, timing and rendering
	public void run() {
		if (!initialized) {
			init();
		}
		canvas.setCommandListener(canvas);

		restart(false);

		session.handleEvent(0);
		if (session.isRestartPending())
			restart(true);

		long lastTime = 0;
		while (running) {

			// keep the engine's and the session's input mode in step with the canvas
			if (trigTables.getInputMode() != session.getInputMode()) {
				int mode = canvas.applyInputMode(session.getInputMode());
				trigTables.setInputMode(mode);
				session.setInputMode(mode);
			}

			try {
				if (inMenu) {
					session.handleEvent(1);
					if (session.isRestartPending())
						restart(true);
				}

				// physicsLoops physics steps run per drawn frame.
				for (int loops = physicsLoops; loops > 0; --loops) {

					// clockRunning is set at the end of each step, so the step right after a tick-4
					// reset adds no time. Each counted step is 20 ms; for example 150 steps give
					// 3000 ms, submitted as 300.
					if (clockRunning)
						elapsed += 20;
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
					}

					int gameTick = trigTables.step();
					// The deadline check keeps a repeated tick 3 from pushing the restart further
					// away. restart() sets deadline back to 0.
					if (gameTick == 3 && deadline == 0) { // crashed: restart in three seconds
						deadline = System.currentTimeMillis() + 3000;
						canvas.showMessage("\u0420\u0430\u0437\u0431\u0438\u043b\u0441\u044f", 3000);
						canvas.repaint();
						canvas.serviceRepaints();
					}
					if (deadline != 0 && deadline < System.currentTimeMillis()) {
						restart(true);
					}

					if (gameTick == 5) { // crashed: restart at once
						canvas.showMessage("\u0420\u0430\u0437\u0431\u0438\u043b\u0441\u044f", 3000);
						canvas.repaint();
						canvas.serviceRepaints();
						try {
							long sleepTime = 1000;
							// Sleeps at most 1000 ms, and never past a pending crash deadline.
							if (deadline > 0)
								sleepTime = Math.min(deadline - System.currentTimeMillis(),
										sleepTime);
							if (sleepTime > 0)
								Thread.sleep(sleepTime); // пауза перед рестартом
						} catch (InterruptedException e) {
						}
						restart(true);
					} else if (gameTick == 4) {
						startTime = 0;
						elapsed = 0;
					} else if (gameTick == 1 ||
							gameTick == 2) { // finished
						// Tick 2 takes off 10 ms, one submitted unit.
						if (gameTick == 2)
							elapsed -= 10;
						goalLoop();
						session.submitTime(elapsed / 10L);
						session.handleEvent(2);
						if (session.isRestartPending())
							restart(true);
						// The finish handling may have cleared running. Leave the step loop at
						// once in that case.
						if (!running)
							break;
					}
					clockRunning = gameTick != 4;
				}

				// synchronize to the step
				if (running) {
					trigTables.prepareFrame();
					long t;
					// wait(0) would block with no timeout, hence the 1 ms floor. For example, 12
					// ms since the last frame gives an 18 ms wait.
					if ((t = System.currentTimeMillis()) - lastTime < FRAME_MS) {
						try {
							synchronized (this) {
								wait(Math.max(FRAME_MS - (t - lastTime), 1));
							}
						} catch (InterruptedException e) {
						}
						lastTime = System.currentTimeMillis();
					} else {
						lastTime = t;
					}
					canvas.repaint();
				}
			} catch (Exception e) {
			}
		}
		// the platform may have destroyed the MIDlet already
		if (!destroyed)
			destroyApp(true);
	}

	/**
	 * Keeps physics and drawing going for about 1000 ms after the finish. It leaves early when the
	 * menu opens, or on tick 5 after sleeping out the rest of that second.
	 */
	public void goalLoop() {
		long lastTime = 0;
		if (!trigTables.normalFinish)
			canvas.showMessage("\u041d\u0430 \u0437\u0430\u0434\u043d\u0435\u043c \u043a\u043e\u043b\u0435\u0441\u0435!", 1000);
		else
			canvas.showMessage("\u0424\u0438\u043d\u0438\u0448", 1000);

		long goal = System.currentTimeMillis() + 1000;
		while (goal > System.currentTimeMillis()) {
			if (inMenu) {
				canvas.repaint();
				return;
			}
			for (int loops = physicsLoops; loops > 0; --loops) {
				if (trigTables.step() == 5) {
					try {
						long sleepTime;
						if ((sleepTime = goal - System.currentTimeMillis()) > 0)
							Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					return;
				}
			}

			trigTables.prepareFrame();
			long t;
			if ((t = System.currentTimeMillis()) - lastTime < FRAME_MS) {
				try {
					synchronized (this) {
						wait(Math.max(FRAME_MS - (t - lastTime), 1));
					}
				} catch (InterruptedException e) {
				}
				lastTime = System.currentTimeMillis();
			} else {
				lastTime = t;
			}
			canvas.repaint();
		}
	}

	public void setNumPhysicsLoops(int loops) {
		this.physicsLoops = loops;
	}

	public void setMode(int mode) {
		trigTables.setMode(mode);
	}

	/**
	 * Repeats the static initializer so the statics can be set back to their starting values.
	 * staticSuperCleaningRoutine() clears them.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("p");
		running = false;
		paused = true;
		initStep = 0;
		byteBuf = new byte[1];
	}

	public static void staticSuperCleaningRoutine() {
		running = false;
		paused = false;
		inMenu = false;
		initStep = 0;
		byteBuf = null;
	}

}
