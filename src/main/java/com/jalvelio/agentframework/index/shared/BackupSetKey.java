package com.jalvelio.agentframework.index.shared;

/**
 * The set of backup sets an index entry belongs to, as a bit mask: backup set number n is bit n-1.
 */
public final class BackupSetKey {
    public static final BackupSetKey EMPTY = new BackupSetKey(0L);

    private final long mask;

    private BackupSetKey(long mask) {
        this.mask = mask;
    }

    public static BackupSetKey createFromMask(long mask) {
        return mask == 0L ? EMPTY : new BackupSetKey(mask);
    }

    /** The key of the single backup set with the given number (1 based). */
    public static BackupSetKey createFromIndex(int index) {
        return new BackupSetKey(1L << (index - 1));
    }

    public long getMask() {
        return mask;
    }

    public boolean isEmpty() {
        return mask == 0L;
    }

    public BackupSetKey include(BackupSetKey other) {
        return createFromMask(mask | other.mask);
    }

    public BackupSetKey exclude(BackupSetKey other) {
        return createFromMask(mask & ~other.mask);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BackupSetKey && ((BackupSetKey) obj).mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }

    @Override
    public String toString() {
        return "BackupSetKey[" + Long.toBinaryString(mask) + "]";
    }
}
