package com.norberen.cobol.lang;

/**
 * The CustomRecordArray represents an array of CustomRecord.
 * @see CustomRecord
 */
public class CustomRecordArray
    implements CustomRecord
{
    private CustomRecord[] array;
    private Object[] flatArray = null;

    /** 
     * Class Constructor: creates a custom record array from a list of custom records.
     * @param list CustomRecord objects list
     */
    public CustomRecordArray(CustomRecord[] list)
    {
	this.array = list;
	flattenArray();
    }

    private void flattenArray() {
	int size = 0;
	for(int i=0; i<array.length; i++){
	    size += array[i].getParameters().length;
	}
	flatArray = new Object[size];
	int pos = 0;
	for( int i=0; i<array.length; i++ ) {
	    Object[] s = array[i].getParameters();
	    for( int j=0; j<s.length; j++ ) {
		flatArray[pos++] = s[j];
	    }
	}

    }
    
    /**
     * Returns the parameter objects.
     * @return the Java parameters.
     */
    public Object[] getParameters()
    {
	return flatArray;
    }

    /**
     * Sets the parameter objects.
     * @param values the Java parameters.
     */
    public void setParameters(Object[] values)
    {
	int pos = 0;
	for( int i=0; i<array.length; i++ ) {
	    Object[] s = array[i].getParameters();
	    Object[] t = new Object[s.length];
	    for( int j=0; j<s.length; j++ ) {
		flatArray[pos] = values[pos];
		t[j] = values[pos++];
	    }
	    array[i].setParameters(t);
	}
    }

    /**
     * Returns the elements of this record array
     * @return the array of CustomRecord elements.
     */
    public CustomRecord[] getRecordArray()
    {
	return array;
    }

    /**
     * Returns the CustomRecord element stored at the array index.
     * @param index the element's position within this CustomRecordArray.
     * @return the CustomRecord element stored at the given index.
     */
    public CustomRecord getArgument(int index)
    {
	return array[index];
    }
}
