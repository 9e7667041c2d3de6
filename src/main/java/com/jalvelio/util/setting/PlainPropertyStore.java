/*
 * Keeps a java properties file in step with Properties objects. Reading passes the file's bytes
 * through decode, which returns them unchanged here and is overridden by subclasses, then loads
 * them. Writing stores the properties into memory, passes the bytes through encode and writes them
 * to a temporary file beside the target before moving it into place. Defaults are handed out only
 * as copies and are layered under the file's values by getPropertiesOrDefaults.
 */
package com.jalvelio.util.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/** A property store in a plain java properties file. */
public class PlainPropertyStore implements PropertyStore {

	private static final Logger log = Logger.getLogger(PlainPropertyStore.class);

	private final File file;
	private final Properties defaults;
	private final String header;

	/**
	 * @param header written as the file's comment line; a line holding only the header (e.g. a section name such as
	 * "[accountsettings]") is skipped on reading
	 */
	public PlainPropertyStore(Path file, Properties defaults, String header) {
		this(file.toFile(), defaults, header);
	}

	PlainPropertyStore(File file, String header) {
		this(file, new Properties(), header);
	}

	private PlainPropertyStore(File file, Properties defaults, String header) {
		this.file = file;
		this.defaults = defaults;
		this.header = header;
	}

	@Override
	public synchronized Properties getProperties() throws IOException {
		if (!file.exists()) {
			// With no file the defaults alone are returned, not merged with anything.
			return getDefaultProperties();
		}
		byte[] content = decode(FileUtils.readFileToByteArray(file));
		Properties result = new Properties();
		try (InputStream in = new ByteArrayInputStream(content)) {
			result.load(in);
		} catch (IllegalArgumentException e) {
			throw new PropertyStoreLoadException("Malformed property file " + file + ": " + e.getMessage(), e);
		}
		if (header != null && header.startsWith("[")) {
			// Properties.load reads a line such as "[accountsettings]" as a key with an empty
			// value, so that key is dropped here.
			result.remove(header);
		}
		return result;
	}

	@Override
	public synchronized void setProperties(Properties properties) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, header);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		// The temporary file sits in the same folder, so the rename stays within one file system.
		File tmp = new File(parent, file.getName() + ".tmp");
		FileUtils.writeByteArrayToFile(tmp, encode(out.toByteArray()));
		if (!tmp.renameTo(file)) {
			// renameTo can fail, for instance where the target already exists on some platforms;
			// copying over the target and then deleting the temporary file reaches the same end
			// state.
			FileUtils.copyFile(tmp, file);
			FileUtils.deleteQuietly(tmp);
		}
	}

	@Override
	public Properties getDefaultProperties() {
		Properties result = new Properties();
		result.putAll(defaults);
		return result;
	}

	@Override
	public Properties getPropertiesOrDefaults() {
		Properties result = getDefaultProperties();
		try {
			result.putAll(getProperties());
		} catch (IOException | RuntimeException e) {
			log.warn("Using defaults, cannot read " + file, e);
		}
		return result;
	}

	@Override
	public Map<String, Object> getPropertiesAsMap() throws IOException {
		return toMap(getProperties());
	}

	@Override
	public Map<String, Object> getPropertiesOrDefaultsAsMap() {
		return toMap(getPropertiesOrDefaults());
	}

	private static Map<String, Object> toMap(Properties properties) {
		Map<String, Object> result = new HashMap<String, Object>();
		// stringPropertyNames keeps only entries whose key and value are both strings.
		for (String name : properties.stringPropertyNames()) {
			result.put(name, properties.getProperty(name));
		}
		return result;
	}

	/** The file's bytes as properties text. */
	protected byte[] decode(byte[] content) throws IOException {
		return content;
	}

	/** The properties text as the file's bytes. */
	protected byte[] encode(byte[] content) throws IOException {
		return content;
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
