/*
 * Writes trace text to a Log4j logger instead of printing it. println splits the text into lines
 * and logs each one at info level, tagged with the trace number kept by TraceTransport.
 */
package com.norberen.cobol.connector.transport;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use this class to have your user code trace information written through Log4j.
 *
 */
public class TraceToLog4JTransport extends TraceTransport
                                   implements LocalTransactionConnector,
                                              XATransactionConnector,
                                              Serializable
{
  private static final Logger logger = LogManager.getLogger(TraceToLog4JTransport.class);

  @Override
  public void println(String traceString)
  {
    // CR and LF are both delimiters and are not returned as tokens, so blank lines are dropped and
    // a CRLF pair ends just one line.
    StringTokenizer tokenizer = new StringTokenizer(traceString,"\n\r",false);
    while (tokenizer.hasMoreElements())
    {
        logger.info("TRACE:" + super.getTraceNumber() + ":" + tokenizer.nextToken());
    }
  }
}
