/*
 * Command-type codes; -1 marks the unspecified case, and the others are positive powers of two.
 */
package com.jalvelio.util.jacob;

public interface CommandTypeEnum {
	int adCmdUnspecified   = -1;
	int adCmdUnknown       = 0x8;
	int adCmdText          = 0x1;
	int adCmdTable         = 0x2;
	int adCmdStoredProc    = 0x4;
	int adCmdFile          = 0x100;
	int adCmdTableDirect   = 0x200;
}
