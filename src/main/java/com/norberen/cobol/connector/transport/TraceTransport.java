/*
 * Wraps a delegate CobolConnection and writes a trace line through the abstract println for each
 * forwarded operation. The delegate is built lazily, from the server URN with its scheme prefix
 * removed, the first time connect, isActive, execute or a property method finds it missing. At
 * that point the object also takes a process-wide trace number and, if BINP tracing was switched
 * on beforehand, registers itself as the delegate's BINP auditor. Only execute adds the operation
 * name, parameters, elapsed time, return value and any exception before rethrowing it. begin,
 * commit, rollback, Activate and Passivate do not create the delegate, so one of the creating
 * calls must run first.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.lang.DataType;
import com.norberen.cobol.lang.ParameterList;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

/** Tracing connection that delegates every operation to an underlying CobolConnection
 * and logs the calls, parameters and results through println().
 */


abstract class TraceTransport extends CobolConnection implements LocalTransactionConnector, XATransactionConnector, BINPAuditor, Serializable 
{
	/**
	 * Loaded once when the class is initialized; ResourceBundle.getBundle throws
	 * MissingResourceException if the bundle cannot be found, which would fail class loading.
	 */
	static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");
	private CobolConnection dynConnection = null; // underlying connection, created lazily
	/**
	 * Server URN with its scheme prefix and "://" removed, as passed to createConnection.
	 */
	private String realUrl = null;
	/**
	 * Stays -1 until createRealConnection succeeds, so a value of -1 means no delegate has been
	 * created yet.
	 */
	private int traceNumber = -1;
	/**
	 * Shared by every instance in the process and read and incremented only under traceSync, so
	 * each created delegate gets a distinct number starting at 1.
	 */
	private static int processTraceNumber = 1;
	private static Object traceSync = new Object();

	/**
	 * Read only inside createRealConnection, so it must be set before the delegate exists to have
	 * any effect.
	 */
	private boolean tracebinp = false; 

	/**
	 * Has no effect on a delegate that already exists; call it before connect, execute or any
	 * property method.
	 */
	public void setTraceBINP(boolean b)
	{
		tracebinp = b;
	}
	
	public int getTraceNumber()
	{
		return traceNumber;
	}

	/**
	 * Builds the timestamp shown in each execute trace banner.
	 */
	protected String getDateTime()
	{
		Calendar cal = Calendar.getInstance(); 
		// Uses a 12-hour clock with an AM/PM marker and two spaces between the date and the time,
		// for example "03.07.24  02:15:09 PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy  hh:mm:ss a");

		String dt = dateFormat.format(cal.getTime());
		return dt;
	}

	/**
	 * Sole output channel for every trace line; subclasses decide where the text goes.
	 */
	abstract void println(String s);

	private void createRealConnection(String serverUrn) throws CobolException 
	{
		// the real URN follows the scheme prefix and its "://" separator
		String tmpurn = serverUrn;
		int i = tmpurn.indexOf(":");
		i = i + 3;
		tmpurn = tmpurn.substring(i);
		realUrl = tmpurn;

		// If this throws, dynConnection stays null and no trace number is taken, so the next lazy
		// caller tries again.
		dynConnection = createConnection(realUrl); 
		// Registration needs the delegate, so it has to follow createConnection.
		if (tracebinp)
		{
			registerBINPAuditor(this);
		}
		// The counter is static, so the lock keeps two instances that create delegates at the same
		// time from getting the same number.
		synchronized(traceSync)
		{
			traceNumber = processTraceNumber;
			processTraceNumber++;
		}
		// Reads the session ID and URN of this wrapper through super, not from the delegate.
		println("GUID=" + super.getSessionID() + " for " + super.getServerURN());
	}

	/** call disconnects the underlying dynamic connection
	 */

	public void disconnect() throws CobolException 
	{
		println("disconnect()");
		// The reference is kept after disconnecting, so later calls reuse this delegate and do not
		// create a new one.
		if (dynConnection != null)
		{
			dynConnection.disconnect(); 
		}
	}

	/** only traces the reconnect request; the underlying connection is left untouched.
	 */

	public void reconnect() throws CobolException 
	{
		println("reconnect()");
	}

	/** isActive() returns true if the underlying dynamic connection is "active"; else false
	 */

	public boolean isActive() throws CobolException 
	{
		println("isActive");
		// Creates the delegate if needed so the active state can be taken from it.
		if (dynConnection == null)
		{
			createRealConnection(super.getServerURN());
		}
		return dynConnection.isActive();
	}

	/** connect() on the wrapped connection, creating it first if needed
	 * 
	 */

	public void connect() throws CobolException
	{
		println("connect()->serviceName=" + super.getServerURN() + ", id=" + super.getSessionID());
		if (dynConnection == null)
		{
			createRealConnection(super.getServerURN());
		}
		dynConnection.connect(); 

	}

	/** executes the appropriate operation, according to the id */

	public Object execute(int operationId, String className, String programName, Class returnType, Object parameters, Object updatedParameters) 
	throws CobolException, Exception
	{
		// The delegate must exist before call properties can be copied into it.
		if (dynConnection == null)
		{
			createRealConnection(super.getServerURN());
		}

		// propagate the call props
		String callPropKey = "callprop4" + programName;
		// Reads this wrapper's own property store through super, skipping the overridden getter
		// that would query the delegate and log. For programName "PAYROLL" the key is
		// "callprop4PAYROLL", and a value found there is copied to the delegate before the call.
		String propValue = (String) super.getConnectionProperty(callPropKey);
		if (propValue != null)
		{
			dynConnection.setConnectionProperty(callPropKey, propValue);
		}

		println("-------------------------------------------------------------------");	    
		println("----------------------(RA_Perf) guid={" + getSessionID() + "} ----------------------");	    
		String dt = getDateTime();
		println("--------------------- " + dt + " ----------------------");
		println("Operration    : " + TraceTransport.getOperationNameGivenID(operationId));
		long startt = 0;
		long endt = 0;
		long diff = 0;
		// The clock starts before the class, program and parameter lines are printed, so the
		// reported time also covers that dumping.
		startt = System.currentTimeMillis();

		if (className != null)
		{
			println("Class Name   : " + className);
		}

		if (programName != null)
		{
			println("Program Name : " + programName);
		}
		if (returnType == null)
		{
			println("Return-Type  : no return-code");
		}
		else
		{
			println("Return-Type  : " + returnType.getName());
		}

		if (parameters != null)
		{
			dumpParameters(parameters);
		}
		else
		{
			println("No Parameters");
		}
		Object returnCode = null;
		try
		{
			// The delegate fills updatedParameters itself; the wrapper only logs it afterwards.
			returnCode = dynConnection.execute(operationId, className, programName, returnType, parameters, updatedParameters);
		}
		catch (Exception e)
		{			
			// The stack trace is printed into an in-memory buffer so it can go out through println
			// like every other trace line.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			e.printStackTrace(pw);
			pw.flush();
			println("Exception Caught: " + e.getMessage());
			println("Stack trace: " + baos.toString() + "\nend stack trace");
			baos = null;
			pw = null;

			// getDebugInfo() must not return null here, because its length is read without a
			// check.
			if (e instanceof BINPException)
			{
				BINPException be = (BINPException)e;
				if (be.getDebugInfo().length() != 0 )
				{
					println("DebugInfo: " + be.getDebugInfo());
				}

				if (be.getCause() != null)
				{
					ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
					PrintWriter pw2 = new PrintWriter(baos2);
					be.printStackTrace(pw2);
					pw2.flush();
					println("Cause of exception: " + be.getCause().getMessage());
					println("Stack trace: " + baos2.toString() + "\nend stack trace");
					baos2 = null;
					pw2 = null;
				}
			}

			// The original exception is rethrown unchanged, so callers see the same failure as
			// without tracing, and the timing and return lines below are skipped.
			throw e;
		} // end catch

		endt = System.currentTimeMillis();
		// Elapsed wall-clock milliseconds, for example a start at 1000 and an end at 1250 gives
		// 250.
		diff = endt - startt;
		println("**return-code**=" + returnCode);
		if (programName!= null)
		{
			println("(RA_Perf) **Returned from Program Name : [" + programName + "] in [" + diff + "] ms");
		}

		// The parameters are printed again after the call so their values can be compared with the
		// dump taken before it.
		if (updatedParameters != null)
		{
			println("Updated parameters ->");
			dumpParameters(updatedParameters);
		}

		return returnCode;
	}// end execute

	public void begin() throws CobolException
	{
		println("begin (start)");
		// dynConnection must already exist here; begin, commit and rollback do not create it.
		dynConnection.begin(); 
		println("begin (end)");
	}

	public void commit() throws CobolException 
	{
		println("commit (start)");
		dynConnection.commit(); 
		println("commit (end)");	    
	}

	public void rollback() throws CobolException
	{
		println("rollback (start)");
		dynConnection.rollback();
		println("rollback (end)");	    
	}

	/** dumps a list of parameters in a human readable format
	 * 
	 * @param args
	 */

	private void dumpParameters(Object args)
	{
		// A null argument prints nothing; any object that is not a ParameterList is printed on a
		// single line through its toString.
		if (args == null) return;

		ParameterList plist = null;

		if (args instanceof ParameterList) 
		{
			plist = (ParameterList)args;
		}
		else
		{
			println("Parameter = " + args.getClass().getName() + "=" + args.toString());
			return;
		}

		Object[]  arguments = plist.getArguments();
		// When present, usageDesc is indexed with the same i as arguments, so it must be at least
		// as long.
		int[] usageDesc = plist.getUsageDescrption();

		println("total number of arguments=" + arguments.length);

		for (int i = 0; i < arguments.length; i++)
		{
			// Kept when usageDesc is null or holds a value that none of the cases match.
			String desc = "by reference (default or not specified)";

			if (usageDesc != null)
			{
				switch (usageDesc[i])
				{
				case BINPUtils.BY_VALUE: 
					desc = "by value";
					break;
				case BINPUtils.BY_REFERENCE: 
					desc = "by reference";
					break;
				case BINPUtils.BY_CONTENT: 
					desc = "by content";
					break;
				case BINPUtils.OUTPUT_ONLY: 
					desc = "output only";
					break;

				default: 
					break;
				} // end switch
			} // end usage descript

			if (arguments[i] instanceof DataType)
			{
				DataType d = (DataType)arguments[i];
				try
				{
					// getBytes is turned into a String with the platform default charset; if
					// anything here throws, the exception is swallowed and this argument produces
					// no line.
					println("argument[" + i + "] = " + arguments[i].toString() + " (" + desc + ")[className=" + arguments[i].getClass().getName() + "][.getBytes()=" + new String(d.getBytes()) + "]");
				}
				catch (Exception e) 
				{
				}
			}
			else if (arguments[i] instanceof int[])
			{
				int[] content = (int[])arguments[i];
				StringBuffer sb = new StringBuffer();
				// Array arguments print as size and indexed elements only, without the argument
				// index or usage text. For int[]{7,9} the line is "[[size=2],[[0]=7,[1]=9]".
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}
			else if (arguments[i] instanceof boolean[])
			{
				boolean[] content = (boolean[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof float[])
			{
				float[] content = (float[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof double[])
			{
				double[] content = (double[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof short[])
			{
				short[] content = (short[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof long[])
			{
				long[] content = (long[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof byte[])
			{
				byte[] content = (byte[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof String[])
			{
				String content[] = (String[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}

			else if (arguments[i] instanceof char[])
			{
				char[] content = (char[])arguments[i];
				StringBuffer sb = new StringBuffer();
				sb.append("[[size=" + content.length + "],[");
				for (int j = 0; j < content.length; j++)
				{
					sb.append("[" + j + "]=" + content[j]);
					if (j != (content.length - 1))
					{
						sb.append(",");
					}
				}
				sb.append("]");
				println(sb.toString());
				sb = null;
			}
			else if (arguments[i] != null)
			{
				println("argument[" + i + "] = " + arguments[i].toString() + " (" + desc + ")[className=" + arguments[i].getClass().getName() + "][.toString()=" + arguments[i].toString() + "]");				
			}
			else
			{
				// Reached only for a null element of the argument array.
				println("argument[" + i + "]=null");
			}
		} // end for
	} // end dumpParameters  

	static String getOperationNameGivenID(int operationId)
	{
		// Case labels must be distinct compile-time constants, so an OPTYPE value equal to a
		// BF_MESSAGE value would not compile. Any other id, such as 99, gives "unknown name
		// (operation id=99)".
		switch(operationId)
		{
		case OPTYPE_PING:
			return "ping";

		case OPTYPE_COBCALL:
			return "cobcall";

		case OPTYPE_COBLOAD:
			return "cobload (NOT PORTABLE)";

		case OPTYPE_DISPOSE:
			return "dispose";

		case OPTYPE_CANCEL:
			return "cancel";

		case BINPUtils.BF_MESSAGE_COMMIT:
			return "commit";

		case BINPUtils.BF_MESSAGE_START:
			return "start";

		case BINPUtils.BF_MESSAGE_END:
			return "end";

		case BINPUtils.BF_MESSAGE_PREPARE:
			return "prepare";

		case BINPUtils.BF_MESSAGE_FORGET:
			return "forget";
		case BINPUtils.BF_MESSAGE_ROLLBACK:
			return "rollback";

		case BINPUtils.BF_MESSAGE_RECOVER:
			return "recover";

		case OPTYPE_SETISINITIAL:
			return "setbeanisinitial (internal)";

		case OPTYPE_TRAN_XA_PREPARE:
			return "xa prepare";

		case OPTYPE_TRAN_XA_COMMIT:
			return "xa commit";

		case OPTYPE_TRAN_XA_START:
			return "xa start";

		case OPTYPE_TRAN_XA_END:
			return "xa end";

		case OPTYPE_TRAN_XA_FORGET:
			return "xa forget";

		case OPTYPE_TRAN_XA_ROLLBACK:
			return "xa rollback";

		case OPTYPE_TRAN_XA_RECOVER:
			return "xa recover";


		default: 
			return "unknown name (operation id=" + operationId + ")";
		} // end switch

	} // end getOperationNameGivenID

	public void setConnectionProperty(String propName, Object val)
	{
		// If the delegate cannot be created, the stack trace is printed and the value is still
		// stored locally below.
		if (dynConnection == null)
		{
			try
			{
				createRealConnection(super.getServerURN());
			}
			catch (CobolException e)
			{
				e.printStackTrace();
			}
		}

		// Storing the value locally as well is what lets execute find "callprop4" keys through
		// super.
		super.setConnectionProperty(propName, val);

		if (dynConnection != null)
		{
			dynConnection.setConnectionProperty(propName, val);
		}
		if (val != null)
		{
			println("setConnectionProperty(" + propName + "," + val.toString() + " (class=" + val.getClass().getName() + "))");
		}
		else
		{
			println("setConnectionProperty(" + propName + ",null)");
		}
	}

	/** get the value of a connection property
	 * 
	 * @param name The name of the property.
	 * @return The property object or null if the property is not found.
	 */

	public Object getConnectionProperty(String name)
	{
		// name must not be null. This key returns the wrapper itself rather than the delegate, so
		// callers that ask for the connection keep going through tracing.
		if (name.equals("CobolConnection"))
		{
			return this;
		}
		if (dynConnection == null)
		{
			// Creation failures are ignored; the lookup then falls back to this wrapper's own
			// store.
			try
			{
				createRealConnection(super.getServerURN());
			}
			catch (CobolException e)
			{
			}
		}
		// The delegate's value wins when it exists, so a property stored only in the wrapper is
		// not seen once a delegate is created.
		Object o = (dynConnection != null) ? dynConnection.getConnectionProperty(name) : super.getConnectionProperty(name);
		println("getConnectionProperty(" + name +")=" + o);
		return o;
	}

	public void removeConnectionProperty(String propName)
	{
		if (dynConnection == null)
		{
			try
			{
				createRealConnection(super.getServerURN());
			}
			catch (CobolException e)
			{
			}
		}
		// Removal and its log line happen only on the delegate, and only when it could be created.
		if (dynConnection != null)
		{
			dynConnection.removeConnectionProperty(propName);
			println("removeConnectionProperty("+propName+")");
		}
	}

	public Object getConnectionProperty(String name, Object def)
	{
		if (name.equals("CobolConnection"))
		{
			return this;
		}
		if (dynConnection == null)
		{
			try
			{
				createRealConnection(super.getServerURN());
			}
			catch (CobolException e)
			{
			}
		}
		// The default is passed through, so the logged value is either the stored property or def.
		Object o = (dynConnection != null) ? dynConnection.getConnectionProperty(name, def) : super.getConnectionProperty(name, def);
		println(o + "=getConnectionProperty("+name+","+def+")");
		return o;
	}

	public void Activate() throws CobolException 
	{
		println("Activate connection");
		// Like begin, Activate and Passivate need a delegate created by an earlier call.
		dynConnection.Activate();
	}

	public void Passivate() throws CobolException {
		println("Passivate connection");
		dynConnection.Passivate();
	}


	// BINP traffic reported by the underlying connection once this auditor is registered

	public void sentMessage(byte[] a_header, byte[] a_message)
	{
		// Called with the outgoing header and body; dumpBufferToString formats each buffer for the
		// trace.
		println("BINP Header ->");
		println(BINPUtils.dumpBufferToString(a_header));

		println("BINP Message ->");
		println(BINPUtils.dumpBufferToString(a_message));
	}

	public void readMessage(byte[] a_header, byte[] a_reply)
	{
		// The header may be null and is then skipped, but a_reply must not be null because its
		// length is read. An empty reply still prints the warning followed by the dump of the
		// empty buffer.
		if (a_header != null)
		{
			println("BINP Reply Header ->");
			println(BINPUtils.dumpBufferToString(a_header));
		}
		println("BINP Reply ->");
		if (a_reply.length == 0)
		{
			println("***WARNING: server did not send any data");
		}
		println(BINPUtils.dumpBufferToString(a_reply));    	
	}


	public void registerBINPAuditor(BINPAuditor auditor)
	{
		// Delegates that do not implement BINPAuditorHandler silently get no auditor, so no BINP
		// traffic is traced for them.
		if (dynConnection instanceof BINPAuditorHandler)
		{
			BINPAuditorHandler conn = (BINPAuditorHandler)dynConnection;
			conn.register(auditor);
		}
	}

	public void setReadTimeout(int aReadTimeout) throws CobolException
	{
		// When no delegate exists, the timeout is neither applied nor logged, and the delegate is
		// not created.
		if (dynConnection != null)
		{
			println("setReadTimeout(" + aReadTimeout + ")");
			dynConnection.setReadTimeout(aReadTimeout);
		}
	}

	public void setESSocketCloseDueToInactivity(int aCloseTimeout) throws CobolException
	{
		// Same rule as setReadTimeout: without a delegate the call is dropped without a trace
		// line.
		if (dynConnection != null)
		{
			println("setESSocketCloseDueToInactivity(" + aCloseTimeout + ")");
			dynConnection.setESSocketCloseDueToInactivity( aCloseTimeout);
		}
	}
}
