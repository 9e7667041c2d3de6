/*
 * Resolves a name by appending it to one fixed parent path, which places every entry of a listing
 * under that directory.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;

class ResolveChildTreePathFunction implements ResolveTreePathFunction {
    private final TreePath parent;

    ResolveChildTreePathFunction(TreePath parent) {
        this.parent = parent;
    }

    @Override
    public TreePath resolve(String name) {
        return parent.append(name);
    }
}
