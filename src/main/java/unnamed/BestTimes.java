/*
 * Keeps a table of best times for one record store: four rows, chosen by the genreId argument,
 * each holding SLOTS_PER_TRACK times and a three-byte name per time, kept in memory and saved as a
 * single record. open picks the store from genre and track, clears the times and loads the first
 * record if there is one. insert keeps each row sorted ascending, with zero marking an empty slot,
 * and getEntries formats a row for display. save packs the table back into the record that open
 * found, so open must run before save.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public class BestTimes {

   public static final int SLOTS_PER_TRACK = 3;
   private long [][] times = new long[4][SLOTS_PER_TRACK];
   private byte [][][]names = new byte[4][SLOTS_PER_TRACK][3];
   private RecordStore store = null;
   /**
    * -1 means the store has no record yet; save then adds one and remembers its id so later saves
    * overwrite it.
    */
   private int recordId = -1;
   /**
    * 4*3 times of 5 bytes each (60) plus 4*3 names of 3 bytes each (36) gives 96 bytes.
    */
   private byte[] buffer = new byte[4 * SLOTS_PER_TRACK * 5 + 3 * 4 * SLOTS_PER_TRACK];
   private String storeName = null;

   public void open(int genre, int trackId) {
      clearTimes();
      try {
         // Genre and track are joined as decimal text, e.g. genre 2 and track 5 give "25".
         storeName = genre + "" + trackId;
         store = MultiME.openRecordStore(storeName, true, "bc");
      } catch (RecordStoreException e) {
         store = null;
         return;
      }

      recordId = -1;
      RecordEnumeration re;
      try {
         re = store.enumerateRecords(null, null, false);
      } catch (RecordStoreNotOpenException e1) {
         return;
      }
      
      if (re.numRecords() > 0) {
         byte[] data;

         try {
            data = re.nextRecord();
            // After nextRecord has moved past the first record, reset rewinds so that nextRecordId
            // returns the id of that same record.
            re.reset();
            recordId = re.nextRecordId();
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
         unpack(data);
      }
      re.destroy();
   }
   
   /**
    * Reads a 5-byte little-endian unsigned value; (b+256)%256 maps a signed byte to 0..255. For
    * bytes 16,39,0,0,0 the result is 16+39*256 = 10000.
    */
   private long readTime(byte[] buffer, int base) {
      long result = 0;
      long factor = 1;
      
      for (int i = base; i < base + 5; i++) {
         result += factor * ((buffer[i] + 256) % 256);
         factor *= 256;
      }

      return result;
   }

   /**
    * Writes the low byte first, the inverse of readTime; bits above 40 are dropped. 10000 is
    * written as 16,39,0,0,0.
    */
   private void writeTime(byte[] buffer,int base, long t) {
      for (int i = base; i < base + 5; i++) {
         buffer[i] = (byte)(t % 256);
         t /= 256;
      }
   }

   /**
    * Layout: all times in row order at 5 bytes each, then all names starting at offset 60.
    */
   private void unpack(byte[] data) {
      int ptr = 0;
      for (int i=0;i<4;i++) {
         for (int j=0;j<SLOTS_PER_TRACK;j++) {
            times[i][j] = readTime(data, ptr);
            ptr+=5;
         }
      }
      
      for (int i=0;i<4;i++) {
         for (int j=0;j<SLOTS_PER_TRACK;j++) {
            for (int k=0;k<3;k++) {
               names[i][j][k] = data[ptr++];
            }
         }
      }
   }
   
   private void pack(byte[] data) {
      int ptr = 0;
      for (int i=0;i<4;i++) {
         for (int j=0;j<SLOTS_PER_TRACK;j++) {
            writeTime(data, ptr,times[i][j]);
            ptr+=5;
         }
      }
      
      for (int i=0;i<4;i++) {
         for (int j=0;j<SLOTS_PER_TRACK;j++) {
            for (int k=0;k<3;k++) {
               data[ptr++] = names[i][j][k];
            }
         }
      }
   }
   
   private void clearTimes() {
      for (int i=0;i<4;i++)
         for (int j=0;j<SLOTS_PER_TRACK;j++)
            times[i][j] = 0;
   }
   
   /**
    * Times count hundredths of a second; value/100 gives whole seconds. For 12345 and name "ABC"
    * the entry is "ABC  02:03.45". Empty slots give null.
    */
   public String [] getEntries (int genreId) {
      final String [] result = new String[SLOTS_PER_TRACK];
      for (int i=0;i<SLOTS_PER_TRACK;i++) {
         if (times[genreId][i] != 0) {
            final int hundredths =
                  ((int)times[genreId][i]) / 100;
            final int newTenthsInt =
                  ((int)times[genreId][i]) % 100;
            
            result[i] = "" + new String(names[genreId][i])+" ";
            if(hundredths / 60 < 10)
               result[i] += " 0" + (hundredths / 60);
            else
               result[i] += " " + (hundredths / 60);
            if(hundredths%60 < 10)
               result[i] += ":0" + (hundredths % 60);
            else
               result[i] += ":" + (hundredths % 60);
            if(newTenthsInt < 10)
               result[i] += ".0" + newTenthsInt;
            else
               result[i] += "." + newTenthsInt; 
         } else {
            result[i] = null;
         }
      }
      return result;
   }
   
   /** 
    * Writes all times and names into a single record of the open store.
    *
    */
   public void save() {
      // Nothing is saved when open could not open the store.
      if (store == null)
         return;
      pack(buffer);
         if (recordId == -1) {
            // Create new record.
            try {
               recordId = store.addRecord(buffer, 0, buffer.length);
            } catch (RecordStoreNotOpenException e) {
               return;
            } catch (RecordStoreException e) {
               return;
            }
         } else {
            // Reuse existing record.
            try {
               store.setRecord(recordId, buffer, 0, buffer.length);
            } catch (RecordStoreNotOpenException e) {
               return;
            } catch (RecordStoreException e) {
               return;
            }
         }
   }

   /**
    * Finds the right slot to use for this time, or SLOTS_PER_TRACK if the
    * time doesn't qualify.
    */
   public int findSlot (int genreId, long time) {
      // Returns the first slot that is empty or slower than time, so an equal time goes after the
      // existing one. Row [500,800,0] with time 700 gives slot 1.
      for (int i=0;i<SLOTS_PER_TRACK;i++) {
         if (times[genreId][i] > time || times[genreId][i] == 0) {
            return i;
         }
      }
      
      return SLOTS_PER_TRACK;
   }
   
   /**
    * Inserts the specified time into the table.
    * @param time the time to insert
    */
   public void insert (int genreId, byte [] name, long time) {
      int slot;
      if ((slot = findSlot(genreId, time)) != SLOTS_PER_TRACK) {
         // The cap is applied only after the slot is chosen.
         if (time > 16777000) time = 16777000;
         // Moves the slot and all slots below it down by one, so the last entry is lost.
         shiftDown(genreId, slot);
         times[genreId][slot] = time;

         for (int i = 0; i < 3; i++) {
            names[genreId][slot][i] = name[i];
         }
      }
   }

   private void shiftDown (int genreId, int slot) {
      // Runs from the bottom upward so that each entry is copied before the one above overwrites
      // it.
      for (int i=SLOTS_PER_TRACK-1;i>slot;i--) {
         times[genreId][i] = times[genreId][i-1];
         System.arraycopy(names[genreId][i-1], 0, names[genreId][i], 0, 3);
      }
   }
   
   public void deleteAllStores () {
      // Every store in the "bc" list is deleted except "GDTRStates", including the one this object
      // holds open.
      String [] s = MultiME.listRecordStores("bc");
      for (int i=0;i<s.length;i++) {
         if (!s[i].equals("GDTRStates")) {
            try {
               RecordStore current = store;
               MultiME.deleteRecordStore(s[i], "bc");
            } catch (RecordStoreException e) {
               // Ignore stores that cannot be deleted.
            }
         }
      }
   }
   
   public void close() {
      if(store != null)
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
   }
   
   static {
      // Registers this class with MultiME when it loads; staticClinitSuperClone makes the same
      // call.
      MultiME.classLoaded("bc");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bc");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
