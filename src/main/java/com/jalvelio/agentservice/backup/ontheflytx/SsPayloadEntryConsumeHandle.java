/*
 * Consume handle that carries only metadata and a size. It never reports data as available,
 * rejects reading with UnsupportedOperationException, has no path and holds nothing to release.
 * For SsPayloadEntry the size is the compressed payload size, so getDataSize reports that size
 * even though no bytes can be read here.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SsPayloadEntryConsumeHandle implements PayloadEntryConsumeHandle {
  private final IndexRowEntryI metaData;
  private final long dataSize;

  public SsPayloadEntryConsumeHandle(IndexRowEntryI metaData, long dataSize) {
    this.metaData = metaData;
    this.dataSize = dataSize;
  }

  @Override
  public IndexRowEntryI getMetaData() {
    return metaData;
  }

  @Override
  public long getDataSize() {
    return dataSize;
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    throw new UnsupportedOperationException("Reading not supported");
  }

  @Override
  public void release(boolean force) {
    // Nothing to do here
  }

  @Override
  public File getPath() {
    return null;
  }
}
