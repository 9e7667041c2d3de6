/*
 * Produces a binary patch of a new stream against an old one by handing 2 MB block pairs to worker
 * tasks through ParallelProcessor. extract first writes a header of magic number, version byte and
 * new size, which is the layout BinaryPatchApplier checks first, and then runs processStream. The
 * new stream feeds input 1 and drives both the progress and the end-of-input test. Each task
 * result reaches writeOutputDataBlock, which writes its bytes and counts consecutive bad matches.
 * The processor is shut down at the end of every extract, and extract calls init again before
 * processing.
 */
package com.jalvelio.agentservice.backup.patching.bin;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.patching.UselessPatchException;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.parallelproc.ParallelProcessor;
import com.jalvelio.util.parallelproc.ProcessorTask;
import com.jalvelio.util.stream.Progress;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ParallelBinaryPatch extends ParallelProcessor<byte[], ParallelBinaryPatchOutputDataBlock> implements BinaryPatch {
	private static final Logger log4j = Logger.getLogger(ParallelBinaryPatch.class.getSimpleName());
	private static final boolean DEBUG = log4j.isDebugEnabled();

	private final MessageBundle messages;

	private final ParallelBinaryPatchSettings settings;

	private final Progress currentProgress;

	private OutputStream out;

	private int max_level = 500;
	private int min_length = 13;
	private int badBlockCnt;

	public static final int BUF_SIZE = 2 * 1024 * 1024;

	static final int MAGIC_NUMBER = 0x6EC460;
	static final int VER = 1;

	private long inStreamRead;
	private long newsize;

	public ParallelBinaryPatch(MessageBundle messages, Progress currentProgress, ParallelBinaryPatchSettings settings) {
		super();

		if (currentProgress == null) {
			throw new ArgumentNullException("currentProgress");
		}

		this.messages = messages;
		this.settings = settings;
		this.currentProgress = currentProgress;
	}

	@Override
	public void init() {
		super.init();
	}

	public long getInStreamRead() {
		return inStreamRead;
	}

	// read the input as fixed size block
	private int readBlock(InputStream in, byte[] buf) throws IOException {
		int rLen = 0;
		int len = 0;

		do {
			rLen += len;
			len = in.read(buf, rLen, BUF_SIZE - rLen);
		} while (rLen < BUF_SIZE && len > -1);

		return rLen;
	}

	public void extract(InputStream newf, InputStream oldf, OutputStream output, long newsize) throws InterruptedException, IOException {
		if (DEBUG) {
			log4j.debug("Parallel binary patch - extracting patch");
		}

		this.newsize = newsize;
		badBlockCnt = 0;
		inStreamRead = 0;

		// Above 100,000,000 bytes the task parameters become 200 and 20, and createProcessorTask
		// passes them to each new task.
		if (newsize > 100000000) {
			max_level = 200;
			min_length = 20;
		}

		currentProgress.reset(newsize);

		out = new BufferedOutputStream(output);

		DataOutputStream dataOutputStream = new DataOutputStream(out);
		dataOutputStream.writeInt(MAGIC_NUMBER);
		out.write(VER);
		dataOutputStream.writeLong(newsize);

		setInputStream1(newf);
		setInputStream2(oldf);

		super.init();

		try {
			processStream();
		} catch (InterruptedException e) {
			throw e;
		} catch (InterruptedIOException e) {
			InterruptedException exception = new InterruptedException("Parallel binary patch processing interrupted.");
			exception.initCause(e);
			throw exception;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException exception = new IOException("Parallel binary patch processing failed.");
			exception.initCause(e);
			throw exception;
		}

		// The buffered wrapper is flushed but not closed, so the caller keeps ownership of output.
		out.flush();

		release();
	}

	public ProcessorTask<byte[], ParallelBinaryPatchOutputDataBlock> createProcessorTask() {
		return new ParallelBinaryPatchTask(max_level, min_length, settings.getBadMatchThreshold());
	}

	protected int readNextInputDataBlock1(byte[] dataBlock) throws IOException {
		int len = readBlock(inputStream1, dataBlock);

		// Only bytes of the new stream are counted, which matches the progress total reset to
		// newsize.
		inStreamRead += len;

		currentProgress.update(inStreamRead);

		return len;
	}

	@Override
	protected int readNextInputDataBlock2(byte[] dataBlock) throws IOException {
		return readBlock(inputStream2, dataBlock);
	}

	@Override
	protected void writeOutputDataBlock(ParallelBinaryPatchOutputDataBlock outputData) throws IOException {
		if (outputData.isBadMatch()) {
			badBlockCnt++;

			// With a threshold of 30, the 31st bad block in a row throws before its data is
			// written. A good block in between resets the count.
			if (settings.isAbortBadPatch() && badBlockCnt > settings.getBadBlockThreshold()) {
				// too much bad matches - give up
				if (DEBUG) {
					log4j.debug("Parallel binary patch - aborting patching");
				}

				throw new UselessPatchException(messages.getString("B_5_Gave_up_Not_worth_patching"), inStreamRead, newsize, badBlockCnt);
			}
		} else {// reset bad match count (bad matches must be in adgacent to abort patching)
			badBlockCnt = 0;
		}

		out.write(outputData.getData());
	}

	protected boolean endOfInputCheck(int len1, int len2) {
		// len1 is enough so that we know that there's more data to process
		return (len1 > 0) ? true : false;
	}

	public void release() {
		super.shutdown();
	}
}
