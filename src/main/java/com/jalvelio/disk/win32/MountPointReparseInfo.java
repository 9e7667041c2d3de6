/*
 * Immutable holder for a mount-point-tagged reparse buffer: the substitute and print name offsets
 * and lengths as given, plus the two decoded names. Only the prefix of the substitute name decides
 * whether the entry is a volume mount or a junction.
 */
package com.jalvelio.disk.win32;

class MountPointReparseInfo implements ReparseInfo {
    private final short substituteNameOffset;
    private final short substituteNameLength;
    private final short printNameOffset;
    private final short printNameLength;
    private final String substituteName;
    private final String printName;

    MountPointReparseInfo(
            short substituteNameOffset,
            short substituteNameLength,
            short printNameOffset,
            short printNameLength,
            String substituteName,
            String printName) {
        this.substituteNameOffset = substituteNameOffset;
        this.substituteNameLength = substituteNameLength;
        this.printNameOffset = printNameOffset;
        this.printNameLength = printNameLength;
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

    public String getSubstituteName() {
        return substituteName;
    }

    public String getPrintName() {
        return printName;
    }

    /**
     * This is the exact complement of isMountPoint: a substitute name such as \??\C:\data makes a
     * junction, while one starting \??\Volume{ does not, and the prefix test is case-sensitive.
     */
    public boolean isJunction() {
        return !isMountPoint();
    }

    public boolean isMountPoint() {
        // Mount points target a volume (\??\Volume{...}); any other target is a junction
        return substituteName.startsWith("\\??\\Volume{");
    }
}
