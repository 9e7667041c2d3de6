package com.jalvelio.util.stream;

/** Something that counts the bytes written through it. */
public interface BytesCounter
{
    long getBytesWritten();
}
