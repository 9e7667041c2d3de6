/*
 * Lists the names of the RAS phone book entries through a direct JNA binding of RasEnumEntries.
 * The entry array grows until the call stops reporting it as too small. Off Windows an empty list
 * comes back before the library is touched.
 */
package com.jalvelio.agentframework.os.dialup;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;
import java.util.List;

/** The phone book entries of RAS (Windows). */
public final class DialupJNI {

	private static final int ERROR_BUFFER_TOO_SMALL = 603;

	interface Ras extends StdCallLibrary {
		Ras INSTANCE = Native.load("rasapi32", Ras.class, W32APIOptions.DEFAULT_OPTIONS);

		int RasEnumEntries(String reserved, String phoneBook, RASENTRYNAME[] entries, IntByReference size,
				IntByReference count);
	}

	@Structure.FieldOrder({ "dwSize", "szEntryName", "dwFlags", "szPhonebookPath" })
	public static class RASENTRYNAME extends Structure {
		public int dwSize = size();
		public char[] szEntryName = new char[257];
		public int dwFlags;
		public char[] szPhonebookPath = new char[261];
	}

	private DialupJNI() {
	}

	/** @return the names of the phone book entries; none on an OS without RAS */
	public static Iterable<String> EnumEntries() {
		List<String> names = new ArrayList<String>();
		if (!Platform.isWindows())
			return names;
		int capacity = 16;
		while (true) {
			// toArray lays the structures out in one contiguous block, which the call fills as an
			// array; size passes that block's length in bytes.
			RASENTRYNAME[] entries = (RASENTRYNAME[]) new RASENTRYNAME().toArray(capacity);
			IntByReference size = new IntByReference(entries[0].size() * capacity);
			IntByReference count = new IntByReference();
			int rc = Ras.INSTANCE.RasEnumEntries(null, null, entries, size, count);
			if (rc == ERROR_BUFFER_TOO_SMALL) {
				// On this error size holds the bytes needed: for a need of 20 entries' worth,
				// capacity becomes 21 and the loop retries.
				capacity = size.getValue() / entries[0].size() + 1;
				continue;
			}
			// Any other error code ends the loop with an empty list.
			if (rc == 0)
				for (int i = 0; i < count.getValue(); i++)
					names.add(Native.toString(entries[i].szEntryName));
			return names;
		}
	}
}
