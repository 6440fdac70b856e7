package com.norberen.cobol.lang;

import com.norberen.cobol.CobolException;

import java.util.Vector;

/*
 *
 * The DataTypeArray is a class that allows to put data
 * into a byte array. The array itself can then be sent
 * over using the same mechanism that is used for regular by
 * reference variables.
 */

public class DataTypeArray
    implements DataType
{
  private byte[] data = null;
  private int[] offsets = null;
  private int[] lens = null;
  private Object[] elements = null;
  private Vector vectorElements = new Vector();

  public DataTypeArray() throws CobolException {
  }
    
  public DataTypeArray( Object[] elements ) throws CobolException {
    add( elements );
  }

  public DataTypeArray add( Object[] elements ) throws CobolException {
    int cnt = 0;
    int s = elements.length;
    while( cnt < s ) {
      if( elements[cnt] instanceof DataType ) {
	vectorElements.add( elements[cnt] );
      }
      else {
	throw new CobolException( "Element " + cnt + " in add() does not implement Datatype interface" );
      }
      cnt++;
    }
    return this;
  }

  public DataTypeArray add( Object singleElement ) {
    vectorElements.add( singleElement );
    return this;
  }

  private void createByteArray() throws CobolException {
    elements = vectorElements.toArray();
    int cnt = 0;
    int oset = 0;
    int s = elements.length;
    offsets = new int[s];
    lens = new int[s];
    while( cnt < s ) {
      if( elements[cnt] instanceof DataType ) {
        offsets[cnt] = oset;
        DataType d = (DataType)elements[cnt];
	try {
	    byte[] b = d.getBytes();
	    lens[cnt] = b.length;
	    oset += b.length;
	}
	catch( Exception e ) {
	    throw new CobolException( "Failed to get size of element " + cnt + " due to exception (see getCause())", e );
	}
      }
      else {
	throw new CobolException( "Element " + cnt + " in DataTypeArrays does not implement Datatype interface" );
      }
      cnt++;
    } 
    // get ready for bytes
    data = new byte[oset];
    cnt = 0;
    // now put bytes in the exact position of the data holding array
    while( cnt < s ) {
      DataType d = (DataType)elements[cnt];
      try {
	System.arraycopy( d.getBytes(), 0, this.data, this.offsets[cnt], this.lens[cnt] );
      }
      catch( Exception e ) {
	throw new CobolException( "Failed to get size of element " + cnt + " due to exception (see getCause())", e );
      }
      cnt++;
    }
  }

  public int getNumberOfElements() {
    return vectorElements.toArray().length;
  }

  public Object[] getArguments()
  {
    return vectorElements.toArray();
  }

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
  public byte[] getBytes() throws CobolException, Exception
  {
    createByteArray();
    return this.data;
  }

  /**
   *  Copies each element's part of the byte array back into that
   *  element and resynchronizes the element from it.
   *  @exception CobolException Thrown if an element cannot be
   *                            synchronized
   *  @exception java.lang.Exception Some other exception has occurred.
   */
  public void synchronizeData() throws CobolException, Exception
  {
    int cnt = 0;
    int s = elements.length;
    while( cnt < s ) {
      DataType d = (DataType)elements[cnt];
      try {
	byte[] b = d.getBytes();
	System.arraycopy( this.data, this.offsets[cnt], b, 0, this.lens[cnt] );
	d.synchronizeData();
	cnt++;
      }
      catch( Exception e ) {
	throw new CobolException( "Failed to get size of element " + cnt + " due to exception (see getCause())", e );
      }
    }
  }

}
