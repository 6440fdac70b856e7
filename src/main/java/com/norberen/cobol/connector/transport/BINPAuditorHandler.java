/*
 * Lets a BINPAuditor be registered for message callbacks.
 */
package com.norberen.cobol.connector.transport;

public interface BINPAuditorHandler {
	
	public void register( BINPAuditor auditor );
	
}
