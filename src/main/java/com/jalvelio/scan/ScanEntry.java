package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** One entry met while scanning a folder: a node (folder), an item (file), a link, a mount or an error. */
public interface ScanEntry {

  TreePath getPath();

  /** @return the extra (file system specific) attributes of the entry */
  ExtraMap getExtra();
}
