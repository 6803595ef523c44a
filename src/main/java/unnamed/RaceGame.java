/*
 * Runs the game's menu screens and race-result flow, and keeps settings and unlock progress in one
 * record-store record. initStage must be called with stages 1 through 7 in order: stage 1
 * allocates state and opens the store, 2 reads the saved record and player name, 3 decodes the
 * settings into fields and global toggles, and 4 to 7 build and link the panels, ending on the
 * main menu. selectScreen then runs a blocking menu loop. Key handlers, commands and onItemChosen
 * change the MenuItem2 selectors and switch panels through setList, and saveRecords copies the
 * selector values back into recordSetting before writing it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Builds and runs the whole menu system, keeps the per-level track, level and league progress, and
 * persists settings as one 19-byte record. Byte slots: 0 perspective, 1 shadows, 2 biker details,
 * 3 bike details, 4 camera, 5 league progress, 6 level progress, 7-9 track progress per level, 10
 * level, 11 track, 12 league, 13 joystick, 14 control, 15 unused, 16-18 player name.
 */
public class RaceGame implements ScreenController, Runnable {

	// saved settings, one byte per slot (-127 = not set)
	private byte[] recordSetting;

	// the MIDlet
	private GameMidlet3 midlet;
	/**
	 * Opened for one level and track in selectScreen and showRecords, queried by league index,
	 * then closed.
	 */
	private HighScoreStoreAlt highScores;

	// menu system
	public ItemListPanel currentMenu;
	/**
	 * nextCommand acts as FIRE on the current panel; backCommand goes to the parent panel, or back
	 * to the race from inGameMenu.
	 */
	private Command nextCommand;
	private Command backCommand;
	private ItemListPanel mainMenu;
	private ItemListPanel gameMenu;
	private ItemListPanel optionsMenu;
	private ItemListPanel aboutMenu;
	private ItemListPanel helpMenu;
	private ItemListPanel resetRecordsMenu;
	private ItemListPanel fullResetMenu;
	private ItemListPanel resultMenu;
	private ItemListPanel inGameMenu;
	private MenuLabel gameMenuLink;
	private MenuLabel optionsLink;
	private MenuLabel helpLink;
	private MenuItem2 levelItem;
	private ItemListPanel levelMenu;
	private MenuItem2 trackItem;
	private ItemListPanel trackMenu;
	private MenuItem2 leagueItem;
	private ItemListPanel leagueMenu;
	private ItemListPanel recordsListMenu;
	private MenuLabel recordsLink;
	private MenuItem2 startItem;
	private MenuItem2 joystickItem;
	private MenuItem2 perspectiveItem;
	private MenuItem2 shadowsItem;
	private MenuItem2 bikerDetailsItem;
	private MenuItem2 bikeDetailsItem;
	private MenuItem2 controlItem;
	private MenuItem2 cameraItem;
	private MenuLabel resetRecordsLink;
	private MenuLabel fullResetLink;
	private MenuItem2 yesItem;
	private MenuItem2 noItem;
	private MenuLabel aboutLink;
	private ItemListPanel goalsMenu;
	private MenuLabel goalsLink;
	private ItemListPanel controlsHelpMenu;
	private MenuLabel controlsHelpLink;
	private ItemListPanel bonusMenu;
	private MenuLabel bonusLink;
	private ItemListPanel recordsHelpMenu;
	private MenuLabel recordsHelpLink;
	private ItemListPanel legacyOptionsMenu;
	private MenuLabel legacyOptionsLink;
	private ItemListPanel nameEntryMenu;
	private MenuItem2 backItem;
	private MenuItem2 gameMenuItem;
	private MenuItem2 resumeItem;
	private MenuItem2 mainMenuItem;
	private MenuItem2 exitItem;
	private MenuItem2 replayItem;
	private MenuItem2 nextRaceItem;
	private MenuItem2 continueItem;
	private MenuItem2 nameItem;
	/**
	 * Race time in hundredths of a second, as formatTime reads it; -1 until setRaceTime is called.
	 */
	private long raceTime;
	/**
	 * Scratch results of the last formatTime call.
	 */
	private int seconds;
	private int hundredths;
	private String timeText;
	/**
	 * Three name bytes, replaced by nameEntryMenu.getChars whenever setList shows the result
	 * panel.
	 */
	private byte[] playerName;
	/**
	 * Highest unlocked track index per level; -1 means the level has no open track yet.
	 */
	byte[] trackProgress = new byte[3];
	/**
	 * Highest unlocked league index; at 3 the fourth league is offered.
	 */
	byte leagueProgress = 0;
	byte levelProgress = 0;
	/**
	 * Track remembered for each level, so switching the level restores that level's last choice.
	 */
	int[] selectedTracks = { 0, 0, 0 }; // track selection per level
	String[][] tracks;
	String[] league = new String[3];
	String[] allLeagues;
	// records management
	private RecordStore recordStore;
	/**
	 * Id of the settings record; -1 makes saveRecords add a new record instead of overwriting.
	 */
	private int recId = -1;
	/**
	 * True only while the store is open; saveByte and saveName do nothing when it is false.
	 */
	private boolean open;
	private Image rasterImage;
	TextLabel translatorLabel;
	// level and track of the last race, to restore state after Replay
	private int savedLevel = 0;
	private int savedTrack = 0;
	private boolean raceFinished = false;
	/**
	 * One-shot request flag, read and cleared by takeGameRequest.
	 */
	private boolean gameRequested = false;
	private boolean hasPointer = false;
	/**
	 * Monitor the menu loop waits on between frames while the physics runs.
	 */
	private Object lock;
	/**
	 * League index shown on the records panel, moved by left and right keys.
	 */
	public int selectedIndex = 0;
	private String[] levelNames = { "Легкий", "Средний", "Сложный" };
	private long startTime = 0L;
	/**
	 * Values loaded in stage 3; once the menus exist, the MenuItem2 values hold the live settings
	 * and these only seed them.
	 */
	private byte perspectiveSetting = 0;
	private byte shadowsSetting = 0;
	private byte bikerDetailsSetting = 0;
	private byte bikeDetailsSetting = 0;
	private byte control = 0;
	private byte cameraSetting = 0;
	private byte trackSetting = 0;
	private byte levelSetting = 0;
	private byte leagueSetting = 0;
	private byte joystickSetting = 0;
	/**
	 * Read from slot 15 and never written back.
	 */
	private byte unused = 0;
	private String[] onOffLabels = null;
	private String[] controlsMode = null;
	private TextLabel textLabel = null;

	// Game pause flag
	public boolean paused = false;
	/**
	 * Latest alert, shown by run on its own thread.
	 */
	private Alert alert = null;

	static {
		// "dx" is the key this class passes to every MultiME call, including the record store and
		// the image.
		MultiME.classLoaded("dx");
	}

	/**
	 * textLabel is a blank row reused as a spacer between help sections.
	 */
	public RaceGame(GameMidlet3 midlet) {
		this.midlet = midlet;
		textLabel = new TextLabel("", midlet);
	}

	/**
	 * Each stage uses what earlier stages set up: stage 2 reads the store opened in 1, stage 3
	 * relies on the name from 2, stage 4 needs the canvas size, and stages 5 to 7 link panels
	 * created earlier. An unknown stage does nothing.
	 */
	public void initStage(int stage) {
		switch (stage) {
		case 1:
			lock = new Object();
			// Touch support decides whether the joystick option exists at all; later stages and
			// saveRecords check the same flag.
			hasPointer = midlet.view.hasPointerEvents();

			playerName = new byte[3];
			playerName[0] = (byte) 'A';
			playerName[1] = (byte) 'A';
			playerName[2] = (byte) 'A';

			onOffLabels = new String[] { "Вкл", "Выкл" };
			controlsMode = new String[] { "Вариант 1", "Вариант 2", "Вариант 3" };

			highScores = new HighScoreStoreAlt();
			raceTime = -1L;
			seconds = -1;
			hundredths = -1;
			timeText = null;
			open = false;

			// Every slot starts at -127 so loadSetting and readNameBytes can tell slots that were
			// never saved.
			recordSetting = new byte[19];
			for (int i = 0; i < 19; i++) {
				recordSetting[i] = -127;
			}

			try {
				// Open (or create) database
				recordStore = MultiME.openRecordStore("GDTRStates", true, "dx");
				open = true;
			} catch (RecordStoreException ex) {
				// the game will not retain state
				open = false;
			}
			break;

		case 2:
			// Reset so that only this stage decides whether a saved record exists.
			recId = -1;
			RecordEnumeration recordEnum = null;
			try {
				// Without a store (stage 1 could not open it) nothing is read and the defaults
				// below apply.
				if (open) recordEnum = recordStore.enumerateRecords(null, null, false);
			} catch (RecordStoreNotOpenException ex) {
				// Returning here skips the name and progress defaults below, so trackProgress
				// stays all zeros and levelProgress 0.
				return;
			}

			if (recordEnum != null && recordEnum.numRecords() > 0) {
				byte[] buffer;
				try {
					// Only the first record is used; reset and nextRecordId fetch its id so later
					// saves overwrite that same record.
					buffer = recordEnum.nextRecord();
					recordEnum.reset();
					recId = recordEnum.nextRecordId();
				} catch (RecordStoreException ex) {
					recordEnum.destroy();
					return;
				}
				// Copy only as many bytes as is expected
				if (buffer.length <= 19) {
					System.arraycopy(buffer, 0, recordSetting, 0, buffer.length);
				}
			}
			if (recordEnum != null) recordEnum.destroy();

			// When slot 16 is unset, readNameBytes puts -1 in the first byte, so the default name
			// is kept.
			byte[] tempPlayerName = readNameBytes(16, (byte) -1);
			if ((tempPlayerName != null) && (tempPlayerName[0] != -1)) {
				for (int i = 0; i < 3; i++) {
					playerName[i] = tempPlayerName[i];
				}
			}

			// the name "RKE" unlocks everything
			if ((playerName[0] == 'R') && (playerName[1] == 'K') && (playerName[2] == 'E')) {
				// Every track of every level is opened by setting each level's progress to its
				// last index, and all four leagues become available.
				leagueProgress = 3;
				levelProgress = 2;
				trackProgress[0] = (byte) (midlet.level.levelNames[0].length - 1);
				trackProgress[1] = (byte) (midlet.level.levelNames[1].length - 1);
				trackProgress[2] = (byte) (midlet.level.levelNames[2].length - 1);
			} else {
				// Default progress opens the first track of levels 0 and 1 and keeps level 2
				// locked; stage 3 may replace these with saved values.
				leagueProgress = 0;
				levelProgress = 1;
				trackProgress[0] = 0;
				trackProgress[1] = 0;
				trackProgress[2] = -1;
			}
			break;

		case 3:
			// Each loadSetting returns the saved byte, or the field's current value when the slot
			// is unset.
			perspectiveSetting = loadSetting(0, perspectiveSetting);
			shadowsSetting = loadSetting(1, shadowsSetting);
			bikerDetailsSetting = loadSetting(2, bikerDetailsSetting);
			bikeDetailsSetting = loadSetting(3, bikeDetailsSetting);
			control = loadSetting(14, control);
			cameraSetting = loadSetting(4, cameraSetting);
			trackSetting = loadSetting(11, trackSetting);
			levelSetting = loadSetting(10, levelSetting);
			leagueSetting = loadSetting(12, leagueSetting);
			unused = loadSetting(15, unused);
			// Replay targets start as the stored selection, so they are valid before any race has
			// finished.
			savedLevel = levelSetting;
			savedTrack = trackSetting;

			// The joystick slot is read only on touch devices; elsewhere the setting stays 0,
			// meaning on.
			if (hasPointer) {
				joystickSetting = loadSetting(13, joystickSetting);
			}

			// Saved progress is not read for the unlock name, so a stored record cannot lower its
			// full unlock.
			if ((playerName[0] != 'R') || (playerName[1] != 'K') || (playerName[2] != 'E')) {
				leagueProgress = loadSetting(5, leagueProgress);
				levelProgress = loadSetting(6, levelProgress);
				for (int i = 0; i < 3; i++) {
					trackProgress[i] = loadSetting(7 + i, trackProgress[i]);
				}
			}

			// check if level exists
			try {
				// A stored level outside 0 to 2 throws here, and both level and track fall back to
				// 0.
				selectedTracks[levelSetting] = trackSetting;
			} catch (ArrayIndexOutOfBoundsException e) {
				levelSetting = 0;
				trackSetting = 0;
				selectedTracks[levelSetting] = trackSetting;
			}

			// For every on/off option, value 0 is the first entry of onOffLabels, meaning on, and
			// 1 means off.
			Track2.perspectiveEnabled = perspectiveSetting == 0;
			Track2.shadowsEnabled = shadowsSetting == 0;
			midlet.physics.setActiveCamera(cameraSetting == 0);
			midlet.view.setControlScheme(control);
			midlet.view.setJoystickEnabled(joystickSetting == 0);
			// Three leagues are offered until leagueProgress reaches 3; showRaceResult switches
			// leagueItem to the four-entry list when that happens.
			String[] baseLeagues = { "100cc", "175cc", "220cc" };
			allLeagues = new String[] { "100cc", "175cc", "220cc", "325cc" };
			tracks = midlet.level.levelNames;
			if (leagueProgress < 3) {
				league = baseLeagues;
			} else {
				league = allLeagues;
			}
			// The records panel starts on the saved league.
			selectedIndex = leagueSetting;
			break;

		case 4:
			// The third argument is the panel that getParent returns for Back and for the No, Back
			// and Game Menu items; the main menu has none, so leaving it yields null.
			mainMenu = new ItemListPanel("Главное меню", midlet, null, null);
			gameMenu = new ItemListPanel("Игровое меню", midlet, mainMenu, null);
			optionsMenu = new ItemListPanel("Опции", midlet, mainMenu, null);
			aboutMenu = new ItemListPanel("О игре", midlet, mainMenu, null);
			helpMenu = new ItemListPanel("Помощь", midlet, mainMenu, null);
			// These shared items are added to several panels; onItemChosen tells them apart by
			// identity, and the current panel decides where they lead.
			backItem = new MenuItem2("Назад", 0, this, null, false, midlet,
					mainMenu, true);
			mainMenuItem = new MenuItem2("Главное меню", 0, this, null, false,
					midlet, mainMenu, true);
			resumeItem = new MenuItem2("Продолжить", 0, this, null, false, midlet,
					mainMenu, true);
			gameMenuItem = new MenuItem2("Игровое Меню", 0, this, null, false,
					midlet, mainMenu, true);

			// the translator line is left blank if it does not fit on the screen
			if (aboutMenu.leftPad + Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("Перевод от Rook") >= getCanvasWidth())
				translatorLabel = new TextLabel(" ", midlet);
			else
				translatorLabel = new TextLabel("Перевод от Rook", midlet);
			translatorLabel.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

			// Created in this stage because stage 5 needs resultMenu as the parent of the name
			// panel.
			recordsListMenu = new ItemListPanel("Рекорды", midlet, gameMenu, null);
			resultMenu = new ItemListPanel("Пройден!", midlet, gameMenu, null);
			break;

		case 5:
			inGameMenu = new ItemListPanel("В игре", midlet, gameMenu, null);
			// The name panel is seeded with playerName; setList copies the edited bytes back when
			// the result panel is shown again.
			nameEntryMenu = new ItemListPanel("Введите имя", midlet, resultMenu, playerName);
			resetRecordsMenu = new ItemListPanel("Сброс рекордов", midlet, optionsMenu, null);
			fullResetMenu = new ItemListPanel("Полный сброс", midlet, resetRecordsMenu, null);
			gameMenuLink = new MenuLabel("Игровое Меню", gameMenu, this);
			optionsLink = new MenuLabel("Опции", optionsMenu, this);
			helpLink = new MenuLabel("Помощь", helpMenu, this);
			aboutLink = new MenuLabel("О игре", aboutMenu, this);
			exitItem = new MenuItem2("Выйти из игры", 0, this, null, false, midlet,
					mainMenu, true);
			mainMenu.addItem(gameMenuLink);
			mainMenu.addItem(optionsLink);
			mainMenu.addItem(helpLink);
			mainMenu.addItem(aboutLink);
			mainMenu.addItem(exitItem);
			// The level selector starts at the saved level, and the track selector lists that
			// level's track names.
			levelItem = new MenuItem2("Уровень", levelSetting, this,
					levelNames, false, midlet, gameMenu, false);
			trackItem = new MenuItem2("Трек", selectedTracks[levelSetting],
					this, tracks[levelSetting], false, midlet, gameMenu, false);
			leagueItem = new MenuItem2("Лига", leagueSetting, this, league,
					false, midlet, gameMenu, false);
			// If the level index is out of range, only the first track is enabled.
			try {
				trackItem.setLastEnabled(trackProgress[levelSetting]);
			} catch (ArrayIndexOutOfBoundsException e) {
				trackItem.setLastEnabled(0);
			}

			// lastEnabled caps what can be started: onItemChosen compares each selector's value
			// against it before a race.
			levelItem.setLastEnabled(levelProgress);
			leagueItem.setLastEnabled(leagueProgress);
			recordsLink = new MenuLabel("Рекорды", recordsListMenu, this);
			recordsListMenu.addItem(backItem);
			startItem = new MenuItem2("Начать>", 0, this, null, false, midlet,
					mainMenu, true);
			gameMenu.addItem(startItem);
			gameMenu.addItem(levelItem);
			gameMenu.addItem(trackItem);
			gameMenu.addItem(leagueItem);
			gameMenu.addItem(recordsLink);
			gameMenu.addItem(mainMenuItem);

			// joystickItem stays null without touch support, which is why saveRecords and
			// fullReset also check hasPointer.
			if (hasPointer) {
				joystickItem = new MenuItem2("Джойстик", joystickSetting, this,
						onOffLabels, true, midlet, optionsMenu, false);
			}

			// On/off items use onOffLabels, so value 0 is the first label, on, and 1 is off.
			perspectiveItem = new MenuItem2("Объемность", perspectiveSetting, this,
					onOffLabels, true, midlet, optionsMenu, false);
			shadowsItem = new MenuItem2("Тени", shadowsSetting, this, onOffLabels,
					true, midlet, optionsMenu, false);
			bikerDetailsItem = new MenuItem2("Детали Гонщика",
					bikerDetailsSetting, this, onOffLabels, true, midlet, optionsMenu, false);
			bikeDetailsItem = new MenuItem2("Детали Байка", bikeDetailsSetting, this, onOffLabels,
					true, midlet, optionsMenu, false);
			controlItem = new MenuItem2("Управление", control, this, controlsMode, false, midlet,
					optionsMenu, false);
			cameraItem = new MenuItem2("Активная камера", cameraSetting, this,
					onOffLabels, true, midlet, optionsMenu, false);
			resetRecordsLink = new MenuLabel("Сбросить рекорды", resetRecordsMenu, this);
			break;

		case 6:
			// Items appear in the order they are added.
			if (hasPointer) {
				optionsMenu.addItem(joystickItem);
			}

			optionsMenu.addItem(perspectiveItem);
			optionsMenu.addItem(shadowsItem);
			optionsMenu.addItem(bikerDetailsItem);
			optionsMenu.addItem(bikeDetailsItem);
			optionsMenu.addItem(controlItem);
			optionsMenu.addItem(cameraItem);
			optionsMenu.addItem(resetRecordsLink);
			optionsMenu.addItem(backItem);
			// One Yes item and one No item serve both confirmation panels; onItemChosen uses
			// currentMenu to decide what Yes does.
			noItem = new MenuItem2("Нет", 0, this, null, false, midlet, mainMenu,
					true);
			yesItem = new MenuItem2("Да", 0, this, null, false, midlet, mainMenu,
					true);
			fullResetLink = new MenuLabel("Полный сброс", fullResetMenu, this);
			// Each text is wrapped into rows that appear above the Yes and No items.
			addHelpLines(
							resetRecordsMenu,
							"Сброс рекордов нельзя отменить. Будет удалено лучшее время на каждой трассе.");
			addHelpLines(resetRecordsMenu,
					"Вы хотите сбросить рекорды?");
			resetRecordsMenu.addItem(noItem);
			resetRecordsMenu.addItem(yesItem);
			resetRecordsMenu.addItem(fullResetLink);
			addHelpLines(
							fullResetMenu,
							"Полный сброс нельзя отменить. Это приведет к удалению всех ваших результатов. Полный сброс закроет приложение.");
			addHelpLines(fullResetMenu,
					"Вы хотите сделать полный сброс?");
			fullResetMenu.addItem(noItem);
			fullResetMenu.addItem(yesItem);
			goalsMenu = new ItemListPanel("Общие цели", midlet, helpMenu, null);
			goalsLink = new MenuLabel("Общие цели", goalsMenu, this);
			addHelpLines(
							goalsMenu,
							"Едте до финишной линии как можно быстрей, но при этом не разбейтесь. Используя перемещение веса вперед и назад, вы можете управлять своим байком и преодолевать препятствия. При презимлении на переднее колесо, реже на заднее, ваш байк может разбиться. Помните каждый новый уровень сложнее предыдущего...");
			goalsMenu.addItem(backItem);
			helpMenu.addItem(goalsLink);
			controlsHelpMenu = new ItemListPanel("Управление", midlet, helpMenu, null);
			controlsHelpLink = new MenuLabel("Управление", controlsHelpMenu, this);
			// Each control scheme is a heading row, a wrapped description and a blank spacer row.
			addHelpLines(controlsHelpMenu, "- " + controlsMode[0] + " -");
			addHelpLines(
							controlsHelpMenu,
							"ВВЕРХ ускорение, ВНИЗ тормоза, ВПРАВО наклон вперед и ВЛЕВО наклон назад. 1 ускорение и наклон назад. 3 ускорение и наклон вперед. 7 тормоза и наклон назад. 9 тормоза и наклон вперед.");
			controlsHelpMenu.addItem(textLabel);
			addHelpLines(controlsHelpMenu, "- " + controlsMode[1] + " -");
			addHelpLines(
							controlsHelpMenu,
							"1 ускорение, 4 тормоза, 6 наклон вперед и 5 наклон назад.");
			controlsHelpMenu.addItem(textLabel);
			addHelpLines(controlsHelpMenu, "- " + controlsMode[2] + " -");
			addHelpLines(
							controlsHelpMenu,
							"3 ускорение, 6 тормоза, 5 наклон вперед и 4 наклон назад.");
			controlsHelpMenu.addItem(backItem);
			helpMenu.addItem(controlsHelpLink);
			bonusMenu = new ItemListPanel("Бонусы", midlet, helpMenu, null);
			bonusLink = new MenuLabel("Бонусы", bonusMenu, this);
			addHelpLines(
							bonusMenu,
							"По мере прохождения будут открываться новые уровни. Также вы получите доступ к новым видам байков с разными характеристиками.");
			bonusMenu.addItem(backItem);
			helpMenu.addItem(bonusLink);
			recordsHelpMenu = new ItemListPanel("Рекорды", midlet, helpMenu, null);
			recordsHelpLink = new MenuLabel("Рекорды", recordsHelpMenu, this);
			addHelpLines(
							recordsHelpMenu,
							"На каждый трек рассчитано по три лучших времени. После завершения трека вам будет предложено ввести свое имя, чтобы попасть в таблицу рекордов. В любой момент вы можете посмотреть рекорды для каждого трека. Рекорды можно сбросить из меню \"Опции\".");
			recordsHelpMenu.addItem(backItem);
			helpMenu.addItem(recordsHelpLink);
			break;

		case 7:
			// Help for each option; the joystick paragraph is added only on touch devices,
			// matching the options panel.
			legacyOptionsMenu = new ItemListPanel("Опции", midlet, helpMenu, null);
			legacyOptionsLink = new MenuLabel("Опции", legacyOptionsMenu, this);
			if (hasPointer) {
				addHelpLines(legacyOptionsMenu, "Джойстик: Вкл/Выкл");
				addHelpLines(
						legacyOptionsMenu,
						"Стандартно: <Вкл>. Если вы хотите использовать джойстик для управления байком, то включите эту опцию (рекомендуется).");
				legacyOptionsMenu.addItem(textLabel);
			}
			addHelpLines(legacyOptionsMenu, "Объемность: Вкл/Выкл");
			addHelpLines(
							legacyOptionsMenu,
							"Стандартно: <Вкл>. Включает или выключает объемное представление трека.");
			legacyOptionsMenu.addItem(textLabel);
			addHelpLines(legacyOptionsMenu, "Тени: Вкл/Выкл");
			addHelpLines(legacyOptionsMenu,
					"Стандартно: <Вкл>. Включает или выключает тени.");
			legacyOptionsMenu.addItem(textLabel);
			addHelpLines(legacyOptionsMenu, "Детали Гонщика: Вкл / Выкл");
			addHelpLines(
					legacyOptionsMenu,
					"Стандартно: <Вкл>. <Вкл> использовать текстуры для гонщика. <Выкл> использовать линейную прорисовку.");
			legacyOptionsMenu.addItem(textLabel);
			addHelpLines(legacyOptionsMenu, "Детали Байка: Вкл / Выкл");
			addHelpLines(
							legacyOptionsMenu,
							"Стандартно : <Вкл>. <Вкл> использовать текстуры для байка. <Выкл> использовать линейную прорисовку.");
			legacyOptionsMenu.addItem(textLabel);
			addHelpLines(legacyOptionsMenu, "Управление: Вариант 1,2,3");
			addHelpLines(
							legacyOptionsMenu,
							"Стандартно: <1>. Настройка управления, полное описание режимов смотрите в \"Помощь\" - \"Управление\".");
			legacyOptionsMenu.addItem(textLabel);
			addHelpLines(legacyOptionsMenu, "Активная камера: Вкл/Выкл");
			addHelpLines(
							legacyOptionsMenu,
							"Стандартно: <Вкл>. Включает или выключает подвижность камеры.");
			legacyOptionsMenu.addItem(textLabel);
			addHelpLines(legacyOptionsMenu, "Сбросить рекорды");
			addHelpLines(
							legacyOptionsMenu,
							"Здесь можно сбросить ваши рекорды. Также можно сделать полный сброс, который вернет все исходные данные (очистка рекордов, открытых трасс и байков).");
			legacyOptionsMenu.addItem(textLabel);
			legacyOptionsMenu.addItem(backItem);
			helpMenu.addItem(legacyOptionsLink);
			helpMenu.addItem(backItem);
			addHelpLines(
							aboutMenu,
							"Gravity Defied - Trial Racing \"2\" mod by Kite and Lynx © 2006-2007");
			addHelpLines(aboutMenu,
					"Thanks for Fox, Owl, Wolf");
			aboutMenu.addItem(translatorLabel);
			aboutMenu.addItem(backItem);
			// These labels are overwritten by selectScreen and showRaceResult with the real level
			// and track once a race ends.
			nextRaceItem = new MenuItem2("Трек:"
					+ midlet.level.getLevelName(0, 1), 0, this, null, false, midlet,
					mainMenu, true);
			replayItem = new MenuItem2("Переиграть:"
					+ midlet.level.getLevelName(0, 0), 0, this, null, false, midlet,
					mainMenu, true);
			inGameMenu.addItem(resumeItem);
			inGameMenu.addItem(replayItem);
			inGameMenu.addItem(optionsLink);
			inGameMenu.addItem(helpLink);
			inGameMenu.addItem(gameMenuItem);
			continueItem = new MenuItem2("Далее", 0, this, null, false, midlet,
					mainMenu, true);
			nameItem = new MenuItem2("Имя -" + new String(playerName), 0, this,
					null, false, midlet, mainMenu, true);
			// The commands are created here but attached only by addCommands and setList.
			nextCommand = new Command("Далее", Command.OK, 1);
			backCommand = new Command("Назад", Command.BACK, 1);
			// The main menu is shown only after every panel it can lead to has been built.
			setList(mainMenu, false);
			try {
				// A 1x1 fallback keeps the tile step in paintBackground above zero, so the tiling
				// loops always advance.
				rasterImage = MultiME.createImage("/raster.png", "dx");
			} catch (IOException ex) {
				rasterImage = Image.createImage(1, 1);
			}
			break;
		default:
			break;
		}
	}

	// wraps the text into lines and adds them to the panel
	private void addHelpLines(ItemListPanel helpMenu, String text) {

		// Rows are appended in order to whichever panel is passed in, not only to help panels.
		TextLabel[] textRows = TextLabel.wrapText(text, midlet);

		for (int j = 0; j < textRows.length; j++) {
			helpMenu.addItem(textRows[j]);
		}

	}

	public int getLevelChoice() {
		return levelItem.getValue();
	}

	public int getTrackIndex() {
		return trackItem.getValue();
	}

	/**
	 * Read-and-clear, so each request starts a race once.
	 */
	public boolean takeGameRequest() {
		if (gameRequested) {
			gameRequested = false;
			return true;
		}
		return false;
	}

	// Show the result of the race
	private void showRaceResult() {

		// write the result to highscores table
		highScores.insert(leagueItem.getValue(), playerName, raceTime);
		highScores.save();
		raceFinished = false;

		// clear the menu
		resultMenu.clear();
		resultMenu.addItem(new TextLabel("Время:" + timeText, midlet));

		System.gc();

		// print highscore table
		String[] highScoreRows = highScores.formatRow(leagueItem.getValue());
		for (int i = 0; i < highScoreRows.length; i++) {
			if (highScoreRows[i] != null) {
				resultMenu.addItem(new TextLabel("" + (i + 1) + "" + highScoreRows[i], midlet));
			}
		}

		highScores.close();

		// league unlocked by this race, -1 if none
		int gotLeague = -1;

		// Allow progression only up to the next unplayed track
		if (trackItem.getLastEnabled() >= trackItem.getValue()) {
			// This keeps the larger of track+1 and the saved progress. Example: finishing track 2
			// with progress 2 raises the limit to 3; finishing track 0 with progress 3 keeps 3,
			// because 1 < 3.
			trackItem.setLastEnabled(
				(trackItem.getValue() + 1 < trackProgress[levelItem.getValue()]) ?
				trackProgress[levelItem.getValue()] : trackItem.getValue() + 1
			);
			// Progress only grows, so replaying an early track never locks later ones.
			trackProgress[levelItem.getValue()] = ((byte) trackItem.getLastEnabled() <
				trackProgress[levelItem.getValue()]) ? trackProgress[levelItem.getValue()] : (byte) trackItem.getLastEnabled();
		}

		// the last track of the level is done -> unlock the next league and level
		if (trackItem.getValue() == trackItem.getLastIndex()) {
			// Marks the level as complete: the result screen then omits the next-race item and
			// moves the selection to the next level.
			raceFinished = true;
			// The league unlocked equals the level index plus one, and only if it is above the
			// current progress. Level 2 also swaps in the four-league list so index 3 exists.
			switch (levelItem.getValue()) {
			case 0:
				if (leagueProgress < 1) {
					gotLeague = 1;
					leagueProgress = 1;
					leagueItem.setLastEnabled(leagueProgress);
				}
				break;
			case 1:
				if (leagueProgress < 2) {
					gotLeague = 2;
					leagueProgress = 2;
					leagueItem.setLastEnabled(leagueProgress);
				}
				break;
			case 2:
				if (leagueProgress < 3) {
					gotLeague = 3;
					leagueProgress = 3;
					leagueItem.setOptions(allLeagues);
					league = allLeagues;
					leagueItem.setLastEnabled(leagueProgress);
				}
				break;
			default:
				break;
			}

			// Opens the following level. Example: finishing the last track of level 0 sets the
			// level limit to at least 1.
			levelItem.setLastEnabled(Math.max(levelItem.getLastEnabled(), levelItem.getValue() + 1));
			// A newly opened level that was still locked gets its first track.
			if (trackProgress[levelItem.getLastEnabled()] == -1)
				trackProgress[levelItem.getLastEnabled()] = 0;
		}

		// print how many tracks are complete
		int completed = countRecords(levelItem.getValue());
		// The count comes from record-store names that begin with the level number, not from
		// trackProgress.
		addHelpLines(resultMenu,
			completed +
			" из " + tracks[levelItem.getValue()].length + " треков в " + levelNames[levelItem.getValue()] + " завершен.");
		System.gc();

		if (!raceFinished) {
			// The next-race label points at savedTrack + 1 of the level that was just raced.
			replayItem.setLabel("Переиграть:" + midlet.level.getLevelName(levelItem.getValue(), trackItem.getValue()));
			nextRaceItem.setLabel("Следующий:" + midlet.level.getLevelName(savedLevel, savedTrack + 1));
		} else {
			// After a level's last track, the selection moves to the first track of the next
			// level, if there is one, with that level's limit applied.
			if (levelItem.getValue() < levelItem.getLastIndex()) {
				levelItem.setValue(levelItem.getValue() + 1);
				trackItem.setValue(0);
				trackItem.setLastEnabled(trackProgress[levelItem.getValue()]);
			}

			if (gotLeague != -1) {
				addHelpLines(resultMenu,
						"Поздравляем! Вы открыли новую лигу:" + league[gotLeague]);
				if (gotLeague == 3) resultMenu.addItem(new TextLabel("Enjoy...", midlet));

				String text = "Вы открыли новую лигу:" + league[gotLeague];
				showAlert("Лига открыта", text, null);
			} else {
				// When no league was unlocked, the message is added only while some level still
				// has tracks below its last index.
				boolean raceWinner = true;
				for (int j = 0; j < 3; j++) {
					if (trackProgress[j] != midlet.level.levelNames[j].length - 1) {
						raceWinner = false;
					}
				}
				if (!raceWinner) {
					addHelpLines(resultMenu,
					"Вы прошли все треки на этом уровне.");
				}
			}
		}

		// The next-race item is offered only when the level was not completed.
		if (!raceFinished) {
			resultMenu.addItem(nextRaceItem);
		}
		// Relabelled from the saved level and track, because the selection may already have moved
		// to the next level; Replay uses the same saved values.
		replayItem.setLabel("Переиграть:" + midlet.level.getLevelName(savedLevel, savedTrack));
		resultMenu.addItem(replayItem);
		resultMenu.addItem(gameMenuItem);
		setList(resultMenu, false);
	}

	public void repaintCanvas() {
		midlet.view.repaint();
	}

	public int getCanvasHeight() {
		return midlet.view.getHeight();
	}

	public int getCanvasWidth() {
		return midlet.view.getWidth();
	}

	// shows the chosen screen and runs the menu loop until the menu is left
	public void selectScreen(int choice) {

		paused = false;

		switch (choice) {

		case 0:
			setList(mainMenu, false);
			midlet.physics.reset();
			gameRequested = true;
			break;

		case 1:
			// The race being paused is remembered so that Replay from the pause menu restarts the
			// same track.
			savedLevel = levelItem.getValue();
			savedTrack = trackItem.getValue();
			replayItem.setLabel("Переиграть:" + midlet.level.getLevelName(
				savedLevel, savedTrack));
			gameRequested = false;
			setList(inGameMenu, false);
			break;

		case 2:
			// race over
			startTime = System.currentTimeMillis();
			resultMenu.clear();
			// Keep the current level and track for replaying
			savedLevel = levelItem.getValue();
			savedTrack = trackItem.getValue();
			// Check if current record qualifies as a top 3 record
			highScores.open(levelItem.getValue(), trackItem.getValue());
			int place = highScores.findSlot(leagueItem.getValue(), raceTime);
			timeText = formatTime(raceTime);

			// Only slots 0 to 2 count as a record; any other result goes straight to the normal
			// result screen.
			if ((place >= 0) && (place <= 2)) {
				TextLabel placeLabel;
				placeLabel = new TextLabel("", midlet);
				// Rows are shifted right by the width of sprite 5 plus one pixel, and highlight
				// sprites 5, 6 and 7 mark places one to three.
				placeLabel.setOffsetX(Canvas2D.spriteWidths[5] + 1);
				switch (place) {
				case 0:
					placeLabel.setLabel("Первое место!");
					placeLabel.setHighlight(true, 5);
					break;
				case 1:
					placeLabel.setLabel("Второе место!");
					placeLabel.setHighlight(true, 6);
					break;
				case 2:
					placeLabel.setLabel("Третье место!");
					placeLabel.setHighlight(true, 7);
					break;
				default:
					break;
				}
				resultMenu.addItem(placeLabel);
				TextLabel timeLabel;
				timeLabel = new TextLabel("" + timeText, midlet);
				timeLabel.setOffsetX(Canvas2D.spriteWidths[5] + 1);
				resultMenu.addItem(timeLabel);
				// The time is not stored yet: Continue runs showRaceResult, and the name item
				// first opens name entry.
				resultMenu.addItem(continueItem);
				resultMenu.addItem(nameItem);
				setList(resultMenu, false);
				paused = false;
				System.gc();
				break;
			}

			showRaceResult();
			break;
		default:
			setList(mainMenu, false);
			break;
		}

		long pauseStart = System.currentTimeMillis();
		// With gameVisible false, the view paints the menu instead of the game.
		midlet.view.gameVisible = false;

		long lastStep = 0;
		int mainDelay = 50;
		midlet.physics.update();

		midlet.gameToMenu();

		// The loop ends when the midlet leaves the menu, stops running, or a handler sets
		// currentMenu to null.
		while (GameMidlet3.inMenu && GameMidlet3.running && currentMenu != null) {

			// While the midlet is paused, the loop sleeps in 100 ms steps and does no work.
			if (GameMidlet3.paused) {
				while (GameMidlet3.paused) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				}
			}

			if (midlet.physics.isRunning()) {
				int state;

				// Any physics state other than 0 or 4 restarts the race, so the scene drawn behind
				// the menu keeps running.
				if (((state = midlet.physics.getState()) != 0)
						&& (state != 4)) {
					try {
						midlet.physics.restartRace(true);
					} catch (NullPointerException e) {
					}
				}

				midlet.physics.update();

				repaintCanvas();

				// Minimum time between consecutive painting (interruptable)
				long currTime = System.currentTimeMillis();
				// Frames are paced to 50 ms. Example: if the last frame was 20 ms ago, the loop
				// waits 30 ms, never less than 1. The continue skips the assignment below because
				// lastStep is already set.
				if (currTime - lastStep < mainDelay) {
					try {
						synchronized (lock) {
							lock.wait(mainDelay - (currTime - lastStep) < 1L ?
							1L : mainDelay - (currTime - lastStep));
						}
					} catch (InterruptedException e) {
					}
					lastStep = System.currentTimeMillis();
					continue;
				}
				lastStep = currTime;

			} else {

				mainDelay = 50;

				long currTime = System.currentTimeMillis();
				if (currTime - lastStep < mainDelay) {
					try {
						// A fresh local monitor that nothing else can notify, so this is a plain
						// timed wait.
						Object g = new Object();
						synchronized (g) {
							g.wait(mainDelay - (currTime - lastStep) < 1L ?
							1L : mainDelay - (currTime - lastStep));
						}
					} catch (InterruptedException e) {
					}
					lastStep = System.currentTimeMillis();
				} else {
					lastStep = currTime;
				}

				if (GameMidlet3.inMenu) repaintCanvas();

			}
		}

		// Shifts the level start forward by the time spent in menus.
		midlet.levelStartTime += System.currentTimeMillis() - pauseStart;
		midlet.view.gameVisible = true;

		// A null panel here means the menu was exited or refresh ran, so the game stops.
		if (currentMenu == null) {
			GameMidlet3.running = false;
		}

	}

	/**
	 * Draws the game scene, then the tiled raster over it, then the current panel; nothing is
	 * drawn while paused or when no panel is shown.
	 */
	synchronized protected void paintFrame(Graphics g) {

		if (currentMenu != null && !paused) {
			midlet.view.drawScene(g);

			paintBackground(g);

			currentMenu.paint(g);
		}

	}

	// tiles the raster image over the whole screen
	private void paintBackground(Graphics g) {

		// Tiles start at the top-left corner, and the last row and column may be cut off at the
		// screen edge.
		for (int i = 0; i < getCanvasHeight(); i += rasterImage.getHeight())
			for (int j = 0; j < getCanvasWidth(); j += rasterImage.getWidth())
				g.drawImage(rasterImage, j, i, Graphics.LEFT | Graphics.TOP);

	}

	protected void handleKey(int keyCode) {
		// Keys mapped to FIRE are not forwarded from here; selection also arrives through
		// nextCommand.
		if (midlet.view.getGameAction(keyCode) != Canvas.FIRE)
			handleGameAction(keyCode);
	}

	/**
	 * Left and right go to the panel as codes 3 and 2. On the records panel they also step the
	 * league index, clamped between 0 and the league limit, and redraw it. Example: with limit 2
	 * at index 2, Right stays at 2.
	 */
	protected void handleGameAction(int keyCode) {

		if (currentMenu == null) return;

		switch (midlet.view.getGameAction(keyCode)) {
		case Canvas.UP:
			currentMenu.moveUp();
			break;
		case Canvas.LEFT:
			currentMenu.handleKey(3);
			if (currentMenu == recordsListMenu) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				showRecords(selectedIndex);
			}
			break;
		case Canvas.RIGHT:
			currentMenu.handleKey(2);
			if (currentMenu == recordsListMenu) {
				selectedIndex++;
				if (selectedIndex > leagueItem.getLastEnabled()) {
					selectedIndex = leagueItem.getLastEnabled();
				}
				showRecords(selectedIndex);
			}
			break;
		case Canvas.DOWN:
			currentMenu.moveDown();
			break;
		case Canvas.FIRE:
			currentMenu.handleKey(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Next acts like FIRE on the current panel. Back goes to the parent panel, keeping the cursor
	 * position; from the pause menu it resumes the race instead.
	 */
	public void onCommand(Command command, Displayable displayable) {

		if (command == nextCommand) {
			if (currentMenu != null) {
				currentMenu.handleKey(1);
			}
		} else if (command == backCommand && currentMenu != null) {
			if (currentMenu == inGameMenu) {
				// Back command from pause screen returns to game
				midlet.menuToGame();
			} else {
				setList(currentMenu.getParent(), true);
			}
		}
	}

	// Get current form
	public ItemListPanel getList() {
		return currentMenu;
	}

	/**
	 * The back command is always removed before it is conditionally added back, so it is never
	 * added twice; the main menu and result panel never get it. If keepPosition is true, the
	 * panel's reset is skipped, which the Back paths use.
	 */
	public void setList(ItemListPanel panel, boolean keepPosition) {

		midlet.view.removeCommand(backCommand);

		if ((panel != mainMenu) && (panel != resultMenu) && (panel != null)) {
			midlet.view.addCommand(backCommand);
		}

		// The records panel opens on the league currently selected.
		if (panel == recordsListMenu) {
			// Populate the high scores with current record
			selectedIndex = leagueItem.getValue();
			showRecords(selectedIndex);
		} else if (panel == resultMenu) {
			playerName = nameEntryMenu.getChars();
			nameItem.setLabel("Имя -" + new String(playerName));
		} else if (panel == gameMenu) {
			trackItem.setOptions(midlet.level.levelNames[levelItem.getValue()]);
			if (currentMenu == trackMenu) selectedTracks[levelItem.getValue()] = trackItem.getValue();
			trackItem.setLastEnabled(trackProgress[levelItem.getValue()]);
			trackItem.setValue(selectedTracks[levelItem.getValue()]);
		}

		// Returning to the main or game menu resets the physics.
		if ((panel == mainMenu) || (panel == gameMenu)) {
			midlet.physics.reset();
		}

		currentMenu = panel;
		// The cursor is reset unless keepPosition is set, which the Back paths use to return to
		// the same row.
		if (currentMenu != null && !keepPosition) currentMenu.reset();

		paused = false;
	}

	// Show high scores
	public void showRecords(int leagueId) {

		recordsListMenu.clear();

		highScores.open(levelItem.getValue(), trackItem.getValue());

		recordsListMenu.addItem(new TextLabel(midlet.level.getLevelName(
				levelItem.getValue(), trackItem.getValue()), midlet));
		recordsListMenu.addItem(new TextLabel("Лига:"
				+ leagueItem.getOptions()[leagueId], midlet));

		String[] highScoreRows = highScores.formatRow(leagueId);
		for (int i = 0; i < highScoreRows.length; i++) {
			if (highScoreRows[i] != null) {
				TextLabel row;
				row = new TextLabel("" + (i + 1) + "" + highScoreRows[i], midlet);
				row.setOffsetX(Canvas2D.spriteWidths[5] + 1);
				if (i == 0) {
					row.setHighlight(true, 5);
				} else if (i == 1) {
					row.setHighlight(true, 6);
				} else if (i == 2) {
					row.setHighlight(true, 7);
				}
				recordsListMenu.addItem(row);
			}
		}

		highScores.close();

		// A null first row is taken to mean the league has no times on this track.
		if (highScoreRows[0] == null) {
			recordsListMenu.addItem(new TextLabel("Нет рекордов", midlet));
		}

		recordsListMenu.addItem(backItem);
		System.gc();

	}

	// Save settings and close record store when quitting the game
	public synchronized void refresh() {

		if (open) {
			saveRecords();
			try {
				recordStore.closeRecordStore();
				open = false;
			} catch (RecordStoreException ex) {
			}
		}
		currentMenu = null;
	}

	// Writes the settings and the player name into the record store
	public void saveRecords() {

		saveName(16, playerName);
		if (hasPointer) {
			saveByte(13, (byte) joystickItem.getValue());
		}
		saveByte(0, (byte) perspectiveItem.getValue());
		saveByte(1, (byte) shadowsItem.getValue());
		saveByte(2, (byte) bikerDetailsItem.getValue());
		saveByte(3, (byte) bikeDetailsItem.getValue());
		saveByte(14, (byte) controlItem.getValue());
		saveByte(4, (byte) cameraItem.getValue());
		// Slots 5 and 6 take the selectors' limits rather than leagueProgress and levelProgress.
		saveByte(5, (byte) leagueItem.getLastEnabled());
		saveByte(6, (byte) levelItem.getLastEnabled());
		saveByte(10, (byte) levelItem.getValue());
		saveByte(11, (byte) trackItem.getValue());
		saveByte(12, (byte) leagueItem.getValue());

		for (int i = 0; i < 3; i++)
			saveByte(7 + i, trackProgress[i]);

		// The first save adds the record and keeps its id, so later saves overwrite it.
		if (recId == -1) {
			// Create a record
			try {
				recId = recordStore.addRecord(recordSetting, 0, recordSetting.length);
			} catch (RecordStoreNotOpenException ex) {
				return;
			} catch (RecordStoreException ex) {
				return;
			}
		} else {
			// Update the record
			try {
				recordStore.setRecord(recId, recordSetting, 0, recordSetting.length);
			} catch (RecordStoreNotOpenException ex) {
				return;
			} catch (RecordStoreException ex) {
				return;
			}
		}

	}

	// shows the pending alert; run on a separate thread
	public void run() {
		if (alert != null) {
			FakeDisplay.getDisplay(midlet).setCurrent(alert);
		}
	}

	/**
	 * Replaces any pending alert and gives it a 4 second timeout; a new thread runs run() so the
	 * caller is not blocked.
	 */
	public void showAlert(String title, String text, Image icon) {

		alert = new Alert(title, text, icon, AlertType.INFO);
		alert.setTimeout(4000);

		new Thread(this).start();
	}

	/**
	 * Dispatches by item identity. The start, replay, next-race and resume branches leave the menu
	 * through menuToGame and return early.
	 */
	public void onItemChosen(MenuElement item) {

		if (item == startItem) {
			// A race starts only if the level, track and league are all within their unlocked
			// limits; otherwise an alert explains the lock.
			if ((levelItem.getValue() <= levelItem.getLastEnabled())
					&& (trackItem.getValue() <= trackItem.getLastEnabled())
					&& (leagueItem.getValue() <= leagueItem.getLastEnabled())) {

				// The race is prepared, the level selected and the league set before the request
				// flag is raised and the game takes over.
				midlet.physics.prepareRace();
				midlet.level.selectLevel(levelItem.getValue(), trackItem.getValue());
				midlet.physics.setLeague(leagueItem.getValue());
				// Start the game
				gameRequested = true;
				midlet.menuToGame();
				return;
			}

			showAlert(
					"GDTR",
					"Пройдите больше уровней, чтобы открыть эту трассу/мотоцикл.",
					null);
			return;

		} else if (item == joystickItem) {
			midlet.view.setJoystickEnabled(joystickItem.getValue() == 0);
		} else if (item == perspectiveItem) {
			midlet.physics.setPerspective(perspectiveItem.getValue() == 0);
			Track2.perspectiveEnabled = perspectiveItem.getValue() == 0;
		} else if (item == shadowsItem) {
			Track2.shadowsEnabled = (shadowsItem.getValue() == 0); // 0 = on, 1 = off
		} else if (item == bikerDetailsItem) {
			// When the item reports a press, its value is stepped by one.
			if (bikerDetailsItem.consumePressed())
				bikerDetailsItem.setValue(bikerDetailsItem.getValue() + 1);
		} else if (item == bikeDetailsItem) {
			if (bikeDetailsItem.consumePressed())
				bikeDetailsItem.setValue(bikeDetailsItem.getValue() + 1);
		} else if (item == controlItem) {
			if (controlItem.consumePressed())
				controlItem.setValue(controlItem.getValue() + 1);
			midlet.view.setControlScheme(controlItem.getValue());
		} else if (item == cameraItem) {
			midlet.physics.setActiveCamera(cameraItem.getValue() == 0);
		} else if (item == yesItem) {
			// What Yes does depends on which confirmation panel is showing; a full reset also ends
			// the application.
			if (currentMenu == resetRecordsMenu) {
				highScores.clearAll();
				showAlert("Очищенно", "Рекорды сброшены", null);
			} else if (currentMenu == fullResetMenu) {
				fullReset();
				showAlert("Сброс", "Полный сброс. Приложение будет закрыто.", null);
			}

			setList(currentMenu.getParent(), false);
		} else if (item == noItem) {
			setList(currentMenu.getParent(), false);
		} else if (item == backItem) {
			setList(currentMenu.getParent(), true);
		} else if (item == gameMenuItem) {
			// restore the level and track of the last race
			levelItem.setValue(savedLevel);
			trackItem.setLastEnabled(trackProgress[savedLevel]);
			trackItem.setValue(savedTrack);
			setList(currentMenu.getParent(), false);
		} else if (item == mainMenuItem) {
			setList(mainMenu, false);
		} else if (item == exitItem) {
			// The main menu has no parent, so this shows null, which ends the menu loop and the
			// game.
			setList(currentMenu.getParent(), false);
		} else if (item == replayItem) {
			// Restores the saved level and track with that level's limit, and races again only if
			// the chosen league is unlocked.
			if (leagueItem.getValue() <= leagueItem.getLastEnabled()) {
				levelItem.setValue(savedLevel);
				trackItem.setLastEnabled(trackProgress[savedLevel]);
				trackItem.setValue(savedTrack);
				midlet.physics.setLeague(leagueItem.getValue());

				gameRequested = true;
				midlet.menuToGame();
				return;
			}
		} else if (item == nextRaceItem) {
			// Unless the level was completed, the track selector steps to the next track; the
			// settings are saved before the race starts.
			if (!raceFinished) trackItem.handleKey(2);
			midlet.level.selectLevel(levelItem.getValue(), trackItem.getValue());
			midlet.physics.setLeague(leagueItem.getValue());
			saveRecords();
			gameRequested = true;
			midlet.menuToGame();
			return;
		} else if (item == resumeItem) {
			repaintCanvas();
			midlet.menuToGame();
			return;
		} else if (item == nameItem) {
			// The name panel restarts from its first character, and the edited name is read back
			// when the result panel returns.
			nameEntryMenu.reset();
			setList(nameEntryMenu, false);
		} else if (item == continueItem) {
			showRaceResult();
		} else if (item == trackItem) {
			// A press opens the track list with the current track selected. In every case the
			// choice is remembered for the current level.
			if (trackItem.consumePressed()) {
				trackItem.setLastEnabled(trackProgress[levelItem.getValue()]);
				trackItem.getText();

				trackMenu = trackItem.getList();
				setList(trackMenu, false);
				trackMenu.selectItem(trackItem.getValue());
			}
			selectedTracks[levelItem.getValue()] = trackItem.getValue();

		} else if (item == levelItem) {
			// A press opens the level list. After any level change, the track options, limit and
			// remembered track follow the new level.
			if (levelItem.consumePressed()) {
				levelMenu = levelItem.getList();
				setList(levelMenu, false);
				levelMenu.selectItem(levelItem.getValue());
			}
			trackItem.setOptions(midlet.level.levelNames[levelItem.getValue()]);
			trackItem.setLastEnabled(trackProgress[levelItem.getValue()]);
			trackItem.setValue(selectedTracks[levelItem.getValue()]);
			trackItem.getText();
		} else if (item == leagueItem) {
			if (leagueItem.consumePressed()) {
				leagueMenu = leagueItem.getList();
				// The league list returns to the panel it was opened from.
				leagueItem.setReturnList(currentMenu);
				setList(leagueMenu, false);
				leagueMenu.selectItem(leagueItem.getValue());
			}
		}
	}

	/**
	 * Bit 2 means biker details are on and bit 1 bike details on; value 0 is on. Example: both on
	 * gives 3, only bike details gives 1.
	 */
	public int getRacerFlags() {
		return ((bikerDetailsItem.getValue() == 0) ? 2 : 0)
				| ((bikeDetailsItem.getValue() == 0) ? 1 : 0);
	}

	/**
	 * The inverse of getRacerFlags: both details are first set off, then each set bit turns one
	 * back on.
	 */
	public void setRacerFlags(int flags) {
		bikeDetailsItem.setValue(1);
		bikerDetailsItem.setValue(1);
		if ((flags & 1) > 0)
			bikeDetailsItem.setValue(0);
		if ((flags & 2) > 0)
			bikerDetailsItem.setValue(0);
	}

	public int getLevelIndex() {
		return levelItem.getValue();
	}

	public int getTrackChoice() {
		return trackItem.getValue();
	}

	public int getLeagueIndex() {
		return leagueItem.getValue();
	}

	/**
	 * Expected in hundredths of a second, as formatTime and the high score table use it.
	 */
	public void setRaceTime(long time) {
		raceTime = time;
	}

	// Player name
	private byte[] readNameBytes(int offset, byte unsetValue) {
		switch (offset) {
		case 16: {
			byte[] tempPlayerName = new byte[3];
			for (int i = 0; i < 3; i++)
				tempPlayerName[i] = recordSetting[16 + i];
			// (byte) 0x81 equals -127, the fill value stage 1 writes into every slot.
			if (tempPlayerName[0] == (byte) 0x81)
				tempPlayerName[0] = unsetValue;
			return tempPlayerName;
		}
		default:
			return null;
		}
	}

	private byte loadSetting(int offset, byte defaultValue) {

		// An unset slot (-127) yields the caller's default.
		if (recordSetting[offset] == (byte) 0x81) {
			return defaultValue;
		}

		return recordSetting[offset];

	}

	// Player name
	private void saveName(int offset, byte[] name) {
		// Writes only while the store is open and only at slot 16.
		if (open && offset == 16) {
			for (int i = 0; i < 3; i++)
				recordSetting[16 + i] = name[i];
		}
	}

	/**
	 * Also updates the seconds and hundredths fields. Example: 12345 gives 123 seconds and 45
	 * hundredths, formatted as " 02:03.45" with a leading space.
	 */
	private String formatTime(long time) {
		seconds = (int) (time / 100L);
		hundredths = (int) (time % 100L);
		String displayMinutes, displaySeconds, displayHundreds;

		if (((seconds / 60)) < 10)
			displayMinutes = " " + "0" + (seconds / 60);
		else
			displayMinutes = " " + (seconds / 60);

		if (((seconds % 60)) < 10)
			displaySeconds = displayMinutes + ":" + "0" + (seconds % 60);
		else
			displaySeconds = displayMinutes + ":" + (seconds % 60);

		if (((hundredths)) < 10)
			displayHundreds = displaySeconds + "." + "0" + (hundredths);
		else
			displayHundreds = displaySeconds + "." + (hundredths);

		return displayHundreds;
	}

	private void saveByte(int offset, byte value) {
		// Slots change only while the store is open, so once it is closed the record keeps its
		// last contents.
		if (open)
			recordSetting[offset] = value;
	}

	// restores all defaults, clears the records and quits
	private void fullReset() {

		perspectiveItem.setValue(0);
		shadowsItem.setValue(0);
		bikerDetailsItem.setValue(0);
		bikeDetailsItem.setValue(0);
		cameraItem.setValue(0);
		leagueItem.setValue(0);
		leagueItem.setLastEnabled(0);
		levelItem.setValue(0);
		levelItem.setLastEnabled(1);
		trackItem.setValue(0);

		if (hasPointer) {
			joystickItem.setValue(0);
		}

		playerName[0] = (byte) 'A';
		playerName[1] = (byte) 'A';
		playerName[2] = (byte) 'A';

		controlItem.setValue(0);
		trackProgress[0] = 0;
		trackProgress[1] = 0;
		trackProgress[2] = -1;
		leagueProgress = 0;

		saveRecords();
		highScores.clearAll();
		midlet.notifyDestroyed();

	}

	/**
	 * Detaches both commands; addCommands puts them back with the same Back rule as setList.
	 */
	public void removeCommands() {
		midlet.view.removeCommand(nextCommand);
		midlet.view.removeCommand(backCommand);
	}

	public void addCommands() {
		// Add the commands to the view
		if ((currentMenu != mainMenu) && (currentMenu != resultMenu) && (currentMenu != null)) {
			midlet.view.addCommand(backCommand);
		}
		midlet.view.addCommand(nextCommand);
	}

	// counts the record stores whose names start with the level number
	private int countRecords(int level) {

		// Returns 0 when the store list or the high score object is missing.
		String[] recordStores = MultiME.listRecordStores("dx");

		if (highScores == null || recordStores == null) {
			return 0;
		}

		int tracksDone = 0;
		for (int i = 0; i < recordStores.length; i++) {
			if (recordStores[i].startsWith("" + level)) {
				tracksDone++;
			}
		}
		return tracksDone;

	}

	/**
	 * Repeats the class registration done by the static initializer, under the same key.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dx");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
