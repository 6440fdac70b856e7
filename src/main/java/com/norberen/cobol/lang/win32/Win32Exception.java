/*
 * Extends CobolRuntimeException with a Win32 error code and a separate long application return
 * code, both set only through the constructors and read through the getters. Constructors that
 * omit them leave them at 0.
 */
package com.norberen.cobol.lang.win32;

import com.norberen.cobol.CobolRuntimeException;

/**
 * This exception class is used to represent an exception thrown in support of Win32 API emulation.
 */
public class Win32Exception extends CobolRuntimeException {

	private static final long serialVersionUID = -2481251294356503031L;
	private int errorCode;
	/**
	 * A long, so it can hold any unsigned 32-bit value such as UINT32.longValue() returns.
	 */
	private long appReturnCode;

	public Win32Exception() {
	}

	public Win32Exception(String message) {
		super(message);
	}

	public Win32Exception(String message, int errCode) {
		super(message);
		this.errorCode = errCode;
	}

	public Win32Exception(String message, int errCode, long appReturnCode) {
		super(message);
		this.errorCode = errCode;
		this.appReturnCode = appReturnCode;
	}
	
	/**
	 * Overrides the superclass accessor, so a caller holding this exception as a
	 * CobolRuntimeException still receives the Win32 code.
	 */
	@Override
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public long getAppReturnCode() {
		return this.appReturnCode;
	}

}
