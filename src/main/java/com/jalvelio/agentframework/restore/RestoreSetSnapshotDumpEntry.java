package com.jalvelio.agentframework.restore;

/** A local snapshot (disaster recovery) dump that files of a restore set are taken from. */
public interface RestoreSetSnapshotDumpEntry
{
}
