package com.norberen.cobol.connector.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.CobolProgramNotFoundException;
import com.norberen.cobol.connector.EnterpriseServerBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The parts of the library that need no server. */
public class ProtocolPartsTest
{
    @Test
    void createConnectionRefusesUnknownOrMissingScheme() throws Exception
    {
        CobolException unknown = assertThrows(CobolException.class, () -> CobolConnection.createConnection("NoSuchBean://host:1"));
        assertEquals("Unknown remote bean protocol (NoSuchBean://host:1)", unknown.getMessage());
        CobolException none = assertThrows(CobolException.class, () -> CobolConnection.createConnection("justahost"));
        assertEquals("Remote bean URL does not name a known protocol (justahost)", none.getMessage());
        assertTrue(CobolConnection.createConnection("CobolBean://host:1") instanceof BINPRemoteCall);
        assertTrue(CobolConnection.createConnection("TimerCobolBean") instanceof TimerTransport);
        CobolConnection.registerConnectionHandler("MissingBean://", "com.norberen.cobol.NoSuchTransport");
        CobolException missing = assertThrows(CobolException.class, () -> CobolConnection.createConnection("MissingBean://host:1"));
        assertTrue(missing.getCause() instanceof ClassNotFoundException);
    }

    @Test
    void programNotFoundNamesTheProgram()
    {
        CobolProgramNotFoundException e = new CobolProgramNotFoundException("PAYROLL");
        assertEquals("PAYROLL was not found", e.getMessage());
        assertEquals("PAYROLL", e.getProgramNotFound());
    }

    @Test
    void compressionRoundTripAndCommandLine() throws Exception
    {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) (i % 7);
        }
        byte[] packed = BINPCompression.Compress(data, 1);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, BINPCompression.Decompress(packed, 1));

        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            BINPCompression.main(new String[0]);
        }
        finally
        {
            System.setOut(original);
        }
        assertTrue(printed.toString().matches("(?s)\\d+ or 53 or 53\\s+Hello world\\s+"), printed.toString());
    }

    @Test
    void guidsInBothStyles()
    {
        boolean before = EnterpriseServerBean.setSecureGUID(false);
        try
        {
            assertFalse(EnterpriseServerBean.IsGUIDGenerationStyleSecure());
            String fast = new GUID().toString();
            assertTrue(fast.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), fast);
            assertNotEquals(fast, new GUID().toString());
            EnterpriseServerBean.setSecureGUID(true);
            assertTrue(EnterpriseServerBean.IsGUIDGenerationStyleSecure());
            String secure = new GUID().toString();
            assertTrue(secure.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), secure);
            assertNotEquals(secure, new GUID().toString());
        }
        finally
        {
            EnterpriseServerBean.setSecureGUID(before);
        }
    }
}
