package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.invoke.constructs.ex.Provider;

/**
 * Hash provider that stores a hash that was already computed.
 */
public class ConstantHashProvider implements Provider<Hash>
{
    private final Hash hash;

    public ConstantHashProvider(Hash hash)
    {
        this.hash = hash;
    }

    /**
     * There is no null check, and every call returns the instance given to the constructor without
     * recomputing it.
     */
    @Override
    public Hash get()
    {
        return this.hash;
    }
}
