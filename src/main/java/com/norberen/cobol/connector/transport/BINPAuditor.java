/*
 * Callbacks given message and ese bytes when a message is sent or read.
 */
package com.norberen.cobol.connector.transport;

public interface BINPAuditor {
	
	public void sentMessage( byte [] message, byte [] ese );
	
	public void readMessage( byte [] message, byte [] ese );
	
}
