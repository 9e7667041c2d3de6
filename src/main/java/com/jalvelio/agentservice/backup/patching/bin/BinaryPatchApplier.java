package com.jalvelio.agentservice.backup.patching.bin;

import com.jalvelio.util.stream.Progress;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Rebuilds the new file from a patch written by ParallelBinaryPatch plus the old file. Each
 * applyPatch call replaces the stream fields, so one instance can't serve two calls at once.
 */
public class BinaryPatchApplier {
  InputStream oldf;

  InputStream patchf;

  OutputStream out;

  private DataInputStream dinpf;

  private CRC32 crc;

  /**
   * Size of one copy entry: 2-byte length, 4-byte old-buffer offset, 4-byte output offset.
   */
  private static final int T3_SIZE = 2 * 5;

  private byte[] oldbuf;

  private byte[] patchbuf;

  private byte[] OutSpBuf;

  Progress progress;

  static final boolean DEBUG = false;

  static final int VER_SUPPORTED = 1;

  public BinaryPatchApplier(Progress progress)
  {
    // 2 MB matches ParallelBinaryPatch.BUF_SIZE. A smaller buffer would reject that writer's
    // blocks as invalid.
    this(progress, 2 * 1024 * 1024);
  }
  
  public BinaryPatchApplier(Progress progress, int buf_size)
  {
	super();
    this.progress = progress;
    this.crc = new CRC32();
	oldbuf = new byte[buf_size];
    patchbuf = new byte[buf_size];
  }

  private void ExtractBuf() throws IOException
  {
    int pbufpos = 0;
    int curoutpos = 0;
    int d = 0;

    // Block layout: literal byte count, entry table size, the literal bytes, then the entries.
    // Literal bytes fill the output gaps between copies.
    int obufsize = dinpf.readInt();
    int ospbufsize = dinpf.readInt();

    if (obufsize < 0 || obufsize > patchbuf.length)
      throw new IOException("invalid patch file");
    // each entry describes at least one byte of an output block, which never exceeds the buffer size
    if (ospbufsize < 0 || ospbufsize > (long) patchbuf.length * T3_SIZE)
      throw new IOException("invalid patch file");
    
    // because of error checking - fixed size rad is required
    this.readFixed(patchf, patchbuf, obufsize);
    
    OutSpBuf = new byte[ospbufsize];
  	// because of error checking - fixed size rad is required
    this.readFixed(patchf, OutSpBuf, ospbufsize);
    DataInputStream spin = new DataInputStream(new ByteArrayInputStream(OutSpBuf));
    
    
    
    // Trailing bytes that don't form a whole entry are ignored; for example, 25 bytes give 2
    // entries.
    int psize = ospbufsize / T3_SIZE;

    // each entry: length (char), offset in old buffer (int), offset in output (int)
    for (int i = 0; i < psize; i++)
    {
      // readChar yields an unsigned 16-bit value, so one copy covers at most 65535 bytes.
      int len = spin.readChar();
    
      int useofs = spin.readInt();
      int bufofs = spin.readInt();
      
      // write from patchfile
      d = bufofs - curoutpos;
      // Entries must be in ascending output order. An offset at or behind the current position
      // writes no literal bytes.
      if (d > 0)
      {
        if ((long) pbufpos + d > patchbuf.length)
          throw new IOException("invalid patch file");
    	// The CRC follows the output bytes in write order; applyPatch checks it after the block.
    	crc.update(patchbuf, pbufpos, d);
        out.write(patchbuf, pbufpos, d);
 
        pbufpos += d;
        curoutpos += d;
      }

      if (len > 0)
      {
        if (useofs < 0 || (long) useofs + len > oldbuf.length)
          throw new IOException("invalid patch file");
    	crc.update(oldbuf, useofs, len);
        out.write(oldbuf, useofs, len);

        curoutpos += len;
      }
    }
  }

  /**
   * Loops because InputStream.read may return fewer bytes than asked. The result is below size
   * only when the stream ended.
   */
  private int readFixed(InputStream ins, byte[] buf, int size) throws IOException
  {
    int rd = 0;
    int len = 0;
    do
    {
      rd += len;
      len = ins.read(buf, rd, size - rd);
    }
    while (rd < size && len > -1);

    return rd;
  }
  
  public void close() throws IOException
  {
    out.close();
  }

  public void applyPatch(InputStream patchf, InputStream oldf, OutputStream out) throws IOException
  {
    this.oldf = oldf;
    this.out = out;
    this.patchf = patchf;
    dinpf = new DataInputStream(patchf);
    
    long barptr = 0;
   

    // Header: magic int, version byte, new size long. This is the order
    // ParallelBinaryPatch.extract writes them.
    if (dinpf.readInt() != ParallelBinaryPatch.MAGIC_NUMBER)
      throw new IOException("invalid patch file");

    int ver = patchf.read();
    
    if (ver > VER_SUPPORTED)
      throw new IOException("patch file version not supported");
    
    long size = dinpf.readLong();

    // Progress is reset to the new file size but advanced by old-file bytes read.
    progress.reset(size);
    
    while (true)
    {
      int len;
      int BufRead;
      
      try
      {
        // End of stream at a block header is the normal end of the patch.
        BufRead = dinpf.readInt();
      }
      catch (EOFException eof)
      {
        // return whatewer have been writted so far 
        // (may happen when last bytes doesn't form new file size that exceed last integr)
        return;
      }
      
      if (BufRead < 0 || BufRead > oldbuf.length)
        throw new IOException("invalid patch file");

      // may be eof - maybe corrupt data (check for error)
      len = readFixed(oldf, oldbuf, BufRead);
      
      int TempRead;
      switch (dinpf.read())
      {
        case 0: // raw reading
        	
        	BufRead = dinpf.readInt();
            
            // A raw block of length 0 carries no CRC.
            if(BufRead == 0)
            	break;

            if(BufRead < 0 || BufRead > patchbuf.length)
            	throw new IOException("invalid patch file");
            
        	int CRC = dinpf.readInt();

            // because of error checking - fixed size rad is required
            len = readFixed(patchf, patchbuf, BufRead);

            this.crc.reset();
            
            this.crc.update(patchbuf, 0, BufRead);

            // Compared as int because the patch stores only the low 32 bits of the CRC.
            if(CRC != (int)this.crc.getValue())
            	throw new IOException("patch crc check failed on copy");
            
            out.write(patchbuf, 0, BufRead);
            
            break;

        case 1: // extract
            
        	int BufCRC = dinpf.readInt();
            // write in Extract (there is a check there)
            TempRead = dinpf.readInt();
            // Reset before ExtractBuf so the CRC covers only this block's output.
            crc.reset();
            ExtractBuf();
            if(BufCRC != (int)crc.getValue())
            	throw new IOException("patch crc check failed on extract");
            
            break;

        default:
          throw new IOException("invalid patch flag");
      }
      // it will count read bytes from old file
      barptr += len;
      progress.update(barptr);
    }
  }
  
  // will release all memory (paranoied)
  protected void finalize() throws Throwable
  {
	oldbuf = null;
	patchbuf = null;
	OutSpBuf = null;
    crc = null;

    super.finalize();
  }

}
