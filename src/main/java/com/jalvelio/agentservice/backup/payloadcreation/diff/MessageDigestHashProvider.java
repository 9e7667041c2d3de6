/*
 * Supplies a Hash of the given type from a shared MessageDigest. Each get() finishes the digest
 * over the bytes fed so far, and MessageDigest.digest() then resets it for the next item.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.invoke.constructs.ex.Provider;

import java.security.MessageDigest;

public class MessageDigestHashProvider implements Provider<Hash> {

    private final byte type;
    private final MessageDigest digest;

    public MessageDigestHashProvider(byte type, MessageDigest messageDigest) {
        this.type = type;
        this.digest = messageDigest;
    }

    @Override
    public Hash get() {
        byte[] hashBytes = digest.digest();
        return Hash.valueOf(type, hashBytes);
    }

}
