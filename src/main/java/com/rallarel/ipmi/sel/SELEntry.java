/*
 * Holds one system event log record decoded from the reply bytes of a SEL entry read and exposes
 * its fields through getters. decode fills the fields from fixed little-endian byte offsets.
 * entryCode is not set by decode; code in the same package writes the requested ID into it, while
 * thisEntry comes from the bytes.
 */
package com.rallarel.ipmi.sel;

import java.util.Date;

public class SELEntry
{
	/**
	 * The sensor type value that isMemoryError compares sensorType against; it is public static
	 * and not final, so it can be changed at run time.
	 */
	public static long Sensor_Memory = 12;
    
	private long nextEntry = 0;
	private long recordType;
	private long eventType = 0;     // event direction bit (0x80) of the event type byte
	private boolean upperNonRecoverableSet;
    private boolean upperCriticalSet;
    private boolean upperNonCriticalSet;
    private boolean upperNormalSet;
    private boolean lowerNormalSet;
    private boolean lowerNonCriticalSet;
    private boolean lowerCriticalSet;
    private boolean lowerNonRecoverableSet;
	private long sensorNumber;
	private long sensorType;
	private long timeStamp;
	private int eventData1;
	private int eventData2;
	private int eventData3;
	long entryCode;
	long thisEntry;

	/**
	 * Reads the next ID, this ID, the record type and the timestamp, so at least 9 bytes are
	 * needed; for record type 2 offsets up to 17 are read, so at least 18 bytes are needed or an
	 * ArrayIndexOutOfBoundsException is thrown. For any other record type the sensor and event
	 * fields keep their earlier values.
	 */
	public void decode(byte [] data)
	{
	    nextEntry = byteToInt(data, 0, 2);
	    thisEntry = byteToInt(data, 2, 2);
	    recordType = data[4] & 255;
	    timeStamp = byteToInt(data, 5, 4);
	    if(recordType == 2)
	    {
	    	sensorType = data[7 + 5] & 255; 
	    	sensorNumber = data[8 + 5] & 255;
	    	// Keeps only the 0x80 bit, so eventType is either 0 or 128 and never holds the low
	    	// event-type bits.
	    	eventType = data[9 + 5] & 0x80;
	    	eventData1 = data[10 + 5] & 255; 
	    	eventData2 = data[11 + 5] & 255;
	    	eventData3 = data[12 + 5] & 255;
	    	upperNonRecoverableSet = (data[8 + 5] & 0x20) > 0;
	    	upperNonCriticalSet = (data[8 + 5] & 0x08) > 0;
	    	lowerNonCriticalSet = (data[8 + 5] & 0x04) > 0;
	    	upperCriticalSet = (data[8 + 5] & 0x10) > 0;
	    	lowerCriticalSet = (data[8 + 5] & 0x02) > 0;
	    	lowerNonRecoverableSet = (data[8 + 5] & 0x01) > 0;
	    }
	}
	
	public boolean isMemoryError()
	{
		return sensorType == Sensor_Memory;
	}

	public String toDebugString()
	{
	    return "SEL Entry [EntryCode: " + entryCode + "] " +
        "[TimeStamp: " + getTimeStamp() + "] " +
        "[SensorType: " + sensorType + "] " +
        "[SensorNumber: " + sensorNumber + "] " +
        "[EventType: " + eventType + "] " +
        "[EventType: " + eventType + "] " +
        "[EventData1: " + eventData1 + "] " +
        "[EventData2: " + eventData2 + "] " +
        "[EventData3: " + eventData3 + "]";
	}
	
	/**
	 * Returns the same value as getNextEntry; SELUtil compares it with the requested ID to walk
	 * the log.
	 */
	public long getNextEntryCode()
	{
		return this.nextEntry;
	}

	// Little-endian byte order
	private long byteToInt(byte [] bytesrc, int offset, int length)
	{
		// Walks from the highest-addressed byte down, so bytes {0x34, 0x12} at offset 0 with
		// length 2 give 0x1234; with length 4 the result can exceed the int range, so it is kept
		// as a long.
		long intdes = 0;
		for(int i = offset + length - 1; i >= offset; i--)
			intdes = (intdes << 8) + (bytesrc[i] & 255);

		return intdes;
	}
	public long getNextEntry()
	{
		return nextEntry;
	}
	public long getRecordType() 
	{
		return recordType;
	}
	public long getEventType() 
	{
		return eventType;
	}
	public boolean isUpperNonRecoverableSet()
	{
		return upperNonRecoverableSet;
	}
	public boolean isUpperCriticalSet()
	{
		return upperCriticalSet;
	}
	public boolean isUpperNonCriticalSet()
	{
		return upperNonCriticalSet;
	}
	public boolean isUpperNormalSet()
	{
		return upperNormalSet;
	}
	public boolean isLowerNormalSet()
	{
		return lowerNormalSet;
	}
	public boolean isLowerNonCriticalSet()
	{
		return lowerNonCriticalSet;
	}
	public boolean isLowerCriticalSet()
	{
		return lowerCriticalSet;
	}
	public boolean isLowerNonRecoverableSet()
	{
		return lowerNonRecoverableSet;
	}
	public long getSensorNumber() 
	{
		return sensorNumber;
	}
	public long getSensorType() 
	{
		return sensorType;
	}
	public long getTimeStampLong() 
	{
		return timeStamp;
	}
	public int getEventData1()
	{
		return eventData1;
	}
	public int getEventData2()
	{
		return eventData2;
	}
	public int getEventData3() 
	{
		return eventData3;
	}
	public long getEntryCode()
	{
		return entryCode;
	}	
	public Date getTimeStamp()
	{
		// timeStamp is in seconds and Date takes milliseconds; the product is computed as a long,
		// e.g. 1000000000 seconds becomes 1000000000000 ms.
		return new Date(timeStamp * 1000);
	}
}
