/*
 * Shared codes for the four argument-passing modes, numbered 0 to 3, plus one global flag.
 */
package com.norberen.cobol;

public class RuntimeProperties 
{
	static final String sccsid = "@(#)$RCSfile$ $Revision: 976199 $";

	public static final int BY_VALUE	 	= 0; 
	public static final int BY_REFERENCE 	= 1;
	public static final int BY_CONTENT 		= 2;
	public static final int OUTPUT_ONLY 	= 3;

    /**
     * Static and non-final, so a change here affects every caller.
     */
    public static boolean updateByRefParams  = true;
}
