/*
 * Immutable holder for a symbolic-link reparse buffer: the name offsets and lengths as given, the
 * flags word, and the decoded substitute and print names. Only the lowest flag bit is interpreted,
 * through isRelative; the other bits are kept but ignored.
 */
package com.jalvelio.disk.win32;

class SymbolicLinkReparseInfo implements ReparseInfo {
    private final short substituteNameOffset;
    private final short substituteNameLength;
    private final short printNameOffset;
    private final short printNameLength;
    private final int flags;
    private final String substituteName;
    private final String printName;

    private static final int SYMLINK_FLAG_RELATIVE = 1;

    SymbolicLinkReparseInfo(
            short substituteNameOffset,
            short substituteNameLength,
            short printNameOffset,
            short printNameLength,
            int flags,
            String substituteName,
            String printName) {
        this.substituteNameOffset = substituteNameOffset;
        this.substituteNameLength = substituteNameLength;
        this.printNameOffset = printNameOffset;
        this.printNameLength = printNameLength;
        this.flags = flags;
        this.substituteName = substituteName;
        this.printName = printName;
    }

    public short getSubstituteNameOffset() {
        return substituteNameOffset;
    }

    public short getSubstituteNameLength() {
        return substituteNameLength;
    }

    public short getPrintNameOffset() {
        return printNameOffset;
    }

    public short getPrintNameLength() {
        return printNameLength;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Only bit 0 is tested, so flags 0 or 2 read as absolute and flags 1 or 3 read as relative;
     * Win32FindNextIterator resolves a relative substitute name against the link's parent
     * directory.
     */
    public boolean isRelative() {
        // A flag value of 1 indicates that the path is relative; otherwise it is absolute.
        return (flags & SYMLINK_FLAG_RELATIVE) == SYMLINK_FLAG_RELATIVE;
    }

    public String getSubstituteName() {
        return substituteName;
    }

    public String getPrintName() {
        return printName;
    }
}
