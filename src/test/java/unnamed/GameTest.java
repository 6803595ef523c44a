/*
 * Plays the game from the main menu through the Phone helpers. It covers the game menu's level,
 * track and league choices and how locked ones are refused, the race clock, crash and restart, and
 * the finish panel with name entry and the saved time. It also covers unlocking the next level and
 * league, the records panel, the help pages, and the in-game menu reached by pausing. Some tests
 * set menu progress fields directly, and some read private fields through Phone.field, to reach a
 * state without playing the earlier tracks. The last tests build ItemListPanel and TextLabel
 * objects directly to check selection, scrolling, painting and word wrap.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the game, played on the phone through the canvas from the main menu. */
public class GameTest {

    /**
     * Replaced before every test by the game that Phone.start returns.
     */
    private GameMidlet3 game;

    /**
     * Starts each test at the main menu with two physics loops. rideToTheFinish raises this to 16
     * when a race has to reach the end.
     */
    @Before
    public void mainMenu() throws Exception {
        game = Phone.start();
        Phone.home();
        game.setNumPhysicsLoops(2);
    }

    /**
     * Polls until the current displayable is an Alert whose text contains the given substring. A
     * substring is enough, so callers can pass part of a longer message.
     */
    private void awaitAlert(final String text) throws InterruptedException {
        Phone.await("alert " + text, new Phone.Check() {
            public boolean ok() {
                Object shown = Display.getDisplay(game).getCurrent();
                return shown instanceof Alert && ((Alert) shown).getString().indexOf(text) >= 0;
            }
        });
    }

    /** Opens the game menu with this level and track and the first league chosen. */
    private void gameMenu(String level, String track) {
        // Choices are made in the order level, track, league. Changing the level also changes the
        // track row, as the level test shows.
        Phone.choose("Игровое Меню>");
        Phone.choose("Уровень:");
        Phone.choose(level);
        Phone.choose("Трек:");
        Phone.choose(track);
        Phone.choose("Лига:");
        Phone.choose("100cc");
    }

    /** Holds gas until the race ends in the results panel. */
    private void rideToTheFinish() throws InterruptedException {
        // Sixteen loops are set here so a gas-only ride reaches "Пройден!" within the wait.
        game.setNumPhysicsLoops(16);
        game.view.keyPressed(game.view.getKeyCode(Canvas.UP));
        Phone.awaitMenu("Пройден!");
        // Releasing UP keeps the held key from carrying into the panels that follow.
        game.view.keyReleased(game.view.getKeyCode(Canvas.UP));
    }

    @Test
    public void startsInTheMainMenu() {
        // The main menu rows must match exactly and in this order.
        assertEquals(Arrays.asList(new String[] { "Игровое Меню>", "Опции>", "Помощь>", "О игре>", "Выйти из игры" }),
                Phone.rows());
    }

    @Test
    public void theGameMenuChoosesLevelTrackAndLeagueAndRefusesLockedChoices() throws Exception {
        // A progress of 0 on the first level leaves Bumps locked, and the refused start below
        // depends on that.
        game.menu.trackProgress[0] = 0;
        gameMenu("Легкий", "Warm up");
        assertEquals(Arrays.asList(new String[] { "Начать>", "Уровень:Легкий", "Трек:Warm up", "Лига:100cc",
                "Рекорды>", "Главное меню" }), Phone.rows());
        Phone.select("Уровень:");
        // RIGHT on the level row moves to "Средний", and the track row follows to "Ramps".
        Phone.press(Canvas.RIGHT);
        assertTrue(Phone.rows().containsAll(Arrays.asList(new String[] { "Уровень:Средний", "Трек:Ramps" })));
        // LEFT returns to "Легкий" before the track list is opened.
        Phone.press(Canvas.LEFT);
        Phone.choose("Трек:");
        assertEquals(Arrays.asList(new String[] { "Warm up", "Small hills", "Bumps" }), Phone.rows());
        Phone.choose("Bumps");
        assertEquals("Трек:Bumps", Phone.rows().get(2));
        Phone.choose("Начать>");
        // The locked track raises an alert and the game stays in the menu.
        awaitAlert("Пройдите больше уровней");
        assertTrue(GameMidlet3.inMenu);

        Phone.choose("Трек:");
        Phone.choose("Warm up");
        Phone.choose("Лига:");
        // 220cc is still locked, so the start is refused and the menu stays.
        Phone.choose("220cc");
        Phone.choose("Начать>");
        assertTrue(GameMidlet3.inMenu);
        Phone.choose("Лига:");
        Phone.choose("100cc");
        Phone.startRace();
        // Index 0 for both world and level corresponds to "Легкий" and "Warm up".
        assertEquals(0, game.level.worldIndex);
        assertEquals(0, game.level.levelIndex);
    }

    @Test
    public void theClockRunsFromTheStartLineAndACrashRestarts() throws Exception {
        gameMenu("Легкий", "Warm up");
        Phone.startRace();
        // The clock stays at 0 for half a second while no key is held.
        Thread.sleep(500);
        assertEquals(0L, game.gameTime);
        // NUM1 is held until the crash message shows.
        game.view.keyPressed(Canvas.KEY_NUM1);
        Phone.await("the clock runs", new Phone.Check() {
            public boolean ok() {
                return game.gameTime > 0L;
            }
        });
        Phone.await("the crash", new Phone.Check() {
            public boolean ok() {
                return "Разбился".equals(game.view.message);
            }
        });
        game.view.keyReleased(Canvas.KEY_NUM1);
        // After the release, the message switches to the track name as the race restarts.
        Phone.await("the restart", new Phone.Check() {
            public boolean ok() {
                return "Warm up".equals(game.view.message);
            }
        });
        assertEquals(4, game.physics.getState());
        // The rear slot must be within 2 << 16, which is 131072, of the start.
        assertEquals(game.level.getStartX(), game.physics.score.slots[MathUtil2.REAR].positionX, 2 << 16);
    }

    @Test
    public void theFinishShowsThePlaceTakesTheNameAndSavesTheTime() throws Exception {
        gameMenu("Легкий", "Warm up");
        Phone.startRace();
        rideToTheFinish();
        List rows = Phone.rows();
        assertTrue(rows.toString(), rows.get(0).toString().endsWith("место!"));
        Phone.choose("Имя -");
        Phone.awaitMenu("Введите имя");
        // These eight presses in the name editor must produce the row "Имя -BAA".
        int[] keys = { Canvas.DOWN, Canvas.DOWN, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE };
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        assertEquals("Имя -BAA", Phone.rows().get(3));
        Phone.choose("Далее");
        rows = Phone.rows();
        // The time text after the "Время:" prefix is reused to find the matching table row.
        String time = rows.get(0).toString().substring("Время:".length());
        // A row is a place digit, the name, a space and the time. Any of the three places is
        // accepted, so the check does not depend on times already stored.
        assertTrue(rows.toString(), rows.contains("1BAA " + time) || rows.contains("2BAA " + time) || rows.contains("3BAA " + time));
        assertTrue(rows.contains("Следующий:Small hills"));
        assertTrue(rows.contains("Переиграть:Warm up"));
        // Finishing the first track raises progress to 1, and the next-track row appears.
        assertEquals(1, game.menu.trackProgress[0]);
        // Reopening the store for track 0,0 confirms that the time was saved and not only shown on
        // screen.
        HighScoreStoreAlt store = new HighScoreStoreAlt();
        store.open(0, 0);
        assertTrue(Arrays.asList(store.formatRow(0)).contains("BAA " + time));
        store.close();

        // "Следующий:" starts the next track, which is seen as levelIndex 1.
        Phone.choose("Следующий:");
        Phone.await("the next track", new Phone.Check() {
            public boolean ok() {
                return !GameMidlet3.inMenu && game.view.gameVisible && game.level.levelIndex == 1;
            }
        });
    }

    @Test
    public void theLastTrackOfALevelOpensTheNextLevelAndLeague() throws Exception {
        // Presets the first two levels at progress 2 and the third at -1, with the level row
        // enabled up to the medium level.
        game.menu.trackProgress[0] = 2;
        game.menu.trackProgress[1] = 2;
        game.menu.trackProgress[2] = -1;
        // Phone.field reads the private menu item so its enabled range can be set and checked.
        MenuItem2 levelItem = (MenuItem2) Phone.field(game.menu, "levelItem");
        levelItem.setLastEnabled(1);
        gameMenu("Легкий", "Bumps");
        Phone.startRace();
        rideToTheFinish();
        // The name step is chosen only when it appears, because not every finish shows "Далее".
        if (Phone.rows().contains("Далее")) {
            Phone.choose("Далее");
        }
        awaitAlert("Вы открыли новую лигу:175cc");
        List rows = Phone.rows();
        // The last track of a level offers no next track, only a replay and the game menu.
        assertFalse(rows.toString().indexOf("Следующий") >= 0);
        assertEquals(Arrays.asList(new String[] { "Переиграть:Bumps", "Игровое Меню" }), rows.subList(rows.size() - 2, rows.size()));
        assertEquals(1, game.menu.leagueProgress);
        assertEquals("the hard level waits for the medium one", -1, game.menu.trackProgress[2]);
        // Finishing the easy level leaves the level row's enabled range at 1.
        assertEquals(1, levelItem.getLastEnabled());
        Phone.choose("Игровое Меню");
        assertTrue(Phone.rows().containsAll(Arrays.asList(new String[] { "Уровень:Легкий", "Трек:Bumps" })));

        Phone.home();
        // Finishing "Steps" on the medium level opens 220cc, sets the hard level's progress to 0
        // and enables the level row up to 2.
        gameMenu("Средний", "Steps");
        Phone.startRace();
        rideToTheFinish();
        if (Phone.rows().contains("Далее")) {
            Phone.choose("Далее");
        }
        awaitAlert("Вы открыли новую лигу:220cc");
        assertEquals(0, game.menu.trackProgress[2]);
        assertEquals(2, levelItem.getLastEnabled());
        // The other tests find 220cc still locked.
        game.menu.leagueProgress = 1;
        ((MenuItem2) Phone.field(game.menu, "leagueItem")).setLastEnabled(1);
    }

    @Test
    public void recordsShowTheTrackAndSwitchLeaguesUpToTheOpenOne() throws Exception {
        // Inserts 4321 under "REC" for index 1, then saves and closes the store before the records
        // panel reads it.
        HighScoreStoreAlt store = new HighScoreStoreAlt();
        store.open(0, 0);
        store.insert(1, "REC".getBytes(), 4321);
        store.save();
        store.close();
        ((MenuItem2) Phone.field(game.menu, "leagueItem")).setLastEnabled(1);
        gameMenu("Легкий", "Warm up");
        Phone.choose("Рекорды>");
        // The records panel opens on the track name and the first league.
        assertEquals(Arrays.asList(new String[] { "Warm up", "Лига:100cc" }), Phone.rows().subList(0, 2));
        Phone.press(Canvas.RIGHT);
        // 4321 hundredths shows as "00:43.21", and the row starts with its place, 1.
        assertEquals(Arrays.asList(new String[] { "Warm up", "Лига:175cc", "1REC  00:43.21", "Назад" }), Phone.rows());
        // With the league row enabled up to 1, RIGHT stays on 175cc.
        Phone.press(Canvas.RIGHT);
        assertEquals("Лига:175cc", Phone.rows().get(1));
        Phone.press(Canvas.LEFT);
        assertEquals("Лига:100cc", Phone.rows().get(1));
        ((MenuItem2) Phone.field(game.menu, "leagueItem")).setLastEnabled(game.menu.leagueProgress);
    }

    @Test
    public void helpPagesAndAbout() throws Exception {
        Phone.choose("Помощь>");
        assertEquals(Arrays.asList(new String[] { "Общие цели>", "Управление>", "Бонусы>", "Рекорды>", "Опции>", "Назад" }),
                Phone.rows());
        Phone.choose("Управление>");
        // The controls help page lists the third scheme.
        assertTrue(Phone.rows().contains("- Вариант 3 -"));
        Phone.choose("Назад");
        // Waits for the help menu before the next back, so the second "Назад" is chosen from the
        // help menu and not from the controls page.
        Phone.awaitMenu("Помощь");
        Phone.choose("Назад");
        Phone.choose("О игре>");
        List rows = Phone.rows();
        assertEquals("Назад", rows.get(rows.size() - 1));
        // The about panel ends with "Назад" and contains this thanks row.
        assertTrue(rows.contains("Thanks for Fox, Owl, Wolf"));
    }

    @Test
    public void theInGameMenuFromAPauseOffersResumeReplayOptionsHelpAndTheGameMenu() throws Exception {
        gameMenu("Легкий", "Warm up");
        Phone.startRace();
        // Pausing and restarting the app while racing brings up the "В игре" menu.
        game.pauseApp();
        game.startApp();
        Phone.awaitMenu("В игре");
        assertEquals(Arrays.asList(new String[] { "Продолжить", "Переиграть:Warm up", "Опции>", "Помощь>", "Игровое Меню" }),
                Phone.rows());
        // Opening options and help from the in-game menu and backing out returns to "В игре".
        Phone.choose("Опции>");
        Phone.back();
        Phone.choose("Помощь>");
        Phone.back();
        Phone.awaitMenu("В игре");
        Phone.choose("Продолжить");
        Phone.await("the race again", new Phone.Check() {
            public boolean ok() {
                return !GameMidlet3.inMenu && game.view.gameVisible;
            }
        });
        game.view.keyPressed(game.view.getKeyCode(Canvas.UP));
        Phone.await("the bike moves", new Phone.Check() {
            public boolean ok() {
                // 8 << 16 is 524288, which the rear slot must pass before the replay is checked.
                return game.physics.score.slots[MathUtil2.REAR].positionX > game.level.getStartX() + (8 << 16);
            }
        });
        game.view.keyReleased(game.view.getKeyCode(Canvas.UP));
        Phone.command(game.view.menuCommand);
        Phone.awaitMenu("В игре");
        Phone.choose("Переиграть:");
        Phone.await("the replay at the start", new Phone.Check() {
            public boolean ok() {
                // The replay puts the rear slot back within 1 << 16 of the start.
                return !GameMidlet3.inMenu && game.view.gameVisible && game.physics.score.slots[MathUtil2.REAR].positionX < game.level.getStartX() + (1 << 16);
            }
        });
        Phone.command(game.view.menuCommand);
        Phone.awaitMenu("В игре");
        Phone.choose("Игровое Меню");
        Phone.awaitMenu("Игровое меню");
        // Leaving for the game menu stops the physics.
        assertFalse(game.physics.isRunning());
    }

    @Test
    public void movingDownFromTheLastChoiceOverTextRowsStaysOnIt() {
        ItemListPanel panel = new ItemListPanel("Список", game, null, null);
        panel.addItem(new TextLabel("a", game));
        panel.addItem(new MenuLabel("b", null, game.menu));
        panel.addItem(new TextLabel("c", game));
        // moveDown stays on the only menu label, at index 1, because text rows cannot be selected.
        panel.moveDown();
        assertEquals(1, panel.getSelectedIndex());
    }

    @Test
    public void aTextPageScrollsToItsLastRowAndWrapsToTheTop() {
        ItemListPanel panel = new ItemListPanel("Список", game, null, null);
        // Thirty rows, all plain text, so the selection walks through every row.
        for (int i = 0; i < 30; i++) {
            panel.addItem(new TextLabel("строка " + i, game));
        }
        Graphics g = Image.createImage(game.view.getWidth(), game.view.getHeight()).getGraphics();
        // Paints after each move, as a running canvas would; 40 moves are enough to reach the last
        // row at index 29.
        for (int i = 0; i < 40 && panel.getSelectedIndex() < 29; i++) {
            panel.moveDown();
            panel.paint(g);
        }
        assertEquals(29, panel.getSelectedIndex());
        // One more move from the last row wraps the selection to index 0.
        panel.moveDown();
        panel.paint(g);
        assertEquals(0, panel.getSelectedIndex());
    }

    @Test
    public void upFromTheOnlyChoiceAtTheTopStaysOnIt() {
        ItemListPanel panel = new ItemListPanel("Список", game, null, null);
        panel.addItem(new MenuLabel("a", null, game.menu));
        panel.addItem(new TextLabel("b", game));
        panel.addItem(new TextLabel("c", game));
        // moveUp from the only menu label, at the top, keeps the selection at 0.
        panel.moveUp();
        assertEquals(0, panel.getSelectedIndex());
    }

    @Test
    public void anEmptyPanelPaints() {
        ItemListPanel panel = new ItemListPanel("Список", game, null, null);
        Graphics g = Image.createImage(game.view.getWidth(), game.view.getHeight()).getGraphics();
        // Painting an empty panel, and painting one emptied by clear, must both finish without
        // throwing.
        panel.paint(g);
        panel.addItem(new TextLabel("a", game));
        panel.clear();
        panel.paint(g);
    }

    @Test
    public void aWordWiderThanTheLineKeepsALineOfItsOwn() throws Exception {
        String word = "Оченьдлинноесловокотороеникакневлезаетвстроку";
        // The word is wider than a line, so it keeps a line of its own with its trailing space,
        // and the rest moves to a second line.
        TextLabel[] lines = TextLabel.wrapText(word + " и ещё", game);
        assertEquals(2, lines.length);
        assertEquals(word + " ", Phone.field(lines[0], "text"));
        assertEquals("и ещё", Phone.field(lines[1], "text"));
    }
}
