package com.jalvelio.agentservice.backup.patching.delta;

import java.io.IOException;
import java.io.InputStream;

/**
 * Block hash loader, loads hashes from patch footprint cache files.
 *
 */
public class DeltaBlockFootprintLoader  {
    /**
     * Loads footprints from previous backup version cache file.
     * @param inFile Input stream containing footprints data to be loaded.
     * @return The loaded fingerprints.
     */
	public BlockHashes loadFootprints(InputStream inFile) throws IOException{
		// Parsing is left to FootprintFileFormat. The stream is not closed here.
		return FootprintFileFormat.getBlockHashes(inFile);


	}
}
