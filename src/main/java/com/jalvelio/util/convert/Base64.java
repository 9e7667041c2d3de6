package com.jalvelio.util.convert;

/** Standard Base64 (with padding). */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Decodes the Base64 text (ASCII bytes); line breaks are ignored. */
	public static byte[] decode(byte[] text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
