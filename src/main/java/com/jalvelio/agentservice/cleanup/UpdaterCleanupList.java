/*
 * Holds the paths read from a cleanup list file and checks them against the signature in its
 * comment line. parse collects the non-blank lines and keeps the last line starting with '#' as
 * the signature. verify recomputes an MD5 over a fixed key and the joined paths, then compares it
 * with that line.
 */
package com.jalvelio.agentservice.cleanup;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

class UpdaterCleanupList implements Iterable<String> {
    private final String signatureComment;
    private final Iterable<String> files;

    /**
     * parse passes null here when the file has no '#' line, so such a file fails with
     * ArgumentNullException.
     */
    UpdaterCleanupList(String signatureComment, Iterable<String> files) {
        if (signatureComment == null) {
            throw new ArgumentNullException("signatureComment");
        }

        this.signatureComment = signatureComment;
        this.files = files;
    }

    @Override
    public Iterator<String> iterator() {
        return files.iterator();
    }

    public boolean verify() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        // Each path gets a CRLF, the last one too: paths "a" and "b" give "a\r\nb\r\n".
        for (String filePath : files) {
            builder.append(String.format("%s\r\n", filePath));
        }
        String text = builder.toString();

        // placeholder key
        final byte secretKey[] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The key bytes are hashed before the text, so a matching signature has to be an MD5 of
        // the key followed by the joined paths.
        digest.update(secretKey);
        digest.update(text.getBytes("UTF-8"));
        String signature = new String(Hex.encodeHex(digest.digest())).toUpperCase();

        // The first two characters of the comment line are skipped and both sides are upper-cased,
        // so "# 0af3..." is compared as "0AF3..." with the hex digest.
        return signatureComment.substring(2).toUpperCase().equals(signature);
    }

    public static UpdaterCleanupList parse(File cleanupListFile) throws IOException {
        return Files.readLines(cleanupListFile, Charset.forName("UTF-8"), new LineProcessor<UpdaterCleanupList>() {
            private final List<String> files = new ArrayList<String>();
            private String signatureComment = null;

            @Override
            public boolean processLine(String s) throws IOException
            {
                if (Strings.isNullOrEmpty(s)) {
                    return true;
                }

                // Each '#' line overwrites the one before, so only the last counts. Other lines
                // are kept exactly as written, spaces included, and in file order.
                if (s.startsWith("#")) {
                    signatureComment = s;
                    return true;
                }

                files.add(s);

                return true;
            }

            @Override
            public UpdaterCleanupList getResult() {
                return new UpdaterCleanupList(signatureComment, files);
            }
        });
    }
}
