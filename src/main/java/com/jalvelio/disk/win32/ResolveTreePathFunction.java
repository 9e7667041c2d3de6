/*
 * Maps an entry name to its TreePath for scan entries.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;

interface ResolveTreePathFunction {
    TreePath resolve(String name);
}
