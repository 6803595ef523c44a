/*
 * Loads the game in numbered steps while a loading canvas is shown, then runs a frame loop on its
 * own thread that steps the physics world and reacts to each step's result code. startApp creates
 * the thread once; run calls init if needed, and only then are canvas, track, world and race all
 * set. The static flags running, paused, inMenu and loadStep are shared between the platform
 * callbacks and the loop. destroyApp clears running so the loop ends, and the static routines
 * reset these statics.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMidlet extends FakeMIDlet implements Runnable{
	
	/**
	 * Created in init before anything else; loading screens and game frames are drawn on it, and
	 * destroyApp synchronizes on it.
	 */
	public GameDisplay canvas;
	public LevelManager track;
	/**
	 * Built at load step 2 from track; its step() result codes drive the run loop.
	 */
	public FixedMath world;
	public RaceController race;
	
	private Thread gameThread = null;
	
	public boolean destroyed = false;
	
	/**
	 * How many world.step calls run per frame, both in run and in goalLoop.
	 */
	public int numPhysicsLoops = 2;
	public long raceStartTime = 0;
	public long raceTime = 0;
	/**
	 * 0 means no crash countdown; otherwise the time at which a later step forces restart(true).
	 */
	public long finishDeadline = 0;
	public boolean initialized = false;
	
	/**
	 * Recomputed after every step as "result was not 4", so the step after a timer reset adds no
	 * time.
	 */
	public boolean clockRunning = false;
	
	public static boolean running;
	public static boolean paused;
	
	public static final int FRAME_MILLIS = 30;
	public static boolean inMenu;
	
	/**
	 * The canvas switches first; then inMenu routes the run loop's events to race.handleEvent(1).
	 */
	public void gameToMenu(){
		canvas.enterMenu();
		inMenu = true;
		race.openMenu();
	}
	public void menuToGame(){
		race.closeMenu();
		inMenu = false;
		canvas.leaveMenu();
	}
	
	
	/**
	 * Counts completed load steps; 10 means loading is done.
	 */
	public static int loadStep;
	/**
	 * Does one load step, repaints and returns its time in ms. Past step 10 the default branch
	 * undoes the increment and sleeps 100 ms, so extra calls keep loadStep at 10 and only pass
	 * time. Example: loadStep 10 becomes 11, falls to default, goes back to 10 and returns about
	 * 100.
	 */
	private long runLoadStep(){
		loadStep++;
		canvas.repaint();
		long startTime,endTime;
		startTime = System.currentTimeMillis();
		switch(loadStep){
		case 1: track = new LevelManager(); break;
		case 2: world = new FixedMath(track);
				canvas.setWorld(world); break;
		case 3: race = new RaceController(this);
				race.loadPart(1); break;
		case 4: race.loadPart(2); break;
		case 5: race.loadPart(3); break;
		case 6: race.loadPart(4); break;
		case 7: race.loadPart(5); break;
		case 8: race.loadPart(6); break;
		case 9: race.loadPart(7); break;
		case 10: canvas.setRaceController(race);
					canvas.setOffset(-50,150);
					setMode(1); break;
		default: loadStep--;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
		}
		endTime = System.currentTimeMillis();
		return endTime - startTime;
	}
	
	/**
	 * Shows canvas state 1, loads until the canvas is shown, then spends at least 3000 ms of step
	 * time in state 1 and another 3000 ms in state 2, and finishes any steps still missing. If
	 * loading ends early, the default branch's sleeps fill the rest. initialized is set last, so
	 * pauseApp opens the menu only after loading.
	 */
	public void init() {
		Thread.yield();
		canvas = new GameDisplay(this);
		FakeDisplay.getDisplay(this).setCurrent(canvas);
		canvas.setState(1);
		
		while( !canvas.isShown() ){
			runLoadStep();
		}
		
		long i = 3000;
		while( i > 0 ){
			i -= runLoadStep();
		}
		canvas.setState(2);
		
		i = 3000;
		while( i > 0 ){
			i -= runLoadStep();
		}
		
		while( loadStep < 10 ){
			runLoadStep();
		}
		canvas.setState(0);
		initialized = true;
	}
	
	/**
	 * Fills a len-byte array until it is full or the stream ends; on an IOException it returns
	 * null.
	 */
	public static byte[] readBigFile( String name, int len ) {
		InputStream is = null;
		byte res[] = null;
		try {
			is = MultiME.getResourceAsStream(name.getClass(), "/" + name, "bn");
			res = new byte[len];
			// Reads until res is full or the stream ends.
			for( int n = 0, r; n < len && (r = is.read(res, n, len - n)) > 0; n += r ) {
			}
		} catch( IOException e ) {
			res = null;
		} finally {
			if( is != null ) try { is.close(); } catch( IOException e ) { }
		}
		return res;
	}
	
	private static byte[] singleByteBuf;
	
	/**
	 * Reads into one static buffer shared by all callers. On IOException or end of stream it
	 * returns whatever byte the buffer already held.
	 */
	public static byte readByte(InputStream dis){
		try{
			dis.read(singleByteBuf, 0, 1);
		} catch(IOException e){
			
		}
		return singleByteBuf[0] ;
	}
	
	/**
	 * Adds a leading slash when it is missing, e.g. "a.bin" becomes "/a.bin"; the caller must
	 * close the returned stream.
	 */
	public static InputStream readFile( String name ) {
		InputStream is = null;
		if( name.charAt(0) == '/' )
			is = MultiME.getResourceAsStream(name.getClass(), name, "bn");
		else
			is = MultiME.getResourceAsStream(name.getClass(), "/" + name, "bn");
		return is;
	}
	
	/**
	 * Setting finishDeadline back to 0 cancels a running crash countdown. The level name is shown
	 * only when the restart comes from the menu.
	 */
	public void restart( boolean fromMenu ) {
		world.reset(true);
		raceStartTime = 0;
		raceTime = 0;
		finishDeadline = 0;
		
		if(fromMenu)
			canvas.showMessage( track.getLevelName( race.getSelectedTrack(), race.getSelectedLevel() ), 3000 );
		
		canvas.resetView();
	}
	
	/**
	 * Clearing running first stops the loop. The empty synchronized block waits until no other
	 * thread holds the canvas lock before race is shut down.
	 */
	protected void destroyApp(boolean unconditional) {
		running = false;
		synchronized(canvas){
		}
		destroyed = true;
		race.shutdown();
		
		notifyDestroyed();
	}

	protected void startApp() {
		running = true;
		paused = false;
		// A resume after pauseApp only resets the flags; the existing thread keeps running.
		if(gameThread == null){
			gameThread = new Thread(this);
			gameThread.start();
		}	
	}
	
	protected void pauseApp() {
		paused = true;
		// Before init ends there is no menu yet; the run loop opens it afterwards.
		if(!inMenu && initialized){
			gameToMenu();
		}
		System.gc();
	}
	
	
	/**
	 * After setup, each frame syncs the variant, handles menu events, runs the physics steps,
	 * advances the world, waits out the rest of FRAME_MILLIS and repaints. Any exception inside a
	 * frame is dropped and the loop goes on.
	 */
	public void run(){
		if(!initialized){
			init();
		}
		canvas.setCommandListener(canvas);
		restart(false);
		race.handleEvent(0);
		if(race.isRestartRequested()){
			restart(true);
		}
		
		int next,current;
		long lastFrame = 0,time;
		while(running){
			current = world.getVariant();
			if(current != race.getSelectedVariant()){
				// The canvas may return a different variant than the one selected; world and race
				// both get the returned value.
				next=canvas.applyVariant( race.getSelectedVariant() );
				world.setVariant(next);
				race.setVariant(next);
			}
			try{
				if(inMenu){
					race.handleEvent(1);
					if(race.isRestartRequested()) restart(true);
				}
				// While clockRunning is set, each step adds 20 to raceTime. Example: 2 loops add
				// 40, which is 4 after the /10 in submitTime.
				for(int p = numPhysicsLoops;p>0;p--){
					if(clockRunning)
						raceTime += 20;
					if(raceStartTime == 0)
						raceStartTime = System.currentTimeMillis();
					
					// step result: 3 starts the crash countdown, 5 ends the run,
					// 4 resets the timer, 1 and 2 reach a goal
					current = world.step();
					
					// Only the first code 3 sets the deadline, 3000 ms ahead; the steps after it
					// restart the game once that time has passed.
					if(current == 3){
						if(finishDeadline == 0){
							finishDeadline = 3000 + System.currentTimeMillis();
							canvas.showMessage("Разбился!", 3000);
							canvas.repaint();
							canvas.serviceRepaints();
						}
					}
					if(finishDeadline != 0)
						if(finishDeadline < System.currentTimeMillis())
							restart(true);
					
					if(current == 5){
						canvas.showMessage("Разбился!", 3000);
						canvas.repaint();
						canvas.serviceRepaints();
						try{
							long waitTime = 1000;
							// Waits at most 1000 ms, or less if the crash deadline is nearer.
							if(finishDeadline > 0)
								waitTime = Math.min(
										finishDeadline
										-
										System.currentTimeMillis(),
										1000);
							if(waitTime > 0)
								Thread.sleep(
										waitTime
										);
						} catch(InterruptedException ie){
							
						}
						restart(true);
					} else if(
							current == 4)
					{	
						raceStartTime = 0;
						raceTime = 0;
					} else if(
							current == 1
							||
							current == 2)
					{	
						// Example: raceTime 1250 becomes 1240, which is submitted as 124.
						if(current == 2)
							raceTime -= 10;
						goalLoop();
						
						race.submitTime(raceTime/10);
						
						
						race.handleEvent(2);
						if(race.isRestartRequested())
							restart(true);
						if(!running)
							break;
					}
					clockRunning = current != 4;
				}

				if(running){
					world.advanceFrame();
					// lastFrame starts at 0, so the first frame never waits. Example: the last
					// frame was 12 ms ago, so the wait is 18 ms. The max with 1 keeps the argument
					// from being 0, because wait(0) would block until notified.
					if( (time = System.currentTimeMillis()) - lastFrame < FRAME_MILLIS ){
						try{
							synchronized(this){
								wait(
									Math.max(
												FRAME_MILLIS - ( time - lastFrame ),
												1
											)
										);
								}
						} catch(InterruptedException ie){

						}
						lastFrame = System.currentTimeMillis();
					} else{
						lastFrame = time;
					}
					canvas.repaint();
				}else{
					break;
				}
			} catch (Exception e) {
			}
		}
		
		// The platform may have destroyed the MIDlet already.
		if(!destroyed)
			destroyApp(true);
	}
	
	/**
	 * Keeps the world stepping and drawing for up to 1000 ms after a goal. It returns early when
	 * the menu opens, or on code 5 after sleeping out the rest of that second.
	 */
	public void goalLoop(){
		int current;
		long lastFrame = 0,time;
		if(!world.finished){
			canvas.showMessage("На колесо!", 1000);
		} else {
			canvas.showMessage("Финиш!", 1000);
		}
		long stop = 1000 + System.currentTimeMillis();
		while( stop > System.currentTimeMillis() ){
			if(inMenu){
				canvas.repaint();
				return;
			}
			for(int p = numPhysicsLoops;p>0;p--){
				current = world.step();
				if(current == 5){
					try{
						long delay = stop - System.currentTimeMillis();
						if(delay > 0)
							Thread.sleep( delay );
					} catch(InterruptedException ie){
	
					}
					return;
				} 
			}

			world.advanceFrame();
			if( (time = System.currentTimeMillis()) - lastFrame < FRAME_MILLIS ){
				try{
					synchronized(this){
						wait(
								Math.max(
											FRAME_MILLIS - ( time - lastFrame ),
											1
										)
									);
						}
				} catch(InterruptedException ie){
	
				}
				lastFrame = System.currentTimeMillis();
			} else{
				lastFrame = time;
			}
			canvas.repaint();
		}
	}

	public void setNumPhysicsLoops( int i ) { numPhysicsLoops = i; }

	public void setMode( int i ) { world.setMode(i); }
	public static final int DEFAULT_PHYSICS_LOOPS = 10;
	
	
	
	static {
		// Registers the class with MultiME under "bn" and sets the statics; staticClinitSuperClone
		// repeats this. After staticSuperCleaningRoutine, readByte has no buffer until
		// staticClinitSuperClone runs again.
		MultiME.classLoaded("bn");
		running = false;
		paused = true;
		loadStep = 0;
		singleByteBuf = new byte[ 1 ];
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bn");
		running = false;
		paused = true;
		loadStep = 0;
		singleByteBuf = new byte[ 1 ];
	}

	public static void staticSuperCleaningRoutine() {
		running = false;
		paused = false;
		inMenu = false;
		loadStep = 0;
		singleByteBuf = null;
	}


}
