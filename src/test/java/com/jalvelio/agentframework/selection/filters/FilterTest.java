/*
 * Checks that a Filter matches a semicolon-separated wildcard list despite surrounding spaces. It
 * also checks that a file-only StandardFileFilter, built from the same definition, picks the
 * matching files out of a folder listing.
 */
package com.jalvelio.agentframework.selection.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void filterMatchesByExtension() throws Exception {
    Filter filter = new Filter("temporary", " *.tmp ; *.bak", null);
    assertTrue(filter.allowsThrough("/home/user/report.tmp"));
    assertTrue(filter.allowsThrough("old.bak"));
    // Matching uses the whole name, so report.tmp.doc, which ends in .doc, does not match *.tmp.
    assertFalse(filter.allowsThrough("/home/user/report.tmp.doc"));

    folder.newFile("a.tmp");
    folder.newFile("b.doc");
    // The folder c.tmp matches the pattern but is left out of the listing because the filter is
    // file-only.
    folder.newFolder("c.tmp");
    File[] excluded = folder.getRoot().listFiles(StandardFileFilter.getFileOnlyInstance("temporary", filter.getDefinition()));
    assertArrayEquals(new File[] {new File(folder.getRoot(), "a.tmp")}, excluded);
  }
}
