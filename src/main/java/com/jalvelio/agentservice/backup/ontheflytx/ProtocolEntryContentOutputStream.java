/*
 * Frames each write to the delegate as a content chunk: the identifier byte 1, the length as a
 * 4-byte big-endian int, then the bytes. Writing 3 bytes emits 8 bytes: 01 00 00 00 03 followed by
 * the data.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.util.convert.BigEndian;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;
import java.io.OutputStream;

final class ProtocolEntryContentOutputStream extends OutputStream {
  private static final byte CONTENT_IDENTIFIER = 1;

  private final OutputStream delegate;
  private final byte[] intBuf;
  private boolean closed;

  public ProtocolEntryContentOutputStream(OutputStream delegate) {
    if (delegate == null) {
      throw new ArgumentNullException("delegate");
    }
    this.delegate = delegate;
    this.intBuf = new byte[4];
    this.closed = false;
  }

  @Override
  public void write(int b) throws IOException {
    if (closed) {
      throw new IllegalStateException("Stream is closed");
    }
    delegate.write(CONTENT_IDENTIFIER);
    // A single byte still gets a full header, so each write(int) costs six bytes.
    BigEndian.putInt(intBuf, 0, 1);
    delegate.write(intBuf);
    delegate.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    if (closed) {
      throw new IllegalStateException("Stream is closed");
    }
    delegate.write(CONTENT_IDENTIFIER);
    BigEndian.putInt(intBuf, 0, b.length);
    delegate.write(intBuf);
    delegate.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (closed) {
      throw new IllegalStateException("Stream is closed");
    }
    delegate.write(CONTENT_IDENTIFIER);
    BigEndian.putInt(intBuf, 0, len);
    delegate.write(intBuf);
    delegate.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    if (!closed) {
      delegate.flush();
    }
  }

  /**
   * Only marks the stream closed; the delegate stays open, later writes throw
   * IllegalStateException, and flush does nothing.
   */
  @Override
  public void close() throws IOException {
    closed = true;
  }
}
