/*
 * Runs a BINP session over a socket while writing each request and reply to a trace file. connect
 * splits the server URN at '#' into an address part and a trace file prefix, opens a recorder on
 * the first unused numbered file, and opens a socket to the host and port parsed from the address.
 * writeMessageBundle frames the request built in the inherited byteOutputStream, records the
 * unframed payload and sends the framed bytes; readMessageBundle reads a reply, records it and
 * hands back an in-memory copy. connect must run before either, because both use the connection
 * and recorder it creates.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.connector.transport.utils.BINPSessionRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public  class  BINPRecordSession 
       extends BINPCall 
    implements LocalTransactionConnector, XATransactionConnector, Serializable
{
    /**
     * Besides supplying the failure message in open, this bundle object is also the lock connect
     * holds while picking a trace file name, so that lock is shared by every instance.
     */
    static ResourceBundle res
	= ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");

    private BINPStream connection                = null;
    /**
     * Buffered wrappers over the socket streams, built by open; being transient they are left out
     * when the session is serialized.
     */
    private transient DataOutputStream physicalDos = null;
    private transient DataInputStream physicalDis = null;

    /**
     * Used when the address has no digit after the colon it checks, and also when the address has
     * no colon at all.
     */
    private int     defaultPort                  = 9003;
    private boolean isConnected                  = false;

    private BINPSessionRecorder sessionRecord    = null;
    /**
     * Suffix counter for the trace file name; it starts at 1 for each instance and ends one past
     * the number used, e.g. 3 after picking file _2.
     */
    private int sessionCount = 1;

    /**
     * Resolved addresses keyed by host name, shared by all instances so later connects to the same
     * host reuse the first successful lookup.
     */
    private static ConcurrentHashMap<String,InetAddress> addressCache = new ConcurrentHashMap<String,InetAddress>();



    //
    // Making a connection ... 
    //

    public final void connect() 
	throws CobolException
    {
	super.connect();

	String serverURN     = super.getServerURN();
        int pos              = serverURN.indexOf('#');
        String serverName    = null;
        String recordName    = null;


        //
        // Try to resolve the session record file name ...
        //

        if (-1 == pos) {
            // With no '#', the whole URN is the address and trace files are named
            // mfbinp_trace_N.mfbinp, relative to the working directory.
            recordName   = "mfbinp_trace";
            serverName   = serverURN;
        } else {
            recordName   = serverURN.substring(pos + 1);
            serverName   = serverURN.substring(0, pos);
        }

        File fs = null;

        // Holding the shared lock keeps another instance from checking and creating a file name at
        // the same time as this one.
        synchronized (BINPRecordSession.res) {
            try {
                // Tries prefix_1.mfbinp, prefix_2.mfbinp and so on until a name does not exist: if
                // run_1 and run_2 exist, run_3.mfbinp is recorded to.
                do {
                    fs = new File(recordName+"_"+this.sessionCount+".mfbinp");
                    this.sessionCount ++;
                } while (fs.exists());

                this.sessionRecord = new BINPSessionRecorder(fs);
            } catch (IOException ioe) {
                // fs holds the last name tried, so the message names the file that could not be
                // opened.
                throw new CobolException("Failed to open BINP session recorder file ("+fs+")", ioe);
            }
        }


        //
        // Resolve the port number to connect to ...
        //

	pos       = serverName.indexOf(':');
        if (-1 != pos) {
            String portNum = serverName.substring(pos+1);
            int portP      = portNum.indexOf(':');

            //
            // If next character after ':' is num then specific port is requested, else this is
            // the name of the interface ...
            //
            if (Character.isDigit(portNum.charAt(portP+1))) {
                String aPortNum = portNum.substring(portP+1);
                int portLen = 0;


                // Only the leading run of digits is kept, so trailing text such as '9010/x' still
                // yields 9010.
                while ((portLen != aPortNum.length()) && Character.isDigit(aPortNum.charAt(portLen))) {
                    portLen ++;
                }

                aPortNum    = aPortNum.substring(0, portLen);
                open(Integer.parseInt(aPortNum));
            } else {
                open(defaultPort);
            }
        } else {
            //
            // To do domain socket.
            //
            open(defaultPort);
        }

	// Reached only when open succeeds; a failure there leaves the flag false.
	isConnected = true;
    }


    public  void    reconnect() 
        throws CobolException
    {
        //
        // We have nothing to do for the RECORD logic as the trace file does not 
        // required reconnecting to.
        //
    }


    public final void disconnect() 
	throws CobolException
    {
	// The base class is told first; a failure closing the socket afterwards is rethrown as a
	// CobolException.
	super.disconnect();
	isConnected = false;

        try {  
	    connection.close();
        } catch (IOException ioe) {
            throw new CobolException(ioe);
        }
    }


    //
    // Actual socket handling ...
    //

    private void open(int port)
	throws CobolException
    {
	try {
	    // The host name is resolved through the shared cache before the socket is made; a lookup
	    // or socket failure is wrapped with the bundle's Exception_throw message.
	    connection = new BINPStream(getHostAddress(getHostName()), port);

            physicalDos = new DataOutputStream (
                              new BufferedOutputStream(connection.getOutputStream()));

            physicalDis = new DataInputStream (
                              new BufferedInputStream(connection.getInputStream()));
	} catch (Exception e) {
	    throw new CobolException(BINPRecordSession.res.getString("Exception_throw"), e);
	}
    }


    //
    // Down level interface to put some data on the wire ...
    //

    public DataInputStream readMessageBundle()
	throws IOException
    {
        // The reply is copied out of the stream returned by the connection, sized by available(),
        // so it can be written to the trace and then replayed from memory. The copy is kept in the
        // inherited dis field and also returned.
        DataInputStream s = connection.readMessage(physicalDis);
        int len = s.available(); 

        byte[] data = new byte[len];
        s.readFully(data);

        sessionRecord.writeReplyMessage(data);

        ByteArrayInputStream dataIs = new ByteArrayInputStream(data);
        dis = new DataInputStream(dataIs);

        return dis;
    }


    public byte[] writeMessageBundle()
	throws IOException, CobolException
    {
        // The request is taken as raw bytes; byteOutputStream is then replaced by a fresh stream
        // holding the same bytes, and dos is pointed at it, before both are passed to the framer.
        byte[]  buffer = byteOutputStream.toByteArray();

        //
        // Build a copy of the message to call the server with ...
        //

        byteOutputStream = new ByteArrayOutputStream(buffer.length);
        byteOutputStream.write(buffer);
        dos = new DataOutputStream(byteOutputStream);

        // The framed message goes to this in-memory stream rather than the socket, so it is sent
        // in one write after the payload is recorded.
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dboas     = new DataOutputStream(boas);

        Boolean traceProperty      = (Boolean)this.getConnectionProperty("trace");

        // Both timeout arguments are 0 here, while the network call classes pass their inactivity
        // and read timeouts.
        connection.writeMessageBundle( defaultDigestType,
                                              dos,
                                              dboas,
                                              byteOutputStream, 
					      super.getSessionID(), 
					      0,
					      0,
                                              dupByteOutputStream, 
                                              getIsInitial(), 
                                              transactional,
					      programName,
						traceProperty); 

        byte[] data = boas.toByteArray();

        // The trace receives the unframed payload, not the framed bytes in data, and this payload
        // is also what the method returns.
        sessionRecord.writeMessage(buffer);


        //
        // And send the built message 'data' on the wire ...
        //
        physicalDos.write(data); 
        physicalDos.flush();
        // Clearing dis drops the previous reply, so the next reply has to come through
        // readMessageBundle.
        dis = null;

        return buffer;
    }



    //
    // Up level interface ...
    //

    private static InetAddress getHostAddress(String name)
	throws UnknownHostException
    {
	// Only successful lookups are stored; an unknown host throws UnknownHostException, and the
	// lookup is attempted again on the next call.
	InetAddress addr = addressCache.get(name);
	if (addr == null) {
	    addr = InetAddress.getByName(name);
	    if (addr != null) {
		addressCache.put(name, addr);
	    }
	}
	return addr;
    }


    private String getHostName() 
    {
        String serverName    = super.getServerURN();
        String serverPart    = null;


        //
        // Strip off the session record file name ...
        //

        int pos               = serverName.indexOf('#');
        if (-1 == pos) {
            serverPart   = serverName;
        } else {
            serverPart   = serverName.substring(0, pos);
        }


        //
        // Get rid of interface:
        //

        pos             = serverPart.indexOf(":");

        if (-1 == pos) {
	    return "127.0.0.1";
	} else {
            serverPart    = serverPart.substring(pos + 3, serverPart.length());
	}

        //
        // Get rid of port:

        pos = serverPart.indexOf(':');

        if (-1 == pos) {
	    return serverPart;
        } else {
	    return serverPart.substring(0, pos);
	}
    }


    public Object getConnectionProperty(String keyName)
    {
	// The key CobolConnection returns this session itself; every other key goes to the base class.
	if (keyName.equals("CobolConnection")) {
	   return this;
	} else {
	   return super.getConnectionProperty(keyName);
	}
    }


    public Object getConnectionProperty(String propName, Object defaultVal)
    {
	if (propName.equals("CobolConnection")) {
	   return this;
	} else {
	   return super.getConnectionProperty(propName, defaultVal);
	}
    }


    //
    // Passivation is not required for BINPRecordSession.
    //
    public void	Passivate()
    {
    }


    public void	Activate()
    {
    }


    public boolean  canRetryOnFailure()
    {
	// Always false, so no retry is offered for a recorded session.
	return false;
    }


    /**
     * Read timeouts are not applied to this session's socket.
     */
    public void     setReadTimeout(int t)
	throws CobolException
    {
    }
	
    /**
     * The inactivity timeout is not stored; writeMessageBundle passes 0 in its place.
     */
    public void setESSocketCloseDueToInactivity(int t)
    	throws CobolException
    {
    }

}
