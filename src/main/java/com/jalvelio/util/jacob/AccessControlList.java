package com.jalvelio.util.jacob;

import java.util.ArrayList;

/**
 * A list of AccessControlEntry objects whose contains method also accepts a trustee name,
 * compared without regard to case.
 */
public class AccessControlList extends ArrayList<Object> {

	/**
	 * A String is matched against each trustee ignoring case; any other argument falls back to
	 * ArrayList equality.
	 */
	public boolean contains(Object obj) {
		if (!(obj instanceof String)) {
			return super.contains(obj);
		}

		String trusteeName = (String) obj;

		for (int i = 0; i < size(); i++) {
			// Every element must be an AccessControlEntry, or a lookup by name throws
			// ClassCastException.
			AccessControlEntry entry = (AccessControlEntry) get(i);

			if (entry.getTrustee().equalsIgnoreCase(trusteeName)) {
				return true;
			}

		}

		return false;
	}

}
