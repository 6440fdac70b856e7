package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A COBOL COMP-3 (packed decimal) number: two digits a byte, the sign in the
 * last nibble (C positive, D negative), with a fixed number of digits of which
 * the last <code>scale</code> lie after the decimal point.
 */
public class Comp3
{
    private byte[] data;
    private int digits;
    private int scale;
    private BigDecimal value;

    /**
     * @param value the decimal text of the number
     * @param digits the number of digits held
     * @param scale how many of those digits lie after the point; further ones are truncated
     * @exception CobolException if the number has more digits before the point than fit
     */
    public Comp3(String value, int digits, int scale) throws CobolException
    {
        this.digits = digits;
        this.scale = scale;
        this.value = new BigDecimal(value).setScale(scale, BigDecimal.ROUND_DOWN);
        String unscaled = this.value.unscaledValue().abs().toString();
        if (unscaled.length() > digits)
        {
            throw new CobolException(value + " does not fit in a COMP-3 number of " + digits + " digits with " + scale + " decimals");
        }
        // one nibble a digit plus the sign nibble, rounded up to whole bytes
        data = new byte[(digits + 2) / 2];
        int nibble = data.length * 2 - 1;
        setNibble(nibble, this.value.signum() < 0 ? 0x0D : 0x0C);
        for (int i = unscaled.length() - 1; i >= 0; i--)
        {
            setNibble(--nibble, unscaled.charAt(i) - '0');
        }
    }

    private void setNibble(int index, int v)
    {
        if (index % 2 == 0)
        {
            data[index / 2] = (byte) ((data[index / 2] & 0x0F) | (v << 4));
        }
        else
        {
            data[index / 2] = (byte) ((data[index / 2] & 0xF0) | v);
        }
    }

    private int getNibble(int index)
    {
        int b = data[index / 2] & 0xFF;
        return (index % 2 == 0) ? (b >> 4) : (b & 0x0F);
    }

    /**
     * @return the packed bytes; this is the buffer itself, so changes to it are
     * read back by synchronizeData()
     */
    public byte[] getBytes()
    {
        return data;
    }

    /**
     * Reads the value back from the packed bytes.
     * @exception CobolException if the bytes are not valid packed decimal
     */
    public void synchronizeData() throws CobolException
    {
        StringBuffer sb = new StringBuffer(digits + 1);
        int last = data.length * 2 - 1;
        for (int i = 0; i < last; i++)
        {
            int d = getNibble(i);
            if (d > 9)
            {
                throw new CobolException("Invalid COMP-3 digit " + d + " at position " + i);
            }
            sb.append((char) ('0' + d));
        }
        int sign = getNibble(last);
        if (sign < 0x0A)
        {
            throw new CobolException("Invalid COMP-3 sign nibble " + sign);
        }
        BigInteger unscaled = new BigInteger(sb.toString());
        if (sign == 0x0D || sign == 0x0B)
        {
            unscaled = unscaled.negate();
        }
        value = new BigDecimal(unscaled, scale);
    }

    /**
     * @return the decimal text of the number
     */
    public String toString()
    {
        return value.toPlainString();
    }
}
