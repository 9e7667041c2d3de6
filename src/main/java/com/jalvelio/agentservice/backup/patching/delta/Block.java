package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.util.exceptions.ArgumentNullException;

/**
 * Represents a block of bytes in byte array. The block length (size) can be smaller
 * then the length of the byte array given in the constructor.
 *
 */
public class Block {
    private byte[] data;
    private int size;

    /**
     * Creates a block backed with given byte array. Only the first size bytes of the
     * array make up the block's data.
     *
     * @param data Byte array backing the block's data.
     * @param size The number of bytes of the array that belong to the block.
     */
    Block(byte[] data, int size) {
        if (data == null)
            throw new ArgumentNullException("data");

        if (size < 0)
            throw new IllegalArgumentException("size '"+size+"' must be a non-negative value");

        // size may equal data.length. A block read at the end of a stream can be shorter than its
        // array.
        if (size > data.length)
            throw new IllegalArgumentException(
                    "size '"+size+"' must be less or equal to data length '"+data.length+"'");

        // The array is stored as given, not copied, so later writes to it show through getData.
        this.data = data;
        this.size = size;
    }

    /**
     * Returns the byte array backing the block.
     *
     * @return Byte array backing the block.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * The number of bytes read into block.
     *
     * @return The block's size in bytes.
     */
    public int getSize() {
        // Callers must use this, not getData().length, because only the first size bytes are
        // valid.
        return this.size;
    }
}
