/*
 * Declares the restore hooks: an untyped options setter, an int-returning hook per writer
 * component, a component-file step that may throw IOException, and a post-restore hook.
 */
package com.jalvelio.backup5.plugin.vss.nongeneric;

import com.jalvelio.vss.VssException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;

import java.io.IOException;

public interface RestoreHelper {
  public void setOptions(Object o);
  public int preRestore(WriterMetaData metaData, WMComponent component) throws VssException;
  public void preRestoreComponentFiles(WMComponent component) throws IOException;
  public void postRestore(WriterMetaData metaData);
}
