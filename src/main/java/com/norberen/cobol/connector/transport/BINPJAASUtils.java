/*
 * Obtains a JAAS Subject by logging in with the "ASEELogin" configuration entry and caches it in
 * static fields, then turns that Subject's principals into SecurityToken objects. Only the Windows
 * NT and Unix principal classes from com.sun.security.auth are recognised, matched by exact class
 * name; names are read by reflection, so no compile-time reference to those classes is needed, and
 * SID principals are parsed from their toString output. Unrecognised principals are reported on
 * standard output and skipped.
 */
package com.norberen.cobol.connector.transport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class BINPJAASUtils
{
	private static LoginContext lc = null;
	private static Subject aseeSubject = null;
	
	public static Subject getJAASSubject()
	{
		// lc is set before login runs, so a failed login leaves lc non-null and aseeSubject null,
		// and later calls return null without retrying; only a failure constructing the
		// LoginContext leaves lc null so the next call tries again.
		if( lc == null )
		{
			try
			{
				lc = new LoginContext("ASEELogin");
				
				lc.login();
				
				aseeSubject = lc.getSubject();
			}
			catch( LoginException le )
			{}
		}
		
		return aseeSubject;
	}
	
	public static List getSecurityTokensGivenSubject(Subject s)
	{
		// Throws NullPointerException if s is null, since getPrincipals is called on it directly.
		Iterator it = s.getPrincipals().iterator();
				
		LinkedList securityTokens = new LinkedList();
				
		while( it.hasNext() )
		{
			Object principal = it.next();
					
			// Exact class-name comparison means a subclass of these principal types falls through
			// to the warning branch.
			String cn = principal.getClass().getName();
			
			if( cn.equals("com.sun.security.auth.NTUserPrincipal") )
			{
				try
				{
					// Looks up and invokes a no-argument getName reflectively; any reflection
					// failure drops just this principal and the loop continues.
					Method toCall =
						principal.getClass().getMethod("getName", BINPUtils.CLASS_NULL );
					
					String name = (String)toCall.invoke(principal,BINPUtils.OBJECT_NULL);
					
					securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_NT_USERNAME,name) );// windows user name
				}
				catch( NoSuchMethodException nsme ) {}
				catch( InvocationTargetException ite ) {}
				catch( IllegalAccessException iae ) {}
			}
			else
			if( cn.equals("com.sun.security.auth.NTDomainPrincipal") )
			{
				try
				{	 
					Method toCall =
						principal.getClass().getMethod("getName", BINPUtils.CLASS_NULL );
					
					String name = (String)toCall.invoke(principal,BINPUtils.OBJECT_NULL);
					
					securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_NT_DomainPrincipal,name) );// windows domain name
				}
				catch( NoSuchMethodException nsme ) {}
				catch( InvocationTargetException ite ) {}
				catch( IllegalAccessException iae ) {}
			}	
			else
			if( cn.equals("com.sun.security.auth.NTSidUserPrincipal") )
			{
				// SID principals take their value from toString, with the leading label cut off by
				// stripSIDOutOfString.
				String name = principal.toString();
				
				name = stripSIDOutOfString(name);
				
				securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_NT_SIDUserPrincipal,name) );// windows user SID
			}
			else
			if( cn.equals("com.sun.security.auth.NTSidDomainPrincipal") )
			{
				String name = principal.toString();
				
				name = stripSIDOutOfString(name);
				
				securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_NT_SidDomainPrincipal,name) );// windows domain SID
			}
			else
			if( cn.equals("com.sun.security.auth.NTSidPrimaryGroupPrincipal") )
			{
				String name = principal.toString();
				
				name = stripSIDOutOfString(name);
				
				securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_NT_SidPrimaryGroupPrincipal,name) );// windows primary group SID
			}
			else
			if( cn.equals("com.sun.security.auth.NTSidGroupPrincipal") )
			{
				String name = principal.toString();
				
				name = stripSIDOutOfString(name);
				
				securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_NT_SidGroupPrincipal,name) );// windows group SID
			}
			else
			if( cn.equals("com.sun.security.auth.UnixPrincipal") )
			{
				try
				{
					Method toCall =
						principal.getClass().getMethod("getName", BINPUtils.CLASS_NULL );
					
					String name = (String)toCall.invoke(principal,BINPUtils.OBJECT_NULL);
					
					securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_UNIX_Principal,name) );// unix user name
				}
				catch( NoSuchMethodException nsme ) {}
				catch( InvocationTargetException ite ) {}
				catch( IllegalAccessException iae ) {}
			}
			else
			if( cn.equals("com.sun.security.auth.UnixNumericUserPrincipal") )
			{
				try
				{
					Method toCall =
						principal.getClass().getMethod("getName", BINPUtils.CLASS_NULL );
					
					String name = (String)toCall.invoke(principal,BINPUtils.OBJECT_NULL);
					
					securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_UNIX_UnixNumericUserPrincipal,name) );// unix uid
				}
				catch( NoSuchMethodException nsme ) {}
				catch( InvocationTargetException ite ) {}
				catch( IllegalAccessException iae ) {}
			}
			else
			if( cn.equals("com.sun.security.auth.UnixNumericGroupPrincipal") )
			{
				try
				{
					Method toCall =
						principal.getClass().getMethod("getName", BINPUtils.CLASS_NULL );
					
					Method isPrimaryCall =
						principal.getClass().getMethod("isPrimaryGroup", BINPUtils.CLASS_NULL );
					
					// isPrimaryGroup picks the primary or supplementary group token type; getName
					// is invoked inside whichever add runs.
					Boolean isPrimary = (Boolean)isPrimaryCall.invoke(principal,BINPUtils.OBJECT_NULL);
					
					if( isPrimary.booleanValue() == true )
						securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_UNIX_UnixNumericGroupPrincipalPrimary,(String)toCall.invoke(principal,BINPUtils.OBJECT_NULL)) );// unix primary gid
					else
						securityTokens.add( new SecurityToken(SecurityToken.BF_STOKEN_UNIX_UnixNumericGroupPrincipalSupplementary,(String)toCall.invoke(principal,BINPUtils.OBJECT_NULL)) );// unix gid
				}
				catch( NoSuchMethodException nsme ) {}
				catch( InvocationTargetException ite ) {}
				catch( IllegalAccessException iae ) {}
			}
			else
				System.out.println("WARNING_Unable_to_security_token"+principal+" ("+principal.getClass().getName()+"))" );
		}
		
		// Raw list of SecurityToken, empty when no principal was recognised.
		return securityTokens;
	}
	
	// Strip everything from the string up to and including NTSid: and the following character to get a clear SID
	// hmhmhm don't really like this, but needs must for the Sun class ...
	
	private static String stripSIDOutOfString( String s )
	{
		// Skips the six characters of "NTSid:" plus one more, e.g. "NTSid: S-1" gives index 0 + 7
		// = 7 and returns "S-1"; if the marker is absent, -1 + 7 starts the cut at offset 6.
		int firstLocation = s.indexOf("NTSid:");
		
		firstLocation += 7;//move on string
		
		return s.substring(firstLocation).trim();
		
	}
}
