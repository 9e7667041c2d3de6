/*
 * Each query opens the key read-only below HKLM and closes it before returning.
 */
package com.jalvelio.agentframework.os.win32;

import java.io.IOException;

/** Reads values of a key given by its full path, e.g. "HKLM\SOFTWARE\Microsoft\ExchangeServer\v15\Setup". */
public final class RegistryQuery {

	private final String path;

	private RegistryQuery(String path) {
		this.path = path;
	}

	public static RegistryQuery at(String path) {
		return new RegistryQuery(path);
	}

	private RegKey open() throws IOException {
		// Only an HKLM root is accepted, by its short or long name in any case: "HKLM\SOFTWARE\X"
		// opens the sub key "SOFTWARE\X", and a bare "HKLM" opens the empty sub key.
		int slash = path.indexOf('\\');
		String root = slash < 0 ? path : path.substring(0, slash);
		if (!root.equalsIgnoreCase("HKLM") && !root.equalsIgnoreCase(RegKey.HKLM.getName()))
			throw new IOException("Unsupported registry root: " + root);
		return RegistryApi.RegOpenKeyExForRead(RegKey.HKLM, slash < 0 ? "" : path.substring(slash + 1));
	}

	public boolean exists() {
		try {
			RegistryApi.RegCloseKey(open());
			return true;
		} catch (IOException x) {
			// Any failure to open or close the key, not only a missing key, reads as absent.
			return false;
		}
	}

	public RegValue get(String name) throws IOException {
		RegKey key = open();
		try {
			RegValue value = new RegValue();
			RegistryApi.RegGetValue(key, name, value);
			return value;
		} finally {
			// Closed in finally so that a failed read does not leave the key open.
			RegistryApi.RegCloseKey(key);
		}
	}

	@Override
	public String toString() {
		return path;
	}
}
