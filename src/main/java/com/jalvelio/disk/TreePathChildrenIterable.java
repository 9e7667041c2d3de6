package com.jalvelio.disk;

import com.jalvelio.scan.ScanEntry;

import java.io.Closeable;
import java.io.IOException;

/** The children of a node, read while iterating; holds an open directory handle until closed. */
public interface TreePathChildrenIterable extends Iterable<ScanEntry>, Closeable {

  @Override
  void close() throws IOException;
}
