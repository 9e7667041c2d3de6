/*
 * Maps a backup entry's file to the name used when logging it.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import java.io.File;

public interface DisplayNameResolver {

    String getLogName(File entryFile);

}
