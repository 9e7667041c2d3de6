/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import org.w3c.dom.Element;

/**
 * A component of a backup document being restored (a <component> element of {@link VssBackupComponents#ToXml()}).
 * The stand-in restores every component to its original location, without new or directed targets.
 */
public class Component {

	private final Element element;

	Component(Element element) {
		this.element = element;
	}

	public String GetName() {
		return element.getAttribute("name");
	}

	public String GetLogicalPath() {
		return Description.optional(element, "logicalPath");
	}

	public int GetType() {
		return Description.intAttribute(element, "type");
	}

	public boolean IsSelectedForRestore() {
		return Boolean.parseBoolean(element.getAttribute("selectedForRestore"));
	}

	/** @return the VSS_RESTORE_TARGET: 1 the original location */
	public int GetRestoreTarget() {
		return 1;
	}

	/** @return the writer's message on a failed pre-restore, or null */
	public String GetPreRestoreFailureMsg() {
		return Description.optional(element, "preRestoreFailure");
	}

	/**
	 * Every count below is 0 here, whereas VSS reports the ones the writer's document holds.
	 */
	public int GetRestoreSubcomponentCnt() {
		return 0;
	}

	public int GetNewTargetCnt() {
		return 0;
	}

	public int GetPartialFileCnt() {
		return 0;
	}

	public int GetDirectedTargetCnt() {
		return 0;
	}

	public int GetDifferencedFilesCnt() {
		return 0;
	}

	public int GetAlternateLocationMappingCnt() {
		return 0;
	}

	/** The stand-in holds no native memory to release. */
	public void Destroy() {
	}

	@Override
	public String toString() {
		return (GetLogicalPath() != null ? GetLogicalPath() + "\\" : "") + GetName();
	}
}
