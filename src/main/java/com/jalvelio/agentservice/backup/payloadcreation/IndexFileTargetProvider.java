/*
 * Creates the IndexFileTarget that an index is written to, possibly throwing IOException.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentservice.backup.payload.IndexFileTarget;

import java.io.IOException;

public interface IndexFileTargetProvider {

    IndexFileTarget createIndexFileTarget() throws IOException;

}
