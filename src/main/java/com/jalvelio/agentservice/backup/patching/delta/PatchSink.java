/*
 * Receives a patch, between begin and end, as inserted blocks and index-tagged copied blocks.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import java.io.IOException;

public interface PatchSink {
	void begin() throws IOException;
	void insert(Block block) throws IOException;
	void copy(int index, Block block) throws IOException;
	void end() throws IOException;
}
