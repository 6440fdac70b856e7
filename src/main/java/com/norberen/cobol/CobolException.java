package com.norberen.cobol;

/**
 * Base class of the checked exceptions raised when calling COBOL programs.
 */
public class CobolException extends Exception
{
    public CobolException(String message)
    {   super(message);
    }

    public CobolException(Throwable cause)
    {   super(cause);
    }

    public CobolException(String message, Throwable cause)
    {   super(message, cause);
    }
}
