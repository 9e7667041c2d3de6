package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.locale.MessageBundle;

/** The place holder shown under a restore tree node while its children load. */
public class LoadingNodeInfo extends RestoreNodeInfo
{
    public LoadingNodeInfo(MessageBundle messages)
    {
        super(messages.getString("RESTORE_Loading"));
    }
}
