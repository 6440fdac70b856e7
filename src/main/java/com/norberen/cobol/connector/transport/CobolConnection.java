/*
 * Abstract base for transports that run operations against a COBOL runtime, together with a static
 * registry that turns a connection string into a concrete transport. createConnection takes the
 * text before the first colon and looks it up in handlerTable, which is filled by the static block
 * or by registerConnectionHandler. It then instantiates the registered Class or class name
 * reflectively and stores the full string on the new object. The transaction methods all call the
 * abstract execute with an OPTYPE code and null program arguments. Per-call details such as the
 * Xid or flags travel through the property pool, which the overloads with parameters fill before
 * calling their no-argument forms.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;

import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.Xid;

/**
 * Represents an abstraction of a connection to the remote Cobol runtime and defined the various
 * methods accessible on the connection object.
 */

public abstract class CobolConnection implements Serializable {

    /**
     * Loaded once when the class initialises; createConnection reads its Remote_bean_url_does and
     * Unknown_remote_bean keys for error text, and ResourceBundle.getBundle throws
     * MissingResourceException during class initialisation if the bundle cannot be found.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");                                                           //To Support L10N

    // The active state of a connection (used by the connection pooling)
    private boolean active = false;

    /**
     * Differentiated types of remote operations used internally by the Cobol remote bean runtime.
     */
    public final static int OPTYPE_PING = 0;
    /**
     * Each OPTYPE value is passed as the first argument of execute to select the operation; the
     * methods in this class only ever send 101 to 103 and 110 to 116.
     */
    public final static int OPTYPE_COBCALL = 1;
    public final static int OPTYPE_COBLOAD = 2;
    public final static int OPTYPE_DISPOSE = 3;
    public final static int OPTYPE_CANCEL = 4;
    public final static int OPTYPE_SETISINITIAL = 100;
    /**
     * Local transaction codes, sent by begin, rollback and commit respectively.
     */
    public final static int OPTYPE_TRAN_LOCAL_START = 101;
    public final static int OPTYPE_TRAN_LOCAL_ROLLBACK = 102;
    public final static int OPTYPE_TRAN_LOCAL_COMMIT = 103;
    /**
     * XA codes, sent by the xa_ methods; the Xid and flags they need are not arguments of execute
     * but entries in the property pool.
     */
    public static final int OPTYPE_TRAN_XA_PREPARE = 110;
    public static final int OPTYPE_TRAN_XA_COMMIT = 111;
    public static final int OPTYPE_TRAN_XA_ROLLBACK = 112;
    public static final int OPTYPE_TRAN_XA_END = 113;
    public static final int OPTYPE_TRAN_XA_FORGET = 114;
    public static final int OPTYPE_TRAN_XA_RECOVER = 115;
    public static final int OPTYPE_TRAN_XA_START = 116;

    //** Supports the set and get of Connection properties so as to allow the executing to work differently
    private ConcurrentHashMap<String, Object> propertyPool = new ConcurrentHashMap<String, Object>();
    private String serviceName = null;
    /**
     * A new GUID is built per connection object, so each instance gets its own session id; the
     * first GUID made in secure mode also pays for creating and seeding the shared SecureRandom.
     */
    private String connectionID = new GUID().toString();
    public static final String signature = "(" + "RA_Perf" + ") ";

    /**
     * Stores the connection information used in the connection.
     *
     * @param serviceName  The service name of the remote bean that this connection targets.
     * @exception CobolException if any problems occur during the connection setup.
     */
    private final void setConnectionInfo(String serviceName) throws CobolException {
        // Only createConnection calls this, right after reflective instantiation; it just stores
        // the string and never actually throws despite its signature.
        this.serviceName = serviceName;
    }

    /**
     * Returns the service name of the remote bean for this connection.
     *
     * @return The service name of the remote Cobol bean to which this connection targets.
     */
    public final String getServerURN() {
        // Returns the full connection string rather than only the server part, because
        // createConnection stores it unchanged.
        return serviceName;
    }

    /**
     * Returns the unique session id for this connection.
     *
     * @return The session id.
     */
    public final String getSessionID() {
        // Fixed for the life of the object, since connectionID is assigned once at construction
        // and never reassigned.
        return connectionID;
    }

    // The implementation registry that connects service names of remote beans with the classes that
    // instantiate the CobolConnection
    private static ConcurrentHashMap<String, Object> handlerTable = new ConcurrentHashMap<String, Object>();

    // Statics to prime the registry and hook up the default protocol handling(s)
    static {
        // Runs at class initialisation and fills handlerTable with the built-in prefixes, each
        // keyed by the text before its colon; string entries are resolved by name only when
        // createConnection uses them, so a missing class fails then rather than here. TraceBean
        // and TraceBeanToStdOut map to the same class, as do TraceBINP2ToStdOut and
        // TraceBINPToStdOut.
        registerConnectionHandler("TraceBean://", "com.norberen.cobol.connector.transport.TraceToStdOutTransport"); //normal connection with no recording
        registerConnectionHandler("TraceBINP2ToStdOut://", "com.norberen.cobol.connector.transport.TraceBINPToStdOut");
        registerConnectionHandler("TraceBINPToStdOut://", "com.norberen.cobol.connector.transport.TraceBINPToStdOut");
        registerConnectionHandler("TraceBeanToLog4J://", "com.norberen.cobol.connector.transport.TraceToLog4JTransport");
        registerConnectionHandler("TraceBeanToStdOut://", "com.norberen.cobol.connector.transport.TraceToStdOutTransport");
        registerConnectionHandler("RecordCobolBean://", "com.norberen.cobol.connector.transport.BINPRecordSession");
        registerConnectionHandler("LocalCobolBean://", "com.norberen.cobol.connector.transport.nativelib.BINPLocalCall");
        // These entries register Class objects directly, so the referenced classes must be
        // resolvable when this block runs, and createConnection skips the Class.forName step for
        // them.
        registerConnectionHandler("CobolBean://", com.norberen.cobol.connector.transport.BINPRemoteCall.class);
        registerConnectionHandler("SSLCobolBean://", com.norberen.cobol.connector.transport.BINPSSLRemoteCall.class);
        registerConnectionHandler("TimerCobolBean://", com.norberen.cobol.connector.transport.TimerTransport.class);
    }

    /**
     * Finds the correct implementation of the CobolConnection object based on the connection string and instantiates it so that subsequent
     * operations can be made.
     *
     * @param connectionString The connection string to use. It is of the form 'protocol://servername'. Examples:
     * <p><code>TraceBean://</code>
     * <p><code>CobolBean://servername</code>
     * @return An instance of a CobolConnection object.
     * @exception CobolException Thrown if the connection string does not contain a recognizable protocol or if the CobolConnection object can
     * not be instantiated
     */
    public static final CobolConnection createConnection(String connectionString) throws CobolException {
        Object protocolHandler = null;

        int colindx = connectionString.indexOf(":");
        // check to see if this is a match
        String protocolName = null;
        if (colindx != -1) {
            protocolName = connectionString.substring(0, colindx);
        } else {
            // With no colon the whole string is used as the key, so a bare name such as TraceBean
            // also resolves.
            protocolName = connectionString;
        }

        // first we do it by registry name (CobolBean, TraceBean etc) then followed by Class Name
        protocolHandler = handlerTable.get(protocolName);

        // Both branches reject an unknown key but with different messages: without a colon the
        // string is reported through Remote_bean_url_does, with one through Unknown_remote_bean.
        if ((protocolHandler == null) && (colindx == -1)) {
            throw new CobolException(res.getString("Remote_bean_url_does") + connectionString + ")");           //To Support L10N
        } else {
            // Remote Bean requested by Url handler name (e.g. CobolBean://)
            if (protocolHandler == null) {
                throw new CobolException(res.getString("Unknown_remote_bean") + connectionString + ")");           //To Support L10N
            }
        }

        // Registered Class objects are instantiated directly; they need an accessible no-argument
        // constructor, and a class that is not a CobolConnection subclass fails the cast with an
        // unchecked ClassCastException.
        if (protocolHandler instanceof Class) {
            try {
                CobolConnection newTransport = (CobolConnection) ((Class) protocolHandler).newInstance();
                // The full connection string, not just the protocol name, is stored, so
                // implementations can take the server part from getServerURN.
                newTransport.setConnectionInfo(connectionString);
                return newTransport;
            } catch (IllegalAccessException error) {
                // Reflection failures become the CobolException that callers are told of.
                throw new CobolException(error);
            } catch (InstantiationException error) {
                throw new CobolException(error);
            }
        } else if (protocolHandler instanceof String) {
            try {
                // String entries are loaded by name at this point, so a wrong class name surfaces
                // here as ClassNotFoundException, which is thrown as a CobolException.
                CobolConnection newTransport = (CobolConnection) Class.forName((String) protocolHandler).newInstance();
                newTransport.setConnectionInfo(connectionString);
                return newTransport;
            } catch (ClassNotFoundException error) {
                throw new CobolException(error);
            } catch (IllegalAccessException error) {
                throw new CobolException(error);
            } catch (InstantiationException error) {
                throw new CobolException(error);
            }
        } else {
            // registerConnectionHandler accepts any Object, so an entry that is neither a Class
            // nor a String also yields null.
            return null;
        }
    }

    /**
     * Opens the connection to remote Cobol bean. This method is optional and could be used if the programmer so desires. If it
     * is not used then the connection will be opened upon the first use.
     * <p> The application programmer
     * need not call this method, however, it is preferable to use the method as the connection process might be an expensive
     * process time wise. To balance performance and scalability needs, applications that repeatedly plan to use this object
     * should explicitly manage open connections.
     *
     * @exception CobolException Thrown when the connection could not be opened.
     */
    public void connect() throws CobolException {
        // The base implementation only sets the active flag used by pooling; it opens nothing
        // itself.
        active = true;
    }

    /**
     * Closes the cobol connection.
     *
     * @exception CobolException Thrown when the connection could not be closed.
     */
    public void disconnect() throws CobolException {
        // Only clears the pooling flag; any real shutdown is left to subclasses.
        active = false;
    }

    /**
     * Attempts to re-establish the remote connection using the original connection information to obtain a new connection.
     * It is recommended to use this call only if a previous attempt at connecting to the remote bean failed. This is
     * the most common reason for attempting the reconnect.
     *
     * @exception CobolException on error
     */
    public abstract void reconnect() throws CobolException;

    /**
     * Called to execute a remote call to a Cobol program and to potentially override the defaults for factories.
     *
     * @param ExecutionOption The type of operation being invoked (See OPTYPE_ above)
     * @param ProgramToCall The name of the remote COBOL program to invoke
     * @param SOAPHeaders
     * @param ReturnType Type expected to be returned (wrapper class) - advisory only
     * @param Input The input parameters
     * @param Output The output parameters
     * @return Status of call
     * @exception Exception on error
     */
    public abstract Object execute(int ExecutionOption,
                                   String ProgramToCall,
                                   String SOAPHeaders,
                                   Class ReturnType,
                                   Object Input,
                                   Object Output)
            throws CobolException, Exception;

    /**
     * Test the connection to determine if it is in a state where it can be used for remote execution of COBOL code.
     * @return true if we think the connection is alive
     * @throws CobolException
     */
    public abstract boolean isActive() throws CobolException;

    /**
     * Set the read timeout for this object to be passed into the socket created for transports.
     * It will be used for both connect & read.  Timeouts of zero mean no timeouts.
     * @throws CobolException if we have connected, and now its too late.
     */
    public abstract void setReadTimeout(int sTimeoutSeconds) throws CobolException;

    /**
     * Set the time out in seconds that the server can take off the connection when idle.
     * If the connection is idle for this time the server may close the socket down without
     * warning. This is used to help with sockets from being silently disconnected.
     * @param sTimeoutSeconds
     * @throws CobolException
     */
    public abstract void setESSocketCloseDueToInactivity(int sTimeoutSeconds) throws CobolException;

    /**
     * Connects to the remote bean and starts a local transaction in the remote bean. The SOAP object does not do this operation.
     *
     * @exception CobolException Thrown when a begin is not successful.
     */
    public void begin() throws CobolException {

        // The capability test runs before any remote call, so an unsupported transport fails here
        // without touching execute.
        if (!doesClassSupportLocalTransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support local transactions");
        }

        try {
            // No program or parameters are needed because the OPTYPE alone tells execute what to
            // do; the value execute returns is discarded.
            this.execute(OPTYPE_TRAN_LOCAL_START, null, null, java.lang.Void.class, null, null);
        } catch (CobolException cobolerror) {
            // CobolException is rethrown unchanged so it is not wrapped twice; any other exception
            // is wrapped with its text appended to the message.
            throw cobolerror;
        } catch (Exception error) {
            throw new CobolException("An exception occurred during a start" + error);           //To Support L10N
        }
    }

    /**
     * An XA version of the begin command.  The connection must be in the state 'clean' - i.e. not dirty from a previous
     * operation.  This is not checked for by the code but will cause errors if it is incorrectly applied.
     * <p>A connection object when linked to a XA transaction can be pending and in the 'clean' state.
     * If you want to know how a connection is pending without an explicit state call, get the TMID from the Xid and see
     * where it is listed on the GSO list.  This can vary by connection implementator.  If an object is pending then you
     * need either to end the current transaction or re-use it.
<pre>
<p>       Xid             incomingXid;.....
<p>          ....
<p>      if TMID is in the GSO list
<p>         throw an error highlighting the fact that the connection is pending
<p>      end-if
<p>
<p>       if connection is no longer pending
<p>         XAResource cxRes = connection.getXAResource();
<p>         Xid          thisXid = cxRes.current();
<p>         if thisXid.gettmID() != null
<p>             throw an error highlighting the fact that the connection is pending
<p>         end-if;
<p>       end-if;
<p>
<p>       if not dirty
<p>          connection.xa_start (xid);
<p>       end-if;
</pre>
     *
     * @param xid global transaction identifier
     * @exception CobolException Thrown when a begin is not successful.
     */
    public void xa_start(Xid xid) throws CobolException {

        // Only this overload checks XA support; the no-argument xa_start sends the start code
        // without checking.
        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support xa transactions");
        }

        // The Xid is stored before execute runs so the implementation can read it with
        // getConnectionProperty("xid"); it replaces any earlier Xid, and a null xid throws
        // NullPointerException because ConcurrentHashMap refuses null values.
        setConnectionProperty("xid", xid);
        xa_start();
    }

    /**
     * An XA version of the begin command.  The connection must be in the state 'clean' - i.e. not dirty from a previous
     * operation.  This is not checked for by the code but will cause errors if it is incorrectly applied.
     * <p> A connection object when linked to a XA transaction can be pending and in the 'clean' state.
     * If you want to know how a connection is pending without an explicit state call, get the TMID from the Xid and see
     * where it is listed on the GSO list.  This can vary by connection implementator.  If an object is pending then you
     * need either to end the current transaction or re-use it.
<pre>
<p>       Xid             incomingXid;.....
<p>          ....
<p>      if TMID is in the GSO list
<p>         throw an error highlighting the fact that the connection is pending
<p>      end-if
<p>
<p>       if connection is no longer pending
<p>         XAResource cxRes = connection.getXAResource();
<p>         Xid          thisXid = cxRes.current();
<p>         if thisXid.gettmID() != null
<p>             throw an error highlighting the fact that the connection is pending
<p>         end-if;
<p>       end-if;
<p>
<p>       if not dirty
<p>          connection.xa_start (xid);
<p>       end-if;
</pre>
     *
     * @exception CobolException Thrown if the connection is already dirty (i.e. has pending uncommited|rolled back data), if then
     * internal server xa interface has issues opening up a transaction for the xid.
     */
    public void xa_start() throws CobolException {
        try {
            // Uses whatever Xid is currently in the property pool; it is left there after the
            // call, so later no-argument XA calls reuse it.
            this.execute(OPTYPE_TRAN_XA_START, null, null, java.lang.Void.class, null, null);

        } catch (CobolException cobolerror) {
            throw cobolerror;
        } catch (Exception error) {
            throw new CobolException("An exception occurred during a start" + error);           //To Support L10N
        }
    }

    /**
     * Attempts to commit this XA setup with the server.
     *
     * @param xid
     * @param onePhaseCommit If we use a one phase commit or now
     * @exception CobolException Thrown when a commit errors within the server.
     */
    public void xa_commit(Xid xid, boolean onePhaseCommit) throws CobolException {
        // Both values stay in the pool after the call, so a later xa_commit() without arguments
        // reuses this Xid and this one-phase choice.
        setConnectionProperty("xid", xid);
        setConnectionProperty("xa_commit_onephase", new Boolean(onePhaseCommit));
        xa_commit();
    }

    /**
     * Attempts to commit this XA setup with the server.
     *
     * @exception CobolException Thrown when a commit errors within the server.
     */
    public void xa_commit() throws CobolException {

        // In the two-argument path this check runs after the properties were stored, so they
        // remain set even when this throws.
        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support XA transactions");
        }

        try {
            this.execute(OPTYPE_TRAN_XA_COMMIT, null, null, java.lang.Void.class, null, null);

        } catch (Exception error) {
            throw new CobolException("An exception occurred during a xa_commit" + error);           //To Support L10N
        }
    }

    /**
     * Attempts to disconnect the XA Transaction from the current conversation, basically
     * disassociates the data from the Xid (same as tmNoflags, tmSuspend)
     *
     * @param xid The transaction id to try to end
     * @param flags Options - TMSUCCESS, TMFAIL_ Not explicitly used in this code but on the ConnectorSender.
     * @exception CobolException Thrown when an end is not successful.
     */
    public void xa_end(Xid xid, int flags) throws CobolException {
        // Flags are boxed and stored under xa_endflags for the implementation to read; like the
        // Xid they persist until overwritten or removed.
        setConnectionProperty("xa_endflags", new Integer(flags));
        setConnectionProperty("xid", xid);
        xa_end();
    }

    /**
     * Attempts to disconnect the XA Transaction from the current conversation, basically
     * disassociates the data from the Xid (same as tmNoflags, tmSuspend)
     *
     * @exception CobolException Thrown when an end is not successful.
     */
    public void xa_end() throws CobolException {

        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support XA transactions");
        }

        try {
            this.execute(OPTYPE_TRAN_XA_END, null, null, java.lang.Void.class, null, null);
        } catch (CobolException cobolerror) {
            // Here a CobolException passes through unchanged, as in begin.
            throw cobolerror;
        } catch (Exception error) {
            throw new CobolException("An exception occurred during a xa_end" + error);           //To Support L10N
        }
    }

    /**
     * Forget an XA transaction, basiclly if you have an illegal one that is in the in-doubt list, this allows you to release its lock.
     * Does not actually roll back the data etc.
     *
     * @param xid
     */
    public void xa_forget(Xid xid) throws CobolException {
        // Sets the Xid to forget, then delegates; the support check happens in the no-argument
        // form.
        setConnectionProperty("xid", xid);
        xa_forget();
    }

    /**
     * Forget an XA transaction, basiclly if you have an illegal one that is in the in-doubt list, this allows you to release its lock.
     * Does not actually roll back the data etc.
     */
    public void xa_forget() throws CobolException {

        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support XA transactions");
        }

        try {
            this.execute(OPTYPE_TRAN_XA_FORGET, null, null, java.lang.Void.class, null, null);

        } catch (Exception error) {
            throw new CobolException("An exception occurred during a xa_forget" + error);           //To Support L10N
        }
    }

    /**
     * Attempts to prepare for a 2 phase commit.
     */
    public void xa_prepare() throws CobolException {

        // There is no Xid overload, so prepare acts on the Xid left in the pool by an earlier call
        // such as xa_start or xa_end.
        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support XA transactions");
        }

        try {
            this.execute(OPTYPE_TRAN_XA_PREPARE, null, null, java.lang.Void.class, null, null);

        } catch (Exception error) {
            throw new CobolException("An exception occurred during a xa_prepare " + error);           //To Support L10N
        }
    }

    /**
     * Attempts to recover, all in-doubt transactions.
     *
     * @param flags TMSTARTRSCAN, TMENDRSCAN, TMRESUME not used.
     */
    public void xa_recover(int flags) throws CobolException {
        // Flags go under xa_recoverflags; no Xid is set, so any earlier one stays in the pool.
        setConnectionProperty("xa_recoverflags", new Integer(flags));
        xa_recover();
    }

    /**
     * Attempts to recover, all in-doubt transactions.
     */
    public void xa_recover() throws CobolException {

        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support XA transactions");
        }

        try {
            // The value returned by execute is not passed back to the caller.
            this.execute(OPTYPE_TRAN_XA_RECOVER, null, null, java.lang.Void.class, null, null);

        } catch (Exception error) {
            throw new CobolException("An exception occurred during a xa_recover " + error);           //To Support L10N
        }
    }

    /**
     * Called to attempt to roll back a xa transaction.
     *
     * @param xid
     * @exception CobolException Thrown when a rollback errors or connection is busy.
     */
    public void xa_rollback(Xid xid) throws CobolException {

        // Stores the Xid to roll back, then delegates to the no-argument form, which performs the
        // XA support check.
        setConnectionProperty("xid", xid);
        xa_rollback();
    }

    /**
     * Called to attempt to roll back a xa transaction.
     *
     * @exception CobolException Thrown when a rollback errors or connection is busy.
     */
    public void xa_rollback() throws CobolException {

        if (!doesClassSupportXATransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support XA transactions");
        }

        try {
            this.execute(OPTYPE_TRAN_XA_ROLLBACK, null, null, java.lang.Void.class, null, null);
        } catch (Exception error) {
            throw new CobolException("An exception occurred during a xa_rollback" + error);           //To Support L10N
        }
    }

    /**
     * Called to attempt to commit this local transaction.
     *
     * @exception CobolException Thrown when a commit errors within the COBOL server.
     */
    public void commit() throws CobolException {

        // Same pattern as begin: capability check on the runtime class, then execute with the
        // local commit code.
        if (!doesClassSupportLocalTransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support local transactions");
        }

        try {
            this.execute(OPTYPE_TRAN_LOCAL_COMMIT, null, null, java.lang.Void.class, null, null);
        } catch (CobolException cobolerror) {
            throw cobolerror;
        } catch (Exception error) {
            throw new CobolException("An exception occurred during a local commit)" + error);           //To Support L10N
        }
    }

    /**
     * Attempts to roll back a previous local transaction.
     *
     * @exception CobolException Thrown when a rollback errors within the COBOL server.
     */
    public void rollback() throws CobolException {

        if (!doesClassSupportLocalTransactions(this.getClass())) {
            throw new CobolException("Sorry " + this.getClass().getName() + " does not support local transactions");
        }

        try {
            // Every exception here, CobolException included, is wrapped in a new CobolException.
            this.execute(OPTYPE_TRAN_LOCAL_ROLLBACK, null, null, java.lang.Void.class, null, null);
        } catch (Exception error) {
            throw new CobolException("An exception occurred during a begin )" + error);           //To Support L10N
        }
    }

    /**
     * Determines if the class supports local transactions
     *
     * @param c The CobolConnection class to determine if it supports local transactions.
     * @return True if the class supports local transactions.
     */
    private final boolean doesClassSupportLocalTransactions(Class c) {
        // find out the interfaces supported by the transport
        Class[] ObjInterfaces = c.getInterfaces();
        // Class.getInterfaces returns only the interfaces the given class declares itself, not
        // those inherited from a superclass or superinterface, so a subclass of a transport that
        // implements LocalTransactionConnector fails this check unless it declares the interface
        // again.
        boolean customSupported = false;
        for (int i = 0; i < ObjInterfaces.length; i++) {
            // check to see if we have a LocalTransactionConnector
            if (ObjInterfaces[i] == LocalTransactionConnector.class) {
                customSupported = true;
                break;
            }
        }

        return customSupported;
    }

    /**
     * Determines if the class supports XA transactions
     *
     * @param c The CobolConnection class to determine if it supports XA transactions.
     * @return True if the class supports XA transactions.
     */
    private final boolean doesClassSupportXATransactions(Class c) {
        // find out the interfaces supported by the transport
        Class[] ObjInterfaces = c.getInterfaces();
        // Same direct-declaration rule as the local check: only interfaces listed on the runtime
        // class itself count, compared by Class identity.
        boolean customSupported = false;
        for (int i = 0; i < ObjInterfaces.length; i++) {
            // check to see if we have a XATransactionConnector
            if (ObjInterfaces[i] == XATransactionConnector.class) {
                customSupported = true;
                break;
            }
        }

        return customSupported;
    }

    /**
     * Registers the connection string and associated class for that protocol name so that it can be used in the createConnection
     * call.
     *
     * @param urlname - The url handler name, up to and including the colon -- TraceBean:// etc.
     * @param classname - The class, or the name of the class relative to classpath, to be used as a TransportObject for the url.
     */
    public final static void registerConnectionHandler(String urlname, Object classname) {
        int colindx = urlname.indexOf(":");
        // the protocol name is everything before the colon
        String protocolName = null;
        if (colindx == -1) {
            // A name without a colon is only reported on standard output and not registered;
            // nothing is thrown.
            System.out.println("Can not register " + urlname + " because it is not a Url handler");
            return;
        } else {
            protocolName = urlname.substring(0, colindx);
        }

        // register (or replace) the handler for this protocol
        handlerTable.put(protocolName, classname);
    }

    /**
     * Set a connection property that can be used by the the underlying executing subsystem to alter its behaviour.  As the names
     * have connection specific data in them, they will not conflict.
     * <b> THIS must remain in the same class that calling execute.</b>
     *
     * @param propertyName Name of the property to set.
     * @param propertyValue The value of the property.
     */
    public void setConnectionProperty(String propertyName, Object propertyValue) {
        // ConcurrentHashMap rejects null names and values, so a null argument throws
        // NullPointerException.
        removeConnectionProperty(propertyName);
        propertyPool.put(propertyName, propertyValue);
    }

    /**
     * Get a connection property that can be used by the the underlying executing subsystem to alter its behaviour.  As the names
     * have connection specific data in them, they will not conflict.
     * <b> THIS must remain in the same class that calling execute.</b>
     *
     * @param propertyName Name of the property to get.
     * @return The value of the property that may have been set OR null if nothing.
     */
    public Object getConnectionProperty(String propertyName) {
        // Returns null when the name is absent; because null values can never be stored, null
        // always means unset.
        return propertyPool.get(propertyName);
    }

    /**
     * Remove a connection property that can be used by the the underlying executing subsystem to alter its behaviour.  As the names
     * have connection specific data in them, they will not conflict.
     * <b> THIS must remain in the same class that calling execute.</b>
     *
     * @param propertyName Name of the property to remove.
     */
    public void removeConnectionProperty(String propertyName) {
        // Removing a name that is not present does nothing.
        propertyPool.remove(propertyName);
    }

    /**
     * Get a connection property that can be used by the the underlying executing subsystem to alter its behaviour.  As the names
     * have connection specific data in them, they will not conflict.
     * <b> THIS must remain in the same class that calling execute.</b>
     *
     * @param propertyName Name of the property to get.
     * @param defaultValue If not found but this value
     * @return The value of the property that may have been set else, <b> the passed in value</b>
     */
    public Object getConnectionProperty(String propertyName, Object defaultValue) {
        // A null here can only mean the property is absent, so defaultValue is returned exactly
        // when nothing was set; for example getConnectionProperty("xa_endflags", 0) gives 0 before
        // any xa_end(xid, flags) call.
        Object value = propertyPool.get(propertyName);
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /** Issued when the connection is active once more in a pool.
     * @throws CobolException
     */
    public abstract void Activate() throws CobolException;

    /** Issued when the connection is returned to the pool as
     *  inactive and unused.
     * @throws CobolException
     */
    public abstract void Passivate() throws CobolException;

}
