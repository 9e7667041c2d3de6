/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import org.w3c.dom.Element;

/** A writer's metadata: its components and restore method (a <writer> element of the description). */
public class WriterMetaData extends VssBase {

	private final Element element;

	WriterMetaData(Element element) {
		this.element = element;
	}

	/** Reads metadata saved with {@link #ToXml()}. */
	public static WriterMetaData CreateFromXml(String xml) throws VssException {
		return new WriterMetaData(Description.parse(xml));
	}

	public String ToXml() {
		return Description.toXml(element);
	}

	public String GetName() {
		return element.getAttribute("name");
	}

	public byte[] GetWriterId() throws VssException {
		try {
			return parseGuid(element.getAttribute("id"));
		} catch (IllegalArgumentException x) {
			throw new VssException("Bad writer id: " + element.getAttribute("id"));
		}
	}

	/** @return the VSS_USAGE_TYPE: 1 bootable system state, 2 system service, 3 user data */
	public int GetUsageType() {
		return Description.intAttribute(element, "usage");
	}

	public int GetComponentCount() {
		return Description.children(element, "component").size();
	}

	public WMComponent GetComponent(int index) {
		return new WMComponent(Description.children(element, "component").get(index));
	}

	public VssRestoreInfo GetRestoreInfo() {
		return new VssRestoreInfo(Description.intAttribute(element, "restoreMethod"));
	}

	/** The stand-in holds no native memory to release. */
	public void Destroy() {
	}

	@Override
	public String toString() {
		return GetName() + " " + element.getAttribute("id");
	}
}
