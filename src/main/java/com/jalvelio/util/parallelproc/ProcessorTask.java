package com.jalvelio.util.parallelproc;

/**
 * One unit of work of a {@link ParallelProcessor}: owns the input buffers that the processor fills (block1Len and
 * block2Len tell how many bytes were read) and turns them into an output block.
 */
public abstract class ProcessorTask<TIn, TOut> {

	protected int block1Len;
	protected int block2Len;

	public abstract TIn getInputDataBlock1();

	public abstract TIn getInputDataBlock2();

	public abstract TOut processData() throws Exception;
}
