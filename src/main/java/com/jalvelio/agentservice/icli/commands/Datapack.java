/*
 * Implements interactive commands for datapack files, whose format is given by a four-byte magic
 * number at the start. File reads that number and names the matching DataPackFormatType.
 * ChunkedFile checks for the chunked magic, then drains a ChunkingInputStream whose transform only
 * counts chunk kinds and result sizes. Uncompress decodes a file through DataPackInputStream into
 * a .unc sibling, and compress writes a .dpz sibling through the stream chain chosen by
 * getCompressOut. The two copying commands refuse an existing target, and each creates its own
 * thread pool and shuts it down.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.datapackformat.CustomDeflateOutputStream;
import com.jalvelio.agentframework.datapackformat.DataPackFormatType;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackInputStreamDecoratorProvider;
import com.jalvelio.agentframework.datapackformat.DataPackMagicPrefixingOutputStream;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkFormatType;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingInputStream;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingInputStreamTransformProvider;
import com.jalvelio.agentframework.datapackformat.chunking.ParallelChunkingOutputStream;
import com.jalvelio.agentframework.datapackformat.lz4.Lz4CompressTransform;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;
import com.jalvelio.util.invoke.itql.SingleItemIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no state; each command builds and closes its own streams.
 */
@IcliDocBrief("To work with our custom compression formats")
public class Datapack
{
    /**
     * Reads the first four bytes as a big-endian int and prints the first format whose magic
     * equals it, in decimal and as hex bytes. A file shorter than four bytes makes readInt throw,
     * and the exception leaves the method.
     */
    @IcliDocBrief("For datapack files, tells which type it is")
    @IcliUsage("< file>")
    @IcliUsageExample("/cache/datapackfile.z")
    public void execFile(IcliInput input, final IcliOutput output) throws IOException
    {
        // A missing first argument yields null and takes the error branch below.
        String file = input.getArg(0, null);
        
        if (file != null)
        {
           File f = new File(file);
          
           try(DataInputStream in = new DataInputStream(new FileInputStream(f)))
           {
               int magic = in.readInt();
               final DataPackFormatType[] vals = DataPackFormatType.values();
                
                for (DataPackFormatType format : vals)
                {
                    if (format.getMagic() == magic)
                    {
                        output.writeLine(String.format("%s - Magic = %d/0x%s", format.name(), 
                                                                         magic, 
                                                                         HexConvert.binToHex(format.getMagicBytes())));
                        return;
                    }
                }
                
                output.writeLine("Unknown datapack format");
           }
        }
        else
        {
            output.writeErrorLine("file name expected as first argument.");
        }
    }
    
    /**
     * Reports how many chunks of each kind a chunked datapack holds and the total uncompressed
     * size they declare, without decompressing anything.
     */
    @IcliDocBrief("For chunked datapack files, tells what kind of blocks it contains")
    @IcliUsage("< file>")
    @IcliUsageExample("/cache/datapackfile.z")
    public void execChunkedFile(IcliInput input, final IcliOutput output) throws IOException
    {
        String file = input.getArg(0, null);
        
        if (file != null)
        {
           File f = new File(file);
           
           // Arrays, so the anonymous classes below can update them. stats[1] counts LZ4, stats[2]
           // ZFILE (printed as ZLIB), stats[3] uncompressed and stats[0] any other kind, while
           // totalSize[0] sums the result sizes.
           final long[] stats = {0,0,0,0};
           final long[] totalSize = {0};
           
           FileInputStream fin = new FileInputStream(f);
           // DataInputStream does not buffer, so exactly four bytes are consumed and the
           // ChunkingInputStream below starts reading fin right after the magic. A buffering
           // wrapper here could read ahead into chunk data.
           int magic = new DataInputStream(fin).readInt();
           
           // A non-chunked file throws out of the method here instead of writing an error line.
           if (DataPackFormatType.CHUNKED.getMagic() != magic)
               throw new IllegalArgumentException("Not a chunked datapack format file.");
           
           output.writeLine("Chunked magic is OK");
           
           InputStream in = new ChunkingInputStream(fin, new ChunkingInputStreamTransformProvider()
           {
               // Stands in for real decoding: each call yields a zero-filled block of the declared
               // result size, so reads advance by that many bytes while totalSize grows. Chunks of
               // 65536 and 1000 bytes add 66536.
               ChunkTransform transform = new ChunkTransform()
                   {
                       @Override
                       public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException
                       {
                           totalSize[0] += resultSize;
                           return new SingleItemIterator<>(ArrayBackedDataBlock.wrap(new byte[resultSize], 0, resultSize));
                       }
                       
                   };
                   
                   @Override
                   public ChunkTransform getTransform(int magicNumber)
                   {
                       new DataPackInputStreamDecoratorProvider();
                       
                       int index = 0;
                       
                       // UNCOMPRESSED sets index 3 and then runs into the empty default, which
                       // keeps 3; enum values without a case keep index 0.
                       switch (ChunkFormatType.valueOf(magicNumber))
                       {
                       case ZFILE:
                           index = 2;
                           break;
                       case LZ4:
                           index = 1;
                           break;
                       case UNCOMPRESSED:
                           index = 3;
                       default:
                           break;
                       }
                       
                       // Counts each transform request by kind, then hands back the one shared
                       // counting transform.
                       ++stats[index];
                       return transform;
                   }
               });
           try
           {
               byte[] buf = new byte[1024 * 64];
             
               // Drains the stream 64 KiB at a time and discards the data; the counts are complete
               // only once read returns -1.
               while (in.read(buf) > -1) {}
               
               output.writeLine("Uncompressed: " + stats[3]);
               output.writeLine("LZ4: " + stats[1]);
               output.writeLine("ZLIB: " + stats[2]);
               output.writeLine("Unknown: " + stats[0]);
               output.writeLine("Counted uncompressed Size: " + totalSize[0]);
           }
           catch (Exception e)
           {
               // A failure while draining reports the error instead of the counts.
               output.writeErrorLine(e.getMessage());
           }
           finally
           {
              in.close();
           }
            
        }
        else
        {
            output.writeErrorLine("file name expected as first argument.");
        }
    }
    
    /**
     * Decodes a datapack file through DataPackInputStream and writes the result beside it with a
     * .unc suffix, so data.dpz becomes data.dpz.unc.
     */
    public void execUncompress(IcliInput input, final IcliOutput output) throws IOException
    {
        String file = input.getArg(0, null);
        
        if (file != null)
        {
            ExecutorService exec = Executors.newFixedThreadPool(8);
            
            try
            {
                File fin = new File(file);
                File fout = new File(fin.getAbsolutePath() + ".unc");
                
                // Refuses to overwrite an existing output file.
                if (fout.exists())
                {
                    output.writeErrorLine("Target already exists");
                    return;
                }
                
                OutputStream out;
                int len;
                // The nested try-with-resources close the output file before the input, and both
                // before the blank line is written.
                try (InputStream is = new DataPackInputStream(new BufferedInputStream(new FileInputStream(fin))))
                {
                    try (OutputStream outf = new BufferedOutputStream(new FileOutputStream(fout)))
                    {
                        out = outf;
                        byte[] buf = new byte[1024 * 4];
                        
                        // Copies in 4 KiB reads until end of stream; read may return fewer bytes,
                        // so only len bytes are written.
                        while ((len = is.read(buf)) > - 1)
                        {
                            out.write(buf, 0, len);
                            buf = new byte[1024 * 4];
                        }
                        
                        out.flush();
                    }
                }
                
                output.writeLine();
            }
            catch (Exception e)
            {
                // Errors from opening, decoding or writing become one error line; a partly written
                // .unc file stays on disk.
                output.writeErrorLine(e.getMessage());
            }
            
            // Runs after the copy has finished or its error has been reported.
            exec.shutdownNow();
        }
        else
        {
            output.writeErrorLine("file name expected as first argument.");
        }     
    }
 
    /**
     * Maps a compression level to an output chain headed by that format's magic prefix. 0 gives
     * NOT_COMPRESSED and 1 gives CHUNKED with LZ4 chunks. Any other value, such as 2 or -1, gives
     * ZFILE through CustomDeflateOutputStream.
     */
    private OutputStream getCompressOut(int compressionLevel, OutputStream outputStream, ExecutorService exec)
    {
        OutputStream out;
        switch (compressionLevel)
        {
        case 0:
            out = new DataPackMagicPrefixingOutputStream(outputStream,
                    DataPackFormatType.NOT_COMPRESSED);
            return out;
        case 1:
            DataPackMagicPrefixingOutputStream dp =
                new DataPackMagicPrefixingOutputStream(outputStream, DataPackFormatType.CHUNKED);
            
            // Chunk compression is handed the caller's pool, so that pool has to outlive this
            // stream.
            out = new ParallelChunkingOutputStream(dp, exec, new Lz4CompressTransform(ChunkFormatType.LZ4.getMagic(), true), false);
            return out;
    
        default:
            final DataPackMagicPrefixingOutputStream dpz =
                    new DataPackMagicPrefixingOutputStream(outputStream, DataPackFormatType.ZFILE);
            out =  new CustomDeflateOutputStream(dpz);
        }
        
        return out;
    }
    
    /**
     * Compresses a file into a sibling with a .dpz suffix at the level given as the second
     * argument, default 1; the suffix is the same for every level.
     */
    @IcliDocBrief("For datapack files, tells which type it is")
    @IcliUsage("<input> <compression-type>")
    @IcliUsageExample("file-to-compress 2")
    public void execCompress(IcliInput input, final IcliOutput output) throws IOException
    {
        String file = input.getArg(0, null);
        // The level stays a string until the output chain is built below.
        String level = input.getArg(1, "1");
        
        if (file != null)
        {
            ExecutorService exec = Executors.newFixedThreadPool(8);
            try
            {
                File fin = new File(file);
                File fout = new File(fin.getAbsolutePath() + ".dpz");
                
                if (fout.exists())
                {
                    output.writeErrorLine("Target already exists");
                    return;
                }
                
                int len;
                
                try (InputStream is = new BufferedInputStream(new FileInputStream(fin)))
                {
                    // parseInt is evaluated before the FileOutputStream argument, so a non-numeric
                    // level fails before the target file is created and is reported by the catch
                    // below.
                    try (OutputStream out = getCompressOut(Integer.parseInt(level), new BufferedOutputStream(new FileOutputStream(fout)), exec))
                    {
                        byte[] buf = new byte[1024 * 4];
                        
                        // Reads 4 KiB at a time and writes only the bytes actually read.
                        while ((len = is.read(buf)) > - 1)
                        {
                            out.write(buf, 0, len);
                            buf = new byte[1024 * 4];
                        }
                        
                        out.flush();
                    }
                }
                
                output.writeLine();
            }
            catch (Exception e)
            {
                output.writeErrorLine(e.getMessage());
            }
            
            // Follows the try, so the pool is shut down only after the stream chain has been
            // closed.
            exec.shutdownNow();
        }
        else
        {
            output.writeErrorLine("file name expected as first argument.");
        }    
    }
}
