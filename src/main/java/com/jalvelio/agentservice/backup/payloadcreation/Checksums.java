/*
 * Holds one reusable digest per index hash type and creates fresh ones on request. The constructor
 * walks IndexRowEntryHashType.HASH_ALGORITHMS, building a digest for each entry (a NullDigest
 * where the name is null) plus a factory for new ones. Slots 1 and 2 are kept as the shared name
 * and content digests, matching FILE_NAME_HASH_TYPE and FILE_CONTENT_HASH_TYPE. The content digest
 * is stateful, so callers reset it, read through contentDigestWrap, then call
 * contentDigestCalcBytes.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.index.shared.IndexRowEntryHashType;
import com.jalvelio.util.invoke.constructs.Function;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Checksums {

    public static final byte EMPTY_HASH_TYPE = 0;
    public static final byte FILE_NAME_HASH_TYPE = 1;
    public static final byte FILE_CONTENT_HASH_TYPE = 2;

    private final MessageDigest contentDigest;
    private final MessageDigest nameDigest;

    private final List<Function<MessageDigest>> hashDigestsFactories;

    public Checksums() throws NoSuchAlgorithmException {
        // An unavailable algorithm name makes the constructor throw NoSuchAlgorithmException here.
        // The same failure inside a factory later is rethrown as RuntimeException.
        final MessageDigest[] hashDigests = new MessageDigest[IndexRowEntryHashType.HASH_ALGORITHMS.length];
        hashDigestsFactories = new ArrayList<Function<MessageDigest>>(IndexRowEntryHashType.HASH_ALGORITHMS.length);
        for (int i = 0; i < hashDigests.length; i++) {
            final String name = IndexRowEntryHashType.HASH_ALGORITHMS[i];
            hashDigests[i] = name != null ? MessageDigest.getInstance(name) : ((MessageDigest) new NullDigest());
            hashDigestsFactories.add(new Function<MessageDigest>() {
                @Override
                public MessageDigest invoke() {
                    try {
                        return name != null ? MessageDigest.getInstance(name) : ((MessageDigest) new NullDigest());
                    } catch(Exception e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            });
        }
        contentDigest = hashDigests[2];
        nameDigest = hashDigests[1];
    }

    public MessageDigest create(byte hashType) {
        // hashType is used directly as a list index, so a value outside the array's range throws
        // IndexOutOfBoundsException. Each call returns a new digest that is separate from the
        // shared ones.
        return hashDigestsFactories.get(hashType).invoke();
    }

    public void resetContentDigest() {
        contentDigest.reset();
    }

    public InputStream contentDigestWrap(final InputStream in) {
        return new DigestInputStream(in, contentDigest);
    }

    public byte[] contentDigestCalcBytes() {
        return contentDigest.digest();
    }

    public byte[] calcNameHashBytes(String absoluteFilename) {
        byte[] nameBytes;
        try {
            nameBytes = absoluteFilename.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Bad file name encoding: UTF-8", e);
        }

        // Resetting first discards anything left over from an earlier use, and digest() resets the
        // digest again after computing.
        nameDigest.reset();
        nameDigest.update(nameBytes);
        return nameDigest.digest();
    }

}
