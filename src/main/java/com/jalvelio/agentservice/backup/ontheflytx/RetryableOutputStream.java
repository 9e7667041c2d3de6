/*
 * Wraps an output stream so that an IOException from write, flush or close comes out as a
 * RetryableIOException. Interruptions are the exception and are rethrown unchanged, which lets the
 * retry check tell a failed transfer from a cancelled one.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class RetryableOutputStream extends OutputStream {
  private final OutputStream out;

  public RetryableOutputStream(OutputStream out) {
    this.out = out;
  }

  @Override
  public void write(int b) throws IOException {
    try {
      out.write(b);
    } catch (SocketTimeoutException e) {
      throw new RetryableIOException(e);
    } catch (InterruptedIOException e) {
      // Passed through unwrapped, so RetryEnabledCheck finds no RetryableIOException in its chain
      // and does not retry.
      throw e;
    } catch (IOException e) {
      throw new RetryableIOException(e);
    }
  }


  @Override
  public void write(byte[] b) throws IOException {
    try {
      out.write(b);
    } catch (SocketTimeoutException e) {
      throw new RetryableIOException(e);
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      throw new RetryableIOException(e);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    try {
      out.write(b, off, len);
    } catch (SocketTimeoutException e) {
      throw new RetryableIOException(e);
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      throw new RetryableIOException(e);
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      out.flush();
    } catch (SocketTimeoutException e) {
      throw new RetryableIOException(e);
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      throw new RetryableIOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    try {
      out.close();
    } catch (SocketTimeoutException e) {
      throw new RetryableIOException(e);
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      throw new RetryableIOException(e);
    }
  }
}
