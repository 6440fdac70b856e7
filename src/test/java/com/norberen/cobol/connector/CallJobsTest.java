/*
 * Runs end-to-end calls through EnterpriseServerBean, PureCobolBean and EnterpriseServerBeanHelper
 * against the server started by ServerTestBase. ECHO sends its parameters back and answers with
 * their count, and ADD writes the sum of its first two parameters into the third. WAIT, DROP, FAIL
 * and unknown names drive the timeout, resend and error paths. Many checks read the request lines
 * the server prints, taken from output(), which ServerTestBase clears before each test.
 */
package com.norberen.cobol.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.RuntimeProperties;
import com.norberen.cobol.connector.transport.ASEEXid;
import com.norberen.cobol.connector.transport.BINPServerException;
import com.norberen.cobol.connector.transport.CobolConnection;
import com.norberen.cobol.lang.CobolBigDecimal;
import com.norberen.cobol.lang.CobolBigInteger;
import com.norberen.cobol.lang.CobolDate;
import com.norberen.cobol.lang.CobolTime;
import com.norberen.cobol.lang.CustomRecordArray;
import com.norberen.cobol.lang.DataTypeArray;
import com.norberen.cobol.lang.ParameterList;
import com.norberen.cobol.lang.Pointer;
import com.norberen.cobol.stubs.StandInServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.sql.Date;
import java.sql.Time;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Calling programs end to end against the stand-in server. */
public class CallJobsTest extends ServerTestBase
{
    /**
     * Sends one parameter of each supported Java and COBOL type with mixed usages, then checks
     * what each slot holds afterwards.
     */
    @Test
    void enterpriseServerBeanEchoesEveryTypeAndAdds() throws Exception
    {
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
        ParameterList in = new ParameterList();
        in.add(new Integer(5));
        in.add(new Short((short) 6), RuntimeProperties.BY_VALUE);
        in.add(new Long(7L));
        in.add(new Double(8.5));
        in.add("text", RuntimeProperties.BY_CONTENT);
        in.add(new StringBuffer("buffer"));
        in.add(new BigDecimal("-12.34"));
        in.add(new BigInteger("123456789012345678901234567890"));
        in.add(new int[] { 1, 2, 3 });
        in.add(new String[] { "a", "b" });
        in.add(new Customer(42, "Ada"));
        in.add(new CobolDate(Date.valueOf("2024-02-29")));
        in.add(new CobolBigDecimal("-9.5"));
        in.add(new Pointer(new byte[] { 1, 2, 3, 4 }));
        in.add(new int[0]);
        in.add(new SessionJobsTest.CallerXid());
        ParameterList out = new ParameterList();

        // The return code is the number of parameters sent: sixteen were added, so 16.
        assertEquals(16, bean.cobcall("ECHO", in, out));
        Object[] r = out.getArguments();
        assertEquals(new Integer(5), r[0]);
        // The Short went BY_VALUE, and the test expects nothing back in that slot.
        assertNull(r[1]);
        assertEquals(new Long(7L), r[2]);
        assertEquals(new Double(8.5), r[3]);
        // Likewise the String passed BY_CONTENT comes back as null.
        assertNull(r[4]);
        // StringBuffer does not override equals, so its content is compared through toString.
        assertEquals("buffer", r[5].toString());
        assertEquals(new BigDecimal("-12.34"), r[6]);
        assertEquals(new BigInteger("123456789012345678901234567890"), r[7]);
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) r[8]);
        assertArrayEquals(new String[] { "a", "b" }, (String[]) r[9]);
        // The record comes back as a Customer whose fields hold the id and name that were sent.
        assertArrayEquals(new Object[] { new Integer(42), "Ada" }, ((Customer) r[10]).getParameters());
        assertEquals("2024-02-29", r[11].toString());
        // compareTo ignores scale, so -9.5 still matches if it returns with more decimals, where
        // equals would fail.
        assertEquals(0, new BigDecimal("-9.5").compareTo(((CobolBigDecimal) r[12]).getValue()));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ((Pointer) r[13]).getBytes());
        // An empty array must come back as an empty array, not as null.
        assertArrayEquals(new int[0], (int[]) r[14]);
        assertTrue(r[15] instanceof SessionJobsTest.CallerXid);

        in = new ParameterList();
        in.add(new Integer(40), RuntimeProperties.BY_VALUE);
        in.add(new Integer(2), RuntimeProperties.BY_VALUE);
        in.add(new Integer(0), RuntimeProperties.OUTPUT_ONLY);
        out = new ParameterList();
        // ADD answers 0 and writes 40 + 2 = 42 into the third, OUTPUT_ONLY slot.
        assertEquals(0, bean.cobcall("ADD", in, out));
        assertEquals(new Integer(42), out.getArguments()[2]);
        bean.dispose();
        // Disposing a bean made with the two-argument constructor must send no type=3 request.
        assertFalse(output().contains("type=3"));

        // Passing false makes a non-initial bean; its call has no parameters and a null output
        // list.
        EnterpriseServerBean nonInitial = new EnterpriseServerBean("localhost", port, false);
        nonInitial.cobcall("ECHO", new ParameterList(), null);
        nonInitial.dispose();
        // This dispose, unlike the one above, makes the server print a type=3 request carrying
        // this bean's session id.
        assertTrue(output().contains("type=3 user= tokens=0 session=" + nonInitial.getSessionId()));
    }

    /**
     * Two arrays go BY_CONTENT here, so only the first two slots are read back.
     */
    @Test
    void cobolDataTypesTravelAsParameters() throws Exception
    {
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
        ParameterList in = new ParameterList();
        in.add(new CobolBigInteger("-77"));
        in.add(new CobolTime(Time.valueOf("13:14:15")));
        in.add(new DataTypeArray(new Object[] { new CobolBigInteger("1"), new CobolBigInteger("2") }), RuntimeProperties.BY_CONTENT);
        in.add(new CustomRecordArray(new Customer[] { new Customer(1, "x"), new Customer(2, "y") }), RuntimeProperties.BY_CONTENT);
        ParameterList out = new ParameterList();
        // Four parameters were sent, so ECHO answers 4.
        assertEquals(4, bean.cobcall("ECHO", in, out));
        assertEquals(new BigInteger("-77"), ((CobolBigInteger) out.getArguments()[0]).getValue());
        assertEquals("13:14:15", out.getArguments()[1].toString());
        bean.dispose();
    }

    /**
     * The two null argument slots are expected to be filled in order from the input vector, and
     * the output-only result is expected as the first entry of the output vector.
     */
    @Test
    void helperExecutesAndReportsApplicationReturnCode() throws Exception
    {
        EnterpriseServerBeanHelper helper = new EnterpriseServerBeanHelper();
        helper.setEnterpriseServerBean(new EnterpriseServerBean("localhost", port));
        helper.setFunctionName("ADD");
        helper.setArgument(0, null, RuntimeProperties.BY_VALUE);
        helper.setArgument(1, null, RuntimeProperties.BY_VALUE);
        helper.setArgument(2, new Integer(0), RuntimeProperties.OUTPUT_ONLY);
        Vector input = new Vector();
        input.add(new Integer(20));
        input.add(new Integer(22));
        Vector output = new Vector();
        // 20 + 22 = 42; execute answers true and the application return code is 0.
        assertTrue(helper.execute(input, output));
        assertEquals(0, helper.getReturnCode());
        assertEquals(new Integer(42), output.get(0));

        EnterpriseServerBeanHelper fail = new EnterpriseServerBeanHelper();
        fail.setEnterpriseServerBean(new EnterpriseServerBean("localhost", port));
        fail.setFunctionName("FAIL");
        fail.setArgument(0, null);
        Vector code = new Vector();
        code.add(new Integer(42));
        // FAIL ends with the code it is given, 42, so execute throws, and getReturnCode still
        // reports 42.
        CobolException e = assertThrows(CobolException.class, () -> fail.execute(code, new Vector()));
        assertEquals("Recoverable: FAIL ended with code 42", e.getMessage());
        assertEquals(42, fail.getReturnCode());

        EnterpriseServerBeanHelper missing = new EnterpriseServerBeanHelper();
        missing.setEnterpriseServerBean(new EnterpriseServerBean("localhost", port));
        missing.setFunctionName("ECHO");
        missing.setArgument(0, null);
        // The test expects execute to throw when the input vector holds no value for the null
        // slot.
        assertThrows(CobolException.class, () -> missing.execute(new Vector(), new Vector()));
    }

    /**
     * An unknown program comes back as a BINPServerException. Its message adds a "Recoverable:"
     * prefix to the server's text, and its code is 404.
     */
    @Test
    void unknownProgramGivesServerException() throws Exception
    {
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
        BINPServerException e = assertThrows(BINPServerException.class, () -> bean.cobcall("NOSUCH", new ParameterList(), null));
        assertEquals("Recoverable: Program NOSUCH not found", e.getMessage());
        assertEquals("Program NOSUCH not found", e.getErrorMessage());
        assertEquals(404, e.getErrorCode());
    }

    /**
     * Covers the active-connection registry, reconnecting after Disconnect, and read timeouts on
     * both kinds of bean.
     */
    @Test
    void pureCobolBeanPoolsReconnectsAndTimesOut() throws Exception
    {
        PureCobolBean bean = bean(url(), true);
        CobolConnection connection = (CobolConnection) bean.getBeanProperty("CobolConnection");
        assertTrue(connection.isActive());
        assertSame(bean, PureCobolBean.getActiveConnection(bean.getSessionIdentifier()));
        assertTrue(PureCobolBean.getActiveConnectionCount() >= 1);
        // The debug text lists each active bean as its session identifier and its URL.
        assertTrue(PureCobolBean.getActiveConnectionDebugInfo().contains("Active   : " + bean.getSessionIdentifier() + " == " + url()));

        bean.Disconnect();
        assertFalse(bean.isConnected());
        ParameterList in = new ParameterList();
        in.add(new Integer(1));
        // A call on a disconnected bean connects again by itself and succeeds.
        assertEquals(1, bean.cobcall("ECHO", in, null));
        assertTrue(bean.isConnected());
        PureCobolBean nonInitial = bean(url(), false);
        nonInitial.Disconnect();
        assertFalse(nonInitial.isConnected());
        // A non-initial bean reports a read timeout of 0 when none has been set.
        assertEquals(0, nonInitial.getReadTimeout());
        // A bean with no remote URL set refuses setBeanIsInitial.
        assertThrows(CobolException.class, () -> new PureCobolBean().setBeanIsInitial(true));

        bean.setReadTimeout(1);
        ParameterList wait = new ParameterList();
        wait.add(new Integer(3000), RuntimeProperties.BY_VALUE);
        // WAIT is given 3000, far beyond the read timeout of 1, so the read times out.
        assertThrows(SocketTimeoutException.class, () -> bean.cobcall("WAIT", wait, null));
        // After that timeout, the same bean throws a CobolException on its next call.
        assertThrows(CobolException.class, () -> bean.cobcall("ECHO", in, null));

        EnterpriseServerBean esb = new EnterpriseServerBean("localhost", port);
        // With a timeout of 300, a WAIT of 100 completes and a WAIT of 1500 times out.
        esb.setReadTimeout(300);
        ParameterList shortWait = new ParameterList();
        shortWait.add(new Integer(100), RuntimeProperties.BY_VALUE);
        assertEquals(0, esb.cobcall("WAIT", shortWait, null));
        ParameterList longWait = new ParameterList();
        longWait.add(new Integer(1500), RuntimeProperties.BY_VALUE);
        assertThrows(SocketTimeoutException.class, () -> esb.cobcall("WAIT", longWait, null));
    }

    /**
     * The bean sends DROP once, resends it once, and then gives up with an IOException.
     */
    @Test
    void droppedCallIsResentOnceThenFails() throws Exception
    {
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
        assertThrows(IOException.class, () -> bean.cobcall("DROP", new ParameterList(), null));
        // Counts the program=DROP lines. split with limit -1 keeps trailing empty pieces, so two
        // matches give three pieces, and 3 - 1 = 2.
        assertEquals(2, output().split("program=DROP", -1).length - 1);
    }

    @Test
    void failedRetryAfterServerIsGoneIsReported() throws Exception
    {
        // Port 0 takes a free port, so closing this server leaves the shared one running.
        StandInServer gone = StandInServer.start(0, null, null);
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", gone.getPort());
        // This first call succeeds and opens the connection before the server is closed.
        assertEquals(0, bean.cobcall("ECHO", new ParameterList(), null));
        gone.close();
        // With the server gone the resend also fails, and the IOException reaches the caller.
        assertThrows(IOException.class, () -> bean.cobcall("DROP", new ParameterList(), null));
        // Starting an XA transaction on the dead connection is reported as a CobolException.
        assertThrows(CobolException.class, () -> bean.xa_start(new ASEEXid(new byte[12])));
    }

    /**
     * Checks that by-reference values need no output list and that a refused call leaves the bean
     * usable.
     */
    @Test
    void byReferenceValuesWithoutOutputListAndRefusedCallLeaveNoTrace() throws Exception
    {
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);
        ParameterList in = new ParameterList();
        in.add(new Integer(1));
        in.add("two");
        // A null output list is accepted, and the return code still counts both parameters.
        assertEquals(2, bean.cobcall("ECHO", in, null));

        ParameterList bad = new ParameterList();
        bad.add(new Integer(1));
        bad.add(null);
        // A null parameter is refused with an IOException.
        IOException e = assertThrows(IOException.class, () -> bean.cobcall("ECHO", bad, new ParameterList()));
        assertTrue(e.getMessage().startsWith("Sorry cannot write a null parameter"));
        ParameterList one = new ParameterList();
        one.add(new Integer(9));
        ParameterList out = new ParameterList();
        // The next call on the same bean works normally and echoes its one value.
        assertEquals(1, bean.cobcall("ECHO", one, out));
        assertEquals(new Integer(9), out.getArguments()[0]);
    }

    /**
     * A non-initial bean can load a program without calling it.
     */
    @Test
    void heartbeatAndCobloadForNonInitialBean() throws Exception
    {
        PureCobolBean bean = bean(url(), false);
        CobolConnection connection = (CobolConnection) bean.getBeanProperty("CobolConnection");
        assertTrue(connection.isActive());
        // COBLOAD with no parameters makes the server print a type=2 request naming ECHO for this
        // session.
        connection.execute(CobolConnection.OPTYPE_COBLOAD, null, "ECHO", Void.class, null, null);
        assertTrue(output().contains("type=2 user= tokens=0 session=" + bean.getSessionIdentifier() + " program=ECHO"));
        // Loading an unknown program fails with the same exception type as calling one.
        assertThrows(BINPServerException.class,
                () -> connection.execute(CobolConnection.OPTYPE_COBLOAD, null, "NOSUCH", Void.class, null, null));
        bean.dispose();
    }
}
