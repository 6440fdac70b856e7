/*
 * Opens a BINP stream in SSL mode to the host and port in the server URN, taking the keystore and
 * its password from the URI user info, and moves request and reply messages over it. connect
 * parses the URN and calls open, which builds the stream, attaches registered auditors, applies
 * the compression property and wraps the socket streams. Reads and writes then go through those
 * wrappers and return null when there is no connection. Passivate, Activate and canRetryOnFailure
 * manage the same stream, while disconnect and reconnect are serialized on a lock shared by every
 * instance of this class.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.xerces.util.URI;

public class BINPSSLRemoteCall 
	extends BINPCall
	implements LocalTransactionConnector, XATransactionConnector, BINPAuditorHandler, Serializable
{        
     static ResourceBundle res = ResourceBundle.getBundle(
			"com.norberen.cobol.connector.transport.Resources");

  	private BINPStream connection                    = null;
	private transient  DataOutputStream physicalDos  = null;
	private transient  DataInputStream  physicalDis  = null;

	private int defaultPort                  = 9003;
	private boolean isConnected                  = false;

	private int initialSleepAmount               = 200;
	/**
	 * Default for the opentimeout property: 200 here, against 900 in the non-SSL call.
	 */
	private int maxRetrySleep                    = 200;
	private int readTimeoutInSeconds = 0;
	private int socketTimeoutDueToInactivity = 0;
	/**
	 * Filled from the URI user info in connect and passed to the SSL stream; left unchanged when
	 * the URN has no user info or no colon in it.
	 */
	private String keystore;
	private String keystorePassword;


    private URI uri;

	/**
	 * Static, so disconnects and reconnects of all instances take turns; reconnect re-enters it on
	 * the same thread through disconnect.
	 */
	static Object          syncSocketAllocation = new Object();


	//
	// Making a connection ... 
	//

	public final void connect() 
	throws CobolException
	{
		super.connect();

		//
		// Get a URI representation of the resolved connection string; any user info
		// holds the keystore and its password ...
		//
		String uriStr = super.getServerURN();
		
		try
		{
			uri = new URI(uriStr);
			// User info is split at its first colon: 'ks.jks:pa:ss@host' gives keystore 'ks.jks'
			// and password 'pa:ss'.
			String ui = uri.getUserinfo();
			if (ui != null)
			{
				int colonIndex = ui.indexOf(':');
				if (colonIndex != -1)
				{
					keystore = ui.substring(0,colonIndex);
					keystorePassword = ui.substring(colonIndex+1);
				}
			}
		}
		catch (URI.MalformedURIException e)
		{
			// Only URI parse errors are wrapped here; open is called outside the try, so its
			// CobolException reaches the caller unchanged.
			throw new CobolException(e);
		}
		//
		// We need to connect to either what has been specified in the connection string, or pick up a default one
		// if the connection string has not specified one.
		//
		if (uri.getPort() == -1)
			open(defaultPort);
		else
			open(uri.getPort());
		//
		// We are now connected ...
		//
		isConnected= true;
	}


	public final void disconnect() 
	throws CobolException
	{
		super.disconnect();

		// A close failure is only printed; the connection is cleared either way, while the wrapped
		// streams are left as they were.
		try {
			if (connection != null) {
				synchronized(syncSocketAllocation) {
					connection.close();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
		}

		connection = null;
		isConnected = false;
	}


	public  void    reconnect() 
	throws CobolException   {
		// Acts only when getIsInitial() is true; disconnect errors are ignored and connect errors
		// propagate.
		if (this.getIsInitial()) {
			synchronized(syncSocketAllocation) {
				try {
					disconnect();
				} catch (Exception ignore) {}

				connect();
			}
		}
	}


	//
	// Actual socket handling ...
	//

	private void open(int port)
	throws CobolException
	{
		long initialSlp = this.initialSleepAmount;
		// Read before the try: opentimeout must be a Long and readtimeout an Integer, or the cast
		// fails outside the CobolException wrapping.
		long openTimeOut = ((Long)super.getConnectionProperty("opentimeout", new Long(this.maxRetrySleep))).longValue();
		int readTimeout = ((Integer)super.getConnectionProperty("readtimeout", new Integer(0))).intValue();
		long start = System.currentTimeMillis();

		try {
			if (debug) System.out.println("DEBUG:: About to open socket to " + getHostName() + " -> "+ port);
			// true selects SSL, and the keystore pair taken from the URI is passed with it; the
			// host comes from the parsed URI.
			connection = new BINPStream(getHostName(), port, openTimeOut, initialSlp, true, keystore, keystorePassword, readTimeout, debug);	
			// Auditors are attached here before compression is set and before the streams are
			// wrapped, the reverse of the non-SSL order.
			this.registerAuditors();
			//
			// Handle the compression wire level property ...
			//
			this.setupCompressionProperties();

			//
			// Use the streams for further access and reading ...
			//
			physicalDos = new DataOutputStream (new BufferedOutputStream(connection.getOutputStream()));
			physicalDis = new DataInputStream (new BufferedInputStream(connection.getInputStream()));
		} catch (CobolException ce) {
			// A CobolException passes through; other failures are printed and wrapped with the
			// elapsed milliseconds and host:port.
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CobolException(res.getString("Exception_throw") +
					" (elapsed time=" + (double)(System.currentTimeMillis() - start) + ")" + "for " + getHostName() + ":" + port, e);
		}
	}



	//
	// Down level interface to put some data on the wire ...
	//

	public DataInputStream readMessageBundle()
	throws IOException
	{
		// Returns null instead of throwing when disconnected.
		if (connection != null) {
			dis = connection.readMessage(physicalDis);
			return dis;
		} else {
			return null;
		}
	}


	public byte[] writeMessageBundle()
	throws IOException, CobolException
	{
		if (connection != null) 
		{
			// Inactivity hours to milliseconds, e.g. 3 becomes 10,800,000.
			int timeout = this.socketTimeoutDueToInactivity * (60 * 60 * 1000);

			Boolean traceProperty = (Boolean)this.getConnectionProperty("trace");
			// The framed request goes straight to the buffered socket stream, with the read
			// timeout in milliseconds.
			byte[] ret = connection.writeMessageBundle( defaultDigestType,
					dos,
					physicalDos,
					byteOutputStream, 
					super.getSessionID(), 
					timeout, 
					this.readTimeoutInSeconds*1000,
					dupByteOutputStream, 
					this.getIsInitial(), 
					transactional,
					programName,
					traceProperty); 

			// Cleared so the previous reply is not read again.
			dis = null;

			return ret;
		} else {
			return null;
		}
	}


	public void	Activate()
	throws BINPException
	{
		try {
			if (connection != null) {
				// Wrappers are rebuilt over the connection's current streams, and an IOException
				// is turned into a BINPServerException with the original as cause.
				connection.Activate();
				physicalDos = new DataOutputStream (new BufferedOutputStream(connection.getOutputStream()));
				physicalDis = new DataInputStream (new BufferedInputStream(connection.getInputStream()));
			}
		} catch (IOException ioe) {
			BINPException mce = new BINPServerException("Activate failed");
			mce.initCause(ioe);
			throw mce;
		}
	} 


	public void	Passivate()
	throws BINPException
	{
		if (connection == null) 
			return;


		// The passivate flag is raised before the empty message is sent and lowered only after the
		// status reply has been read.
		connection.Passivate(true);
		try
		{
			// Unbuffered stream on the connection output; unlike the non-SSL variant, compression
			// is not reapplied in this method.
			DataOutputStream nos = new DataOutputStream(connection.getOutputStream());

			//
			// Just send a message through - it does not matter what it is, we are only interested the bit flip in the
			// header.
			byte[] buffer		 = new byte[0];

			Boolean traceProperty		= (Boolean)this.getConnectionProperty("trace");

			connection.writeMessageBundle(BINPStream.BF_HHDR_DIGEST_NONE, nos, buffer, connection.getSessionId(), 
					this.socketTimeoutDueToInactivity * (60 * 60 * 1000), 
					this.getIsInitial(), 
					this.transactional,
					this.programName,
					traceProperty);
			// A failure here or in the write throws BINPServerException carrying the original
			// cause.
			super.readStatusMessage(true);
		}
		catch (Exception ex) 
		{
			BINPException mce  = new BINPServerException("Passivate failed");
			mce.initCause(ex);
			throw mce;
		}
		//
		// Finally turn off the passivation as we are back online ...
		//
		this.connection.Passivate(false);
	}



	//
	// Up level interface ...
	//
	private String getHostName() 
	{
		// The host part of the URI, without the user info
		return uri.getHost();
	}


	public boolean  canRetryOnFailure()
	{
		try {
			if (connection != null) {
				// Returns true also when there is no connection; false only when reopening throws
				// IOException.
				connection.reOpenClosedConnection();
				physicalDos = new DataOutputStream (new BufferedOutputStream(connection.getOutputStream()));
				physicalDis = new DataInputStream (new BufferedInputStream(connection.getInputStream()));
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
			return false;
		} 

		return true;
	}


	public void     setReadTimeout(int t)
	throws CobolException
	{
		try
		{
			 // Seconds are stored before the connection is touched, so later writes still use them
			 // when no connection exists yet.
			 this.readTimeoutInSeconds = t;
			 if (null != connection)
			 	connection.setReadTimeout(t);
		}
		catch (SocketException e)
		{
			throw new CobolException(e);
		}
	}

	private void registerAuditors() {
		// Works from a copy of the list; only auditors registered before open are attached.
		Object as[] = this.auditors.toArray();
		for(int i = 0; i < as.length; i++ ) 
		{
			BINPAuditor binpAuditor = (BINPAuditor)as[i];
			connection.registerBINPAuditor(binpAuditor);
		}

	}

	public void register(BINPAuditor binpAuditor) {
		this.auditors.add(binpAuditor);	
	}

	/**
	 * Declared after the methods that use it, but initialized with the other fields when the
	 * object is built.
	 */
	private List auditors = new ArrayList();

	private void setupCompressionProperties() {
		String compressionModeValue = (String)super.getConnectionProperty("compression", "none");

		// Mode names match ignoring case: 'full' uses watermark 0, 'dynamic' uses compress.after
		// (a Long, default 0), and any other value turns compression off.
		if (compressionModeValue.compareToIgnoreCase("full") == 0) {
			connection.setCompress(true);
			connection.setCompressionWaterMark(0);
		} else if (compressionModeValue.compareToIgnoreCase("dynamic") == 0) {
			Long compressAfterValue = (Long)super.getConnectionProperty("compress.after", new Long(0));
			connection.setCompress(true);
			connection.setCompressionWaterMark(compressAfterValue.longValue());
		}
		else
			connection.setCompress(false);
	}


	public void setESSocketCloseDueToInactivity(int t)
	throws CobolException
	{
		// Hours; it takes effect on the next write or Passivate.
		this.socketTimeoutDueToInactivity = t;
	}
}
