package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

/**
 * Interface for Java representations of COBOL data. A method
 * is provided to get the byte representation of the object.
 * Another method is provided to reset the data held in the
 * classes from the bytes representation.
 */

public interface DataType {

    /**
     *  Retrieves a byte representation of the content of this class.
     *
     *  @return  A byte array of the content of the class, which
     *           is in a form suitable for transmission.
     *  @exception CobolException Thrown if values use COBOL encoding
     *                            and the size of the Java representation
     *                            does not match the COBOL size of the
     *                            object.
     *  @exception java.lang.Exception Some other exception has occurred.
     */
    public byte[] getBytes()
              throws CobolException, Exception;

    /**
     *  Resets the content of this class using the bytes from the byte
     *  array that was copied to this object.
     *  @exception CobolException Thrown If values use COBOL encoding
     *                            and the size of the Java representation
     *                            does not match the COBOL size of the
     *                            object
     *  @exception java.lang.Exception Some other exception has occurred.
     */
    public void synchronizeData()
              throws CobolException, Exception;
}
