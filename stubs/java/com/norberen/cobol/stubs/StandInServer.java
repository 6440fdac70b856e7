/*
 * STAND-IN for the COBOL application server, a host program that cannot be had here.
 * It speaks the MF BINP wire protocol as the library writes and reads it, on loopback only,
 * and runs a few programs of its own (ECHO, ADD, WAIT, FAIL, DROP) so that every job of the
 * library can run end to end. It is no part of the library.
 *
 * Start: mvn -q exec:java -Dexec.args="9003"   (TLS: -Dexec.args="9003 --tls keystore.jks password")
 */
package com.norberen.cobol.stubs;

import com.norberen.cobol.connector.transport.BINPStream;
import com.norberen.cobol.connector.transport.BINPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements Runnable
{
    private static final String[] PROGRAMS = { "ECHO", "ADD", "WAIT", "FAIL", "DROP" };

    private ServerSocket serverSocket;

    /** one parameter as received: its usage, type and data (leaves) or elements (records, arrays) */
    static class Value
    {
        int usage;
        int type;
        byte[] data;
        Vector elements;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9003;
        StandInServer server = (args.length > 3 && args[1].equals("--tls"))
                ? start(port, args[2], args[3]) : start(port, null, null);
        System.out.println("Stand-in COBOL server listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /**
     * Starts the server on loopback; port 0 picks a free port. With a keystore it speaks TLS.
     */
    public static StandInServer start(int port, String keystore, String password) throws Exception
    {
        StandInServer server = new StandInServer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (keystore == null)
        {
            server.serverSocket = new ServerSocket(port, 50, loopback);
        }
        else
        {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new FileInputStream(keystore), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server.serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
        Thread t = new Thread(server, "stand-in-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException
    {
        serverSocket.close();
    }

    public void run()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run()
                    {
                        serve(socket);
                    }
                }, "stand-in-connection");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    /** reads bundles on one connection until the client closes it */
    private static void serve(Socket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true)
            {
                ByteArrayOutputStream bundle = new ByteArrayOutputStream();
                DataOutputStream bundleOut = new DataOutputStream(bundle);
                byte[] start = new byte[16];
                try
                {
                    in.readFully(start);
                }
                catch (EOFException eof)
                {
                    break;
                }
                bundleOut.write(start);
                byte[] header = new byte[new DataInputStream(new ByteArrayInputStream(start, 12, 4)).readInt()];
                in.readFully(header);
                bundleOut.write(header);
                byte[] payload = new byte[(int) new DataInputStream(new ByteArrayInputStream(header)).readLong()];
                in.readFully(payload);
                bundleOut.write(payload);

                byte[] reply = handle(bundle.toByteArray());
                if (reply == null)
                {
                    break;
                }
                out.write(reply);
                out.flush();
            }
        }
        catch (IOException e)
        {
            System.out.println("stand-in: connection ended: " + e);
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Answers one request bundle with a reply bundle, or null where the connection is to be
     * dropped. The native library stand-in calls this too.
     */
    public static byte[] handle(byte[] bundle) throws IOException
    {
        // the header fields that decide how to answer
        DataInputStream raw = new DataInputStream(new ByteArrayInputStream(bundle));
        raw.skipBytes(16);
        raw.readLong();
        int flags = raw.readInt();
        byte digestType = 0;
        if ((flags & BINPStream.BF_HHDR_FLAG_DIGEST_INCLUDED) != 0)
        {
            digestType = raw.readByte();
            raw.skipBytes(raw.readInt());
        }
        String headerSession = "";
        if ((flags & BINPStream.BF_HHDR_FLAG_KEEPALIVE_FLAGSINCLUDED) != 0)
        {
            raw.readInt();
        }
        if ((flags & BINPStream.BF_HHDR_FLAG_SESSIONID_INCLUDED) != 0)
        {
            headerSession = BINPUtils.readUTF8Constant(raw);
        }
        int sessionMan = 0;
        if ((flags & BINPStream.BF_HHDR_FLAG_SESSION_MAN_INCLUDED) != 0)
        {
            sessionMan = raw.readInt();
        }
        boolean compressed = (flags & BINPStream.BF_HHDR_FLAG_COMPRESS) != 0;

        // the library's own reader checks the digest and inflates the payload
        BINPStream stream = new BINPStream((Socket) null);
        DataInputStream in = stream.readMessage(new DataInputStream(new ByteArrayInputStream(bundle)));

        StringBuffer line = new StringBuffer("REQUEST");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (sessionMan == BINPStream.BF_HHDR_FLAG_SESSION_MAN_PASSIVATE)
        {
            line.append(" passivate session=" + headerSession);
        }
        else
        {
            if (sessionMan == BINPStream.BF_HHDR_FLAG_SESSION_MAN_ACTIVATE)
            {
                line.append(" activate");
            }
            if (!answer(in, out, line, headerSession))
            {
                System.out.println(line + " -> connection dropped");
                return null;
            }
        }
        line.append(" digest=" + digestType + " compressed=" + compressed);
        System.out.println(line);

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        stream.setCompress(compressed);
        stream.writeMessageBundle(digestType, new DataOutputStream(reply), body.toByteArray(), null, 0, true, false, null, null);
        return reply.toByteArray();
    }

    /** reads one message, prints it and writes the answer; false to drop the connection */
    private static boolean answer(DataInputStream in, DataOutputStream out, StringBuffer line, String session) throws IOException
    {
        in.readInt(); // version
        int type = in.readInt();
        int security = in.readInt();
        line.append(" type=" + type);
        String user = "";
        if ((security & BINPUtils.BF_AUTH_SIMPLE) != 0)
        {
            user = BINPUtils.readUTF8Constant(in);
            line.append(" password=" + BINPUtils.readUTF8Constant(in).length() + "chars");
            line.append(" realm=" + BINPUtils.readUTF8Constant(in));
        }
        line.append(" user=" + user);
        if ((security & BINPUtils.BF_AUTH_JAAS_SUBJECT) != 0)
        {
            line.append(" subject=" + BINPUtils.readUTF8Constant(in));
            in.skipBytes(in.readInt());
        }
        int tokens = 0;
        if ((security & BINPUtils.BF_AUTH_TOKENS) != 0)
        {
            tokens = in.readInt();
            for (int i = 0; i < tokens; i++)
            {
                int tokenType = in.readInt();
                byte[] token = new byte[in.readInt()];
                in.readFully(token);
                line.append(" token" + tokenType + "=" + new String(token, "UTF-8"));
            }
        }
        line.append(" tokens=" + tokens);

        switch (type)
        {
            case BINPUtils.BF_MESSAGE_COBCALL:
                return cobcall(in, out, line);
            case BINPUtils.BF_MESSAGE_COBLOAD:
                line.append(" session=" + BINPUtils.readUTF8Constant(in));
                String program = BINPUtils.readUTF8Constant(in);
                line.append(" program=" + program);
                if (!Arrays.asList(PROGRAMS).contains(program))
                {
                    writeError(out, 0, 404, "Program " + program + " not found", "ERRSERVERLOAD");
                    return true;
                }
                break;
            case BINPUtils.BF_MESSAGE_DISPOSE:
                line.append(" session=" + BINPUtils.readUTF8Constant(in));
                break;
            case BINPUtils.BF_MESSAGE_HELLO:
                line.append(" session=" + session);
                break;
            default:
                // transactions: the type (0 local, 1 XA) and, for XA, the ids
                line.append(" session=" + session);
                if (in.available() > 0 && in.readInt() == BINPUtils.BF_MESSAGE_TRAN_TYPE_XA)
                {
                    readTransactionInfo(in, line);
                    if (type == BINPUtils.BF_MESSAGE_START && in.available() > 0)
                    {
                        writeError(out, 0, 400, "Start message has " + in.available() + " bytes too many", "ERRSERVER");
                        return true;
                    }
                }
        }
        out.writeShort(BINPUtils.BF_STATUS_OK_NO_RETURN_CODE);
        return true;
    }

    private static boolean cobcall(DataInputStream in, DataOutputStream out, StringBuffer line) throws IOException
    {
        BINPUtils.readUTF8Constant(in);
        String program = BINPUtils.readUTF8Constant(in);
        line.append(" program=" + program + " session=" + BINPUtils.readUTF8Constant(in));
        if (in.readInt() == 1)
        {
            line.append(" call=" + BINPUtils.readUTF8Constant(in));
        }
        line.append(" state=" + in.readInt());
        readTransactionInfo(in, line);
        line.append(" tranflags=" + in.readInt() + " isoflags=" + in.readInt());
        int n = in.readInt();
        Vector params = new Vector();
        for (int i = 0; i < n; i++)
        {
            Value v = new Value();
            v.usage = in.readByte();
            v.type = in.readInt();
            readData(in, v);
            params.add(v);
        }
        line.append(" parameters=" + n);
        int numbers = program.equals("ADD") ? 2 : (program.equals("WAIT") || program.equals("FAIL")) ? 1 : 0;
        if (params.size() < numbers)
        {
            writeError(out, 0, 400, "Program " + program + " is missing a number", "ERRSERVER");
            return true;
        }

        int returnCode = n;
        if (program.equals("ADD"))
        {
            int sum = intOf(params, 0) + intOf(params, 1);
            Value result = new Value();
            result.usage = BINPUtils.BY_REFERENCE;
            result.type = BINPUtils.BF_TYPE_INT;
            result.data = new byte[] { (byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum };
            if (params.size() > 2)
            {
                params.set(2, result);
            }
            else
            {
                params.add(result); // passed as output only, so not sent
            }
            returnCode = 0;
        }
        else if (program.equals("WAIT"))
        {
            try
            {
                Thread.sleep(intOf(params, 0));
            }
            catch (InterruptedException e)
            {
            }
            returnCode = 0;
        }
        else if (program.equals("FAIL"))
        {
            int code = intOf(params, 0);
            writeError(out, 0, code, "FAIL ended with code " + code, "ERRAPPRETCODE");
            return true;
        }
        else if (program.equals("DROP"))
        {
            return false;
        }
        else if (!program.equals("ECHO"))
        {
            writeError(out, 0, 404, "Program " + program + " not found", "ERRSERVER");
            return true;
        }

        out.writeShort(BINPUtils.BF_STATUS_OK);
        out.writeInt(BINPUtils.BF_TYPE_INT);
        out.writeInt(returnCode);
        for (int i = 0; i < params.size(); i++)
        {
            Value v = (Value) params.get(i);
            if (v.usage == BINPUtils.BY_REFERENCE)
            {
                writeData(out, v);
            }
        }
        line.append(" return-code=" + returnCode);
        return true;
    }

    private static int intOf(Vector params, int index) throws IOException
    {
        return new DataInputStream(new ByteArrayInputStream(((Value) params.get(index)).data)).readInt();
    }

    private static void writeError(DataOutputStream out, int errorType, int code, String message, String errorClass) throws IOException
    {
        out.writeShort(BINPUtils.BF_STATUS_ERROR);
        out.writeShort(errorType);
        out.writeInt(code);
        BINPUtils.writeUTF8Constant(out, message);
        BINPUtils.writeUTF8Constant(out, errorClass);
        BINPUtils.writeUTF8Constant(out, "");
    }

    private static void readTransactionInfo(DataInputStream in, StringBuffer line) throws IOException
    {
        int blocks = in.readInt();
        for (int i = 0; i < blocks; i++)
        {
            int kind = in.readInt();
            if (kind == BINPUtils.BF_MESSAGE_TRAN_INFO_XID)
            {
                in.readUnsignedByte();
                int formatId = in.readInt();
                byte[] gtrid = new byte[in.readInt()];
                byte[] bqual = new byte[in.readInt()];
                in.readFully(gtrid);
                in.readFully(bqual);
                line.append(" xid=" + formatId + "/" + new String(gtrid, "ISO8859_1") + "/" + new String(bqual, "ISO8859_1"));
            }
            else
            {
                line.append(" serialized=" + BINPUtils.readUTF8Constant(in));
                in.skipBytes(in.readInt());
            }
        }
    }

    /** reads the data of a value of the type already read */
    private static void readData(DataInputStream in, Value v) throws IOException
    {
        if (v.type == BINPUtils.BF_TYPE_STRUCTURE || v.type == BINPUtils.BF_TYPE_ARRAY)
        {
            int n = in.readInt();
            v.elements = new Vector();
            for (int i = 0; i < n; i++)
            {
                Value e = new Value();
                e.type = in.readInt();
                readData(in, e);
                v.elements.add(e);
            }
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        switch (v.type)
        {
            case BINPUtils.BF_TYPE_SHORT:
            case BINPUtils.BF_TYPE_UNICHAR:
                d.writeShort(in.readShort());
                break;
            case BINPUtils.BF_TYPE_INT:
            case BINPUtils.BF_TYPE_IEEE_FLOAT:
                d.writeInt(in.readInt());
                break;
            case BINPUtils.BF_TYPE_LONG:
            case BINPUtils.BF_TYPE_IEEE_DOUBLE:
                d.writeLong(in.readLong());
                break;
            case BINPUtils.BF_TYPE_BYTE:
            case BINPUtils.BF_TYPE_BOOLEAN:
                d.writeByte(in.readByte());
                break;
            case BINPUtils.BF_TYPE_UTF8:
                d.writeInt(in.readInt());
                copy(in, d, in.readInt());
                break;
            case BINPUtils.BF_TYPE_UTF8_CONSTANT:
            case BINPUtils.BF_TYPE_DECIMAL_NUMBER:
            case BINPUtils.BF_TYPE_BIG_NUMBER:
                copy(in, d, in.readInt());
                break;
            case BINPUtils.BF_TYPE_OPAQUE_DATA:
                long length = in.readLong();
                d.writeLong(length);
                byte[] b = new byte[(int) length];
                in.readFully(b);
                d.write(b);
                break;
            case BINPUtils.BF_TYPE_JAVA_SERIALIZED_OBJECT:
                BINPUtils.writeUTF8Constant(d, BINPUtils.readUTF8Constant(in));
                copy(in, d, in.readInt());
                break;
            default:
                throw new IOException("stand-in: unknown parameter type " + v.type);
        }
        v.data = data.toByteArray();
    }

    /** copies an int length and that many bytes */
    private static void copy(DataInputStream in, DataOutputStream d, int length) throws IOException
    {
        byte[] b = new byte[length];
        in.readFully(b);
        d.writeInt(length);
        d.write(b);
    }

    /** writes a value back as the library reads an updated parameter: with no type tags */
    private static void writeData(DataOutputStream out, Value v) throws IOException
    {
        if (v.elements == null)
        {
            out.write(v.data);
            return;
        }
        out.writeInt(v.elements.size());
        for (int i = 0; i < v.elements.size(); i++)
        {
            writeData(out, (Value) v.elements.get(i));
        }
    }
}
