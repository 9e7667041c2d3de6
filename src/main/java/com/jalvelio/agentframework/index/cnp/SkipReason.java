package com.jalvelio.agentframework.index.cnp;

/**
 * Why an item was skipped by a backup, named by the key of its warning message.
 */
public final class SkipReason {
    private final String warningKey;

    private SkipReason(String warningKey) {
        this.warningKey = warningKey;
    }

    public static SkipReason valueOf(String warningKey) {
        return new SkipReason(warningKey);
    }

    public String getWarningKey() {
        return warningKey;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SkipReason && ((SkipReason) obj).warningKey.equals(warningKey);
    }

    @Override
    public int hashCode() {
        return warningKey.hashCode();
    }

    @Override
    public String toString() {
        return warningKey;
    }
}
