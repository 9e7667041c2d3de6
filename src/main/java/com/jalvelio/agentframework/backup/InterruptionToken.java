package com.jalvelio.agentframework.backup;

/** Stops a running backup. */
public interface InterruptionToken
{
    void interrupt(String reason);
}
