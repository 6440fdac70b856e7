package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.text.SimpleDateFormat;

/**
 *
 * Definition of the COBOL time record. This simple representation of the time
 * mirrors the built-in JDBC class of java.sql.Time. However it is
 * worth noting that the Cobol time that this class represents does not
 * have to be exactly the same as the time of the underlying java time
 * object. In particular:
 * <ul>
 * <li> the bytes of the Cobol object are taken from the time when the
 * object is constructed and do not follow later changes of the java time.
 * <li> the Cobol object will serialize the time in hh:mm:ss format
 * using its encoding, Iso8859-1 unless another encoding is given.
 * </ul>
 *
 */

public class CobolTime
    implements DataType
  
{
    private Time sqlTime;
    private byte[] bytes;
    private String encoding = "ISO8859_1";
    /**
     * Default constructor of a Cobol Time with the current time.
     */
    public CobolTime()
    {
        this( new Time( System.currentTimeMillis()) );
    }
    
    /**
     * Construct a Cobol Time based on the passed Sql Time. The underlying
     * time of the Sql Time may be, but is not required to be, different
     * from the passed value.
     * @param sqlTime
     */
    public CobolTime( Time sqlTime )
    {
        this.sqlTime = sqlTime;
	try {
            bytes = sqlTime.toString().getBytes( encoding );
	}
	catch( UnsupportedEncodingException e ) {
            bytes = sqlTime.toString().getBytes();
	}
    }
    
    /**
     * Construct a Cobol Time based on the passed Sql Time and with the 
     * specified encoding. The encoding will be used to convert the string
     * to a byte array using {@link java.lang.String#getBytes(String)}.
     * The underlying
     * time of the Sql Time may be, but is not required to be, different
     * from the passed value.
     * @param sqlTime
     * @param encoding
     */
    public CobolTime( Time sqlTime, String encoding ) throws UnsupportedEncodingException
    {
        this.sqlTime = sqlTime;
        bytes = sqlTime.toString().getBytes(encoding);
	this.encoding = encoding; 
    }
    
    /** 
     * Returns the byte representation of the Cobol Time. This is the
     * representation of the underlying java time expressed as a string in
     * the form hh:mm:ss and using the specified encoding to convert the
     * string to bytes.
     * @throws CobolException
     * @throws Exception
     * @return a byte array representation of the Cobol time.
     */
    public byte[] getBytes() throws CobolException, Exception
    {
        return bytes;
    }
    /**
     * Resets the underlying java time to the time represented by this object,
     * where the time is expressed specifically as java.sql.Time. The encoding
     * of the time is as time().toString(), that is in the form hh:mm:ss.
     * @throws CobolException
     * @throws Exception
     */
    public void synchronizeData() throws CobolException, Exception
    {
	String inpStr = new String( bytes, encoding );
	long millis = new SimpleDateFormat("HH:mm:ss").parse( inpStr ).getTime();
	sqlTime.setTime( millis );
    }
    
    /** 
     * Returns the encoding of this data type.
     * @return the encoding used internally to serialize this entry.
     */
    public String getEncoding()
    {
	return encoding;
    }

    public String toString()
    {
	try {
	    return new String(bytes, encoding );
	}
	catch( UnsupportedEncodingException e ) {
	    return new String( bytes );
	}
    }
}
