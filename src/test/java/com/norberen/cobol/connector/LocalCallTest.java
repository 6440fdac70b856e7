package com.norberen.cobol.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.cobol.RuntimeProperties;
import com.norberen.cobol.connector.transport.BINPClientCall;
import com.norberen.cobol.connector.transport.BINPServerException;
import com.norberen.cobol.connector.transport.CobolConnection;
import com.norberen.cobol.lang.ParameterList;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.Test;

/** LocalCobolBean:// through BINPClientCall and the stand-in of its native library. */
public class LocalCallTest extends ServerTestBase
{
    @Test
    void localRuntimeCallsLikeTheRemoteOne() throws Exception
    {
        // This URL has no host or port.
        PureCobolBean bean = bean("LocalCobolBean://", true);
        ParameterList in = new ParameterList();
        in.add("local");
        in.add(new int[] { 4, 5 });
        ParameterList out = new ParameterList();
        assertEquals(2, bean.cobcall("ECHO", in, out));
        assertEquals("local", out.getArguments()[0]);
        assertArrayEquals(new int[] { 4, 5 }, (int[]) out.getArguments()[1]);

        ParameterList add = new ParameterList();
        add.add(new Integer(3), RuntimeProperties.BY_VALUE);
        add.add(new Integer(4), RuntimeProperties.BY_VALUE);
        add.add(new Integer(0), RuntimeProperties.OUTPUT_ONLY);
        out = new ParameterList();
        // 3 + 4 = 7 arrives in the output-only third slot, with return code 0.
        assertEquals(0, bean.cobcall("ADD", add, out));
        assertEquals(new Integer(7), out.getArguments()[2]);

        CobolConnection connection = (CobolConnection) bean.getBeanProperty("CobolConnection");
        connection.begin();
        connection.commit();
        // (?s) lets . span lines, so the pattern only requires a type=56 line somewhere before a
        // type=50 line.
        assertTrue(output().matches("(?s).*type=56 .*type=50 .*"));

        BINPServerException e = assertThrows(BINPServerException.class, () -> bean.cobcall("NOSUCH", new ParameterList(), null));
        assertEquals("Recoverable: Program NOSUCH not found", e.getMessage());
        bean.dispose();
    }

    @Test
    void loadIDTReadsTheFileOrGivesNothing() throws Exception
    {
        // Writes a three-byte file under target, which must already exist.
        File idt = new File("target/sample.idt");
        FileOutputStream out = new FileOutputStream(idt);
        out.write(new byte[] { 9, 8, 7 });
        out.close();
        // The same file is found with or without the .idt extension.
        assertArrayEquals(new byte[] { 9, 8, 7 }, BINPClientCall.loadIDT("target/sample"));
        assertArrayEquals(new byte[] { 9, 8, 7 }, BINPClientCall.loadIDT("target/sample.idt"));
        // A missing file gives an empty array, not an exception.
        assertEquals(0, BINPClientCall.loadIDT("target/missing").length);
    }
}
