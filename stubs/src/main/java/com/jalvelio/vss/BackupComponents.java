/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

/** The VSS backup components interface (IVssBackupComponents); {@link VssBackupComponents} implements it. */
public abstract class BackupComponents extends VssBase {
}
