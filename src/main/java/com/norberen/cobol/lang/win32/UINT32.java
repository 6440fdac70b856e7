/*
 * Holds an unsigned 32-bit quantity in a long masked to 0..4294967295 at construction, which keeps
 * values above Integer.MAX_VALUE positive. getBytes and fromBytes convert to and from a four-byte
 * little-endian layout through a signed int, and the int constructor restores the unsigned value.
 * Equality, ordering and hashing all use the stored long directly.
 */
package com.norberen.cobol.lang.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * UINT32 represents an unsigned 32 bit integer (0 to 4,294,967,295). 
 * This is a Java mapping for Win32 API C++ data type UINT32.
 * This type  ranges between 0 and 4,294,967,295 unsigned decimal.
 */
public class UINT32 extends Number implements Comparable<UINT32> {

	private static final long serialVersionUID = -7540699174208517101L;
	
	private static final int SIZE = 4;
	
	/**
	 * Stays within 0..4294967295 because every constructor masks with 0xFFFFFFFFL, so the masks in
	 * the accessors leave it unchanged.
	 */
	private long value;

	/**
	 * Creates a UINT32 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT32 type.
	 */
	public UINT32(byte value) {
		// Sign extension happens before the mask, so (byte) -1 yields 4294967295, and the short
		// constructor does the same for (short) -1.
		this.value = value & 0xFFFFFFFFL;
	}

	/**
	 * Creates a UINT32 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT32 type.
	 */
	public UINT32(short value) {
		this.value = value & 0xFFFFFFFFL;
	}

	/**
	 * Creates a UINT32 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT32 type.
	 */
	public UINT32(int value) {
		// For example, -2 becomes 4294967294, the unsigned reading of the same 32 bits.
		this.value = value & 0xFFFFFFFFL;
	}

	/**
	 * Creates a UINT32 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT32 type.
	 */
	public UINT32(long value) {
		// truncate
		this.value = value & 0xFFFFFFFFL;
	}

	/**
	 * Creates a UINT32 instance with the default value of 0
	 */
	public UINT32() {
		this.value = 0L;
	}
	
	/**
	 * Get a byte array that represents this integer. This method converts the numeric value to bytes
	 * stored in little-endian ordering. For example 1 is stored as 01 00 00 00 in hex. 
	 * 
	 * @return a little-endian byte array
	 */
	public byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(0);
		// intValue narrows to a signed int with the same bits, so 4294967295 is written as FF FF
		// FF FF. Without the LITTLE_ENDIAN order set above, 1 would come out as 00 00 00 01.
		buffer.putInt(this.intValue()); 
		return buffer.array();
	}

	/**
	 * Get a UINT32 from the bytes provided. The bytes are assumed to be stored
	 * in little-endian ordering.
	 * 
	 * @param bytes
	 * @return a new UINT32 representing the bytes provided in little endian 
	 * order
	 */
	public static UINT32 fromBytes(byte[] bytes) {

		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The same length rules apply as in the 16-bit form. More than four bytes throws
		// BufferOverflowException, fewer leaves the high-order bytes zero, and the position must
		// be rewound before getInt.
		buffer.put(bytes);
		buffer.position(0);
		// getInt is signed, so FF FF FF FF reads as -1, and the int constructor turns that into
		// 4294967295.
		return new UINT32(buffer.getInt());
	}
	
	/**
	 * Compare the values of this UINT32 and the provided UINT32.
	 * 
	 * @param other	another UINT32 type to compare
	 * @return true if other is a UINT32 with the same value
	 */
	@Override
	public boolean equals(Object other) {

		if (!(other instanceof UINT32)) {
			return false;
		}
		
		// now compare the value of this UINT32 to the value of the provided other UINT32
		UINT32 otherUINT32 = (UINT32) other;
		// Null, or a UINT16 holding the same number, has already returned false above.
		return value == otherUINT32.value;
	}

	/**
	 * Compare to the provided UINT32.
	 * 
	 * @param uint a UINT32 type to compare
	 * @return 
	 *     this &lt; uint ? -1 : (this == uint) ? 0 : 1
	 */
	@Override
	public int compareTo(UINT32 uint) {
		
		// Comparing longs gives unsigned order: 4294967295 sorts above 1, where a signed int
		// compare would treat it as -1. A null argument throws NullPointerException.
		long thatVal = uint.longValue();
		if (value > thatVal) {
			return 1;
		}
		else if (value < thatVal) {
			return -1;
		}
		else {
			return  0;
		}
	}

	@Override
	public int intValue() {
		// Values above 2147483647 come back negative; for example, 4294967295 gives -1.
		return (int)(value & 0xFFFFFFFFL);
	}

	@Override
	public long longValue() {
		return value & 0xFFFFFFFFL;
	}

	@Override
	public float floatValue() {
		// A float keeps only 24 significand bits, so large values round; for example, 4294967295
		// becomes 4.2949673E9. doubleValue is exact over the whole range.
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value & 0xFFFFFFFFL);
	}

	@Override
	public int hashCode() {
		// Uses the same mix as Long.hashCode. The high 32 bits are always zero, so the result is
		// just the low 32 bits as an int; for example, 4294967295 hashes to -1. Equal values give
		// equal hashes, which matches equals.
		return (int) (value ^ (value >>> 32));
	}
}
