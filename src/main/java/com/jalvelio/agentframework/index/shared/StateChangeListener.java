package com.jalvelio.agentframework.index.shared;

import com.jalvelio.agentframework.index.IndexModel;

/**
 * Told when the index model changes its state.
 */
public interface StateChangeListener {

    void onStateChange(IndexModel model, State newState);
}
