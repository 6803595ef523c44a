/*
 * Turns every option off through the menus and checks that each reaches the statics and fields it
 * drives, including plain drawing in a running race. It then exits and starts the suite again with
 * its record stores kept, and checks that the options come back from "GDTRStates". A second test
 * empties the menu's settings store handle between init stages and expects the default progress.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options take effect, and exiting keeps them in "GDTRStates" for the next start of the suite. */
public class SettingsTest {

    /**
     * Each entry is a row label and the value it must show after one press, with a colon between
     * them.
     */
    private static final String[] ALL_OFF = { "Джойстик:Выкл", "Объемность:Выкл", "Тени:Выкл", "Детали Гонщика:Выкл",
        "Детали Байка:Выкл", "Управление:Вариант 2", "Активная камера:Выкл" };

    @Test
    public void optionsTakeEffectAndExitKeepsThemForTheNextStart() throws Exception {
        final GameMidlet3 game = Phone.start();
        Phone.choose("Опции>");
        for (int i = 0; i < ALL_OFF.length; i++) {
            // The text up to and including the colon selects the row, so "Тени:Выкл" becomes
            // "Тени:".
            Phone.choose(ALL_OFF[i].substring(0, ALL_OFF[i].indexOf(':') + 1));
        }
        assertTrue(Phone.rows().containsAll(Arrays.asList(ALL_OFF)));
        assertFalse(Track2.perspectiveEnabled);
        assertFalse(Track2.shadowsEnabled);
        assertEquals(Boolean.FALSE, Phone.field(game.physics, "activeCamera"));
        assertEquals(Boolean.FALSE, Phone.field(game.view, "joystick"));
        assertEquals(1, Phone.field(game.view, "scheme"));
        Phone.back();
        Phone.choose("Игровое Меню>");
        Phone.startRace();
        // The game thread applies the drawing detail, so the test waits for details to reach 0
        // rather than reading it once.
        Phone.await("plain drawing", new Phone.Check() {
            public boolean ok() {
                return game.physics.details == 0;
            }
        });

        Phone.home();
        Phone.choose("Выйти из игры");
        Phone.await("the MIDlet destroyed", new Phone.Check() {
            public boolean ok() {
                return game.finished && MIDletBridge.getCurrentMIDlet() != game;
            }
        });

        // Setting this static back to true before the restart means the check after it can only
        // pass if the value was loaded from the saved settings.
        Track2.perspectiveEnabled = true;
        GameMidlet3 again = Phone.restart();
        Phone.choose("Опции>");
        assertTrue(Phone.rows().containsAll(Arrays.asList(ALL_OFF)));
        assertFalse(Track2.perspectiveEnabled);
        assertEquals(Boolean.FALSE, Phone.field(again.physics, "activeCamera"));
        assertEquals(1, Phone.field(again.view, "scheme"));
    }

    @Test
    public void withoutTheSettingsStoreTheGameStartsFromTheDefaults() throws Exception {
        RaceGame menu = new RaceGame(Phone.start());
        // Stage 1 runs normally, then the store handle is cleared and marked not open, so stage 2
        // proceeds as if no settings store were there.
        menu.initStage(1);
        set(menu, "recordStore", null);
        set(menu, "open", Boolean.FALSE);
        menu.initStage(2);
        assertArrayEquals(new byte[] { 0, 0, -1 }, menu.trackProgress);
        // A fresh start has level progress 1 and track progress 0, 0, -1.
        assertEquals(1, menu.levelProgress);
    }

    /**
     * Writes a private field by reflection, the setter counterpart to Phone.field.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
