/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

/**
 * Entry to VSS. The Windows Volume Shadow Copy service cannot run here: this stand-in is available when the system
 * property "jalvelio.vss.description" names a description file of writers and components (see {@link Description}),
 * and its shadow copy of a file is the file itself.
 */
public final class VSSFactory {

	private VSSFactory() {
	}

	public static boolean isAvailable() {
		return Description.file() != null;
	}

	public static VssBackupComponents createVssBackupComponents() {
		return new VssBackupComponents();
	}
}
