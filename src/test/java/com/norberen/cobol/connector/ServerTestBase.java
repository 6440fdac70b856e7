package com.norberen.cobol.connector;

import com.norberen.cobol.lang.CustomRecord;
import com.norberen.cobol.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server once on a free port and keeps a copy of what is
 * printed to standard output (the server's request lines, the traces).
 */
public abstract class ServerTestBase
{
    protected static StandInServer server;
    protected static int port;
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @BeforeAll
    static void startServer() throws Exception
    {
        if (server == null)
        {
            final PrintStream original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public synchronized void write(int b) throws IOException
                {
                    original.write(b);
                    captured.write(b);
                }
            }, true));
            server = StandInServer.start(0, null, null);
            port = server.getPort();
        }
    }

    @BeforeEach
    void clearOutput()
    {
        output();
    }

    /** what was printed since the last call */
    protected static String output()
    {
        System.out.flush();
        synchronized (captured)
        {
            String s = captured.toString();
            captured.reset();
            return s;
        }
    }

    /** a bean connected to the given URL */
    protected static PureCobolBean bean(String beanUrl, boolean initial) throws Exception
    {
        PureCobolBean bean = new PureCobolBean();
        bean.setRemoteBeanURL(beanUrl);
        bean.setBeanIsInitial(initial);
        return bean;
    }

    protected static String url()
    {
        return "CobolBean://localhost:" + port;
    }

    /** a COBOL record of an int and a string */
    public static class Customer implements CustomRecord
    {
        private Object[] fields = { new Integer(0), "" };

        public Customer()
        {
        }

        public Customer(int id, String name)
        {
            fields = new Object[] { new Integer(id), name };
        }

        public Object[] getParameters()
        {
            return fields;
        }

        public void setParameters(Object[] parameters)
        {
            fields = parameters;
        }
    }
}
