/*
 * Represents one VSS writer in the selection tree, holding the status it was scanned with and a
 * flag for system state writers. Its component children are placed by the root's scan, and
 * scanChildren only replays them. Applying an XML selection matches saved component elements by
 * name and logical path against the direct children, adding offline component nodes for those not
 * found. The recursive lookup lets the root carry selection flags from an old writer to a new one,
 * and node data reports state, failure and an Exchange integrity setting as CRLF-separated
 * key=value lines.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.backup5.plugin.vss.KnownWriters;
import com.jalvelio.backup5.plugin.vss.exchange.backup.ExchangeBackupHelper;
import com.jalvelio.backup5.plugin.vss.exchange.backup.VssExBackupOptions;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.vss.VssBase;
import com.jalvelio.vss.WriterStatus;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WriterNode extends VssAbstractNode<VssRootNode> {
	/**
	 * Null for nodes made with the protected name-only constructor; getId, getNodeData and the
	 * root's id lookups read it.
	 */
	private final WriterStatus writerStatus;
	/**
	 * Set by the root's scan for usage types 1 or 2; otherwise it stays false.
	 */
	private boolean systemState = false;

	public WriterNode(VssRootNode parent, WriterStatus status) {
		super(parent, status.getName(), "writer");
		if (status == null) {
			throw new NullPointerException("Writer status is null");
		}
		this.writerStatus = status;
	}

	protected WriterNode(VssRootNode parent, String name) {
		super(parent, name, "writer");
		this.writerStatus = null;
	}

	public void setSystemState(boolean systemState) {
		this.systemState = systemState;
	}

	public boolean isSystemState() {
		return systemState;
	}

	public WriterStatus getWriterStatus() {
		return (this.writerStatus);
	}

	public String getId() {
		return (VssBase.GUID2String(writerStatus.getWriterId()));
	}

	@Override
	public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector) {
		super.getXmlSelection(document, xmlNode, selector);
		// The id attribute is written in addition to what the base class writes.
		xmlNode.setAttribute("id", getId());
	}

	@Override
	public void applyXmlSelection(final Element xmlNode, XmlNodeSelector selector) {
		super.applyXmlSelection(xmlNode, selector);
		
		// Only direct child elements tagged component are taken, unlike the descendant search for
		// writers on the root.
		IterableI<Element> xmlChildNodes = Itq
				.from(xmlNode.getChildNodes())
				.where(new Transform<Node, Boolean>() {
					@Override
					public Boolean transform(Node input) {
						return input instanceof Element && "component".equals(((Element)input).getTagName());
					}
				})
				.cast(Element.class);
		
		List<SelectionNode> children = this.getChildrenList();

		for (Element compEl : xmlChildNodes) {
			String name = compEl.getAttribute("name");
			if (name == null) {
				name = "noname";
			}
			
			// Matching is against direct children only, by component name and logical path.
			ComponentNode compInfo = findComponentByNameAndPath(
					name, compEl.getAttribute("logicalpath"), children);
			
			if (compInfo == null) {
				compInfo = findComponentByNameAndPath(name,
						compEl.getAttribute("logicalpath"), children);
				// A component not present here gets an offline node built from the XML element, so
				// its saved selection survives.
				compInfo = OfflineComponentNode.create(this, compEl);
				addChildren(new SelectionNode []{compInfo});
			}
			
			compInfo.applyXmlSelection(compEl, selector);
		}

	}

	/**
	 * A missing logical path on either side counts as the text (null), so a component without a
	 * path matches only an element whose path is null or literally (null). Children are cast to
	 * ComponentNode, so the list must hold only component nodes.
	 */
	private static ComponentNode findComponentByNameAndPath(String name, String path, List<SelectionNode> children) {
		if (children == null || children.size() == 0)
			return null;
		
		if (path == null) {
			path = "(null)";
		}
		
		for (SelectionNode node : children) {
			ComponentNode info = (ComponentNode) node;
			String lpath = info.getLogicalPath();
			
			if (lpath == null) {
				if (info.getComponentName().equals(name) && path.equals("(null)")) {
					return (info);
				}
			} else {
				if (info.getComponentName().equals(name) && lpath.equals(path)) {
					return (info);
				}
			}
		}

		return null;
	}

	/**
	 * Checks the direct children of searchParent first, then searches each child's subtree in
	 * order, depth-first, and returns the first match.
	 */
	private static ComponentNode findComponentNodeRecursively(SelectionNode searchParent, ComponentNode component) {
		if (component == null) {
			return (null);
		}
		
		List<SelectionNode> children = searchParent.getChildrenList();
		
		if (children == null || children.size() == 0)
			return null;
		
		String name = component.getComponentName();
		String path = component.getLogicalPath();
		ComponentNode result = findComponentByNameAndPath(name, path, children);
		
		if (result == null) {
			for (ComponentNode child : Itq.from(children).cast(ComponentNode.class)) {
				result = findComponentNodeRecursively(child, component);
				
				if (result != null)
					break;
			}
		}
		
		return result;
	}
	
	public ComponentNode findComponentNodeRecursively(ComponentNode component) {
		return (findComponentNodeRecursively(this, component));
	}

	@Override
	public final void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation) {
		//No scanning necessary - this is already done when creating the model.
		IterableI<SelectionNode> children = Itq.from(getChildrenList());
		children.perform(operation);
	}

	@Override
	public String getNodeMetaData(MetaDataType preferredType) {
		try {
			Class<?> c = this.getClass();
			
			// Exchange writers load their detail view resource relative to the Exchange helper
			// class instead of this class.
			if (KnownWriters.EXCHANGE_GUID.equals(this.getId())) {
				c = ExchangeBackupHelper.class;
			}
			
			return Shortcuts.$S(c, "WriterDetailView.xuml");
		} catch (Exception e) {
			Logger.getLogger(WriterNode.class).error("Error getting resource: WriterDetailView.xuml", e);
		}
		return super.getNodeData();
	}

	@Override
	public String getNodeData() {
		StringBuilder result = new StringBuilder();
		// Both the state code and the failure code are turned into text with getStateMessage and
		// encoded before being written.
		int statusCode = writerStatus.getState();
		String status = StringUtils.encode(WriterStatus.getStateMessage(statusCode));
		result.append("status=").append(status).append("\r\n");
		int failStatusCode = writerStatus.getFailure();
		String failStatus = StringUtils.encode(WriterStatus.getStateMessage(failStatusCode));
		result.append("failstatus=").append(failStatus).append("\r\n");
		
		// The integrity check setting is read again from the user settings on each call.
		VssExBackupOptions exOpts = new VssExBackupOptions();
		exOpts.populateFromUserSettings(Manager.getInstance().getCoreFactory().getUserSettings());
		result.append("bypassintegritycheck=").append(exOpts.isIgnoreIntegrityCheck()).append("\r\n");
		
		return result.toString();
	}
}
