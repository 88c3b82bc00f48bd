/*
 * Runs IPMI-over-LAN exchanges with one management controller over a single UDP DatagramChannel
 * aimed at port 623. Both entry paths perform the same handshake: channel authentication
 * capabilities, session challenge, activate session, then set session level. login builds a
 * long-lived session for the sensor and SEL helpers, while executeCommand repeats the handshake
 * inside a retrying state machine to send one power-control request. Both paths share the ipmi
 * field as session state and the open channel; a null ipmi means the next call must reopen the
 * channel and build a new session. main shows the order of use: set credentials, login, read
 * sensors, then logout.
 */
package com.rallarel.ipmi;

import com.rallarel.ipmi.sel.SELEntry;
import com.rallarel.ipmi.sel.SELUtil;
import com.rallarel.ipmi.sensors.IPMISensor;
import com.rallarel.ipmi.sensors.SensorUtil;
import com.rallarel.sacommon.OsMessageCatalog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Vector;

public class IPMIWrapper {
    private InetAddress _inetAddress = null;

    public IPMIWrapper(InetAddress iInetAddress) {
        this._inetAddress = iInetAddress;
    }

    public InetAddress getInetAddress() {
        return _inetAddress;
    }

    public IPMIWrapper doReset() throws IPMIError {
        return this.executeCommand(IPMI.IPMIPower_Reset);
    }

    public IPMIWrapper doPowerOff() throws IPMIError {
        return this.executeCommand(IPMI.IPMIPower_Off);
    }

    public IPMIWrapper doPowerOn() throws IPMIError {
        return this.executeCommand(IPMI.IPMIPower_On);
    }

    /**
     * Sends one power command inside a full session. currentState picks the request for this pass,
     * and a decoded reply advances it. The loop runs until state 5 (close session) succeeds, which
     * returns this, or until MAX_GLOBAL_RETRY restarts have been used, which throws.
     */
    private IPMIWrapper executeCommand(int iCommand) throws IPMIError {
        String ERROR_PREFIX = OsMessageCatalog.getMessage("OS_ErrorExecutingIpmiCommand");

        // The IPMI object is built only when no session exists, so setUsername and setPassword
        // must already have been called.
        if (ipmi == null) {
            try {
                this.initNIO(this._inetAddress);
            } catch (Exception e1) {
                throw new IPMIError(e1);
            }
            this.ipmi = new IPMI();
            this.ipmi.setUserName(username);
            this.ipmi.setPassWord(password);
        }

        // These names appear only in error messages, and their index matches currentState.
        String[] states = {"ChannelAuth", "SessionChallenge", "ActivateSession", "SetSessionLevel", "Execute", "CloseSession", "GetSensorRecord"};
        int currentState = 0;
        IPMIMessage buffer = null;
        int stateRetry = 0;
        int globalRetry = 0;

        // Walk through the session states; repeated failures in a state restart the handshake from the beginning
        while (currentState <= 5 && globalRetry < MAX_GLOBAL_RETRY) {
            // A lost reply leaves buffer null, so the state is retried
            buffer = null;
            // An IPMIError from sendAndDecode is swallowed below, so a failed exchange counts as a
            // missed reply, the same as a timeout.
            try {
            switch (currentState) {
                case 0:
                    buffer = this.sendAndDecode(this.ipmi.getChannelAuthCapReq());
                    break;
                case 1:
                    buffer = this.sendAndDecode(this.ipmi.getSessionChallenge());
                    break;
                case 2:
                    buffer = this.sendAndDecode(this.ipmi.getActivateSession());
                    break;
                case 3:
                    buffer = this.sendAndDecode(this.ipmi.getSetSessionLevel());
                    break;
                case 4:
                    buffer = this.sendAndDecode(this.ipmi.getPowerControlPacket(iCommand));
                    break;
                case 5:
                    buffer = this.sendAndDecode(this.ipmi.getCloseSession());
                    break;
                case 6:
                    buffer = this.sendAndDecode(this.ipmi.getPowerControlPacket(iCommand));
                    break;
            }
            } catch (IPMIError e) {
            }


            // After three misses in a row in state 0, this throws at once. After three misses in a
            // row in any later state, the handshake restarts at state 0 and globalRetry rises by
            // one. For example, a controller that never answers the set session level request
            // leads to the fourth restart, which ends the loop.
            if (buffer == null) {
                if (++stateRetry == 3) {
                    if (currentState == 0) {
                        throw new IPMIError(OsMessageCatalog.getMessage("OS_RetryCountExceeded"));
                    } else {
                        globalRetry++;
                        stateRetry = 0;
                        currentState = 0;
                    }
                }
            } else {
                stateRetry = 0;
                switch (currentState) {
                    case 0:
                        // Byte 20 of these handshake replies holds the status, and any nonzero
                        // value aborts without a retry. Bytes 21 and 22 are stored for the later
                        // requests to use.
                        if (buffer.getOriginalBuffer()[20] != 0) {
                            throw new IPMIError(ERROR_PREFIX + OsMessageCatalog.getMessage("OS_ErrorPerformingIpmiState", states[currentState]));
                        } else {
                            this.ipmi.setSuperMicroMode(buffer.getOriginalBuffer()[21]);
                            this.ipmi.setAuthType(buffer.getOriginalBuffer()[22]);
                        }
                        break;
                    case 1:
                        if (buffer.getOriginalBuffer()[20] != 0) {
                            throw new IPMIError(ERROR_PREFIX + OsMessageCatalog.getMessage("OS_ErrorPerformingIpmiState", states[currentState]));
                        } else {
                            // The session ID comes from bytes 21 to 24, and the 16-byte challenge
                            // comes from bytes 25 to 40, both needed to build the activate-session
                            // request.
                            this.ipmi.setSessionID(buffer.getOriginalBuffer()[21], buffer.getOriginalBuffer()[22], buffer.getOriginalBuffer()[23], buffer.getOriginalBuffer()[24]);
                            this.ipmi.setChallengeString(new byte[]{buffer.getOriginalBuffer()[25], buffer.getOriginalBuffer()[26], buffer.getOriginalBuffer()[27], buffer.getOriginalBuffer()[28], buffer.getOriginalBuffer()[29], buffer.getOriginalBuffer()[30], buffer.getOriginalBuffer()[31], buffer.getOriginalBuffer()[32], buffer.getOriginalBuffer()[33], buffer.getOriginalBuffer()[34], buffer.getOriginalBuffer()[35], buffer.getOriginalBuffer()[36], buffer.getOriginalBuffer()[37], buffer.getOriginalBuffer()[38], buffer.getOriginalBuffer()[39], buffer.getOriginalBuffer()[40]});
                        }
                        break;
                    case 2:
                        // In the activate-session reply the status byte is at offset 36, the
                        // session ID at 38 to 41 and the sequence number at 42 to 45, the same
                        // offsets login reads.
                        if (buffer.getOriginalBuffer()[36] != 0) {
                            throw new IPMIError(ERROR_PREFIX + OsMessageCatalog.getMessage("OS_ErrorPerformingIpmiState", states[currentState]));
                        } else {
                            this.ipmi.setSessionID(buffer.getOriginalBuffer()[38], buffer.getOriginalBuffer()[39], buffer.getOriginalBuffer()[40], buffer.getOriginalBuffer()[41]);
                            this.ipmi.setSessionSequenceNumber(new byte[]{buffer.getOriginalBuffer()[42], buffer.getOriginalBuffer()[43], buffer.getOriginalBuffer()[44], buffer.getOriginalBuffer()[45]});
                        }
                        break;
                }
                // States 3 to 5 move on after any decoded reply, without checking its status.
                currentState++;
            }
        }
        // globalRetry can only reach the limit through the restart branch, so any other exit means
        // state 5 finished.
        if (globalRetry >= MAX_GLOBAL_RETRY) {
            throw new IPMIError(ERROR_PREFIX + OsMessageCatalog.getMessage("OS_GlobalRetryCountExceeded"));
        } else {
            return this;
        }
    }

    /**
     * Holds the current session. It is null before login, after logout, and before the first power
     * command.
     */
    private IPMI ipmi = null;
    /**
     * The number of full handshake restarts executeCommand allows before it gives up.
     */
    private static final int MAX_GLOBAL_RETRY = 4;
    private static final SecureRandom SEQUENCE_RANDOM = new SecureRandom();

    /**
     * Draws random ints until one is nonzero, so the result can be any int value other than 0,
     * negative ones included.
     */
    private static int nextInitialSequenceNumber() {
        int seq;
        do {
            seq = SEQUENCE_RANDOM.nextInt();
        } while (seq == 0);
        return seq;
    }

    /**
     * Always sends the packet, and waits for a reply only when wait is true.
     */
    public byte[] sendData(byte[] iPacket, boolean wait) throws IPMIError {
        return sendDataNIO(iPacket, wait, false);
    }

    /**
     * Set by initNIO and reused by every send until logout closes the channel.
     */
    private InetSocketAddress server;
    private DatagramChannel channel;
    private InetSocketAddress address;
    private DatagramSocket socket;
    /**
     * These are copied into the IPMI object only when a session is created, so a later change
     * takes effect only after logout.
     */
    private String username;
    private String password;

    /**
     * Sends one datagram, unless skipSend is set, then polls for a single reply. It returns the
     * reply, or null when nothing arrives within 5000 ms or when wait is false.
     */
    public byte[] sendDataNIO(byte[] packet, boolean wait, boolean skipSend) {
        byte[] retVal = new byte[1024];
        int waitTime = 0;
        try {
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            buffer.order(ByteOrder.BIG_ENDIAN);
            if (!skipSend) {
                // A packet longer than 1024 bytes throws BufferOverflowException here, which the
                // IOException handler does not catch.
                buffer.put(packet);
                buffer.flip();
                channel.send(buffer, server);
            }
            buffer.clear();
            // In non-blocking mode receive returns null at once when no datagram is queued, so the
            // loop below polls until a reply arrives or the 5 s deadline passes.
            channel.configureBlocking(false);
            long bTime = System.currentTimeMillis();
            SocketAddress sender = null;
            // When wait is false this loop never runs, sender stays null, and the method returns
            // null.
            while (sender == null && System.currentTimeMillis() - bTime < 5000 && wait) {
                sender = channel.receive(buffer);
                if (sender == null && waitTime > 0) {
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {

                    }
                }
            }
            if (sender == null) {
                retVal = null;
            } else {
                buffer.flip();
                // The whole 1024-byte backing array is returned, not trimmed to the reply length.
                // Bytes past the reply stay zero because the buffer is new on each call.
                retVal = buffer.array();
            }
        } catch (IOException e) {
            // On an IOException the preset zero-filled 1024-byte array is returned instead of
            // null, so callers get a decodable but empty reply.
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Binds to an ephemeral local port (0) and targets port 623 at the address held by this
     * wrapper. Each call opens a new channel.
     */
    public void initNIO(InetAddress ip) throws IOException {
        channel = DatagramChannel.open();
        address = new InetSocketAddress(0);  // The local port to use
        socket = channel.socket();
        socket.bind(address);
        server = new InetSocketAddress(this.getInetAddress(), 623);
    }

    /**
     * Demo run: the host, user and password come from the arguments when given, otherwise from
     * built-in defaults. It logs in, prints each sensor's name and XML after updating it, then
     * logs out.
     */
    public static void main(String[] args) {
        InetAddress myAddress = null;
        try {
            myAddress = InetAddress.getByName(args.length > 0 ? args[0] : "ipmi-host.example");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        IPMIWrapper myIPMI = new IPMIWrapper(myAddress);
        try {
            myIPMI.setUsername(args.length > 1 ? args[1] : "ADMIN");
            myIPMI.setPassword(args.length > 2 ? args[2] : "PASSWORD_PLACEHOLDER");
            myIPMI.login();
            Vector<IPMISensor> sensors = myIPMI.getSensors();
            Iterator<IPMISensor> sit = sensors.iterator();
            while (sit.hasNext()) {
                IPMISensor mySensor = sit.next();
                System.out.println(mySensor.getName());
                try {
                    myIPMI.updateSensor(mySensor);
                    System.out.println(mySensor.toXML());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            myIPMI.logout();
        } catch (IPMIError e) {
            e.printStackTrace();
        }
    }

    public boolean updateSensor(IPMISensor mySensor) throws IPMIError {
        return SensorUtil.updateSensor(mySensor, this);
    }

    public void setUsername(String user) {
        this.username = user;
    }


    public void setPassword(String pass) {
        this.password = pass;
    }

    /**
     * Performs the handshake once, step by step, without retries. It returns true when a session
     * is active or already existed. A failed challenge status returns false, and a failed activate
     * or session-level status throws; both close the channel first.
     */
    public boolean login() throws IPMIError {
        if (ipmi == null) {
            try {
                this.initNIO(this._inetAddress);
            } catch (Exception e1) {
                throw new IPMIError(e1);
            }
            this.ipmi = new IPMI();
            this.ipmi.setUserName(username);
            this.ipmi.setPassWord(password);
            // sendAndDecode throws rather than returning null, so each response below is non-null.
            IPMIMessage channelAuthCapReqResponse = sendAndDecode(this.ipmi.getChannelAuthCapReq());
            this.ipmi.setSuperMicroMode(channelAuthCapReqResponse.getOriginalBuffer()[21]);
            this.ipmi.setAuthType(channelAuthCapReqResponse.getOriginalBuffer()[22]);
            IPMIMessage getSessionChallengeResponse = sendAndDecode(this.ipmi.getSessionChallenge());
            if (getSessionChallengeResponse.getOriginalBuffer()[20] != 0) {
                this.logout();
                return false;
            }

            this.ipmi.setSessionID(getSessionChallengeResponse.getOriginalBuffer()[21], getSessionChallengeResponse.getOriginalBuffer()[22], getSessionChallengeResponse.getOriginalBuffer()[23], getSessionChallengeResponse.getOriginalBuffer()[24]);
            // Seeds the outbound sequence at offset 0 with a random nonzero value before the
            // session is activated.
            IPMI.intToByte(this.ipmi.outboundSeqNumber, 0, nextInitialSequenceNumber());
            this.ipmi.setChallengeString(new byte[]{getSessionChallengeResponse.getOriginalBuffer()[25], getSessionChallengeResponse.getOriginalBuffer()[26], getSessionChallengeResponse.getOriginalBuffer()[27], getSessionChallengeResponse.getOriginalBuffer()[28], getSessionChallengeResponse.getOriginalBuffer()[29], getSessionChallengeResponse.getOriginalBuffer()[30], getSessionChallengeResponse.getOriginalBuffer()[31], getSessionChallengeResponse.getOriginalBuffer()[32], getSessionChallengeResponse.getOriginalBuffer()[33], getSessionChallengeResponse.getOriginalBuffer()[34], getSessionChallengeResponse.getOriginalBuffer()[35], getSessionChallengeResponse.getOriginalBuffer()[36], getSessionChallengeResponse.getOriginalBuffer()[37], getSessionChallengeResponse.getOriginalBuffer()[38], getSessionChallengeResponse.getOriginalBuffer()[39], getSessionChallengeResponse.getOriginalBuffer()[40]});
            // MD5 is forced for the activate request. The type is then replaced by the one in the
            // reply's first data byte, and each time it is also copied into the first byte of
            // sessionID.
            this.ipmi.AUTHTYPE[0] = IPMI.AUTHType_MD5;
            this.ipmi.sessionID[0] = this.ipmi.AUTHTYPE[0];
            IPMIMessage activateSessionResponse = sendAndDecode(this.ipmi.getActivateSession());
            if (activateSessionResponse.getOriginalBuffer()[36] != 0) {
                this.logout();
                throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorPerformingIpmiSession"));
            }
            this.ipmi.setSequence(activateSessionResponse.getOriginalBuffer()[42], activateSessionResponse.getOriginalBuffer()[43], activateSessionResponse.getOriginalBuffer()[44], activateSessionResponse.getOriginalBuffer()[45]);
            this.ipmi.setSessionID(activateSessionResponse.getOriginalBuffer()[38], activateSessionResponse.getOriginalBuffer()[39], activateSessionResponse.getOriginalBuffer()[40], activateSessionResponse.getOriginalBuffer()[41]);
            this.ipmi.AUTHTYPE[0] = activateSessionResponse.getData()[0];
            this.ipmi.sessionID[0] = this.ipmi.AUTHTYPE[0];
            IPMIMessage sessionLevelResponse = sendAndDecode(this.ipmi.getSetSessionLevel());

            if (sessionLevelResponse.getOriginalBuffer()[36] != 0) {
                this.logout();
                throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorPerformingIpmiSetSessionLevel"));
            }
            // Sequence checking starts only here, so earlier handshake replies are never filtered.
            // The expected number is the 4 bytes at offset 5 of this reply.
            this.ipmi.sequenceCountEnabled = true;
            this.ipmi.sequenceNumber = IPMI.byteToInt(sessionLevelResponse.getOriginalBuffer(), 5, 4);
        }
        return true;
    }

    public IPMIMessage sendAndDecode(byte[] buffer) throws IPMIError {
        return sendAndDecode(buffer, true);
    }

    /**
     * Tries up to 5 times when waiting, or once when not. With wait false sendDataNIO returns
     * null, so this throws unless an IOException produced the zero-filled array.
     */
    public IPMIMessage sendAndDecode(byte[] buffer, boolean wait) throws IPMIError {
        IPMIMessage retVal = null;
        int MAX_RETRIES = 5;
        int retryCount = 0;
        if (!wait) {
            MAX_RETRIES = 1;
        }
        byte[] tBuffer = null;
        boolean skipSend = false;
        // Once a reply with the wrong sequence sets skipSend, every remaining attempt only
        // listens, so a stale reply uses up an attempt without resending the request.
        while (tBuffer == null && retryCount < MAX_RETRIES) {
            tBuffer = sendDataNIO(buffer, wait, skipSend);
            if (tBuffer != null) {
                // Needs a non-null ipmi, so this must not run before login or executeCommand has
                // created the session.
                retVal = new IPMIMessage(this.ipmi);
                retVal.decode(tBuffer);
                this.ipmi.retSequenceNumber = retVal.getSequence();
                // Out-of-sequence reply: wait for the next packet without resending
                if (this.ipmi.sequenceCountEnabled && this.ipmi.retSequenceNumber != this.ipmi.sequenceNumber) {
                    retVal = null;
                    tBuffer = null;
                    skipSend = true;
                }
            }
            retryCount++;
        }
        if (retVal == null) {
            throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorSendingData"));
        }
        return retVal;
    }

    /**
     * Sends close session without waiting and ignores any failure, then drops the session and
     * closes the channel. It always returns false.
     */
    public boolean logout() throws IPMIError {
        try {

            if (this.ipmi != null) {
                // wait is false, so sendAndDecode normally throws here, and the catch below
                // absorbs it.
                this.sendAndDecode(this.ipmi.getCloseSession(), false);
            }
        } catch (Exception w) {
        }
        // Clearing ipmi makes the next login or executeCommand call initNIO again, replacing the
        // closed channel.
        this.ipmi = null;
        try {
            if (this.channel != null) {
                this.channel.close();
            }
        } catch (IOException e) {

        }
        return false;
    }

    /**
     * Passes this wrapper so SELUtil can send its requests through this session.
     */
    public Vector<SELEntry> getSELEntries() {
        return SELUtil.getSELEntries(this);
    }

    /**
     * Passes this wrapper so SensorUtil can send its requests through this session.
     */
    public Vector<IPMISensor> getSensors() throws IPMIError {
        return SensorUtil.getSensors(this);
    }

    /**
     * Returns null whenever no session is active.
     */
    public IPMI getIPMI() {
        return ipmi;
    }

}
