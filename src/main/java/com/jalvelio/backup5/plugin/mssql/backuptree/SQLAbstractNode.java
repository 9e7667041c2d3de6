/*
 * Common base for the nodes beneath the root. Each node is its own plugin item, keeps its name and
 * parent, and has a log maintenance strategy that falls back up the parent chain to the RootNode.
 * It writes itself to XML as name, selection flags, effective logmaint and filter elements, then
 * asks each child's item to write a nested element. applyXmlSelection reads the selection and
 * logmaint back, and subclasses supply child scanning.
 */
package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.agentframework.plugin.todeprecate.PluginEvent;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.nodes.PluginItemNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.backup5.plugin.mssql.LogMaintenanceAction;
import com.jalvelio.backup5.plugin.mssql.MSSQLPlugin;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SQLAbstractNode<P extends SelectionNode> extends PluginItemNode<P, NodeI> implements NodeI {
    private final P parent;
    private final String name;
    /**
     * NONE means no own setting, so getLogBackupStrategy defers to the parent.
     */
    private LogMaintenanceAction logBackupStrategy = LogMaintenanceAction.NONE;

    public SQLAbstractNode(final P parent, final String name) {
        super(parent, name, null, NodeFlag.PLUGIN_NODE);
        this.parent = parent;
        this.name = name;
    }

    /**
     * Returning itself lets code that unwraps PluginItemNode children find the node as its own
     * data, such as RootNode.getInstances and the child loop in getXmlSelection.
     */
    @Override
    public SQLAbstractNode<P> getPluginItem() {
        return this;
    }

    @Override
    public void setLogBackupStrategy(LogMaintenanceAction strategy) {
        this.logBackupStrategy = strategy != null ? strategy : LogMaintenanceAction.NONE;
    }

    /**
     * Resolves the effective strategy: its own value unless NONE, otherwise the parent's,
     * recursing through SQLAbstractNode parents up to the RootNode. For example, a NONE node under
     * a parent set to another action reports that action. If every level is NONE, the root's value
     * is returned, which is NONE when unset. Any other parent type gives NONE.
     */
    @Override
    public LogMaintenanceAction getLogBackupStrategy() {
        final LogMaintenanceAction lma = logBackupStrategy;

        // If our direct action is set, return it, otherwise return the parents action
        if (lma != null && lma != LogMaintenanceAction.NONE)
            return lma;

        if (parent instanceof SQLAbstractNode)
            return ((SQLAbstractNode<?>)parent).getLogBackupStrategy();
        
        if (parent instanceof RootNode)
                return ((RootNode)parent).getLogBackupStrategy();

        return LogMaintenanceAction.NONE;
    }

    @Override
    public void notifyNodeChange() {
        MSSQLPlugin.firePluginEvent(new PluginEvent(this, MSSQLPlugin.getPluginInstance(), 1));
    }

    @Override
    public void notifyStructureChange() {
        MSSQLPlugin.firePluginEvent(new PluginEvent(this, MSSQLPlugin.getPluginInstance(), 2));
    }

    @Override
    public abstract void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation);


    @Override
    public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector) {
        xmlNode.setAttribute("name", name);

        selector.select(xmlNode, getSelectionFlagSets());

        // Writes the effective strategy, so an inherited value is stored explicitly and becomes
        // this node's own once applyXmlSelection reads it back.
        xmlNode.setAttribute("logmaint", getLogBackupStrategy().name());

        final List<SelectionRule> rules = getRulesList();
        // Each rule becomes a filter element with its name and selection flags; the custom
        // attribute is set only when the rule's custom text is non-blank.
        if (rules != null && rules.size() > 0)
            for (SelectionRule rule : rules) {
                final Element f = document.createElement("filter");
                f.setAttribute("name", rule.getName());
                selector.select(f, rule.getSelectionFlags());
                final String custom = rule.getCustomRule();
                if (StringUtils.hasText(custom))
                    f.setAttribute("custom", custom);
                else
                    f.removeAttribute("custom");
                xmlNode.appendChild(f);
            }

        final List<SelectionNode> children = getChildrenList();
        if (children == null || children.size() == 0)
            return; // no children

        Element xmlChild;
        for (SelectionNode child : children) {
            if (!(child instanceof PluginItemNode)) {
                Logger.getLogger(SQLAbstractNode.class).warn("Unexpected node type in MSSQL tree: "
                        + child.getClass().getName());
                continue;
            }
            
            // Only items implementing NodeI are written; other items, including null, are logged
            // and skipped.
            final Object data = ((PluginItemNode<?,?>)child).getPluginItem();
            if (data instanceof NodeI) {
                final NodeI node = (NodeI)data;
                xmlChild = document.createElement(node.getXMLTagName());
                node.getXmlSelection(document, xmlChild, selector);
                xmlNode.appendChild(xmlChild);
            } else {
                if (data != null)
                    Logger.getLogger(SQLAbstractNode.class).warn("Unexpected node data in MSSQL tree: "
                        + data.getClass().getName());
                else
                    Logger.getLogger(SQLAbstractNode.class).warn("Unexpected node data in MSSQL tree: (null)");
            }
        }
   }

    @Override
    public void applyXmlSelection(Element xmlNode, XmlNodeSelector selector) {
        selector.updateNodeSelection(this, xmlNode);
        // Goes through the setter, so a null conversion result is stored as NONE.
        setLogBackupStrategy(Cast.cast(xmlNode.getAttribute("logmaint"), LogMaintenanceAction.class));
    }

}
