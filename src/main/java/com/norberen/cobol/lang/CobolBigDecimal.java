package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

import java.math.BigDecimal;

/**
 * The CobolBigDecimal implements the getBytes method in order to return 
 * the result in Comp3 Format.
 */

public class CobolBigDecimal implements DataType {

    static final String sccsid = "@(#)$RCSfile$ $Revision: 976199 $";

    private BigDecimal value = null;
    private Comp3 comp3 = null;
    private byte[] tempBuffer = null;
    
    /**
     * Class constructor 
     */
    public CobolBigDecimal() {
        super();
        value = BigDecimal.valueOf(0L);
    }
       
    /**
     * Class constructor 
     * @param val a BigDecimal to be converted into a Comp3 format.
     */
    public CobolBigDecimal(BigDecimal val) {
        super();
        value = val;
    }
    
    /**
     * Class constructor 
     * @param val A string representing a BigDecimal value
     */
    public CobolBigDecimal(String val) {
        super();        
        value = new BigDecimal(val);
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
        comp3 = new Comp3(value.toString(), 38, 19);
        tempBuffer = comp3.getBytes();
        return tempBuffer;
    }
    
    /**
     * Returns a BigDecimal representing this Comp3 object.
     * @return A BigDecimal representing this Comp3 object.
     */
    public BigDecimal getValue() {
        return value;
    }
    
    /** 
     * Sets the value of this object using the value in a 
     * BigDecimal that is passed.
     * @param val the BigDecimal to be used to set the value of this object.
     */
    public void setValue(BigDecimal val) {
        value = val;
    }

    /**
     * Method that will update this object using the bytes array 
     * @exception CobolException Thrown if the Comp3 data cannot be
     * synchronized
     * @exception Exception Thrown on any other exception
     */
    public void synchronizeData() throws CobolException, Exception {
        comp3.synchronizeData();
        value = new BigDecimal(comp3.toString());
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
