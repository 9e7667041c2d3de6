/*
 * Patch sink that rebuilds the whole file: every block, inserted or copied, has its bytes written
 * in arrival order to the given stream, the copy index is ignored, and begin and end do nothing,
 * leaving the stream open.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;
import java.io.OutputStream;

class FullFilePatchSink implements PatchSink {

	private final OutputStream outputStream;

	public FullFilePatchSink(OutputStream outputStream) {
		if (null == outputStream) {
			throw new ArgumentNullException("outputStream");
		}
		this.outputStream = outputStream;
	}

	@Override
	public void begin() throws IOException {
	}

	@Override
	public void insert(Block block) throws IOException {
		outputStream.write(block.getData(), 0, block.getSize());
	}

	@Override
	public void copy(int index, Block block) throws IOException {
		outputStream.write(block.getData(), 0, block.getSize());
	}

	@Override
	public void end() throws IOException {
	}

}
