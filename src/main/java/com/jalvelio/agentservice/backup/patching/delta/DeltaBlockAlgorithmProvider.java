package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.invoke.constructs.Transform;

/**
 * Provides algorithm implementations for the delta block patch-calculating algorithm's various components.
 */
public interface DeltaBlockAlgorithmProvider {
    /**
     * Gets a footprint loader responsible for loading footprints from the previous backup patch sequence.
     * The loader gets previous patch's footprints from the cache file.
     *
     * @return Footprint loader.
     */
    DeltaBlockFootprintLoader getFootprintsLoader();

    /**
     * Gets a block hash transform responsible for generating a fingerprint for a given blocks.
     * The fingerprints are later used when comparing to previous existing fingerprints to tell if a block is different.
     *
     * @return Hash transform for a block.
     */
    Transform<Block, Hash> getBlockHashTransform();

    /**
     * Gets a delta block algorithm handling differentiating between old (source) data (footprints/hashes), and new
     * data (newly backed up seed file), to create the new patch sequence and the cache file contents.
     *
     * @return Delta block algorithm.
     */
    DeltaBlock getPatchCalculator();

    /**
     * Gets a handler responsible for generating a "dummy" file containing only fingerprints (hashes) from a full patch.
     * @return Footprints calculator using the current patch's footprints.
     */
    DeltaBlockFootprintsCalculator getFootprintsCalculator();
}
