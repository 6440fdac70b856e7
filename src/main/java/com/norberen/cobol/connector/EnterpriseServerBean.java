package com.norberen.cobol.connector;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.connector.transport.BINPUtils;
import com.norberen.cobol.connector.transport.CobolConnection;
import com.norberen.cobol.connector.transport.GUID;
import com.norberen.cobol.lang.ParameterList;

import javax.transaction.xa.Xid;

/**
 * EnterpriseServerBean allows Java to call an Enterprise Server program
 * 
 *
 */
public class EnterpriseServerBean 
{    
    
    private PureCobolBean bean;
    private CobolConnection connection;
    private String sessionId;
    
    /**
     * Create an EnterpriseServerBean and connect to an Enterprise Server System.
     * <p>The bean defaults to localhost on port 9003
     * 
     * @throws CobolException
     */
        
    public EnterpriseServerBean() throws CobolException 
    {
    	this("localhost", 9003, true);
    }

    /**
     * Create an EnterpriseServerBean connected to a specific Enterprise Server system at <code>host</code>:<code>port</code>
     * 
     * @param host the system name to host the Enterprise Server including domain name
     * @param port the port of the Enterprise Server which is to be used (normally 9003)
     * @param initial whether the EnterpriseServerBean is defined to be an initial {@link EnterpriseServerBean}
     * @throws CobolException
     */
    public EnterpriseServerBean(String host, int port, boolean initial) throws CobolException 
    {
    	try
    	{    
            bean = new PureCobolBean();
            bean.setRemoteBeanURL("CobolBean://" + host + ":" + port);
            connection = (CobolConnection)bean.getBeanProperty("CobolConnection",null);
            sessionId = connection.getSessionID();
            bean.setBeanIsInitial(initial);
        }
        catch(Throwable e)
        {   throw new CobolException(e);
        }
    }
    
    /**
     * Create an EnterpriseServerBean connected to a specific Enterprise Server system at <code>host</code>:<code>port</code>
     * <p>The EnterpriseServerBean is also set to be initial
     * 
     * @param host the system name to host the Enterprise Server including domain name
     * @param port the port of the Enterprise Server which is to be used (normally 9003)
     * @throws CobolException
     */
    public EnterpriseServerBean(String host, int port) throws CobolException 
    {	
    	this(host, port, true);
    }
    
    /**
     * Create an EnterpriseServerBean connected to a specific Enterprise Server system at <code>host</code>:<code>port</code>
     * with tracing enabled.
     * 
     * @param host the system name to host the Enterprise Server including domain name
     * @param port the port of the Enterprise Server which is to be used (normally 9003)
     * @param initial whether the EnterpriseServerBean is defined to be an initial {@link EnterpriseServerBean}.
     * If <code>true</code>, then the {@link EnterpriseServerBean} is defined to be an initial {@link EnterpriseServerBean} and any global
     * variables remain in the state they were left in when the {@link EnterpriseServerBean} was removed from the server.
     * If <code>false</code>, then the {@link EnterpriseServerBean} is defined to be non-initial, and all global variables are reinitialized prior to every call.
     * By default, if no initialValue is specified, then the initial bit is set.
     * @param traceToStdOut if true then trace will go to std out, if false trace will go to a file
     * 
     * @throws CobolException
     */
    public EnterpriseServerBean(String host, int port, boolean initial, boolean traceToStdOut) throws CobolException 
    {
    	try
    	{    
            bean = new PureCobolBean();
            if(traceToStdOut)
                bean.setRemoteBeanURL("TraceBINP2ToStdOut://" + "CobolBean://" + host + ":" + port);
            else
                bean.setRemoteBeanURL("TraceBean://" + "CobolBean://" + host + ":" + port);
            connection = (CobolConnection)bean.getBeanProperty("CobolConnection",null);
            sessionId = connection.getSessionID();
            bean.setBeanIsInitial(initial);
        }
        catch(Throwable e)
        {   throw new CobolException(e);
        }
    }
    
    /**
     * Specifies after how many milliseconds a socket read should time out.
     * 
     * @param timeout the timeout in milliseconds. Can be set to zero for infinite wait.
     * @throws CobolException
     */
    public void setReadTimeout(int timeout) throws CobolException
    {   bean.setBeanProperty("readtimeout", new Integer(timeout));
    }
    
// these are for local transactions
    /**
     * This method starts a Cobol transaction and is used with local transactions.
     * <p>Cobol transactions always include a transaction ID. Therefore a COBOL transaction just makes sure a TRANSACTION ID is set. 
     * This transaction ID will persist for the duration of the {@link EnterpriseServerBean}. Any Cobol programs invoked will be run within the
     * scope of this transaction id.</p>
     * 
     * <p><b>This is valid only for local transactions. To use Global Transactions call xa_start instead</b></p>
     * 
     * @throws CobolException an exception thrown if the transaction cannot be started.
     * 
     * 
     * @see #commitTransaction()
     * @see #rollbackTransaction()
     */
    public void beginTransaction() throws CobolException
    {	bean.setBeanProperty("tranflags",new Integer(BINPUtils.BF_MESSAGE_TRAN_FLAG_NEW_LOCAL));
	connection.begin(); 
    }
    
    /**
     * This method commits a Cobol transaction. 
     * 
     * <p><b>This is valid only for local transactions. To use Global Transactions call xa_end, xa_prepare and xa_commit instead</b></p>
     * 
     * @throws CobolException an exception thrown if the transaction cannot be committed.
     */
    public void commitTransaction() throws CobolException
    {	connection.commit(); 
    }    
    
    /**
     * This method rolls back a Cobol transaction.
     * 
     * <p><b>This is valid only for local transactions. To use Global Transactions call xa_end and then xa_rollback instead</b></p>
     * 
     * @throws CobolException an exception thrown if the transaction cannot be rolled back.
     */
    public void rollbackTransaction() throws CobolException
    {	connection.rollback(); 
    }
    
    /**
     * cobcall calls an Enterprise Server program.
     * 
     * @param programName the Cobol program to be run
     * @param inputparms the input parameter list
     * @param outputparms the output parameter list
     * @return an integer which is the program completion code 
     * @throws CobolException
     * @throws Exception
     */
    public int cobcall(String programName,ParameterList inputparms,ParameterList outputparms) throws CobolException,Exception
    {   return bean.cobcall(programName,inputparms,outputparms);
    }

    /**
     * This method disposes of the EnterpriseServerBean. The session ID is no longer valid.
	 * 
	 * @throws CobolException - an exception thrown due to errors
	 * disposing the bean
     */
    public void dispose() throws CobolException
    {
		try 
		{    bean.dispose();
		}
		catch(Exception e)
		{   throw new CobolException(e);
		}
    }
    
    /**
     * Set the data compression to be on or off.
     * 
     * @param compression if set to true, then data transfers between client and server will be compressed.
     */
    public void setCompression(boolean compression)
    {   bean.setCompression(compression);
    }
    
    /**
     * Set the GUID generation method
     * 
     * @param secure if true then security is improved but requires significant time to generate GUID, 
     * if not set then GUID is generated quickly
     * 
     * @return the result of {@link GUID#SetGUIDGenerationStyle(boolean)}
     */
    public static boolean setSecureGUID(boolean secure)
    {   return GUID.SetGUIDGenerationStyle(secure);
    }
    
    /**
     * Allows the caller to determine how GUIDs are generated.
     * 
     * @return whether GUIDs are generated in the secure style.
     */
    public static boolean IsGUIDGenerationStyleSecure()
    {   return GUID.IsGUIDGenerationStyleSecure();
    }
    
    /**
     * xa_start starts a global transaction on the Enterprise Server system
     * 
     * @throws CobolException
     */
    public void xa_start() throws CobolException
    {   connection.xa_start();
    }
    
    /**
     * xa_commit commits a global transaction on the Enterprise Server system
     * @throws CobolException
     */
    public void xa_commit() throws CobolException
    {   
    	connection.xa_commit();
    }
    
     /**
     * xa_rollback rolls back a global transaction on the Enterprise Server system
     * @throws CobolException
     */
    public void xa_rollback() throws CobolException
    {   connection.xa_rollback();
    }
    
    /**
     * xa_end ends a transaction on the Enterprise Server system
     * @throws CobolException
     */
    public void xa_end() throws CobolException
    {   connection.xa_end();
    }
    
    /**
     * xa_forget abandon a global transaction on the Enterprise Server system
     * @throws CobolException
     */
    public void xa_forget() throws CobolException
    {   connection.xa_forget();
    }
    
    /**
     * xa_prepare prepares a global transaction on the Enterprise Server system
     * @throws CobolException
     */
    public void xa_prepare() throws CobolException
    {   connection.xa_prepare();
    }

    /**
     * xa_start starts a global transaction on the Enterprise Server system
     * 
     * @param xid the transaction id
     * @throws CobolException
     */
    public void xa_start(Xid xid) throws CobolException
    {   connection.xa_start(xid);
    }

    /**
     * xa_end ends a transaction on the Enterprise Server system
     *
     * @param xid the transaction id
     * @param flags the flags
     * @throws CobolException
     */
    public void xa_end(Xid xid,int flags) throws CobolException
    {   connection.xa_end(xid,flags);
    }

    /**
     * xa_commit commits a global transaction on the Enterprise Server system
     *  
     * @param xid the transaction id
     * @param onePhase whether to use one-phase commit, or 2 phase commit
     * @throws CobolException
     */
    public void xa_commit(Xid xid, boolean onePhase) throws CobolException
    {   connection.xa_commit(xid,onePhase);
    }

    /**
     * xa_rollback rolls back a global transaction on the Enterprise Server system
     * 
     * @param xid the transaction id
     * @throws CobolException
     */
    public void xa_rollback(Xid xid) throws CobolException
    {   connection.xa_rollback(xid);
    }

    /**
     * xa_forget abandon a global transaction on the Enterprise Server system
     * 
     * @param xid the transaction id
     * @throws CobolException
     */
    public void xa_forget(Xid xid) throws CobolException
    {   connection.xa_forget(xid);
    }

    /**
     * xa_recover Check for transactions on the Enterprise Server system
     * @throws CobolException
     */
    public void xa_recover() throws CobolException
    {   connection.xa_recover();
    }
    
    /**
     * @return the EnterpriseServer session ID
     */
    public String getSessionId()
    {   return sessionId;
    }
}
