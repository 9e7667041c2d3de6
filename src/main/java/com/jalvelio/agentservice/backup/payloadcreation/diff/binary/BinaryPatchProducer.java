/*
 * Writes a binary patch by handing the new and old streams and the asset size to a BinaryPatch,
 * then reads whatever is left of the old stream to its end.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.binary;

import com.jalvelio.agentservice.backup.patching.bin.BinaryPatch;
import com.jalvelio.agentservice.backup.payloadcreation.diff.PatchProducer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryPatchProducer implements PatchProducer
{
   private final BinaryPatch patcher;

   private final InputStream newInputStream;

   private final InputStream oldInputStream;

   private final long assetItemSizeInBytes;

   public BinaryPatchProducer(BinaryPatch patcher, InputStream newInputStream, InputStream oldInputStream, long assetItemSizeInBytes)
   {
      super();
      this.patcher = patcher;
      this.newInputStream = newInputStream;
      this.oldInputStream = oldInputStream;
      this.assetItemSizeInBytes = assetItemSizeInBytes;
   }

   private void drain(InputStream oldInputStream) throws IOException
   {
      // The buffer holds 0xffff bytes (65535), and its contents are discarded; the loop stops only
      // when read returns -1.
      final byte [] buffer = new byte[0xffff];

      // Ensure that we fully consume the old input stream.
      while(oldInputStream.read(buffer, 0, buffer.length) > -1)
      {
         /*
          * If the operation is interrupted it should propagate
          * an exception.
          */
      }
   }

   @Override
   public void produce(OutputStream patchOutputStream) throws InterruptedException, IOException
   {
      patcher.extract(newInputStream, oldInputStream, patchOutputStream, assetItemSizeInBytes);
      // Reading the old stream to its end after extract means every remaining byte also passes
      // through any wrappers on that stream, even if extract stopped early.
      drain(oldInputStream);

   }

}
