/*
 * Works with the system event log through raw IPMI messages: reserving it, starting or polling an
 * erase, and reading every record into SELEntry objects. Erase and read both first get a
 * reservation code from getSELReservation and pass it low byte first. Errors are printed and
 * turned into return values rather than thrown: -1 for reservation and erase failures, and an
 * empty Vector or null for reads.
 */
package com.rallarel.ipmi.sel;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;

import java.util.Vector;

public class SELUtil
{
	/**
	 * Returned by the erase methods; the low nibble of the reply is compared with the other two
	 * constants.
	 */
	public static int CLEARCode_Error = -1;
	public static int CLEARCode_EraseInProgress = 0;
	public static int CLEARCode_EraseComplete = 1;

	public static int getSELReservation(IPMIWrapper myWrapper)
	{
		// Stays -1 if the send throws or the completion code is non-zero; otherwise it is the
		// first two reply bytes as decoded by IPMI.byteToInt.
		int retVal = -1;
		IPMIMessage myMessage = new IPMIMessage(myWrapper.getIPMI());
		byte [] cmddata = new byte [0];
		myMessage.setData(cmddata);

		myMessage.getSensorNetFnLUN()[0] = 0x28;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = 0x41;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x42;

        IPMIMessage mesgReturn;
        try
        {
            mesgReturn = myWrapper.sendAndDecode(myMessage.encode());
            if(mesgReturn.completionCode[0] == 0)
            {
            	retVal = IPMI.byteToInt(mesgReturn.getData(), 0, 2);
            }
        }
        catch (IPMIError e)
        {
            e.printStackTrace();
        }

		return retVal;
	}

	public static int checkClearSELEntries(IPMIWrapper myWrapper)
	{
		int retVal = -1;
		// If the reservation fails, the -1 it returns is sent as the two bytes 0xFF, 0xFF.
		int reservationCode = getSELReservation(myWrapper);
		IPMIMessage myMessage = new IPMIMessage(myWrapper.getIPMI());
		// Under IPMI Clear SEL, a final byte of 0x00 asks for erase status without starting an
		// erase, unlike the 0xAA in clearSELEntries.
		byte [] cmddata = {(byte) reservationCode,(byte) (reservationCode>>8),
				(byte) 'C', (byte)'L', (byte)'R',(byte) 0x00 };
		myMessage.setData(cmddata);

		myMessage.getSensorNetFnLUN()[0] = 0x28;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = 0x41;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x47;

        IPMIMessage mesgReturn;
        try
        {
            mesgReturn = myWrapper.sendAndDecode(myMessage.encode());
            if(mesgReturn.completionCode[0] == 0)
            {
            	// Only the low four bits count; 0 and 1 match CLEARCode_EraseInProgress and
            	// CLEARCode_EraseComplete.
            	retVal = mesgReturn.getData()[0] & 15;
            }
        }
        catch (IPMIError e)
        {
            e.printStackTrace();
        }
		return retVal;

	}

	public static int clearSELEntries(IPMIWrapper myWrapper)
	{
		int retVal = -1;
		int reservationCode = getSELReservation(myWrapper);
		IPMIMessage myMessage = new IPMIMessage(myWrapper.getIPMI());
		// Same request as checkClearSELEntries except the final 0xAA, which starts the erase; the
		// reply nibble then tells whether it is still running.
		byte [] cmddata = {(byte) reservationCode,(byte) (reservationCode>>8),
				(byte) 'C', (byte)'L', (byte)'R',(byte) 0xAA };
		myMessage.setData(cmddata);

		myMessage.getSensorNetFnLUN()[0] = 0x28;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = 0x41;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x47;

        IPMIMessage mesgReturn;
        try
        {
            mesgReturn = myWrapper.sendAndDecode(myMessage.encode());
            if(mesgReturn.completionCode[0] == 0)
            {
            	retVal = mesgReturn.getData()[0] & 15;
            }
        }
        catch (IPMIError e)
        {
            e.printStackTrace();
        }
		return retVal;
	}

	public static Vector<SELEntry> getSELEntries(IPMIWrapper myWrapper)
	{
		// Record ID 0 asks the controller for the first record, so the walk covers the whole log.
		return updateSELEntries(myWrapper, 0);
	}

	/**
	 * Follows the chain of next-record IDs from entryCode. Returns an empty Vector when the SEL
	 * info request fails, and null when any record read throws or returns a non-zero code,
	 * dropping the records already read.
	 */
	private static Vector<SELEntry> updateSELEntries(IPMIWrapper myWrapper, long entryCode)
	{
	    IPMIMessage ipmiMessage = null;
	    Vector<SELEntry> retVal = new Vector<SELEntry>();
	    
	    try
	    {
            ipmiMessage = myWrapper.sendAndDecode(myWrapper.getIPMI().getSELInfo());
	    }
	    catch (IPMIError e)
	    {
	        e.printStackTrace();
	        return retVal;
	    }
	    if (ipmiMessage.completionCode[0] != 0)
	    {
	        return retVal;
	    }
	    
	    //Get SEL Reservation
		int reservationCode = getSELReservation(myWrapper);
		// Entry count from info bytes 1 and 2, low byte first (0x05, 0x01 gives 261); it is never
		// decremented, so it only keeps the loop from starting on an empty log.
		long elementCount = ((ipmiMessage.getData()[2]) & 255) * 256 + (ipmiMessage.getData()[1] & 255);

		// 0xFFFF ends the walk: it comes either from a record whose next ID is 0xFFFF or from the
		// loop itself after a failure or a record that links to itself.
		while(entryCode != 0xFFFF && elementCount > 0)
		{
		    IPMIMessage entryReturn = null;
		    try
		    {
                // The reservation taken once above is reused for every record read.
                entryReturn = myWrapper.sendAndDecode(myWrapper.getIPMI().getSELEntry(
                        entryCode,
                        (byte) reservationCode,(byte) (reservationCode>>8), 0x0, 0xFF));
		    }
		    catch (IPMIError e)
		    {
                e.printStackTrace();
		    }
		    if(entryReturn != null && entryReturn.completionCode[0] == 0)
		    {
		    	SELEntry myEntry = new SELEntry();
		    	myEntry.entryCode = entryCode;
		    	myEntry.decode(entryReturn.getData());
		    	// A record whose next ID equals its own ID is not added, and ends the loop.
		    	if(entryCode!=myEntry.getNextEntryCode())
		    	{
		    		if(retVal == null)
		    			retVal = new Vector<SELEntry>();
		    		retVal.add(myEntry);
		    	}
		    	// Moving to the next ID; a record that points to itself would repeat forever, so
		    	// it is turned into the end marker.
		    	entryCode = entryCode == myEntry.getNextEntryCode() ? 0xFFFF : myEntry.getNextEntryCode();
		    }
		    else
		    {
		    	entryCode = 0xFFFF;
		    	retVal = null;
		    }
		}
		return retVal;
	}
}
