/*
 * Downloads update packages from the name server into a directory. retrieveUpdate connects, sends
 * a marker byte, the update request and the discovered system settings, then reads a one-byte
 * reply. On an I/O failure it retries once against the slave name server if the switch succeeds. A
 * zero reply is followed by a run of long sizes, each giving the length of one jar, until a size
 * of zero or less ends the list. The socket is closed whatever the outcome.
 */
package com.jalvelio.agentservice.spcomms.update;

import com.jalvelio.agentframework.spcomms.NoUpdateException;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;
import com.jalvelio.agentservice.upgrade.service.FeatureDiscoveryService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class UpdateOperations
{
  private static final Logger log = Logger.getLogger(UpdateOperations.class);
  private final SpConnectionContext ctx;

  public UpdateOperations(SpConnectionContext ctx)
  {
    this.ctx = ctx;
  }

  public void retrieveUpdate(File destDir, FeatureDiscoveryService featureDiscoveryService) throws TransferException, IOException, InterruptedException, NoUpdateException
  {
    log.debug("retrieveUpdate(File): start");
    try
    {
      this.ctx.connectToNameServer();
      // Limits failover to one switch: a second I/O failure, or a switch that fails, rethrows the
      // exception.
      boolean switchAttempted = false;
      int responseCode = 0;
      boolean retry;
      do
      {
        retry = false;
        try
        {
          this.ctx.bout.write(62);
          String xmlRequest = this.ctx.buildRequest(10, "Update");
          // When the jalvelio.dev.force-update system property is set to any value, every V7.0.0
          // in the request text becomes V6.9.9; without V7.0.0 in the text nothing changes.
          if (System.getProperty("jalvelio.dev.force-update") != null) {
            xmlRequest = xmlRequest.replace("V7.0.0", "V6.9.9");
          }
          this.ctx.sendText(xmlRequest);
          this.ctx.sendText(xmlRequest, false);

          // Discover the architecture of the System the
          // Agentservice is installed on and send
          // the discovered settings.
          String discoveredModel = featureDiscoveryService.discoverSettings();
          this.ctx.sendText(discoveredModel, false);

          this.ctx.bout.flush();
          this.ctx.wd.reset();
          responseCode = this.ctx.in.read();
          log.debug("Response code is " + responseCode);
          // End of stream is turned into an IOException, so it is handled like any other I/O
          // failure and can also trigger the one-time switch.
          if (responseCode == -1) {
            throw new IOException(this.ctx.COMMS_ERROR_STR);
          }
        }
        catch (IOException e)
        {
          if (!switchAttempted)
          {
            switchAttempted = true;
            if (this.ctx.switchToSlaveNs()) {
              retry = true;
            }
          }
          if (!retry) {
            throw e;
          }
        }
      }
      while (retry);
      // Reply 1 is reported as NoUpdateException; any other non-zero value is a comms error.
      if (responseCode != 0)
      {
        if (responseCode == 1) {
          throw new NoUpdateException("No new update");
        }
        throw new IOException(this.ctx.COMMS_ERROR_STR);
      }
      long size = this.ctx.din.readLong();
      log.debug("retrieveUpdate(File): Reading size = " + size);
      int count = 0;
      while (size > 0L)
      {
        count++;
        // count starts at 1, so three positive sizes produce update1.jar, update2.jar and
        // update3.jar, and an existing file of the same name is truncated by setLength(0) before
        // it is filled.
        File updateFile = new File(destDir, "update" + count + ".jar");

        RandomAccessFile fout = new RandomAccessFile(updateFile, "rw");

        log.debug("retrieveUpdate(File): Retrieving " + updateFile.getAbsolutePath() + " : " + size + "bytes");
        fout.setLength(0L);
        try
        {
          this.ctx.progressReceive(fout, size, 0L, size);
        }
        finally
        {
          fout.close();
        }
        size = this.ctx.din.readLong();
        log.debug("retrieveUpdate(File): Reading size = " + size);
      }
    }
    finally
    {
      try
      {
        this.ctx.s.close();
      }
      catch (Exception ignored) {}
    }
  }
}
