/*
 * Reads the BMC's Sensor Data Repository over IPMI and builds sensor objects from it. getSensors
 * gets the record count, reserves the repository, then fetches records one by one with Get SDR. It
 * passes the reservation ID in each request, and the next-record ID from each reply into the
 * following request. Each record is built up in chunks, handed to IPMISensor.sensorFactory and
 * decoded, and two fixed power supply sensors are appended last.
 */
package com.rallarel.ipmi.sensors;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;
import com.rallarel.sacommon.OsMessageCatalog;

import java.util.Collection;
import java.util.Vector;

public class SensorUtil {
	protected static int[] sizes = {0x40,0x30,0x18};
	static public Vector<IPMISensor> getSensors(IPMIWrapper ipmiWrapper)throws IPMIError{
		Vector<IPMISensor> sensors = new Vector<IPMISensor>();
				
		IPMI ipmi = ipmiWrapper.getIPMI();
		
		
		// query the SDR Repository, then reserve it
		IPMIMessage repositoryInfo = ipmiWrapper.sendAndDecode(ipmi.getSDRRepositoryInfo());
		
		// The record count is little-endian in reply bytes 1-2, so 0x05 and 0x01 give 261.
		int elementCount = (repositoryInfo.getData()[2] & 0xFF) * 256 + (repositoryInfo.getData()[1] & 0xFF);
		IPMIMessage reservation = ipmiWrapper.sendAndDecode(ipmi.reserveSDRRepositoryInfo());
		
		int reservationHigh = reservation.getData()[1];
		int reservationLow = reservation.getData()[0];
		
		// Record IDs are the BMC's own: 0 asks for the first record, and each reply starts with
		// the ID of the next one.
		int recordId = 0;
		for (int x = 0; x < elementCount; x++){
			byte [] outbuffer = new byte[1024];
			int mesLength = 0;
			
			byte recordIdHigh = (byte)(recordId >> 8);
			byte recordIdLow = (byte) recordId;
			int start = 0;
			// Chunks start at 0x16 bytes; each 0xCA completion code (cannot return that many
			// bytes) retries the same offset one byte smaller.
			int read = 0x16;
			boolean readComplete = false;
			
			while(!readComplete){
				byte[] data = {(byte) reservationLow,(byte) reservationHigh,recordIdLow,recordIdHigh,(byte)start,(byte)read};
				IPMIMessage recordResponse = ipmiWrapper.sendAndDecode(ipmi.getSDR(data));
				if ((recordResponse.completionCode[0] & 0xff) == 0xCA)
					read--;
				else if (recordResponse.completionCode[0] == 0x0){
					// The first two reply bytes, the next record ID, are skipped. The payload is
					// messageLength minus 10.
					System.arraycopy(recordResponse.getData(), 2, outbuffer, start, (recordResponse.messageLength[0] & 0xff) - 10);
					if (start == 0) {
						// Reply byte 6 is the record's length byte, and adding the 5 header bytes
						// gives the full size, so 0x2B gives 48. The next record ID is taken only
						// from the first chunk.
						mesLength = (recordResponse.getData()[6] & 0xFF) + 5;
						recordId = IPMI.byteToInt(recordResponse.getData(), 0, 2);
					}
					
					if (read == 0xFF)
						readComplete = true;
					else if ((recordResponse.messageLength[0]&0xff) - 10 < read)	
						readComplete = true;
					else
						start += read;
				}
				else
					throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorPerformingIpmiState", "GetSensorRecord"));
				
				// Shrink the next request so it stops at the record's end, once its length is known.
				if (mesLength > 0 && start + read > mesLength)
					read = mesLength - start;
				
				// With mesLength 48, chunks at 0, 22 and 44 ask for 22, 22 and 4 bytes; start then
				// reaches 48, read is cut to 0 and the record is done.
				if (read <= 0)
					readComplete = true;
			}
			
			IPMISensor mySensor = IPMISensor.sensorFactory(outbuffer);
			
			if (mySensor != null){
				mySensor.decode();			
				sensors.add(mySensor); 
			}
				
		}
		
		sensors.addAll(getCustomSensors());
		
		return sensors;
	}
	
	protected static Collection<IPMISensor> getCustomSensors() {
		Vector<IPMISensor> mySensors = new Vector<IPMISensor>();

		PowerSupply powerSupplyA = new PowerSupply(0x38);
		powerSupplyA.name = OsMessageCatalog.getMessage("OS_PowerSupplyA");
		powerSupplyA.setSensorNumber(1);
		mySensors.add(powerSupplyA);
		
		PowerSupply powerSupplyB = new PowerSupply(0x39);
		powerSupplyB.name = OsMessageCatalog.getMessage("OS_PowerSupplyB");
		powerSupplyB.setSensorNumber(2);
		mySensors.add(powerSupplyB);
		
		return mySensors;
	}


	public static boolean updateSensor(IPMISensor mySensor,IPMIWrapper ipmiWrapper) throws IPMIError{
		mySensor.updateMe(ipmiWrapper);
		
		return true;
	}



}
