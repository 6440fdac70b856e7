/*
 * Abstract base for BINP transport errors, extending CobolException with settable server-side
 * details: message, code, class, type and debug text. Each detail starts as null or 0 until its
 * setter runs, and the overridden cause and stack-trace methods only delegate to the superclass.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;

import java.io.PrintStream;
import java.io.PrintWriter;

// ************************************************************
//   Exception
//                                                            
//  This class defines the exception top level.
// 
// ************************************************************

public abstract class BINPException extends CobolException
{
	private String errorMessage, errorClass, debugInfo;
	/**
	 * Zero is both the default and a settable value, so getErrorCode cannot tell an unset code
	 * from a code of 0.
	 */
	private int errorCode;
	
	private short errorType;
	
	// ********************************************************
	//   Exception
	// 
	//   Create a default exception 
	// 
	// ********************************************************
	
	public BINPException( String s )
	{
		super( s );	
	}
	
	public BINPException( String s, Throwable t )
	{
		super( s );
		
		// Throwable.initCause throws IllegalStateException if a cause is already set, so the cause
		// is attached here once, after the message-only super constructor.
		initCause( t );
	}
	
	/**
	 * map an existing fault in to this exception
	 */
	
	public Throwable initCause(Throwable fault) {
		return super.initCause(fault);
	}
	
	public Throwable getCause() {
		return super.getCause();
	}
	
	public void printStackTrace( PrintWriter writer )
	{
		super.printStackTrace( writer );
	}
	
	public void printStackTrace()
	{
		super.printStackTrace();
	}
	
	public void printStackTrace( PrintStream ps )
	{
		super.printStackTrace( ps );
	}
	
	public void setErrorMessage( String errorMessage )
	{
		this.errorMessage = errorMessage;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setErrorCode( int errorCode )
	{
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public void setErrorClass( String errorClass )
	{
		this.errorClass = errorClass;
	}
	
	public String getErrorClass()
	{
		return errorClass;
	}
	
	public void setErrorType( short errorType )
	{
		this.errorType = errorType;
	}
	
	public short getErrorType()
	{
		return errorType;
	}
	
	public void setDebugInfo( String debugInfo )
	{
		this.debugInfo = debugInfo;
	}
	
	public String getDebugInfo()
	{
		return debugInfo;
	}
	
}
