/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.util.List;

import org.w3c.dom.Element;

/** The components of one writer in a backup document being restored. */
public class WriterComponents {

	private final byte[] writerId;

	private final List<Element> components;

	WriterComponents(byte[] writerId, List<Element> components) {
		this.writerId = writerId;
		this.components = components;
	}

	public byte[] GetWriterId() {
		return writerId;
	}

	public int GetComponentCnt() {
		return components.size();
	}

	public Component GetComponent(int index) {
		return new Component(components.get(index));
	}

	/** The stand-in holds no native memory to release. */
	public void Destroy() {
	}
}
