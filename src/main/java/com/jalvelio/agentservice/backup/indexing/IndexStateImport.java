package com.jalvelio.agentservice.backup.indexing;

/**
 * Imports state from the index in the old format.
 * 
 *
 */
public interface IndexStateImport
{

}
