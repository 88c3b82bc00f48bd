package com.rallarel.ipmi.power;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;

/**
 * Utility class to execute ACPI power commands. The Power states supported are POWERCYCLE,
 * REBOOT and SHUTDOWN through the {@link IPMIWrapper} class
 */
public class ACPIPower
{
	/**
	 * Not the same value as ChassisPower.PowerState_On, which is 1; the two classes read power
	 * state through different commands.
	 */
	public static int PowerState_On = 0;

	/**
	 * Method to cycle the power through ACPI interface
	 * @param ipmiwrapper
	 * @return
	 * @throws IPMIError
	 */
	public static boolean oemPowerCycle(IPMIWrapper ipmiwrapper) throws IPMIError
	{
		byte [] data = {0x3};
		return executeACPIPower(ipmiwrapper, data );
	}

	/**
	 * Method to Reboot the server through ACPI interface
	 * @param ipmiwrapper
	 * @return
	 * @throws IPMIError
	 */
	public static boolean oemReboot(IPMIWrapper ipmiwrapper) throws IPMIError
	{
		byte [] data = {0x2};
		return executeACPIPower(ipmiwrapper, data );
	}

	/**
	 * Method to shutdown the server through ACPI interface
	 * @param ipmiwrapper
	 * @return
	 * @throws IPMIError
	 */
	public static boolean oemShutdown(IPMIWrapper ipmiwrapper) throws IPMIError
	{
		byte [] data = {0x1};
		return executeACPIPower(ipmiwrapper, data );
	}

	/**
	 * Method to get the power state through ACPI interface
	 * @param ipmiwrapper
	 * @return the power state, or -1 on a non-zero completion code
	 * @throws IPMIError
	 */
	public static int acpiPowerState(IPMIWrapper ipmiwrapper) throws IPMIError
	{
		int retVal = 0;
		IPMIMessage myMessage = new IPMIMessage(ipmiwrapper.getIPMI());
		byte [] data = new byte [0];

		myMessage.setData(data);
		myMessage.getSensorNetFnLUN()[0] = (byte)0x18;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = 0x41;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x07;
        IPMIMessage mesgReturn = ipmiwrapper.sendAndDecode(myMessage.encode());
        // Real states are masked into 0 to 255 below, so -1 cannot be mistaken for a state.
        if(mesgReturn.completionCode[0] != 0)
        {
        	retVal = -1;
        }
        else
        {
        	// & 255 turns the signed byte into 0 to 255, so 0xFF reads as 255 rather than -1.
        	retVal = mesgReturn.getData()[0] & 255;
        }
        return retVal;
	}

	/**
	 * Shared by the three OEM power methods: netFn 0xC0, command 0x04, with one data byte choosing
	 * the action (1 shutdown, 2 reboot, 3 cycle). Returns true only on completion code 0; an
	 * IPMIError from the send reaches the caller.
	 */
	private static boolean executeACPIPower(IPMIWrapper ipmiwrapper, byte[] data ) throws IPMIError
	{
		boolean retVal = false;
		IPMIMessage myMessage = new IPMIMessage(ipmiwrapper.getIPMI());

		myMessage.setData(data);
		myMessage.getSensorNetFnLUN()[0] = (byte)0xC0;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = 0x41;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x04;
        IPMIMessage mesgReturn = ipmiwrapper.sendAndDecode(myMessage.encode());
        if(mesgReturn.completionCode[0] == 0)
        {
        	retVal = true;
        }
        return retVal;
	}
	
	public static boolean doReset(IPMIWrapper ipmiWrapper) throws IPMIError
	{
		return executeCommand(ipmiWrapper, IPMI.IPMIPower_Reset, true);
	}

	public static boolean doPowerOff (IPMIWrapper ipmiWrapper) throws IPMIError
	{
		return executeCommand(ipmiWrapper, IPMI.IPMIPower_Off, true);
	}
	
	public static boolean doPowerOn (IPMIWrapper ipmiWrapper) throws IPMIError
	{
		return executeCommand(ipmiWrapper, IPMI.IPMIPower_On, true);
	}

	/**
	 * Returns true only on completion code 0. With ignoreError an IPMIError gives false instead of
	 * being thrown; every caller here passes true.
	 */
	private static boolean executeCommand(IPMIWrapper myWrapper, int iCommand, boolean ignoreError) throws IPMIError {
	    boolean retVal = false;
	    try
	    {
            IPMIMessage mesgReturn = myWrapper.sendAndDecode(myWrapper.getIPMI().getPowerControlPacket(iCommand));
            if(mesgReturn.completionCode[0] == 0)
            {
                retVal = true;
            }
	    }
	    catch (IPMIError e)
	    {
			if (ignoreError)
			{
				//Do nothing... this is ok
			}
			else
			{
				//Else throw to the caller
				throw e;
			}
	    }
	    return retVal;
	}

	/**
	 * Returns 1 if power is on
	 * Returns 0 if power is off
	 * Returns -1 on error
	 * @return
	 */
	public static int chassisStatus(IPMIWrapper myWrapper)
	{
	    // Stays -1 when the send throws or the completion code is non-zero; otherwise it is bit 0
	    // of the first data byte.
	    int retVal = -1;
	    try
	    {
            IPMIMessage mesgReturn = myWrapper.sendAndDecode(myWrapper.getIPMI().getChassisStatus());
            if(mesgReturn.completionCode[0] == 0)
            {
                retVal  = mesgReturn.getData()[0] & 1;
            }
	    }
	    catch (IPMIError e)
	    {
			//Ignore this error
			e.printStackTrace();
	    }
	    return retVal;
	}
}
