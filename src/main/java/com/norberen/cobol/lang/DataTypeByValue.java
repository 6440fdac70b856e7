package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

/**
 * Interface that forces synchronization for those
 * data types that cannot be passed by reference.
 */
public interface DataTypeByValue {

    /**
     * Returns the parameter to be passed by value.
     * @return the parameter
     * @exception CobolException Thrown if the parameter cannot be produced.
     * @exception java.lang.Exception Some other exception has occurred.
     */
    public Object getParameter()
        throws CobolException, Exception;

    /**
     *  Synchronizes the content of this class.
     *  @exception CobolException Thrown if values use COBOL encoding
     *                            and the size of the Java representation
     *                            does not match the COBOL size of the
     *                            object
     *  @exception java.lang.Exception Some other exception has occurred.
     */
    public void synchronizeData()
        throws CobolException, Exception;

}
