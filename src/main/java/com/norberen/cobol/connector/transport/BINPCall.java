/*
 * Implements the client side of a request and reply protocol to a COBOL server: each networked
 * operation passed to execute is encoded into an in-memory buffer, handed to the subclass's
 * writeMessageBundle, and answered through the dis stream that readMessageBundle leaves behind.
 * writeHeaders always opens a request with version, message type and credentials, and writeCobcall
 * and writeTransactionInfoBlock append the call or transaction body. readStatusMessage turns the
 * reply into a return value or a rebuilt exception, and readUpdatedParameters decodes by-reference
 * arguments using the caller's own objects as templates. BeanInitialProperty must be set, for
 * example through OPTYPE_SETISINITIAL, before a COBCALL, and a COBCALL or XA start may be resent
 * once from dupByteOutputStream when canRetryOnFailure allows.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.lang.CustomRecord;
import com.norberen.cobol.lang.DataType;
import com.norberen.cobol.lang.ParameterList;
import com.norberen.cobol.lang.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public abstract class BINPCall extends CobolConnection implements LocalTransactionConnector, XATransactionConnector, Serializable {

    /**
     * Supplies the localized texts used in this class, such as the COBLOAD refusal and the
     * unknown-type prefix; getBundle runs during class initialization, so a missing bundle makes
     * the class itself fail to load.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");
    /**
     * Keyed by the decimal form of a server error code, for example key 157 for code 157;
     * readStatusMessage uses a hit to replace the server's own message text and ignores a missing
     * key.
     */
    static ResourceBundle mfrhRes = ResourceBundle.getBundle("com.norberen.cobol.connector.transport.mfrh");

    /**
     * Static, so the value copied in by the most recently constructed instance turns DEBUG
     * printing to System.out on or off for every instance in the JVM.
     */
    protected static boolean debug = false;

    /**
     * Also static and set from the same property; it gates printing of socket failure messages and
     * the second-retry banner on the resend paths.
     */
    protected static boolean socketExceptionDebug = false;

    /**
     * Wraps byteOutputStream, so every write in this class lands in the in-memory request; being
     * transient it is null before connect and after deserialization, and writeHeaders treats null
     * as the cue to connect.
     */
    protected transient DataOutputStream dos = null;

    /**
     * The request under construction; writeHeaders resets it at the start of every message, so no
     * bytes from an earlier request survive into the next one.
     */
    protected transient ByteArrayOutputStream byteOutputStream = null;

    /**
     * The reply stream; no code in this class assigns it, so readStatusMessage relies on
     * readMessageBundle having placed the reply here and throws BINPServerException while it is
     * still null.
     */
    protected transient DataInputStream dis = null;

    /**
     * Set by connect to one of the BINPStream digest constants chosen by the digesttype property;
     * it keeps 0 until connect runs.
     */
    protected byte defaultDigestType = 0;

    /**
     * Set to true by local and XA start requests; no code in this class sets it back to false.
     */
    protected boolean transactional = false;

    /**
     * Overwritten with the progName argument on every execute call, including operations such as
     * PING that pass no program name.
     */
    protected String programName = null;

    private final int NO_COMPRESSION = 0;

    private final int ALWAYS_COMPRESS = 1;

    private final int SIZE_LIMITED_COMPRESSION = 2;

    private long compressionSizeLimit = -1;

    /**
     * Starts as ALWAYS_COMPRESS; only connect changes it, and only for the compression values full
     * and none.
     */
    private int compressionStrategy = ALWAYS_COMPRESS;

    /**
     * Holds the copy of a request that the COBCALL and XA start resend paths copy back into
     * byteOutputStream; this class only creates it in connect and hands it out through
     * getDupStream, and never writes request bytes into it.
     */
    protected transient ByteArrayOutputStream dupByteOutputStream = null;

    // maps array classes (and their class names) to the class of their elements
    private static ConcurrentHashMap<Object, Class> array2class = new ConcurrentHashMap<Object, Class>();

    static {
        array2class.put(int[].class, Integer.class);
        array2class.put(boolean[].class, Boolean.class);
        array2class.put(float[].class, Float.class);
        array2class.put(double[].class, Double.class);
        array2class.put(short[].class, Short.class);
        array2class.put(long[].class, Long.class);
        array2class.put(byte[].class, Byte.class);
        array2class.put(char[].class, Character.class);
        array2class.put(BigDecimal[].class, BigDecimal.class);
        array2class.put(BigInteger[].class, BigInteger.class);
        array2class.put(String[].class, String.class);
        array2class.put("[I", Integer.class);
        array2class.put("[Z", Boolean.class);
        array2class.put("[F", Float.class);
        array2class.put("[D", Double.class);
        array2class.put("[S", Short.class);
        array2class.put("[J", Long.class);
        array2class.put("[B", Byte.class);
        array2class.put("[C", Character.class);
        array2class.put("[Ljava.math.BigDecimal;", BigDecimal.class);
        array2class.put("[Ljava.math.BigInteger;", BigInteger.class);
        array2class.put("[Ljava.lang.String;", String.class);
    }

    /**
     * Reads enhancedTrace during construction and copies it into both static flags, so
     * constructing any instance resets tracing for all instances; the default is FALSE.
     */
    public BINPCall() {
        Boolean enhancedTrace = (Boolean) super.getConnectionProperty("enhancedTrace", Boolean.FALSE);
        BINPCall.debug = enhancedTrace;
        BINPCall.socketExceptionDebug = enhancedTrace;
    }

    /**
     * After the base disconnect the request buffer and its stream are dropped, so the next
     * writeHeaders finds dos null and reconnects on its own; dupByteOutputStream is left as it
     * was.
     */
    public void disconnect() throws CobolException {

        super.disconnect();

        this.byteOutputStream = null;
        this.dos = null;

    }

    /**
     * Parses digesttype and compression before the base connect, so an unrecognized digest name
     * throws CobolException without any connection attempt; the request buffers are created only
     * after the base connect returns normally, so a failed connect leaves dos null.
     */
    public void connect() throws CobolException {

        // Names are compared ignoring case, and sha_1 and sha1 map to the same constant; for
        // example MD5 selects BF_HHDR_DIGEST_MD5, while a value such as sha256 falls through to
        // the exception.
        String digestType = ((String) super.getConnectionProperty("digesttype", "none"));
        if (digestType != null) {
            if (digestType.equalsIgnoreCase("md5")) {
                this.defaultDigestType = BINPStream.BF_HHDR_DIGEST_MD5;
            } else if (digestType.equalsIgnoreCase("sha_1")) {
                this.defaultDigestType = BINPStream.BF_HHDR_DIGEST_SHA_1;
            } else if (digestType.equalsIgnoreCase("sha1")) {
                this.defaultDigestType = BINPStream.BF_HHDR_DIGEST_SHA_1;
            } else if (digestType.equalsIgnoreCase("none")) {
                this.defaultDigestType = BINPStream.BF_HHDR_DIGEST_NONE;
            } else {
                throw (new com.norberen.cobol.CobolException("digesttype property not understood (" + digestType + ")"));
            }
        }

        String compression = (String) super.getConnectionProperty("compression", "none");
        // Only full and none are recognized, ignoring case; any other value, for example partial,
        // keeps the strategy the field already holds.
        if (compression.compareToIgnoreCase("full") == 0) {
            this.compressionStrategy = this.ALWAYS_COMPRESS;
        } else {
            if (compression.compareToIgnoreCase("none") == 0) {
                this.compressionStrategy = this.NO_COMPRESSION;
            }
        }

        // general connect
        super.connect();

        //
        // now create the byte arrays
        //
        this.byteOutputStream = new ByteArrayOutputStream();
        // The duplicate buffer starts empty and is not connected to dos, so writes through dos
        // never reach it.
        this.dupByteOutputStream = new ByteArrayOutputStream();
        this.dos = new DataOutputStream(this.byteOutputStream);

    }

    /**
     * Sends a HELLO through execute and returns true once any status comes back; it never returns
     * false, because each failure is rethrown, and a non-Cobol exception is wrapped as Server did
     * not respond.
     */
    public boolean isActive() throws CobolException {
        try {
            this.execute(OPTYPE_PING, null, null, java.lang.Integer.class, null, null);
        } catch (CobolException e) {
            // IF WE CAUGHT AN EXCEPTION, THE CONNECTION IS HOPELESSLY LOST
            throw e;
        } catch (Exception e2) {
            // NON COBOL EXCEPTION, TRY AND EXTRACT USEFUL INFORMATION
            throw new CobolException("Server did not respond", e2);
        }

        return true;

    }

    /**
     * Starts a new request in byteOutputStream: protocol version, message type, a security flag
     * word, then the credential sections the flags announce, in the same order the flags are
     * checked. With includeSpecialRecord true the message is sent at once through
     * writeMessageBundle, which only the PING path asks for; every other caller appends a body and
     * sends it later.
     */
    private void writeHeaders(int messageType, boolean includeSpecialRecord) throws com.norberen.cobol.CobolException, Exception {

        // connect if the output stream is not there yet
        if (this.dos == null) {
            this.connect();
        }
        // Resetting discards any partly built earlier request, so every message starts at the
        // version field.
        this.byteOutputStream.reset();

        // protocol version
        this.dos.writeInt(BINPUtils.BF_MESSAGE_HEADER_VERSION);
        this.dos.writeInt(messageType);

        /* step 3 - write security info */

        int securityFlags = 0;
        // Only username decides whether simple credentials are sent; password and realm default to
        // empty strings so all three strings can be written whenever a username exists.
        String userName = (String) super.getConnectionProperty("username", null);
        String passWord = (String) super.getConnectionProperty("password", "");
        String realmName = (String) super.getConnectionProperty("realm", "");

        Object subject = super.getConnectionProperty("jaas.subject", null);

        // user/password/realm present
        if (userName != null) {
            securityFlags = securityFlags | BINPUtils.BF_AUTH_SIMPLE;
        }
        // subject present
        if (subject != null) {
            securityFlags = securityFlags | BINPUtils.BF_AUTH_JAAS_SUBJECT;
        }

        // JAAS tokens present
        Subject sb = (Subject) subject;
        List tokenList = null;
        // A jaas.subject value sets BF_AUTH_JAAS_SUBJECT and BF_AUTH_TOKENS together, so the
        // serialized subject is always followed by its token list; the property must hold a
        // javax.security.auth.Subject, or the cast above throws ClassCastException.
        if (sb != null) {
            tokenList = BINPJAASUtils.getSecurityTokensGivenSubject(sb);
            securityFlags = securityFlags | BINPUtils.BF_AUTH_TOKENS;
        }

        // Worked example: with username set and a subject present the word is BF_AUTH_SIMPLE |
        // BF_AUTH_JAAS_SUBJECT | BF_AUTH_TOKENS, and the three sections below follow in that
        // order.
        this.dos.writeInt(securityFlags);

        // Credentials present flag
        if ((securityFlags & BINPUtils.BF_AUTH_SIMPLE) != 0) {
            writeUTF8Constant(userName);
            writeUTF8Constant(passWord);
            writeUTF8Constant(realmName);
        }
        if ((securityFlags & BINPUtils.BF_AUTH_JAAS_SUBJECT) != 0) {
            BINPUtils.writeBINPSerialObjectData(this.dos, subject);
        }

        if ((securityFlags & BINPUtils.BF_AUTH_TOKENS) != 0) {
            // Each token is written as its type, its character count, then one byte per character,
            // since writeBytes keeps only the low byte of each char; a token abc writes the int 3
            // and then three bytes.
            int numberOfTokens = tokenList.size();
            this.dos.writeInt(numberOfTokens);
            Iterator iterator = tokenList.iterator();
            // Counting down from the size already written keeps the number of tokens written equal
            // to the count the receiver was told to expect.
            while (numberOfTokens-- > 0) {
                SecurityToken token = (SecurityToken) iterator.next();
                this.dos.writeInt(token.getTokenType());
                String tokenString = token.getToken();
                this.dos.writeInt(tokenString.length());
                this.dos.writeBytes(tokenString);
            }
        }

        /* now do message integrity stuff */
        if (includeSpecialRecord) {
            writeMessageBundle();
        }
    }

    /**
     * Dispatches one operation by commandCode, builds its request and reads the reply. Only the
     * PING, COBCALL and COBLOAD cases assign the returned value, so every other case returns null.
     * SETISINITIAL only stores a connection property and sends nothing, and an unknown code throws
     * CobolException before any bytes are written.
     */
    public Object execute(int commandCode, String callName, String progName, Class cl, Object parms, Object updatedParms) throws CobolException, Exception {

        int messageType = 0;

        // variables which may be needed
        Boolean beanIsInitial = null;

        // needed for reattempting any message send
        Object result = null;
        boolean socketFailure = false;
        Exception e = null;
        boolean retry_transmission = false;

        this.programName = progName;

        switch (commandCode) {
            case OPTYPE_PING:
                messageType = BINPUtils.BF_MESSAGE_HELLO;

                // PING passes true, so writeHeaders sends the bare header block at once with no
                // body.
                writeHeaders(messageType, true);

                result = this.readStatusMessage();

                // A HELLO reply without a return value becomes Integer 0, so a ping that gets any
                // successful status yields a non-null result.
                result = (result == null) ? new Integer(0) : result;

                break;
            case OPTYPE_COBCALL:

                messageType = BINPUtils.BF_MESSAGE_COBCALL;
                if (BINPCall.debug) {
                    System.out.println("DEBUG: messageType=OPTYPE_COBCALL");
                }
                // Headers and call body are only buffered here; the writeMessageBundle inside the
                // try below sends them, so a failure while sending and a failure while reading the
                // reply both reach the retry check.
                writeHeaders(messageType, false);
                if (BINPCall.debug) {
                    System.out.println("DEBUG: headers have just been written");
                }
                writeCobcall(progName, callName, (ParameterList) parms);

                if (BINPCall.debug) {
                    System.out.println("DEBUG: writeCobcall() has just been done");
                    System.out.flush();
                }

                // in OPTYPE_COBCALL, client may sent COBCALL/ CCALL or something else
                // which was not specified. Read reply in a try, then catch errors
                // and retry
                try {

                    // write map headers and then the reply
                    this.writeMessageBundle();

                    result = this.readStatusMessage();
                    socketFailure = false;
                } catch (java.io.EOFException eof_exception) {
                    // EOF and socket errors only record the failure; any other exception from
                    // sending or reading leaves execute at once without a resend.
                    socketFailure = true;
                    e = eof_exception;
                } catch (java.net.SocketException eof_exception) {
                    socketFailure = true;
                    e = eof_exception;
                }

                // if we had a socket failure, we reattempt the request again IF THIS IS ALLOWED
                if (socketFailure) {

                    if (BINPCall.socketExceptionDebug) {
                        System.out.println(e.getMessage());
                    }
                    if (BINPCall.debug) {
                        System.out.println(e.getMessage());
                    }

                    // The subclass decides whether a resend is allowed; when it is not, the first
                    // EOF or socket exception is rethrown unchanged.
                    retry_transmission = this.canRetryOnFailure();

                    if (BINPCall.debug) {
                        System.out.println("DEBUG: Retrying");
                    }

                    if (retry_transmission) {

                        if (BINPCall.debug) {
                            System.out.println("DEBUG: dos =" + this.dos);
                        }

                        try {
                            // The resend does not encode the call again: it replaces the buffer
                            // with the dupByteOutputStream contents and sends that. A
                            // SocketException on this second attempt is rethrown after optional
                            // logging and an EOF on it propagates as well, so there is at most one
                            // resend.
                            this.byteOutputStream.reset();
                            this.byteOutputStream.write(this.dupByteOutputStream.toByteArray());

                            this.writeMessageBundle();
                            result = this.readStatusMessage();
                        } catch (java.net.SocketException eof_exception) {
                            if (BINPCall.socketExceptionDebug) {
                                System.out.println("++++++ 2nd retry failed ----------");
                                System.out.println(eof_exception.getMessage());
                                System.out.println("++++++ 2nd retry failed ----------");
                            }
                            throw eof_exception;
                        }

                    } else {
                        throw e;
                    }
                }

                // read outputs from client
                if (parms != null) {
                    if (BINPCall.debug) {
                        System.out.println("DEBUG: about to read back the updated parameters");
                    }

                    // Updated arguments follow the status in the same reply, so they are read only
                    // after readStatusMessage and in argument order; a call with null parms reads
                    // nothing more.
                    this.readUpdatedParameters((ParameterList) parms, (ParameterList) updatedParms);
                    if (BINPCall.debug) {
                        System.out.println("DEBUG: updated parameters have been read!");
                    }
                }

                if (BINPCall.debug) {
                    if (result != null) {
                        System.out.println("DEBUG: cobcall finished with :" + result + " (" + result.getClass().getName() + ")");
                    } else {
                        System.out.println("DEBUG: cobcall finished (no return-code)");
                    }
                }

                break;

            case OPTYPE_COBLOAD:

                // Defaults to FALSE here, whereas writeCobcall throws when the property is
                // missing. The warning is printed on every COBLOAD, and an initial bean is then
                // refused with the localized Can_not_cobload_when text before anything is sent.
                beanIsInitial = (Boolean) this.getConnectionProperty("BeanInitialProperty", Boolean.FALSE);

                System.out.println("WARNING: CobLoad is not available in BINP!");
                if (beanIsInitial.booleanValue() == true) {
                    throw (new com.norberen.cobol.CobolException(res.getString("Can_not_cobload_when")));
                }

                messageType = BINPUtils.BF_MESSAGE_COBLOAD;

                // The COBLOAD body is the session ID followed by the program name, and its status
                // value becomes the result of execute.
                this.writeHeaders(messageType, false);
                //
                //  now pass the client ID
                //
                this.writeUTF8Constant(super.getSessionID());

                //
                // program name
                //
                this.writeUTF8Constant(progName);

                /* check message Digest stuff */
                this.writeMessageBundle();
                result = this.readStatusMessage();

                break;

            case OPTYPE_DISPOSE:

                messageType = BINPUtils.BF_MESSAGE_DISPOSE;

                // DISPOSE sends only the session ID after the headers; its status value is read
                // and dropped.
                this.writeHeaders(messageType, false);

                //
                //  now pass the client ID
                //
                this.writeUTF8Constant(super.getSessionID());

                /* check message Digest stuff */
                this.writeMessageBundle();

                this.readStatusMessage();

                break;

            case OPTYPE_SETISINITIAL:

                // The Boolean arrives in parms and becomes BeanInitialProperty, which
                // writeCobcall, getIsInitial and the COBLOAD check read later; a parms of any
                // other type fails the cast.
                if (parms == null) {
                    throw (new com.norberen.cobol.CobolException("INTERNAL: SetIsInitial should have one parameter"));
                }
                beanIsInitial = (Boolean) parms;
                this.setConnectionProperty("BeanInitialProperty", beanIsInitial);
                break;

            case OPTYPE_TRAN_LOCAL_START:
                this.transactional = true;
                messageType = BINPUtils.BF_MESSAGE_START;

                this.writeHeaders(messageType, false);
                // Local transaction messages write a block count of 0 and no info block, whereas
                // each XA case writes a count of 1 followed by writeTransactionInfoBlock.
                this.dos.writeInt(0);// no. transId blocks
                this.writeMessageBundle();

                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_LOCAL_ROLLBACK:

                // Local rollback and commit use the same message types as their XA counterparts;
                // within this request they differ only by the count of 0 and the missing info
                // block, plus the one-phase flag that XA commit adds.
                messageType = BINPUtils.BF_MESSAGE_ROLLBACK;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(0);// no. transId blocks
                this.writeMessageBundle();

                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_LOCAL_COMMIT:
                messageType = BINPUtils.BF_MESSAGE_COMMIT;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(0);// no. transId blocks
                this.writeMessageBundle();

                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_PREPARE:

                messageType = BINPUtils.BF_MESSAGE_PREPARE;

                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();
                this.writeMessageBundle();
                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_COMMIT:

                messageType = BINPUtils.BF_MESSAGE_COMMIT;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();

                // Without xa_commit_onephase the default TRUE is sent, so every XA commit is
                // flagged one-phase unless the property says otherwise.
                Boolean onePhaseB = (Boolean) super.getConnectionProperty("xa_commit_onephase", Boolean.TRUE);

                this.dos.writeBoolean(onePhaseB.booleanValue());
                this.writeMessageBundle();
                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_ROLLBACK:

                messageType = BINPUtils.BF_MESSAGE_ROLLBACK;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();
                this.writeMessageBundle();
                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_END:

                messageType = BINPUtils.BF_MESSAGE_END;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();

                // The end flags are written only when xa_endflags is set, so the END body carries
                // that extra int only in that case.
                Integer endFlags = (Integer) super.getConnectionProperty("xa_endflags", null);
                if (endFlags != null) {
                    this.dos.writeInt(endFlags.intValue());
                }
                this.writeMessageBundle();
                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_FORGET:

                messageType = BINPUtils.BF_MESSAGE_FORGET;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();
                this.writeMessageBundle();

                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_RECOVER:

                messageType = BINPUtils.BF_MESSAGE_RECOVER;
                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();

                // Defaults to XAResource.TMNOFLAGS when xa_recoverflags is absent, so the recover
                // body always ends with one flags int.
                Integer recoverFlags = (Integer) super.getConnectionProperty("xa_recoverflags", new Integer(XAResource.TMNOFLAGS));

                this.dos.writeInt(recoverFlags.intValue());
                this.writeMessageBundle();
                this.readStatusMessage();
                break;

            case OPTYPE_TRAN_XA_START:

                this.transactional = true;

                messageType = BINPUtils.BF_MESSAGE_START;

                this.writeHeaders(messageType, false);
                this.dos.writeInt(1);// no. transId blocks
                this.writeTransactionInfoBlock();

                // XA start repeats the COBCALL send, catch and resend sequence with its own
                // locals, but it reads no updated parameters and discards the status value.
                boolean socketF = false;
                Exception e2 = null;
                boolean retryTransmission = false;

                // Read reply in a try, then catch errors and retry
                try {

                    // write map headers and then the reply
                    this.writeMessageBundle();

                    this.readStatusMessage();
                    socketF = false;
                } catch (java.io.EOFException eof_exception) {
                    socketF = true;
                    e2 = eof_exception;
                } catch (java.net.SocketException eof_exception) {
                    socketF = true;
                    e2 = eof_exception;
                }

                // if we had a socket failure, we reattempt the request again IF THIS IS ALLOWED
                if (socketF) {

                    if (BINPCall.socketExceptionDebug) {
                        System.out.println(e2.getMessage());
                    }
                    if (BINPCall.debug) {
                        System.out.println(e2.getMessage());
                    }

                    retryTransmission = this.canRetryOnFailure();

                    if (BINPCall.debug) {
                        System.out.println("DEBUG: Retrying");
                    }

                    if (retryTransmission) {

                        if (BINPCall.debug) {
                            System.out.println("DEBUG: dos =" + this.dos);
                        }

                        try {
                            this.byteOutputStream.reset();
                            this.byteOutputStream.write(this.dupByteOutputStream.toByteArray());

                            this.writeMessageBundle();
                            this.readStatusMessage();
                        } catch (java.net.SocketException eof_exception) {
                            if (BINPCall.socketExceptionDebug) {
                                System.out.println("++++++ 2nd retry failed ----------");
                                System.out.println(eof_exception.getMessage());
                                System.out.println("++++++ 2nd retry failed ----------");
                            }
                            throw eof_exception;
                        }

                    } else {
                        throw e2;
                    }
                }

                break;
            default:
                // Reached for any command code without a case; nothing has been buffered at this
                // point, since writeHeaders has not run.
                throw (new com.norberen.cobol.CobolException("WARNING: BINPCall does not implement -> execute -> " + commandCode));

        }

        return (result);
    }

    /**
     * Appends the COBCALL body after the headers in a fixed order: an empty call-program name, the
     * program name, the session ID (empty for an initial bean), an optional call-convention name,
     * state attributes, the transaction info block, tranflags, isoflags, then the argument count
     * and arguments. Throws IOException when BeanInitialProperty has never been stored, so
     * OPTYPE_SETISINITIAL must precede the first COBCALL.
     */
    private void writeCobcall(String progName, String callName, ParameterList p) throws IOException {

        Boolean beanIsInitial = (Boolean) this.getConnectionProperty("BeanInitialProperty");
        if (beanIsInitial == null) {
            throw (new IOException("BeanInitialProperty not set"));
        }
        boolean is_bean_initial = beanIsInitial.booleanValue();

        Object[] parameters = null;
        int[] paramDescription = null;

        // set the paramters (if no parameter then this is null!)
        if (p != null) {
            // Descriptions and arguments are parallel arrays indexed by position; when
            // getUsageDescrption returns null every argument is sent as BY_REFERENCE and the full
            // count is written.
            paramDescription = p.getUsageDescrption();
            parameters = p.getArguments();
        }

        // write out Call program name
        writeUTF8Constant("");

        //
        // program name
        //
        writeUTF8Constant(progName);

        //
        //  now pass the client ID
        //
        if (is_bean_initial == false) {
            writeUTF8Constant(super.getSessionID());
        } else {
            writeUTF8Constant("");
        }

        /* write out name of call to use */
        String nameOfCallToMake = (String) super.getConnectionProperty("callprop4" + progName, "cobcall");
        // The property name is built per program, so program PAYROLL is configured through
        // callprop4PAYROLL. The default cobcall sends flag 1 and COBCALL; an unrecognized value
        // sends flag 0 and no name.
        if (nameOfCallToMake.equalsIgnoreCase("cobcall")) {
            this.dos.writeInt(1);
            writeUTF8Constant("COBCALL");
        } else if (nameOfCallToMake.equalsIgnoreCase("ccall")) {
            this.dos.writeInt(1);
            writeUTF8Constant("CCALL");
        } else if (nameOfCallToMake.equalsIgnoreCase("cobrcall")) {
            this.dos.writeInt(1);
            writeUTF8Constant("COBRCALL");
        } else {
            this.dos.writeInt(0);
        }

        /* now write the COBOL STATE ATTRIBUTES */
        Integer state_attr = (Integer) super.getConnectionProperty("cobolstateattributes", null);
        int state_attr_val = 0;

        // An explicit cobolstateattributes value is sent as given and overrides the initial or
        // continuing default chosen below.
        if (state_attr == null) {
            // 2 = initial state, 1 = continuing state
            if (is_bean_initial == true) {
                state_attr_val = 2;
            } else {
                state_attr_val = 1;
            }
        } else {
            state_attr_val = state_attr.intValue();
        }
        this.dos.writeInt(state_attr_val);

        /* write out XID & XAR info */
        this.writeTransactionInfoBlock();

        /* write out tranflags & isoflags information */
        Integer tranflag = (Integer) super.getConnectionProperty("tranflags", new Integer(0));
        Integer isoflag = (Integer) super.getConnectionProperty("isoflags", new Integer(0));

        // Both default to 0 when their properties are absent, so these two ints are always present
        // in the body.
        this.dos.writeInt(tranflag.intValue());
        this.dos.writeInt(isoflag.intValue());

        // no parameters - done!
        if (parameters == null) {
            this.dos.writeInt(0);
            return;
        } else {
            //
            // write out number of parameters (returned-only ones are not sent)
            //
            int writeNum = parameters.length;
            int b;
            // Worked example: descriptions BY_REFERENCE, OUTPUT_ONLY, BY_REFERENCE give a count of
            // 2, and the loop below writes only arguments 0 and 2; the skip rule here and in that
            // loop must stay identical or the count no longer matches the arguments written.
            for (b = 0; b < parameters.length; b++) {
                if ((paramDescription != null)) {
                    if (paramDescription[b] == BINPUtils.OUTPUT_ONLY) {
                        writeNum--;
                    }
                }
            }
            this.dos.writeInt(writeNum);

            //
            // now write out all the parameters
            //
            for (b = 0; b < parameters.length; b++) {
                if (paramDescription != null) {
                    if (paramDescription[b] != BINPUtils.OUTPUT_ONLY) {
                        // yes - write out this parameter
                        this.writeParameter(parameters[b], paramDescription[b]);
                    }
                } else {
                    // default behaviour
                    this.writeParameter(parameters[b], BINPUtils.BY_REFERENCE);
                }
            }
        }
    }

    /*
     *writes out GDLF
     */
    private void writeTransactionInfoBlock() throws IOException {

        // Writes a count followed by up to three blocks, a raw XID, a serialized XAResource and a
        // serialized XID, taken from the xid and xar connection properties. The count is computed
        // from the same conditions that gate each block, so the two must change together. A
        // serializable Xid contributes two blocks, raw and serialized; with neither property set
        // only a count of 0 is written.
        int no_blocks = 0;

        /* XID info */
        Object xid = super.getConnectionProperty("xid", null);

        /* XAR info */
        Object XAR = super.getConnectionProperty("xar", null);

        byte[] xid_bytes = null;
        // The raw XID is format ID, global ID length, branch length, then both ID byte arrays; for
        // example an 8-byte global ID and a 4-byte branch make 4+4+4+8+4 = 24 bytes.
        if ((xid != null) && (xid instanceof Xid)) {
            ByteArrayOutputStream baos_xid = new ByteArrayOutputStream();
            DataOutputStream dos_xid = new DataOutputStream(baos_xid);
            Xid actualxid = (Xid) xid;
            dos_xid.writeInt(actualxid.getFormatId());
            byte[] GtrId = actualxid.getGlobalTransactionId();
            dos_xid.writeInt(GtrId.length);
            byte[] BrId = actualxid.getBranchQualifier();
            dos_xid.writeInt(BrId.length);
            dos_xid.write(GtrId);
            dos_xid.write(BrId);
            dos_xid.flush();
            xid_bytes = baos_xid.toByteArray();
            no_blocks = no_blocks + 1;
        }
        // An XAResource is counted only when it is also Serializable, since only then is a block
        // written for it below.
        if ((XAR == null) || !(XAR instanceof XAResource)) {

        } else {
            // check we are serializable
            boolean xarSer = XAR instanceof java.io.Serializable;

            if (xarSer) {
                no_blocks++;
            }
        }
        if ((xid == null) || !(xid instanceof Xid)) {

        } else {
            // check we are serializable
            boolean xidSer = xid instanceof java.io.Serializable;

            if (xidSer) {
                no_blocks++;
            }
        }

        this.dos.writeInt(no_blocks);

        // if it exists, write XID
        if (xid_bytes != null) {
            this.dos.writeInt(BINPUtils.BF_MESSAGE_TRAN_INFO_XID);
            // The raw XID length goes out as a single byte, after the block type int and ahead of
            // the bytes themselves.
            this.dos.writeByte((byte) xid_bytes.length);
            this.dos.write(xid_bytes);

        }

        /* send XAR info (as serialized object) down */
        if ((XAR == null) || !(XAR instanceof javax.transaction.xa.XAResource)) {

        } else {
            // check we are serializable
            javax.transaction.xa.XAResource actualxar = (javax.transaction.xa.XAResource) XAR;

            boolean xarSer = actualxar instanceof java.io.Serializable;

            if (xarSer) {
                // YES - write out the object
                this.dos.writeInt(BINPUtils.BF_MESSAGE_TRAN_INFO_JAVA_XARES);
                // Serialized through the same BINPUtils helper that writeHeaders uses for the JAAS
                // subject.
                BINPUtils.writeBINPSerialObjectData(this.dos, XAR);
            }

        }

        /* send XID info (as serialized object) down */
        if ((xid == null) || !(xid instanceof Xid)) {

        } else {
            // check we are serializable
            boolean xidSer = xid instanceof java.io.Serializable;

            if (xidSer) {
                // YES - write out the object
                this.dos.writeInt(BINPUtils.BF_MESSAGE_TRAN_INFO_JAVA_XID);
                BINPUtils.writeBINPSerialObjectData(this.dos, xid);
            }

        }

    }

    /*
     *utility method that writes a parameter
     */
    private void writeParameter(Object param, int paramDesc) throws IOException {
        // Delegates to the shared encoder with this connection's request stream, so arguments land
        // in the same buffer after the headers and call fields.
        BINPUtils.writeParameter(this.dos, param, paramDesc, true);

    }

    /*
     *utility method that reads a parameter
     */
    private Object readParameterGivenType(int typeValue) throws IOException {

        // Decodes a value whose wire type the caller has already read and returns it boxed;
        // strings come back as StringBuffer, opaque data as Pointer, and arrays as primitive
        // arrays. Any type without a case here, such as BF_TYPE_STRUCTURE, ends in IOException.
        switch (typeValue) {
            case BINPUtils.BF_TYPE_SHORT: // short
                return (new java.lang.Short(this.dis.readShort()));
            case BINPUtils.BF_TYPE_INT: // int
                return (new java.lang.Integer(this.dis.readInt()));
            case BINPUtils.BF_TYPE_LONG: // long
                return (new java.lang.Long(this.dis.readLong()));
            case BINPUtils.BF_TYPE_IEEE_DOUBLE: // double
                return (new java.lang.Double(this.dis.readDouble()));
            case BINPUtils.BF_TYPE_IEEE_FLOAT: // float
                return (new java.lang.Float(this.dis.readFloat()));
            case BINPUtils.BF_TYPE_BYTE: // byte
                return (new java.lang.Byte(this.dis.readByte()));
            case BINPUtils.BF_TYPE_BOOLEAN: // boolean
                return (new java.lang.Boolean(this.dis.readBoolean()));
            case BINPUtils.BF_TYPE_UNICHAR: // char
                return (new java.lang.Character(this.dis.readChar()));
            case BINPUtils.BF_TYPE_UTF8: // string
                return (this.readUTF8());
            case BINPUtils.BF_TYPE_OPAQUE_DATA: // pointer
                // Opaque data is a long byte count followed by that many bytes, read one at a
                // time; the count is narrowed to int to size the array.
                long dataLeng = this.dis.readLong();
                // read the string byte[] from Server
                byte[] data = new byte[(int) dataLeng];
                for (int i = 0; i < dataLeng; i++) {
                    data[i] = this.dis.readByte();
                }

                return (new Pointer(data));

            case BINPUtils.BF_TYPE_JAVA_SERIALIZED_OBJECT: // serialized object
                return (BINPUtils.readBINPSerialObject(this.dis, null));
            case BINPUtils.BF_TYPE_ARRAY: // array
                // ok - we have an array of objects
                int length = this.dis.readInt();
                // Each array element carries its own type tag and is decoded recursively, so
                // nested arrays come back as nested values in the list.
                ParameterList pl = new ParameterList();
                for (int c = 0; c < length; c++) {
                    /* get Basic layer type to know what to read */
                    int blf_type = this.dis.readInt();
                    pl.add(this.readParameterGivenType(blf_type));
                }

                Object[] vals = pl.getArguments();
                // The primitive array type is chosen from the first element only; for example
                // three BF_TYPE_INT elements become an int[3], while string elements are rejected
                // with IOException.
                switch (BINPUtils.getBINPObjectType(vals[0])) {
                    case BINPUtils.BF_TYPE_SHORT:
                        return (BINPUtils.convertObjectArray2ShortArray(vals));
                    case BINPUtils.BF_TYPE_INT:
                        return (BINPUtils.convertObjectArray2IntArray(vals));
                    case BINPUtils.BF_TYPE_LONG:
                        return (BINPUtils.convertObjectArray2LongArray(vals));
                    case BINPUtils.BF_TYPE_IEEE_DOUBLE:
                        return (BINPUtils.convertObjectArray2DoubleArray(vals));
                    case BINPUtils.BF_TYPE_IEEE_FLOAT:
                        return (BINPUtils.convertObjectArray2FloatArray(vals));
                    case BINPUtils.BF_TYPE_BYTE:
                        return (BINPUtils.convertObjectArray2ByteArray(vals));
                    case BINPUtils.BF_TYPE_BOOLEAN:
                        return (BINPUtils.convertObjectArray2BooleanArray(vals));
                    case BINPUtils.BF_TYPE_UNICHAR:
                        return (BINPUtils.convertObjectArray2CharArray(vals));
                    default:
                        throw (new IOException("Can not create primitive array for " + vals[0].getClass().getName()));
                }

        }
        // Reached for any type tag without a case; the tag is shown in hexadecimal, so tag 26 is
        // reported as 1a.
        throw (new IOException(res.getString("Unknown_type_0x") + Integer.toHexString(typeValue)));

    }

    /*
     *utility method that reads a parameter
     */
    private void readUpdatedParameter(ParameterList pl, Object currParam) throws IOException {
        // Top-level entry: level true means a custom record argument is rebuilt as a new instance
        // rather than updated in place.
        readUpdatedParameter(pl, currParam, true);
    }

    /*
     * utility method that reads a parameter
     */
    private void readUpdatedParameter(ParameterList pl, Object currParam, boolean level) throws IOException {

        // The reply carries no type tag for updated values; the shape to read comes from the
        // caller's original argument currParam, so the client object and the server layout must
        // agree field by field. Each decoded value is appended to pl.
        switch (BINPUtils.getBINPObjectType(currParam)) {
            case BINPUtils.BF_TYPE_SHORT: // short
                pl.add(this.dis.readShort());
                break;
            case BINPUtils.BF_TYPE_INT: // int
                pl.add(this.dis.readInt());
                break;

            case BINPUtils.BF_TYPE_LONG: // long
                pl.add(new Long(this.dis.readLong()));
                break;

            case BINPUtils.BF_TYPE_IEEE_DOUBLE: // double
                pl.add(this.dis.readDouble());
                break;

            case BINPUtils.BF_TYPE_IEEE_FLOAT: // float
                pl.add(this.dis.readFloat());
                break;

            case BINPUtils.BF_TYPE_BYTE: // byte
                pl.add(this.dis.readByte());
                break;

            case BINPUtils.BF_TYPE_BOOLEAN: // boolean
                pl.add(this.dis.readBoolean());
                break;

            case BINPUtils.BF_TYPE_UNICHAR: // char
                pl.add(this.dis.readChar());
                break;

            case BINPUtils.BF_TYPE_UTF8: // string
                pl.add(this.readUTF8());
                break;

            case BINPUtils.BF_TYPE_DECIMAL_NUMBER: // BigDecimal
                // Decimal and big integer values arrive as a character count and that many bytes
                // of digit text, decoded with the platform default charset; for example count 4
                // with the text 12.5 gives BigDecimal 12.5.
                int nooChars = this.dis.readInt();
                byte[] bytes = new byte[nooChars];
                this.dis.readFully(bytes, 0, nooChars);
                pl.add(new java.math.BigDecimal(new String(bytes)));
                break;

            case BINPUtils.BF_TYPE_BIG_NUMBER: // BigInteger
                nooChars = this.dis.readInt();
                bytes = new byte[nooChars];
                this.dis.readFully(bytes, 0, nooChars);
                pl.add(new java.math.BigInteger(new String(bytes)));
                break;

            case BINPUtils.BF_TYPE_UTF8_CONSTANT: // US-ASCII string
                pl.add(BINPUtils.readUTF8Constant(this.dis));
                break;

            case BINPUtils.BF_TYPE_OPAQUE_DATA: // pointer / opaque data
                // Opaque data is read in full first; a DataType target of the argument's type is
                // then obtained by clone, else a no-argument constructor, else a byte[]
                // constructor, and reflection failures in each attempt are swallowed so the next
                // one is tried.
                long dataLeng = this.dis.readLong();

                // read the string byte[] from Server
                byte[] data = new byte[(int) dataLeng];
                for (int i = 0; i < dataLeng; i++) {
                    data[i] = this.dis.readByte();
                }

                // first create a temp object  of the same type as the currObject
                DataType out = null;

                // try and call clone method
                if (currParam instanceof Cloneable) {
                    Method m = null;
                    try {
                        // get the method and invoke it
                        m = currParam.getClass().getMethod("clone", BINPUtils.CLASS_NULL);
                        out = (DataType) m.invoke(currParam, BINPUtils.OBJECT_NULL);
                    } catch (Exception e) {
                    }
                }

                // we could not clone - check for default constructor
                if (out == null) {
                    // does the default constructor exist
                    Constructor cc = null;
                    Class[] none = {};
                    try {
                        cc = currParam.getClass().getConstructor(none);
                        out = (DataType) cc.newInstance(BINPUtils.OBJECT_NULL);
                    } catch (Exception e) {
                        /* not the way to go! */
                    }
                }
                // we could not clone - use the byte[] constructor (bad idea largely!)
                if (out == null) {
                    // When the byte[] constructor succeeds the new object is added as built and
                    // the case ends, so the copy into getBytes below is skipped for it.
                    Class[] bytes_c = {data.getClass() };
                    try {
                        Constructor cc = currParam.getClass().getConstructor(bytes_c);
                        out = (DataType) cc.newInstance(new Object[]{data});
                        pl.add(out);
                        break;
                    } catch (Exception e) {
                        /* not the way to go! */
                    }
                }

                // check if we still do not have a DataType object for byteField
                if ((out == null) && (currParam == Pointer.class)) {
                    // This branch matches only when currParam is the Pointer Class object itself,
                    // not a Pointer instance, and then wraps the received bytes directly.
                    pl.add(new Pointer(data));
                    break;
                }

                // if DataType was not found (i.e. is null) then barf out!
                if (out == null) {
                    throw (new IOException("Could find a default constructor/cloneable interface for DataType (opaque data) object"));
                }

                // finally - just try
                try {

                    // now copy the bytes into the object
                    byte[] outBytes = out.getBytes();
                    // The copy is clipped to the shorter length: 10 received bytes into an 8-byte
                    // buffer copy 8, while 6 bytes into 8 leave the last 2 as the clone or
                    // constructor left them.
                    if (data.length <= outBytes.length) {
                        System.arraycopy(data, 0, outBytes, 0, data.length);
                    } else {
                        System.arraycopy(data, 0, outBytes, 0, outBytes.length);
                    }
                    // synchronizeData runs after the raw copy, so the object can refresh any state
                    // derived from its bytes before it is added.
                    out.synchronizeData();

                    // now add this DataType element to the paramerter list
                    pl.add(out);

                } catch (java.lang.ClassNotFoundException cnfe) {
                    cnfe.printStackTrace(System.out);
                    throw (new IOException("Could not copy the opaque data into " + out.getClass().getName(), cnfe));
                } catch (java.lang.IllegalAccessError iae) {
                    iae.printStackTrace(System.out);
                    throw (new IOException("Could not copy the opaque data into " + out.getClass().getName(), iae));
                } catch (java.lang.InstantiationException ie) {
                    ie.printStackTrace(System.out);
                    throw (new IOException("Could not copy the opaque data into " + out.getClass().getName(), ie));
                } catch (Exception e) {
                    if (BINPCall.debug) {
                        e.printStackTrace(System.out);
                    }
                    throw (new IOException("Could not copy the opaque data into " + out.getClass().getName(), e));
                }

                break;

            case BINPUtils.BF_TYPE_JAVA_SERIALIZED_OBJECT: // serialized object
                // The argument's class is handed to the serial reader here, whereas
                // readParameterGivenType passes null.
                pl.add(BINPUtils.readBINPSerialObject(this.dis, currParam.getClass()));
                break;

            case BINPUtils.BF_TYPE_STRUCTURE: // custom record
                // A structure is an element count followed by each field decoded against the
                // matching element of getParameters(); the count must equal the client record's
                // field count, or IOException reports both sizes.
                int noOfElements = this.dis.readInt();
                Object record = null;
                if (BINPCall.debug) {
                    System.out.println("DEBUG: structure level = " + level);
                }
                Object[] userElements = null;
                // currParam may be a record Class, in which case a new instance supplies the field
                // templates, or a CustomRecord instance whose own parameters are used.
                if (currParam instanceof Class) {

                    try {
                        record = ((Class) currParam).newInstance();
                        userElements = ((CustomRecord) record).getParameters();
                    } catch (InstantiationException ie_sub_e) {
                        throw (new java.io.IOException("failed to create custom record (InstantiationException: " + ie_sub_e.getMessage() + ")"));
                    } catch (IllegalAccessException iae_upe) {
                        throw (new java.io.IOException("failed to create custom record (IllegalAccessException: " + iae_upe.getMessage() + ")"));
                    }
                } else {
                    userElements = ((CustomRecord) currParam).getParameters();
                }

                ParameterList pl_cr = new ParameterList();
                if (noOfElements != userElements.length) {
                    throw (new java.io.IOException("Size from server does not match client array size (" + noOfElements + " != " + userElements.length + ")"));
                }

                for (int rec_i = 0; rec_i < noOfElements; rec_i++) {

                    this.readUpdatedParameter(pl_cr, userElements[ rec_i], false);

                }
                try {
                    // At top level a fresh record is filled: the one built from the Class, or a
                    // new instance of currParam's class; failures there are logged only under
                    // debug, so a null record can still be added. At nested levels the caller's
                    // record is updated in place.
                    if (level == true) {
                        try {
                            if (record == null) {
                                record = currParam.getClass().newInstance();
                            }
                            ((CustomRecord) record).setParameters(pl_cr.getArguments());
                        } catch (Exception e) {

                            if (BINPCall.debug) {
                                System.out.println("DEBUG: setParameters(xx) failed : " + e.getMessage());
                                e.printStackTrace(System.out);
                            }
                        }

                    } else {
                        // use first level Custom Record
                        record = currParam;
                        ((CustomRecord) record).setParameters(pl_cr.getArguments());

                    }
                    pl.add(record);

                } catch (Exception setparms_e) {
                    // If setParameters throws on the nested path, nothing is added for this
                    // element and the exception is printed only when debug is on.
                    if (BINPCall.debug) {
                        System.out.println("DEBUG: " + setparms_e.getClass().getName() + " on custom record : " + setparms_e.getMessage());
                        setparms_e.printStackTrace(System.out);
                    }
                }

                break;

            case BINPUtils.BF_TYPE_ARRAY: // array
                // ok - we have an array of objects
                int length = this.dis.readInt();
                // An array is a length followed by its elements, each decoded against either the
                // mapped element class or the caller's own element object.
                ParameterList pl_arr = new ParameterList();

                // elements in the array
                Class clazz = null;
                CustomRecord[] custom = null;
                DataType[] myDataType = null;
                if (currParam instanceof CustomRecord[]) {
                    custom = (CustomRecord[]) currParam;

                    // if it is custom record try and setup an array
                    if (custom[0] == null) {

                        // When a CustomRecord[] argument arrives with an empty first slot, each of
                        // the first length slots is filled with a new instance of the component
                        // type so the element loop has templates; instantiation errors are
                        // ignored.
                        for (int s = 0; s < length; s++) {
                            try {
                                custom[s] = (CustomRecord) currParam.getClass().getComponentType().newInstance();
                            } catch (IllegalAccessException e) {
                            } catch (InstantiationException e) {
                            }
                        }
                    }
                }
                if (currParam instanceof DataType[]) {
                    myDataType = (DataType[]) currParam;
                }

                if (BINPCall.debug) {
                    System.out.println("DEBUG: size of array : " + length);
                }

                // inflate all the elements of the array
                for (int c = 0; c < length; c++) {

                    /* special case for array i.e. Object[] */
                    clazz = BINPCall.array2class.get(currParam.getClass().getName());

                    /* get the class from our little mappings table */
                    if (clazz == null) {
                        // The name lookup covers primitive, String, BigDecimal and BigInteger
                        // arrays; the fallback uses currParam itself as key, which can match only
                        // when currParam is one of the registered Class objects.
                        clazz = BINPCall.array2class.get(currParam);
                    }

                    // barf on unknown class in hashmap
                    if (clazz == null) {

                        // check for the cases where we are array of some sort of object that is further
                        // specialized
                        if (!((currParam instanceof CustomRecord[]) || (currParam instanceof DataType[]))) {
                            // Arrays of CustomRecord or DataType are not in the table and continue
                            // with clazz null to be read element by element; any other unmapped
                            // array type throws.
                            throw (new IOException("Unknown class in hashmap -> " + currParam.getClass().getName()));
                        }
                    } else {

                        // read in the elements
                        if (BINPCall.debug) {
                            System.out.println("DEBUG: reading element " + c + " type " + clazz.getName());
                        } // read the element(s) from the class

                        // For mapped types the element class itself, not an element value, is
                        // passed as the template, so every element is decoded by type alone.
                        this.readUpdatedParameter(pl_arr, clazz, level);
                    }

                    if (clazz == null) {
                        if (BINPCall.debug) {
                            System.out.println("DEBUG: reading element " + c + " type " + ((Object[]) currParam)[ c].getClass().getName());
                        }
                        if (myDataType != null) {
                            // When an argument is both a DataType[] and a CustomRecord[], the
                            // DataType elements are used as templates.
                            readUpdatedParameter(pl_arr, myDataType[ c], level);
                        } else {
                            readUpdatedParameter(pl_arr, custom[ c], level);
                        }
                    }

                }

                Object[] vals = pl_arr.getArguments();
                // An empty array yields a zero-length array of the argument's component type,
                // since there is no first value to choose a type from.
                if (vals.length == 0) {
                    pl.add(Array.newInstance(currParam.getClass().getComponentType(), 0));
                    break;
                }
                // As in readParameterGivenType, the output array type follows the first decoded
                // value; for example five decoded Long values become a long[5].
                switch (BINPUtils.getBINPObjectType(vals[0])) {
                    case BINPUtils.BF_TYPE_SHORT:
                        pl.add(BINPUtils.convertObjectArray2ShortArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_INT:
                        pl.add(BINPUtils.convertObjectArray2IntArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_LONG:
                        pl.add(BINPUtils.convertObjectArray2LongArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_UNICHAR:
                        pl.add(BINPUtils.convertObjectArray2CharArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_IEEE_DOUBLE:
                        pl.add(BINPUtils.convertObjectArray2DoubleArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_IEEE_FLOAT:
                        pl.add(BINPUtils.convertObjectArray2FloatArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_BYTE:
                        pl.add(BINPUtils.convertObjectArray2ByteArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_BOOLEAN:
                        pl.add(BINPUtils.convertObjectArray2BooleanArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_OPAQUE_DATA:
                        pl.add(BINPUtils.convertObjectArray2PointerArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_UTF8_CONSTANT:
                        pl.add(BINPUtils.convertObjectArray2StringArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_BIG_NUMBER:
                        pl.add(BINPUtils.convertObjectArray2BigIntegerArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_DECIMAL_NUMBER:
                        pl.add(BINPUtils.convertObjectArray2BigDecimalArray(vals));
                        break;
                    case BINPUtils.BF_TYPE_STRUCTURE:
                        // need to create an array of "vals"
                        // then cast to currParam (in case user wrote a
                        //  subclass of CustomRecord)
                        CustomRecord[] records = (CustomRecord[]) Array.newInstance(custom.getClass().getComponentType(), length);
                        for (int i = 0; i < length; i++) {
                            Array.set(records, i, Array.get(vals, i));
                        }
                        pl.add(records);
                        break;

                    default:
                        throw (new IOException("Can creative primitive array for " + vals[0].getClass().getName()));
                }

                break;
            default:
                throw (new IOException("Unknown type ->" + BINPUtils.getBINPObjectType(currParam) + " (" + currParam.getClass().getName() + ")"));
        }

    }

    /**
     * Reads the updated arguments in order, keeping one entry per argument in updatedParam so
     * positions line up with the input: arguments that are neither BY_REFERENCE nor OUTPUT_ONLY
     * get a null placeholder, the rest are decoded from the reply. A null updatedParam is replaced
     * by a local list, so the reply is still consumed in step but the decoded values do not reach
     * the caller.
     */
    private void readUpdatedParameters(ParameterList p, ParameterList updatedParam) throws IOException {

        int[] paramDescription = p.getUsageDescrption();
        Object[] parameters = p.getArguments();
        if (updatedParam == null) {
            updatedParam = new ParameterList();
        }

        for (int b = 0; b < parameters.length; b++) {
            // only parameters passed by reference or output only are sent back by the server
            if ((paramDescription != null) && (paramDescription[b] != BINPUtils.BY_REFERENCE) && (paramDescription[b] != BINPUtils.OUTPUT_ONLY)) {
                // Worked example: descriptions OUTPUT_ONLY, any other value, BY_REFERENCE give
                // entries decoded, null, decoded, and only two values are read from the reply.
                if (updatedParam != null) {
                    updatedParam.add(null);
                }
            } else {
                if (BINPCall.debug) {
                    System.out.println("DEBUG: reading updated parameter number : " + b + " (expected a OK)");
                }
                // The input argument is the decoding template, so for OUTPUT_ONLY arguments the
                // caller must still pass an object of the expected type.
                this.readUpdatedParameter(updatedParam, parameters[b]);
                if (BINPCall.debug) {
                    System.out.println("DEBUG: OK - Parameter read parameter " + b);
                }
            }

        }
    }

    /*
     *  utility method that reads a UTF8 string from server
     */
    private StringBuffer readUTF8() throws IOException {
        // Returns the string as a StringBuffer, which is also what readParameterGivenType hands
        // back for UTF8 return values.
        return (BINPUtils.readUTF8data(this.dis));
    }

    /*
     *  utility method that writes a UTF8 string to DataOutputStream
     */
    private void writeUTF8Constant(String sendString) throws IOException {
        // Used for every fixed string field in requests, including the empty call-program name and
        // empty session IDs.
        BINPUtils.writeUTF8Constant(this.dos, sendString);
    }

    /*
     * Process return status from server
     */
    protected Object readStatusMessage() throws Exception {
        // Passing false makes an empty reply an error rather than a null result.
        return (this.readStatusMessage(false));
    }

    /*
     * Process return status from server
     */
    protected Object readStatusMessage(boolean isRetOpEIOExceptionAllowed) throws Exception {

        // Reads the reply bundle, then its status short: an error status always ends in a thrown
        // exception, BF_STATUS_OK returns the typed value that follows, and
        // BF_STATUS_OK_NO_RETURN_CODE or any other status returns null. With
        // isRetOpEIOExceptionAllowed true an empty reply also returns null instead of throwing.
        Object out = null;

        // The returned stream is ignored; the reply is read from the dis field, so
        // readMessageBundle implementations must leave it there.
        readMessageBundle();

        // can throw IOException
        if (this.dis == null) {
            throw (new BINPServerException("Server did not return any data or header"));
        }
        // available() of 0 is taken as an empty reply, checked before any read so that case never
        // surfaces as an EOFException.
        if (this.dis.available() == 0) {
            if (isRetOpEIOExceptionAllowed) {
                return null;
            } else {
                throw (new BINPServerException("Server did not return any data (2)"));
            }
        }
        int first = this.dis.readShort();

        // failure message
        if (first == BINPUtils.BF_STATUS_ERROR) {
            // An error carries a type short, a code int, then three strings: message, error class
            // name and extra debug information.
            short errType = this.dis.readShort();
            int errCode = this.dis.readInt();

            if (BINPCall.debug) {
                System.out.println("ErrorTyue = " + errType);
                System.out.println("ErrorCode = " + errCode);
            }

            String str = "";
            String className = null;
            String extraInformation = null;
            String exceptionClassName = null;
            String fullError = "";

            try {
                str = BINPUtils.readUTF8Constant(this.dis);
                className = BINPUtils.readUTF8Constant(this.dis);
                extraInformation = BINPUtils.readUTF8Constant(this.dis);

                if (BINPCall.debug) {
                    System.out.println("Message   = " + str);
                    System.out.println("ClassName = " + className);
                    System.out.println("extraInfo = " + extraInformation);
                }
                // The class name prefix picks the exception type, and later checks overwrite
                // earlier ones: ERRAPPRETCODE first matches ERRAPP and ends as
                // BINPApplicationGeneratedException, while a name with no known prefix keeps
                // CobolException.
                exceptionClassName = "com.norberen.cobol.CobolException";
                if (className.startsWith("ERRSERVER")) {
                    exceptionClassName = "com.norberen.cobol.connector.transport.BINPServerException";
                }
                if (className.startsWith("ERRAPP")) {
                    exceptionClassName = "com.norberen.cobol.connector.transport.BINPApplicationException";
                }
                if (className.startsWith("ERRAPPRETCODE")) {
                    exceptionClassName = "com.norberen.cobol.connector.transport.BINPApplicationGeneratedException";
                }
                if (className.startsWith("ERRCLI")) {
                    exceptionClassName = "com.norberen.cobol.connector.transport.BINPClientException";
                }
                if (className.startsWith("ERCLI")) {
                    exceptionClassName = "com.norberen.cobol.connector.transport.BINPClientException";
                }

                fullError = "";

                // For ERRAPPRET names an empty message becomes the return code text, so code 12
                // yields Application failed with return-code=12; other names prefer the mfrh text,
                // giving for code 157 the form 157 followed by that text, and otherwise keep the
                // server message.
                if (className.startsWith("ERRAPPRET")) {
                    // use the return code as message if the server sent no message
                    if (str.length() == 0) {
                        fullError = "Application failed with return-code=" + errCode;
                    } else {
                        fullError = str;
                    }
                } else {

                    String additionalText = "";
                    try {
                        additionalText = mfrhRes.getString(Integer.toString(errCode));
                    } catch (MissingResourceException mre) {

                    }
                    if (additionalText.length() != 0) {
                        fullError = errCode + " " + additionalText;
                    } else {
                        fullError = str;
                    }
                }

                // if any extra information is available, told client
                if (extraInformation.length() != 0) {
                    fullError = fullError + " [debug info available]";
                }

                // A type index inside BF_ERROR_MESSAGE_TYPES prefixes its label and a colon;
                // larger indexes leave the message unprefixed.
                if (errType < BINPUtils.BF_ERROR_MESSAGE_TYPES.length) {
                    fullError = BINPUtils.BF_ERROR_MESSAGE_TYPES[errType] + ": " + fullError;
                }

            } catch (java.io.EOFException eof_except) {
                // This happens if we have a EOF whilst reading the Strings (i.e. server has filled up the error code field, but reports
                // "NULL" to us!) - we need to throw an error that will at least give the error code from the server (i.e. MFRH42) etc
                String errorMesg = "Unknown error type " + errType;
                // Even when the strings are cut short the exception carries the code and type,
                // under the error class ERRSERVERCORE with empty debug info; a code of 0 is left
                // out of the message.
                if (errType < BINPUtils.BF_ERROR_MESSAGE_TYPES.length) {
                    errorMesg = BINPUtils.BF_ERROR_MESSAGE_TYPES[errType];
                }
                BINPServerException thrownE = null;
                if (errCode != 0) {
                    thrownE = new BINPServerException(errorMesg + ": " + errCode + " Unable to read error message returned from server");
                } else {
                    thrownE = new BINPServerException(errorMesg + ": Unable to read error message returned from server");
                }

                thrownE.setErrorCode(errCode);
                thrownE.setErrorType(errType);
                thrownE.setDebugInfo("");
                thrownE.setErrorClass("ERRSERVERCORE");

                thrownE.initCause(eof_except);
                throw (thrownE);
            }

            Exception createdException = null;
            // An empty class name skips reflection and ends in a plain CobolException carrying the
            // composed message.
            if ((className != null) && (className.length() != 0)) {
                try {
                    Class exceptionClass = Class.forName(exceptionClassName);

                    Constructor cons = exceptionClass.getConstructor(String.class);
                    createdException = (Exception) cons.newInstance(new String[]{fullError});
                    createdException.fillInStackTrace();

                } catch (ClassNotFoundException cnf_e) {

                    // A class that cannot be loaded is only printed, leaving createdException null
                    // so the plain CobolException below is thrown instead; the other reflection
                    // failures become CobolException naming the server's class name.
                    cnf_e.printStackTrace();
                } catch (NoSuchMethodException nsme_e) {

                    throw (new com.norberen.cobol.CobolException("Internal: no such constructor/method found for " + className, nsme_e));
                } catch (java.lang.reflect.InvocationTargetException ite_e) {

                    throw (new com.norberen.cobol.CobolException("Internal: Invocation error on " + className, ite_e));
                } catch (IllegalAccessException iae_prarm) {

                    throw (new com.norberen.cobol.CobolException("Internal: Illegal Access to " + className, iae_prarm));
                } catch (InstantiationException ie_upe) {

                    throw (new com.norberen.cobol.CobolException("Internal: Unable to instantiate " + className, ie_upe));
                }
            }

            if (createdException != null) {

                // Only BINPException subclasses receive the raw fields, so callers can read type,
                // code, class, original message and debug info apart from the composed text.
                if (createdException instanceof BINPException) {

                    ((BINPException) createdException).setErrorType(errType);
                    ((BINPException) createdException).setErrorCode(errCode);
                    ((BINPException) createdException).setErrorClass(className);
                    ((BINPException) createdException).setErrorMessage(str);
                    ((BINPException) createdException).setDebugInfo(extraInformation);

                }
                throw (createdException);
            } else {
                throw (new CobolException(fullError));
            }

        } else if (first == BINPUtils.BF_STATUS_OK) {
            //ok - we have a return value back from the server
            int pTypeVal = this.dis.readInt();
            // A successful value is a type tag plus a value decoded by readParameterGivenType, so
            // its Java type follows the server's tag rather than any caller expectation.
            out = this.readParameterGivenType(pTypeVal);

        } else if (first == BINPUtils.BF_STATUS_OK_NO_RETURN_CODE) {
            //ok - JUST a success!

        }

        return (out);
    }

    /**
     * Reports the stored BeanInitialProperty, throwing CobolException rather than assuming a
     * default when it has not been stored.
     */
    public boolean getIsInitial() throws com.norberen.cobol.CobolException {

        Boolean beanIsInitial = (Boolean) this.getConnectionProperty("BeanInitialProperty");
        if (beanIsInitial == null) {
            throw (new com.norberen.cobol.CobolException("BeanInitialProperty is not set"));
        }

        // ok - we must have a property
        return (beanIsInitial.booleanValue());
    }

    /**
     * Gives callers direct access to the duplicate buffer the resend paths copy from; the field's
     * own object is returned, not a snapshot.
     */
    public ByteArrayOutputStream getDupStream() {
        return (this.dupByteOutputStream);
    }

    /**
     * Called by readStatusMessage before any parsing; implementations must make the reply readable
     * through dis, since the returned value is not used here.
     */
    public abstract DataInputStream readMessageBundle() throws IOException;

    /**
     * Called once per request after the body is complete, and again on a resend after the buffer
     * has been refilled from dupByteOutputStream; the returned bytes are not used by this class.
     */
    public abstract byte[] writeMessageBundle() throws IOException, com.norberen.cobol.CobolException;

    /**
     * Consulted only after an EOF or socket error on COBCALL or XA start; true allows a single
     * resend of the buffered request.
     */
    public abstract boolean canRetryOnFailure();
}
