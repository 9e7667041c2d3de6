package com.jalvelio.util.convert;

/** Conversions between bytes and upper case hexadecimal text. */
public final class HexConvert {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexConvert() {
	}

	public static String binToHex(byte[] bin) {
		if (bin == null) {
			return "";
		}
		char[] hex = new char[bin.length * 2];
		BinToHex(bin, hex);
		return new String(hex);
	}

	/** Writes the hex digits of all of bin into hex (which holds at least twice as many chars). */
	public static void BinToHex(byte[] bin, char[] hex) {
		for (int i = 0; i < bin.length; i++) {
			hex[2 * i] = DIGITS[(bin[i] >> 4) & 0xF];
			hex[2 * i + 1] = DIGITS[bin[i] & 0xF];
		}
	}

	public static byte[] hexToBin(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bin = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
		}
		return bin;
	}

	/** Decodes the hex digits (ASCII bytes) into bin, as many bytes as bin holds or the digits give. */
	public static void HexToBin(byte[] hex, byte[] bin) {
		int n = Math.min(bin.length, hex.length / 2);
		for (int i = 0; i < n; i++) {
			bin[i] = (byte) ((digit((char) hex[2 * i]) << 4) | digit((char) hex[2 * i + 1]));
		}
	}

	private static int digit(char c) {
		int d = Character.digit(c, 16);
		if (d < 0) {
			throw new NumberFormatException("Not a hex digit: '" + c + "'");
		}
		return d;
	}
}
