/*
 * Keeps the best three times, with a three-byte name each, for four races, in a record store whose
 * name is built from a position id and a level id. openTrack clears the times, opens or creates
 * the store and loads its first record. addTime inserts a time in ascending order, saveRecord
 * writes the 96-byte record and close closes the store. The record holds twelve 5-byte
 * little-endian times (60 bytes) followed by 36 name bytes.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public class TopTimes {
	public static final int SLOT_COUNT = 3;
	
	/**
	 * Hundredths of a second, as formatTimes shows; 0 marks an empty slot.
	 */
	private long times[][];  // first coordinate - [racenumber]
	private byte names[][][]; // second coordinate - position
	                          // third coordinate - byte of name
	private RecordStore store;
	private int recordId;
	
	private byte[] buffer = new byte[96];
	private String storeName;
	
	public TopTimes(){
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
			// Example: position 1 and level 2 give the store name "12".
			storeName = "" + positionid + levelid;
			store = MultiME.openRecordStore(storeName, true, "bs");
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
		
		// Only the first enumerated record is used. With none, recordId stays -1 and saveRecord
		// adds a new record.
		if(recs.numRecords()>0){
			try{
				byte[] d = recs.nextRecord();
				// Resetting the enumeration makes nextRecordId return the id of the record just
				// read.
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
	 * Little-endian, 5 bytes; (b+256)%256 turns a signed byte into 0..255. Example: bytes 16, 39,
	 * 0, 0, 0 give 16 + 39*256 = 10000.
	 */
	private long readTime(byte[] data,int offset){
		int i;
		long p = 1;
		long r = 0;
		for(i=offset;i<5+offset;i++){
			r += p*((data[i]+256)%256);
			p*=256;
		}
		return r;
	}
	/**
	 * Inverse of readTime: 10000 is written as 16, 39, 0, 0, 0.
	 */
	private void writeTime(byte[] data,int offset,long time){
		int i;
		for(i=offset;i<5+offset;i++){
			data[i]=(byte)(time%256);
			time=time/256;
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
				for(k=0;k<3;k++)
					names[i][j][k]=data[p++];
				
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
				for(k=0;k<3;k++)
					data[p++]=names[i][j][k];	
	}
	/**
	 * Names are not cleared, but formatTimes skips every slot whose time is 0.
	 */
	private void clearTimes(){
		int i,j;
		for(i=0;i<4;i++)
			for(j=0;j<3;j++){
				times[i][j] = 0;
			}
	}
	
	/**
	 * Example: time 12345 gives seconds 123 and hundred 45, so the string is the name followed by
	 * "  02:03.45". Empty slots give null.
	 */
	public String[] formatTimes(int racenumber){
		
		String[] s = new String[3];
		
		for(int i=0;i<3;i++){
			if(times[racenumber][i]!=0){
				int seconds = ((int)times[racenumber][i])/100;
				int hundred = ((int)times[racenumber][i])%100;
				
				s[i] = ""+new String(names[racenumber][i])+" ";
				
				if(seconds/60 < 10)
					s[i] = s[i]+" 0"+seconds/60;
				else
					s[i] = s[i]+" "+seconds/60;
				
				if(seconds%60 < 10)
					s[i] = s[i]+":0"+seconds%60;
				else
					s[i] = s[i]+":"+seconds%60;
				
				if(hundred < 10)
					s[i] = s[i]+".0"+hundred;
				else
					s[i] = s[i]+"."+hundred;
			}else {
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
		
		// -1 means no record exists yet, so the new record's id is kept for later setRecord calls.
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
	 * Returns the first slot holding a larger time or empty. An equal time goes after the existing
	 * one. Example: times {500, 800, 0} and time 800 give slot 2; a full list with no larger time
	 * gives SLOT_COUNT.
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
		// The clamp runs after the slot search, so the slot is chosen from the unclamped time.
		// name must have at least 3 bytes.
		if(time>16777000)time=16777000;
		shiftDown(levelnumber,slot);
		times[levelnumber][slot] = time;
		for(int i=0;i<3;i++)
			names[levelnumber][slot][i] = name[i];
	}
	
	/**
	 * Copies from the bottom up so each entry is moved before it is overwritten; the last entry is
	 * dropped.
	 */
	private void shiftDown(int levelnumber,int slot){
		for(int i=SLOT_COUNT-1;i>slot;i--){
			times[levelnumber][i] = times[levelnumber][i-1];
			
			System.arraycopy(names[levelnumber][i-1],0,names[levelnumber][i],0,3);
		}
	}
	
	private static final String RECORDSTORENAME = "GDTRStates";
	
	/**
	 * Deletes every "bs" store except RECORDSTORENAME and ignores failed deletes.
	 */
	public void deleteOtherStores(){
		
		String[] list = MultiME.listRecordStores("bs");
		
		for(int i=0;i<list.length;i++)
			if(!list[i].equals(RECORDSTORENAME))
				try{
					MultiME.deleteRecordStore(list[i], "bs");
				} catch(RecordStoreException ex){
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
		// Registers this class with MultiME under "bs"; staticClinitSuperClone does the same
		// again.
		MultiME.classLoaded("bs");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bs");
	}

	public static void staticSuperCleaningRoutine() {

	}

}
