/*
 * Reads and resets chassis power by building raw IPMI request messages and sending them through an
 * IPMIWrapper, which encodes the request and decodes the reply. Both instance methods fill the
 * same header fields (netFn/LUN byte 0x00, target 0x20, source 0x81, sequence 0). They differ only
 * in command byte and payload, and treat a non-zero completion code as failure.
 */
package com.rallarel.ipmi.power;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;

/**
 * Sample class to get/reset the power using power specific IPMI commands through 
 * the {@link IPMIWrapper} Class 
 */
public class ChassisPower
{
	public static int PowerState_On = 0x1;

	public int chassisPowerState(IPMIWrapper ipmiwrapper) throws IPMIError
	{
		int retVal = 0;
		IPMIMessage myMessage = new IPMIMessage(ipmiwrapper.getIPMI());
		byte [] data = new byte [0];

		myMessage.setData(data);
		myMessage.getSensorNetFnLUN()[0] = 0x00;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = (byte) 0x81;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x01;
        IPMIMessage mesgReturn = ipmiwrapper.sendAndDecode(myMessage.encode());
        if(mesgReturn.completionCode[0] != 0)
        {
        	retVal = -1;
        }
        else
        {
        	// Power is bit 0 of the first reply byte, so 0x41 gives 1 (on) and 0x40 gives 0,
        	// matching PowerState_On; -1 above marks a non-zero completion code.
        	retVal = mesgReturn.getData()[0] & 1;
        }
        return retVal;
	}

	public boolean doReset(IPMIWrapper ipmiWrapper) throws IPMIError
	{
		boolean retVal = false;
		IPMIMessage myMessage = new IPMIMessage(ipmiWrapper.getIPMI());
		// The single payload byte is the control action taken from the IPMI class; only a zero
		// completion code makes the result true.
		byte [] data = {IPMI.IPMIPower_Reset};
		myMessage.setData(data);
		myMessage.getSensorNetFnLUN()[0] = 0x00;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = (byte) 0x81;
		myMessage.setSeqLUN((byte)0x0);
		myMessage.getCommand()[0] = 0x02;
		IPMIMessage mesgReturn = ipmiWrapper.sendAndDecode(myMessage.encode());
		if(mesgReturn.completionCode[0] == 0)
		{
			retVal = true;
		}
		return retVal;
	}

}
