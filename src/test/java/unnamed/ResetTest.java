/*
 * Works the running game's options menu through Phone. Answering "Нет" to the record reset keeps
 * store "00", while "Да" leaves only "GDTRStates". The full reset closes the MIDlet and rewrites
 * the settings record to its defaults, which the test then reads byte by byte.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Resetting the records asks first; the full reset also restores the settings and closes. */
public class ResetTest {

    @Test
    public void resetRecordsAsksAndFullResetRestoresEverythingAndCloses() throws Exception {
        final GameMidlet3 game = Phone.start();
        addRecord(0, 0);
        Phone.choose("Опции>");
        Phone.choose("Сбросить рекорды>");
        assertEquals("Сброс рекордов", Phone.title());
        Phone.choose("Нет");
        assertEquals("Опции", Phone.title());
        // addRecord(0, 0) wrote the store named "00".
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("00"));

        Phone.choose("Сбросить рекорды>");
        Phone.choose("Да");
        assertEquals("Опции", Phone.title());
        assertEquals(Arrays.asList(new String[] { "GDTRStates" }), Arrays.asList(RecordStore.listRecordStores()));

        // Shadows are toggled and track progress is changed so that the full reset has values to
        // restore.
        Phone.choose("Тени:");
        game.menu.trackProgress[0] = 2;
        addRecord(1, 0);
        Phone.choose("Сбросить рекорды>");
        Phone.choose("Полный сброс>");
        assertEquals("Полный сброс", Phone.title());
        Phone.choose("Да");
        // The full reset ends the MIDlet, so the test polls until the emulator's current MIDlet is
        // no longer this game.
        Phone.await("the MIDlet closed", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        });
        assertEquals(Arrays.asList(new String[] { "GDTRStates" }), Arrays.asList(RecordStore.listRecordStores()));
        RecordStore settings = RecordStore.openRecordStore("GDTRStates", false);
        byte[] saved = settings.enumerateRecords(null, null, false).nextRecord();
        settings.closeRecordStore();
        // The offsets read are the ones this test relies on: byte 1 is shadows, byte 5 is leagues
        // won, bytes 7 to 9 are track progress per level, and bytes 16 to 18 are the name.
        assertEquals("shadows on", 0, saved[1]);
        assertEquals("no league won", 0, saved[5]);
        // Expects 0, 0, -1, the same defaults that the store-less start in SettingsTest yields.
        assertArrayEquals("tracks of the levels", new byte[] { 0, 0, -1 }, Arrays.copyOfRange(saved, 7, 10));
        assertArrayEquals("name", "AAA".getBytes(), Arrays.copyOfRange(saved, 16, 19));
    }

    /**
     * Saves one time of 1234 under "AAA" in row 0 of the store for this level and track.
     */
    private static void addRecord(int level, int track) {
        HighScoreStoreAlt store = new HighScoreStoreAlt();
        store.open(level, track);
        store.insert(0, "AAA".getBytes(), 1234);
        store.save();
        store.close();
    }
}
