/*
 * File content that can be opened as a stream and is flagged as encrypted or not.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import java.io.IOException;
import java.io.InputStream;

public interface FileResource {

    boolean isEncrypted();
    InputStream getInputStream() throws IOException;

}
