/*
 * Root of the MS SQL Server selection tree: it holds the server instance nodes as children, plus a
 * dump folder and a log maintenance strategy that descendants fall back to. Instances enter the
 * tree in three ways: manual addition with a duplicate host and port check, reading the plugin's
 * XML selection, or importing a legacy sqlservers document that replaces all children at once.
 * getXmlSelection and applyXmlSelection both work on the dumpFolder and logmaint attributes and
 * recurse into children for their own elements. Changes fire plugin events through MSSQLPlugin.
 */
package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginEvent;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.nodes.PluginItemNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.backup5.plugin.mssql.LogMaintenanceAction;
import com.jalvelio.backup5.plugin.mssql.MSSQLPlugin;
import com.jalvelio.backup5.plugin.mssql.ServerInstance;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.n3.nanoxml.XMLParseException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RootNode extends PluginRootNode implements NodeI {

	private static final Logger log = Logger.getLogger(RootNode.class);
	public static final String DEFAULT_DUMPFOLDER = "MSSQLBackup";

    public static final String NEWINSTANCE_COMMAND =    "instance.new";

	private static final long serialVersionUID = 1753520574209553098L;
	

    /** The dump-folder where the backup files are to take place. */
	private String                      dumpFolder              = DEFAULT_DUMPFOLDER;

    /** Log Maintenance strategy to be applied to all instances in the tree. */
    private LogMaintenanceAction logBackupStrategy = LogMaintenanceAction.NONE;

	public RootNode(final SelectionNode parent, final MSSQLPlugin plugin) {
		super(parent, "MS SQL Server", plugin);
	}

	/**
	 * Collects the InstanceNode items held by the child nodes, unwrapping each PluginItemNode
	 * through getPluginItem. Children of another type, or whose item is not an InstanceNode, are
	 * logged as warnings and skipped. A null or empty child list yields an empty array, never
	 * null.
	 */
	private InstanceNode[] getInstances() {
		List<SelectionNode> children = getChildrenList();
		if (children == null || children.size() == 0)
			return new InstanceNode [0];

		final List<InstanceNode> result = new ArrayList<InstanceNode>(children.size());

		if (children != null)
			for (SelectionNode child : children) {
				if (!(child instanceof PluginItemNode)) {
					Logger.getLogger(RootNode.class).warn("Unexpected child node type: " + 
						child.getClass().getName());
					continue;
				}
				final Object data = ((PluginItemNode<?,?>)child).getPluginItem();
				if (!(data instanceof InstanceNode)) {
					Logger.getLogger(RootNode.class).warn("Unexpected child node data type: " + 
						child.getClass().getName() + " (expected " + InstanceNode.class.getName() + ")");
					continue;
				}
				result.add((InstanceNode)data);
			}

		return result.toArray(new InstanceNode[result.size()]);
	}

	/**
	 * Ignores the filter and applies the operation to every direct child; with no child list
	 * nothing runs.
	 */
	@Override
	public void scanChildren(final NodeChildFilter filter, final Operation<SelectionNode> operation) {
		List<SelectionNode> result = getChildrenList();
		if (result != null)
			Itq.from(result).perform(operation);
	}

	/**
	 * Adds an instance on localhost, picking a free port. It uses 1433 unless an existing
	 * localhost instance already has it; in that case it uses one above the highest localhost port
	 * found. For example, localhost ports {1433, 1450} give 1451, while ports {1500} alone leave
	 * 1433. Hosts compare case-insensitively, and a null host counts as localhost.
	 */
	public String addNewServerInstance() {
		String server = "localhost";
		int port = 1433;

		final Set<Integer> ports = new HashSet<Integer>();
		for (InstanceNode instance : getInstances()) {
			String host = instance.getServerInstance().server;
			if (host == null)
					host = "localhost";
			if (host.equalsIgnoreCase(server))
				ports.add(instance.getServerInstance().port);
		}
		if (ports.contains(port)) {

			// The set is not empty here because it holds 1433, so the last sorted element is the
			// highest port in use.
			Integer[] tmp = ports.toArray(new Integer[ports.size()]);
			Arrays.sort(tmp);
			port = tmp[tmp.length - 1] + 1;
		}
		return addNewServerInstance(server, port);
	}

	/**
	 * Defaults a blank server to localhost and a non-positive port to 1433, then adds one
	 * InstanceNode. An existing instance with the same port and a case-insensitively equal host
	 * makes it throw a RuntimeException whose message is looked up under Duplicate_entry, before
	 * anything is added. Returns the pair as text, e.g. "localhost:1433".
	 */
	public String addNewServerInstance(String server, int port) {
		if (!StringUtils.hasText(server)) server = "localhost";
		if (port <= 0)  port = 1433;
		for (InstanceNode instance : getInstances()) {
			String host = instance.getServerInstance().server;

            int p = instance.getServerInstance().port;
			if (port == p) {
				if (host.equalsIgnoreCase(server))
					throw new RuntimeException(com.jalvelio.agentframework.util.Shortcuts.$S("Duplicate_entry"));
			}
		}
		addChildren(new SelectionNode[] {
			new InstanceNode(this, server, port)
		});
		// Sends event code 2, the same code notifyStructureChange uses.
		MSSQLPlugin.firePluginEvent(new PluginEvent(this, MSSQLPlugin.getPluginInstance(), 2));
		return server + ":" + port;
	}

    /**
     * Reads the root's own settings from the element, then turns every child element into a new
     * InstanceNode, which applies its part of the XML first. If an equal node is already among the
     * existing children, that node is removed so the new one replaces it rather than sitting
     * beside it.
     */
    @Override
    public void applyXmlSelection(Element xmlNode, XmlNodeSelector selector) {
        selector.updateNodeSelection(this, xmlNode);

        // Set the log maintenance action
        logBackupStrategy = Cast.cast(xmlNode.getAttribute("logmaint"), LogMaintenanceAction.class);

        // Dumpfolder
        final String tmp = xmlNode.getAttribute("dumpFolder");
        // An absent or blank attribute resets the folder to the default instead of keeping the
        // previous one.
        dumpFolder = StringUtils.hasText(tmp) ? tmp : DEFAULT_DUMPFOLDER;

        NodeList children = xmlNode.getChildNodes();
        if (children == null || children.getLength() == 0)
            return;

        List<SelectionNode> existing = getChildrenList();
        if (existing == null)
            existing = new ArrayList<SelectionNode>(0);

        InstanceNode instance;
        Element element;
        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            if (node instanceof Element) {
                element = (Element)node;
                instance = new InstanceNode(this, element);
                instance.applyXmlSelection(element, selector);
                // remove the existing node instead of having possible duplicate entries
                if (existing != null && existing.contains(instance))
                    removeChild(instance);

                addChildren(new SelectionNode[] { instance } );
            }
        }
    }

	/**
	 * Falls back only on null; an empty string stored by propertyChange is returned as is.
	 */
	public String getDumpFolder() {
		return dumpFolder != null ? dumpFolder : DEFAULT_DUMPFOLDER;
	}

	public void setDumpFolder(String dumpFolder) {
		this.dumpFolder = StringUtils.hasText(dumpFolder) ? dumpFolder : DEFAULT_DUMPFOLDER;
	}

	/**
	 * Stores the event's new value directly, without setDumpFolder's blank-text fallback. A
	 * non-String value makes the cast throw ClassCastException.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		dumpFolder = (String)evt.getNewValue();
	}	

    @Override
    public String getXMLTagName() {
        return "plugin";
    }

    /**
     * Writes dumpFolder, the effective logmaint and the running plugin's version as major.minor.
     * It then adds one filter element per node rule, carrying only the rule name. Last comes one
     * element per NodeI child, named by that child's tag and filled by the child; other children
     * are logged and skipped.
     */
    @Override
    public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector) {
        xmlNode.setAttribute("dumpFolder", dumpFolder);
        xmlNode.setAttribute("logmaint", getLogBackupStrategy().name());
        Plugin pluginInst = MSSQLPlugin.getPluginInstance();
        xmlNode.setAttribute("version", pluginInst.getVersion() + "." + pluginInst.getMinorVersion());

        final List<SelectionRule> rules = getNodeRules();
        if (rules != null)
            for (SelectionRule rule : rules) {
                final Element filElement = document.createElement("filter");
                filElement.setAttribute("name", rule.getName());
                xmlNode.appendChild(filElement);
        }

        final SelectionNode[] children = getChildren();
        if (children == null || children.length == 0)
            return;

        Element xmlChild;
        for (SelectionNode child : children) {
            if (!(child instanceof NodeI)) {
                Logger.getLogger(RootNode.class).warn("A child with an unexpected type was found in " 
                    + RootNode.class.getName() + " (" + child.getClass().getName() + ")");
                continue;
            } 
             
            final NodeI cnode = (NodeI)child;
            xmlChild = document.createElement(cnode.getXMLTagName());
            cnode.getXmlSelection(document, xmlChild, selector);
            xmlNode.appendChild(xmlChild);
        }
    }

    @Override
    public LogMaintenanceAction getLogBackupStrategy() {
        return logBackupStrategy != null ? logBackupStrategy : LogMaintenanceAction.NONE;
    }

    @Override
    public void setLogBackupStrategy(LogMaintenanceAction strategy) {
        this.logBackupStrategy = strategy != null ? strategy : LogMaintenanceAction.NONE;
    }

    /**
     * Sends event code 1. Code 2 is used by notifyStructureChange, addNewServerInstance and the
     * legacy import.
     */
    @Override
    public void notifyNodeChange() {
        MSSQLPlugin.firePluginEvent(new PluginEvent(this, MSSQLPlugin.getPluginInstance(), 1));
    }

    @Override
    public void notifyStructureChange() {
        MSSQLPlugin.firePluginEvent(new PluginEvent(this, MSSQLPlugin.getPluginInstance(), 2));
    }

    /**
     * Resolves path[index] as the name of a direct child. If more elements remain, it hands the
     * rest to that InstanceNode with index + 1; for a two-element path from index 0, the instance
     * is found here and the instance resolves the second element. Returns null for an absent child
     * and throws for a bad index or a non-InstanceNode child. build and add are only passed down.
     */
    @Override
    public SelectionNode findChildNode(String[] path, int index, boolean build, boolean add) {
        if (path == null || index < 0 || index >= path.length)
            throw new IllegalArgumentException("path invalid or index is out of bounds");

        final String DBInstance = path[index];
        final SelectionNode result = findChild(DBInstance);
        if (result == null)
            return null;

        if (!(result instanceof InstanceNode))
            throw new IllegalStateException("All children of an instance node are expected "
                    + "to be instances of " + InstanceNode.class.getName());

        if (path.length == index + 1)
            return result;

        return ((InstanceNode)result).findChildNode(path, index + 1, build, add);
    }

    /**
     * Imports instances from a legacy document whose root must be named sqlservers in any case.
     * Every server element must have a non-empty ip and a positive port, or an XMLParseException
     * is thrown; the search reaches server elements at any depth. user and password default to
     * empty. Database elements found under its databases elements become DBNodes with their
     * selection applied.
     */
    public List<String> loadInstancesFromLegacyXML(Element xmlRoot) throws XMLParseException {
        final List<String>  result  = new ArrayList<String>(10);
        if (!xmlRoot.getNodeName().equalsIgnoreCase("sqlservers"))
            throw new XMLParseException("Invalid file format.");

        NodeList children = xmlRoot.getElementsByTagName("server");
        if (children == null || children.getLength() == 0)
            return result;

        final XmlNodeSelector selector = XmlNodeSelector.getInstance();

        final List<PluginItemNode<RootNode, NodeI>> servers = new ArrayList<PluginItemNode<RootNode, NodeI>>(10);
        for (int i = 0; i < children.getLength(); ++i) {
            final Node node = children.item(i);
            if (!(node instanceof Element))
                continue;

            final Element childEl = (Element)node;
            final ServerInstance inst = new ServerInstance();

            inst.server       = childEl.getAttribute("ip");
            if (!StringUtils.hasText(inst.server))
                throw new XMLParseException("invalid server ip");

            // Cast.toInt converts the port text; zero or below is rejected.
            inst.port         = Cast.toInt(childEl.getAttribute("port"));
            if (inst.port <= 0)
                throw new XMLParseException("invalid port");

            inst.username     = childEl.getAttribute("user");
            if (inst.username == null)
                inst.username = "";

            // A null result from converting the stored password attribute becomes an empty
            // password.
            inst.password     = StringUtils.deObfuscateStr(childEl.getAttribute("password"));
            if (inst.password == null)
                inst.password = "";

            final InstanceNode instNode = new InstanceNode(this, inst);
            servers.add(instNode);

            NodeList databaseList = childEl.getElementsByTagName("databases");

            for (int j = 0; j < databaseList.getLength(); j++) {
                Node dbsnode = databaseList.item(j);
                if (!(dbsnode instanceof Element))
                    continue;
                NodeList databases = ((Element)dbsnode).getElementsByTagName("database");
                for (int n = 0; n < databases.getLength(); n++) {
                    Node dbnode = databases.item(n);
                    if (!(dbnode instanceof Element))
                        continue;

                    final Element dbEl = (Element)dbnode;
                    final DBNode newDBNode = new DBNode(instNode, dbEl.getAttribute("name"));
                    selector.updateNodeSelection(newDBNode, dbEl);

                    instNode.addChildren(new SelectionNode[] { newDBNode } );
                }

                // Read once per databases element, so a server with two of them adds its folder
                // twice, and one with none adds nothing.
                final String folder = childEl.getAttribute("dumpfolder");
                if (StringUtils.hasText(folder))
                    result.add(folder);
            }
        }

        if (servers.size() == 0)
            throw new XMLParseException("No servers instances found.");
        
        // Reached only after every server parsed, so any XMLParseException is thrown before
        // existing children are cleared.
        clearChildren();
        addChildren(servers.toArray(new SelectionNode[servers.size()]));

        // The first collected folder becomes the root's dump folder; with none, the previous
        // folder stays.
        if (result.size() > 0)
            dumpFolder = result.get(0);

        MSSQLPlugin.firePluginEvent(new PluginEvent(this, MSSQLPlugin.getPluginInstance(), 2));

        return result;
    }

    /**
     * Reads only the dump folder from a legacy sqlservers document. The first non-blank dumpfolder
     * among servers that contain at least one databases element wins. With no server elements,
     * nothing changes. If servers exist but none yields a folder, it throws "Invalid dumpfolder".
     */
    public void loadDumpFolderFromLegacyXML(Element xmlRoot) throws XMLParseException {
        if (!xmlRoot.getNodeName().equalsIgnoreCase("sqlservers"))
            throw new XMLParseException("Invalid file format.");

        NodeList children = xmlRoot.getElementsByTagName("server");
        if (children == null || children.getLength() == 0)
            return;

        int serverCount = 0;
        String previouslyIncludedFolder = null;

        for (int i = 0; i < children.getLength(); ++i) {
            final Node node = children.item(i);
            if (!(node instanceof Element))
                continue;

            serverCount++;
            final Element childEl = (Element)node;
            NodeList databaseList = childEl.getElementsByTagName("databases");

            for (int j = 0; j < databaseList.getLength(); j++) {
                Node dbsnode = children.item(i);
                if (!(dbsnode instanceof Element))
                    continue;
                if (StringUtils.hasText(previouslyIncludedFolder))
                    continue;

                previouslyIncludedFolder = childEl.getAttribute("dumpfolder");
            }
        }

        if (serverCount == 0)
            throw new XMLParseException("No servers instances found.");

        if (StringUtils.hasText(previouslyIncludedFolder))
            dumpFolder = previouslyIncludedFolder;
        else
            throw new XMLParseException("Invalid dumpfolder");
    }

    /**
     * Returns the glade detail-view resource for GLADE and the xuml one for every other type. Any
     * exception is logged and the inherited getNodeData result is returned instead. That includes
     * the NullPointerException from switching on a null type.
     */
    public String getNodeMetaData(MetaDataType preferredType) {
        try {
            switch (preferredType) {
                case GLADE:
					return com.jalvelio.agentframework.util.Shortcuts.$S(getClass(), "RootDetailView.glade");
                default:break;
            }
			return com.jalvelio.agentframework.util.Shortcuts.$S(getClass(), "RootDetailView.xuml");
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            return super.getNodeData();
        }
    }

    /**
     * Builds CRLF-separated key=value lines for version, description, dump.folder and
     * log.maintenance, e.g. dump.folder=MSSQLBackup and log.maintenance=NONE for a fresh root.
     */
    @Override
    public String getNodeData() {
        final StringBuilder result = new StringBuilder();
        result.append("version=");
        result.append(getPlugin().getMetaInfo().getVersionString());
        result.append("\r\n");
        result.append("description=");
        result.append(MSSQLPlugin.mssqlVersion.toString());
        result.append("\r\n");
        result.append("dump.folder=");
        result.append(getDumpFolder());
        result.append("\r\n");
        result.append("log.maintenance=");
        result.append(getLogBackupStrategy().name());
        result.append("\r\n");
        return result.toString();
    }
}
