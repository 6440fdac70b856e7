package com.norberen.cobol.connector.transport;

public class BINPApplicationGeneratedException extends BINPApplicationException 
{
	/**
	 * Allows you to create an exception ...
	 * 
	 * @param s exception string
	 */
	
	public BINPApplicationGeneratedException( String s )
	{
		super( s );		
	}
}
