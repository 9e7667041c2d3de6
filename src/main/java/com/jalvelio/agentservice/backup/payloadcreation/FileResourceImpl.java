/*
 * Pairs a fixed encrypted flag with an InputStreamProvider.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.io.InputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

class FileResourceImpl implements FileResource {

    private final boolean encrypted;
    private final InputStreamProvider inputStreamProvider;

    public FileResourceImpl(boolean encrypted, InputStreamProvider inputStreamProvider) {
        this.encrypted = encrypted;
        this.inputStreamProvider = inputStreamProvider;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Nothing is cached here: every call asks the provider again, and the caller closes
        // whatever stream it gets.
        return inputStreamProvider.getInputStream();
    }

}
