/*
 * Implements a MessageDigest engine whose state lives in a native context handle. The constructor
 * creates the handle for the named algorithm, updates feed bytes into it, and digest writes the
 * result and then replaces the handle with a fresh one. Subclasses set only the algorithm name and
 * output length.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigestSpi;

/**
 * A message digest computed by OpenSSL through the agent's JNI library (see {@link Native}).
 */
abstract class OpensslDigest extends MessageDigestSpi implements Cloneable
{
    static
    {
        // Runs once when the class initializes, before any instance calls a native method.
        Native.CheckLibrary();
    }

    private final String algorithm;
    private final int length;
    /** The native digest context, created by {@link #init(String)} and freed by {@link #free(long)}. */
    private long context;

    OpensslDigest(String algorithm, int length)
    {
        this.algorithm = algorithm;
        this.length = length;
        this.context = init(algorithm);
    }

    private static native long init(String algorithm);

    private static native void update(long context, byte[] input, int offset, int len);

    private static native void digest(long context, byte[] output);

    private static native long copy(long context);

    private static native void free(long context);

    @Override
    protected int engineGetDigestLength()
    {
        return length;
    }

    @Override
    protected void engineUpdate(byte input)
    {
        update(context, new byte[] {input}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        update(context, input, offset, len);
    }

    @Override
    protected byte[] engineDigest()
    {
        byte[] result = new byte[length];
        digest(context, result);
        // Resetting after the digest lets the same object start a new message, as MessageDigest
        // expects.
        engineReset();
        return result;
    }

    @Override
    protected void engineReset()
    {
        free(context);
        context = init(algorithm);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        OpensslDigest result = (OpensslDigest) super.clone();
        // The clone gets its own copied context instead of sharing the handle, so updating or
        // resetting one leaves the other untouched.
        result.context = copy(context);
        return result;
    }

    @Override
    protected void finalize()
    {
        free(context);
    }
}
