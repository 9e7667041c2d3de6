/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/** GUIDs as VSS hands them: the 16 bytes of a Windows GUID structure (first three fields little-endian). */
public class VssBase {

	/**
	 * @return the GUID in the form the plug-in compares (KnownWriters): each byte of the GUID structure, in the order
	 *         Windows gives them, in hex, unpadded
	 */
	public static String GUID2String(byte[] guid) {
		StringBuilder result = new StringBuilder(32);
		for (byte b : guid)
			result.append(Integer.toHexString(0xFF & b));
		return result.toString();
	}

	/** @return the GUID structure of a GUID written "8-4-4-4-12" */
	static byte[] parseGuid(String text) {
		UUID uuid = UUID.fromString(text.replace("{", "").replace("}", "").trim());
		ByteBuffer big = ByteBuffer.allocate(16);
		big.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		big.flip();
		ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(big.getInt()).putShort(big.getShort()).putShort(big.getShort()).put(big);
		return out.array();
	}

	static byte[] newGuid() {
		return parseGuid(UUID.randomUUID().toString());
	}
}
