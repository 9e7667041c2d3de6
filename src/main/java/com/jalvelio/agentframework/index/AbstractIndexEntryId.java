/*
 * Keeps a row id as a string and compares ids by exact class and string value. Two ids of
 * different subclasses with the same string are therefore never equal.
 */
package com.jalvelio.agentframework.index;

/**
 * Base of the row ids; ids of different kinds are never equal.
 */
abstract class AbstractIndexEntryId implements IndexEntryId {
    private final String id;

    AbstractIndexEntryId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // getClass equality, not instanceof, so a subclass instance never equals an instance of
        // its parent class.
        return obj != null && obj.getClass() == getClass() && id.equals(((AbstractIndexEntryId) obj).id);
    }

    @Override
    public int hashCode() {
        // Hashes the string alone: ids of different kinds with the same string share a hash but
        // stay unequal.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
