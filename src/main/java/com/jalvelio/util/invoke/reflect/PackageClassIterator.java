/*
 * Finds a package's classes by asking the class loader for every class-path resource at the
 * package's folder path. It takes entry names from jars and file names from folders, then loads
 * each top-level .class without initializing it. All scanning happens in the constructor; the
 * iterator then walks a fixed list.
 */
package com.jalvelio.util.invoke.reflect;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/** The top-level classes of a package (not its nested classes, nor its sub-packages), found in directories and jars of the class path. */
public class PackageClassIterator implements Iterator<Class<?>> {

	private static final Logger log = Logger.getLogger(PackageClassIterator.class);

	private final Iterator<Class<?>> classes;

	public PackageClassIterator(Package pkg) {
		String prefix = pkg.getName().replace('.', '/') + "/";
		// Prefers the thread's context class loader and falls back to the one that loaded this
		// class.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = PackageClassIterator.class.getClassLoader();
		}
		List<String> names = new ArrayList<String>();
		try {
			Enumeration<URL> urls = loader.getResources(prefix);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String entry = e.nextElement().getName();
						// Keeps only entries directly in the package folder. With prefix "a/b/",
						// "a/b/C.class" is kept and "a/b/c/D.class" is dropped; the folder entry
						// itself gives an empty name, which the .class test later drops.
						if (entry.startsWith(prefix) && entry.indexOf('/', prefix.length()) < 0) {
							names.add(entry.substring(prefix.length()));
						}
					}
				} else {
					// The URL path is decoded because it escapes characters such as spaces (%20).
					// list returns null when the path is not a readable folder.
					String[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).list();
					if (files != null) {
						for (String f : files) {
							names.add(f);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (String n : names) {
			// A '$' marks a nested or anonymous class, so those names are skipped.
			if (n.endsWith(".class") && n.indexOf('$') < 0) {
				String className = pkg.getName() + "." + n.substring(0, n.length() - ".class".length());
				try {
					// Passing false keeps static initializers from running. A class that fails to
					// load or link is logged at debug level and left out, and the scan goes on.
					result.add(Class.forName(className, false, loader));
				} catch (ClassNotFoundException | LinkageError e) {
					log.debug("Cannot load " + className, e);
				}
			}
		}
		classes = result.iterator();
	}

	@Override
	public boolean hasNext() {
		return classes.hasNext();
	}

	@Override
	public Class<?> next() {
		return classes.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}
