/*
 * Builds one IPMI-over-LAN request packet and parses one response, working against the session
 * state held by an IPMI instance. Callers set the address, net function, command and data, usually
 * by writing into the arrays the getters return, and then call encode. encode derives the length
 * and both checksums, advances the shared sequence counters and, for MD5 sessions, adds an
 * authentication hash. decode reads a received buffer at fixed offsets and stores its fields and
 * payload here. Because encode changes the IPMI instance's counters, each call yields a different
 * packet, so calls must follow send order.
 */
package com.rallarel.ipmi;

/**
 * 
 * Abstracting the message layer from the IPMI consumer class,
 * ie all address calculations will be done here
 *  
 *
 */
public class IPMIMessage {
	private byte[] data = new byte[0];
	/**
	 * Filled by decode; encode computes its own length byte and ignores this field.
	 */
	public byte[] messageLength = new byte[]{0x07};
    private byte[] sensorNetFnLUN = new byte[] {0};
    private byte[] targetAddress = new byte[] {0x20};
    private byte[] sourceAddress = new byte[] {(byte)0x81};
    byte[] checksum1 = new byte[] {(byte)0xD0};
    byte[] checksum2 = new byte[] {(byte)0xD0};
    private byte seqLUN = (byte)0x00; 
    private byte[] command = new byte[] {0x00};
    /**
     * Sent only on the MD5 path of encode, where the computed hash replaces it.
     */
    byte[] authCode = new byte[16];
    byte[] authType = new byte[] {0};
    byte[] sequence= new byte[] {0x00,0x00,0x00,0x00};
    
    byte[] originalBuffer = new byte[0];
    
    /**
     * decode overwrites this copy, but encode always sends the IPMI instance's header.
     */
    protected byte[] rmcpHeader = new byte[] {6, 0, (byte)0xFF, 7};
    
    /**
     * encode reads AUTHTYPE, password and sessionID from here and writes back sessionID bytes 1 to
     * 4 and sequenceNumber.
     */
    IPMI ipmi; 
    public byte[] completionCode = new byte[]{0};
    
    /**
     * setting the IPMI instance due to all the static data/ ie sessIDs no need to extract that juicy data 
     * @param myIpmi
     */
    public IPMIMessage(IPMI myIpmi)
    {
    	this.ipmi = myIpmi;
    }

    /**
     * Encodes the message, same as encode(true)
     */
    public byte[] encode() 
	{
    	return encode(true);
	}

    /**
     * Encodes the message; the auth code is added when the session
     * auth type is MD5 and includeAuth is set
     */
    public byte[] encode(boolean includeAuth) 
	{
		
    	byte[] messageLengthI = new byte[]{0x07};
    	// Counts the seven fixed bytes plus the data, so one data byte gives 8; the cast keeps
    	// only the low byte.
    	messageLengthI[0] = (byte)(7+this.getData().length);
    	// we need to increase the sequence count, but they use a selfish int format, using only the lower byte
    	// currently supporting only 4 bytes
		if(ipmi.sequenceCountEnabled)
    	{
    		// Bytes 1 to 4 are read little-endian, incremented and written back, so {0xFF,0,0,0}
    		// becomes {0,1,0,0}.
    		int sessionSequence = IPMI.byteToInt(ipmi.sessionID, 1, 4);
    		sessionSequence++;
    		IPMI.intToByte(ipmi.sessionID, 1, sessionSequence);
    	}
    	
    	// Must come before the checksums because getSeqLUNCombined reads it; starting from
    	// 0xffffffff, the first message carries sequence 0.
    	ipmi.sequenceNumber = ipmi.sequenceNumber+1;
    	
    	if(ipmi.AUTHTYPE[0] == IPMI.AUTHType_MD5 && includeAuth)
        {
			// Each checksum is the negated byte sum: target 0x20 plus net function 0x18 gives
			// 0x38, so the checksum is 0xC8.
			checksum1[0] = ipmi.calcChecksum(new byte[][] {this.getTargetAddress(), this.getSensorNetFnLUN()});
			checksum2[0] = ipmi.calcChecksum(new byte[][] {this.getSourceAddress(), this.getSeqLUNCombined(), this.getCommand(), this.getData()});
			
			if(ipmi.AUTHTYPE[0] == IPMI.AUTHType_MD5 || ipmi.AUTHTYPE[0] == IPMI.AUTHType_MD2)
	        {
	            // The hash covers every message byte plus the session ID and sequence, so all
	            // fields must be set before encode runs.
	            authCode = ipmi.getAuthHash(concatenate(new byte[][] { 
	            		ipmi.getPassword(), 
	            		new byte[] {ipmi.sessionID[5], ipmi.sessionID[6], ipmi.sessionID[7], ipmi.sessionID[8]}, 
	            		this.getTargetAddress(), 
	            		this.getSensorNetFnLUN(), 
	            		checksum1, 
	            		this.getSourceAddress(), 
	            		this.getSeqLUNCombined(), 
	            		this.getCommand(), 
	            		this.getData(), 
	            		checksum2, 
	            		new byte[] {ipmi.sessionID[1], ipmi.sessionID[2], ipmi.sessionID[3], ipmi.sessionID[4]}, 
	            		ipmi.getPassword() }), ipmi.AUTHTYPE[0]);
	        }
			return concatenate(new byte[][]{ipmi.rmcpHeader, ipmi.sessionID, 
																		authCode, 
																		messageLengthI, 
																		this.getTargetAddress(), 
																		getSensorNetFnLUN(), 
																		checksum1, 
																		this.getSourceAddress(), 
																		this.getSeqLUNCombined(),
																		this.getCommand(), 
																		this.getData(), 
																		checksum2});
        }
        else
        {
        	checksum1[0] = ipmi.calcChecksum(new byte[][] {this.getTargetAddress(), this.getSensorNetFnLUN()});
        	
        	checksum2[0] = ipmi.calcChecksum(new byte[][] {this.getSourceAddress(), this.getSeqLUNCombined(), this.getCommand(), this.getData()});
            
        	return concatenate(new byte[][]{ipmi.rmcpHeader, ipmi.sessionID, 	
																	messageLengthI, 
																	this.getTargetAddress(), 
																	this.getSensorNetFnLUN(), 
																	checksum1, 
																	this.getSourceAddress(), 
																	this.getSeqLUNCombined(),
																	this.getCommand(),
																	this.getData(), 
																	checksum2});
        }
   
	}
    
    public int getSequence()
    {
    	// Session sequence of the last decoded response, all 32 bits.
    	return IPMI.byteToInt(sequence,0,4);
    }
    
    public byte[] decode(byte[] buffer)
    { 
    	// parse the original received payload
    	// fill local vars 
    	int offset = 0;
    	// 21 bytes is the smallest packet without an auth code; the exact minimum is checked once
    	// the auth type is known.
    	if(buffer == null || buffer.length < 37 - 16)
    	{
    		throw new IllegalArgumentException("IPMI response too short");
    	}
    	originalBuffer = buffer;
    	rmcpHeader[0] = buffer[0];
    	rmcpHeader[1] = buffer[1];
    	rmcpHeader[2] = buffer[2];
    	rmcpHeader[3] = buffer[3];
    	
    	authType[0] = buffer[4];
    	
    	// without authentication there is no 16 byte auth code in the header
    	if(authType[0] == (byte)0)
    	{
    		// The offsets below assume a 16-byte auth code; shifting by -16 puts the length byte
    		// at buffer[13].
    		offset = -16;
    	}
    	if(buffer.length < 37 + offset)
    	{
    		throw new IllegalArgumentException("IPMI response too short");
    	}
    	
    	sequence[0] = buffer[5];
    	sequence[1] = buffer[6];
    	sequence[2] = buffer[7];
    	sequence[3] = buffer[8];
    	
    	messageLength[0] = buffer[29 + offset];
    	getTargetAddress()[0] = buffer[30 + offset];
    	getSensorNetFnLUN()[0] = buffer[31 + offset];
    	checksum1[0] = buffer[32 + offset];
    	getSourceAddress()[0] = buffer[33 + offset];
    	// Byte 34 + offset, the sequence/LUN byte, is skipped.
    	getCommand()[0] = buffer[35 + offset]; 
    	completionCode[0] = buffer[36 + offset];
    	// Eight counted bytes are not payload: target, net function, checksum, source,
    	// sequence/LUN, command, completion code and trailing checksum. With no auth code, length
    	// 0x0A gives two data bytes at buffer[21] and buffer[22].
    	int dataLength = (messageLength[0] & 0xFF) - 8;
    	// Rejects a length that would read past the buffer before anything is copied.
    	if(dataLength < 0 || dataLength > buffer.length - (37 + offset))
    	{
    		throw new IllegalArgumentException("IPMI response length does not match payload");
    	}
    	byte[] retVal = new byte[dataLength];
    	
    	
    	for(int x = 0; x < retVal.length; x++)
    	{
    		retVal[x] = buffer[36 + 1 + x + offset];
    	}
    	// The payload also becomes this message's data and is returned as the same array.
    	this.setData(retVal);
    	return retVal;
    }
    
    
    
    
	public byte[] getOriginalBuffer() {
		return originalBuffer;
	}
	public void setOriginalBuffer(byte[] originalBuffer) {
		this.originalBuffer = originalBuffer;
	}
	/**
	 * Joins the arrays in order into one new array sized to their total length.
	 */
	byte[] concatenate(byte[][] iBytes) {

	int length = 0;
	for (byte[] iByte : iBytes) {
	length += iByte.length;
	}
	
	byte[] retVal = new byte[length];
	
	int pos = 0;
	for (byte[] iByte : iBytes) {
	for (int j = 0; j < iByte.length; j++) {
	retVal[pos++] = iByte[j];
	}
	}
	return retVal;
	
	}
	
	public void setSensorNetFnLUN(byte[] sensorNetFnLUN) {
		this.sensorNetFnLUN = sensorNetFnLUN;
	}
	/**
	 * Getters return the live arrays, so writing index 0 of the result changes this message.
	 */
	public byte[] getSensorNetFnLUN() {
		return sensorNetFnLUN;
	}
	public void setTargetAddress(byte[] targetAddress) {
		this.targetAddress = targetAddress;
	}
	public byte[] getTargetAddress() {
		return targetAddress;
	}

	public void setSourceAddress(byte[] sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public byte[] getSourceAddress() {
		return sourceAddress;
	}
	public void setSeqLUN(byte seqLUN) {
		this.seqLUN = seqLUN;
	}
	/**
	 * Only the low byte survives: sequence 3 with LUN 0 gives 0x0C, and sequence 64 wraps back to
	 * 0x00.
	 */
	public byte[] getSeqLUNCombined() {
		
		byte[] retVal = new byte[] {0};
		// sequence number in the upper six bits, LUN in the lower two
		IPMI.intToByte(retVal, 0, ((ipmi.sequenceNumber << 2) + (seqLUN & 0xFF)));
		return retVal;
	}
	public void setCommand(byte[] command) {
		this.command = command;
	}
	public byte[] getCommand() {
		return command;
	}
	/**
	 * The array is stored, not copied; encode reads its length when it runs.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	public byte[] getData() {
		return data;
	}
	
	

}
