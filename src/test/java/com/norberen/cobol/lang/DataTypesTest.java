package com.norberen.cobol.lang;

import static org.junit.jupiter.api.Assertions.*;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.CobolRuntimeException;
import com.norberen.cobol.lang.win32.UINT16;
import com.norberen.cobol.lang.win32.UINT32;
import com.norberen.cobol.lang.win32.Win32ErrorCodes;
import com.norberen.cobol.lang.win32.Win32Exception;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;

import org.junit.jupiter.api.Test;

/** The COBOL data types and the Win32 value types. */
public class DataTypesTest
{
    private static String hex(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }

    @Test
    void comp3PacksAndReadsBackChangedBytes() throws Exception
    {
        CobolBigInteger positive = new CobolBigInteger("12345");
        byte[] b = positive.getBytes();
        assertEquals(20, b.length);
        assertTrue(hex(b).endsWith("0000012345c"));
        b[19] = (byte) 0x9D; // last digit 9, sign negative
        positive.synchronizeData();
        assertEquals(new BigInteger("-12349"), positive.getValue());

        assertTrue(hex(new CobolBigInteger("-7").getBytes()).endsWith("0007d"));
        CobolBigInteger zero = new CobolBigInteger();
        assertEquals("0000000000000000000000000000000000000000c".substring(1), hex(zero.getBytes()));
        zero.synchronizeData();
        assertEquals(BigInteger.ZERO, zero.getValue());

        CobolBigDecimal decimal = new CobolBigDecimal("-1.5");
        byte[] d = decimal.getBytes();
        // 19 digits after the point: ...0 0001 5000000000000000000 D
        assertTrue(hex(d).endsWith("0015000000000000000000d"), hex(d));
        d[19] = (byte) 0x0C;
        decimal.synchronizeData();
        assertEquals(0, new BigDecimal("1.5").compareTo(decimal.getValue()));

        assertThrows(CobolException.class, () -> new CobolBigDecimal("12345678901234567890").getBytes());
        assertThrows(CobolException.class, () -> new CobolBigInteger("123456789012345678901234567890123456789").getBytes());
        CobolBigInteger bad = new CobolBigInteger("1");
        bad.getBytes()[0] = (byte) 0xA0;
        assertThrows(CobolException.class, () -> bad.synchronizeData());
    }

    @Test
    void dateAndTimeReadBackChangedBytes() throws Exception
    {
        Date sqlDate = Date.valueOf("2024-01-31");
        CobolDate date = new CobolDate(sqlDate);
        byte[] b = date.getBytes();
        assertEquals("2024-01-31", new String(b, "ISO8859_1"));
        System.arraycopy("2025-12-24".getBytes("ISO8859_1"), 0, b, 0, 10);
        date.synchronizeData();
        assertEquals("2025-12-24", sqlDate.toString());

        Time sqlTime = Time.valueOf("08:09:10");
        CobolTime time = new CobolTime(sqlTime);
        System.arraycopy("23:59:58".getBytes("ISO8859_1"), 0, time.getBytes(), 0, 8);
        time.synchronizeData();
        assertEquals("23:59:58", sqlTime.toString());
    }

    @Test
    void dataTypeArraySplitsItsBytesBackIntoElements() throws Exception
    {
        CobolBigInteger first = new CobolBigInteger("1");
        CobolDate second = new CobolDate(Date.valueOf("2020-02-02"));
        DataTypeArray array = new DataTypeArray(new Object[] { first, second });
        assertEquals(2, array.getNumberOfElements());
        byte[] b = array.getBytes();
        assertEquals(30, b.length);
        b[19] = (byte) 0x2C;
        System.arraycopy("2021-03-03".getBytes("ISO8859_1"), 0, b, 20, 10);
        array.synchronizeData();
        assertEquals(new BigInteger("2"), first.getValue());
        assertEquals("2021-03-03", second.toString());

        assertThrows(CobolException.class, () -> new DataTypeArray(new Object[] { "not a data type" }));
    }

    @Test
    void customRecordArrayFlattensAndDistributes()
    {
        SimpleRecord a = new SimpleRecord(1, "a");
        SimpleRecord b = new SimpleRecord(2, "b");
        CustomRecordArray array = new CustomRecordArray(new CustomRecord[] { a, b });
        assertArrayEquals(new Object[] { new Integer(1), "a", new Integer(2), "b" }, array.getParameters());
        array.setParameters(new Object[] { new Integer(3), "c", new Integer(4), "d" });
        assertArrayEquals(new Object[] { new Integer(4), "d" }, b.getParameters());
        assertSame(a, array.getArgument(0));
    }

    static class SimpleRecord implements CustomRecord
    {
        private Object[] fields;

        SimpleRecord(int id, String name)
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

    @Test
    void win32ValuesAreLittleEndianAndUnsigned()
    {
        assertArrayEquals(new byte[] { 0x34, 0x12 }, new UINT16(0x1234).getBytes());
        assertEquals(65535, UINT16.fromBytes(new byte[] { (byte) 0xFF, (byte) 0xFF }).intValue());
        assertEquals(1, new UINT16(65535).compareTo(new UINT16(1)));
        assertEquals(new UINT16(-1), new UINT16(65535));

        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, new UINT32(1).getBytes());
        UINT32 max = UINT32.fromBytes(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        assertEquals(4294967295L, max.longValue());
        assertEquals(1, max.compareTo(new UINT32(1)));
        assertEquals(-1, new UINT32(2).compareTo(new UINT32(-2)));

        CobolRuntimeException e = new Win32Exception("denied", Win32ErrorCodes.ERROR_ACCESS_DENIED, max.longValue());
        assertEquals(5, e.getErrorCode());
        assertEquals(4294967295L, ((Win32Exception) e).getAppReturnCode());
        assertEquals(0, new Win32Exception("plain").getErrorCode());
    }
}
