package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.locale.MessageBundle;

/** The root of the console's restore tree: the backups. */
public class BackupsNodeInfo extends RestoreNodeInfo
{
    public BackupsNodeInfo(MessageBundle messages)
    {
        super(messages.getString("RESTORE_Backups"));
    }
}
