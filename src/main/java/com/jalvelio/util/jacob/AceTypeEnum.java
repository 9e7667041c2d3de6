/*
 * Numeric codes for the aceType of an AccessControlEntry; each value is distinct, and 0x3, 0x4,
 * 0xb and 0xc are not defined here.
 */
package com.jalvelio.util.jacob;

public interface AceTypeEnum {
	/**
	 * Zero, so an aceType that was never set reads as this code.
	 */
	int ACCESS_ALLOWED               = 0;
	int ACCESS_DENIED                = 0x1;
	int SYSTEM_AUDIT                 = 0x2;
	int ACCESS_ALLOWED_OBJECT        = 0x5;
	int ACCESS_DENIED_OBJECT         = 0x6;
	int SYSTEM_AUDIT_OBJECT          = 0x7;
	int SYSTEM_ALARM_OBJECT          = 0x8;
	int ACCESS_ALLOWED_CALLBACK      = 0x9;
	int ACCESS_DENIED_CALLBACK       = 0xa;
	int SYSTEM_AUDIT_CALLBACK        = 0xd;
	int SYSTEM_ALARM_CALLBACK        = 0xe;
	int SYSTEM_AUDIT_CALLBACK_OBJECT = 0xf;
	int SYSTEM_ALARM_CALLBACK_OBJECT = 0x10;
}
