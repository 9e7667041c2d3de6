/*
 * Plain holder passed between ConnectionPanel's getData and setData. It records whether the LAN is
 * used, the proxy (null when none is chosen or the port failed to parse), and the dialup settings,
 * which the panel carries through unchanged.
 */
package com.jalvelio.agentconsole.connection;

import com.jalvelio.util.net.Proxy;

public class ConnectionSettings {
    private boolean networkConnection;
    private Proxy proxy;
    private DialupSettings dialupSettings;

    public boolean isNetworkConnection() { return networkConnection; }
    public void setNetworkConnection(boolean networkConnection) { this.networkConnection = networkConnection; }

    public Proxy getProxy() { return proxy; }
    public void setProxy(Proxy proxy) { this.proxy = proxy; }

    public DialupSettings getDialupSettings() { return dialupSettings; }
    public void setDialupSettings(DialupSettings dialupSettings) { this.dialupSettings = dialupSettings; }

    @Override
    public String toString() {
        return "ConnectionSettings{" +
            "networkConnection=" + networkConnection +
            ", proxy=" + proxy +
            ", dialupSettings=" + dialupSettings +
            '}';
    }
}
