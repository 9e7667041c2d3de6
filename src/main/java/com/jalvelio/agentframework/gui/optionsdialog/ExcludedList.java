/*
 * Holds two lists of names, one of folders and one of files, loaded from the exclusions file when
 * an instance is made and written back only by save. Lookups compare names exactly or ignoring
 * case, depending on whether the operating system is case sensitive. getInstance shares one list
 * built on the application's exclusions file; other instances read the file they are given.
 */
package com.jalvelio.agentframework.gui.optionsdialog;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The files and folders that the user excludes from every backup by name, kept in the exclusions file
 * (<code>&lt;exclusions&gt;&lt;folder name="..."/&gt;&lt;file name="..."/&gt;&lt;/exclusions&gt;</code>).
 */
public class ExcludedList {

	private static final Logger log = Logger.getLogger(ExcludedList.class);
	private static ExcludedList instance;

	private final File file;
	private List<String> excludedDirs = new ArrayList<String>();
	private List<String> excludedFiles = new ArrayList<String>();

	public ExcludedList(File file) {
		this.file = file;
		load();
	}

	public static synchronized ExcludedList getInstance() {
		if (instance == null) {
			instance = new ExcludedList(Files.getFile(AppFile.EXCLUSIONS_FILE));
		}
		return instance;
	}

	public List<String> getExcludedDirs() {
		// Returns a copy, so the caller's edits do not reach the list; changes go through
		// setExcludedFolders and then save.
		return new ArrayList<String>(excludedDirs);
	}

	public List<String> getExcludedFiles() {
		// A read-only view of the live list rather than a copy.
		return Collections.unmodifiableList(excludedFiles);
	}

	public void setExcludedFolders(List<String> folders) {
		// The argument is copied, so later edits to it do not reach the list. Nothing is written
		// until save.
		excludedDirs = new ArrayList<String>(folders);
	}

	public boolean isExcludedDir(String name) {
		return contains(excludedDirs, name);
	}

	public boolean isExcludedFile(String name) {
		return contains(excludedFiles, name);
	}

	/**
	 * Writes the list to the exclusions file; false if it could not.
	 */
	public synchronized boolean save() {
		Element root = DocumentHelper.createElement("exclusions");
		for (String dir : excludedDirs) {
			root.addElement("folder").addAttribute("name", dir);
		}
		for (String name : excludedFiles) {
			root.addElement("file").addAttribute("name", name);
		}
		// The file is rewritten whole. On any failure the error is logged and false is returned,
		// and the lists in memory stay as they are.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(DocumentHelper.createDocument(root));
			writer.flush();
			return true;
		} catch (Exception e) {
			log.error("Could not save the exclusions to " + file, e);
			return false;
		}
	}

	private void load() {
		// With no file yet, both lists start empty.
		if (!file.exists()) {
			return;
		}
		try {
			Document doc = new SAXReader().read(file);
			for (Object o : doc.getRootElement().elements()) {
				Element e = (Element) o;
				String name = e.attributeValue("name");
				// Elements with no name or an empty name are skipped, and every element not named
				// folder counts as a file.
				if (name != null && !name.isEmpty()) {
					("folder".equals(e.getName()) ? excludedDirs : excludedFiles).add(name);
				}
			}
		} catch (Exception e) {
			// A file that cannot be parsed is logged and leaves both lists empty.
			log.error("Could not read the exclusions from " + file, e);
		}
	}

	private static boolean contains(List<String> names, String name) {
		for (String n : names) {
			if (OperatingSystem.isCaseSensitive() ? n.equals(name) : n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
