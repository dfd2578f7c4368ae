/*
 * Converts between numbers and little-endian byte sequences, low byte first. For example,
 * longToByte2(0x1234) gives {0x34, 0x12}, and the BytesTo methods read that order back from any
 * offset.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

public class ByteConvert {
	public static byte[] longToByte2(long iSource) {
		byte[] bytes = new byte[2];
		for (int i = 0; i < 2; i++) {
			bytes[i] = (byte) ((iSource >> (i * 8)) & 0xFF);
		}
		return bytes;
	}
	public static byte[] longToByte4(long iSource) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) ((iSource >> (i * 8)) & 0xFF);
		}
		return bytes;
	}

	/**
	 * Returns -1 for a null array but 0 when len is 0. With len 4, a top byte of 0x80 or more
	 * makes the int result negative.
	 */
	public static int BytesToInt(byte[] bytes, int start, int len) {
		int iOutcome = -1;
		if (bytes != null) {
			iOutcome = 0;
			for (int i = 0; i < len; i++) {
				byte bLoop = bytes[i + start];
				iOutcome += (bLoop & 0xFF) << (8 * i);
			}
		}
		return iOutcome;
	}

	/**
	 * Unlike BytesToInt, a null array gives 0. The cast to long before the shift keeps a 4-byte
	 * read unsigned.
	 */
	public static long BytesToLong(byte[] bytes, int start, int len) {
		long iOutcome = 0;
		if (bytes != null) {
			iOutcome = 0;
			for (int i = 0; i < len; i++) {
				byte bLoop = bytes[i + start];
				iOutcome += (long) (bLoop & 0xFF) << (8 * i);
			}
		}
		return iOutcome;
	}

	
}
