/*
 * Holds a reparse point's tag, reserved word, optional GUID and decoded info, and returns the info
 * cast to the type its tag implies. Builders must pair the mount-point tag with
 * MountPointReparseInfo, the symbolic-link tag with SymbolicLinkReparseInfo and any other tag with
 * GenericReparseInfo, or the typed getter throws.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;

class ReparseData {
	private final int reparseTag;
	private final int reserved;
	private final byte[] reparseGuid;
	private final ReparseInfo reparseInfo;
	
	ReparseData(int reparseTag, int reserved, byte[] reparseGuid, ReparseInfo reparseInfo) {
		// A GUID is accepted only when tag bit 31 is clear, so tag 0xA0000003 must come with a
		// null GUID.
		Preconditions.checkArgument((reparseGuid == null) || (reparseTag & (1 << 31)) == 0, "reparseGuid must be null for Microsoft reparse points");
		Preconditions.checkNotNull(reparseInfo != null, "reparseInfo");
		this.reparseTag = reparseTag;
		this.reserved = reserved;
		this.reparseInfo = reparseInfo;
		this.reparseGuid = reparseGuid;
	}

	public int getReparseTag() {
		return reparseTag;
	}

	public int getReserved() {
		return reserved;
	}

	public boolean isReparseTagMicrosoft() {
		return reparseGuid == null;
	}
	
	public byte[] getReparseGuid() {
		Preconditions.checkState(reparseGuid != null, "Microsoft reparse points do not have a guid.");
		return reparseGuid;
	}
	
	public boolean isMountPoint() {
		// Masking widens the signed tag without sign extension, so int 0xA0000003 becomes long
		// 0xA0000003 rather than 0xFFFFFFFFA0000003 and can equal the literal.
		return (reparseTag & 0xFFFFFFFFL) == 0xA0000003L;
	}

	public boolean isSymbolicLink() {
		return (reparseTag & 0xFFFFFFFFL) == 0xA000000CL;
	}
	
	public boolean isGeneric() {
		return !this.isMountPoint() && !this.isSymbolicLink();
	}

	public MountPointReparseInfo getMountPointInfo() {
		Preconditions.checkState(isMountPoint());
		return (MountPointReparseInfo)reparseInfo;
	}

	public SymbolicLinkReparseInfo getSymbolicLinkInfo() {
		Preconditions.checkState(isSymbolicLink());
		return (SymbolicLinkReparseInfo)reparseInfo;
	}
	
	public GenericReparseInfo getGenericReparseInfo() {
		Preconditions.checkState(isGeneric(), "Not a generic reparse info");
		return (GenericReparseInfo)reparseInfo;
	}
}
