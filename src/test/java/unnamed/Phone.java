package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the suite's GameMidlet3 in headless MicroEmulator, as the phone starts it, and works it
 * through the canvas: keys, commands, and what the menus show.
 */
public class Phone {

    static GameMidlet3 game;

    /** Starts the suite once per test JVM and waits for the main menu. */
    static GameMidlet3 start() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameMidlet3" });
            awaitMainMenu();
        }
        return game;
    }

    /**
     * Starts the suite again on the same phone, its record stores kept, after the bundler's
     * clean-up of the statics that the last run left behind. The phone pauses the suite while it
     * loads (a call comes in) and resumes it.
     */
    static GameMidlet3 restart() throws Exception {
        GameMidlet3.staticSuperCleaningRoutine();
        GameMidlet3.staticClinitSuperClone();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameMidlet3 loading = (GameMidlet3) MIDletBridge.getCurrentMIDlet();
        assertTrue("still loading", loading != game && !loading.initialized);
        loading.pauseApp();
        loading.startApp();
        awaitMainMenu();
        return game;
    }

    private static void awaitMainMenu() throws Exception {
        GameMidlet3 old = game;
        for (int i = 0; i < 400 && (game == old || game.menu == null || game.menu.currentMenu == null
                || !GameMidlet3.inMenu); i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet3) {
                game = (GameMidlet3) MIDletBridge.getCurrentMIDlet();
            }
        }
        assertTrue("the main menu shows", game != old && title().equals("Главное меню"));
    }

    /** Presses and lets go of the key of a game action (Canvas.UP, FIRE, ...). */
    static void press(int gameAction) {
        key(game.view.getKeyCode(gameAction));
    }

    static void key(int keyCode) {
        game.view.keyPressed(keyCode);
        game.view.keyReleased(keyCode);
    }

    /** Moves to the first row that starts with this text and presses fire on it. */
    static void choose(String row) {
        select(row);
        press(Canvas.FIRE);
    }

    /** Moves to the first row that starts with this text. */
    static void select(String row) {
        List rows = rows();
        int index = 0;
        while (index < rows.size() && !rows.get(index).toString().startsWith(row)) {
            index++;
        }
        assertTrue(row + " in " + rows, index < rows.size());
        game.menu.currentMenu.reset();
        for (int i = 0; i < 40 && game.menu.currentMenu.getSelectedIndex() != index; i++) {
            press(Canvas.DOWN);
        }
    }

    static void command(Command command) {
        game.view.commandAction(command, game.view);
    }

    static void back() throws Exception {
        command((Command) field(game.menu, "backCommand"));
    }

    static String title() {
        return game.menu.currentMenu == null ? null : game.menu.currentMenu.title;
    }

    /** From anywhere, back to the main menu. */
    static void home() throws Exception {
        if (!GameMidlet3.inMenu) {
            command(game.view.menuCommand);
            awaitMenu("В игре");
        }
        while (game.menu.currentMenu.getParent() != null && !"В игре".equals(title())) {
            back();
        }
        if ("В игре".equals(title())) {
            choose("Игровое Меню");
            back();
        }
    }

    /** The text of each row of the menu shown now. */
    static List rows() {
        List texts = new ArrayList();
        try {
            Vector items = (Vector) field(game.menu.currentMenu, "items");
            for (int i = 0; i < items.size(); i++) {
                Object item = items.elementAt(i);
                if (item instanceof MenuLabel) {
                    texts.add(((MenuLabel) item).getLabel());
                } else if (item instanceof TextLabel) {
                    texts.add(field(item, "text"));
                } else {
                    MenuItem2 option = (MenuItem2) item;
                    texts.add(option.label + ((Boolean) field(option, "simple") ? "" : option.getText()));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return texts;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    interface Check {
        boolean ok();
    }

    static void await(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, check.ok());
    }

    /** Waits until the game thread runs the menus with this panel shown. */
    static void awaitMenu(final String title) throws InterruptedException {
        await(title, new Check() {
            public boolean ok() {
                return title.equals(title()) && !game.view.gameVisible;
            }
        });
    }

    /** Starts the race on the game menu's choice and waits until it runs. */
    static void startRace() throws InterruptedException {
        choose("Начать>");
        await("the race runs", new Check() {
            public boolean ok() {
                return !GameMidlet3.inMenu && game.view.gameVisible && game.physics.isRunning();
            }
        });
    }
}
