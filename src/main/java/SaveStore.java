import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RMS-based save storage for the game's progress records.
 */
public final class SaveStore 
{
	private static RecordStore store = null;
	
	/** Opens (and creates) the RMS record store used by the game. */
	public static final void open() throws Exception 
	{
		try 
		{
			// true creates the store when it does not exist yet.
			store = RecordStore.openRecordStore("data11", true);
		} 
		catch (RecordStoreException e) { throw e; }
	}
	
	/** Returns the number of saved records. */
	public static final int getRecordCount() throws Exception 
	{
		try
		{
			return store.getNumRecords();
		}
		catch (Exception e) { throw e; }
	}

	/** Appends a new record. */
	public static final void addRecord(byte[] data) throws Exception 
	{
		try
		{
			store.addRecord(data, 0, data.length);
		}
		catch (Exception e) { throw e; }
	}
	
	/** Overwrites the record at the given zero-based index. */
	public static final void setRecord(int recordId, byte[] data) throws Exception 
	{
		try
		{
			// RMS record ids start at 1, so zero-based index 0 maps to record 1. Records must be
			// added in order for indexes to match.
			store.setRecord(recordId + 1, data, 0, data.length);
		}
		catch (Exception e) { throw e; }
	}
	
	/** Reads the record at the given zero-based index. */
	public static final byte[] getRecord(int recordId) throws Exception
	{
		try
		{
			// The same +1 mapping as setRecord. An index past the count throws from the store.
			return store.getRecord(recordId + 1);
		}
		catch (Exception e) { throw e; }
	}
}
