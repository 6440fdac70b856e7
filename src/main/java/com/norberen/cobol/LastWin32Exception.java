package com.norberen.cobol;

import com.norberen.cobol.lang.win32.Win32Exception;

/**
 * This class wraps a "last Win32Exception" value 
 * in a ThreadLocal to ensure that the thread will 
 * only fetch its own value.
 *
 */
final class LastWin32Exception extends ThreadLocal<Win32Exception>
{	/* (non-Javadoc)
	 * @see java.lang.ThreadLocal#initialValue()
	 */
	@Override
	protected synchronized Win32Exception initialValue()
	{	/* Make sure that we start with a null value */ 
		return null;
	}
}
