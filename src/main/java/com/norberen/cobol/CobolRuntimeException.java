package com.norberen.cobol;

/**
 * Base class of the unchecked exceptions raised by the COBOL runtime support.
 */
public class CobolRuntimeException extends RuntimeException
{
    public CobolRuntimeException()
    {
    }

    public CobolRuntimeException(String message)
    {   super(message);
    }

    /**
     * @return the error code of this exception; 0 unless a subclass holds one
     */
    public int getErrorCode()
    {   return 0;
    }
}
