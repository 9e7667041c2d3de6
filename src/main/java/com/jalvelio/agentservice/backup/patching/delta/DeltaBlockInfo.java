package com.jalvelio.agentservice.backup.patching.delta;

/**
 * Delta block algorithm information.
 *
 */
public class DeltaBlockInfo {
    /**
     * Defines the delta block size.
     */
    public static final int BLOCK_SIZE_BYTES = 32 * 1024;

    /**
     * The digest algorithm whose 16-byte output gives CHECKSUM_SIZE_BYTES.
     */
    public static final String CHECKSUM_ALGORITHM = "MD5";

    /**
     * Defines the checksum size in footprint data.
     */
    public static final int CHECKSUM_SIZE_BYTES = 16;

    /**
     * Defines the checksum hash type.
     */
    public static final int CHECKSUM_HASH_TYPE = 1;
}
