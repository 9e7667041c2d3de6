/*
 * Prints the lockdown state of the agent. It writes the global tampered flag first, then one
 * name/value line per feature name, with the value from LockDown.isLocked for that name.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentservice.ServiceImpl;

import java.io.IOException;

@IcliDocBrief("Operations relating to lockdown functionality")
public class Lockdown
{
    public void exec(final IcliInput i, final IcliOutput o, final ServiceImpl service) throws IOException
    {
        // Each name below is both the printed label and the string key passed to
        // LockDown.isLocked, so adding a feature to this report takes one more line with a
        // matching key.
        o.writeNvpLine("tampered", LockDown.isTampered());
        o.writeNvpLine("option", LockDown.isLocked("option"));
        o.writeNvpLine("advsched", LockDown.isLocked("advsched"));
        o.writeNvpLine("cancelbackup", LockDown.isLocked("cancelbackup"));
        o.writeNvpLine("connection", LockDown.isLocked("connection"));
        o.writeNvpLine("cache", LockDown.isLocked("cache"));
        o.writeNvpLine("file", LockDown.isLocked("file"));
        o.writeNvpLine("filter", LockDown.isLocked("filter"));
        o.writeNvpLine("folder", LockDown.isLocked("folder"));
        o.writeNvpLine("password", LockDown.isLocked("password"));
        o.writeNvpLine("scheduler", LockDown.isLocked("scheduler"));
        o.writeNvpLine("security", LockDown.isLocked("security"));
        o.writeNvpLine("setup", LockDown.isLocked("setup"));
    }
}
