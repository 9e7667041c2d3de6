/*
 * Commands of the ICLI "vss" namespace. The writers and components commands share gather, which
 * creates VSS backup components, initialises them for backup and gathers writer metadata and
 * status. Each caller destroys the components in a finally block once the lines are written. The
 * backup type and rescan commands work on the loaded VssPlugin instead.
 */
package com.jalvelio.backup5.plugin.vss.icli;

import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.backup5.plugin.vss.BackupOptions;
import com.jalvelio.backup5.plugin.vss.SupportedVssBackupTypes;
import com.jalvelio.backup5.plugin.vss.VssPlugin;
import com.jalvelio.vss.VSSFactory;
import com.jalvelio.vss.VssBackupComponents;
import com.jalvelio.vss.VssBase;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;
import com.jalvelio.vss.WriterStatus;

import java.io.IOException;

/** The "vss" namespace of the ICLI: the VSS writers and their components, and the VSS plug-in's backup type. */
@IcliDocBrief("VSS writers, components and backup type")
public class Vss {

	@IcliDocBrief("List the VSS writers with their state")
	public void execWriters(IcliInput input, IcliOutput output) throws IOException {
		// A null result means gather has already written an error line.
		VssBackupComponents comps = gather(output);
		if (comps == null)
			return;
		try {
			for (int i = 0; i < comps.GetWriterStatusCnt(); i++) {
				WriterStatus status = comps.GetWriterStatus(i);
				// Prints name, GUID in braces and state; a failure code other than 0 adds its
				// message after a colon.
				output.writeLine("%s {%s} %s%s", status.getName(), VssBase.GUID2String(status.getWriterId()),
						WriterStatus.getStateMessage(status.getState()),
						status.getFailure() != 0 ? ": " + status.getFailureMessage(status.getFailure()) : "");
			}
		} finally {
			// Destroyed even if writing a line fails.
			comps.Destroy();
		}
	}

	@IcliDocBrief("List the components of the VSS writers, or of one writer")
	@IcliUsage("[<writer name>]")
	@IcliUsageExample("System Writer")
	public void execComponents(IcliInput input, IcliOutput output) throws IOException {
		// Arguments are joined with single spaces, so "System Writer" given as two words still
		// matches one writer.
		String writer = input.getArgs().isEmpty() ? null : String.join(" ", input.getArgs());
		VssBackupComponents comps = gather(output);
		if (comps == null)
			return;
		try {
			for (int i = 0; i < comps.GetWriterMetadataCount(); i++) {
				WriterMetaData meta = comps.getWriterMetaData(i);
				// Case-insensitive match; a name matching no writer prints nothing.
				if (writer != null && !meta.GetName().equalsIgnoreCase(writer))
					continue;
				output.writeLine(meta.GetName());
				for (int j = 0; j < meta.GetComponentCount(); j++) {
					WMComponent comp = meta.GetComponent(j);
					// A logical path is put before the component name with a backslash, e.g. path
					// "a" and name "b" give "a\b".
					output.writeLine("  %s%s (type %d, %d file sets, %d databases, %d log files)",
							comp.GetLogicalPath() != null ? comp.GetLogicalPath() + "\\" : "", comp.GetComponentName(),
							comp.GetType(), comp.GetFileCount(), comp.GetDatabaseCount(), comp.getLogfileCount());
				}
			}
		} finally {
			comps.Destroy();
		}
	}

	@IcliDocBrief("Show or set the VSS backup type of the VSS plug-in")
	@IcliUsage("[full|copy]")
	@IcliUsageExample("copy")
	public void execBackupType(IcliInput input, IcliOutput output) throws IOException {
		VssPlugin plugin = VssPlugin.getInstance();
		if (plugin == null) {
			output.writeErrorLine("The VSS plug-in is not loaded");
			return;
		}
		BackupOptions options = plugin.getBackupOptions();
		// With no argument, the type is only shown, not changed.
		String type = input.getArg(0, null);
		if (type != null) {
			try {
				// Upper-casing lets "copy" match COPY; an unknown name makes valueOf throw, and
				// nothing is saved.
				options.setBackupType(SupportedVssBackupTypes.valueOf(type.toUpperCase()));
			} catch (IllegalArgumentException x) {
				output.writeErrorLine("Unknown backup type: " + type);
				return;
			}
			CoreFactory factory = Manager.getInstance().getCoreFactory();
			// The options are written into the user settings and then saved, so the new type
			// persists.
			options.saveToUserSettings(factory.getUserSettings());
			factory.saveUserSettings();
		}
		// The type is shown in lower case, matching the form the usage accepts.
		output.writeNvpLine("Backup type", options.getBackupType().name().toLowerCase());
	}

	@IcliDocBrief("Scan the VSS writers of the active backup set again")
	public void execRescan(IcliInput input, IcliOutput output) throws IOException {
		VssPlugin plugin = VssPlugin.getInstance();
		if (plugin == null) {
			output.writeErrorLine("The VSS plug-in is not loaded");
			return;
		}
		plugin.dropNodeCache(null);
		output.writeLine("VSS writers scanned");
	}

	/** @return backup components with the writers' metadata and status gathered, or null after an error line */
	private static VssBackupComponents gather(IcliOutput output) throws IOException {
		if (!VSSFactory.isAvailable()) {
			output.writeErrorLine("VSS is not available");
			return null;
		}
		VssBackupComponents comps = VSSFactory.createVssBackupComponents();
		try {
			// Initialisation must come before gathering; metadata is gathered before status.
			comps.InitializeForBackup();
			comps.GatherWriterMetadata();
			comps.GatherWriterStatus();
			return comps;
		} catch (VssException x) {
			// Destroyed here because the caller receives null and so cannot destroy it.
			comps.Destroy();
			output.writeErrorLine("Gathering the VSS writers failed: " + x.getMessage());
			return null;
		}
	}
}
