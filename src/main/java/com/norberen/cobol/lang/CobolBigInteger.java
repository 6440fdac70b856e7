package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

import java.math.BigInteger;

/**
 * The CobolBigInteger implements the getBytes method in order to return 
 * the result in Comp3 Format.
 */
public class CobolBigInteger implements DataType {

    static final String sccsid = "@(#)$RCSfile$ $Revision: 976199 $";

    private BigInteger value = null;
    private Comp3 comp3 = null;
    private byte[] tempBuffer = null;
    
    
    /**
     * Class constructor 
     */
    public CobolBigInteger() {
        super();
        value = BigInteger.valueOf(0L);
    }
    
    /**
     * Class constructor 
     * @param n a BigInteger to be converted into a Comp3 format.
     */
    public CobolBigInteger(BigInteger n) {
        super();
        value = n;
    }
    
    /**
     * Class constructor 
     * @param val A string representing a BigInteger value
     */
    public CobolBigInteger(String val) {
        super();
        value = new BigInteger(val);
    }
    
    /**
     * Returns an byte array representing this object in 
     * Comp3 format.
     * @return the byte array representing the content of this class
     * in Comp3 format.
     * @exception com.norberen.cobol.CobolException thrown if the value
     * cannot be converted to Comp3 format
     * @exception java.lang.Exception on all other problems.
     */
    public byte[] getBytes() throws CobolException, Exception {
        comp3 = new Comp3(value.toString(), 38, 0);
        tempBuffer = comp3.getBytes();
        return tempBuffer;
    }
    
    /**
     * Returns a BigInteger representing this Comp3 object.
     * @return A BigInteger representing this Comp3 object.
     */
    public BigInteger getValue() {
        return value;
    }
    
    /** 
     * Sets the value of this object using the value in a 
     * BigInteger that is passed.
     * @param n the BigInteger to be used to set the value of this object.
     */
    public void setValue(BigInteger n) {
        value = n;
    }

    /**
     * Method that will update this object using the bytes array 
     * @exception CobolException Thrown if the Comp3 data cannot be
     * synchronized
     * @exception Exception Thrown on any other exception
     */
    public void synchronizeData() throws CobolException, Exception {
        comp3.synchronizeData();
        value = new BigInteger(comp3.toString());
    }
    
    /**
     * Method to return the string version of
     * this object.
     * @return A string representing this object.
     */
    public String toString() {
        return value.toString();
    }

}
