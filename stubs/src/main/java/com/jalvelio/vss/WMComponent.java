/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.util.List;

import org.w3c.dom.Element;

/** A component of a writer's metadata (a <component> element of the description). */
public class WMComponent {

	private final Element element;

	WMComponent(Element element) {
		this.element = element;
	}

	public String GetComponentName() {
		return element.getAttribute("name");
	}

	/** @return the logical path, or null for a top-level component */
	public String GetLogicalPath() {
		return Description.optional(element, "logicalPath");
	}

	public String GetCaption() {
		return Description.optional(element, "caption");
	}

	/** @return the VSS_COMPONENT_TYPE: 1 database, 2 file group */
	public int GetType() {
		return Description.intAttribute(element, "type");
	}

	public boolean isSelectable() {
		return Boolean.parseBoolean(element.getAttribute("selectable"));
	}

	public boolean isSelectableForRestore() {
		return Boolean.parseBoolean(element.getAttribute("selectableForRestore"));
	}

	public int GetDependencyCount() {
		return Description.intAttribute(element, "dependencies");
	}

	public int GetFileCount() {
		return Description.children(element, "file").size();
	}

	public FileDescriptor GetFile(int index) {
		return descriptor("file", index);
	}

	public int GetDatabaseCount() {
		return Description.children(element, "database").size();
	}

	public FileDescriptor GetDatabaseFile(int index) {
		return descriptor("database", index);
	}

	public int getLogfileCount() {
		return Description.children(element, "log").size();
	}

	public FileDescriptor GetDatabaseLogFile(int index) {
		return descriptor("log", index);
	}

	private FileDescriptor descriptor(String tag, int index) {
		List<Element> files = Description.children(element, tag);
		return new FileDescriptor(files.get(index));
	}

	/** The stand-in holds no native memory to release. */
	public void Destroy() {
	}

	@Override
	public String toString() {
		return (GetLogicalPath() != null ? GetLogicalPath() + "\\" : "") + GetComponentName();
	}
}
