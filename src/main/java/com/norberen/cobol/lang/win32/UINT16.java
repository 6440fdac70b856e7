/*
 * Wraps an unsigned 16-bit quantity in an int that every constructor masks to 0..65535, so the
 * rest of the class can treat the field as already in range. The Number accessors expose that
 * value, while getBytes and fromBytes convert it to and from a two-byte little-endian layout.
 * compareTo, equals and hashCode all work from the same masked value, so ordering, equality and
 * hashing agree. No method changes the value after construction.
 */
package com.norberen.cobol.lang.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * UINT16 represents an unsigned 16 bit integer (0 to 65,535). 
 * This is a Java mapping for Win32 API C++ data type UINT16.
 * This type  ranges between 0 and 65,535 unsigned decimal.
 */
public class UINT16 extends Number implements Comparable<UINT16> {

	private static final long serialVersionUID = -533733742593477128L;
	
	/**
	 * Byte length of the encoded form; getBytes and fromBytes both size their buffers from it.
	 */
	private static final int SIZE = 2;
	/**
	 * Always between 0 and 65535 because each constructor masks with 0xFFFF; hashCode and toString
	 * return it without masking again.
	 */
	private int value;

	/**
	 * Creates a UINT16 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT16 type.
	 */
	public UINT16(byte value) {
		// The byte is sign-extended to int before the mask, so (byte) -1 becomes 65535 rather than
		// 255, while non-negative bytes keep their value.
		this.value = value & 0xFFFF;
	}

	/**
	 * Creates a UINT16 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT16 type.
	 */
	public UINT16(short value) {
		// A negative short is read as its unsigned bit pattern: (short) -1 gives 65535 and (short)
		// -32768 gives 32768.
		this.value = value & 0xFFFF;
	}

	/**
	 * Creates a UINT16 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT16 type.
	 */
	public UINT16(int value) {

		// truncate
		this.value = value & 0xFFFF;
	}

	/**
	 * Creates a UINT16 instance with the value of the given argument.
	 *
	 * @param  value The numeric value of the given argument truncated to fit the UINT16 type.
	 */
	public UINT16(long value) {

		//truncate
		this.value = (int) (value & 0xFFFF);
	}

	/**
	 * Creates a UINT16 instance with the default value of 0
	 */
	public UINT16() {
		this.value = 0;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	/**
	 * Returns the low 16 bits of this value as a (signed) short.
	 */
	@Override
	public short shortValue() {
		// Values above 32767 wrap to negative: 65535 becomes -1 and 32768 becomes -32768. getBytes
		// depends on this cast keeping the bit pattern.
		return (short) (value & 0xFFFF);
	}

	@Override
	public int intValue() {
		return value & 0xFFFF;
	}

	@Override
	public long longValue() {
		return value & 0xFFFF;
	}

	/**
	 * Get a byte array that represents this integer. This method converts the numeric value 
	 * to bytes stored in little-endian ordering. For example 1 is stored as 01 00 in hex. 
	 * 
	 * @return a 2 byte array representing this integer (little-endian)
	 */
	public byte[] getBytes() {
		// Each call allocates a new buffer, so the returned backing array is not shared between
		// calls. For example, 0x1234 (4660) gives the bytes 34 12.
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(0);
		buffer.putShort(this.shortValue());
		return buffer.array();
	}

	/**
	 * Get a UINT16 from the bytes provided. The bytes are assumed to be
	 * stored in little-endian ordering.
	 * 
	 * @param bytes
	 * @return a new UINT16 representing the bytes provided in little endian order
	 */
	public static UINT16 fromBytes(final byte[] bytes) {

		// More than two input bytes makes put throw BufferOverflowException, and a null array
		// throws NullPointerException. A shorter array fills only the low-order byte and leaves
		// the other one zero, so {5} reads as 5.
		ByteBuffer buffer = ByteBuffer.allocate(UINT16.SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(bytes);
		// put left the position at the end, so rewinding is required or getShort would throw
		// BufferUnderflowException.
		buffer.position(0);
		// getShort returns a signed short and the short constructor masks it back, so the bytes FF
		// FF become 65535.
		return new UINT16(buffer.getShort());
	}

	/**
	 * Compare to the provided UINT16 type
	 * 
	 * @param uint an UINT16 type to compare
	 * @return 
	 *     this &lt; uint ? -1 : (this == uint) ? 0 : 1
	 */
	@Override
	public int compareTo(UINT16 uint) {

		// A null argument throws NullPointerException here. Both values already lie in 0..65535,
		// so a plain int comparison gives unsigned order.
		int thatVal = uint.intValue();
		if (value > thatVal) {
			return 1;
		} else if (value < thatVal) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Compare the byte values between this UINT16 and another.
	 * 
	 * @param other	another UINT16 type to compare
	 * @return true if other is a UINT16 with the same bytes
	 */
	@Override
	public boolean equals(Object other) {

		if (other instanceof UINT16) {
			// Both values are masked to 16 bits, so the byte arrays are equal exactly when the
			// stored ints are equal, which keeps equals consistent with hashCode. Null, or a
			// UINT32 holding the same number, returns false.
			byte[] thisBytes = this.getBytes();
			byte[] otherBytes = ((UINT16) other).getBytes();
			return Arrays.equals(thisBytes, otherBytes);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return value;
	}

	/**
	 * Return the String representation of this UINT16
	 */
	@Override
	public String toString() {
		// Prints the unsigned decimal, for example 65535 rather than -1.
		return Integer.toString(value);
	}
}
