package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Optional;

import java.io.IOException;

/** Reads the entries of a volume. */
public interface TreeEntrySystem {

  /** @return the entry at {@code path}, absent if there is none, or a ScanError if it cannot be read */
  Optional<ScanEntry> locate(TreePath path);

  /** @return the children of the node {@code node}; close it when done */
  TreePathChildrenIterable traverse(TreePath node) throws IOException;
}
