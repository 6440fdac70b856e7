package com.norberen.cobol.connector.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the transport mechanism for BINP calls i.e. reads and writes
 * messages to/from streams with all the protocol required.
 */
public class BINPStream implements Serializable
{
	private static boolean debug = false;

	private static final boolean showreuse = false;

	private boolean socketFromSocketStore = false;

	private static long socketsCreated = 0;
	private static long socketsClosed = 0;

	static ResourceBundle res = ResourceBundle
			.getBundle("com.norberen.cobol.connector.transport.Resources");

	final static String header = "MF BINP\0";

	static byte[] header_in_bytes = null;

	public static final int BF_HHDR_VERSION_V1 = 1;

	public static final int BF_HHDR_FLAG_DIGEST_INCLUDED = 1;
	public static final int BF_HHDR_FLAG_SERVICE_HANDLE_INCLUDED = 2;
	public static final int BF_HHDR_FLAG_SERVICE_CLASS_INCLUDED = 4;
	public static final int BF_HHDR_FLAG_SERVICE_PRIORITY_INCLUDED = 8;
	public static final int BF_HHDR_FLAG_TRACE_FLAGS_INCLUDED = 16;
	public static final int BF_HHDR_FLAG_KEEPALIVE_FLAGSINCLUDED = 32;
	public static final int BF_HHDR_FLAG_SESSIONID_INCLUDED = 64;
	public static final int BF_HHDR_FLAG_SESSION_MAN_INCLUDED = 128;
	public static final int BF_HHDR_FLAG_COMPRESS = 256;

	public static final int BF_HHDR_FLAG_SESSION_MAN_RESERVED = 0;
	public static final int BF_HHDR_FLAG_SESSION_MAN_PASSIVATE = 1;
	public static final int BF_HHDR_FLAG_SESSION_MAN_ACTIVATE = 2;

	public static final byte BF_HHDR_DIGEST_NONE = 0;
	public static final byte BF_HHDR_DIGEST_MD5 = 1;
	public static final byte BF_HHDR_DIGEST_SHA_1 = 2;

	public static final short BF_HHDR_COMPRESS_SYSTEM_GZIP = 1;

	private transient Socket connection = null;

	private boolean keepConnectionAlive = true;
	private boolean poolConnection = true;

	private static List socketStore = new Vector();

	private byte[] lastMessage = null;
	private String sessionId = null;
	private int timeout = 0;
	private boolean secure = false;
	private boolean compress = false;
	private long compressionWaterMark = 0;
	private String keystore = null;
	private String keystorePassword = null;

	private List auditorList = null;

	private static MessageDigest md5 = null;
	private static MessageDigest sha1 = null;

	private static ConcurrentHashMap<String, InetAddress> addressCache = new ConcurrentHashMap<String, InetAddress>();

	// variables used for passivate and activate
	private InetAddress passivateHost = null;
	private int passivatePort = 0;
	private boolean passivateState = false;
	private boolean activateState = false;

	private static int socketStoreLimit = 10;

    private static Object syncSocketAllocation = new Object();


	static {
		try {
			header_in_bytes = header.getBytes("ASCII");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace(System.out);
		}

		try {
			md5 = MessageDigest.getInstance("MD5");
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a stream connected to the given address and port.
	 * 
	 * @param addr
	 *            - InetAddress to connect to
	 * @param port
	 *            - int port to connect on
	 * @exception BindException
	 *                - thrown when unable to connect to the remote machine
	 */
	public BINPStream(InetAddress addr, int port) throws BindException, Exception {
		connection = createSocketWithTimeout(addr, port, 0, 0, 0);
	}

	/**
	 * Constructor to explicitly set parameters (eg. to allow keystore and
	 * password to be configured outside the code.) By default connections
	 * will be pooled.
	 * 
	 * @param host
	 *            - String machine name to connect too
	 * @param port
	 *            - int port to connect on
	 * @param maxwait
	 *            period in milliseconds to keep retrying while unable to
	 *            connect
	 * @param retrydelay
	 *            period between retries
	 * @param secure
	 *            communications using SSL
	 * @param keystore
	 *            location of a Java keystore file containing the private key
	 * @param password
	 *            for the keystore
	 * @param timeout
	 *            read operation time-out on the socket
	 * 
	 * @exception BindException
	 *                - thrown when unable to connect to the remote machine
	 */
    public BINPStream(String host, int port, long maxwait, long retrydelay, boolean secure, String keystore,
            String password, int timeout, boolean debug) throws BindException, Exception 
    {
        this.secure = secure;
        this.keystore = keystore;
        this.keystorePassword = password;
        BINPStream.debug = debug;

        connection = createSocketWithTimeout(host, port, maxwait, retrydelay, timeout);
    }

    /**
     * Constructor to explicitly set parameters. By default connections will
     * be pooled.
     * 
     * @param addr
     *            - InetAddress for socket connection
     * @param port
     *            - int port to connect on
     * @param maxwait
     *            period in milliseconds to keep retrying while unable to
     *            connect
     * @param retrydelay
     *            period between retries
     * @param timeout
     *            read operation time-out on the socket
     * 
     * @exception BindException
     *                - thrown when unable to connect to the remote machine
     */
    public BINPStream(InetAddress addr, int port, long maxwait, long retrydelay, int timeout, boolean debug) 
                                                            throws BindException, Exception 
    {
        BINPStream.debug = debug;

        this.connection = createSocketWithTimeout(addr, port, maxwait, retrydelay, timeout);
    }

	/**
	 * Constructor for an already opened socket connection.
	 * 
	 * @param connection
	 *            - a previously opened socket connection
	 */
	public BINPStream(Socket connection) {
		this.connection = connection;
	}

	/**
	 * Gets the input stream from the socket connection.
	 * 
	 * @return InputStream
	 */
	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	/**
	 * Gets the InetAddress from the socket connection.
	 * 
	 * @return InetAddress
	 */
	public InetAddress getInetAddress() {
		return connection.getInetAddress();
	}

	/**
	 * Gets the output stream from the socket connection.
	 * 
	 * @return OutputStream
	 */
	public OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	/**
	 * Closes the socket connection, or returns it to the socket store when
	 * the connection is kept alive and pooled and the store size is not zero.
	 */
	public void close() throws IOException {
		if (keepConnectionAlive && poolConnection && socketStoreLimit > 0 && !secure) {
			if (!connection.isClosed()) {
				synchronized (syncSocketAllocation) {
					if (socketStore.size() >= socketStoreLimit) {
						Socket oldestSocket = (Socket) socketStore.get(0);
						try {
							oldestSocket.close();
						} catch (IOException ex) {
						}
						socketStore.remove(0);
					}

					socketStore.add(connection);

					socketsClosed++;
				}
			}
		} else {
			connection.close();
			synchronized (syncSocketAllocation) {
				socketsClosed++;
			}
		}
	}

	/**
	 * Responsible for a complete read from a DataInputStream reading and
	 * processing one BINP bundle. Watches connection for death when fails to
	 * read correctly.
	 * 
	 * @param connectionInput
	 *            the input stream
	 * @return a DataInputStream that wraps a buffered byte[] of the message
	 */
	public DataInputStream readMessage(DataInputStream connectionInput) throws IOException {
		try {
			return readMessageBundle(connectionInput);
		} catch (IOException ex) {
			this.setKeepConnectionAlive(false);
			this.setPoolConnection(false);
			throw ex;
		}
	}

    /**
     * Reads and processes one BINP Message Bundle. Returns the processed
     * message ready for consumption by the System Message processor.
     * 
     * @param connectionInput
     *            the input stream
     * @return a DataInputStream that wraps a buffered byte[] of the message
     * @exception IOException
     * 
     */
    private DataInputStream readMessageBundle(DataInputStream connectionInput) throws IOException {
	byte[] messageBuffer;
	IOException headerException = null;
	DataOutputStream bindatas = null;
	ByteArrayOutputStream binbytebuf = null;

	byte[] header_read = new byte[header_in_bytes.length];
	DataInputStream bf_in = null;

	if (debug) {
	    System.out.println("DEBUG: reading header (1) of size : " + header_in_bytes.length);
	}
        connectionInput.readFully(header_read);

	// check to make sure header read is what we expect
	for (int j = 0; j < header_read.length; j++) {
	    if (header_read[j] != header_in_bytes[j]) {
            if (debug) {
                System.out.println("DEBUG: Header received->");
                BINPUtils.dumpBuffer("DEBUG: ", header_read);
            }
            headerException = new IOException(res.getString("Invalid_MFBINP_header") + header_read[j] + "/"
                    + header_in_bytes[j] + ")");
	    }
	}

	if ((auditorList != null) || (debug)) {
	    binbytebuf = new ByteArrayOutputStream(64);
	    bindatas = new DataOutputStream(binbytebuf);
	    bindatas.write(header_in_bytes);
	}

	int msg_hdr_version = connectionInput.readInt();

	if (msg_hdr_version > BF_HHDR_VERSION_V1) {
            headerException = new IOException("Unexpected Message bundle version number (" + msg_hdr_version + " != "
                    + BF_HHDR_VERSION_V1 + ")");
	}

	if ((auditorList != null) || (debug)) {
	    bindatas.writeInt(msg_hdr_version);
	}

	int hdrlen = connectionInput.readInt();
	if (debug) {
            System.out.println("DEBUG: reading header (2) of size : " + header_in_bytes.length);
        }
        byte[] header_buf = readBytes(connectionInput, hdrlen);

	if ((auditorList != null) || (debug)) {
	    bindatas.writeInt(hdrlen);
	    bindatas.write(header_buf);
	}

	if (debug) {
	    System.out.println("DEBUG: Header read : ");
	    BINPUtils.dumpBuffer("DEBUG: ", header_buf);
	}

	ByteArrayInputStream in = new ByteArrayInputStream(header_buf);
	bf_in = new DataInputStream(in);

	long messagelen = bf_in.readLong();

	if (messagelen > Integer.MAX_VALUE || messagelen < 0) {
	    throw new IOException("Bad Data - Length of Data = " + messagelen);
	}

	byte[] digest = null;
	byte digest_type = 0;

	// Read Message Flags

	int flags = bf_in.readInt();
	if (debug) {
	    System.out.println("DEBUG: Message flags read " + flags + " (0x" + Integer.toHexString(flags) + " ,"
		    + Integer.toBinaryString(flags) + ")");
	}

	// ALWAYS read the keep alive flag
	if ((flags & BF_HHDR_FLAG_KEEPALIVE_FLAGSINCLUDED) != 0) {
            keepConnectionAlive = true;
	}

	// Read Digest
	if ((flags & BF_HHDR_FLAG_DIGEST_INCLUDED) != 0) {
	    digest_type = bf_in.readByte();
	    switch (digest_type) {
	    case BF_HHDR_DIGEST_MD5:
		digest = readBytes(bf_in, bf_in.readInt());
		break;
	    case BF_HHDR_DIGEST_SHA_1:
		digest = readBytes(bf_in, bf_in.readInt());
		break;
	    default:
            throw new IOException(res.getString("Message_bundle_contains_unknown_information")
                                                    + digest_type + ")");
	    }
	}

	// Read Keep Alive Flags
	if ((flags & BF_HHDR_FLAG_KEEPALIVE_FLAGSINCLUDED) != 0) {
	    timeout = bf_in.readInt();
	}

	// Read Session Id if there is one
	if ((flags & BF_HHDR_FLAG_SESSIONID_INCLUDED) != 0) {
	    sessionId = BINPUtils.readUTF8Constant(bf_in);
	}

	// Read the session management request (passivate or activate)
	if ((flags & BF_HHDR_FLAG_SESSION_MAN_INCLUDED) != 0) {
	    bf_in.readInt();
	}

	long advertisedLen = 0;
	if ((flags & BF_HHDR_FLAG_COMPRESS) != 0) {
	    if (debug) {
            System.out.println("DEBUG: compressed packet found!");
        }
        advertisedLen = bf_in.readLong();
	    bf_in.readShort(); // compression flags, not used
	    short compressionType = bf_in.readShort();
	    if (compressionType != BF_HHDR_COMPRESS_SYSTEM_GZIP) {
            throw new IOException("Unknown compression system (compression type=" + compressionType + ")");
	    }
	}

	if (debug) {
	    System.out.println("DEBUG: input channel has: " + bf_in.available() + " available about to read "
		    + messagelen);
	}
	messageBuffer = readBytes(connectionInput, (int) messagelen);
	lastMessage = messageBuffer;

	if (digest_type == BF_HHDR_DIGEST_MD5) {
	    if (!compareDigestToData(BF_HHDR_DIGEST_MD5, digest, messageBuffer)) {
            throw new IOException(res.getString("Invalid_Message_bundle"));
	    }
	}

	else if (digest_type == BF_HHDR_DIGEST_SHA_1) {
	    if (!compareDigestToData(BF_HHDR_DIGEST_SHA_1, digest, messageBuffer)) {
            throw new IOException(res.getString("Invalid_Message_bundle"));
	    }
	}

	if ((flags & BF_HHDR_FLAG_COMPRESS) != 0) {
	    byte[] unpacked_msg = BINPCompression.Decompress(messageBuffer, BF_HHDR_COMPRESS_SYSTEM_GZIP);
	    if (unpacked_msg.length != advertisedLen) {
            throw new IOException(
                    "Message length not the same as advertised during decompression (expected=" + advertisedLen
                            + " got=" + unpacked_msg.length + ")");
	    }
	    messageBuffer = unpacked_msg;
	    lastMessage = messageBuffer;
	}

	// If auditing is turned on, send message to our auditors
	if (null != auditorList) {
	    bindatas.flush();
	    sendBINPAuditorReplyMessage(binbytebuf.toByteArray(), messageBuffer);
	}

	if (debug) {
	    bindatas.flush();
	    BINPUtils.dumpBuffer("DEBUG: ", binbytebuf.toByteArray());
	}

	if (headerException != null) {
	    throw headerException;
	}

	socketFromSocketStore = false;

	return new DataInputStream(new ByteArrayInputStream(messageBuffer));
    }

    /**
     * Reads exactly len bytes from the stream, growing the buffer only as
     * data actually arrives.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
	if (len < 0) {
	    throw new IOException("Bad Data - Length of Data = " + len);
	}
	int chunkSize = Math.min(len, 8192);
	ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
	byte[] chunk = new byte[chunkSize];
	int remaining = len;
	while (remaining > 0) {
	    int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
	    if (n < 0) {
		throw new EOFException();
	    }
	    out.write(chunk, 0, n);
	    remaining -= n;
	}
	return out.toByteArray();
    }

    /**
     * Takes a completed message buffer (a normal BINP message) and transforms
     * it into a BINP message-bundle with message header and digest, written
     * to messageBody.
     * 
     * @return byte[] - the message body that was sent
     */
    public byte[] writeMessageBundle(byte digest_type, DataOutputStream messageHeader,
            DataOutputStream messageBody,
	    ByteArrayOutputStream messageBuffer, String keepAliveSessionId, int serviceClass, int keepAliveVal,
            ByteArrayOutputStream savedInput, boolean messageBundleOK, boolean alwaysChallengeServer, 
            String service, Boolean leaveInRecovery) 
    
            throws IOException {

	byte[] body = messageBuffer.toByteArray();

	// capture a copy of the input message
	savedInput.reset();
	savedInput.write(messageBuffer.toByteArray());

        if (body.length == 0 && passivateState != true) {
            throw new IOException(res.getString("Unexpected_zero_length_bundle"));
	}

        writeMessageBundle(digest_type, messageBody, body, keepAliveSessionId, 
                    keepAliveVal, messageBundleOK, alwaysChallengeServer, service, leaveInRecovery);

	// reset the message buffer
	messageBuffer.reset();

	return body;
    }

    /**
     * Complete workings to take a ready prepared byte array of an MF BINP
     * message and wrap it up into a message bundle and place it on the
     * output stream, ready to go
     * 
     * @param digest_type  byte indicates if we should compute a digest and what kind
     * @param messageBody   stream the complete bundle is written to
     * @param body  byte array of the BINP data message
     * @param sessionId sessionId for keep connection alive purpose. If null no session information is sent
     * @param keepConnectionAliveTime   integer - time to keep connection alive if sessionId not null
     * @param messageBundleOK       boolean - session information is sent when this is false
     * @param alwaysChallengeServer boolean - session information is always sent when this is true
     * @param service   String - program name
     */
    
    public void writeMessageBundle(byte digest_type, DataOutputStream messageBody, byte[] body, String sessionId,
                                    int keepConnectionAliveTime,
                                    boolean messageBundleOK, boolean alwaysChallengeServer, String service, 
                                                                                Boolean leaveInRecovery) throws IOException 
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream netout = new DataOutputStream(baos);

	ByteArrayOutputStream baosHeader = new ByteArrayOutputStream();
	DataOutputStream msgHeader = new DataOutputStream(baosHeader);
	if (null == service) {
	    service = "NoProgramName";
	}

	int flags = 0;
        byte[] digest = null;

	byte[] compressed_msg = null;
        boolean compress = this.compress;

	if (activateState && passivateState) {
            throw new IOException("Internal error - how can activateState == true and passivateState == true?");
	}

        if (activateState == true) {
            flags = flags | BF_HHDR_FLAG_SESSION_MAN_INCLUDED;
        }

        if (passivateState == true) {
            flags = flags | BF_HHDR_FLAG_SESSION_MAN_INCLUDED;
	}

	if (null != sessionId && (messageBundleOK == false || alwaysChallengeServer == true)) {
	    flags |= BF_HHDR_FLAG_SESSIONID_INCLUDED;
	    flags |= BF_HHDR_FLAG_KEEPALIVE_FLAGSINCLUDED;
	}

	if (compress && body.length >= compressionWaterMark) {
	    flags |= BF_HHDR_FLAG_COMPRESS;
	    compressed_msg = BINPCompression.Compress(body, BF_HHDR_COMPRESS_SYSTEM_GZIP);
	    if (digest_type == BF_HHDR_DIGEST_MD5) {
            digest = getMD5Digest(compressed_msg);
            flags |= BF_HHDR_FLAG_DIGEST_INCLUDED;
	    } else if (digest_type == BF_HHDR_DIGEST_SHA_1) {
            digest = getSHA1Digest(compressed_msg);
            flags |= BF_HHDR_FLAG_DIGEST_INCLUDED;
	    }

        msgHeader.writeLong(compressed_msg.length); // message length
        msgHeader.writeInt(flags);                      // flags 
	} else {
            compress = false;
	    if (digest_type == BF_HHDR_DIGEST_MD5) {
            digest = getMD5Digest(body);
            flags |= BF_HHDR_FLAG_DIGEST_INCLUDED;
	    } else if (digest_type == BF_HHDR_DIGEST_SHA_1) {
            digest = getSHA1Digest(body);
            flags |= BF_HHDR_FLAG_DIGEST_INCLUDED;
	    }

        msgHeader.writeLong(body.length);   // message length
        msgHeader.writeInt(flags);              // flags
	}

	if (debug) {
            System.out.println("DEBUG: Message flags written " + flags + " (" + Integer.toBinaryString(flags) + ")");
            if (compress) {
            System.out.println("DEBUG: Compressed length   : " + compressed_msg.length 
		    	    	+ " (0x" + Long.toHexString(compressed_msg.length) + ")");
            System.out.println("DEBUG: UnCompressed length : " + body.length + " (0x"
            		+ Long.toHexString(body.length) + ")");
            System.out.println("DEBUG: UnCompressed message is:");
            BINPUtils.dumpBuffer(body);
	    }
	}

	if (digest != null) {
        msgHeader.writeByte(digest_type);
        msgHeader.writeInt(digest.length);
        msgHeader.write(digest);
	}

    if (null != sessionId) {
    	if (debug) {
            System.out.println("++++++++DEBUG: Keep alive set to - " + keepConnectionAliveTime  +
                    " in milliseconds++++++");
    	}

    	if (messageBundleOK == false || alwaysChallengeServer == true) {
            msgHeader.writeInt(keepConnectionAliveTime);
            BINPUtils.writeUTF8Constant(msgHeader, sessionId);
    	}
    }

    // write out if this message is asking to either activate or passivate the session
    if (activateState) {
        msgHeader.writeInt(BF_HHDR_FLAG_SESSION_MAN_ACTIVATE);
    }

    if (passivateState) {
        msgHeader.writeInt(BF_HHDR_FLAG_SESSION_MAN_PASSIVATE);
    }

 // optionally add compression header
	if (compress) {
        msgHeader.writeLong(body.length);               // uncompressed length
        msgHeader.writeShort(0);            // reserved compression flags
        msgHeader.writeShort(BF_HHDR_COMPRESS_SYSTEM_GZIP);
	}

	// output to outputstream
	netout.write(header_in_bytes);
	netout.writeInt(BF_HHDR_VERSION_V1);

	msgHeader.flush();
	baosHeader.flush();

	byte[] header = baosHeader.toByteArray();

	// HEADER_LEN
	netout.writeInt(header.length);

	netout.write(header);

	netout.flush();

    // If the audit code has some auditors registered then send off copies of
    // the message
	if (null != auditorList) {
        sendBINPAuditorSendMessage(baos.toByteArray(), ((compress == true) ? compressed_msg : body));
	}

	// message body
	netout.write(((compress == true) ? compressed_msg : body));

	// finish and send
	baosHeader.flush();
	if (debug) {
		System.out.println("DEBUG: header written :");
		System.out.print(BINPUtils.dumpBufferToString("DEBUG: ", header));
	}
	messageBody.write(baos.toByteArray());
	messageBody.flush();

    // Reset the state of the Activate/Passivate
    activateState = false;

	if (debug) {
            System.out.println("DEBUG: Complete buffer size is : " + baos.toByteArray().length);
	}
    }

	/**
	 * Allow a new BINPAuditor to register with this stream to be notified
	 * of BINP messages sent and received
	 */
    public void registerBINPAuditor(BINPAuditor newAuditor) {
	if (null == auditorList) {
	    auditorList = new ArrayList();
	}
	auditorList.add(newAuditor);
    }

    /**
     * Basic algorithm which iterates through our list of auditors and sends
     * them a copy of message we've sent
     * 
     * @param data
     *            - byte[] we've sent on the network
     * @return none
     */
    private void sendBINPAuditorSendMessage(byte[] data, byte[] msgbody) {

	// Use an iterator to step through our list of auditors
	Iterator iter = auditorList.iterator();

	while (iter.hasNext()) {
	    // get the next item
	    BINPAuditor next = (BINPAuditor) iter.next();

	    // Make a call
	    next.sentMessage(data, msgbody);
	}
    }

    /**
     * Basic algorithm which iterates through our list of auditors and sends
     * them a copy of message we've received
     * 
     * @param data
     *            - byte[] we've received from the network
     * @return none
     */
    private void sendBINPAuditorReplyMessage(byte[] data, byte[] msgbody) {

	// Use an iterator to step through our list of auditors
	Iterator iter = auditorList.iterator();

	while (iter.hasNext()) {
	    // get the next item
	    BINPAuditor next = (BINPAuditor) iter.next();

	    // Make a call
	    next.readMessage(data, msgbody);
	}
    }

	/**
	 * calculate a MD5 Digest on a data buffer
	 * 
	 * @param b
	 *            byte[] buffer containing data to calculate Digest for
	 * @return byte[] of computed Digest
	 */
	public static byte[] getMD5Digest(byte[] b) {
            if (md5 == null) {
                return null;
            }

            byte[] digest = null;
            
            // the digest instance is shared, so access is synchronised
            synchronized (md5) {
            md5.update(b);
            digest = md5.digest();
            }
            return digest;
	}

	/**
	 * calculate a SHA-1 Digest on a data buffer
	 * 
	 * @param b
	 *            byte[] buffer containing data to calculate Digest for
	 * @return byte[] of computed Digest
	 */
	public static byte[] getSHA1Digest(byte[] b) {
            if (sha1 == null) {
                return null;
            }
            
            byte[] digest = null;
            
    		// the digest instance is shared, so access is synchronised
            synchronized (sha1) {
            sha1.update(b);
            digest = sha1.digest();
            }
            return digest;
	}

	/**
	 * Calculates a Digest on 'data' and compares to 'digestToCompare' If the
	 * Digests match then it returns true otherwise it returns false
	 * 
	 * @param ndigest
	 *            number designating our Digest method to use
	 * @param digestToCompare
	 *            byte[] containing Digest calculated with same method
	 * @param data
	 *            byte[] containing data to compare
	 * @return boolean
	 */
	static boolean compareDigestToData(int ndigest, byte[] digestToCompare, byte[] data) {
	    byte[] computedDigest = null;
 
        switch (ndigest) {
        case BF_HHDR_DIGEST_NONE:
            return true;
        case BF_HHDR_DIGEST_MD5:
            if (md5 == null) {
                return true;
            }
            computedDigest = getMD5Digest(data);
            break;
        case BF_HHDR_DIGEST_SHA_1:
            if (sha1 == null) {
                return true;
            }
            computedDigest = getSHA1Digest(data);
        }
	    return digestCompareBytes(digestToCompare, computedDigest);
	}

	/**
	 * Compare two bytes array's of Digests
	 * 
	 * @param bytearray1
	 *            byte[] containing Digest calculated on some data
	 * @param bytearray2
	 *            byte[] containing Digest calculated on some data
	 * @return boolean
	 */
	private static boolean digestCompareBytes(byte[] bytearray1, byte[] bytearray2) {
	    int a1len = bytearray1.length;
        // if two arrays are not same length then we already know they are
        // different. Return false
        if (a1len != bytearray2.length) {
            return false;
        }
        // Now loop through bytes comparing contents of arrays.
        // Return false as soon as they are different
        for (int j = 0; j < a1len; j++) {
            if (bytearray1[j] != bytearray2[j]) {
                return false;
            }
        }

	    return true;
	}

	/**
	 * Resolves the host name and creates (or reuses) a socket to it.
	 * 
	 * @param host
	 *            - String machine name to connect too
	 * @param port
	 *            - int port to connect on
	 * @param timeout
	 *            - read time-out set on the socket
	 * @exception BindException
	 *                - thrown when unable to connect to the remote machine
	 */
    private Socket createSocketWithTimeout(String host, int port, long maxwait,
            long intMilliseconds, int timeout) throws BindException, Exception {
        InetAddress addr = getHostAddress(host); // may throw UnknownHost Exception

	return createSocketWithTimeout(addr, port, maxwait, intMilliseconds, timeout);
    }

	/**
	 * Reuses a stored socket to the same host and port if there is one,
	 * otherwise connects, retrying until maxwait has expired.
	 */
	private Socket createSocketWithTimeout(InetAddress addr, int port, long maxwait, 
	            long intMilliseconds, int timeout) throws BindException, Exception {
		Socket returnSocket = null;

		boolean connected = false;

		long starttimemillis = System.currentTimeMillis();
		long kept_going_millis = 0;
		long mycurmaxwait = maxwait;

		// main works
		do {
			try {
				synchronized (syncSocketAllocation) {
					Iterator iter = socketStore.iterator();

					while (iter.hasNext()) {
						returnSocket = (Socket) iter.next();

						String connectionHostAddress = returnSocket.getInetAddress().getHostAddress();
						if ((0 == addr.getHostAddress().compareTo(connectionHostAddress))
								&& returnSocket.getPort() == port) {

							connection = returnSocket;
							socketFromSocketStore = true;

							socketStore.remove(connection);
							connection.setSoTimeout(timeout);

							return connection;
						}
					}
					if (null == connection) {
				            connection = newSocket(addr, port, mycurmaxwait);
				            connection.setSoTimeout(timeout);
						connected = true;
					}
				}
			} catch (BindException bx) {
				// Provide a special case for the BindException - common case -
				// if the remote service is not up
				// Check to see if the time limit on re-connect attempts has
				// expired
				if ((System.currentTimeMillis() - starttimemillis) > mycurmaxwait) {
					throw bx;
				}

				// Polling interval dictated by user passed in value
				try {
                    Thread.sleep(intMilliseconds);
					kept_going_millis = kept_going_millis + intMilliseconds;
				} catch (java.lang.InterruptedException e) {
				}
			} catch (Exception ex) {
				if ((System.currentTimeMillis() - starttimemillis) > mycurmaxwait) {
					throw ex;
				}

				// Polling interval is growing over time
				try {
                    if ((intMilliseconds + kept_going_millis) >= mycurmaxwait) {
                        intMilliseconds = mycurmaxwait - kept_going_millis;
					}
                    Thread.sleep(intMilliseconds);
					kept_going_millis = kept_going_millis + intMilliseconds;
					intMilliseconds = intMilliseconds * 2;
				} catch (java.lang.InterruptedException e) {
				}
			}
		} while (!connected);

		connection.setSoTimeout(timeout);

		return connection;
	}

	/**
	 * static caching method to get an IP Address given a host name
	 * 
	 * @param host
	 *            - String hostname
	 * @return InetAddress
	 */
	public static InetAddress getHostAddress(String host) throws UnknownHostException {
        InetAddress inetAddress = addressCache.get(host);
        if (inetAddress == null) {
            inetAddress = InetAddress.getByName(host);
            if (inetAddress != null) {
                addressCache.put(host, inetAddress);
            }
	}
        return inetAddress;
    }

	/**
	 * getkeepConnectionAlive - access to keepConnectionAlive flag
	 * 
	 */
	public boolean isKeepConnectionAlive() {
		return keepConnectionAlive;
	}

	/**
	 * setkeepConnectionAlive - access to keepConnectionAlive flag
	 * 
	 */
	public void setKeepConnectionAlive(boolean f) {
		keepConnectionAlive = f;
	}

	/**
	 * @return - access to poolConnection flag
	 */
	public boolean isPoolConnection() {
		return poolConnection;
	}

	/**
	 * setPoolConnection - access to poolConnection flag
	 * 
	 */
	public void setPoolConnection(boolean poolConnection) {
		this.poolConnection = poolConnection;
	}

	/**
	 * @return - access to session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	public byte[] getLastMessage() {
		return lastMessage;
	}

    /**
     * Activate the server session.
     * @throws IOException 
     */
    public void Activate() throws IOException {
        // open a new connection to the passivated session
        connection = newSocket(passivateHost, passivatePort);

        passivateState = false;
        activateState = true;
    }

    public void Passivate(boolean received) {
        try {
            if (received) {
                passivateHost = connection.getInetAddress();
                passivatePort = connection.getPort();

                passivateState = true;
                activateState = false;
            } else {
                connection.close();
                synchronized (syncSocketAllocation) {
                    socketsClosed++;
                }
            }
        } catch (IOException ioe) {
        }
    }

    private void readObject(ObjectInputStream in) throws OptionalDataException, ClassNotFoundException, IOException {
        // do the default read of eveything
        in.defaultReadObject();

        // now read the summary variables
        auditorList = (java.util.ArrayList) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // do the default write of everything
        out.defaultWriteObject();

        // now the following summary variables
        out.writeObject(auditorList);
    }

	public boolean isSocketFromSocketStore() {
		return socketFromSocketStore;
	}

	public void reOpenClosedConnection() throws IOException {
        // open a new connection to the same host and port
        passivateHost = connection.getInetAddress();
        passivatePort = connection.getPort();

        setKeepConnectionAlive(false);
        connection = newSocket(passivateHost, passivatePort);
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public void setCompressionWaterMark(long compressionWaterMark) {
		this.compressionWaterMark = compressionWaterMark;
	}

	public void setReadTimeout(int seconds) throws SocketException {
		connection.setSoTimeout(seconds * 1000);
	}

	private Socket newSocket(InetAddress addr, int port, long intMilliseconds) throws IOException {
        Socket in = null;

        if (secure == false) {
            in = new Socket();
            InetSocketAddress address_to_bin_to = new InetSocketAddress(addr, port);
            // Connect using intMilliseconds as the connect time-out
            in.connect(address_to_bin_to, (int) intMilliseconds);
	} else {
            in = BINPSecureSockets.CreateSecureSocket(addr.getHostName(), port, 
                    keystore, keystorePassword);
	}

	synchronized (syncSocketAllocation) {
		socketsCreated++;
	}

        return in;
	}

    private Socket newSocket(InetAddress addr, int port) throws IOException {
        Socket in = null;
        
	if (secure == false) {
            in = new Socket(addr, port);
	} else {
            in = BINPSecureSockets.CreateSecureSocket(addr.getHostName(), port, 
                    keystore, keystorePassword);
	}

	synchronized (syncSocketAllocation) {
		socketsCreated++;
        }

        return in;
    }

	public static int getSocketStoreSize() {
		synchronized (syncSocketAllocation) {
        return socketStore.size();
		}
    }

    public static void setSocketStoreSize(int socketStoreSize) {
    Socket oldestSocket;

		synchronized (syncSocketAllocation) {
    BINPStream.socketStoreLimit = socketStoreSize;
    if (socketStore.size() > socketStoreSize) {
        while (socketStore.size() > socketStoreSize) {
        oldestSocket = (Socket) socketStore.get(0);
        try {
            oldestSocket.close();
        } catch (IOException ex) {
        }
        socketStore.remove(0);

        socketsClosed++;
        }
    }
		}
    }

	public static String getSocketStoreDebugInfo() {
		synchronized (syncSocketAllocation) {

        StringBuffer sb = new StringBuffer();
        Socket s;

        Iterator iter = socketStore.iterator();

        while (iter.hasNext()) {
            s = (Socket) iter.next();

            sb.append(s.getLocalAddress().toString() + ":" + s.getLocalPort() + "->");
            sb.append(s.getInetAddress().toString() + ":" + s.getPort());
            sb.append("\n");
        }

        return sb.toString();
    }
	}

	public static long getSocketsCreated() {
		synchronized (syncSocketAllocation) {

		return socketsCreated;
	}
	}

	public static long getSocketsClosed() {
		synchronized (syncSocketAllocation) {

		return socketsClosed;
	}
	}
}
