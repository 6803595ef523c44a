/*
 * Stores up to three best times per race for four races, each with a three-byte name, in one
 * 96-byte record. The record lives in a store named from the position id and level id. openTrack
 * must run first: it clears the times, opens or creates the store and loads the first record.
 * addTime keeps each race's times in ascending order, and saveRecord adds or overwrites the
 * record. Layout: twelve 5-byte little-endian times in race-then-slot order (60 bytes), then 36
 * name bytes.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public class TrackRecords {
	public static final int SLOT_COUNT = 3;
	
	/**
	 * Hundredths of a second; 0 means the slot is empty.
	 */
	private long times[][];  // first coordinate - [racenumber]
	private byte names[][][]; // second coordinate - position
	                          // third coordinate - byte of name
	private RecordStore store;
	private int recordId;
	
	private byte[] buffer = new byte[96];
	private String storeName;
	
	public TrackRecords(){
		times = new long[4][3];
		names = new byte[4][3][3];
		
		store = null;
		recordId = -1;
		
		buffer = new byte[96];
		storeName = null;
	}
	
	public void openTrack(int positionid,int levelid){
		clearTimes();
		try{
			storeName = "" + positionid + levelid;
			// If opening fails, store stays null, so saveRecord does nothing and close skips it.
			store = MultiME.openRecordStore(storeName, true, "bo");
		}
		catch(RecordStoreException e){
			store = null;
			return;
		}
		
		recordId = -1;
		
		RecordEnumeration recs;
		try{
			recs = store.enumerateRecords(null,null,false);
		} catch(RecordStoreNotOpenException e){
			return;
		}
		
		// A store with no records leaves recordId at -1, so the first save adds one.
		if(recs.numRecords()>0){
			try{
				byte[] d = recs.nextRecord();
				// Resetting lets nextRecordId report the id of the record that was just loaded.
				recs.reset();
				
				recordId = recs.nextRecordId();
				load(d);
			} catch(RecordStoreNotOpenException e){
				recs.destroy();
				return;
			} catch(InvalidRecordIDException e){
				recs.destroy();
				return;
			} catch(RecordStoreException e){
				recs.destroy();
				return;
			}
		}
		recs.destroy();
		
	}

	/**
	 * Bytes are read lowest first; adding 256 and taking %256 maps a negative byte such as -1 to
	 * 255. Example: 16, 39, 0, 0, 0 give 10000.
	 */
	private long readTime(byte[] data,int offset){
		long p = 1;
		long r = 0;
		int i = offset;
		while(i < 5 + offset){
			r += p * ((data[i] + 256) % 256);
			p *= 256;
			i++;
		}
		return r;
	}
	
	/**
	 * Writes the 5 lowest bytes, lowest first; 10000 becomes 16, 39, 0, 0, 0.
	 */
	private void writeTime(byte[] data,int offset,long time){
		int i = offset;
		while(i < 5 + offset){
			data[i] = (byte)(time%256);
			time = time/256;
			i++;
		}
	}
	
	private void load(byte[] data){
		int p = 0;
		int i,j,k;
		for(i=0;i<4;i++)
			for(j=0;j<3;j++){
				times[i][j] = readTime(data,p);
				p+=5;
			}
		for(i=0;i<4;i++)
			for(j=0;j<3;j++)
				for(k=0;k<3;k++){
					names[i][j][k]=data[p++];
				}
	}
	
	private void serialize(byte[] data){
		int p = 0;
		int i,j,k;
		for(i=0;i<4;i++)
			for(j=0;j<3;j++){
				writeTime(data,p,times[i][j]);
				p+=5;
			}
		for(i=0;i<4;i++)
			for(j=0;j<3;j++)
				for(k=0;k<3;k++){
					data[p++]=names[i][j][k];
				}	
	}
	
	/**
	 * Only times are zeroed; stale names are hidden because formatTimes shows only nonzero times.
	 */
	private void clearTimes(){
		int i,j;
		for(i=0;i<4;i++)
			for(j=0;j<3;j++){
				times[i][j] = 0;
			}
	}
	
	/**
	 * Minutes, seconds and hundredths are padded to two digits. Example: 6543 gives 65 seconds and
	 * 43, so the name plus "  01:05.43". Null marks an empty slot.
	 */
	public String[] formatTimes(int racenumber){
		String[] s = new String[3];
		int i;
		int seconds,hundred;
		for(i=0;i<3;i++){
			if(times[racenumber][i]!=0){
				seconds = ((int)times[racenumber][i])/100;
				hundred = ((int)times[racenumber][i])%100;
				
				s[i] = ""+new String(names[racenumber][i])+" ";
				
				if(seconds/60 < 10){
					s[i] = s[i]+" 0"+seconds/60;
				} else {
					s[i] = s[i]+" "+seconds/60;
				}
				if(seconds%60 < 10){
					s[i] = s[i]+":0"+seconds%60;
				} else{
					s[i] = s[i]+":"+seconds%60;
				}
				if(hundred < 10){
					s[i] = s[i]+".0"+hundred;
				} else {
					s[i] = s[i]+"."+hundred;
				}
			} else {
				s[i] = null;
			}
		}
		return s;
	}
	
	public void saveRecord(){
		// Nothing is saved when open could not open the store.
		if(store==null)
			return;
		serialize(buffer);
		
		// The id from addRecord is kept, so later saves overwrite the same record.
		if(recordId==-1)
			try {
				recordId = store.addRecord(buffer, 0, 96);
			} catch(RecordStoreNotOpenException e){
				return;
			} catch (RecordStoreException e) {
				return;
			}
		else
			try {
				store.setRecord(recordId, buffer, 0, 96);
			} catch(RecordStoreNotOpenException e){
				return;
			} catch (RecordStoreException e) {
				return;
			}
	}
	
	/**
	 * Finds the first slot that is empty or holds a slower time, so ties go after existing times.
	 * Example: {300, 0, 0} with 300 gives 1; SLOT_COUNT means the time does not qualify.
	 */
	public int findSlot(int levelnumber,long time){
		int pos;
		for(pos=0;pos<SLOT_COUNT;pos++){
			if(	times[levelnumber][pos] > time ||
				times[levelnumber][pos] == 0)
				return pos;
		}
		
		return SLOT_COUNT;
	}
	
	public void addTime(int levelnumber,byte[] name,long time){
		int slot = findSlot(levelnumber,time);
		if(slot==SLOT_COUNT) return;
		// Clamped only after the slot is found. Slots below are shifted down first, and name needs
		// at least 3 bytes.
		if(time>16777000)time=16777000;
		shiftDown(levelnumber,slot);
		times[levelnumber][slot] = time;
		for(int i=0;i<3;i++)
			names[levelnumber][slot][i] = name[i];
	}
	
	/**
	 * Works upward from the last slot so no entry is lost before it is copied; the old last entry
	 * falls off.
	 */
	private void shiftDown(int levelnumber,int slot){
		for(int i=SLOT_COUNT-1;i>slot;i--){
			times[levelnumber][i] = times[levelnumber][i-1];
			
			System.arraycopy(
					names[levelnumber][i-1],0,
					names[levelnumber][i],0,3);
		}
	}
	
	
	private static final String RECORDSTORENAME = "GDTRStates";
	/**
	 * Removes every "bo" store whose name differs from RECORDSTORENAME; failures are ignored.
	 */
	public void deleteOtherStores(){
		String[] list = MultiME.listRecordStores("bo");
		for(int i=0;i<list.length;i++){
			if(!list[i].equals(RECORDSTORENAME))
				try{
					MultiME.deleteRecordStore(list[i], "bo");
				} catch(RecordStoreException ex){
				}
		}
	}
	
	public void close(){
		if(store!=null){
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	static {
		// Registers this class with MultiME under "bo"; staticClinitSuperClone repeats it.
		MultiME.classLoaded("bo");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bo");
	}

	public static void staticSuperCleaningRoutine() {

	}

}
