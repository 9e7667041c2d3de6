package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.util.stream.Progress;
import com.tne.util.TNETimer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility to monitor network activity
 */
public class RxMonitorStream extends FilterInputStream
{

  private long rxedBytes;
  private TNETimer wd;
  private Progress progress;

  public RxMonitorStream(InputStream in, TNETimer wd, Progress progress)
  {
    super(in);
    this.wd = wd;
    this.progress = progress;
  }

  /**
   * Get the bytes received so far.
   * 
   * @return the bytes received
   */

  public long getRxedBytes()
  {
    return rxedBytes;
  }

  /**
   * Read bytes but update monitoring counters
   * 
   * @see java.io.FilterInputStream#read(byte[], int, int)
   */

  public int read(byte[] b, int off, int len) throws IOException
  {
    // Only this overload is counted; FilterInputStream's single-byte read() and skip() go straight
    // to the wrapped stream.
    len = super.read(b, off, len);

    // -1 at end of stream is not a byte count
    if (len > 0)
    {
      rxedBytes += len;
    }
    // Progress counts whole KiB, so 5000 bytes received reports 4; it is updated even at end of
    // stream.
    progress.update((int) (rxedBytes / 1024));

    // Reached on every read, including end of stream; a null wd is skipped.
    if (wd != null)
    {
      wd.reset();
    }

    return len;
  }

  public void setMaximum(int max)
  {
    // Resets the progress maximum only; the received byte count is kept.
    progress.reset(max);    
  }
}
