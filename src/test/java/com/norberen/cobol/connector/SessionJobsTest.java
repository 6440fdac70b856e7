/*
 * Checks the beans' session features against the shared server, mostly by reading the request
 * lines it prints. The features covered are local and XA transactions, compression above a size
 * mark, message digests, credentials and a JAAS subject, passivation, and BINPStream's store of
 * reused sockets. CallerXid is a caller-made Xid sent alongside ASEEXid. one() wraps a single
 * by-reference value in a ParameterList.
 */
package com.norberen.cobol.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.connector.transport.ASEEXid;
import com.norberen.cobol.connector.transport.BINPJAASUtils;
import com.norberen.cobol.connector.transport.BINPStream;
import com.norberen.cobol.lang.ParameterList;

import java.io.Serializable;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

/** Transactions, compression, digests, credentials, passivation and the socket store. */
public class SessionJobsTest extends ServerTestBase
{
    /** a caller's own transaction id */
    static class CallerXid implements Xid, Serializable
    {
        /**
         * These fixed values let the server's printed xid be matched as 7/global/branch.
         */
        public int getFormatId()
        {
            return 7;
        }

        public byte[] getGlobalTransactionId()
        {
            return "global".getBytes();
        }

        public byte[] getBranchQualifier()
        {
            return "branch".getBytes();
        }
    }

    private static ParameterList one(Object value)
    {
        ParameterList list = new ParameterList();
        list.add(value);
        return list;
    }

    /**
     * Begin, the call and commit must appear in that order, and the call made inside the
     * transaction carries tranflags=1.
     */
    @Test
    void localTransactionsCommitAndRollBack() throws Exception
    {
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
        bean.beginTransaction();
        bean.cobcall("ECHO", one(new Integer(1)), null);
        bean.commitTransaction();
        String log = output();
        assertTrue(log.matches("(?s).*type=56 .*program=ECHO .*tranflags=1 .*type=50 .*"), log);

        bean.beginTransaction();
        bean.rollbackTransaction();
        // A rollback shows as type=55 after the type=56 of the begin.
        assertTrue(output().matches("(?s).*type=56 .*type=55 .*"));
    }

    @Test
    void xaTransactionsCarryTheXid() throws Exception
    {
        // Raw ASEEXid bytes are format id 0, then the lengths 4 and 4 of the two ids, then the ids
        // themselves: 12 + 4 + 4 = 20 bytes.
        ByteBuffer raw = ByteBuffer.allocate(20);
        raw.putInt(0).putInt(4).putInt(4).put("gtid".getBytes()).put("bqul".getBytes());
        Xid[] xids = { new ASEEXid(raw.array()), new CallerXid() };
        // Each expected text gives format id, global id and branch, then the class name of the
        // Xid.
        String[] printed = { "xid=0/gtid/bqul serialized=" + ASEEXid.class.getName(), "xid=7/global/branch serialized=" + CallerXid.class.getName() };
        for (int i = 0; i < xids.length; i++)
        {
            EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
            bean.xa_start(xids[i]);
            bean.xa_end(xids[i], XAResource.TMSUCCESS);
            bean.xa_prepare();
            bean.xa_commit(xids[i], false);
            bean.xa_rollback(xids[i]);
            bean.xa_forget(xids[i]);
            bean.xa_recover();
            String log = output();
            // Each type from 50 to 56 must appear with this bean's session id and the printed xid;
            // a failing check reports the type and the log.
            for (int type = 50; type <= 56; type++)
            {
                assertTrue(log.contains("type=" + type + " user= tokens=0 session=" + bean.getSessionId() + " " + printed[i]), type + log);
            }
        }
    }

    /**
     * Only requests above the water mark are compressed, unless compression is set to dynamic.
     */
    @Test
    void compressionAboveTheWaterMark() throws Exception
    {
        PureCobolBean bean = bean(url(), true);
        bean.setCompression(true);
        bean.setCompressionWaterMark(1000);
        StringBuffer big = new StringBuffer();
        // 500 copies of a 7-character word make 3500 characters, which is above the mark of 1000.
        for (int i = 0; i < 500; i++)
        {
            big.append("COMP-3 ");
        }
        ParameterList out = new ParameterList();
        assertEquals(1, bean.cobcall("ECHO", one(big.toString()), out));
        assertEquals(big.toString(), out.getArguments()[0]);
        assertTrue(output().contains("compressed=true"));
        // Five characters stay under the mark, so this request goes uncompressed.
        assertEquals(1, bean.cobcall("ECHO", one("small"), null));
        assertTrue(output().contains("compressed=false"));

        PureCobolBean dynamic = bean(url(), true);
        // With dynamic compression, even the small request is compressed.
        dynamic.setBeanProperty("compression", "dynamic");
        assertEquals(1, dynamic.cobcall("ECHO", one("small"), null));
        assertTrue(output().contains("compressed=true"));
    }

    @Test
    void digestsBothWays() throws Exception
    {
        String[] kinds = { "md5", "sha1" };
        for (int i = 0; i < kinds.length; i++)
        {
            PureCobolBean bean = bean(url(), true);
            bean.setBeanProperty("digesttype", kinds[i]);
            ParameterList out = new ParameterList();
            assertEquals(1, bean.cobcall("ECHO", one("digested"), out));
            assertEquals("digested", out.getArguments()[0]);
            // md5 shows as digest=1 and sha1 as digest=2, which is i + 1.
            assertTrue(output().contains("digest=" + (i + 1)));
            bean.dispose();
        }
        PureCobolBean bad = bean(url(), true);
        bad.setBeanProperty("digesttype", "xyz");
        // An unknown digest type fails when the call is made, and the message names the value.
        CobolException e = assertThrows(CobolException.class, () -> bad.cobcall("ECHO", one("x"), null));
        assertEquals("digesttype property not understood (xyz)", e.getMessage());
    }

    @Test
    void credentialsAndJaasSubjectReachTheServer() throws Exception
    {
        PureCobolBean bean = bean(url(), true);
        bean.setBeanProperty("username", "alice");
        bean.setBeanProperty("password", "secret");
        bean.setBeanProperty("realm", "ledger");
        bean.cobcall("ECHO", one("x"), null);
        // The server prints only the password length, 6 for this one, beside the realm and user.
        assertTrue(output().contains("password=6chars realm=ledger user=alice tokens=0"));

        // Sets the JVM-wide JAAS configuration so that any login name uses the Unix login module
        // when getJAASSubject runs.
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.UnixLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap()) };
            }
        });
        PureCobolBean jaas = bean(url(), true);
        jaas.setBeanProperty("jaas.subject", BINPJAASUtils.getJAASSubject());
        jaas.cobcall("ECHO", one("x"), null);
        String log = output();
        assertTrue(log.contains("subject=javax.security.auth.Subject"), log);
        // token2000 must carry the name of the user running the test; token2001 only has to be
        // present.
        assertTrue(log.contains("token2000=" + System.getProperty("user.name")), log);
        assertTrue(log.contains("token2001="), log);
    }

    @Test
    void passivateActivateThenCallAgain() throws Exception
    {
        // Runs once uncompressed and once compressed.
        for (int compressed = 0; compressed < 2; compressed++)
        {
            PureCobolBean bean = bean(url(), true);
            bean.setCompression(compressed == 1);
            assertEquals(1, bean.cobcall("ECHO", one("before"), null));
            // After Passivate and Activate, the bean must still call and echo its value.
            bean.Passivate();
            bean.Activate();
            ParameterList out = new ParameterList();
            assertEquals(1, bean.cobcall("ECHO", one("after"), out));
            assertEquals("after", out.getArguments()[0]);
            String log = output();
            // The server must have printed a passivate line and an activate line of type 1.
            assertTrue(log.contains("passivate"), log);
            assertTrue(log.contains("activate type=1"), log);
            bean.dispose();
        }
    }

    @Test
    void socketStoreReusesSocketsAndSurvivesPassivatedDispose() throws Exception
    {
        EnterpriseServerBean first = new EnterpriseServerBean("localhost", port);
        first.cobcall("ECHO", one("x"), null);
        first.dispose();
        // After dispose, the store holds at least one socket, listed under the server's address.
        assertTrue(BINPStream.getSocketStoreSize() >= 1);
        assertTrue(BINPStream.getSocketStoreDebugInfo().contains("localhost/127.0.0.1:" + port));
        long created = BINPStream.getSocketsCreated();
        EnterpriseServerBean second = new EnterpriseServerBean("localhost", port);
        second.cobcall("ECHO", one("x"), null);
        // The second bean to the same address reuses a stored socket, so the created-socket count
        // stays the same.
        assertEquals(created, BINPStream.getSocketsCreated());
        second.dispose();

        PureCobolBean passivated = bean(url(), true);
        passivated.cobcall("ECHO", one("x"), null);
        passivated.Passivate();
        passivated.dispose();
        // A call made after disposing a passivated bean must finish within ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            EnterpriseServerBean next = new EnterpriseServerBean("localhost", port);
            assertEquals(1, next.cobcall("ECHO", one("x"), null));
            next.dispose();
        });

        // With a store size of 0, no socket is kept after dispose; the size is set back to 10
        // afterwards for the other tests.
        BINPStream.setSocketStoreSize(0);
        assertEquals(0, BINPStream.getSocketStoreSize());
        EnterpriseServerBean unstored = new EnterpriseServerBean("localhost", port);
        unstored.cobcall("ECHO", one("x"), null);
        unstored.dispose();
        assertEquals(0, BINPStream.getSocketStoreSize());
        BINPStream.setSocketStoreSize(10);

        Socket socket = new Socket("localhost", port);
        BINPStream unpooled = new BINPStream(socket);
        // With pooling off, close must close the socket itself.
        unpooled.setPoolConnection(false);
        unpooled.close();
        assertTrue(socket.isClosed());
    }
}
