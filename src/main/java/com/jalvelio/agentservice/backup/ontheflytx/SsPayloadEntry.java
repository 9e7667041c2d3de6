/*
 * Payload entry for data sent over a streaming backup connection rather than read from a local
 * file, so it has no path. Each handle getter builds a new handle: the produce side pairs the
 * metadata with the connection, and the consume side is sized by the compressed payload size from
 * the metadata.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.AbstractPayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;

class SsPayloadEntry extends AbstractPayloadEntry {
  private final SsStreamingBackupConnection ssConnection;

  public SsPayloadEntry(IndexRowEntryI metaData,
      SsStreamingBackupConnection ssConnection) {
    super(metaData);
    if (ssConnection == null) {
      throw new ArgumentNullException("ssConnection");
    }
    this.ssConnection = ssConnection;
  }

  @Override
  public File getPath() {
    return null;
  }

  @Override
  public PayloadEntryProduceHandle getProduceHandle() {
    return new SsPayloadEntryProduceHandle(metaData, ssConnection);
  }

  @Override
  public PayloadEntryConsumeHandle getConsumeHandle() {
    return new SsPayloadEntryConsumeHandle(metaData, metaData.getCompressedPayloadSize());
  }
}
