/*
 * Stand-in for the multi-MIDlet bundler's runtime class multime.FakeMIDlet (the bundler's own
 * runtime is served by no registry). Each game MIDlet of the suite extends it; here it is simply a
 * MIDP MIDlet, so MicroEmulator starts the subclass directly.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);
}
