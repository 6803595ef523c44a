/*
 * Stand-in for the multi-MIDlet bundler's runtime class multime.FakeDisplay: hands on to the MIDP
 * Display of the MIDlet.
 */
package multime;

import javax.microedition.lcdui.Display;

public class FakeDisplay {

    public static Display getDisplay(FakeMIDlet midlet) {
        return Display.getDisplay(midlet);
    }
}
