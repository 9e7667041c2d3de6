/*
 * Sends a plugin's request through the RPC services and shows the reply in a message box. The
 * plugin definition is parsed as a URI. Its path, query and fragment are rebuilt under the "prp"
 * scheme, using the URI's host or "plugin" if that is empty. The port comes from the numeric
 * plugin ID. Failures are logged rather than shown.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.todeprecate.PluginAction;
import com.jalvelio.util.text.StringUtils;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class PluginRequestAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger(PluginRequestAction.class);
    private final PluginAction action;

    public PluginRequestAction(final PluginAction action)
    {
        super(action.getName(), action.findIcon());
        this.action = action;

        // Construction fails when the definition has no text, since the definition is parsed as
        // the request URI.
        if (!StringUtils.hasText(action.getDefinition()))
            throw new IllegalArgumentException("Plugin request action must have a definition");
    }

    public void actionPerformed(final ActionEvent event)
    {
        URI uri;
        try
        {
            uri = new URI(action.getDefinition());
        }
        catch (final URISyntaxException e)
        {
            log.error("Plugin request URI is invalid (" + action.getDefinition() + ")", e);
            // An unparsable definition is logged and ends the action; nothing is sent.
            return;
        }

        String host = uri.getHost();
        // Example: a definition such as "/status" has no host, so the host becomes "plugin".
        host = StringUtils.hasText(host) ? host.trim() : "plugin";
        try
        {
            int port = Integer.parseInt(action.getPluginID());
            port = port > 0 ? port : uri.getPort();

            if (port >= 0)
            {
                uri = new URI("prp", null, host, port, uri.getPath(), uri.getQuery(), uri.getFragment());
                final String result = Manager.getInstance().getCoreFactory().getRpcServices().executeRequest(uri.toString());
                // The reply is wrapped in HTML tags so JOptionPane renders any markup it contains.
                JOptionPane.showMessageDialog(null, "<HTML>" + result + "</HTML>");
            }
            else
            {
                log.error("Plugin ID is invalid");
            }
        }
        catch (final NumberFormatException e)
        {
            // A non-numeric plugin ID lands here. Errors from the request itself fall into the
            // general catch below.
            log.error("Plugin ID must be a numeric value", e);
        }
        catch (final Exception e)
        {
            log.error("Plugin ID must be a numeric value", e);
        }
    }
}
