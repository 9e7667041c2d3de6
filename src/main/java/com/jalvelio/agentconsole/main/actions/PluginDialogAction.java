/*
 * Action for a plugin whose PluginAction carries an XML definition. The constructor rejects a
 * plugin whose definition has no text. When fired, it shows a wait cursor and parses the
 * definition through XumlInterpreter. If a GUI element is found, it opens a modal JDialog titled
 * with the plugin name. The default cursor is restored on every path.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentframework.plugin.todeprecate.PluginAction;
import com.jalvelio.util.gui.xuml.XumlInterpreter;
import com.jalvelio.util.text.StringUtils;
import com.sun.org.apache.xerces.internal.impl.xpath.regex.ParseException;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PluginDialogAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger(PluginDialogAction.class);
    private final JFrame parent;
    private final PluginAction action;

    public PluginDialogAction(final JFrame parent, final PluginAction action)
    {
        super(action.getName(), action.findIcon());
        
        this.parent = parent;
        this.action = action;

        // Runs after super, so the name and icon are already set. A definition without text fails
        // construction with IllegalArgumentException.
        if (!StringUtils.hasText(action.getDefinition()))
            throw new IllegalArgumentException("Plugin dialog action must have a definition");
    }

    public void actionPerformed(final ActionEvent event)
    {
        
        // The wait cursor covers loading the XML and showing the dialog. The finally block resets
        // it whether the action succeeds or fails.
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            final XumlInterpreter xuml = XumlInterpreter.getInstance();
            final Element element = xuml.loadGuiElementFromXML(action.getDefinition());
            // A missing element is turned into a ParseException so the outer catch logs it as an
            // error, like any other parse failure.
            if (element == null)
                throw new ParseException("No GUI component definition found in XML definition", 0);

            // Failures while building or showing the dialog are caught here and logged as
            // warnings, kept apart from definition errors, which the outer catch logs.
            try
            {
                // The dialog is modal, so setVisible below returns only once it is closed.
                final JDialog dlg = new JDialog(parent, action.getName(), true);
                dlg.pack();
                dlg.setLocationRelativeTo(parent);
                dlg.setVisible(true);
            }
            catch (final Exception e)
            {
                log.warn("Exception", e);
            }
        }
        catch (final Exception e)
        {
            log.error("Could not display plugin dialog", e);
        }
        finally
        {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
