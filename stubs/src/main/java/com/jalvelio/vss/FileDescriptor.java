/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import org.w3c.dom.Element;

/** Files of a component: a folder, a file specification in it, whether sub-folders count (a <file>, <database> or <log> element). */
public class FileDescriptor {

	private final Element element;

	FileDescriptor(Element element) {
		this.element = element;
	}

	public String getPath() {
		return element.getAttribute("path");
	}

	public String getSpec() {
		return element.getAttribute("spec");
	}

	public boolean isRecursive() {
		return Boolean.parseBoolean(element.getAttribute("recursive"));
	}

	/** @return where the files really are, or null */
	public String getAlternateLocation() {
		return Description.optional(element, "alternateLocation");
	}

	/** The stand-in holds no native memory to release. */
	public void Destroy() {
	}

	@Override
	public String toString() {
		return getPath() + getSpec() + (isRecursive() ? " /s" : "");
	}
}
