package com.rallarel.ipmi.sensors;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;

import java.io.ByteArrayOutputStream;

/**
 * Sensor built from an IPMI SDR record (full, compact or event-only). Call decode() before
 * updateMe(), because decode sets sensorNumber, readingType and the conversion factors that
 * reading depends on.
 */
public class IPMISensor {

	
	
	/////
	///// SDR Types
	/////
	
	private static final int FULL_SENSOR_RECORD = 1;
	private static final int COMPACT_SENSOR_RECORD = 2;
	private static final int EVENT_SENSOR_RECORD = 3;
	
	/////
	///// Sensor Types
	/////
	
	public static final int TEMPERATURE_SENSOR = 1;
	public static final int VOLTAGE_SENSOR = 2;
	public static final int FAN_SENSOR = 4;
	public static final int ENTITY_PRESENCE = 0x25;
	
	/////
	///// Reading Types
	/////
	
	private static final int THRESHOLD_READING = 1;
	private static final int DISCRETE_READING = 3;
	
	
	
	long sensorIndex;
	long sensorType;
	long sensorCurrentValue;
	long M;
	long B;
	long K1;
	long K2;
	
	
	
	
	
	long sensorUnits1;
	long sensorUnits2;
	long sensorUnits3;
	
	
	boolean upperNonRecoverableSet;
	boolean upperCriticalSet;
	boolean upperNonCriticalSet;
	boolean upperNormalSet;
	boolean lowerNormalSet;
	boolean lowerNonCriticalSet;
	boolean lowerCriticalSet;
	boolean lowerNonRecoverableSet;
	
	/**
	 * Indexed by recordType. The name starts at record byte 49 for full records and byte 33 for
	 * compact ones. Index 0 is unused, and event records (3) never reach getName.
	 */
	int[] nameOffsets={0,49,33};

	
	
	
	
	
	/**
	 * @return the sensorType
	 */
	public long getSensorType() {
		return sensorType;
	}




	/**
	 * @param sensorType the sensorType to set
	 */
	public void setSensorType(long sensorType) {
		this.sensorType = sensorType;
	}




	/**
	 * @return the sensorUnits1
	 */
	public long getSensorUnits1() {
		return sensorUnits1;
	}




	/**
	 * @param sensorUnits1 the sensorUnits1 to set
	 */
	public void setSensorUnits1(byte sensorUnits1) {
		this.sensorUnits1 = sensorUnits1;
	}




	/**
	 * @return the upperNonRecoverableSet
	 */
	public boolean isUpperNonRecoverableSet() {
		return upperNonRecoverableSet;
	}




	/**
	 * @param upperNonRecoverableSet the upperNonRecoverableSet to set
	 */
	public void setUpperNonRecoverableSet(boolean upperNonRecoverableSet) {
		this.upperNonRecoverableSet = upperNonRecoverableSet;
	}




	/**
	 * @return the upperCriticalSet
	 */
	public boolean isUpperCriticalSet() {
		return upperCriticalSet;
	}




	/**
	 * @param upperCriticalSet the upperCriticalSet to set
	 */
	public void setUpperCriticalSet(boolean upperCriticalSet) {
		this.upperCriticalSet = upperCriticalSet;
	}




	/**
	 * @return the upperNonCriticalSet
	 */
	public boolean isUpperNonCriticalSet() {
		return upperNonCriticalSet;
	}




	/**
	 * @param upperNonCriticalSet the upperNonCriticalSet to set
	 */
	public void setUpperNonCriticalSet(boolean upperNonCriticalSet) {
		this.upperNonCriticalSet = upperNonCriticalSet;
	}




	/**
	 * @return the lowerNonCriticalSet
	 */
	public boolean isLowerNonCriticalSet() {
		return lowerNonCriticalSet;
	}




	/**
	 * @param lowerNonCriticalSet the lowerNonCriticalSet to set
	 */
	public void setLowerNonCriticalSet(boolean lowerNonCriticalSet) {
		this.lowerNonCriticalSet = lowerNonCriticalSet;
	}




	/**
	 * @return the lowerCriticalSet
	 */
	public boolean isLowerCriticalSet() {
		return lowerCriticalSet;
	}




	/**
	 * @param lowerCriticalSet the lowerCriticalSet to set
	 */
	public void setLowerCriticalSet(boolean lowerCriticalSet) {
		this.lowerCriticalSet = lowerCriticalSet;
	}




	/**
	 * @return the lowerNonRecoverableSet
	 */
	public boolean isLowerNonRecoverableSet() {
		return lowerNonRecoverableSet;
	}




	/**
	 * @param lowerNonRecoverableSet the lowerNonRecoverableSet to set
	 */
	public void setLowerNonRecoverableSet(boolean lowerNonRecoverableSet) {
		this.lowerNonRecoverableSet = lowerNonRecoverableSet;
	}




	/**
	 * @return the sensorNumber
	 */
	public int getSensorNumber() {
		return sensorNumber;
	}




	/**
	 * @param sensorNumber the sensorNumber to set
	 */
	public void setSensorNumber(int sensorNumber) {
		this.sensorNumber = sensorNumber;
	}




	/**
	 * @return the type
	 */
	public byte getType() {
		return type;
	}




	/**
	 * @param type the type to set
	 */
	public void setType(byte type) {
		this.type = type;
	}




	/**
	 * @return the upperNormalSet
	 */
	public boolean isUpperNormalSet() {
		return upperNormalSet;
	}




	/**
	 * @param upperNormalSet the upperNormalSet to set
	 */
	public void setUpperNormalSet(boolean upperNormalSet) {
		this.upperNormalSet = upperNormalSet;
	}




	/**
	 * @return the lowerNormalSet
	 */
	public boolean isLowerNormalSet() {
		return lowerNormalSet;
	}




	/**
	 * @param lowerNormalSet the lowerNormalSet to set
	 */
	public void setLowerNormalSet(boolean lowerNormalSet) {
		this.lowerNormalSet = lowerNormalSet;
	}




	/**
	 * @return the upperNonRecoverable
	 */
	public long getUpperNonRecoverable() {
		return upperNonRecoverable;
	}




	/**
	 * @param upperNonRecoverable the upperNonRecoverable to set
	 */
	public void setUpperNonRecoverable(long upperNonRecoverable) {
		this.upperNonRecoverable = upperNonRecoverable;
	}




	/**
	 * @return the upperCritical
	 */
	public long getUpperCritical() {
		return upperCritical;
	}




	/**
	 * @param upperCritical the upperCritical to set
	 */
	public void setUpperCritical(long upperCritical) {
		this.upperCritical = upperCritical;
	}




	/**
	 * @return the upperNonCritical
	 */
	public long getUpperNonCritical() {
		return upperNonCritical;
	}




	/**
	 * @param upperNonCritical the upperNonCritical to set
	 */
	public void setUpperNonCritical(long upperNonCritical) {
		this.upperNonCritical = upperNonCritical;
	}




	/**
	 * @return the upperNormal
	 */
	public long getUpperNormal() {
		return upperNormal;
	}




	/**
	 * @param upperNormal the upperNormal to set
	 */
	public void setUpperNormal(long upperNormal) {
		this.upperNormal = upperNormal;
	}




	/**
	 * @return the lowerNormal
	 */
	public long getLowerNormal() {
		return lowerNormal;
	}




	/**
	 * @param lowerNormal the lowerNormal to set
	 */
	public void setLowerNormal(long lowerNormal) {
		this.lowerNormal = lowerNormal;
	}




	/**
	 * @return the lowerNonCritical
	 */
	public long getLowerNonCritical() {
		return lowerNonCritical;
	}




	/**
	 * @param lowerNonCritical the lowerNonCritical to set
	 */
	public void setLowerNonCritical(long lowerNonCritical) {
		this.lowerNonCritical = lowerNonCritical;
	}




	/**
	 * @return the lowerCritical
	 */
	public long getLowerCritical() {
		return lowerCritical;
	}




	/**
	 * @param lowerCritical the lowerCritical to set
	 */
	public void setLowerCritical(long lowerCritical) {
		this.lowerCritical = lowerCritical;
	}




	/**
	 * @return the lowerNonRecoverable
	 */
	public long getLowerNonRecoverable() {
		return lowerNonRecoverable;
	}




	/**
	 * @param lowerNonRecoverable the lowerNonRecoverable to set
	 */
	public void setLowerNonRecoverable(long lowerNonRecoverable) {
		this.lowerNonRecoverable = lowerNonRecoverable;
	}




	/**
	 * @return the sensorMax
	 */
	public long getSensorMax() {
		return sensorMax;
	}




	/**
	 * @param sensorMax the sensorMax to set
	 */
	public void setSensorMax(long sensorMax) {
		this.sensorMax = sensorMax;
	}




	/**
	 * @return the sensorMin
	 */
	public long getSensorMin() {
		return sensorMin;
	}




	/**
	 * @param sensorMin the sensorMin to set
	 */
	public void setSensorMin(long sensorMin) {
		this.sensorMin = sensorMin;
	}




	/**
	 * @return the currentValue
	 */
	public long getCurrentValue() {
		return currentValue;
	}




	/**
	 * @param currentValue the currentValue to set
	 */
	public void setCurrentValue(long currentValue) {
		this.currentValue = currentValue;
	}




	public String name;
	
	byte[] myBuffer;

	private int recordType;
	public int sensorNumber;
	byte type;
	long nominalValue;
	long upperNonRecoverable;
	long upperCritical;
	long upperNonCritical;
	long upperNormal;
	long lowerNormal;
	long lowerNonCritical;
	long lowerCritical;
	long lowerNonRecoverable;
	long sensorMax;
	long sensorMin;
	long currentValue;
	
	long rawValue;


	
	private long linearization;
	
	private long Rx;
	private long Bx;


	


	private int readingType;


	
	
	private boolean state7;


	private boolean state6;


	private boolean state5;


	private boolean state4;


	private boolean state3;


	private boolean state2;


	private boolean state1;


	private boolean state0;

	private int sensor_direction;
	private byte positive_going_threshold_hysteresis;
	private byte negative_going_threshold_hysteresis;
	private int mask1;
	private int mask2;
	private int mask3;

	
	public IPMISensor(byte[] myBuffer) {
		super();
		this.myBuffer = myBuffer;
	}
	
	
	public IPMISensor() {
		
	}


	/**
	 * Uses the buffer given to the constructor; after the no-argument constructor it is null.
	 */
	public void decode() {
		decode(myBuffer);
		
		
		
		
	}

	
	/**
	 * An unknown or unset readingType (0 before decode) leaves every field unchanged.
	 */
	public void decode_reading (byte buffer[]) {
			
		switch (readingType) {
			case THRESHOLD_READING:

			if (buffer.length>0) {
		
				try {
					// On failure currentValue keeps its previous value; the exception is only
					// printed.
					currentValue = conversion(linearization, M, B, Bx, Rx, unsigned(buffer[0]));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			
				// set the threshold reached bits and the current value

				if (buffer.length>2) {
					// With two or fewer bytes the threshold flags keep their earlier values. In byte 2,
					// bits 0x20 down to 0x08 run from upper non-recoverable to upper non-critical, and
					// bits 0x04 down to 0x01 from lower non-recoverable to lower non-critical.
					byte status = buffer[2];
					
					
					// check for threshold levels
			
					upperNonRecoverableSet = (status & 0x20) > 0;
					upperCriticalSet = (status & 0x10) > 0;
					upperNonCriticalSet = (status & 0x08) > 0;
					lowerNonCriticalSet = (status & 0x01) > 0;
					lowerCriticalSet = (status & 0x02) > 0;
					lowerNonRecoverableSet = (status & 0x04) > 0;
				}
								
				// rawValue is updated even when conversion threw, so it can be newer than
				// currentValue.
				rawValue = unsigned(buffer[0]);
								
			}
		
		break;
		
		case IPMISensor.DISCRETE_READING:
			
			
			if (buffer.length>3) {
				// readingBitMask is set when decode() reads a non-threshold record. Otherwise it is 0
				// and all eight states come out false.
				int status = buffer[2] & 0xFF & readingBitMask;
				
				
				state7=((status & 0x80)>0);
				state6=((status & 0x40)>0);
				state5=((status & 0x20)>0);
				state4=((status & 0x10)>0);
				state3=((status & 0x08)>0);
				state2=((status & 0x04)>0);
				state1=((status & 0x02)>0);
				state0=((status & 0x01)>0);
				
				// For discrete sensors this is the masked state bits (0..255), not a scaled value.
				currentValue = status & 0xFF;

			}
		
			break;
		
		default:
			break;
			
		}
		
	}

	

	
	/////
	///// Read the current sensor value and set the sensor as needed
	/////
	
	public int updateMe(IPMIWrapper myWrapper) throws IPMIError {
		// Always returns 0.
		int retVal = 0;
		
		IPMI ipmi = myWrapper.getIPMI();
		
		// sensorNumber must be set by decode() first, or sensor 0 is read.
		IPMIMessage response = myWrapper.sendAndDecode(ipmi.getSensorReading(sensorNumber));
		decode_reading(response.getData());
		
		return retVal;
	}
	
	/////
	///// Decode all of the sensor information from the SDR
	/////
	
	public void decode(byte buffer[]) {
		// Indexes below are one-based record byte numbers. Offset -1 maps byte N to buffer[N-1],
		// so byte 4 is buffer[3], the slot peekAtType reads.
		int offset = -1;
		
		
		recordType = buffer[4+offset];
		
		switch (recordType) {
		case FULL_SENSOR_RECORD: 
			getBasicInfo(buffer, offset);
			
			if (readingType==IPMISensor.THRESHOLD_READING) {
				getThresholdInfo(buffer, offset);
			}
			else {
				readingBitMask = IPMI.byteToInt(buffer,19+offset, 2);
			}
			break;
		
		case COMPACT_SENSOR_RECORD:
			getBasicInfo(buffer, offset);
			
			if (readingType==IPMISensor.THRESHOLD_READING) {
				getThresholdInfo(buffer, offset);
			}
			else {
				// Drops the top bit of each 16-bit mask and keeps bits 0..14.
				assertBitMask = IPMI.byteToInt(buffer, 15+offset, 2) & 0x7FFF;
				deassertBitMask = IPMI.byteToInt(buffer, 17+offset, 2) & 0x7FFF;
				readingBitMask = IPMI.byteToInt(buffer,19+offset, 2);
			}
			
			break;
			
		case EVENT_SENSOR_RECORD:
			// Event-only records leave all sensor fields unset.
			System.out.println("Event Only Record");
		break;
		
		}
	}
	
	private int assertBitMask;
	private int deassertBitMask;
	private int readingBitMask;




	/////
	///// Get the basic information for this sensor
	/////
	
	private void getBasicInfo (byte buffer[], int offset) {
		
		
		// Record bytes 8, 13 and 14 hold sensor number, sensor type and reading type, all read
		// unsigned.
		sensorNumber =(int) unsigned(buffer[8+offset]);
		
		sensorType = unsigned(buffer[13+offset]);
		
		readingType = (int) unsigned(buffer[14+offset]);
		
		// Only valid for recordType 1 or 2, the only cases that call this.
		name = getName(buffer, offset+nameOffsets[recordType]);
		
		mask1 = IPMI.byteToInt(buffer, 15+offset, 2);
		mask2 = IPMI.byteToInt(buffer, 17+offset, 2);
		mask3 = IPMI.byteToInt(buffer, 19+offset, 2);
	}
	
	/**
	 * Takes bitcount bits starting at lowbit. For example, value 0x80 with lowbit 6 and bitcount 2
	 * gives 2.
	 */
	public int getBitRange(int value, int lowbit, int bitcount) {
		int tempvalue = value>>lowbit;
		tempvalue&=(int)(Math.pow(2,bitcount)-1);
		return tempvalue;
	}
	
	/////
	///// Get the threshold information for this sensor
	/////
	
	private void getThresholdInfo (byte buffer[], int offset) {
		sensorUnits1 = unsigned(buffer[21+offset]);
		sensorUnits2 = unsigned(buffer[22+offset]);
		sensorUnits3 = unsigned(buffer[23+offset]);
		// Only the low 7 bits select the formula in conversion().
		linearization = buffer[24+offset] & 0x7F;
		// Bits 7..6 of units byte 1 give the raw data format used by checkUnsigned: 0 unsigned, 1
		// and 2 signed.
		type = (byte)getBitRange((int)sensorUnits1,6,2);
		// A compact record holds no conversion factors or thresholds: its reading is the raw value.
		if (recordType == COMPACT_SENSOR_RECORD) {
			M = 1;
			return;
		}
		// M and B are 10-bit signed values. Bytes 25 and 27 hold the low 8 bits; the top two bits
		// of bytes 26 and 28 hold the high two.
		M = tenbitsigned(buffer[25+offset], buffer[26+offset]);
		B = tenbitsigned(buffer[27+offset], buffer[28+offset]);
		
		
		// The high nibble is the result exponent Rx and the low nibble is the B exponent Bx, each
		// 4-bit signed. For example, 0xE3 gives Rx -2 and Bx 3. The arithmetic shift already
		// sign-extends Rx, and twocomplement leaves a negative value unchanged.
		byte RxBxTemp = buffer[30+offset];
		long RxT = (RxBxTemp & ~0x0F) >> 4;
		
		long BxT = RxBxTemp & 0x0F;
		
		
		Rx = twocomplement(RxT, 4);
		
		Bx = twocomplement(BxT, 4);
		
		
		// M, B, Rx and Bx must be set before these calls. Record bytes: 32 nominal, 33/34 normal
		// upper/lower, 35/36 max/min, 37-39 upper thresholds, 40-42 lower thresholds, each group
		// running from non-recoverable to non-critical.
		nominalValue = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[32+offset],type));
		
		upperNonRecoverable = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[37+offset],type));	
		
		upperCritical = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[38+offset],type));

		upperNonCritical = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[39+offset],type));
		
		upperNormal = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[33+offset],type));
		
		lowerNormal = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[34+offset],type));
		
		lowerNonCritical = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[42+offset],type));
		
		lowerCritical = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[41+offset],type));
		
		lowerNonRecoverable = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[40+offset],type));
		
		sensorMax = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[35+offset],type));
		
		sensorMin = conversion(linearization, M, B, Bx, Rx, checkUnsigned(buffer[36+offset],type));

	}
	
	
	
	
	/**
	 * @return the readingType
	 */
	public int getReadingType() {
		return readingType;
	}




	/**
	 * @param readingType the readingType to set
	 */
	public void setReadingType(int readingType) {
		this.readingType = readingType;
	}

	/////
	///// Mutator Methods
	/////
	
	public boolean isState7() {
		return state7;
	}


	public void setState7(boolean state7) {
		this.state7 = state7;
	}


	public boolean isState6() {
		return state6;
	}


	public void setState6(boolean state6) {
		this.state6 = state6;
	}


	public boolean isState5() {
		return state5;
	}


	public void setState5(boolean state5) {
		this.state5 = state5;
	}


	public boolean isState4() {
		return state4;
	}


	public void setState4(boolean state4) {
		this.state4 = state4;
	}


	public boolean isState3() {
		return state3;
	}


	public void setState3(boolean state3) {
		this.state3 = state3;
	}


	public boolean isState2() {
		return state2;
	}


	public void setState2(boolean state2) {
		this.state2 = state2;
	}


	public boolean isState1() {
		return state1;
	}


	public void setState1(boolean state1) {
		this.state1 = state1;
	}


	public boolean isState0() {
		return state0;
	}


	public void setState0(boolean state0) {
		this.state0 = state0;
	}

	/**
	 * Values are hundredths from conversion(). Double.toString on a long appends ".0", so 2500
	 * becomes 2500.0. rawValue stays the unscaled byte.
	 */
	public StringBuffer toXML() {
		
		StringBuffer myBuffer = new StringBuffer();
		
		myBuffer.append("<SensorNumber>");
		myBuffer.append(Long.toString(sensorNumber));
		myBuffer.append("</SensorNumber>");
		
		myBuffer.append("<SensorType>");
		myBuffer.append(Long.toString(sensorType));
		myBuffer.append("</SensorType>");
		
		myBuffer.append("<SensorName>");
		myBuffer.append(name);
		myBuffer.append("</SensorName>");
		
		myBuffer.append("<SensorUnits>");
		myBuffer.append(sensorUnits2);
		myBuffer.append("</SensorUnits>");
		
		myBuffer.append("<NominalValue>");
		myBuffer.append(Double.toString(nominalValue));
		myBuffer.append("</NominalValue>");
		
		myBuffer.append("<UpperNonRecoverable>");
		myBuffer.append(Double.toString(upperNonRecoverable));
		myBuffer.append("</UpperNonRecoverable>");
		
		myBuffer.append("<UpperCritical>");
		myBuffer.append(Double.toString(upperCritical));
		myBuffer.append("</UpperCritical>");
		
		myBuffer.append("<UpperNonCritical>");
		myBuffer.append(Double.toString(upperNonCritical));
		myBuffer.append("</UpperNonCritical>");
		
		myBuffer.append("<UpperNormal>");
		myBuffer.append(Double.toString(upperNormal));
		myBuffer.append("</UpperNormal>");
		
		myBuffer.append("<LowerNormal>");
		myBuffer.append(Double.toString(lowerNormal));
		myBuffer.append("</LowerNormal>");
		
		myBuffer.append("<LowerNonCritical>");
		myBuffer.append(Double.toString(lowerNonCritical));
		myBuffer.append("</LowerNonCritical>");
		
		myBuffer.append("<LowerCritical>");
		myBuffer.append(Double.toString(lowerCritical));
		myBuffer.append("</LowerCritical>");
		
		myBuffer.append("<LowerNonRecoverable>");
		myBuffer.append(Double.toString(lowerNonRecoverable));
		myBuffer.append("</LowerNonRecoverable>");
		
		myBuffer.append("<SensorMax>");
		myBuffer.append(Double.toString(sensorMax));
		myBuffer.append("</SensorMax>");
		
		myBuffer.append("<SensorMin>");
		myBuffer.append(Double.toString(sensorMin));
		myBuffer.append("</SensorMin>");
		
		myBuffer.append("<CurrentValue>");
		myBuffer.append(Double.toString(currentValue));
		myBuffer.append("</CurrentValue>");
		
		myBuffer.append("<RawValue>");
		myBuffer.append(rawValue);
		myBuffer.append("</RawValue>");
		
		return myBuffer;
	}
	
	
	/////
	///// Utility Methods
	/////
	
	private long twocomplement(long value, int bits) {
		long temp;
		long retVal=0;
		
		// sign-extend when the top bit of the bits-wide value is set
		if ((value & (1<<(bits-1))) > 0) {
			temp = 0xFFFFFFFF<<bits;
			retVal = value|temp;
		}
		else
			retVal = value;
		return retVal;
	}
		
	
	/////
	///// Methods to decode the sensor readings
	/////
	
	///
	/// Convert a sensor reading from its raw datatype (unsigned, signed, etc.) to a normalized value
	///
	
	public long conversion(long linearizationType, long M, long B, long K1, long K2, long value) {
		
		long returnNum = 0;
		double ytemp = 0;
		
		// y = (M*value + B*10^K1) * 10^K2, then the linearization is applied, and y*100 is
		// returned truncated toward zero. Callers pass Bx as K1 and Rx as K2. For example, M 2, B
		// 5, Bx 1, Rx -2 and value 100 give (200 + 50) * 0.01 = 2.5, returned as 250.
		ytemp = ((float) M*value + B*(Math.pow(10.0, K1)))*Math.pow(10.0, K2);
		
		// Types 3, 4, 6 and anything above 11 keep the linear result. A negative input to log,
		// log10 or sqrt gives NaN, which casts to 0. Zero into log or 1/y gives infinity, which
		// casts to Long.MIN_VALUE or Long.MAX_VALUE.
		switch ((int) linearizationType)
		{

			case 0:
				
				break;
			case 1:
				ytemp = Math.log(ytemp);
				
				
				break;
			case 2:
				ytemp = Math.log10(ytemp);
	
				
				break;
			case 3:
				
				
				break;
			case 4:
				
				
				break;
			case 5:
				ytemp = Math.exp(ytemp);
	
				break;	
			case 6:
				
				
				break;
			case 7:
				ytemp = 1/ytemp;

				
				break;
			case 8:
				ytemp = ytemp*ytemp;
	
				break;
			case 9:
				ytemp = Math.cbrt(ytemp);
				break;	
			case 10:
				ytemp = Math.sqrt(ytemp);
				
				break;
			case 11:
				ytemp = 1/Math.cbrt(ytemp);
				
				break;	
			default:
				break;
		}
		returnNum = (long) (ytemp*100);
		return returnNum;
					
	}
	
	
	///
	/// Extract name from a byte array
	///
	
	private String getName(byte buffer[], int startOffset) {
		
		ByteArrayOutputStream strout = new ByteArrayOutputStream();
									
		// The byte before the name is its type/length byte; its low 5 bits give the length, 0..31.
		// toString decodes with the platform default charset.
		strout.write(buffer, startOffset, buffer[startOffset-1]&0x1F);
					
		return strout.toString();
	}
	
	///
	/// Check if data contained in buffer[offset] is unsigned and converts it to a long if it is
	///
	
	private long checkUnsigned (byte rawByte, byte type) {
			// Type 1 keeps the sign-extended byte; type 3 or any other value gives 0.
			long value = 0;
			
			if (type == 0)value=unsigned(rawByte);
			if (type == 1)value=(rawByte);
			if (type == 2)value = twocomplement(rawByte,8);
			if (type == (byte) 0xC0)value = rawByte;
			return value;
	}
	
	///
	/// Private method to guarantee neat conversion of unsigned int from buffer[offset]
	///
	
	private static long unsigned(byte value) {	
		return (value)&0xFF;
	}	

	///
	/// Convert a 10 bit, signed value from two bytes
	///
	
	public long tenbitsigned (byte lowByte, byte highByte) {
		
		long retVal;
	
		
		// Only bits 7..6 of highByte count. For example, low 0xFE and high 0xC0 give 0x300 + 0xFE
		// = 1022, which is at least 512, so the result is -(512 - 0x1FE) = -2.
		retVal = ((highByte&0xC0)*4) + (lowByte&0xFF);
		
		
		if (retVal >= 512) {
			retVal = -( 512 - (retVal&0x01FF));
		}
	
		return retVal;
		
	}
	
	/**
	 * Matches decode's offset -1: byte 3 holds the record type and byte 12 the sensor type, with
	 * event records using byte 10. Unknown record types give 0.
	 */
	static int peekAtType(byte[] buffer) {
		int retVal=0;
	
		int recordType = (int) unsigned(buffer[3]);
			
		switch (recordType) {
			case FULL_SENSOR_RECORD: 
				retVal = (int) unsigned(buffer[12]);
			break;
		
			case COMPACT_SENSOR_RECORD:
				retVal = (int) unsigned(buffer[12]);
			break;
		
			case EVENT_SENSOR_RECORD:
				
				retVal = (int) unsigned(buffer[10]);
			break;
		}
		return retVal;
	}
	
	///
	/// Convert a SDR buffer into an IPMISensor object
	///
	
	public static IPMISensor sensorFactory(byte buffer[]) {

		int type = peekAtType(buffer);
			
		return sensorFactory(type, buffer);
		
	}

	/**
	 * Returns null for entity presence and for any unlisted type, including 0. The sensor returned
	 * is not yet decoded, so call decode().
	 */
	public static IPMISensor sensorFactory(int type, byte[] buffer) {
		IPMISensor retVal = null;
		
		switch (type) {
		
		case IPMISensor.TEMPERATURE_SENSOR :
			retVal = new TemperatureSensor(buffer);
			break;
		
		
		case IPMISensor.VOLTAGE_SENSOR :
			retVal = new VoltageSensor(buffer);
			break;
		
		case IPMISensor.FAN_SENSOR :
			retVal = new FanSensor(buffer);
			break;
		
		case IPMISensor.ENTITY_PRESENCE :
			
			break;
		}
		
		return retVal;
	}


	public String getName() {
		return name;
	}
	public int getSensor_direction() {
		return sensor_direction;
	}
	public byte getPositive_going_threshold_hysteresis() {
		return positive_going_threshold_hysteresis;
	}
	public byte getNegative_going_threshold_hysteresis() {
		return negative_going_threshold_hysteresis;
	}
	public int getMask1() {
		return mask1;
	}
	public int getMask2() {
		return mask2;
	}
	public int getMask3() {
		return mask3;
	}

	public int getAssertBitMask() {
		return assertBitMask;
	}
	public int getDeassertBitMask() {
		return deassertBitMask;
	}
	
}
