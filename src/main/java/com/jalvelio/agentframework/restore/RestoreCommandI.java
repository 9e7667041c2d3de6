package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.ErrorResponse;

/** A running restore, as plug-ins see it in the restore events. */
public interface RestoreCommandI
{
    ErrorResponse getError();

    Logger getLogger();

    ExtractOptions getOptions();
}
