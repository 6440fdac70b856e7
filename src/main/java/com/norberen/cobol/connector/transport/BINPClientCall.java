/*
 * Loads the jbinpclient native library and runs its MFRHBINP setup once at class load, exposes the
 * native call that takes BINP and property byte arrays, and reads .idt files from disk into byte
 * arrays.
 */
package com.norberen.cobol.connector.transport;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//**********************************************************************
//
//	Java Class wrapping the JNI connection to the jbinpclient native library
//
//***********************************************************************

public class BINPClientCall
{
	static
	{
		System.loadLibrary("jbinpclient");
		
		loadMFRHBINP();
	}

	public static native byte[] BINPClientCall( byte[] binp, byte[] properties );


	public static byte[] loadIDT( String name )
	{
		return loadIDTFromDisk( name );
	}
	
	private static byte[] loadIDTFromDisk( String name )
	{
		byte buffer[] = new byte[0];
		
		try
		{
			File file = null;
			
			// Any name already containing .idt is used as is, e.g. "a.idt"; a bare "a" becomes
			// "a.idt".
			if( name.indexOf(".idt") == -1 )
				file = new File( name+".idt" );
			else
				file = new File( name );
			
			try( DataInputStream dis = new DataInputStream( new FileInputStream( file ) ) )
			{
				buffer = new byte[(int)file.length()];
				dis.readFully(buffer);
			}
		}
		catch( IOException ioe ) {}
		
		// A file that cannot be opened gives an empty array rather than an exception.
		return buffer;
	}

	private static native boolean loadMFRHBINP();
}
