package com.jalvelio.agentframework.os.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** A named registry value: its type (REG_SZ 1, REG_EXPAND_SZ 2, REG_DWORD 4, REG_MULTI_SZ 7, ...) and data. */
public class RegValue {

	static final int REG_SZ = 1;
	static final int REG_EXPAND_SZ = 2;
	static final int REG_DWORD = 4;
	static final int REG_MULTI_SZ = 7;

	private String name;

	private int type;

	private byte[] data = new byte[0];

	/** An empty value, filled by a registry call. */
	public RegValue() {
	}

	/** A REG_DWORD value (type 4) or another type whose data is the little-endian int. */
	public RegValue(String name, int type, int value) {
		this.name = name;
		this.type = type;
		this.data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	void set(String name, int type, byte[] data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	int getType() {
		return type;
	}

	byte[] getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public int getIntValue() {
		return data.length >= 4 ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
	}

	/** @return the text of a REG_SZ or REG_EXPAND_SZ value, else null */
	public String getStringValue() {
		if (type != REG_SZ && type != REG_EXPAND_SZ)
			return null;
		String text = new String(data, StandardCharsets.UTF_16LE);
		int end = text.indexOf('\0');
		return end >= 0 ? text.substring(0, end) : text;
	}

	/** @return the strings of a REG_MULTI_SZ value, else null */
	public String[] getStringArray() {
		if (type != REG_MULTI_SZ)
			return null;
		String text = new String(data, StandardCharsets.UTF_16LE);
		int end = text.indexOf("\0\0");
		text = end >= 0 ? text.substring(0, end) : text;
		return text.isEmpty() ? new String[0] : text.split("\0");
	}

	@Override
	public String toString() {
		return name + " (type " + type + ")";
	}
}
