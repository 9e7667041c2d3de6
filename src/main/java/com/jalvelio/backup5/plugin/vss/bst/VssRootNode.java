/*
 * Builds and keeps the selection tree of volume shadow copy writers and their components.
 * scanChildren asks the VSS backup components for writer status and metadata, creates a WriterNode
 * for each status entry and attaches component nodes to the matching writer. It carries selection
 * flags over from the previous scan by matching writer ids and component name and logical path.
 * The writer list is shared by scanning, XML export and XML import; applyXmlSelection scans first,
 * then matches saved writers by name. After either step the plug-in rebuilds the grouped child
 * nodes, and a fresh scan passes only those group nodes on.
 */
package com.jalvelio.backup5.plugin.vss.bst;

import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.backup5.plugin.vss.BackupOptions;
import com.jalvelio.backup5.plugin.vss.SupportedVssBackupTypes;
import com.jalvelio.backup5.plugin.vss.VssPlugin;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;
import com.jalvelio.vss.VSSFactory;
import com.jalvelio.vss.VssBackupComponents;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;
import com.jalvelio.vss.WriterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * BST representation of the VSS plug-in.
 */
public class VssRootNode extends PluginRootNode implements VssNodeI {
	/**
	 * Holds the writers found by the last scan plus offline writers added while applying an XML
	 * selection; it is cleared and refilled on every full scan, and getWriterList returns this
	 * same list.
	 */
	private final List<WriterNode> writers = new ArrayList<WriterNode>(20);
	/**
	 * Components passed in through setComps are used as they are and left alive; when none is set
	 * or it has been destroyed, scanChildren creates one and destroys it again in its finally
	 * block.
	 */
	private VssBackupComponents vssBackupComponents;
	/**
	 * Set only after a scan without exceptions; while it is true and children exist, scanChildren
	 * replays the existing children instead of querying VSS again, and reset clears it.
	 */
	private boolean scanned = false;
	private final Logger logger = Logger.getLogger("VSS-PLUGIN");
	/**
	 * Invoked on each getNodeData call, so the reported copy type follows the current options
	 * rather than those at construction.
	 */
	private final Function<BackupOptions> backupOptionsGetter;
	
	/**
	 * Create a new instance with the given parent, plug-in, name and backup options source.
	 * 
	 * @param parent the parent for this node
	 * @param vssPlugin the owning plug-in
	 * @param rootText the name of this node
	 * @param backupOptionsGetter supplies the current backup options
	 */
	public VssRootNode(SelectionNode parent, VssPlugin vssPlugin, String rootText, Function<BackupOptions> backupOptionsGetter) {
		super(parent, rootText, vssPlugin);
		
		if (backupOptionsGetter == null) {
			throw new ArgumentNullException("backupOptionsGetter");
		}
		this.backupOptionsGetter = backupOptionsGetter;
	}

	/**
	 * Override, always return "writers".
	 */
	@Override
	public String getElementName() {
		return ("writers");
	}

	/**
	 * Does nothing in this class - the VSS model is built into the BST itself.
	 */
	public void setVssModel(VssRootNode model) {
	}

	/**
	 * Clear the scanned flag.
	 */
	public void reset() {
		this.scanned = false;
	}

	/**
	 * Set the VSS backup component instance to re-use for tree scanning.
	 * 
	 * @param comps
	 */
	public void setComps(VssBackupComponents comps) {
		vssBackupComponents = comps;

	}

	/**
	 * Find a writer node with the given ID.
	 * 
	 * @param writerMeta the writer meta data to find the node for
	 * @return null if no writer node with the given ID was found
	 * @throws VssException
	 */
	private WriterNode findWriterInfoById(WriterMetaData writerMeta) throws VssException {
		return findWriterInfoById(writers, writerMeta);
	}

	/**
	 * Compares the raw id bytes with each writer's status first, then the GUID string form with
	 * the writer's getId, and returns the first match in list order; an empty list or null
	 * metadata gives null.
	 */
	private static WriterNode findWriterInfoById(List<WriterNode> writers, WriterMetaData writerMeta) throws VssException {
		if (writers == null || writers.size() == 0 || writerMeta == null)
			return (null);

		byte[] id = writerMeta.GetWriterId();
		
		for (WriterNode writer : writers) {
			if (writer.getWriterStatus() != null && Arrays.equals(id, writer.getWriterStatus().getWriterId())) {
				return writer;
			} else if (WriterMetaData.GUID2String(id).equals(writer.getId())) {
				return writer;
			}
		}

		return null;
	}
	
	/**
	 * A writer with a blank name matches only when the searched name is also blank or null, and a
	 * null name matches no named writer. Example: searching for "" returns the first unnamed
	 * writer, while searching for a real name skips unnamed writers and needs an exact,
	 * case-sensitive equals.
	 */
	private WriterNode findWriterInfoByName(String name) {
		for (WriterNode writer : writers) {
			String wname = writer.getName();
			
			if (!StringUtils.hasText(wname)) {
				if (StringUtils.hasText(name)) {
					continue;
				} else {
					return writer;
				}
			}
			if (name == null)
				continue;
			if (wname.equals(name)) {
				return writer;
			}
		}

		return null;
	}

	/**
	 * @return the writer list
	 */
	public List<WriterNode> getWriterList() {
		return (this.writers);
	}

	/**
	 * Turns one writer's flat component list into a tree. Each component gets the selection flags
	 * of the equal component (same name and logical path, found at any depth) under the old
	 * writer. Components without a logical parent become top-level children of the writer, and
	 * their descendants are attached recursively.
	 */
	private void buildWriterTree(final ArrayList<ComponentNode> compList, final WriterNode writer, final WriterNode oldWriter) {
		// The copy tracks components not yet placed; anything still in it after the loop is
		// appended directly under the writer, so no scanned component is dropped.
		final List<ComponentNode> copyList = Cast.uncheckedConvert(compList.clone());
		for (ComponentNode elem : compList) {
			ComponentNode oldComp = oldWriter != null ? oldWriter.findComponentNodeRecursively(elem) : null;
			
			if (oldComp != null) {
				elem.setSelectionFlagSet(oldComp.getSelectionFlagSets());
			} else {
				logger.debug("No old component node found for " + elem.getName());
			}
			
			ComponentNode parent = ComponentNode.getLogicalParent(elem, compList);

			if (parent == null) {
				writer.addChildren(new SelectionNode[]{elem}); //Top-level component
			} else {
				continue; //Child nodes are added recursively as we step through the parentless nodes.
			}
			
			/**
			 * Op adds the logical children of the given component recursively.
			 * Each added child is removed from the copy list.
			 */
			class AddChildrenOp {
				/**
				 * Depth-first: a child is attached and removed from the copy before its own
				 * children are processed.
				 */
				void addChildren(ComponentNode elem) {
					List<ComponentNode> children = ComponentNode.getLogicalChildren(elem, compList);
					
					for (ComponentNode subcomp : children) {
						elem.addChildren(new SelectionNode[]{subcomp});
						copyList.remove(subcomp);
						addChildren(subcomp);
					}
				}
			}
			
			new AddChildrenOp().addChildren(elem);
			copyList.remove(elem);
		}

		for (ComponentNode elem : copyList) {
			writer.addChildren(new SelectionNode[]{elem});
		}

	}

	@Override
	public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation) {
		// Replays the children from an earlier successful scan; this path passes every existing
		// child to the operation, while a fresh scan below passes only group nodes.
		List<SelectionNode> existing = getChildrenList();
		if (existing != null && this.scanned) {
			//Nodes already added
			Itq.from(existing).perform(operation);
			return;
		}

		if (VssPlugin.isDisabled()) {
			return; // no VSS on this machine: no writers to scan
		}
		logger.debug("Scanning VSS writers and components");
		boolean createdComps = false;
		// Only components created here go through InitializeForBackup and SetState and are
		// destroyed afterwards.
		if (vssBackupComponents == null || vssBackupComponents.isDestroyed()) {
			logger.debug("creating backup components");
			vssBackupComponents = VSSFactory.createVssBackupComponents();
			createdComps = true;
		}
		
		// Gathering, rebuilding the writer list and rebuilding the group nodes all run under
		// VSS_SCAN_LOCK, so two scans do not interleave.
		synchronized (VSS_SCAN_LOCK) {
			boolean error = false;
			
			try {
				if (createdComps) {
					vssBackupComponents.InitializeForBackup();
					// backup type 1: full
					vssBackupComponents.SetState(true, true, 1);
				}

				// Both gathers must come before the count and get calls below, which read the
				// results they collect.
				vssBackupComponents.GatherWriterMetadata();
				vssBackupComponents.GatherWriterStatus();
				

				// The previous writers are kept only to copy their selection flags onto the new
				// nodes, so a rescan keeps the selection of writers and components that still
				// exist.
				List<WriterNode> oldWriters = new ArrayList<WriterNode>(writers.size());
				oldWriters.addAll(writers);
				writers.clear();

				// collect writers from status list
				int statusCnt = vssBackupComponents.GetWriterStatusCnt();
				// Writer nodes come only from the status list; metadata entries are matched to
				// them by id afterwards, so a metadata entry without a status entry is logged and
				// skipped.
				for (int i = 0; i < statusCnt; i++) {

					WriterStatus status = vssBackupComponents.GetWriterStatus(i);
					WriterNode writer = new WriterNode(this, status);
					writers.add(writer);
					logger.debug("Writer Found: " + status.toString());
				}

				int metaCnt = vssBackupComponents.GetWriterMetadataCount();
				// collect components from writer data
				for (int i = 0; i < metaCnt; i++) {
					WriterMetaData metaData = vssBackupComponents.getWriterMetaData(i);
					WriterNode writer = findWriterInfoById(metaData);
					
					if (writer == null) {
						// Illegal state
						Logger.getLogger(VssRootNode.class)
								.error("Illegal state - scanned writer not found: " + metaData.GetName());
					} else {
						if (metaData != null) {
							int usageType = metaData.GetUsageType();
							// usage types 1 and 2: bootable system state and system service
							if (usageType == 1 || usageType == 2) {
								writer.setSystemState(true);
							}
						}
						
						WriterNode oldWriter = findWriterInfoById(oldWriters, metaData);
						if (oldWriter != null) {
							writer.setSelectionFlagSet(oldWriter.getSelectionFlagSets());
						} else {
							logger.debug("No old writer node found for " + metaData.GetName());
						}
						
						try {
							int compCount = metaData.GetComponentCount();
							ArrayList<ComponentNode> compList = new ArrayList<ComponentNode>(compCount);

							for (int j = 0; j < compCount; j++) {
								WMComponent comp = metaData.GetComponent(j);
								logger.debug("Component Found: " + comp.toString());
								ComponentNode compInfo = new ComponentNode(writer, comp);
								compList.add(compInfo);
							}
							buildWriterTree(compList, writer, oldWriter);
						} finally {
							// Each metadata object is destroyed after its components are read,
							// even when reading them fails.
							metaData.Destroy();
						}
					}
				}

			} catch (VssException ex) {
				Logger.getLogger(VssRootNode.class).error("VSS Exception scanning VSS root children.", ex);
				logger.error("VSS Exception scanning VSS root children", ex);
				// After an exception the partly rebuilt writer list stays as it is, and scanned
				// stays false, so the next call scans again.
				error = true;
			} catch (Exception ex) {
				logger.error("Exception scanning VSS root children", ex);
				error = true;
			} finally {
				if (!error)
					scanned = true;
				if (createdComps) {
					vssBackupComponents.Destroy();
					vssBackupComponents = null;
				}
			}
			
			
			// Group nodes are rebuilt from the writer list even after a failed scan.
			VssPlugin.getInstance().buildBstNodes(this);
		}
		
		List<SelectionNode> children = getChildrenList();
		if (children == null) {
			return;
		}
		
		for (SelectionNode child : children) {
			if (child instanceof VssGroupNode) {
				operation.perform(child);
			}
		}
	}

	@Override
	public void getXmlSelection(Document document, Element xmlNode, XmlNodeSelector selector) {
		// Writes the root's name and flags, then one child element per writer that has something
		// included; writers with nothing included are left out of the XML.
		xmlNode.setAttribute("name", this.name);
		selector.select(xmlNode, getSelectionFlagSets());

		List<WriterNode> writers = getWriterList();
		
		if (writers == null || writers.size() == 0) {
			return;
		}
		
		for (WriterNode writer : writers) {
			if (writer.hasSomeIncluded()) {
				Element xmlChild = document.createElement(writer.getElementName());
				writer.getXmlSelection(document, xmlChild, selector);

				xmlNode.appendChild(xmlChild);
			}
		}
	}

	@Override
	public void applyXmlSelection(Element xmlNode, XmlNodeSelector selector) {
		// Scanning first, with a no-op operation, fills the writer list with live writers so saved
		// entries can be matched by name.
		scanChildren(null, Invoke.getNOP());
		
		selector.updateNodeSelection(this, xmlNode);;
		List<WriterNode> writers = getWriterList();
		// getElementsByTagName searches all descendants, not only direct children, so any nested
		// element named writer is also processed.
		NodeList writerNodes = xmlNode.getElementsByTagName("writer");
		
		if (writerNodes == null || writerNodes.getLength() == 0) {
			return;
		}
		
		for (int i = 0; i < writerNodes.getLength(); i++) {
			Node node = writerNodes.item(i);
			
			if (!(node instanceof Element)) {
				continue;
			}
			
			Element childEl = (Element) node;
			String name = childEl.getAttribute("name");
			
			if (name == null) {
				name = "noname";
			}
			
			WriterNode writer = findWriterInfoByName(name);
			
			if (writer == null) {
				// A saved writer that is absent on this machine becomes an offline node in the
				// writer list, so its saved selection is kept.
				writer = OfflineWriterNode.create(this, childEl);
				writers.add(writer);
			}

			selector.updateNodeSelection(writer, childEl);
			writer.applyXmlSelection(childEl, selector);
			// The selection tree is recalculated for each writer after its components have been
			// updated.
			SelectionUtils.recalculateSelectionTree(writer);
		}
		
		VssPlugin.getInstance().buildBstNodes(this);
	}

	@Override
	public SelectionNode findChildNode(String[] path, int index, boolean build, boolean add) {
		// Resolves path[index] among this node's children and hands the rest of the path to that
		// child. Example: for path {g, w, c} at index 0 it finds g here and asks g for index 1; a
		// missing child gives null, and build and add are only passed on.
		if (path == null || index < 0 || index >= path.length)
			throw new IllegalArgumentException("path invalid or index is out of bounds");

		String instanceNode = path[index];
		SelectionNode result = findChild(instanceNode);
		
		if (result == null)
			return null;
		
		if (!(result instanceof VssNodeI)) {
			throw new IllegalStateException(
					"All children of an instance node are expected to be instances of "
							+ VssNodeI.class.getName());
		}
		
		if (path.length == index + 1) {
			return result;
		} else {
			return ((VssNodeI)result).findChildNode(path, index+1, build, add);
		}
	}

	/**
	 * Compares against the GUID string form from each writer's getId and returns the first writer
	 * with an equal id, or null.
	 */
	public WriterNode findWriterById(String id) {
		List<WriterNode> children = getWriterList();
		
		if (children == null) {
			return null;
		}
		
		for (WriterNode child : children) {
			WriterNode info = child;
			
			if (info.getId().equals(id)) {
				return info;
			}
		}
		
		return null;
	}
	
	public boolean cleanup() {
		return false;
	}

	/**
	 * Clears only the child nodes; the writer list and the scanned flag keep their values.
	 */
	public void resetLogicalNodes() {
		super.clearChildren();
	}

	@Override
	public String getNodeMetaData(MetaDataType preferredType) {
		try {
			// When the detail view resource cannot be loaded, the node data is returned instead.
			return Shortcuts.$S(getClass(), "RootDetailView.xuml");
		} catch (Exception e) {
			logger.error("Error loading node meta data: 'RootDetailView.xuml'.", e);
		}
		return super.getNodeData();
	}

	@Override
	public String getNodeData() {
		try {
			logger.debug("Getting VSS root node data");
			// Produces a single CRLF-terminated line such as copytype=full, using the backup
			// type's enum constant name in lower case; a null type also yields full, while null
			// options or a failing getter are logged and give null.
			BackupOptions backupOptions = this.backupOptionsGetter.invoke();
			
			if (backupOptions == null) {
				throw new NullPointerException("Backup Options obtained in null.");
			}
			
			SupportedVssBackupTypes backupType = backupOptions.getBackupType();
			String backupTypeStr = backupType != null ? backupType.name().toLowerCase() : "full";
			String result = "copytype=" + backupTypeStr + "\r\n";
			logger.debug("Data: " + result);
			return result; 
		} catch (Exception e) {
			logger.error("Error getting node data: " + e.getMessage(), e);
		}
		return null;
	}

}
