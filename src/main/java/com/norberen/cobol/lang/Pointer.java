package com.norberen.cobol.lang;

/**
 * Opaque COBOL data passed as the bytes it holds.
 */
public class Pointer implements DataType
{
    private byte[] data;

    public Pointer(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return the buffer of this pointer itself, not a copy
     */
    public byte[] getBytes()
    {
        return data;
    }

    /**
     * The bytes are the data, so there is nothing to convert.
     */
    public void synchronizeData()
    {
    }
}
