/*
 * Opens a BINP connection to the host and port in the server URN, optionally with wire
 * compression, and moves request and reply messages over it. connect parses the URN as a URI and
 * calls open, which builds the stream, applies the compression property, wraps the socket streams
 * and attaches the auditors registered so far. writeMessageBundle and readMessageBundle then use
 * those wrapped streams. Passivate sends an empty flagged message and reads a status reply.
 * Activate and canRetryOnFailure rebuild the wrappers after the connection restores its socket.
 * Closing and reconnecting are serialized on a lock shared by all instances.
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

public class BINPRemoteCall 
	extends BINPCall 
	implements LocalTransactionConnector, XATransactionConnector, Serializable,BINPAuditorHandler
{

	static ResourceBundle res = ResourceBundle.getBundle(
			"com.norberen.cobol.connector.transport.Resources");

	private BINPStream connection = null;
	private transient  DataOutputStream physicalDos 
			= null;
	private transient  DataInputStream physicalDis 
			= null;
	private int defaultPort = 9003;
	private boolean isConnected = false;
	/**
	 * Initial sleep handed to the stream in open; maxRetrySleep only serves as the default for the
	 * opentimeout property.
	 */
	private int initialSleepAmount = 200;
	private int maxRetrySleep = 900;
	/**
	 * Set by setReadTimeout in seconds and sent as milliseconds on each write.
	 */
	private int readTimeoutInSeconds = 0;
	/**
	 * Inactivity limit in hours: writes and Passivate multiply it by 3,600,000, so 2 becomes
	 * 7,200,000 ms.
	 */
	private int socketTimeoutDueToInactivity = 0;
	private URI uri = null;
	/**
	 * Static, so closes and reconnects from all instances of this class take turns; reconnect
	 * re-enters it on the same thread through disconnect.
	 */
	static Object syncSocketAllocation = new Object();
	/**
	 * Auditors collected by register and attached to the stream at the end of each open.
	 */
	private List auditors = new ArrayList();

	//
	// Making a connection ... 
	//
	public final void connect()
			throws CobolException 
	{
		super.connect();
		try {
			uri = new URI(super.getServerURN());
			// In some cases port number is not given then it should take default port.
			if (uri.getPort() == -1) {
				open(defaultPort, uri.getHost());

			} else {
				open(uri.getPort(), uri.getHost());

			}

			isConnected = true;

		} catch (Exception e) {
			throw new CobolException(e);
		}
	}


	public final void disconnect() 
		throws CobolException
	{

		super.disconnect();
		try {
			// The connection may already be null after an earlier disconnect. A close failure is
			// only printed, and the finally block clears the stream fields either way, so later
			// calls see no connection.
			if (connection != null) {
				synchronized(syncSocketAllocation) {
					connection.close();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
		} finally {
			connection = null;
			isConnected = false;
			physicalDos = null;
			physicalDis = null;
		}
	}


	public  void    reconnect()
		throws CobolException   {
		// Does nothing unless getIsInitial() is true; a failing disconnect is ignored but a
		// failing connect propagates.
		if (getIsInitial()) {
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

	private void open(int port, String hostName)
	throws CobolException
	{	
		long initialSlp = this.initialSleepAmount;
		// These casts run before the try, so a property of another type fails with
		// ClassCastException rather than CobolException; opentimeout defaults to 900 and
		// readtimeout to 0.
		long openTimeOut = ((Long)super.getConnectionProperty("opentimeout", new Long(this.maxRetrySleep))).longValue();
		int readTimeout = ((Integer)super.getConnectionProperty("readtimeout", new Integer(0))).intValue();
		long start = System.currentTimeMillis();

		try {
			if (debug) System.out.println("DEBUG:: About to open socket to " + uri.getHost() + " -> "+ port);
			// The false and the two nulls take the places where the SSL variant passes true, the
			// keystore and its password.
			connection = new BINPStream(hostName, port, openTimeOut, initialSlp, false, null, null, readTimeout, debug);						   
			// Compression is applied before the streams are wrapped, and auditors are attached
			// last, once the stream is set up.
			this.setupCompressionProperties();
			physicalDos = new DataOutputStream (new BufferedOutputStream(connection.getOutputStream()));
			physicalDis = new DataInputStream (new BufferedInputStream(connection.getInputStream()));
			this.registerAuditors();
		} catch (CobolException ce) {
			// A CobolException from the stream passes through unchanged; anything else is printed
			// and wrapped with the elapsed milliseconds, the URI and the port.
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CobolException(res.getString("Exception_throw") + 
					" (elapsed time=" + (double)(System.currentTimeMillis() - start) + ")" + "for " + uri.toString() + " [port=" + port + "]", e);
		}
	}



	private void setupCompressionProperties() {
		String compressionModeValue = (String)super.getConnectionProperty("compression", "none");

		// Mode names match ignoring case. 'full' compresses with watermark 0, 'dynamic' takes the
		// watermark from compress.after (a Long, default 0), and anything else, the default 'none'
		// included, turns compression off. 'dynamic' without compress.after therefore sets the
		// same values as 'full'.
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

	//
	// Down level interface to put some data on the wire ...
	//

	public DataInputStream readMessageBundle()
		throws IOException
	{
		// Reads straight from the buffered socket stream; the reply is kept in dis as well as
		// returned.
		dis = connection.readMessage(physicalDis);
		return dis;
	}


	public byte[] writeMessageBundle()
		throws IOException, CobolException
	{
		int timeout = this.socketTimeoutDueToInactivity * (60 * 60 * 1000);

		Boolean traceProperty = (Boolean)this.getConnectionProperty("trace");

		// The framed message is written directly to the buffered socket stream, with the read
		// timeout converted from seconds to milliseconds.
		byte[] ret = connection.writeMessageBundle( defaultDigestType,
				dos,
				physicalDos,
				byteOutputStream, 
				super.getSessionID(), 
				timeout,
				this.readTimeoutInSeconds * 1000,
				dupByteOutputStream, 
				this.getIsInitial(), 
				transactional, 
				programName,
				traceProperty
		); 

		// Cleared so the previous reply is not read again.
		dis = null;

		return ret;
	}

	//
	//  Passivation is the concept where we actually end the current conversation but reserve the
	// connection back in the pool with the idea that it will be picked up again.
	//

	public void	Activate()
			throws BINPException
	{
		try {
			if (connection != null) {
				// After the connection restores itself, the wrappers are rebuilt over its current
				// streams; an IOException becomes a BINPServerException with the original as
				// cause.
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

		//
		// Since we are going to signial the listener, effectivally we are passivating the 
		// listener.  So set the passivate flag ...
		//
		connection.Passivate(true);
		try
		{
			// An unbuffered stream on the connection output is used here rather than physicalDos.
			DataOutputStream nos = new DataOutputStream(connection.getOutputStream());

			//
			// Just send a message through - it does not matter what it is, we are only interested the bit flip in the
			// header.
			byte[] buffer		 = new byte[0];

			Boolean traceProperty		= (Boolean)this.getConnectionProperty("trace");

			// No digest is used for this message; the inactivity timeout goes over in
			// milliseconds, as on normal writes.
			connection.writeMessageBundle(BINPStream.BF_HHDR_DIGEST_NONE, nos, buffer, connection.getSessionId(), 
					this.socketTimeoutDueToInactivity * (60 * 60 * 1000), 
					this.getIsInitial(), 
					this.transactional, 
					this.programName,
					traceProperty);
			// Compression settings are applied again before the status reply is read.
			this.setupCompressionProperties();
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
		connection.Passivate(false);
	}

	//
	// Up level interface ...
	//

	public boolean  canRetryOnFailure()
	{
		try {
            if (connection != null) {
                // Returns true when the connection reopens, and also when there is no connection
                // at all; false comes only from an IOException while reopening.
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
		try {
				// The value is kept even with no connection, so later writes still send it; a
				// SocketException from a live connection is wrapped.
				this.readTimeoutInSeconds = t;
			 	if (connection != null)
			 		connection.setReadTimeout(t);
		} catch (SocketException se) {
			throw new CobolException("setReadTimeout", se);
		}
	}

	private void registerAuditors() {
		Object as[] = this.auditors.toArray();
		for(int i = 0; i < as.length; i++ ) 
		{
			BINPAuditor binpAuditor = (BINPAuditor)as[i];
			connection.registerBINPAuditor(binpAuditor);
		}

	}

	public void register(BINPAuditor binpAuditor) {
		// Prints a line to standard output on each call. Auditors added after open reach the
		// stream only at the next open.
		System.out.println("register in BINPLocalCall");
		this.auditors.add(binpAuditor);	
	}

	public void setESSocketCloseDueToInactivity(int t)
	throws CobolException
	{
		// Only stored; it takes effect on the next write or Passivate.
		this.socketTimeoutDueToInactivity = t;
	}
}
