/*
 * Wraps a second connection that is built lazily from this connection's server URN and forwards
 * calls to it, recording how long each step takes. The first call to isActive, connect, execute or
 * any property accessor creates the inner connection; begin, commit, rollback, Activate and
 * Passivate forward without creating it, so they expect it to exist already. Creation and each
 * execute append a duration string to eventTime and a text to eventMessage, and the two lists grow
 * in step, with null durations for untimed entries. If the inner connection accepts auditors,
 * sentMessage and readMessage add up byte counts. disconnect prints every recorded event to
 * standard output.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
* Wraps a real connection, records how long each event takes and prints the events on disconnect.
*/
public class TimerTransport extends CobolConnection
                         implements LocalTransactionConnector,
                                    XATransactionConnector,
                                    BINPAuditor,
                                    Serializable
{
    static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");
    private CobolConnection dynConnection = null;
    private String          realUrl = null;
    /**
     * Stays -1 until createRealConnection assigns the next process-wide number.
     */
    private   int           timerNumber  = -1;
    /**
     * Counter shared by every instance in the process, starting at 1; it is read and advanced only
     * while holding timersync.
     */
    private static int      processTraceNumber = 1;
    private static transient Object timersync = new Object();
    /**
     * Each entry is an elapsed time in milliseconds as a string, or null for report lines that
     * have no duration; index i pairs with eventMessage index i.
     */
    private List            eventTime = new ArrayList();
    private List            eventMessage    = new ArrayList();
    /**
     * Holds the creation start timestamp until disconnect replaces it with the elapsed time.
     */
    private long            connectionTime  = 0;
    private long            sendLength      = 0;
    private long            readLength      = 0;
    /**
     * True only when the inner connection is a BINPAuditorHandler and took this object as its
     * auditor, which is what makes the byte totals meaningful.
     */
    private boolean         auditorRegistered = false;

    public int getTraceNumber()
    {
        return timerNumber;
    }
    private void createRealConnection(String serverURN) throws CobolException
    {
        long startTime = System.currentTimeMillis();
        connectionTime = startTime;
        int locsep = serverURN.indexOf(":");
        realUrl = serverURN.substring(3 + locsep); // skip the ":" and the two characters after it
        dynConnection = CobolConnection.createConnection(realUrl);
        // Must come after dynConnection is assigned, because register inspects the inner
        // connection's type.
        register(this);

        synchronized (timersync)
        {
            timerNumber = processTraceNumber++;
        }
        // The recorded duration covers both creating the inner connection and registering the
        // auditor.
        eventTime.add (Long.toString(System.currentTimeMillis() - startTime));
        // The session ID and URN come from the base class, so they describe this wrapper rather
        // than the inner connection.
        eventMessage.add ("Create Connection : (GUID=" + super.getSessionID() + " for " + super.getServerURN() + ")");
    }
    @Override
    public void disconnect() throws CobolException
    {
        if (dynConnection != null)
        {
            dynConnection.disconnect();
        }

        // Turns the start timestamp into elapsed milliseconds since the inner connection was
        // created.
        connectionTime = System.currentTimeMillis() - connectionTime;
        // The byte totals get null durations, so the loop below prints them without a "took"
        // suffix.
        if(auditorRegistered)
        {
            eventMessage.add("data size read : " + readLength);
            eventTime.add(null);
            eventMessage.add("data size sent : " + sendLength);
            eventTime.add(null);
        }

        eventMessage.add("total connection time");
        eventTime.add(Long.toString(connectionTime));

        // Both arrays are taken after the final entries are added, so equal indices still pair a
        // message with its time.
        Object []messages = eventMessage.toArray();
        Object []times = eventTime.toArray();

        for (int i=0;i<messages.length;i++)
        {
            if (times[i] == null)
                System.out.println("EVENT : " + messages[i].toString());
            else
                System.out.println("EVENT : " + messages[i].toString() + " took " + times[i].toString() + "ms");
        }
    }
    @Override
     public void reconnect() throws CobolException
    {
        if (dynConnection != null)
        {
            dynConnection.reconnect();
        }
    }
    @Override
     public boolean isActive() throws CobolException
    {
        if (dynConnection == null)
        {
            createRealConnection(super.getServerURN());
        }
        return dynConnection.isActive();
    }
    @Override
    public void connect() throws CobolException
    {
        if (dynConnection == null)
        {
            createRealConnection(super.getServerURN());
        }
        dynConnection.connect();
    }
    @Override
    public Object execute(int operationID,String programName,String methodName,Class outputObjectClass,Object parameter,Object existingOutputRootObject) throws CobolException,java.lang.Exception
    {
        if (dynConnection == null)
        {
            createRealConnection(super.getServerURN());
        }

        // Lets the finally block tell success from failure when it writes the event text.
        Exception exceptionCaught = null;
        long startTime = System.currentTimeMillis();
        // A per-method property named "callprop4" plus the method name is read from the base class
        // storage and copied onto the inner connection before each call.
        String value = (String)super.getConnectionProperty("callprop4"+methodName);
        if (value != null)
        {
            dynConnection.setConnectionProperty("callprop4"+methodName,value);
        }

        try
            {
                return dynConnection.execute(operationID,programName,methodName,outputObjectClass,parameter,existingOutputRootObject);
            }
        catch(Exception e)
            {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                PrintWriter fout = new PrintWriter(bs);
                e.printStackTrace(fout);
                fout.flush();
                if (e instanceof BINPException)
                {
                    BINPException cobolE = (BINPException)e;
                    if (cobolE.getCause() != null)
                    {
                        bs = new ByteArrayOutputStream();
                        fout = new PrintWriter(bs);
                        cobolE.printStackTrace(fout);
                        fout.flush();
                    }
                }
                // The same exception object is rethrown, so callers see the inner connection's
                // failure unchanged.
                exceptionCaught = e;
                throw e;
            }
        finally
            {
                // Runs on both success and failure, after the inner call finishes, so failed calls
                // are timed too.
                eventTime.add (Long.toString(System.currentTimeMillis() - startTime));
                if (exceptionCaught == null)
                    eventMessage.add ("execute(" + getOperationNameGivenID(operationID) + ")");
                else
                    eventMessage.add ("execute(" + getOperationNameGivenID(operationID) + " - FAILED [" + exceptionCaught.getMessage() +"]");
            }
    }
    @Override
    public void begin() throws CobolException
    {
        dynConnection.begin();
    }
    @Override
    public void commit() throws CobolException
    {
        dynConnection.commit();
    }
    @Override
    public void rollback() throws CobolException
    {
        dynConnection.rollback();
    }

    /**
     * Maps an operation ID to a readable name for event messages; an ID with no case, such as 999,
     * gives "unknown name (operation id=999)".
     */
    static String getOperationNameGivenID(int operationID)
    {
        switch(operationID)
        {
                case OPTYPE_PING:                   return "ping";
                case OPTYPE_COBCALL:                return "cobcall";
                case OPTYPE_COBLOAD:                return "cobload (NOT PORTABLE)";
                case OPTYPE_DISPOSE:                return "dispose";
                case OPTYPE_CANCEL:                 return "cancel";
                case BINPUtils.BF_MESSAGE_COMMIT:   return "commit";
                case BINPUtils.BF_MESSAGE_END:      return "end";
                case BINPUtils.BF_MESSAGE_FORGET:   return "forget";
                case BINPUtils.BF_MESSAGE_PREPARE:  return "prepare";
                case BINPUtils.BF_MESSAGE_RECOVER:  return "recover";
                case BINPUtils.BF_MESSAGE_ROLLBACK: return "rollback";
                case BINPUtils.BF_MESSAGE_START:    return "start";
                case OPTYPE_SETISINITIAL:           return "setbeanisinitial (internal)";
                case OPTYPE_TRAN_XA_PREPARE:        return "xa prepare";
                case OPTYPE_TRAN_XA_COMMIT:         return "xa commit";
                case OPTYPE_TRAN_XA_ROLLBACK:       return "xa rollback";
                case OPTYPE_TRAN_XA_END:            return "xa end";
                case OPTYPE_TRAN_XA_FORGET:         return "xa forget";
                case OPTYPE_TRAN_XA_RECOVER:        return "xa recover";
                case OPTYPE_TRAN_XA_START:          return "xa start";
                default:                            return "unknown name (operation id=" + operationID + ")";
        }

    }
    @Override
    public void setConnectionProperty(String name,Object value)
    {
        // A creation failure is printed and then ignored, so the property is still stored in the
        // base class even with no inner connection.
        if (dynConnection == null)
        {
            try
            {
                createRealConnection(super.getServerURN());
            }
            catch( CobolException ex )
            {
                ex.printStackTrace();
            }
        }
        super.setConnectionProperty(name,value);
        if (dynConnection != null)
        {
            dynConnection.setConnectionProperty(name,value);
        }
    }
    @Override
    public Object getConnectionProperty(String name)
    {
        // Asking for "CobolConnection" returns this wrapper rather than the inner connection, so
        // callers stay on the timed path.
        if (name.equals("CobolConnection"))
            return this;

        // Creation failures are swallowed here; the lookup then falls back to the base class
        // storage.
        if (dynConnection == null)
        {
            try
            {
                createRealConnection(super.getServerURN());
            }
            catch( CobolException ex )
            {
            }
        }
        return (dynConnection != null) ? dynConnection.getConnectionProperty(name) : super.getConnectionProperty(name);
    }
    @Override
    public void removeConnectionProperty(String name)
    {
        if (dynConnection == null)
        {
            try
            {
                createRealConnection(super.getServerURN());
            }
            catch( CobolException ex )
            {
            }
        }
        // Only the inner connection's property is removed; a copy held by the base class is left
        // in place.
        if (dynConnection != null)
        {
            dynConnection.removeConnectionProperty(name);
        }
    }
    @Override
    public Object getConnectionProperty(String name,Object defaultObject)
    {
        if (name.equals("CobolConnection"))
            return this;

        // Same lazy creation and fallback as the single-argument lookup, passing the default
        // through to whichever store answers.
        if (dynConnection == null)
        {
            try
            {
                createRealConnection(super.getServerURN());
            }
            catch( CobolException ex )
            {
            }
        }
        return (dynConnection != null) ? dynConnection.getConnectionProperty(name,defaultObject) : super.getConnectionProperty(name,defaultObject);
    }
    @Override
    public void Activate() throws CobolException
    {
        dynConnection.Activate();
    }
    @Override
    public void Passivate() throws CobolException
    {
        dynConnection.Passivate();
    }
    /**
     * Counts the body plus any header, so an 8-byte header with a 100-byte body adds 108; the body
     * array must not be null.
     */
    @Override
    public void sentMessage(byte[] protocolHeader,byte[] bytes)
    {
        sendLength += bytes.length;
        if (protocolHeader != null)
            sendLength += protocolHeader.length;
    }
    @Override
    public void readMessage(byte[] protocolHeader,byte[] bytes)
    {
        if (protocolHeader != null)
            readLength += protocolHeader.length;
        readLength += bytes.length;
    }
    /**
     * With no inner connection yet, the timeout is not stored anywhere and is lost.
     */
    @Override
    public void setReadTimeout(int seconds) throws CobolException
    {
        if (dynConnection != null)
        {
            dynConnection.setReadTimeout(seconds);
        }
    }
    /**
     * If the inner connection cannot take auditors, auditorRegistered stays false and disconnect
     * reports no byte totals.
     */
    public void register(BINPAuditor bAuditor)
    {
        if (dynConnection instanceof BINPAuditorHandler)
        {
            ((BINPAuditorHandler)dynConnection).register(bAuditor);
            auditorRegistered = true;
        }
    }
    @Override
    public void setESSocketCloseDueToInactivity(int timeoutInSeconds) throws CobolException
    {
        // Like setReadTimeout, the setting is dropped when no inner connection exists.
        if (dynConnection != null)
        {
            dynConnection.setESSocketCloseDueToInactivity(timeoutInSeconds);
        }
    }
}
