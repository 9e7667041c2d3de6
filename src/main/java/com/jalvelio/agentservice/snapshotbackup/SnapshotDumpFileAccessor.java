/*
 * Maps a snapshot entry to its file path in a dump tree, and opens dump files by decrypting them
 * with the stored key and unpacking the data-pack format.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.text.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class SnapshotDumpFileAccessor {

    private final String encryptionKey;

    public SnapshotDumpFileAccessor(final String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * The path is built from the hash. The first two hash bytes become two hex-named directory
     * levels. The file name is the remaining bytes followed by the 8-byte asset size,
     * Base64-encoded with '/' turned into '-' and trailing '=' removed. For example, a 16-byte
     * hash gives 14 + 8 = 22 bytes to encode.
     */
    public File getDumpFileLocation(final File snapshotDumpLocation, final SnapshotEntry entry) {

        int hashType = entry.getHashType();
        // Hash type 0 is inferred from the hash length: 16 bytes gives type 1 and any other length
        // gives type 2. A null hash leaves the type at 0.
        if (hashType == 0) {
            byte[] b = entry.getDataHash();
            if (b != null) {
                if (b.length == 16)
                    hashType = 1;
                else
                    hashType = 2;
            }
        }

        byte[] hash;
        // When bit 2 is set, the stored hash is digested again with SHA-256, so the path comes
        // from 32 bytes. Otherwise the stored hash is used as is.
        if ((hashType & 2) != 0) {
            //SHA-256
            try {
                MessageDigest hashCalc = MessageDigest.getInstance("SHA-256");
                hash = hashCalc.digest(entry.getDataHash());
            } catch (Exception e) {
                throw new RuntimeException("Unable to create SHA hash calculator");
            }
        } else
            hash = entry.getDataHash();


        File result = new File(snapshotDumpLocation, HexConvert.binToHex(new byte[] {hash[0]}).toLowerCase());
        result = new File(result, HexConvert.binToHex(new byte[] {hash[1]}).toLowerCase());

        byte[] b = new byte[hash.length - 2 + Long.SIZE / Byte.SIZE];
        System.arraycopy(hash, 2, b, 0, hash.length - 2);
        long uncompressedSize = entry.getAssetSize();
        ByteBuffer bBuffer = ByteBuffer.wrap(b);
        // ByteBuffer writes big-endian by default. The index places the size right after the
        // copied hash bytes.
        bBuffer.putLong(hash.length - 2, uncompressedSize);

        result = new File(result, StringUtils.trimTrailing(Base64.encode(b).replace('/', '-'), '='));
        return result;
    }

    public InputStream getDumpFileInputStream(final File dumpFile) throws IOException {
        // The streams are layered as decryption, then data-pack unpacking, then buffering.
        InputStream inputStream = Ciphers.getCipherInputStream(dumpFile, encryptionKey);
        inputStream = new DataPackInputStream(inputStream);
        return new BufferedInputStream(inputStream);
    }
}
