/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

/** A VSS call failed. */
public class VssException extends Exception {

	private static final long serialVersionUID = 1L;

	public VssException(String message) {
		super(message);
	}
}
