/*
 * Keeps, per world and level, the three best times and their three-byte names for each of four
 * tracks, stored as one 96-byte record in a record store opened through MultiME. open clears the
 * times, opens or creates the store and loads its first record if there is one. addTime inserts
 * into the in-memory tables in ascending order, saveRecord writes the tables back to that record
 * or adds one, and close closes the store. A time of 0 marks an empty slot.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public class ScoreStore {

    public static final int MAX_SCORES = 3;

    /**
     * Times per track and slot, ascending from slot 0; formatTimes reads them as hundredths of a
     * second, with 0 meaning empty.
     */
    private long[][] times = new long[4][MAX_SCORES];

    /**
     * Three name bytes for each time slot, moved together with that slot's time.
     */
    private byte[][][] names =
        new byte[4][MAX_SCORES][3];

    private RecordStore store = null;

    /**
     * Id of the record holding the tables, or -1 when the store had none, in which case saveRecord
     * adds one.
     */
    private int recordId = -1;

    /**
     * Serialized tables: 4 tracks × 3 slots × 5 time bytes = 60, then 4 × 3 × 3 name bytes = 36,
     * 96 in all.
     */
    private byte[] buffer =
        new byte[96];

    private String storeName = null;

    static {
        MultiME.classLoaded("cr");
    }

    public void open(int world, int level) {
        clearTimes();
        try {
            // The name is the two numbers joined, so world 2 and level 3 give "23"; the store is
            // created when missing.
            this.storeName = "" + world + level;
            this.store = MultiME.openRecordStore(this.storeName, true, "cr");
        } catch (RecordStoreException e1) {
            this.store = null;
            return;
        }

        this.recordId = -1;

        byte[] b = null;

        RecordEnumeration re = null;
        try {
            re = store.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e1) {
            return;
        }

        // Only the first record is used; after reading it, reset lets nextRecordId return that
        // same record's id.
        if (re.numRecords() > 0) {

            try {
                b = re.nextRecord();
                re.reset();
                this.recordId = re.nextRecordId();
            } catch (RecordStoreNotOpenException e) {
                re.destroy();
                return;
            } catch (InvalidRecordIDException e) {
                re.destroy();
                return;
            } catch (RecordStoreException e) {
                re.destroy();
                return;
            }

            // load reads 96 bytes, so the stored record must be at least that long.
            load(b);
        }
        re.destroy();
    }

    /**
     * Reads five bytes as an unsigned little-endian number; (b + 256) % 256 maps a signed byte to
     * 0..255, so -1 becomes 255. Example: bytes 16, 39, 0, 0, 0 give 16 + 39 × 256 = 10000.
     */
    private long readLong(byte[] byteArray, int pos) {
        long bytes = 0;
        long multiplier = 1;
        for (int i = pos; i < 5 + pos; i++) {
            bytes += multiplier * ((byteArray[i] + 256) % 256);
            multiplier *= 256;
        }
        return bytes;
    }

    /**
     * Inverse of readLong for non-negative values: 10000 is written as 16, 39, 0, 0, 0, and bits
     * above the fortieth are dropped.
     */
    private void writeLong(byte[] byteArray, int pos, long value) {
        for (int i = pos; i < 5 + pos; i++) {
            byteArray[i] = (byte)(value % 256);
            value /= 256;
        }
    }

    /**
     * Reads the layout described at buffer: all times track by track, then all names in the same
     * order.
     */
    private void load(final byte[] b) {
        int pos = 0;
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < MAX_SCORES; i++) {
                times[t][i] = readLong(b, pos);
                pos += 5;
            }
        }

        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < MAX_SCORES; i++) {
                for (int j = 0; j < 3; j++)
                    names[t][i][j] = b[pos++];
            }
        }
    }

    // b must be the correct size
    private void packInto(byte[] b) {
        int pos = 0;
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < MAX_SCORES; i++) {
                writeLong(b, pos, times[t][i]);
                pos += 5;
            }
        }

        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < MAX_SCORES; i++) {
                for (int j = 0; j < 3; j++)
                    b[pos++] = names[t][i][j];
            }
        }
    }

    /**
     * Only times are cleared; names stay, but formatTimes skips any slot whose time is 0.
     */
    private void clearTimes() {
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < MAX_SCORES; i++) {
                times[t][i] = 0;
            }
        }
    }

    // NOTE: Return time strings as the name followed by mm:ss.hh
    public String[] formatTimes(int track) {
        String[] formattedTimes = new String[MAX_SCORES];
        for (int i = 0; i < MAX_SCORES; i++) {
            // Example: 6543 gives 65 s and 43 hundredths, so the line is the name, two spaces and
            // 01:05.43. The name bytes are decoded with the platform's default encoding, and empty
            // slots come back as null.
            if (times[track][i] != 0) {
                int totalSeconds = ((int)times[track][i]) / 100;
                int hundredths = ((int)times[track][i]) % 100;
                formattedTimes[i] = "" + new String(names[track][i]) + " ";
                if (totalSeconds / 60 < 10)
                    formattedTimes[i] +=
                            (" 0" + (totalSeconds / 60));
                else
                    formattedTimes[i] +=
                            (" " + (totalSeconds / 60));
                if ((totalSeconds % 60) < 10)
                    formattedTimes[i] +=
                            (":0" + (totalSeconds % 60));
                else
                    formattedTimes[i] +=
                            (":" + (totalSeconds % 60));
                if (hundredths < 10)
                    formattedTimes[i] +=
                            (".0" + hundredths);
                else
                    formattedTimes[i] +=
                            ("." + hundredths);
            } else {
                formattedTimes[i] = null;
            }
        }
        return formattedTimes;
    }

    public void saveRecord() {
        // Nothing is saved when open could not open the store.
        if (this.store == null)
            return;
        packInto(buffer);
        // The first save adds the record and keeps its id, and later saves overwrite that record;
        // store errors are ignored.
        if (this.recordId == -1) {
            try {
                this.recordId =
                       store.addRecord(
                                       buffer, 0,
                                       96);
            } catch (RecordStoreNotOpenException e0) {
                return;
            } catch (RecordStoreException e0) {
                return;
            }
            return;
        }
        try {
            store.setRecord(this.recordId, buffer, 0,
                            96);
        } catch (RecordStoreNotOpenException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }
    
    /**
     * Returns the first slot whose time is 0 or greater than the given one, so a tie goes after
     * the older time; MAX_SCORES means the time does not qualify. Example: times 500, 800, 0 and
     * time 800 give slot 2.
     */
    public int findSlot(int track, long time) {
        for (int i = 0; i < MAX_SCORES; i++) {
            // NOTE: Treat 0 as infinity, ie do not check != 0 below
            if ((times[track][i] > time) || (times[track][i] == 0))
                return i;
        }
        return MAX_SCORES;
    }

    public void addTime(int track, byte[] name, long time) {
        int slot = findSlot(track, time);
        if (slot == MAX_SCORES) return;

        // Cap the stored time
        if (time > 16777000L)
            time = 16777000L;

        // name must hold at least three bytes.
        shiftDown(track, slot);
        times[track][slot] = time;
        for (int i = 0; i < 3; i++)
            names[track][slot][i] = name[i];
    }

    /**
     * Copies slot i-1 into slot i from the bottom up, so the last entry is lost and slot itself is
     * left to be overwritten. Example: with slot 0, slot 1 moves to 2, then 0 moves to 1.
     */
    private void shiftDown(int track, int slot) {
        for (int i = MAX_SCORES - 1; i > slot; i--) {
            times[track][i] = times[track][i - 1];
            System.arraycopy(names[track][i - 1], 0, names[track][i], 0,
                             3);
        }
    }

    /**
     * Deletes every record store the listing returns except the one named "GDTRStates"; failed
     * deletions are ignored.
     */
    public void deleteOtherStores() {
        String[] s = MultiME.listRecordStores("cr"); // returns recordstore names
        for (int i = 0; i < s.length; i++) {
            if (!s[i].equals("GDTRStates")) {
                try {
                    RecordStore current = this.store;
                    MultiME.deleteRecordStore(s[i], "cr");
                } catch (RecordStoreException e) {}
            }
        }
    }

    public void close() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
    }

    // Runs the static initialisation again
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
    }

    public static void staticSuperCleaningRoutine() {}

}
