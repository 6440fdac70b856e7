/*
 * Wraps raw XA transaction-identifier bytes as an Xid, decoding the format id and, for format 0,
 * the global transaction id and branch qualifier from the buffer.
 */
package com.norberen.cobol.connector.transport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.transaction.xa.Xid;

public class ASEEXid implements Xid, Serializable
{
	byte [] xid = null;
	int formatId = 0;
	byte [] gtrid = null;
	byte [] bqual = null;
	
	static boolean debug = false;
	
	public ASEEXid()
	{
		formatId = -1;
	}
	
	/**
	 * Interpret XID
	 * 
	 * @param xid
	 */
	
	public ASEEXid( byte [] xid )
	{
		this.xid = xid;
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( this.xid );
			DataInputStream dis = new DataInputStream( bais );
			
			// Reads big-endian ints via DataInputStream; any other format id leaves gtrid and
			// bqual null, and a buffer too short for these reads is swallowed, keeping whatever
			// fields were already set.
			formatId = dis.readInt();
			
			if( formatId == 0 )
			{
				int gtrid_len = dis.readInt(),
					bqual_len = dis.readInt();
				
				gtrid = new byte[ gtrid_len ];
				bqual = new byte[ bqual_len ];
				
				dis.readFully( gtrid );
				dis.readFully( bqual );
			}
		}
		catch( IOException ioe )
		{
			if( debug )
			{
				System.out.println( "Unable to interpret the XID given!" );
				
				BINPUtils.dumpBuffer( this.xid );
			}
		}
	}
		
	public byte[] getBranchQualifier()
	{
		return bqual;
	}
	
	public int getFormatId()
	{
		return formatId;
	}
	
	public byte[] getGlobalTransactionId()
	{
		return gtrid;
	}
}
