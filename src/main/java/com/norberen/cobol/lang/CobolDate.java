package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 *
 * Definition of the COBOL DATE record. This simple representation of the date
 * mirrors the built-in JDBC class of java.sql.Date. However it is
 * worth noting that the Cobol date that this class represents does not
 * have to be exactly the same as the date of the underlying java date
 * object. In particular:
 * <ul>
 * <li> the bytes of the Cobol object are taken from the date when the
 * object is constructed and do not follow later changes of the java date.
 * <li> the Cobol object will serialize the date in yyyy-mm-dd format
 * using its encoding, Iso8859-1 unless another encoding is given.
 * </ul>
 *
 */

public class CobolDate
    implements DataType
  
{
    private Date sqlDate;
    private byte[] bytes;
    private String encoding = "ISO8859_1";
    /**
     * Default constructor of a Cobol date with the current date as
     * defined by the default implementation of the underlying Sql date.
     */
    public CobolDate()
    {
        this( new Date( System.currentTimeMillis()) );
    }
    
    /**
     * Construct a Cobol date based on the passed Sql date. The underlying
     * date of the Sql date may be, but is not required to be, different
     * from the passed value.
     * @param sqlDate
     */
    public CobolDate( Date sqlDate )
    {
        this.sqlDate = sqlDate;
	try {
            bytes = sqlDate.toString().getBytes( encoding );
	}
	catch( UnsupportedEncodingException e ) {
            bytes = sqlDate.toString().getBytes();
	}
    }
    
    /**
     * Construct a Cobol date based on the passed Sql date and with the 
     * specified encoding. The encoding will be used to convert the string
     * to a byte array using {@link java.lang.String#getBytes(String)}.
     * The underlying
     * date of the Sql date may be, but is not required to be, different
     * from the passed value.
     * @param sqlDate
     * @param encoding
     */
    public CobolDate( Date sqlDate, String encoding ) throws UnsupportedEncodingException
    {
        this.sqlDate = sqlDate;
        bytes = sqlDate.toString().getBytes(encoding);
	this.encoding = encoding; 
    }
    
    /** 
     * Returns the byte representation of the Cobol Date. This is the
     * representation of the underlying java date expressed as a string in
     * the form yyyy-mm-dd and using the specified encoding to convert the
     * string to bytes.
     * @throws CobolException
     * @throws Exception
     * @return a byte array representation of the Cobol date.
     */
    public byte[] getBytes() throws CobolException, Exception
    {
        return bytes;
    }
    /**
     * Resets the underlying java date to the date represented by this object,
     * where the date is expressed specifically as java.sql.Date. The encoding
     * of the date is as date().toString(), that is in the form yyyy-mm-dd.
     * @throws CobolException
     * @throws Exception
     */
    public void synchronizeData() throws CobolException, Exception
    {
	String inpStr = new String( bytes, encoding );
	long millis = new SimpleDateFormat( "yyyy-MM-dd" ).parse( inpStr ).getTime();
	sqlDate.setTime( millis );
    }
    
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
