package com.jalvelio.agentframework.restore;

import java.io.IOException;
import java.io.OutputStream;

/** A plug-in interface: restores the plug-in's entries somewhere else than to files. */
public interface RestoreTargetVfs
{
    String getDisplayName(RestoreSetEntry entry);

    OutputStream getRestoreOutputStream(RestoreSetEntry entry) throws IOException;

    void makeDirectory(RestoreSetEntry entry) throws IOException;

    void setLastModified(RestoreSetEntry entry, long lastModified) throws IOException;
}
