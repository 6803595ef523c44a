package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

/**
 * Same record layout and rules as HighScoreStore, but stores are opened, listed and deleted under
 * "dl".
 */
public class HighScoreStoreAlt
{
      /**
       * The arrays and loops use the literal 3, so changing this constant alone resizes nothing.
       */
      public static final int ENTRIES_PER_ROW = 3;

      /**
       * Times are in hundredths of a second, sorted ascending. 0 marks an empty slot.
       */
      private long times[][] = new long[4][3];
      private byte names[][][] = new byte[4][3][3];

      private RecordStore store = null;
      private int recordId = -1;
      /**
       * Layout: 12 times of 5 bytes each (60 bytes), then 12 names of 3 bytes each (36 bytes).
       */
      private byte [] buffer = new byte[96]; // 12 * 5 + 36

      private String storeName = null;

      public void open(int level, int track)
      {
            // clears the times and loads what is saved in the record store
            clearTimes();

            try
            {
                  // Plain decimal concatenation: level 1 and track 2 give "12".
                  storeName = ""+level+track;
                  store = MultiME.openRecordStore(storeName, true, "dl");
            }
            catch (RecordStoreException rse) // could not open record store
            {
                  store = null;
                  return;
            }
            // Reset here so save adds a new record when the store has none.
            recordId = -1;

            RecordEnumeration re;
            try
            {
                  // enumerates the records of the store (where there is one, it is the only one)
                  re = store.enumerateRecords(null, null, false);
            }
            catch (RecordStoreNotOpenException rsnoe) // could not get enumeration
            {
                  return;
            }

            if (re.numRecords() > 0)
            {
                  byte[] data;
                  // reads the data from the store
                  try
                  {
                        data = re.nextRecord();

                        // nextRecord has moved past the first record. reset rewinds so the id read
                        // belongs to that same record.
                        re.reset();
                        recordId = re.nextRecordId();
                  }
                  catch (RecordStoreNotOpenException rsnoe) // could not get record contents
                  {
                        re.destroy();
                        return;
                  }
                  catch (InvalidRecordIDException  irie) // invalid record id
                  {
                        re.destroy();
                        return;
                  }
                  catch (RecordStoreException rse) // could not get record contents
                  {
                        re.destroy();
                        return;
                  }

                  // keeps the data in the fields
                  unpack(data);
            }
            re.destroy();
      }

      /* reads a long from 5 bytes, least significant first
       * e.g. bytes 12 10 are multiplied by the powers of 256, 256^0 and 256^1
       * */
      private long readLong(byte d[], int from)
      {
            long result;
            long multiplier = 1L;

            result = 0L;
            for (int i = from; i < from + 5; i++, multiplier *= 256L)
            {
                  // Adding 256 before the modulo turns a signed byte into 0..255, so -1 becomes
                  // 255. Bytes 12, 10 give 12 + 10 * 256 = 2572.
                  result += multiplier * ((256 + d[i]) % 256);
            }

            return result;
      }

      /* writes a long in 5 bytes, least significant first;
       * dividing by 256 moves the next byte to the lowest position */
      private void writeLong(byte d[], int from, long l)
      {
            for (int i = from; i < from + 5; i++)
            {
                  // Round-trips through readLong only for values from 0 to 256^5 - 1. insert caps
                  // times far below that.
                  d[i] = (byte)(l % 256);
                  l /= 256L;
            }
      }

      // puts the data from the buffer into the fields
      private void unpack(byte d[])
      {
            // Reads the layout written by pack, so data must hold at least 96 bytes.
            int k = 0;
            // the times
            for (int i = 0; i < 4; i++)
            {
                  for (int j = 0; j < 3; j++)
                  {
                        times[i][j] = readLong(d, k);
                        k += 5;
                  }
            }

            // the names
            for (int i = 0; i < 4; i++)
            {
                  for (int j = 0; j < 3; j++)
                  {
                        for (int z = 0; z < 3; z++)
                        {
                              names[i][j][z] = d[k++];
                        }
                  }
            }
      }
      // makes the 96 bytes
      private void pack(byte d[])
      {
            int k = 0;
            for (int i = 0; i < 4; i++)
            {
                  for (int j = 0; j < 3; j++)
                  {
                        writeLong(d, k, times[i][j]);
                        k += 5;
                  }
            }

            // Names start at offset 60, right after the twelve times.
            for (int i = 0; i < 4; i++)
            {
                  for (int j = 0; j < 3; j++)
                  {
                        for (int z = 0; z < 3; z++)
                        {
                              d[k++] = names[i][j][z];
                        }
                  }
            }
      }

      // clears the times
      private void clearTimes()
      {
            for (int i = 0; i < 4; i++)
            {
                  for (int j = 0; j < 3; j++)
                  {
                        times[i][j] = 0L;
                  }
            }
      }

      /* what is shown:
       * 1) the name
       * 2) 2 digits of minutes (with a leading zero if only one)
       * 3) 2 digits of seconds
       * 4) 2 digits of hundredths
       * */
      public String[] formatRow(int league)
      {
            int seconds;
            int hundredths;

            String[] line = new String[3];

            for (int i = 0; i < 3; i++)
            {
                  // An empty slot yields null, not a blank string.
                  if (times[league][i] != 0L)
                  {
                        // Example: 6512 gives seconds 65 and hundredths 12, shown as the name, two
                        // spaces, then "01:05.12".
                        seconds = (int)times[league][i] / 100;
                        hundredths = (int)times[league][i] % 100;

                        line[i] = "" + new String(names[league][i]) + " ";

                        if (seconds / 60 < 10)
                              line[i] += " 0" + seconds / 60;
                        else
                              line[i] += " " + seconds / 60;

                        if (seconds % 60 < 10)
                              line[i] += ":0" + seconds % 60;
                        else
                              line[i] += ":" + seconds % 60;

                        if (hundredths < 10)
                              line[i] += ".0" + hundredths;
                        else
                              line[i] += "." + hundredths;
                  }
                  else
                  {
                        line[i] = null;
                  }
            }
             return line;
      }

      public void save()
      {
            // Nothing is saved when open could not open the store.
            if (store == null)
                  return;
            pack(buffer);

            // Store errors are swallowed. A failed add leaves recordId at -1, so the next save
            // tries to add again.
            if (recordId == -1)
            {
                  try
                  {
                        recordId = store.addRecord(buffer, 0, buffer.length);
                  }
                  catch (RecordStoreNotOpenException rsnoe) // could not get record
                  {
                  }
                  catch (RecordStoreException rse) // could not add record
                  {
                  }
            }
            else
            {
                  try
                  {
                        store.setRecord(recordId, buffer, 0, buffer.length);
                  }
                  catch (RecordStoreNotOpenException rsnoe) // could not get record
                  {
                  }
                  catch (RecordStoreException rse) // could not set record
                  {
                  }
            }
      }

      /**
       * Returns the first slot that is slower or empty, or 3 when the time does not place. An
       * equal time goes after the existing entry.
       */
      public int findSlot(int league, long time)
      {
            for (int i = 0; i < 3; i++)
            {
                  if (times[league][i] > time || times[league][i] == 0L)
                  {
                        return i;
                  }
            }
            return 3;
      }

      public void insert(int league, byte name[], long time)
      {
            int slot;
            slot = findSlot(league, time);
            if (slot != 3)
            {
                  // The cap is applied after the slot is chosen. 16777000 fits in the 5-byte form
                  // and in the int used by formatRow.
                  if (time > 16777000L)
                  {
                        time = 16777000L;
                  }
                  shiftDown(league, slot);
                  times[league][slot] = time;
                  // name needs at least 3 bytes. Only the first 3 are copied.
                  for (int i = 0; i < 3; i++)
                  {
                        names[league][slot][i] = name[i];
                  }
            }
      }

      /* moves the entries from the given position down,
       * to make room for the new entry
       * */
      private void shiftDown(int league, int slot)
      {
            // Runs bottom-up so each entry is copied before it is overwritten. The entry in slot 2
            // drops off.
            for (int i = 2; i > slot; i--)
            {
                  times[league][i] = times[league][i - 1];
                  // Copies the name bytes so rows never share one array.
                  System.arraycopy(names[league][i - 1], 0, names[league][i], 0, 3);
            }
      }

      public void clearAll()
      {
            String stores[];

        	stores = MultiME.listRecordStores("dl");
            for (int i = 0; i < stores.length; i++)
            {

                  // Deletes every store listed for "dl" except "GDTRStates". A failed delete is
                  // skipped and the loop continues.
                  if (!stores[i].equals("GDTRStates"))
                  {
                        try
                        {
                              MultiME.deleteRecordStore(stores[i], "dl");
                        }
                        catch (RecordStoreException rse2) // could not delete records
                        {
                        }
                  }
            }
      }

      public void close()
      {
            if (store != null)
            {
                  try
                  {
                        // store and recordId are left as they are, so open must run again before a
                        // save can write.
                        store.closeRecordStore();
                  }
                  catch (RecordStoreException rse2) // could not close record store
                  {
                  }
            }
      }

      static {
      	staticClinitSuperClone();
      }

      public static void staticClinitSuperClone() {
      	MultiME.classLoaded("dl");
      }

      public static void staticSuperCleaningRoutine() {
      }
}
