package com.jalvelio.agentservice.backupset.export;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Exports the selections of all backup sets: as one XML document of their definitions, or as an HTML page that
 * lists each backup set with its definition.
 */
public final class BackupsetExport {

	private static final Logger log = Logger.getLogger(BackupsetExport.class);

	private BackupsetExport() {
	}

	/** Writes the definitions of the backup sets to the file as &lt;backupsets&gt;...&lt;/backupsets&gt;. */
	public static void doExport(File file) throws Exception {
		try (Writer out = open(file)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<backupsets>\n");
			BackupSetManager manager = BackupSetManagerFactory.getInstance();
			for (BackupSetId id : manager.listBackupSets().list())
				out.write(definition(manager, id) + "\n");
			out.write("</backupsets>\n");
		}
	}

	/** {@link #doExport(File)} to the named file; a failure is logged. */
	public static void doExport(String fileName) {
		try {
			doExport(new File(fileName));
		} catch (Exception e) {
			log.error("Could not export the backup sets to " + fileName, e);
		}
	}

	/** Writes an HTML page listing each backup set with its definition; a failure is logged. */
	public static void doTransform(File file) {
		try (Writer out = open(file)) {
			out.write("<html><head><meta charset=\"UTF-8\"><title>Backup sets</title></head><body>\n");
			BackupSetManager manager = BackupSetManagerFactory.getInstance();
			for (BackupSetId id : manager.listBackupSets().list()) {
				String name = id.isDefaultBackupSet() ? "Default" : id.getName();
				out.write("<h2>" + StringEscapeUtils.escapeHtml4(name) + "</h2>\n<pre>"
						+ StringEscapeUtils.escapeHtml4(definition(manager, id)) + "</pre>\n");
			}
			out.write("</body></html>\n");
		} catch (Exception e) {
			log.error("Could not export the backup sets to " + file, e);
		}
	}

	private static Writer open(File file) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
	}

	private static String definition(BackupSetManager manager, BackupSetId id) throws Exception {
		StringWriter xml = new StringWriter();
		manager.getBackupSet(id).save(xml, true, false, true, true, true);
		return xml.toString().replaceFirst("^<\\?xml[^>]*>\\s*", "");
	}
}
