package com.norberen.cobol.connector.transport.nativelib;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.connector.transport.BINPCall;
import com.norberen.cobol.connector.transport.BINPClientCall;
import com.norberen.cobol.connector.transport.BINPStream;
import com.norberen.cobol.connector.transport.LocalTransactionConnector;
import com.norberen.cobol.connector.transport.XATransactionConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

/**
 * Calls COBOL programs in the runtime of this process through the native
 * library of BINPClientCall: each message bundle is handed to the library,
 * which gives back the reply bundle; there is no socket.
 */
public class BINPLocalCall
	extends BINPCall
	implements LocalTransactionConnector, XATransactionConnector, Serializable
{
	private transient BINPStream connection = null;
	private byte[] reply = null;

	public void connect()
		throws CobolException
	{
		super.connect();
		connection = new BINPStream((Socket)null);
	}

	public void reconnect()
		throws CobolException
	{
		// nothing to reconnect to in the same process
	}

	public DataInputStream readMessageBundle()
		throws IOException
	{
		dis = connection.readMessage(new DataInputStream(new ByteArrayInputStream(reply)));
		return dis;
	}

	public byte[] writeMessageBundle()
		throws IOException, CobolException
	{
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();

		byte[] ret = connection.writeMessageBundle( defaultDigestType,
				dos,
				new DataOutputStream(bundle),
				byteOutputStream,
				super.getSessionID(),
				0,
				0,
				dupByteOutputStream,
				this.getIsInitial(),
				transactional,
				programName,
				(Boolean)this.getConnectionProperty("trace"));

		reply = BINPClientCall.BINPClientCall(bundle.toByteArray(), super.getServerURN().getBytes());
		dis = null;

		return ret;
	}

	//
	// Passivation is not required in the same process.
	//
	public void	Passivate()
	{
	}

	public void	Activate()
	{
	}

	public boolean	canRetryOnFailure()
	{
		return false;
	}

	public void	setReadTimeout(int t)
		throws CobolException
	{
	}

	public void setESSocketCloseDueToInactivity(int t)
		throws CobolException
	{
	}
}
