/*
 * Compresses and decompresses byte arrays with GZIP, selected by an integer type code where only 1
 * is recognised; any other code, or an IOException, yields null rather than throwing.
 */
package com.norberen.cobol.connector.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BINPCompression
{
	private static final int GZIP = 1;
	
	public static byte [] Compress( byte [] buffer, int compressionType )
	{
		byte [] compressed = null;
		
		// No default case, so an unknown compressionType falls through and null is returned.
		switch( compressionType )
		{
			case GZIP:
				compressed = CompressGZip( buffer );
				break;
		}
		
		return compressed;
	}
	
	public static byte [] CompressGZip( byte [] buffer )
	{
		byte [] returnVal = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream( baos );
			
			gos.write( buffer );
			
			// Closing the GZIP stream writes its trailer, so the bytes are taken from baos only
			// after close.
			gos.close();
			
			returnVal = baos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return returnVal;
	}
	
	public static byte [] Decompress( byte [] buffer, int compressionType )
	{
		byte [] decompressed = null;
		
		switch( compressionType )
		{
			case GZIP:
				decompressed = DecompressGZip( buffer );
				break;
		}
		
		return decompressed;
	}
	
	public static byte [] DecompressGZip( byte [] buffer )
	{
		byte [] returnVal = null;
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( buffer );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			GZIPInputStream gis  = new GZIPInputStream( bais, 1024 );
			
			// Reads in chunks sized by available() until it reports zero; the count check skips a
			// -1 end-of-stream read so nothing is written for it.
			while( gis.available() > 0 )
			{
				// read what we can of what's actually there!
	
				byte [] b = new byte[ gis.available() ];
	
				int no = gis.read( b, 0 , b.length );
	
				if( no >= 1 )
					baos.write( b, 0 , no );
			}
			
			gis.close();
	
			returnVal = baos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return returnVal;
	}
	
	
	/**
	 * Round-trips a padded string and prints the compressed, original and decompressed lengths.
	 */
	public static void main( String [] args )
	{
		String s = "Hello world                                          ";
		
		byte [] test = s.getBytes();
		
		byte [] compressed =  CompressGZip( test );
		byte [] decompressed = DecompressGZip( compressed );
		
		System.out.println( compressed.length  + " or " + test.length + " or " + decompressed.length);
		
		System.out.println( new String(decompressed)); 
	}
}
