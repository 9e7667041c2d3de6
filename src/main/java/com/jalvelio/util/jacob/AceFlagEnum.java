/*
 * Bit masks for the aceFlags of an AccessControlEntry.
 */
package com.jalvelio.util.jacob;

public interface AceFlagEnum {
	int ADS_ACEFLAG_INHERIT_ACE            = 0x2;
	int ADS_ACEFLAG_NO_PROPAGATE_INHERIT_ACE = 0x4;
	int ADS_ACEFLAG_INHERIT_ONLY_ACE         = 0x8;
	int ADS_ACEFLAG_INHERITED_ACE            = 0x10;
	/**
	 * Spans bits 0x1 through 0x10, so masking with it keeps the inheritance flags and drops 0x40
	 * and 0x80.
	 */
	int ADS_ACEFLAG_VALID_INHERIT_FLAGS      = 0x1f;
	int ADS_ACEFLAG_SUCCESSFUL_ACCESS = 0x40;
	int ADS_ACEFLAG_FAILED_ACCESS     = 0x80;
}
