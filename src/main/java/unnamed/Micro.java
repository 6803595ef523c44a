package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Game MIDlet that owns the canvas, track, world and race controller and runs the game loop on its
 * own thread. Loading is split into steps so the splash and loading screens keep repainting while
 * objects are built.
 */
public class Micro extends FakeMIDlet implements Runnable {
   
   /** The canvas. */
   public GameCanvas4 display;

   /** The track. */
   public Track3 track;
   /** The game world. */
   public GameWorld world;

   /** The race controller. */
   public RaceController2 controller;
   
   /** The game thread. */
   private Thread gameThread = null;

   public boolean destroyed = false;
   /** How many physics loops to run per major loop. */
   public int physicsLoops = 2;

   public long startTime = 0;
   public long distance = 0;
   public long finishTime = 0; // Time at which to end overlay and restart.
   public boolean initialized = false;
   public boolean clockRunning = false;

   public static boolean running; // Is the main game running?
   public static boolean paused; // Has the main game been paused?
   /**
    * Minimum milliseconds between frames, so at most about 33 frames per second.
    */
   public static final int frameDelay = 30;
   public static boolean inMenu; // Is the menu visible?
   public static int frameCount;
   /**
    * Must equal the last numbered case in loadStep; init stops calling loadStep once frameCount
    * reaches it.
    */
   public static final int loadSteps = 10;
   // Buffer for one byte.
   private static byte[] oneByteBuffer;

   /**
    * Change from the game screen to the menu display.
    */
   public void gameToMenu () {
      display.hideGame();
      inMenu = true;
      controller.stop();
   }

   /**
    * Change from the menu screen to the game display.
    */
   public void menuToGame () {
      controller.start();
      inMenu = false;
      display.showGame();
   }

   /**
    * Runs the next loading step and returns the time it took in
    * milliseconds.
    */
   private long loadStep () {
      // The number of calls so far picks the step. The repaint comes before the work, so the
      // screen reflects the previous step.
      frameCount++;
      display.repaint();
      long start = System.currentTimeMillis();
      switch (frameCount) {
      // Order matters: the world needs the track, the controller needs this MIDlet, and step 10
      // needs both the world and the controller.
      case 1:
         track = new Track3();
         break;
      case 2:
         // Create and link the game world to the canvas.
         world = new GameWorld(track);
         display.attachWorld(world);
         break;

      case 3:
         // Create the race controller.
         controller = new RaceController2(this);
         controller.loadPhase(1);
         break;

      case 4:
         controller.loadPhase(2);
         break;
      
      case 5:
         controller.loadPhase(3);
         break;

      case 6:
         controller.loadPhase(4);
         break;
      case 7:
         controller.loadPhase(5);
         break;
      
      case 8:
         controller.loadPhase(6);
         break;
      
      case 9:
         controller.loadPhase(7);
         break;

      case 10:
         display.attachController(controller);

         // Set start line view bias.
         display.setViewOffset(-50, 150);

         setMode(1);
         break;
      default:
         // After step 10, extra calls keep frameCount at 10 and only sleep. Timed screen loops can
         // therefore run out their time on these 100 ms pauses.
         frameCount--;
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) { }
      } // switch
      long finish = System.currentTimeMillis();
      return finish - start;
   }
   
   /**
    * Initialize the game.
    */
   public void init () {
      // Only time spent inside loadStep counts against this budget. Repaints and yields are not
      // counted.
      long ms = 3000;
     
      Thread.yield();

      display = new GameCanvas4(this);
      FakeDisplay.getDisplay(this).setCurrent(display);

      display.setPhase(1);// splash
      // Keep loading until the canvas is shown.
      while (!display.isShown()) {
         // Loading work goes on while the platform brings the canvas up.
         loadStep();
      }
      // Show splash screen for at least 3000 milliseconds.
      for (; ms > 0; ms -= loadStep());

      // Show loading screen for at least 3000 milliseconds.
      display.setPhase(2); // loading
      // Quick steps may return 0, so this loop can run past step 10 and finish on the 100 ms
      // sleeps.
      for (long loadMs = 3000;loadMs > 0;loadMs -= loadStep());
      
      // Finish the remaining load steps.
      while (frameCount < loadSteps) {
         loadStep();
      }

      // Resume from loading screen.
      display.setPhase(0); // norm


      // Now initialized.
      initialized = true;
   }
   
   public static byte[] readBigFile(String filename, int fillesize) {
         byte[] buff = null;
         InputStream br = null;
         try {
            // Always adds a leading slash, so filename must not already start with one.
            br = MultiME.getResourceAsStream(filename.getClass(), "/" + filename, "Micro");
            buff = new byte[fillesize];
            // Reads until buff is full or the stream ends; the rest of buff stays zero. A read
            // error gives null.
            for (int n = 0, r; n < fillesize && (r = br.read(buff, n, fillesize - n)) > 0; n += r) {
            }
         } catch (IOException e) {
            buff = null;
         } finally {
            if (br != null) try { br.close(); } catch (IOException e) { }
         }
         return buff;
   }
   
   public static byte readByte (InputStream is) {
      try {
              // Uses the shared static buffer. If nothing is read, it returns whatever byte the
              // buffer last held. It fails after staticSuperCleaningRoutine until
              // staticClinitSuperClone runs.
              is.read(oneByteBuffer,0,1);
      } catch (IOException e) {
      }
      return oneByteBuffer[0];
   }
      
   public static InputStream readFile (String filename) {
      // An empty name throws here.
      if (filename.charAt(0) == '/') {
         // Absolute path.
         return MultiME.getResourceAsStream(filename.getClass(), filename, "Micro");
      } else {
         // Relative path -- prefix with slash.
         return MultiME.getResourceAsStream(filename.getClass(), "/" + filename, "Micro");
      }
   }

   /**
    * Resets the world and the timing state; optionally shows the start
    * message.
    */
   public void restart (boolean button) {
      world.reset(true);

      // Zeroing startTime lets the physics loop stamp a new start. Zeroing finishTime re-arms the
      // crash timeout.
      startTime = 0;
      distance = 0;
      finishTime = 0;

      if (button) {
         display.showMessage(track.buildMessage(
               controller.getStartX(),
               controller.getStartY()), 3000);
      }
      
      display.refresh();
   }

   /**
    * This is called by the MIDP engine before the game is to be
    * destroyed. It stops the game loop and the controller, then
    * notifies that the game has been destroyed.
    */
   @Override
   protected void destroyApp (boolean unconditional) {
      // Cleared first so the game loop leaves its while on its next check.
      running = false;
      // The empty block waits until no other thread holds the canvas monitor before the game is
      // marked destroyed.
      synchronized (display) {
      }
      destroyed = true;
      controller.stopAll();
      notifyDestroyed();
   }
   
   protected void startApp () {
      running = true;
      paused = false;
      // Only one game thread is ever created. A resume after pauseApp just clears the paused flag.
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }
   
   protected void pauseApp () {
      paused = true;
      // Before init ends there is no controller yet; the game loop opens the menu afterwards.
      if (!inMenu && initialized) {
         gameToMenu();
      }

      System.gc();
   }
   
   /**
    * This is the main game loop. It initializes the game if needed,
    * sets up the command listener, resets the track and then runs the
    * physics and repaint loop until the game stops running.
    */
   public void run () {
      
      // Initialize game data.
      if (!initialized) {
         init();
      }

      // Set buttons to trigger commandAction().
      display.setCommandListener(display);

      // Reset track.
      restart(false);
      
      controller.setState(0);

      if (controller.isRestartRequested()) {
         // If we're told to restart, do it.
         restart(true);
      }
      
      long lastTime = 0;

      /*
       * This is the main game loop.
       */
      while (running) {
         // Update car state to reflect controller state.
         if (world.getItem() != controller.getStateCode()) {
            int item = display.resolveItem(
                  controller.getStateCode());
            world.setItem(item);
            
            /*
             * Update controller's state to reflect car, so that it can't be
             * forced to an invalid state.
             */
            controller.applyState(item);
         }

         try {
            // Enter into the menu.
            if (inMenu) {
               controller.setState(1);
               if (controller.isRestartRequested()) {
                  restart(true);
               }
            }
            
            /*
             * This is the simulator's physics loop.
             */
            for (int loops = physicsLoops; loops > 0; loops--) {

               // Driven by the previous iteration's result, which is set at the end of this loop.
               // Each counted loop adds 20, so 100 loops give 2000.
               if (clockRunning) {
                  distance += 20;
               }

               if (startTime == 0) {
                  startTime = System.currentTimeMillis();
               }

               // Update the world.
               int result;
               // Only the first result 3 sets the deadline. Later ones are ignored until restart
               // clears finishTime.
               if ((result = world.advance()) == 3 && finishTime == 0) {
                  finishTime =
                     System.currentTimeMillis() + 3000;
                  display.showMessage("Разбился", 3000);
                  display.repaint();        
                  display.serviceRepaints();
               }

               if (finishTime != 0 &&
                     finishTime < System.currentTimeMillis()) {
                  restart(true);
               }

               if (result == 5) {
                  // Crashed
                  display.showMessage("Разбился", 3000);
                  display.repaint();        
                  display.serviceRepaints();
                  try {
                     long waitTime = 1000;
                     if (finishTime > 0) {
                        // Waits at most 1000 ms, or less if the crash deadline comes sooner. The >
                        // 0 check skips a deadline already passed.
                        waitTime = Math.min(finishTime -
                              System.currentTimeMillis(), 1000);
                     }
                     if (waitTime > 0) {
                        Thread.sleep(waitTime);
                     }
                  } catch (InterruptedException ie) {
                  }
                  restart(true);
                  
               } else if (result == 4) {
                  // Reset.
                  startTime = 0;
                  distance = 0;
                  
               } else if (result == 1 || result == 2) {
                  
                  // Run the finish sequence.
                  if (result == 2) {
                     // Result 2 takes one step of 10 off the distance. The controller gets
                     // distance / 10, so 200 becomes 20, or 19 after the deduction.
                     distance -= 10;
                  }
                  goalLoop();
                  
                  controller.update(distance / 10);
                  
                  controller.setState(2);

                  // Restart if we've been asked to.
                  if (controller.isRestartRequested()) {
                     restart(true);
                  }

                  // Quit if quit signal was received.                     
                  if (!running) {
                     // This leaves only the physics loop. The outer while sees running and ends
                     // the game.
                     break;
                  }
               }

               /*
                * Distance only accumulates while the result is not a reset
                * on the start line.
                */
               clockRunning = !(result == 4);
               
            } // physics loop
            
            // Perform other updates.
            if (running) {
               world.tick();
               long currentTime;
               if ((currentTime = System.currentTimeMillis()) - lastTime < frameDelay) {
                  try {
                     synchronized (this) {
                        // Waits out the rest of the frame; 12 ms elapsed gives an 18 ms wait. The
                        // floor of 1 matters because wait(0) would wait indefinitely.
                        wait(Math.max(frameDelay - 
                                      (currentTime - lastTime), 
                                      1));
                     }
                  } catch (InterruptedException e) {
                  }
                  lastTime = System.currentTimeMillis();
               } else {
                  lastTime = currentTime;
               }

               display.repaint();
            }
         } catch (Exception e) { }
      } // game loop
      
      // The thread ends by shutting the game down itself, unless the platform already did.
      if (!destroyed)
         destroyApp(true);
   }
   
   
   /*
    * Shows the end message and keeps the simulation running for one second.
    */
   public void goalLoop () {
      long lastTime = 0;
      if (!world.frontWheelDown)
         display.showMessage("На заднем колесе!", 1000);
      else
         display.showMessage("Финиш", 1000);
      // Local deadline; it hides the finishTime field, which is not touched here.
      long finishTime = System.currentTimeMillis() + 1000;
      // For 1000 milliseconds, keep running the physics.
      while (finishTime > System.currentTimeMillis()) {
         // Entering the menu cuts the finish sequence short.
         if (inMenu) {
            display.repaint();        
            break;
         }
         for (int loops = physicsLoops; loops > 0; loops--) {

            // Update the world.
            int result;
            // A crash during the finish holds until the one-second deadline, then returns without
            // more frames.
            if ((result = world.advance()) == 5) {
               // Crashed
               try {
                  long waitTime;
                  if ((waitTime = finishTime -
                        System.currentTimeMillis()) > 0) {
                     Thread.sleep(waitTime);
                  }
               } catch (InterruptedException ie) {
               }
               return;
            }
         }

         world.tick();

         long currentTime;

         if ((currentTime = System.currentTimeMillis()) -
               lastTime < frameDelay) {

            // Wait until next frame.
            try {
               synchronized (this) {
                  // Same frame pacing as run, with the same minimum wait of 1 ms.
                  wait(Math.max(frameDelay - 
                        (currentTime - lastTime), 
                        1));
               }
            } catch (InterruptedException e) {
            }

            lastTime = System.currentTimeMillis();
         } else {
            lastTime = currentTime;
         }
         display.repaint();
      }
   }
   
   /**
    * Sets the number of physics loops to run per major loop.
    * 
    * @param loops the number of physics loops to run per major loop
    */
   public void setNumPhysicsLoops (int loops) {
      physicsLoops = loops;
   }

   /**
    * Passes the mode to the game world.
    */
   public void setMode (int mode) {
      world.setMode(mode);
   }
   
   
   
   
   static {
      // staticClinitSuperClone repeats this setup so the static state can be rebuilt after
      // staticSuperCleaningRoutine.
      MultiME.classLoaded("Micro");
      running = false;
      paused  = true;
      frameCount = 0;
      oneByteBuffer = new byte[1];
   }
   
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("Micro");
      running = false;
      paused  = true;
      frameCount = 0;
      oneByteBuffer = new byte[1];
   }
   
   public static void staticSuperCleaningRoutine() {
      running = false;
      paused  = false;
      inMenu = false;
      frameCount = 0;
      oneByteBuffer = null;
   }

}
