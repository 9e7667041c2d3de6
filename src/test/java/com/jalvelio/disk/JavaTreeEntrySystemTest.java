/*
 * Builds a small tree in a temporary folder and scans it with the Java tree-entry system. The tree
 * holds a 3-byte file, a folder holding a 5-byte file, and a symbolic link to that folder.
 * Scanning the root must give exactly three entries: a sized item, a node and a link that records
 * its target and is not descended into. A second scan of the folder, and lookups of an existing
 * and a missing path, follow.
 */
package com.jalvelio.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanSymLink;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaTreeEntrySystemTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void scanReportsFilesFoldersAndLinksWithoutFollowingLinks() throws Exception {
    File root = folder.getRoot();
    Files.write(new File(root, "a.txt").toPath(), new byte[3]);
    new File(root, "sub").mkdir();
    Files.write(new File(root, "sub/b.bin").toPath(), new byte[5]);
    Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "sub").toPath());

    TreePath rootPath = new TreePathFactory(true).parse(root.getAbsolutePath());
    TreeEntrySystem system = new JavaTreeEntrySystem(Collections.<TreePath>emptyList());
    Map<String, ScanEntry> children = new HashMap<>();
    // The iterable is closed when the loop ends.
    try (TreePathChildrenIterable entries = system.traverse(rootPath)) {
      for (ScanEntry entry : entries) children.put(entry.getPath().getName(), entry);
    }

    // Three, not four: the link is one entry, and b.bin is not reached through it.
    assertEquals(3, children.size());
    assertEquals(3, ((ScanItem) children.get("a.txt")).getSize());
    assertTrue(children.get("sub") instanceof ScanNode);
    assertEquals(new File(root, "sub").getPath(), ((ScanSymLink) children.get("link")).getTarget());
    // A child's path is its parent's path with the child's name appended.
    assertEquals(rootPath.append("sub"), children.get("sub").getPath());

    try (TreePathChildrenIterable entries = system.traverse(rootPath.append("sub"))) {
      ScanItem item = (ScanItem) entries.iterator().next();
      assertEquals("b.bin", item.getPath().getName());
      assertEquals(5, item.getSize());
    }
    assertTrue(system.locate(rootPath).get() instanceof ScanNode);
    // A missing path gives an empty result, not an exception.
    assertTrue(!system.locate(rootPath.append("missing")).isPresent());
  }
}
