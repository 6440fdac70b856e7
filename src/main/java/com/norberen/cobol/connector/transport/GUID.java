/*
 * Builds a 32-character hex identifier by MD5-hashing the host description, the current time in
 * milliseconds and a random long, and toString formats it in 8-4-4-4-12 groups. The constructor
 * picks one of two random sources according to the static secureGUID flag. One is a shared
 * SecureRandom created and seeded once under insecureSync. The other is a fresh Random seeded from
 * the time plus a ticker. Both the pre-hash string and the hex digest are kept in public fields.
 */
package com.norberen.cobol.connector.transport;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Globally Unique Identifier (GUID) Generator
 * <p>
 * The goal of this program is to generate Globally Unique Identifiers, based on
 * the local host address, the system clock and a random number. The result
 * should be unique across a network.
 * <p>
 * Class Usage: <code>GUID guid = new GUID();</code>
 * <p>
 * guid.toString(); String valueBeforeMD5 - the unique string before md5 process
 * String valueAfterMD5 - the unique string after md5 process
 */
public class GUID implements Serializable {

	/**
	 * Read by every constructor to choose the random source; changed through
	 * SetGUIDGenerationStyle.
	 */
	static boolean secureGUID = true;
	/**
	 * The generated GUID string BEFORE the MD5 calculation
	 * 
	 * @value guid before md5 calculation
	 */
	public String valueBeforeMD5 = "";

	/**
	 * The generated GUID string AFTER the MD5 calculation
	 * 
	 * @value guid after md5 calculation
	 */
	public String valueAfterMD5 = "";

	/** A Random number generator */
	private static Random insecureRand;
	/**
	 * Created lazily by the first secure constructor and then shared by all later instances.
	 */
	private static SecureRandom secureRand = null;
	/** the ticker for the insecure random number */
	static int globalTicker = 0;

	/** Put the different hex value for adding up */
	private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Unsynchronized debug flag to ease bugfixing
	 */
	private static boolean debug = false;

	/** synchronizer used for all numeric element of the guid */
	static Object insecureSync = new Object();

	/**
	 * This static block records the string form (host name and IP address)
	 * of the local host. This value should make the generator more unique
	 * across a larger number of machines.
	 */
	static String localHostIP = null;
	static {
		// InetAddress.toString gives the host name and address; if the host cannot be resolved the
		// field stays null and the pre-hash string begins with the text null.
		try {
			localHostIP = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {
		}
	}

	/**
	 * Paired by index with secureRandomProvider: algorithm i is tried with provider i, in order,
	 * until one succeeds.
	 */
	static String secureRandomAlg[] = { "SHA1PRNG", "IBMSecureRandom",
			"SHA1PRNG" };
	static String secureRandomProvider[] = { "SUN", "IBMJCE", "IBMJCE" };

	/**
	 * Construct the starting point for guid/uuid generation including a large random number. Note that the seeding (for
	 * slower secure guids -> in some cases the seeding can take some time.
	 */
	public GUID() {
		if (secureGUID) {
			synchronized (insecureSync) {
				// The null check sits inside the lock so only one thread creates and seeds the
				// shared SecureRandom.
				if (secureRand == null) {
					for (int i = 0; i < secureRandomAlg.length; i++) {
						try {
							secureRand = SecureRandom.getInstance(
									secureRandomAlg[i], secureRandomProvider[i]);
							// Seeds with 20 bytes from the generator's own seed source, which is
							// the step that can take noticeable time.
							secureRand.setSeed(secureRand.generateSeed(20));
							if (debug)
								System.out.println("GUID -> Using : "
										+ secureRandomAlg[i] + " & "
										+ secureRandomProvider[i]);
							// Stops at the first available algorithm and provider pair;
							// unavailable ones are skipped silently by the empty catches.
							break;
						} catch (NoSuchProviderException ignore_cont) {
						} catch (NoSuchAlgorithmException ignore_cont) {
						}
					}
					// If no listed pair exists, the platform default SecureRandom is used instead.
					if (secureRand == null) {
						secureRand = new SecureRandom();
						if (debug)
							System.out
									.println("WARNING: Default SecureRandom provider used!");
					}
				}
			}
			getRandomGUID(true, System.currentTimeMillis());
		} else {
			long etime = System.currentTimeMillis();
			synchronized (insecureSync) {
				// The ticker is added to the seed and then incremented, so two GUIDs made in the
				// same millisecond still get different seeds, etime+0 and etime+1.
				insecureRand = new Random(etime + globalTicker++);
			}
			getRandomGUID(false, etime);
		}
	}

	/**
	 * Set the style of GUID which will be issued back.
	 * 
	 * @param makeNextOneSecure
	 *            If secure (slower in some cases) else not (faster)
	 * @return The previous style of secure/insecure guid style generated, and can not just change over on the fly.
	 */
	public static boolean SetGUIDGenerationStyle(
			boolean makeNextOneSecure) {
		boolean retVal = false;
		synchronized (insecureSync) {
			// The swap happens under insecureSync, so the returned value is the flag exactly as it
			// stood before this call.
			retVal = secureGUID;
			secureGUID = makeNextOneSecure;
		}
		return retVal;
	}

	/**
	 * @return The current GUID generation style, if secure, else not.
	 */
	public synchronized static boolean IsGUIDGenerationStyleSecure() {
		return secureGUID;
	}

	/**
	 * Gets a GUID value. This value is:<br>
	 * <code>hex(md5(localHost + ":" + time + ":" + random))</code>
	 */
	private void getRandomGUID(boolean secure, long etime) {
		MessageDigest md5 = null;
		StringBuffer sbValueBeforeMD5 = new StringBuffer(40);

		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Error: " + e);
		}

		long rand = 0L;

		if (secure) {
			rand = secureRand.nextLong();
		} else {
			rand = insecureRand.nextLong();
		}

		// This StringBuffer can be a long as you need; the MD5 hash will always
		// return 128 bits.
		sbValueBeforeMD5.append(localHostIP);
		sbValueBeforeMD5.append(":");
		sbValueBeforeMD5.append(Long.toString(etime));
		sbValueBeforeMD5.append(":");
		sbValueBeforeMD5.append(Long.toString(rand));

		valueBeforeMD5 = sbValueBeforeMD5.toString();
		md5.update(valueBeforeMD5.getBytes());

		// MD5 yields 16 bytes, so the loop below produces 32 hex characters.
		byte[] array = md5.digest();
		StringBuffer sb = new StringBuffer(40);
		for (int j = 0; j < array.length; ++j) {
			int b = array[j];
			// Masking before shifting keeps sign extension out: a byte of -1 becomes int -1, masks
			// to 0xf0 and shifts to 15 for f, and masks to 0x0f for the second f.
			sb.append(hexDigits[(b & 0xf0) >> 4]);
			sb.append(hexDigits[b & 0x0f]);
		}

		valueAfterMD5 = sb.toString();

	}

	/**
	 * Convert to the standard format for GUID Example:
	 * <P>
	 * <code>c911e6f4-435f-11d6-acec-002035e5aa08</code>
	 */
	@Override
	public String toString() {
		// Relies on valueAfterMD5 holding 32 characters: the cuts at 8, 12, 16 and 20 give groups
		// of 8, 4, 4, 4 and 12.
		String raw = valueAfterMD5;
		StringBuffer sb = new StringBuffer();
		sb.append(raw.substring(0, 8));
		sb.append("-");
		sb.append(raw.substring(8, 12));
		sb.append("-");
		sb.append(raw.substring(12, 16));
		sb.append("-");
		sb.append(raw.substring(16, 20));
		sb.append("-");
		sb.append(raw.substring(20));

		return sb.toString();
	}
}
