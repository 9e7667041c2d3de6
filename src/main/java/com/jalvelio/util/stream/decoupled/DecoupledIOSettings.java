package com.jalvelio.util.stream.decoupled;

/** When and how streams are decoupled (read or written on their own thread). */
public interface DecoupledIOSettings
{
    int BLOCK_SIZE = 64 * 1024;

    boolean isEnabled();

    /** @return the number of blocks buffered between the two threads */
    int getBufferBlocks();

    /** @return the stream size from which decoupling is worth it */
    long getMinimumSize();
}
