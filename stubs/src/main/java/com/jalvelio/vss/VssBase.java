/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/** GUIDs as VSS hands them: the 16 bytes of a Windows GUID structure (first three fields little-endian). */
public class VssBase {

	/** @return the GUID in the form the plug-in compares: each byte of the big-endian GUID in hex, unpadded */
	public static String GUID2String(byte[] guid) {
		ByteBuffer src = ByteBuffer.wrap(guid).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
		out.putInt(src.getInt()).putShort(src.getShort()).putShort(src.getShort()).put(src);
		StringBuilder result = new StringBuilder(32);
		for (byte b : out.array())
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
