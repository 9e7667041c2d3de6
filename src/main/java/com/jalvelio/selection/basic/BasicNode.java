/*
 * Immutable inner entry wrapping one TreePath; each derived entry it returns (parent, root,
 * prefix, relative copy) is a new BasicNode or itself, and equality rests on the path alone.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

class BasicNode implements BasicEntry {
    private final TreePath path;

    /**
     * A null name fails in isEmpty with NullPointerException before append is reached; an empty
     * name is rejected.
     */
    public BasicNode(BasicNode parent, String name) {
        Preconditions.checkArgument(!name.isEmpty(), "name empty");
        this.path = parent.getTreePath().append(name);
    }

    /**
     * No null check here: the path is stored as given.
     */
    public BasicNode(TreePath path) {
        this.path = path;
    }

    public BasicNode(TreePath path, String name) {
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

    @Override
    public Optional<BasicNode> getParent() {
        Optional<TreePath> parent = path.getParent();
        if (parent.isPresent()) {
            return Optional.of(new BasicNode(parent.get()));
        }
        return Optional.absent();
    }

    /**
     * A one-element path is already its own root; longer paths return the prefix from sub(0).
     */
    @Override
    public BasicNode getRoot() {
        if (path.getElementCount() == 1) {
            return this;
        }
        return sub(0);
    }

    /**
     * Unlike BasicItem.sub, always builds a new node, even for the last index; example: on a
     * 3-element path, sub(2) gives a node over subPath(0, 3).
     */
    @Override
    public BasicNode sub(int index) {
        return new BasicNode(path.subPath(0, index + 1));
    }

    public int getLength() {
        return path.getElementCount();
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
        // Comparing getClass keeps a node unequal to an item on the same path.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BasicNode basicNode = (BasicNode) o;

        if(!path.equals(basicNode.path)){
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
        return "BasicNode{" +
                "path=" + path +
                '}';
    }

    @Override
    public <T> T accept(BasicEntryObjectResultVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Keeps the path from offset to its end as a node.
     */
    @Override
    public BasicEntry copyRelative(int offset){
        return new BasicNode(path.subPath(offset,path.getElementCount()));
    }
}
