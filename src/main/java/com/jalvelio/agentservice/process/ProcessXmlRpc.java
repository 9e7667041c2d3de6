/*
 * Serves the process IO priority state and JVM system properties as remote calls under the
 * "process" handler. The three priority queries go straight to the injected IoPriority, so with
 * the no-support implementation the normal and background queries throw.
 */
package com.jalvelio.agentservice.process;

import com.jalvelio.agentframework.xmlrpc.RpcImplemented;

@RpcImplemented(handler = "process")
public class ProcessXmlRpc {

    private final IoPriority ioPriority;

    public ProcessXmlRpc(IoPriority ioPriority) {
        this.ioPriority = ioPriority;
    }

    public boolean isIoPrioritySupported() {
        return ioPriority.isSupported();
    }

    public boolean isIoPriorityNormal() {
        return ioPriority.isNormal();
    }

    public boolean isIoPriorityBackground() {
        return ioPriority.isBackground();
    }

    /**
     * Returns null for an unset key, as System.getProperty does.
     */
    public String getSystemProperty(String key) {
        return System.getProperty(key);
    }
}
