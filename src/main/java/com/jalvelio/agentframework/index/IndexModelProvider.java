package com.jalvelio.agentframework.index;

import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;

/**
 * Gives the index model of the agent.
 */
public interface IndexModelProvider {

    /**
     * The index database that serves as the agent's index model.
     */
    IndexDatabase getIndexModel();
}
