/*
 * Creates a MessageDigest for a hash type through Checksums. Any creation failure is logged twice
 * with a localized invalid-hash-type message, once through prlogErr and once through logError, and
 * is then rethrown as a BackupException.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;

import java.security.MessageDigest;

public class MessageDigestProvider {

    private final Logger logger;
    private final MessageBundle logMessages;
    private final Checksums checksums;

    public MessageDigestProvider(Logger logger, MessageBundle logMessages, Checksums checksums) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.checksums = checksums;
    }

    public MessageDigest createDigest(byte hashType) throws BackupException {
        MessageDigest md;
        try {
            md = this.checksums.create(hashType);
        } catch (Exception e) {
            logger.prlogErr(logMessages.getString("B_C_Invalid_hash_type"));
            logger.logError(logMessages.getString("B_C_Invalid_hash_type"));

            throw new BackupException("Invalid hash type", e);
        }
        // Reset before returning so the caller starts from an empty digest state, whatever
        // Checksums handed back.
        md.reset();

        return md;
    }

}
