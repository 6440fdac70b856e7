package com.norberen.cobol.connector;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.connector.transport.BINPCall;
import com.norberen.cobol.connector.transport.BINPClientException;
import com.norberen.cobol.connector.transport.CobolConnection;
import com.norberen.cobol.lang.ParameterList;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * A generic bean that can be manipulated by the NorbeRen Connector for Java
 * wizard.
 * <p>
 * A PureCobolBean may exist in two states, constructed but not connected and
 * connected.
 * <p>
 * A purecobolbean is not connected if the connection property is null.
 * <p>
 * A purecobolbean maybe explicitly disconnected by calling the Disconnect() method;
 * dispose() will also tell the server to disconnect where possible.
 * <p>
 * It is recommended that setRemoteBeanURL is invoked immediately the bean has been
 * constructed.
 */

@SuppressWarnings("serial")
public class PureCobolBean implements Serializable {

	/**
	 * holds the connection to the server
	 */

	private CobolConnection connection;

	/**
	 * The connection URI
	 */

	private String currentbeanURI = null;
	
	/**
	 * Pool of current active connections
	 */
	
	private static ConcurrentHashMap<String, PureCobolBean> activeConnectionPool = new ConcurrentHashMap<String, PureCobolBean>(16);

	/**
	 * debug is set if we are to display information about the beans
	 * for development purposes.
	 */
	
	final static boolean debug = false;

	private boolean disconnected = false;

	private SocketTimeoutException socketTimedOut = null;//keep track if an ES request has timed out
	
	private boolean passivated = false;

	public static int MAX_READ_TIMEOUT = 2147483,//Integer.MAX_VALUE is just way too big! -- that's approx 24 days.
					  MAX_ES_SOCKET_CLOSE_INACTIVE = 24 * 4;//96 hours if a socket is inactive -- increments are in hours
	
	/**
	 * Construct a default bean -- it should be noted that the bean is not connected 
	 * to any server and setRemoteBeanURL should be used to define which server we want to connect to.
	 * 
	 * @throws Exception
	 * 
	 */

	public PureCobolBean() throws CobolException, Exception {
		
	}


	/**
	 * Set the remoteAddress for this bean and the bean will be created at the 
	 * remoteURI target.
	 *
	 * 
	 * @param remoteAddress address of target to create remote bean upon
	 * 
	 * @throws CobolException
	 */

	/*
	 * This method is almost identical to setBeanProperty except that dependancy on having a
	 * server address makes this slightly different.
	 */

	public void setRemoteBeanURL(String remoteAddress) throws CobolException {
		
		socketTimedOut = null;
		
		if( remoteAddress == null )
			throw new CobolException("No URI given");

		// we've already been connected before -- stale data !

		if( connection != null )
			throw new CobolException("bean is already connected to " + connection.getServerURN() );

		/*
		 * Basic validation of the URI using connector without the protocol on the front
		 * this has to be valid for a NOP call!
		 */
		
		if( remoteAddress.indexOf("://") == 0 )
			throw new CobolException("Invalid URI given (" + remoteAddress + ")");

		connection = CobolConnection.createConnection(remoteAddress);
	
		//TODO check if we already have something in the pool for this 

		if( null != connection ) 
			activeConnectionPool.put( connection.getSessionID(), this);
		
		currentbeanURI = remoteAddress;
		//must be removed in disconnect and if reconnection is attempted and if execute was actually successful
		setBeanProperty("CobolConnection", connection );//we need a target in order to properly execute on the var
														//so it has to go in here 
	}


	/**
	 * Allows a user to distingish whether we are one of the bean within the pool or
	 * not.
	 * 
	 * Generally this value is set internally but it may be set specifically when 
	 * trying to synchronise a set of bean in order to achieve a particular objective.
	 * 
	 * 
	 * @param isInitial
	 * 
	 * @throws CobolException
	 */

	public void setBeanIsInitial(boolean isInitial) throws CobolException {
		
		try
		{	
			if ( connection == null )
			{
				setRemoteBeanURL( currentbeanURI );
			
				//if connection still null - then throw an exception
							
				if ( connection == null )
					throw new CobolException("Bean needs to be connected to perform a setBeanIsInitial invocation");
			}

			// sets the bean initial flag at the server
			connection.execute(CobolConnection.OPTYPE_SETISINITIAL, null, null, Void.class, new Boolean(isInitial), null);
		
			setBeanProperty("BeanInitialProperty",new Boolean(isInitial));
		
		}
		catch(CobolException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new CobolException(e);
		}

	}

	/**
	 * Test to ensure if the bean URI is actually set -- connect internally 
	 * opens a connection to the bean.
	 * 
	 * @return true if connected to a valid bean reference
	 * 
	 * 
	 */

	public boolean isConnected() {
		return (connection != null);
	}

	public String getServerURN() {
		return connection != null ? connection.getServerURN() : null;
	}
	

	/**
	 * Determine if we are the first or last bean at the server -- some of 
	 * the detail of this depends on whether we are middle-tiered -- application 
	 * designers don't need to something with this and may wish their application to 
	 * use the default behaviour within session beans.
	 * 
	 * @return true if the initial is null
	 * @throws CobolException 
	 * 
	 */

	public boolean initialIsNull() throws CobolException {

		Object value = null;

		if ( connection == null )
			throw new CobolException("connection is not active");

		value = connection.getConnectionProperty("BeanInitialProperty");
	
		if (value != null)
			return false;
		else
			return true;
	}

	/**
	 * Determine if we are the first or last bean at the server -- some of the
	 * detail of this depends on whether we are middle-tiered -- application
	 * designers don't need to something with this and may wish their application
	 * to use the default behaviour within session beans.
	 * 
	 * @return the value of the initial property
	 * @throws CobolException if not connected or if the initial property is not set
	 * 
	 */
	
	public boolean getIsInitial() throws CobolException {
		
		if ( connection == null )
			throw new CobolException("connection is not active");
		
		Object value = connection.getConnectionProperty("BeanInitialProperty");
		
		if (value != null)
			return ((Boolean)value).booleanValue();
		else
			throw new CobolException("BeanInitialProperty not set");
	}

	/**
	 * Set's the property value at the server &apos;as is&apos; using the 
	 * standard datatype mappings, the name will be stored in a case sensitive fashion so the caller 
	 * will need to ensure that the name is set in a consistent manner.
	 * 
	 * @param name is the name of the property that you would like to set
	 * @param value is the value of the object that you want to set
	 * 
	 * @throws CobolException raised if not connected to a bean
	 */

	public void setBeanProperty(String name, Object value)
			throws CobolException {

		//optimisation as for if ( isInitial && ! erm interesting you can still do this if reconnected
		//so we can't actually cacheable unless you know it is still active i.e. when they've keep a reference to it
		//so this value is actually based on something!

		if (connection == null) {
			throw new CobolException(
					"Bean needs to be connected to perform a setBeanProperty");
		}

		connection.setConnectionProperty(name, value);
	}
	
	/**
	 * Retrieved the cached value stored at originating server -- normally
	 * you should have set the property using setBeanProperty at some point
	 * before trying to retrieve -- if not the value will be null although
	 * in some certain cases it may be possible to set a default value for the
	 * property itself.
	 * 
	 * @param name the name of the property that you would like to retrieve
	 */

	public Object getBeanProperty(String name) {
		return getBeanProperty(name, null);
	}
	
	public Object getBeanProperty(String name, Object defaultValue) {
		if( name.equals("CobolConnection") )
		{
			
			if ( connection == null )
				try {
					setRemoteBeanURL( currentbeanURI );
				} catch (CobolException e) {
					// do nothing
					return null;
				}
			}

		if ( connection == null )
			return defaultValue;
		
		return connection.getConnectionProperty( name, defaultValue );
	}


	//select a cobol program to process -- note that in general
	//this should have been done prior to this particular invocation

	/* since a connection can be created with cobcall and other invocations
	 * we need to be able to cope with setting and getting properties on a default call if
	 * it's not already set
	 */

	public int cobcall(String cobolProgram) throws CobolException, Exception {
		return cobcall(cobolProgram, null, null);
	}

	
	/**
	 * Executes a cobcall on the targetted cobolProgram -- the parameter lists correspond to the output of a parameter 
	 * definition (sender=inParams,receiver=outParams conventions). Note that at the wrapper level it is possible to call
	 * the same method with the different calling conventions -- see the documentation for more details.
	 * 
	 * @param cobolProgram -- program to target for execution
	 * @param inParams in parameter list (may be null)
	 * @param outParams out parameter list (may be null)
	 * 
	 * @throws CobolException -- errors raised by communication
	 * @throws SocketTimeoutException -- raised if timing out -- bean is now dead (as far as clients are concerned) 
	 * although the server still is in call. A disconnect attempt will be made at the server.
	 *            
	 */

	public int cobcall(String cobolProgram, ParameterList inParams,
			ParameterList outParams) throws CobolException, Exception {
		
		
		if (socketTimedOut != null) {
			// a socket has timed out on this bean / connection
			throw new CobolException("cobcall", socketTimedOut );
		}

		// If disconnected is true and connection (getBeanProperty("CobolConnection")
		// is null - then trigger off a connection - and notify the user that he need to
		// reloadstate.

		if (disconnected && connection == null) {
			// reloadstate
			setRemoteBeanURL(currentbeanURI);
			setBeanIsInitial(true);
			disconnected = false;
		}


		Integer returnCode;
	
		try {
			// invokes the program
			returnCode = (Integer) connection.execute(CobolConnection.OPTYPE_COBCALL,null,cobolProgram, Integer.class, inParams, outParams);
		} catch (SocketTimeoutException ste) {
			socketTimedOut = ste;
			if ( null != connection )
				activeConnectionPool.remove ( connection.getSessionID() );//if we got here then we're stutty been and transparently disconnected
			/*
			 * Erm the thing is that if we have timed out then the socket is trashed so
			 * lets just close
			 */
			// do lots of clever stuff here to try and ensure that you disconnect
			// and also the freely disconnected is forced i.e. don't keep trying
			
			
			
			// if you timed out while you were initial then you need to ensure you try
			//and disconnect otherwise the server port will not be able to be returned 
			
			
			
			if (getBeanProperty("BeanInitialProperty") != null ) {
				try {
					if (!getIsInitial()) {
						// disconnects at the server
						connection.execute(CobolConnection.OPTYPE_DISPOSE,null, null, Void.class, null, null);
					}
				} catch (SocketTimeoutException ste2) {
					//nothing on this
					//TODO log this for audit
					
				}
			}
			
			
			connection.disconnect();	
			connection.removeConnectionProperty("CobolConnection");
			connection = null;

			// -- flip to exception!
			
			//TODO rename activeConnectionPool to connectionPool?
			
			throw ste;
		}

	
		/*
		 * we need to return 0 if null value if called from standard object receivers
		 */
		
		if ( returnCode == null ) 
			return 0;
		
	
		return returnCode.intValue();
	}

	/**
	 * Destroy will simply discard the bean, but also forceably tell the server to disconnect and 
	 * physically close the bean if it is an initial reference.
	 * 
	 * Note that after the calling java.beans.destroy it is advised that the reference to the bean 
	 * be set to null as well.
	 */

	public void dispose() throws CobolException, Exception {
		
		if (socketTimedOut != null) 
			throw new CobolException("dispose", socketTimedOut );
		
		if ( connection != null ) //then attempt disconnection
		{
			String sessionID = connection.getSessionID();
			
			if( null != sessionID )
				activeConnectionPool.remove( sessionID );

			try {
				
				if ((getBeanProperty("BeanInitialProperty") != null)
						&& (!getIsInitial()))
					connection.execute(CobolConnection.OPTYPE_DISPOSE,null, null, Void.class, null, null);
			} finally {

				connection.disconnect();
				connection.removeConnectionProperty("CobolConnection");
				connection = null;
				//NOT NECESSARY but we may as well do it (setting reference to null)
				
			//	does this happen in here lets say it happens at the server and it happens at the client
			//  because if it happens in here than at the server we need to take care.
			}
		}

	}


	/**
	 * This will scrap the connection to the bean location -- if you are a middle 
	 * tiered connection then you will also need to destroy the bean from the 
	 * end point.
	 * 
	 * Unless you really know what you are doing, it is highly advisable that you call the dispose() method 
	 * in this class. The dispose method in this case will automatically destroy all 
	 * server side connection (where possible) -- note if you do a Disconnect you will not
	 * be able to tell the server to do a disconnect at the end point java side.
	 *
	 */
	
	public void Disconnect() throws CobolException {
		if (connection != null) {

			if ( connection.getSessionID() != null )
				activeConnectionPool.remove( connection.getSessionID() );

			synchronized (this) {
				
				connection.disconnect();
			
				connection.removeConnectionProperty("CobolConnection");
			
				connection = null;
				disconnected = true;
				
			}
		}
	}
	
	
	/**
	 * 
	 * @param sessionID -- a connection may be retrieved from the active connection list if it is active
	 * @return PureCobolBean or null of none is found
	 */

	public static PureCobolBean getActiveConnection( String sessionID )	{
		return activeConnectionPool.get( sessionID );
	}

	
	/**
	 * Returns a collection of the beans currently held in the active connection pool.
	 * 
	 * The easiest way maybe get a non-iterative value from the collection i.e. use
	 * toArray from thus:
	 * 
	 * <pre>
	 * Object list[] = PureCobolBean.getActiveConnections().toArray();
	 * </pre>
	 * 
	 * @return Collection<PureCobolBean> of all active connections
	 */

	public static Collection<PureCobolBean> getActiveConnections() {
		return activeConnectionPool.values();
	}
	
	/**
	 * 
	 * @return number of active connections
	 */
	
	public static long getActiveConnectionCount() {
		
	
		
		long count = 0;
		
		Collection<PureCobolBean> activeConnections = PureCobolBean.getActiveConnections();
		
		if ( null != activeConnections ) {
			
			for ( PureCobolBean pureCobolBean : activeConnections ) {
				
				if ( null != pureCobolBean ) {
				
					if ( pureCobolBean.isConnected() )
						++count;
				}
			}
			
			return count;
		} 
		
		return 0; //paranoid -- return 0 if null
		
	}
	
	/**
	 *  A  easy means of accessing active and inactive connections
	 *  
	 *  <p>
	 *  
	 * Note that this might be a really, very long list if you have a lot of connections that are active
	 * or have been active.
	 * <p>
	 * 
	 * @return [in]actives in text format 
	 */
	
	public static String getActiveConnectionDebugInfo() {
		
		StringBuffer returnString = new StringBuffer();
		
		Collection<PureCobolBean> activeConnections = PureCobolBean.getActiveConnections();
			
		long count = 0;
		
		for ( PureCobolBean pureCobolBean : activeConnections ) {
			
			if ( null != pureCobolBean )
			{
						
				if ( null == pureCobolBean.connection ) 
					returnString.append(" - PureCobolBean without a connection!");//this should never happen, but it's paranoia
				else
				{
					
					
					if ( pureCobolBean.isConnected() ) {
						returnString.append("Active   : ");
						count++;
					}
					else
						returnString.append("Inactive : ");
				
					returnString.append(pureCobolBean.connection.getSessionID());
					returnString.append(" == ");
					returnString.append(pureCobolBean.currentbeanURI);
			
					returnString.append(",IsPassivastd = ");
					returnString.append(pureCobolBean.passivated);
						
					returnString.append("\n");
				}
			}
		}
		
		return returnString.toString();
		
	}

	/**
	 * Sets the enhanced trace flag -- if the flag is set then additional information will be 
	 * provide at the server to trace the creation etc of JavaBeans -- also it will allow the 
	 * capturing of environment variables and parameter like information
	 * 
	 * @param enhancedTrace is the flag to use --- default is false
	 * 
	 */

	public void setEnhancedTrace( boolean enhancedTrace ) throws CobolException {
		setBeanProperty("enhancedTrace", new Boolean( enhancedTrace ) );
	} 


	/**
	 * Returns the <b>current</b> setting for enhanced tracing at the server as set by 
	 * setEnhancedTrace
	 * 
	 * @return the flag to used --- or the default of false
	 * 
	 */

	public boolean getEnhancedTrace() throws CobolException {
		return ((Boolean)getBeanProperty("enhancedTrace", Boolean.FALSE)).booleanValue();
	} 
	
	public void resetDupStream()	{
		
		if ( connection instanceof BINPCall )
		{
			((BINPCall)connection).getDupStream().reset();
		}
	}
	
	/**
	 * Sets the trace flag -- this only gives us tracing that the the point where the
	 * bean was created --- NOT from the point when it was subsequently connected to!
	 * 
	 * @param trace is the flag to use --- default is false
	 * 
	 */

	public void setTrace( boolean trace) throws CobolException {
		setBeanProperty("trace", new Boolean( trace ) );
	} 


	/**
	 * Returns the <b>current</b> setting for tracing at the server  
	 * 
	 * @return the flag to used --- or the default of false
	 * 
	 */

	public boolean getTrace() throws CobolException {
		return ((Boolean)getBeanProperty("trace", Boolean.FALSE)).booleanValue();
	} 

	
	/* sessionIDs implies cardinality between cached IDs and serverbeans
	 * so after a create and handshake 
	 */

	public void Passivate() throws CobolException {
		connection.Passivate();
		passivated = true;
	}
	
	
	public void Activate() throws CobolException {
		if ( ! passivated )
			throw new BINPClientException("Sorry can not activate a already active connection");
	
		
		connection.Activate();
		passivated = false;
	}

	/**
	 * A connection may timeout if it cannot actually physically talk to a EntireServer JVM &amp; vice-versa, this allows
	 * the user to define the degree of patience required.
	 * <p>
	 * A host name may resolve to several hosts -- this means that if one host is 
	 * down then it may try and talk to another.  Each host (whatever the number) will be tried at least
	 * once.  
	 * <p>
	 * If a timeout is set then this will therefore cause the setRemoteBeanURL(...) to take a very long time.
	 * <p>
	 * A timeout of 0 is the equivalent of (and indeed use's Socket semantics) of wait forever
	 */
	
	public void setTimeout( long timeout ) throws CobolException {
		setBeanProperty("opentimeout", new Long(timeout) );
	}

	public long getTimeout( ) {
		Long defaultTimeout = new Long(0);
		return ((Long)getBeanProperty("opentimeout", defaultTimeout)).longValue();
	}
	
	public String getSessionIdentifier( ) {
		return connection != null ? connection.getSessionID() : null;
	}

	public void setReadTimeout ( int timeout ) throws CobolException {
		
		if ( ( timeout > MAX_READ_TIMEOUT)  || ( timeout < 0 ) )
			throw new CobolException("setReadTimeout",new IllegalArgumentException("setReadTimeout"));;

		setBeanProperty("readtimeout",new Integer( timeout * 1000 ));
		
		if ( null != connection )
			connection.setReadTimeout( timeout );		
		
		
	}

	/**
	 * @return the read timeout in seconds
	 */
	
	public int getReadTimeout() {
		Integer defaultTimeout = new Integer(0);
		int rTimeout = ((Integer)getBeanProperty("readtimeout",defaultTimeout)).intValue();
		
		if ( rTimeout == 0 ) 
			return 0;
		else
			return rTimeout / 1000;
	}

	
	public void setESSocketCloseDueToInactivity ( int hours ) throws CobolException {
		
		
		if ( ( hours > MAX_ES_SOCKET_CLOSE_INACTIVE )  || ( hours < 0 ) )
			throw new CobolException("setESSocketCloseDueToInactivity",new IllegalArgumentException("setESSocketCloseDueToInactivity"));;
			
		setBeanProperty("ESSocketCloseDueToInactivity",new Integer( hours * 60 * 60 * 1000 ));
		
		if ( null != connection )
			connection.setESSocketCloseDueToInactivity( hours );	
		
	}

	/**
	 * @return the number of hours before a socket will be closed if inactive
	 */
	
	public int getESSocketCloseDueToInactivity() {
		Integer defaultTimeout = new Integer(0);
		int rTimeout = ((Integer)getBeanProperty("ESSocketCloseDueToInactivity",defaultTimeout)).intValue();
		
		if ( rTimeout == 0 ) 
			return 0;
		else
			return rTimeout / ( 60 * 60 * 1000 );
	}
	
	
	/**
	 * 
	 *  TODO move this out from here into the capability handler containing them.
	 *  otherwise we're propogating capabilities.
	 *  
	 */
	
	public void setCompression ( boolean enable ) {
		
		if ( enable )
			connection.setConnectionProperty( "compression", "full" ); 
		else
			connection.removeConnectionProperty("compression");
		
		connection.removeConnectionProperty("compress.after");//remove from both cases
		
	}
	
	public void setCompressionWaterMark ( long waterMark ) {
		
		if ( waterMark != 0 )
		{
			connection.setConnectionProperty( "compression", "dynamic" );
			connection.setConnectionProperty( "compress.after", new Long( waterMark ) );
		}
		else
		{
			connection.setConnectionProperty( "compression", "full" );
			connection.removeConnectionProperty("compress.after");
		}
		
	}
		
}
