package com.norberen.cobol.connector.transport;

public class BINPClientException extends BINPException 
{
	/**
	 * A simple exception to encapsulate invalid calls on binpclient
	 * 
	 * @param s exception string
	 */
	
	public BINPClientException( String s )
	{
		super( s );
	}
}
