/*
 * Drives a started game through the Phone helpers to check two things in a race. The first is
 * which physics key bits a canvas key press sets under each control scheme. The second is that the
 * menu command pauses the race into the in-game menu and that resuming continues from where the
 * bike stood. Each test begins from the main menu that the @Before method reaches.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The canvas in a race: keys by control scheme, and the menu command. */
public class CanvasTest {

    /**
     * Replaced before every test by the game that Phone.start returns.
     */
    private GameMidlet3 game;

    /**
     * Runs before each test, so no test depends on the screen another test left behind.
     */
    @Before
    public void mainMenu() throws Exception {
        game = Phone.start();
        Phone.home();
    }

    /** Sets the control scheme through the options and starts a race. */
    private void raceWithScheme(String scheme) throws Exception {
        Phone.choose("Опции>");
        // Each choose on the row is expected to step to the next scheme, and the loop stops once a
        // row reads "Управление:" plus the wanted scheme. With three tries and no match, the race
        // still starts with whatever scheme is set.
        for (int i = 0; i < 3 && !Phone.rows().contains("Управление:" + scheme); i++) {
            Phone.choose("Управление:");
        }
        // Goes back out of the options so that "Игровое Меню>" can be chosen from the main menu.
        Phone.back();
        Phone.choose("Игровое Меню>");
        Phone.startRace();
    }

    /** The physics keys while the key is held. */
    private int keysWhileHeld(int keyCode) {
        // Keys are read between press and release. The assert after the release means every call
        // leaves keys at 0 for the next check.
        game.view.keyPressed(keyCode);
        int keys = game.physics.keys;
        game.view.keyReleased(keyCode);
        assertEquals(0, game.physics.keys);
        return keys;
    }

    @Test
    public void schemeOneDrivesWithTheArrowsAndCombinedKeys() throws Exception {
        raceWithScheme("Вариант 1");
        assertEquals(MathUtil2.KEY_GAS, keysWhileHeld(game.view.getKeyCode(Canvas.UP)));
        assertEquals(MathUtil2.KEY_BRAKE, keysWhileHeld(game.view.getKeyCode(Canvas.DOWN)));
        assertEquals(MathUtil2.KEY_FORWARD, keysWhileHeld(game.view.getKeyCode(Canvas.RIGHT)));
        assertEquals(MathUtil2.KEY_BACK, keysWhileHeld(game.view.getKeyCode(Canvas.LEFT)));
        // On scheme one the number keys combine two bits, for example KEY_NUM1 gives KEY_GAS |
        // KEY_BACK.
        assertEquals(MathUtil2.KEY_GAS | MathUtil2.KEY_BACK, keysWhileHeld(Canvas.KEY_NUM1));
        assertEquals(MathUtil2.KEY_GAS | MathUtil2.KEY_FORWARD, keysWhileHeld(Canvas.KEY_NUM3));
        assertEquals(MathUtil2.KEY_BRAKE | MathUtil2.KEY_BACK, keysWhileHeld(Canvas.KEY_NUM7));
        assertEquals(MathUtil2.KEY_BRAKE | MathUtil2.KEY_FORWARD, keysWhileHeld(Canvas.KEY_NUM9));
    }

    @Test
    public void schemesTwoAndThreeUseTheirNumberKeys() throws Exception {
        raceWithScheme("Вариант 2");
        assertEquals(MathUtil2.KEY_GAS, keysWhileHeld(Canvas.KEY_NUM1));
        assertEquals(MathUtil2.KEY_BRAKE, keysWhileHeld(Canvas.KEY_NUM4));
        assertEquals(MathUtil2.KEY_FORWARD, keysWhileHeld(Canvas.KEY_NUM6));
        assertEquals(MathUtil2.KEY_BACK, keysWhileHeld(Canvas.KEY_NUM5));
        // Under scheme two the up arrow sets no bits at all.
        assertEquals(0, keysWhileHeld(game.view.getKeyCode(Canvas.UP)));
        // Returns to the main menu so the options can be reached again for scheme three.
        Phone.home();
        raceWithScheme("Вариант 3");
        assertEquals(MathUtil2.KEY_GAS, keysWhileHeld(Canvas.KEY_NUM3));
        assertEquals(MathUtil2.KEY_BRAKE, keysWhileHeld(Canvas.KEY_NUM6));
        assertEquals(MathUtil2.KEY_FORWARD, keysWhileHeld(Canvas.KEY_NUM5));
        assertEquals(MathUtil2.KEY_BACK, keysWhileHeld(Canvas.KEY_NUM4));
    }

    @Test
    public void theMenuCommandOpensTheInGameMenuAndResumingKeepsTheRace() throws Exception {
        Phone.choose("Игровое Меню>");
        Phone.startRace();
        game.view.keyPressed(game.view.getKeyCode(Canvas.UP));
        // Holding gas for 1.5 seconds lets the bike move before the menu interrupts the race.
        Thread.sleep(1500);
        Phone.command(game.view.menuCommand);
        Phone.awaitMenu("В игре");
        int x = game.physics.score.slots[MathUtil2.REAR].positionX;
        // 5 << 16 is 327680, so the rear slot must be that far past the start.
        assertTrue(x > game.level.getStartX() + (5 << 16));
        // Keys read 0 even though UP was never released, so opening the menu clears held keys.
        assertEquals(0, game.physics.keys);
        Thread.sleep(300);
        Phone.choose("Продолжить");
        Phone.await("the race again", new Phone.Check() {
            public boolean ok() {
                return !GameMidlet3.inMenu && game.view.gameVisible;
            }
        });
        // The rear slot may be up to 1 << 16, which is 65536, behind where it stood. The bike
        // therefore resumed in place and was not reset to the start.
        assertTrue(game.physics.score.slots[MathUtil2.REAR].positionX >= x - (1 << 16));
    }
}
