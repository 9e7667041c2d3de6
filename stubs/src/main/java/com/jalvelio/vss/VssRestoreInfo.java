/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

/** How a writer wants its components restored (a VSS_RESTOREMETHOD_ENUM value, 7 = custom). */
public class VssRestoreInfo {

	private final int restoreMethod;

	VssRestoreInfo(int restoreMethod) {
		this.restoreMethod = restoreMethod;
	}

	public int getRestoreMethod() {
		return restoreMethod;
	}
}
