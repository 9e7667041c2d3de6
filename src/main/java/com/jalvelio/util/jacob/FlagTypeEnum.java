/*
 * Bits for the flags of an AccessControlEntry; both set gives 0x3.
 */
package com.jalvelio.util.jacob;

public interface FlagTypeEnum {
	int ADS_FLAG_OBJECT_TYPE_PRESENT           = 0x1;
	int ADS_FLAG_INHERITED_OBJECT_TYPE_PRESENT = 0x2;
}
