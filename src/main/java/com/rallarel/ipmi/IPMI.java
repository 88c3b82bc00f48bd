package com.rallarel.ipmi;

import java.security.MessageDigest;

/**
 * Builds raw request packets for an IPMI session over RMCP and holds the session state that every
 * IPMIMessage reads and updates.
 */
public class IPMI {
	public String username = "ADMIN";

	public static final int IPMIPower_Off = 0;
	public static final int IPMIPower_On = 1;

	public static final int IPMIPower_Reset = 3;

	/**
	 * Supported Auth mechanism is NONE only (null)
	 */
	private static final byte AUTHType_None = 0;
	/**
	 * Supported Auth mechanism is MD2
	 */
	static final byte AUTHType_MD2 = 1;
	/**
	 * Supported Auth mechanism is MD5
	 */
	static final byte AUTHType_MD5 = 2;

	/**
	 * One-element array so it can go straight into concatenate; IPMIMessage.encode reads it to
	 * decide whether an auth code is sent.
	 */
	byte[] AUTHTYPE = { AUTHType_None };

	/**
	 * The rights are:
	 * 
	 * OEM = 0x05 Admin = 0x04 User = 0x02
	 */
	private final byte[] AUTHLEVEL = { 0x04 };
	private boolean isSuperMicro = false;

	private byte[] password = new byte[16];
	/**
	 * Starts at -1; encode increments it before use, so the first message carries sequence 0.
	 */
	int sequenceNumber = 0xffffffff;
	int retSequenceNumber = 0x00;

	boolean sequenceCountEnabled = false;

	private String userName = "ADMIN";

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	private String passWord = "ADMIN";

	protected byte[] rmcpHeader = new byte[] { 6, 0, (byte) 0xFF, 7 };

	/**
	 * Layout: index 0 auth type, 1-4 session sequence (little-endian), 5-8 session ID. Every
	 * outgoing header starts with these nine bytes.
	 */
	protected byte[] sessionID = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * These fields are used only by getCloseSession, which overwrites several of them.
	 */
	protected byte[] responseAddress = new byte[] { 32 };
	protected byte[] netFnLUN = new byte[] { 24 };
	protected byte[] checksum1 = new byte[] { (byte) 0xC8 };
	protected byte[] requestAddress = new byte[] { (byte) 0x81 };
	protected byte[] seqLUN = new byte[] { 1 };
	protected byte[] command = new byte[] { 56 };
	protected byte[] checksum2 = new byte[] { (byte) 0xF5 };

	protected byte[] authCode = new byte[16];
	protected byte[] challengeString = new byte[16];
	protected byte[] outboundSeqNumber = new byte[] { 1, 0, 0, 0 };

	/**
	 * Will cause Supermicro specific username lengths
	 */
	public IPMI setSuperMicroMode(int iSuperMicroMode) {
		isSuperMicro = (iSuperMicroMode == 1);
		return this;
	}

	/**
	 * Sets the auth type for the IPMI connection from the supported auth
	 * type bits, preferring MD5 over MD2
	 */
	public IPMI setAuthType(byte iType) {

		// Bit 0x04 selects MD5, else bit 0x02 selects MD2; e.g. 0x06 gives MD5. Call before
		// setSessionID, which copies the type into the header.
		if ((iType & 0x04) == 0x04) {
			AUTHTYPE[0] = AUTHType_MD5;
		} else if ((iType & 0x02) == 0x02) {
			AUTHTYPE[0] = AUTHType_MD2;
		} else
			AUTHTYPE[0] = AUTHType_None;

		return this;
	}

	/**
	 * Function to get The Auth Capabilities
	 */
	public byte[] getChannelAuthCapReq() {

		byte[] data = new byte[] { 0x0E, 0x04 };
		IPMIMessage myIPMI = new IPMIMessage(this);
		// data
		myIPMI.setData(data);
		// Sensor net func LUN
		myIPMI.getSensorNetFnLUN()[0] = 0x18;
		// BMC Slave address
		myIPMI.getTargetAddress()[0] = 0x20;
		// CC slave address
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		// Seq LUN
		myIPMI.setSeqLUN((byte) 0);
		// command
		myIPMI.getCommand()[0] = (byte) 0x38;
		// Get the result
		return myIPMI.encode(false);
	}

	/**
	 * Getting The Session Challenge string
	 */
	public byte[] getSessionChallenge() {

		IPMIMessage myIPMI = new IPMIMessage(this);
		byte[] user;

		// Without SuperMicro mode the 16 username bytes are all zero.
		if (!isSuperMicro) {
			myIPMI.setData(concatenate(new byte[][] { AUTHTYPE,
					new byte[16] }));
		} else {
			// Proper encoding for a supermicro
			user = userName.trim().getBytes();
			// A trimmed username longer than 16 bytes makes the pad length negative and throws
			// NegativeArraySizeException.
			myIPMI.setData(concatenate(new byte[][] {
					AUTHTYPE, user,
					new byte[16 - user.length] }));
		}
		myIPMI.getSensorNetFnLUN()[0] = 0x18;
		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);
		myIPMI.getCommand()[0] = (byte) 0x39;

		return myIPMI.encode(false);
	}

	/**
	 * Activating the session
	 */
	public byte[] getActivateSession() {
		IPMIMessage myIPMI = new IPMIMessage(this);
		// The challenge must already be set through setChallengeString, or 16 zero bytes are sent.
		myIPMI.setData(concatenate(new byte[][] { AUTHTYPE, AUTHLEVEL,
				challengeString, outboundSeqNumber }));

		myIPMI.getSensorNetFnLUN()[0] = 0x18;
		myIPMI.getCommand()[0] = (byte) 0x3a;
		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);

		// Must run before encode below, because the auth hash reads getPassword(). A password over
		// 16 bytes throws NegativeArraySizeException.
		if (isSuperMicro) {

			// Need to change the password length to 16, at least
			setPassword(passWord.getBytes());
			setPassword(concatenate(new byte[][] { getPassword(),
					new byte[16 - getPassword().length] }));
		}

		return myIPMI.encode();

	}

	/**
	 * Setting the Session Level, the command expects a single byte which
	 * correspond to the authentication hash
	 * 
	 * The rights are:
	 * 
	 * OEM = 0x05 Admin = 0x04 User = 0x02
	 */
	public byte[] getSetSessionLevel() {

		IPMIMessage myIPMI = new IPMIMessage(this);

		myIPMI.setData(new byte[1]);

		// Fixed at 0x04, the same value as AUTHLEVEL.
		myIPMI.getData()[0] = 0x04;

		myIPMI.getSensorNetFnLUN()[0] = 0x18;
		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);
		myIPMI.getCommand()[0] = (byte) 0x3b;

		if (AUTHTYPE[0] == AUTHType_MD5) {
			return myIPMI.encode();
		} else {
			return myIPMI.encode(false);
		}
	}

	/**
	 * Builds a request with the given command and net function for a device
	 * at the given address on the given bus
	 */
	public byte[] getPowerSupply(int address, int target, byte bus,
			byte command, byte net_fn, int length) {

		IPMIMessage myIPMI = new IPMIMessage(this);

		// length must be 2 or at least 4: 0 or 1 fails on data[1], 3 fails on data[3].
		myIPMI.setData(new byte[length]);

		myIPMI.getData()[0] = bus;
		myIPMI.getData()[1] = (byte) (address);

		// if extended data len
		if (length > 2) {
			myIPMI.getData()[2] = 1;
			myIPMI.getData()[3] = (byte) target;
		}
		// netFn goes in the upper six bits with LUN 0; e.g. net_fn 0x06 gives 0x18.
		myIPMI.getSensorNetFnLUN()[0] = (byte) (net_fn << 2);
		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);
		myIPMI.getCommand()[0] = command;

		return myIPMI.encode();
	}

	/**
	 * Getting the power control packet byte array, will receive the required
	 * status and return the correct payload
	 */
	public byte[] getPowerControlPacket(int iPowerCommand) {

		IPMIMessage myIPMI = new IPMIMessage(this);
		myIPMI.setData(new byte[1]);
		// Only the low byte of iPowerCommand is sent.
		myIPMI.getData()[0] = (byte) iPowerCommand;
		myIPMI.getSensorNetFnLUN()[0] = 0;
		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);
		myIPMI.getCommand()[0] = (byte) 2;
		return myIPMI.encode();
	}

	/**
	 * Get the management module status
	 */
	public byte[] getChassisStatus() {
		IPMIMessage myIPMI = new IPMIMessage(this);
		myIPMI.setData(new byte[0]);
		myIPMI.getSensorNetFnLUN()[0] = 0;
		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);
		myIPMI.getCommand()[0] = (byte) 1;
		return myIPMI.encode();
	}

	/**
	 * Gets the actual IPMI sensor reading as a byte array
	 */
	public byte[] getSensorReading(int sensorNumber) {
		IPMIMessage myIPMI = new IPMIMessage(this);

		myIPMI.setData(new byte[1]);
		myIPMI.getData()[0] = (byte) sensorNumber;
		myIPMI.getSensorNetFnLUN()[0] = 0x10;

		myIPMI.getTargetAddress()[0] = 0x20;
		myIPMI.getSourceAddress()[0] = (byte) 0x81;
		myIPMI.setSeqLUN((byte) 0);
		myIPMI.getCommand()[0] = (byte) 45;
		return myIPMI.encode();
	}

	/**
	 * this function will encode the IPMI messages to be later decoded
	 */
	public byte[] getSDRRepositoryInfo() {

		// building the IPMI message and encoding it
		IPMIMessage myCommand = new IPMIMessage(this);
		// No data or seqLUN is set, so the defaults apply: empty data and LUN 0.
		myCommand.getSensorNetFnLUN()[0] = 0x28;
		myCommand.getTargetAddress()[0] = 0x20;
		myCommand.getSourceAddress()[0] = (byte) 0x81;
		myCommand.getCommand()[0] = (byte) 0x20;

		return myCommand.encode();
	}

	/**
	 * this function will init the reservation of an sensor Count
	 */
	public byte[] reserveSDRRepositoryInfo() {

		// building the IPMI message and encoding it
		IPMIMessage myCommand = new IPMIMessage(this);
		// LUN
		myCommand.getSensorNetFnLUN()[0] = 0x28;
		// target address
		myCommand.getTargetAddress()[0] = 0x20;
		// source address
		myCommand.getSourceAddress()[0] = (byte) 0x81;
		// command
		myCommand.getCommand()[0] = (byte) 0x22;

		return myCommand.encode();
	}

	/**
	 * uses offset and last part of the reservation number
	 * 
	 * used for invoking the sensor data repository
	 */
	public byte[] getSDR(byte[] data) {

		// building the IPMI message and encoding it
		IPMIMessage myCommand = new IPMIMessage(this);
		// LUN
		myCommand.getSensorNetFnLUN()[0] = 0x28;
		// target address
		myCommand.getTargetAddress()[0] = 0x20;
		// source
		myCommand.getSourceAddress()[0] = (byte) 0x81;
		// command
		myCommand.getCommand()[0] = (byte) 0x23;
		// holding data
		myCommand.setData(data);
		// encode
		return myCommand.encode();
	}

	/**
	 * Function to close a connection
	 */
	public byte[] getCloseSession() {
		// we need a copy of the ID
		byte[] data = new byte[] { sessionID[5], sessionID[6], sessionID[7],
				sessionID[8] };

		// assign the "correct" payload length
		byte[] messageLength = new byte[] { (byte) (7 + data.length) };

		// Built by hand rather than through IPMIMessage, so neither sequence counter advances, and
		// the shared fields above are overwritten.
		netFnLUN[0] = 0x18;
		// Checksum of 0x20 and 0x18: 0x20 + 0x18 = 0x38, negated mod 256 gives 0xC8.
		checksum1[0] = (byte) 0xC8;
		seqLUN[0] = 0x50;
		command[0] = 0x3C;
		checksum2[0] = calcChecksum(new byte[][] { requestAddress, seqLUN,
				command, data });

		// The hash covers password, session ID, message bytes, session sequence and password
		// again, in the same order encode uses.
		if (AUTHTYPE[0] == AUTHType_MD5 || AUTHTYPE[0] == AUTHType_MD2) {
			authCode = getAuthHash(concatenate(new byte[][] {
					getPassword(),
					new byte[] { sessionID[5], sessionID[6], sessionID[7],
							sessionID[8], },
					responseAddress,
					netFnLUN,
					checksum1,
					requestAddress,
					seqLUN,
					command,
					data,
					checksum2,
					new byte[] { sessionID[1], sessionID[2], sessionID[3],
							sessionID[4] }, getPassword() }), AUTHTYPE[0]);
		}
		// authCode is left out when the session has no auth type.
		return concatenate(new byte[][] { rmcpHeader, sessionID,
				AUTHTYPE[0] == AUTHType_None ? new byte[0] : authCode, messageLength, responseAddress, netFnLUN, checksum1,
				requestAddress, seqLUN, command, data, checksum2 });
	}

	/**
	 * Command sent to get the log info
	 */
	public byte[] getSELInfo() {

		// building the IPMI message and encoding it
		IPMIMessage myCommand = new IPMIMessage(this);
		// Sensor LUN packing
		myCommand.getSensorNetFnLUN()[0] = 0x28;
		// Mgmt and the local LUN on the local host
		myCommand.getTargetAddress()[0] = 0x20;
		// source address
		myCommand.getSourceAddress()[0] = (byte) 0x81;
		// Command to be sent, Get SEL Info
		myCommand.getCommand()[0] = (byte) 0x40;
		// encode
		return myCommand.encode();
	}

	/**
	 * Command sent to get a log entry
	 */
	public byte[] getSELEntry(long entryCode, byte res1, byte res2, int start,
			int read) {

		// building the IPMI message and encoding it
		IPMIMessage myCommand = new IPMIMessage(this);
		// Sensor LUN packing
		myCommand.getSensorNetFnLUN()[0] = 0x28;
		// Mgmt and the local LUN on the local host
		myCommand.getTargetAddress()[0] = 0x20;
		// source address
		myCommand.getSourceAddress()[0] = (byte) 0x81;
		// Command to be sent, Get SEL Entry
		myCommand.getCommand()[0] = (byte) 0x43;
		// entry ID, low and high byte
		byte one = (byte) entryCode;
		// Only the low 16 bits of entryCode are sent, low byte first; e.g. 0x1234 gives 0x34,
		// 0x12.
		byte two = (byte) (entryCode >> 8);

		byte[] dataA = new byte[] { res1, res2, one, two, (byte) start,
				(byte) read };

		// element to be set
		myCommand.setData(dataA);
		// encode
		return myCommand.encode();
	}

	public void setSessionID(byte b1, byte b2, byte b3, byte b4) {

		// Byte 0 takes the auth type current at this call.
		sessionID[0] = AUTHTYPE[0];
		sessionID[5] = b1;
		sessionID[6] = b2;
		sessionID[7] = b3;
		sessionID[8] = b4;
	}

	public void setSequence(byte b1, byte b2, byte b3, byte b4) {
		sessionID[1] = b1;
		sessionID[2] = b2;
		sessionID[3] = b3;
		sessionID[4] = b4;
	}

	public byte[] getSessionID() {
		// A fresh array, so changes to it do not reach the header.
		return new byte[] { sessionID[5], sessionID[6], sessionID[7],
				sessionID[8] };
	}

	public IPMI setChallengeString(byte[] iChallengeString) {
		// Copies into the fixed 16-byte buffer: more than 16 bytes throws
		// ArrayIndexOutOfBoundsException, fewer leave the rest unchanged.
		for (int i = 0; i < iChallengeString.length; i++) {
			challengeString[i] = iChallengeString[i];
		}
		return this;
	}

	public IPMI setSessionSequenceNumber(byte[] iSequenceNumber) {
		// Arrays of any other length are ignored and the sequence stays unchanged.
		if (iSequenceNumber.length == 4) {
			sessionID[1] = iSequenceNumber[0];
			sessionID[2] = iSequenceNumber[1];
			sessionID[3] = iSequenceNumber[2];
			sessionID[4] = iSequenceNumber[3];
		}

		return this;
	}

	/**
	 * The bytes plus the result sum to 0 mod 256. A negative partial sum from signed bytes still
	 * yields the right low byte after the cast.
	 */
	public byte calcChecksum(byte[][] iBytes) {
		int checksum = 0;
		for (int i = 0; i < iBytes.length; i++) {
			for (int j = 0; j < iBytes[i].length; j++) {
				checksum = (checksum + iBytes[i][j]) % 256;
			}
		}
		checksum = -checksum;
		return (byte) checksum;
	}

	public byte[] getAuthHash(byte[] iAuthCode, byte iAuthType) {
		MessageDigest md = null;
		try {

			// Type 2 selects MD5; any other value, including 1, selects MD2.
			switch (iAuthType) {
			case 2:
				md = MessageDigest.getInstance("MD5");
				break;
			default:
				md = MessageDigest.getInstance("MD2");
			}

			md.update(iAuthCode);
		} catch (Exception ex) {
			// On failure an empty array comes back, so a packet built with it is 16 bytes shorter.
			return new byte[0];
		}

		return md.digest();
	}

	// convert the Byte Array to Int.
	public static int byteToInt(byte[] bytesrc, int offset, int length) {
		// Little-endian: bytes {0x01, 0x02} read as 0x0201. At most 4 bytes fit.
		int intdes = 0;

		for (int i = offset + length - 1; i >= offset; i--) {
			intdes = (intdes << 8) + (bytesrc[i] & 0xff);
		}

		return intdes;
	}

	public static void intToByte(byte bytedest[], int offset, int intsrc) {
		// Little-endian. The array length, not offset, decides how many bytes are written: 1 for
		// one byte, 2 for two, 4 otherwise.
		bytedest[0 + offset] = (byte) intsrc;
		if (bytedest.length > 1)
			bytedest[1 + offset] = (byte) (intsrc >> 8);
		if (bytedest.length > 2) {
			bytedest[2 + offset] = (byte) (intsrc >> 16);
			bytedest[3 + offset] = (byte) (intsrc >> 24);
		}
	}

	byte[] concatenate(byte[][] iBytes) {

		int length = 0;
		for (int i = 0; i < iBytes.length; i++) {
			length += iBytes[i].length;
		}

		// A null element throws NullPointerException; empty elements add nothing.
		byte[] retVal = new byte[length];

		int pos = 0;
		for (int i = 0; i < iBytes.length; i++) {
			for (int j = 0; j < iBytes[i].length; j++) {
				retVal[pos++] = iBytes[i][j];
			}
		}
		return retVal;
	}

	public void setPassword(byte[] password) {
		// Stores the reference; the array is not copied.
		this.password = password;
	}

	public byte[] getPassword() {
		return password;
	}

}
