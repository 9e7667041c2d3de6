/*
 * Immutable leaf entry wrapping one TreePath; parent, root and prefix queries wrap pieces of the
 * path in new BasicNode objects, and equality rests on the path alone.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

class BasicItem implements BasicEntry {
    private final TreePath path;

    public BasicItem(TreePath path) {
        Preconditions.checkNotNull(path);
        this.path = path;
    }

    /**
     * Builds the path by appending name to the node's path; null or empty names are rejected.
     */
    public BasicItem(BasicNode path, String name) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(name);
        Preconditions.checkArgument(!name.isEmpty(), "name empty");
        this.path = path.getTreePath().append(name);
    }

    /**
     * Only null is rejected here; an empty name goes to append unchecked.
     */
    public BasicItem(TreePath path, String name) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(name);
        this.path = path.append(name);
    }

    @Override
    public String getName() {
        return path.getName();
    }

    @Override
    public TreePath getTreePath() {
        return path;
    }

    /**
     * Absent when the path has no parent, otherwise a fresh node over the parent path.
     */
    @Override
    public Optional<BasicNode> getParent() {
        Optional<TreePath> parentOptional = path.getParent();
        return parentOptional.isPresent() ? Optional.of(new BasicNode(parentOptional.get())) : Optional.absent();
    }

    /**
     * Always a node over the sub path from element 0 to 1, even when the item's own path has a
     * single element.
     */
    @Override
    public BasicNode getRoot() {
        return new BasicNode(path.subPath(0, 1));
    }

    /**
     * Example with a 3-element path: sub(2) returns this item since 2 + 1 equals the element
     * count, while sub(1) returns a node over subPath(0, 2).
     */
    @Override
    public BasicEntry sub(int offset) {
        if (offset + 1 == path.getElementCount()) {
            return this;
        }
        return new BasicNode(path.subPath(0, offset + 1));
    }

    @Override
    public void accept(BasicEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int accept(BasicEntryIntegerResultVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass keeps an item and a node with the same path unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BasicItem basicItem = (BasicItem) o;

        if(!path.equals(basicItem.path)){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "BasicItem{" +
                "path=" + path +
                '}';
    }

    @Override
    public <T> T accept(BasicEntryObjectResultVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Keeps the path from offset to its end, so the result is still an item.
     */
    @Override
    public BasicEntry copyRelative(int offset){
        return new BasicItem(path.subPath(offset,path.getElementCount()));
    }
}
