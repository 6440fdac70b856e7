package com.norberen.cobol.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.connector.transport.BINPSecureSockets;
import com.norberen.cobol.connector.transport.CobolConnection;
import com.norberen.cobol.lang.ParameterList;
import com.norberen.cobol.stubs.StandInServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/** The transports that wrap another one: trace, Log4j, timer, recorder, and TLS. */
public class TransportWrappersTest extends ServerTestBase
{
    private static int echo(String beanUrl) throws Exception
    {
        PureCobolBean bean = bean(beanUrl, true);
        ParameterList in = new ParameterList();
        in.add("traced");
        int rc = bean.cobcall("ECHO", in, new ParameterList());
        bean.dispose();
        return rc;
    }

    @Test
    void traceToStandardOutput() throws Exception
    {
        String[] schemes = { "TraceBean://", "TraceBeanToStdOut://", "TraceBINPToStdOut://" };
        for (int i = 0; i < schemes.length; i++)
        {
            assertEquals(1, echo(schemes[i] + url()));
            String log = output();
            assertTrue(log.contains(":Operration    : cobcall"), log);
            assertTrue(log.contains(":Program Name : ECHO"), log);
            assertTrue(log.contains(":argument[0] = traced (by reference)"), log);
            assertTrue(log.contains(":**return-code**=1"), log);
            assertEquals(i == 2, log.contains(":BINP Header ->"), log);
        }
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port, true, true);
        assertEquals(0, bean.cobcall("ECHO", new ParameterList(), null));
        String log = output();
        assertTrue(log.contains(":BINP Message ->"), log);
        assertTrue(log.contains(":BINP Reply ->"), log);

        CobolConnection traced = (CobolConnection) bean(schemes[0] + url(), true).getBeanProperty("CobolConnection");
        traced.execute(CobolConnection.OPTYPE_COBCALL, "COBCALL", "ECHO", null, new ParameterList(), null);
        assertTrue(output().contains(":Return-Type  : no return-code"));
    }

    @Test
    void traceThroughLog4j() throws Exception
    {
        System.setProperty("log4j2.level", "INFO");
        assertEquals(1, echo("TraceBeanToLog4J://" + url()));
        String log = output();
        assertTrue(log.contains("TRACE:") && log.contains(":Program Name : ECHO"), log);
        assertTrue(log.contains("INFO"), log);
    }

    @Test
    void timerPrintsEventsOnDispose() throws Exception
    {
        assertEquals(1, echo("TimerCobolBean://" + url()));
        String log = output();
        assertTrue(log.contains("EVENT : execute(cobcall) took "), log);
        assertTrue(log.contains("EVENT : data size sent : "), log);
        assertTrue(log.contains("EVENT : total connection time took "), log);

        PureCobolBean broken = new PureCobolBean();
        broken.setRemoteBeanURL("TimerCobolBean://NoSuchBean://localhost:1");
        assertEquals(0, broken.getReadTimeout());
        CobolException e = assertThrows(CobolException.class, () -> broken.setBeanIsInitial(true));
        assertEquals("Unknown remote bean protocol (NoSuchBean://localhost:1)", e.getMessage());
    }

    @Test
    void recorderWritesRequestsAndReplies() throws Exception
    {
        File record = new File("target/recorded_1.mfbinp");
        record.delete();
        assertEquals(1, echo("RecordCobolBean://localhost:" + port + "#target/recorded"));
        DataInputStream in = new DataInputStream(new FileInputStream(record));
        assertEquals(2, in.readInt());
        in.skipBytes(in.readInt());
        assertEquals(3, in.readInt());
        in.close();
    }

    private static File keystore(String name, String host, String keyPassword) throws Exception
    {
        File keystore = new File(name);
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stand-in",
                "-keyalg", "RSA", "-dname", "CN=" + host, "-validity", "2", "-storetype", "JKS",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", keyPassword).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return keystore;
    }

    @Test
    void tlsWithKeystoreInUrlDefaultKeystoreAndDefaultPort() throws Exception
    {
        File keystore = keystore("stand-in-test.jks", "localhost", "changeit");
        File elsewhere = keystore("elsewhere-test.jks", "elsewhere.example", "changeit");
        File unusable = keystore("unusable-test.jks", "localhost", "otherpass");
        try
        {
            StandInServer tls = StandInServer.start(0, keystore.getPath(), "changeit");
            assertEquals(1, echo("SSLCobolBean://stand-in-test.jks:changeit@localhost:" + tls.getPort()));

            File other = new File("target/tls/default.jks");
            other.getParentFile().mkdirs();
            Files.copy(keystore.toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
            BINPSecureSockets.setDefaultKeyStoreProperties(other.getPath(), "changeit".toCharArray());
            assertEquals(1, echo("SSLCobolBean://localhost:" + tls.getPort()));
            tls.close();

            StandInServer onDefaultPort = StandInServer.start(9003, keystore.getPath(), "changeit");
            assertEquals(1, echo("SSLCobolBean://stand-in-test.jks:changeit@localhost"));
            onDefaultPort.close();

            StandInServer otherHost = StandInServer.start(0, elsewhere.getPath(), "changeit");
            assertThrows(CobolException.class, () -> echo("SSLCobolBean://elsewhere-test.jks:changeit@localhost:" + otherHost.getPort()));
            otherHost.close();
            assertThrows(CobolException.class, () -> echo("SSLCobolBean://local host:1"));
            Throwable cause = assertThrows(CobolException.class, () -> echo("SSLCobolBean://unusable-test.jks:changeit@localhost:1")).getCause();
            assertTrue(cause instanceof IOException, String.valueOf(cause));
        }
        finally
        {
            keystore.delete();
            elsewhere.delete();
            unusable.delete();
        }
    }
}
