/*
 * Wraps an output stream so that data written to it is encrypted with Blowfish in CBC mode with
 * PKCS5 padding. The key comes from account settings or is passed in. Each createOutputStream call
 * draws a random 8-byte IV and writes it unencrypted to the target first, so a reader takes the
 * first 8 bytes as the IV.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/*
 * Adds the functionality to create a stream to encrypt
 */
public class EncryptedOutputStreamCreator {

    private static final Logger log4j = Logger.getLogger(EncryptedOutputStreamCreator.class);

    /**
     * random and cipher start null and are filled in by init on the first createOutputStream call.
     */
    private SecureRandom random;
    private Cipher cipher;
    private final SecretKeySpec skeySpec;
    private final byte[] ivbuf = new byte[8];

    public EncryptedOutputStreamCreator() {
        this(BackupCoreFactory.getAccountSettings().getProperty("skey"));
    }

    public EncryptedOutputStreamCreator(String skey) {
        // String.getBytes() turns the key into bytes using the platform default charset. A null
        // key throws NullPointerException here.
        this.skeySpec = new SecretKeySpec(skey.getBytes(), "Blowfish");
    }

    private void init() throws IOException {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
            cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException nsa) {
            IOException exception = new IOException("blowfish algorithm not supported");
            exception.initCause(nsa);
            throw exception;
        } catch (Exception e) {
            IOException exception = new IOException("cipher setup failed: " + e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    /**
     * Synchronized because ivbuf, random and cipher are shared fields that are rewritten on every
     * call.
     */
    public synchronized OutputStream createOutputStream(OutputStream dout)
            throws IOException {
        if (random == null)
            init();

        random.nextBytes(ivbuf);

        try {
            // A new Cipher is made on every call, so a stream returned earlier keeps its own
            // cipher when this field is reassigned.
            cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivbuf));
        } catch (Exception e) {
            log4j.error("Could not initialise cipher", e);
            IOException exception = new IOException("cipher init failed: " + e.getMessage());
            exception.initCause(e);
            throw exception;
        }

        try {
            // For example, writing 13 bytes and closing gives 8 IV bytes plus 16 cipher bytes,
            // since padding fills the last 8-byte block.
            dout.write(ivbuf, 0, 8);
            OutputStream cout = new CipherOutputStream(dout, cipher);
            return new CounterOutputStream(cout);
        } catch (Exception e) {
            log4j.error("Could not create encrypted stream", e);
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

}
