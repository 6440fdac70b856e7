/*
 * Sends trace text to standard output, splitting each string into lines and prefixing every line
 * with "TRACE:" and this connection's trace number.
 */
package com.norberen.cobol.connector.transport;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Use this class to have your user code trace information printed to the System.out.
 *
 */
public class TraceToStdOutTransport extends TraceTransport
                                    implements LocalTransactionConnector, 
                                               XATransactionConnector,
                                               Serializable
{
  /**
   * Serves only as a shared lock for println; the text itself is written through System.out
   * directly.
   */
  private static PrintWriter sysOut = null;
  static
    {
        sysOut = new PrintWriter(System.out);
    }

  @Override
  public void println(String traceString)
  {
    // Holding the lock keeps the lines of one trace string together when several connections trace
    // at once.
    synchronized(sysOut)
    {
        // Carriage returns and newlines both split, and empty pieces are skipped, so "a\r\n\nb"
        // with trace number 3 prints "TRACE:3:a" and "TRACE:3:b".
        StringTokenizer tokenizer = new StringTokenizer(traceString,"\n\r",false);
        while (tokenizer.hasMoreElements())
        {
            String val = tokenizer.nextToken();
            System.out.print(  "TRACE:" + super.getTraceNumber() + ":" + val + lineSeperator );
        }
    }
  }
 /**
  * The platform line separator is added after each printed piece.
  */
 public static final String lineSeperator = System.getProperty("line.separator");
}
