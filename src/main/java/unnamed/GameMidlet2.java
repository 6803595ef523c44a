/*
 * Runs the game's MIDlet lifecycle on a single game thread. startApp starts that thread once on
 * run(), which first calls init(): init shows the canvas and drives loadTick through ten load
 * steps while holding each of two splash screens for at least 3000 ms of load time. run then steps
 * the car physicsLoopCount times per frame, reacts to each step's result code and pads frames to
 * about frameMillis. distance, startTime and finishTime are shared by run, goalLoop and restart,
 * and pauseApp opens the menu through gameToMenu.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMidlet2 extends FakeMIDlet implements Runnable {
	public GameCanvas canvas;

	public LevelManager2 level;

	public Car car;

	public RaceFlow raceFlow;

	private Thread gameThread = null;

	public boolean destroyed = false;

	/**
	 * Physics steps per drawn frame, used by both run and goalLoop; setNumPhysicsLoops changes it.
	 */
	public int physicsLoopCount = 2;

	public long startTime = 0;

	/**
	 * Grows by 20 per physics step while clockRunning is set; run reports distance / 10 as the
	 * result, so 50 steps give 1000 and a result of 100.
	 */
	public long distance = 0;

	/**
	 * Zero means no crash restart is pending; otherwise it is the wall-clock time after which run
	 * restarts the track.
	 */
	public long finishTime = 0;

	public boolean initialized = false;

	public boolean clockRunning = false;

	static {
		MultiME.classLoaded("cf");
	}

	public static boolean running = false;

	public static boolean paused = true;

	public static final int frameMillis = 30;

	public static boolean inMenu = false;

	public static int loadStep = 0;

	public static final int maxPhysicsLoops = 10;

	private static byte[] readBuffer = new byte[1];

	public void gameToMenu() {
		canvas.enterMenu();
		inMenu = true;
		raceFlow.showMenu();
	}

	public void menuToGame() {
		raceFlow.hideMenu();
		inMenu = false;
		canvas.leaveMenu();
	}

	/**
	 * Runs the next load step and returns the milliseconds it took, so init can spend the splash
	 * delays on loading. Steps 1 to 10 build the level, the car, the race flow and its seven parts
	 * in an order where each step needs the earlier ones. Past 10 the counter is stepped back and
	 * the call only sleeps about 100 ms, so further calls use up time without repeating work.
	 */
	private long loadTick() {
		loadStep++;
		canvas.repaint();
		long timestamp = System.currentTimeMillis();

		switch (loadStep) {
		case 1:
			level = new LevelManager2();
			break;
		case 2:
			car = new Car(level);
			canvas.setCar(car);
			break;
		case 3:
			raceFlow = new RaceFlow(this);
			raceFlow.loadPart(1);
			break;
		case 4:
			raceFlow.loadPart(2);
			break;
		case 5:
			raceFlow.loadPart(3);
			break;
		case 6:
			raceFlow.loadPart(4);
			break;
		case 7:
			raceFlow.loadPart(5);
			break;
		case 8:
			raceFlow.loadPart(6);
			break;
		case 9:
			raceFlow.loadPart(7);
			break;
		case 10:
			canvas.setRaceFlow(raceFlow);
			canvas.setOffset(-50, 150);
			setMode(1);
			break;
		default:
			loadStep--;

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {

			}
			break;
		}

		return System.currentTimeMillis() - timestamp;
	}

	public void init() {
		Thread.yield();
		canvas = new GameCanvas(this);
		FakeDisplay.getDisplay(this).setCurrent(canvas);

		canvas.setSplash(1);

		while (!canvas.isShown()) {
			loadTick();
		}

		// The first splash stays up for 3000 ms of measured load time; after loading ends each
		// tick sleeps about 100 ms, so the wait still counts down.
		for (long wait = 3000L; wait > 0L; wait -= loadTick()) {

		}

		canvas.setSplash(2);

		for (long wait = 3000L; wait > 0L; wait -= loadTick()) {

		}

		// Finishes any load steps the two splash delays did not cover before the splash is
		// cleared.
		while (loadStep < 10) {
			loadTick();
		}

		canvas.setSplash(0);
		initialized = true;
	}

	/**
	 * The returned array always has size bytes; if the stream ends early, the rest stays zero.
	 */
	public static byte[] readBigFile(String file, int size) {
		InputStream stream = null;
		byte[] data = null;

		try {
			stream = MultiME.getResourceAsStream(file.getClass(),
					new StringBuffer().append("/").append(file).toString(),
					"cf");
			data = new byte[size];
			// Reads until data is full or the stream ends; a read error gives null.
			for (int n = 0, r; n < size && (r = stream.read(data, n, size - n)) > 0; n += r) {
			}
		} catch (IOException exception) {
			data = null;
		} finally {
			if (stream != null) try { stream.close(); } catch (IOException e) { }
		}

		return data;
	}

	public static byte readByte(InputStream stream) {
		try {
			stream.read(readBuffer, 0, 1);
		} catch (IOException exception) {
			;
		}

		return readBuffer[0];
	}

	/**
	 * A path without a leading slash gets one, so "a.bin" is opened as "/a.bin".
	 */
	public static InputStream readFile(String file) {
		InputStream stream;

		if (file.charAt(0) == '/') {
			stream = MultiME.getResourceAsStream(file.getClass(), file, "cf");
		} else {
			stream = MultiME.getResourceAsStream(file.getClass(),
					new StringBuffer().append("/").append(file).toString(),
					"cf");
		}

		return stream;
	}

	/**
	 * Clearing finishTime also cancels a pending crash restart; the level name is shown for 3000
	 * ms only when resetTime is true.
	 */
	public void restart(boolean resetTime) {
		car.reset(true);
		startTime = 0L;
		distance = 0L;
		finishTime = 0L;

		if (resetTime) {
			canvas.showMessage(
					level.getLevelName(raceFlow.getGroup(), raceFlow.getTrackIndex()),
					3000);
		}

		canvas.reset();
	}

	/**
	 * Entering the canvas monitor waits for any thread that holds it before the race flow is shut
	 * down.
	 */
	protected void destroyApp(boolean forced) {
		running = false;

		synchronized (canvas) {

		}

		destroyed = true;
		raceFlow.shutdown();
		notifyDestroyed();
	}

	/**
	 * Only the first call creates the game thread; later calls after a pause only set the flags.
	 */
	protected void startApp() {
		running = true;
		paused = false;

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	protected void pauseApp() {
		paused = true;

		// Before init ends there is no menu yet; the run loop opens it afterwards.
		if (!inMenu && initialized) {
			gameToMenu();
		}

		System.gc();
	}

	public void run() {
		if (!initialized) {
			init();
		}

		canvas.setCommandListener(canvas);
		restart(false);

		raceFlow.update(0);

		if (raceFlow.restartRequested()) {
			restart(true);
		}

		long lastFrame = 0L;

		while (running) {
			// The mode the canvas returns is passed to both the car and the race flow.
			if (car.getInputMode() != raceFlow.getInputMode()) {
				int mode = canvas.setInputMode(raceFlow.getInputMode());
				car.setInputMode(mode);
				raceFlow.setInputMode(mode);
			}

			try {
				if (inMenu) {
					raceFlow.update(1);

					if (raceFlow.restartRequested()) {
						restart(true);
					}
				}

				for (int loop = physicsLoopCount; loop > 0; loop--) {
					if (clockRunning) {
						distance += 20L;
					}

					if (startTime == 0L) {
						startTime = System.currentTimeMillis();
					}

					int result;

					// Result 3 schedules a restart 3000 ms later, but only if none is pending;
					// serviceRepaints paints the message at once.
					if ((result = car.step()) == 3 && finishTime == 0L) {
						finishTime = System.currentTimeMillis() + 3000L;
						canvas.showMessage("Разбился", 3000);
						canvas.repaint();
						canvas.serviceRepaints();
					}

					if (finishTime != 0L
							&& finishTime < System.currentTimeMillis()) {
						restart(true);
					}

					// Result 5 restarts after a pause of up to 1000 ms, shortened by a pending
					// finishTime: with 400 ms left it sleeps 400 ms.
					if (result == 5) {
						canvas.showMessage("Разбился", 3000);
						canvas.repaint();
						canvas.serviceRepaints();

						try {
							long rest = 1000L;

							if (finishTime > 0L) {
								rest = Math.min(finishTime
										- System.currentTimeMillis(), 1000L);
							}

							if (rest > 0L) {
								Thread.sleep(rest);
							}
						} catch (InterruptedException exception) {
							;
						}

						restart(true);
					} else if (result == 4) {
						startTime = 0L;
						distance = 0L;
					} else if (result == 1 || result == 2) {

						if (result == 2) {
							distance -= 10L;
						}

						goalLoop();

						raceFlow.setResult(distance / 10L);
						raceFlow.update(2);

						if (raceFlow.restartRequested()) {
							restart(true);
						}

						if (!running) {
							break;
						}
					}

					// After any result but 4, the next step adds 20 to distance. The very first
					// step adds nothing, since clockRunning starts false.
					clockRunning = result != 4;
				}

				// Pads each frame to frameMillis: 12 ms after the last frame it waits 18 ms. The
				// wait is at least 1 ms because wait(0) would block until notified.
				if (running) {
					car.updateFrame();
					long timestamp = System.currentTimeMillis();
					if (timestamp - lastFrame < frameMillis) {
						try {
							synchronized (this) {
								wait(Math.max(frameMillis - (timestamp - lastFrame), 1L));
							}
						} catch (InterruptedException exception) {
							;
						}

						lastFrame = System.currentTimeMillis();
					} else {
						lastFrame = timestamp;
					}
					canvas.repaint();
				}
			} catch (Exception e) {
			}
		}

		// The platform may have destroyed the MIDlet already.
		if (!destroyed)
			destroyApp(true);
	}

	/**
	 * Plays out up to one second after the finish, with a message chosen by finishedOnBothWheels,
	 * still stepping the car with the same frame pacing as run. It leaves early when the menu
	 * opens, or when a step returns 5, in which case it first sleeps out the rest of the second.
	 */
	public void goalLoop() {
		long lastFrame = 0L;
		if (!car.finishedOnBothWheels) {
			canvas.showMessage("На заднем колесе!", 1000);
		} else {
			canvas.showMessage("Финиш", 1000);
		}

		for (long timeout = System.currentTimeMillis() + 1000L; timeout > System
				.currentTimeMillis();) {
			if (inMenu) {
				canvas.repaint();
				break;
			}

			for (int loop = physicsLoopCount; loop > 0; loop--) {
				if (car.step() == 5) {
					try {
						long rest;

						if ((rest = timeout - System.currentTimeMillis()) > 0L) {
							Thread.sleep(rest);
						}
					} catch (InterruptedException exception) {
						;
					}

					return;
				}
			}

			car.updateFrame();
			long timestamp = System.currentTimeMillis();
			if (timestamp - lastFrame < frameMillis) {
				try {
					synchronized (this) {
						wait(Math.max(frameMillis - (timestamp - lastFrame), 1L));
					}
				} catch (InterruptedException exception) {
					;
				}

				lastFrame = System.currentTimeMillis();
			} else {
				lastFrame = timestamp;
			}
			canvas.repaint();
		}
	}

	public void setNumPhysicsLoops(int loops) {
		physicsLoopCount = loops;
	}

	public void setMode(int mode) {
		car.setMode(mode);
	}

	/**
	 * Puts the static fields back to their starting values and repeats the static initializer's
	 * call.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cf");
		running = false;
		paused = true;
		loadStep = 0;
		readBuffer = new byte[1];
	}

	/**
	 * Leaves readBuffer null, so readByte needs staticClinitSuperClone to run first.
	 */
	public static void staticSuperCleaningRoutine() {
		running = false;
		paused = false;
		inMenu = false;
		loadStep = 0;
		readBuffer = null;
	}
}
