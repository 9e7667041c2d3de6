/*
 * Keeps one process-wide set of profile selections as a Properties map, loaded from a file in the
 * state folder on first use or on request, and replaced and saved by applySelections. The
 * exclusion date is read only in load, so applySelections leaves it unchanged until the next
 * reload. Path queries rebuild their ';' lists from the map on each call, normalise the entries
 * and test containment on separator boundaries, so they follow the latest applied selections.
 */
package com.jalvelio.agentframework.profiling;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentservice.collector.ExactMatchExclusionRule;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * The selections that the storage platform's profile imposes on the default backup set. They come with the login
 * reply, in <code>ProfiledSettings/PropertySet[@File='selections.properties']</code>, and are kept in the state folder
 * between runs. Keys: <code>inclusions</code> and <code>excludeddirs</code> (paths), <code>exclusions</code> (file
 * paths), <code>filterinclusions</code> (<code>folder|filter spec</code> entries); lists are separated by ';'. The
 * exclusion date (yyyy-MM-dd: files modified before it are excluded) is the profiled lock-down's <code>excludedate</code>,
 * which the filters read too.
 */
public class ProfiledSelections {

	private static final Logger log4j = Logger.getLogger(ProfiledSelections.class);

	static final String FILE_NAME = "profiledselections.properties";
	private static final String INCLUSIONS = "inclusions";
	private static final String EXCLUSIONS = "exclusions";
	private static final String EXCLUDED_DIRS = "excludeddirs";
	private static final String FILTER_INCLUSIONS = "filterinclusions";
	private static final String EXCLUSION_DATE = "excludedate";

	private static ProfiledSelections instance;

	private final Properties selections = new Properties();

	private String exclusionDate = "";

	private ProfiledSelections() {
	}

	public static ProfiledSelections getInstance() {
		return getInstance(false);
	}

	/**
	 * @param reload whether to read the kept selections again
	 */
	public static synchronized ProfiledSelections getInstance(boolean reload) {
		// The first call loads whatever the flag says, so the instance is never handed out
		// unloaded.
		if (instance == null) {
			instance = new ProfiledSelections();
			reload = true;
		}
		if (reload) {
			instance.load();
		}
		return instance;
	}

	/**
	 * Reads the selections of a login reply.
	 */
	public static Map<String, Object> valueOfLoginReplyXML(String xml) throws TransformerException {
		// Turns each Property of that set into a Name=value line, newline-separated with none
		// after the last, which splitStringIntoMap then reads.
		String asProps = XmlUtil.transform(xml,
				"<?xml version='1.0' encoding='utf-8'?>"
						+ "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
						+ " xmlns:x='http://www.jalvelio.com/BackupProfessional/StoragePlatform'>"
						+ "<xsl:output omit-xml-declaration='yes' method='text'/>"
						+ "<xsl:template match='/'>"
						+ "  <xsl:for-each select=\"/x:NameServerResponse/x:ProfiledSettings/x:PropertySet[@File='selections.properties']/x:Property\">"
						+ "    <xsl:value-of select='@Name'/><xsl:text>=</xsl:text><xsl:value-of select='.'/>"
						+ "    <xsl:if test='position() != last()'><xsl:text>&#10;</xsl:text></xsl:if>"
						+ "  </xsl:for-each>"
						+ "</xsl:template></xsl:stylesheet>");
		return StringUtils.splitStringIntoMap(asProps);
	}

	/**
	 * Replaces the selections with the given ones and keeps them.
	 */
	public synchronized void applySelections(Map<String, Object> values) {
		// Clearing first drops keys the new values lack; a null value is skipped, leaving its key
		// absent, which the getters treat as an empty list.
		selections.clear();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() != null) {
				selections.setProperty(e.getKey(), e.getValue().toString());
			}
		}
		File file = getFile();
		// A failed save is only logged; the in-memory selections stay replaced either way.
		try (OutputStream out = new FileOutputStream(file)) {
			selections.store(out, "Profiled selections");
		} catch (IOException e) {
			log4j.error("Could not save the profiled selections to " + file, e);
		}
	}

	public synchronized String calculateHexHash() {
		// The TreeMap orders keys so the hash does not depend on the hash order of Properties, and
		// the appended date makes a date change alter the hash; with only inclusions=/data and no
		// date, the hashed text is {inclusions=/data}.
		return DigestUtils.md5Hex(new TreeMap<Object, Object>(selections).toString() + exclusionDate);
	}

	public boolean hasInclusions() {
		return isAnyInclusionsDefined();
	}

	public boolean isAnyInclusionsDefined() {
		return !getList(INCLUSIONS).isEmpty() || !getList(FILTER_INCLUSIONS).isEmpty();
	}

	public String getInclusionsString() {
		return selections.getProperty(INCLUSIONS, "");
	}

	public String getExclusionsString() {
		return selections.getProperty(EXCLUSIONS, "");
	}

	public String getFilterInclusionsString() {
		return selections.getProperty(FILTER_INCLUSIONS, "");
	}

	public String getExclusionDateString() {
		return exclusionDate;
	}

	/**
	 * Blank gives null; an unparsable date is logged and also gives null, so no file is excluded
	 * by date. The parsed value is midnight of that day in the default time zone.
	 */
	public Date getExclusionDate() {
		String date = getExclusionDateString().trim();
		if (date.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			log4j.warn("Invalid profiled exclusion date: " + date);
			return null;
		}
	}

	/**
	 * Whether a file modified at the given time is excluded by the exclusion date.
	 */
	public boolean isExcluded(long lastModified) {
		Date date = getExclusionDate();
		// Strictly earlier: a file modified exactly at that midnight is kept.
		return date != null && lastModified < date.getTime();
	}

	public boolean isExcludedDir(String path) {
		return isUnder(path, getList(EXCLUDED_DIRS));
	}

	public boolean isExcludedFile(String path) {
		// A file is excluded by its own exact path or by lying in an excluded folder; a bare name
		// has no parent, and isUnder answers false for null.
		return getList(EXCLUSIONS).contains(normalize(path)) || isExcludedDir(new File(path).getParent());
	}

	public boolean isIncludedDir(String path) {
		return isUnder(path, getList(INCLUSIONS));
	}

	public boolean isIncludedFile(String path) {
		return isIncludedDir(path);
	}

	/**
	 * Whether the path lies on the way to an included path, or inside one.
	 */
	public boolean isInIncludedPath(String path) {
		if (path == null) {
			return false;
		}
		String p = normalize(path);
		for (String inclusion : getList(INCLUSIONS)) {
			// Both directions count: with separator / and inclusion /data/docs, /data is on the
			// way and /data/docs/a.txt is inside, so both give true, while /dat and /data/other
			// give false.
			if (isAncestorOrSame(p, inclusion) || isAncestorOrSame(inclusion, p)) {
				return true;
			}
		}
		return false;
	}

	public boolean isInIncludedPath(URI path) {
		// new File(URI) accepts only absolute, hierarchical file URIs and throws
		// IllegalArgumentException for any other.
		return path != null && isInIncludedPath(new File(path).getPath());
	}

	/**
	 * The profile's include filters of a folder, or null if it has none.
	 */
	public Filter[] getIncludeFiltersForDir(String dir) {
		List<Filter> result = new ArrayList<Filter>();
		String d = normalize(dir);
		for (String entry : getList(FILTER_INCLUSIONS)) {
			int bar = entry.indexOf('|');
			// bar > 0 needs a non-empty folder part, so entries without '|' or starting with it
			// are skipped; several entries for one folder give several filters.
			if (bar > 0 && normalize(entry.substring(0, bar)).equals(d)) {
				result.add(new Filter("Profiled filter " + d, entry.substring(bar + 1), null));
			}
		}
		return result.isEmpty() ? null : result.toArray(new Filter[result.size()]);
	}

	/**
	 * The profile's exclusions as rules of the selection (they match files and folders by name).
	 */
	public GlobalFileSelectionRule[] getFileSelectionRules() {
		// Only final name components are kept: excluded folder /a/tmp contributes tmp, and two
		// paths with the same name collapse into one entry.
		Set<String> excludedDirs = names(getList(EXCLUDED_DIRS));
		Set<String> excludedFiles = names(getList(EXCLUSIONS));
		if (excludedDirs.isEmpty() && excludedFiles.isEmpty()) {
			return new GlobalFileSelectionRule[0];
		}
		return new GlobalFileSelectionRule[] {
				new ExactMatchExclusionRule("Profiled exclusions", NodeFlag.PROFILED, NodeFlag.EXCLUDED, excludedFiles, excludedDirs) };
	}

	private static Set<String> names(Set<String> paths) {
		Set<String> result = new LinkedHashSet<String>();
		for (String path : paths) {
			result.add(new File(path).getName());
		}
		return result;
	}

	private static boolean isUnder(String path, Set<String> roots) {
		if (path == null) {
			return false;
		}
		String p = normalize(path);
		for (String root : roots) {
			if (isAncestorOrSame(root, p)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAncestorOrSame(String ancestor, String path) {
		// The separator after the ancestor keeps /data from matching /database; an ancestor
		// already ending in a separator, such as a root, is used as it is.
		return path.equals(ancestor) || path.startsWith(ancestor.endsWith(File.separator) ? ancestor : ancestor + File.separator);
	}

	private static String normalize(String path) {
		String p = path.trim();
		// Strips trailing separators but keeps a lone separator and a drive root such as C:\, so
		// roots survive; /data// becomes /data.
		while (p.length() > 1 && p.endsWith(File.separator) && !p.endsWith(":" + File.separator)) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private synchronized Set<String> getList(String key) {
		Set<String> result = new LinkedHashSet<String>();
		for (String item : selections.getProperty(key, "").split(";")) {
			if (!item.trim().isEmpty()) {
				// Blank items are dropped and duplicates collapse; filter entries are only
				// trimmed, because normalize would also strip trailing separators from their
				// filter spec.
				result.add(key.equals(FILTER_INCLUSIONS) ? item.trim() : normalize(item));
			}
		}
		return result;
	}

	private File getFile() {
		return new File(Files.getStateDir(), FILE_NAME);
	}

	private synchronized void load() {
		selections.clear();
		File file = getFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				selections.load(in);
			} catch (IOException e) {
				log4j.error("Could not read the profiled selections from " + file, e);
			}
		}
		// The date comes from the lock-down store, with its defaults, not from the selections
		// file.
		exclusionDate = PropertyStore.getProfiledLockDownPropertyStore().getPropertiesOrDefaults().getProperty(EXCLUSION_DATE, "");
	}
}
