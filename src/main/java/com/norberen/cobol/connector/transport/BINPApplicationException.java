package com.norberen.cobol.connector.transport;

// ************************************************************
//   BINPApplicationException
//                                                            
//  This exception will be thrown if, on the server, a call 
//  throws an exception -- encoded in an ASE : Exception format 
// 
// ************************************************************

public class BINPApplicationException extends BINPException
{
	// ********************************************************
	//   Exception
	// 
	//   Create a default exception 
	// 
	// ********************************************************
	
	public BINPApplicationException( String s )
	{
		super( s );
	}
}
