package com.norberen.cobol.connector.transport;

/**
 * Exception returned to the client when the server encounters an error.
 */
public class BINPServerException extends com.norberen.cobol.connector.transport.BINPException
{
    /**
     * Constructs a <code>BINPServerException</code> with the specified detail message.
     *
     * @param s the detail message.
     */
    public BINPServerException(String s)
    {
        super(s);
    }
}
