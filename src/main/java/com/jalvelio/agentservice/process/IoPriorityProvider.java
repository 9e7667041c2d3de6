/*
 * Picks the IO priority implementation once, when constructed: the Windows one on Vista or later,
 * otherwise one that reports no support. get returns that same instance on every call.
 */
package com.jalvelio.agentservice.process;

import com.jalvelio.util.invoke.constructs.ex.Provider;
import com.jalvelio.util.os.OperatingSystem;

public class IoPriorityProvider implements Provider<IoPriority> {

    private final IoPriority ioPriority;

    public IoPriorityProvider() {
        if (OperatingSystem.isWinVistaPlus()) {
            ioPriority = new WinIoPriority();
        } else {
            ioPriority = new NoIoPriority();
        }
    }

    @Override
    public IoPriority get() {
        return ioPriority;
    }
}
