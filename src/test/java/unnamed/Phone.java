package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the suite's GameMidlet3 in headless MicroEmulator, once per test JVM. */
public class Phone {

    static GameMidlet3 game;

    static GameMidlet3 start() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameMidlet3" });
            for (int i = 0; i < 300 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet3); i++) {
                Thread.sleep(50);
            }
            game = (GameMidlet3) MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 400 && (game.menu == null || game.menu.currentMenu == null || !GameMidlet3.inMenu); i++) {
                Thread.sleep(50);
            }
        }
        return game;
    }
}
