/*
 * Checks that the high-score store keeps the three best times of each row in order, writes them to
 * a record store named from level and track, and reads them back after reopening. It also checks
 * that clearing all records removes only those stores and leaves "GDTRStates" in place. Every test
 * starts with no record stores at all, because the @Before method deletes each store the emulator
 * lists.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The three best times per league of a track, kept in MicroEmulator's record store. */
public class HighScoreStoreAltTest {

    @BeforeClass
    public static void startEmulator() {
        // Headless MicroEmulator is started once for the class so that the RecordStore calls below
        // have a platform to run on.
        Headless.main(new String[0]);
    }

    @Before
    public void emptyStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // MIDP's listRecordStores returns null rather than an empty array when no store exists,
        // hence the null check.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    @Test
    public void keepsTheThreeBestTimesInOrderAcrossReopening() {
        HighScoreStoreAlt store = new HighScoreStoreAlt();
        store.open(1, 2);
        store.insert(2, "CCC".getBytes(), 40000);
        store.insert(2, "AAA".getBytes(), 6543);
        // DDD's 50000 is the fourth time, so it falls off the list.
        store.insert(2, "DDD".getBytes(), 50000);
        // This ties AAA's 6543 and is listed after it, so equal times keep the order of insertion.
        store.insert(2, "BBB".getBytes(), 6543);
        store.save();
        store.close();

        HighScoreStoreAlt again = new HighScoreStoreAlt();
        again.open(1, 2);
        // Times are in hundredths of a second: 6543 is 65.43 s, shown as 01:05.43, and 40000 is
        // 400 s, shown as 06:40.00.
        assertArrayEquals(new String[] { "AAA  01:05.43", "BBB  01:05.43", "CCC  06:40.00" },
                again.formatRow(2));
        // A row with no times formats as three nulls.
        assertArrayEquals(new String[3], again.formatRow(0));
        // A time equal to the third best gets slot 3, past the end of the list; on an empty row it
        // gets slot 0.
        assertEquals(3, again.findSlot(2, 40000));
        assertEquals(0, again.findSlot(0, 40000));
        again.close();
        // open(1, 2) wrote the single store "12", named from the level digit and then the track
        // digit.
        assertEquals(Arrays.asList(new String[] { "12" }), Arrays.asList(RecordStore.listRecordStores()));
    }

    @Test
    public void deletingTheRecordsKeepsTheSettingsStore() throws Exception {
        // The settings store is created first so that clearAll can be seen to spare it.
        RecordStore.openRecordStore("GDTRStates", true).closeRecordStore();
        HighScoreStoreAlt store = new HighScoreStoreAlt();
        store.open(0, 0);
        store.insert(0, "AAA".getBytes(), 100);
        store.save();
        store.close();

        store.clearAll();
        assertEquals(Arrays.asList(new String[] { "GDTRStates" }), Arrays.asList(RecordStore.listRecordStores()));
    }
}
