/*
 * Keeps the three best times and 3-byte names for each of 4 tracks in one 96-byte record: 60 bytes
 * of 5-byte times, then 36 name bytes. The record store is named after the track and level
 * numbers. openStore clears the times and loads the first record if there is one; insertTime and
 * formatTimes work on the arrays in memory, and saveRecord writes them back, adding the record the
 * first time and overwriting it after that. Within each track the slots stay in ascending order,
 * and a time of 0 marks an empty slot.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public class RecordScores {
    public static final int SLOTS = 3;
    /**
     * Indexed [track][slot]; formatTimes reads each value as hundredths of a second.
     */
    private long[][] times = new long[4][3];
    private byte[][][] names = new byte[4][3][3];
    private RecordStore store = null;
    /**
     * -1 means no record exists yet, so saveRecord adds one instead of overwriting.
     */
    private int recordId = -1;

    private byte[] buffer = new byte[96];

    private String storeName = null;

    public void openStore(int track, int level) {
        clearTimes();
        try {
            // The store name is the two numbers joined: track 2, level 5 gives "25".
            storeName = new StringBuffer().append("").append(track).append(level).toString();
            store = MultiME.openRecordStore(storeName, true, "ek");
        } catch (RecordStoreException e) {
            store = null;
            return;
        }
        recordId = -1;
        RecordEnumeration records;
        try {
            records = store.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            return;
        }
        if (records.numRecords() > 0) {
            byte[] data;
            try {
                data = records.nextRecord();
                // After the reset, nextRecordId returns the id of the same first record that was
                // just read.
                records.reset();
                recordId = records.nextRecordId();
            } catch (RecordStoreNotOpenException e1) {
                records.destroy();
                return;
            } catch (InvalidRecordIDException e2) {
                records.destroy();
                return;
            } catch (RecordStoreException e3) {
                records.destroy();
                return;
            }
            // load reads 96 bytes, so the record has to be at least that long.
            load(data);
        }
        records.destroy();
    }

    /**
     * Decodes 5 bytes, low byte first, as an unsigned value; (b + 256) % 256 turns -1 into 255.
     * For example, bytes 16, 39, 0, 0, 0 give 16 + 39 * 256 = 10000.
     */
    private long readTime(byte[] data, int offset) {
        long time = 0L;
        long multiplier = 1L;
        for (int k = offset; k < 5 + offset; k++) {
            time += multiplier * ((long) ((data[k] + 256) % 256));
            multiplier *= 256L;
        }
        return time;
    }

    /**
     * The reverse of readTime: 10000 is written as 16, 39, 0, 0, 0.
     */
    private void writeTime(byte[] data, int offset, long time) {
        for (int k = offset; k < 5 + offset; k++) {
            data[k] = (byte) ((int) (time % 256L));
            time /= 256L;
        }
    }

    private void load(byte[] data) {
        int pos = 0;
        for (int track = 0; track < 4; track++) {
            for (int slot = 0; slot < 3; slot++) {
                times[track][slot] = readTime(data, pos);
                pos += 5;
            }
        }
        for (int track = 0; track < 4; track++) {
            for (int slot = 0; slot < 3; slot++) {
                for (int ch = 0; ch < 3; ch++) {
                    names[track][slot][ch] = data[pos++];
                }
            }
        }
    }

    private void serialize(byte[] buf) {
        int pos = 0;
        for (int track = 0; track < 4; track++) {
            for (int slot = 0; slot < 3; slot++) {
                writeTime(buf, pos, times[track][slot]);
                pos += 5;
            }
        }
        for (int track = 0; track < 4; track++) {
            for (int slot = 0; slot < 3; slot++) {
                for (int ch = 0; ch < 3; ch++) {
                    buf[pos++] = names[track][slot][ch];
                }
            }
        }
    }

    /**
     * Only the times are cleared and the names are kept; formatTimes returns null for a slot whose
     * time is 0.
     */
    private void clearTimes() {
        for (int t = 0; t < 4; t++) {
            for (int s = 0; s < 3; s++) {
                times[t][s] = 0L;
            }
        }
    }

    /**
     * A time of 12345 hundredths gives 123 s, which is 2 min 3 s and 45 hundredths, so name "ABC"
     * is shown as "ABC  02:03.45". Empty slots give null.
     */
    public String[] formatTimes(int t) {
        String[] result = new String[3];
        for (int i = 0; i < 3; i++) {
            if (times[t][i] != 0L) {
                int seconds = ((int) times[t][i]) / 100;
                int hundredths = ((int) times[t][i]) % 100;
                result[i] = new StringBuffer().append("").append(new String(names[t][i])).append(" ").toString();
                if (seconds / 60 < 10) {
                    result[i] = new StringBuffer().append(result[i]).append(" 0").append(seconds / 60).toString();
                } else {
                    result[i] = new StringBuffer().append(result[i]).append(" ").append(seconds / 60).toString();
                }
                if (seconds % 60 < 10) {
                    result[i] = new StringBuffer().append(result[i]).append(":0").append(seconds % 60).toString();
                } else {
                    result[i] = new StringBuffer().append(result[i]).append(":").append(seconds % 60).toString();
                }
                if (hundredths < 10) {
                    result[i] = new StringBuffer().append(result[i]).append(".0").append(hundredths).toString();
                } else {
                    result[i] = new StringBuffer().append(result[i]).append(".").append(hundredths).toString();
                }
            } else {
                result[i] = null;
            }
        }
        return result;
    }

    public void saveRecord() {
        // Nothing is saved when open could not open the store.
        if (store == null)
            return;
        // The record is always 96 bytes, so it is rewritten whole.
        serialize(buffer);
        if (recordId == -1) {
            try {
                recordId = store.addRecord(buffer, 0, 96);
            } catch (RecordStoreNotOpenException e4) {
                return;
            } catch (RecordStoreException e5) {
                return;
            }
        } else {
            try {
                store.setRecord(recordId, buffer, 0, 96);
            } catch (RecordStoreNotOpenException e2) {
                return;
            } catch (RecordStoreException e3) {
                return;
            }
        }
    }

    /**
     * Returns the first slot that is empty or holds a slower time; a tie goes after the existing
     * entry. With times 500, 800, 0, a time of 600 gets slot 1, and with three times all 600 or
     * lower it gets SLOTS.
     */
    public int findSlot(int track, long time) {
        for (int s = 0; s < 3; s++) {
            if (times[track][s] > time || times[track][s] == 0L) {
                return s;
            }
        }
        return SLOTS;
    }

    /**
     * Times that beat no slot are dropped. Kept times are capped at 16777000, the entries below
     * are moved down, and the first three bytes of name are copied, so name needs at least three
     * bytes.
     */
    public void insertTime(int track, byte[] name, long time) {
        int slot;
        if ((slot = findSlot(track, time)) != SLOTS) {
            if (time > 16777000L) {
                time = 16777000L;
            }
            shiftDown(track, slot);
            times[track][slot] = time;
            for (int i = 0; i < 3; i++) {
                names[track][slot][i] = name[i];
            }
        }
    }

    /**
     * Moves each entry from slot down to the second-last one place lower; the last entry is lost.
     * For slot 0, slot 1 moves to 2 and slot 0 moves to 1.
     */
    private void shiftDown(int track, int slot) {
        for (int s = 2; s > slot; s--) {
            times[track][s] = times[track][s - 1];
            System.arraycopy(names[track][s - 1], 0, names[track][s], 0, 3);
        }
    }

    /**
     * Deletes every listed store except "GDTRStates"; a failed deletion is skipped and the loop
     * goes on.
     */
    public void deleteOtherStores() {
        String[] storeNames = MultiME.listRecordStores("ek");
        for (int i = 0; i < storeNames.length; i++) {
            if (!storeNames[i].equals("GDTRStates")) {
                try {
                    RecordStore current = store;
                    MultiME.deleteRecordStore(storeNames[i], "ek");
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    public void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Makes the same call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ek");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("ek");
    }
}
