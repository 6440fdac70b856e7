/*
 * A standard-output trace transport whose constructor switches on BINP tracing through
 * setTraceBINP; all other behaviour comes from TraceToStdOutTransport.
 */
package com.norberen.cobol.connector.transport;

import java.io.Serializable;

/**
 * Dump the data sent and received to std out.
 */
public class TraceBINPToStdOut extends TraceToStdOutTransport
                               implements LocalTransactionConnector,
                                          XATransactionConnector,
                                          BINPAuditor,
                                          Serializable
{
    public TraceBINPToStdOut()
    {
        super.setTraceBINP(true);
    }
}
