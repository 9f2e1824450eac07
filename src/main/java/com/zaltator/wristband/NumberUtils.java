/*
 * Splits a long into 8 bytes, low byte first: 0x0102 becomes 02 01 00 00 00 00 00 00.
 */
package com.zaltator.wristband;

public class NumberUtils {
	/** 8 bytes, low byte first **/
	public static byte[] longToByte(long number) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (number >> (8 * i));
		}
		return b;
	}
}
