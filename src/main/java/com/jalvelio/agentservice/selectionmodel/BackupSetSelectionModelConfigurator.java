/*
 * Applies the selection rules stored in one backup set XML file to a selection model. The loader
 * hands over the root element, and each "volume" child becomes a root path. From there folders are
 * walked recursively and files get item rules, while named filters are looked up in the registry
 * and applied at their node's path. Select attributes are matched without regard to case and an
 * absent one means no rule; any other value throws, as do missing names.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentservice.filtermodel.ItemNameFilterRegister;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SelectionModelEditor;
import com.jalvelio.selection.UserSelectionEditor;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nullable;

import org.dom4j.Element;

public class BackupSetSelectionModelConfigurator implements SelectionModelConfigurator
{
	private final File backupSetXmlFile;
	private final ItemNameFilterRegister filterRegistry;
	private final TreePathFactory treePathFactory;
	
	public BackupSetSelectionModelConfigurator(
		File backupSetXmlFile, ItemNameFilterRegister filterRegistry, TreePathFactory treePathFactory)
	{
		this.treePathFactory = treePathFactory;
		Preconditions.checkNotNull(backupSetXmlFile);
		Preconditions.checkNotNull(filterRegistry);
		this.backupSetXmlFile = backupSetXmlFile;
		this.filterRegistry = filterRegistry;
	}

	@Override
	public void configure (final SelectionModelEditor editor)
	{
		BackupSetXmlLoader<Void> loader = new BackupSetXmlLoader<Void>(backupSetXmlFile);
		loader.load(
			new Function<Element, Void>() {
				@Nullable
				@Override
				public Void apply (@Nullable Element rootElement)
				{
					// Only the user selection part of the editor is changed.
					configure (editor.getUserSelectionEditor(), rootElement);
					return null;
				}
			},
			null
		);
	}

	private void configure (UserSelectionEditor editor, Element rootElement)
	{
		for (Object element : rootElement.elements ("volume")) {
			Element volume = (Element)element;
			configureVolume (editor, volume);
		}
	}

	
	/**
	 * Strips every trailing backslash by recursion, so C: followed by two backslashes becomes C:.
	 */
	private String trimTrailingBackslashesFromVolumeName (String name)
	{
		Preconditions.checkNotNull(name);
		if (name.endsWith("\\"))
			return trimTrailingBackslashesFromVolumeName(name.substring(0, name.length() - 1));
		return name;
	}

	private String fixVolumeName (String name)
	{
		// The single slash is the only name allowed to become empty; a name made only of
		// backslashes trims to empty and is rejected.
		if (name.equals("/"))
			return "";
		String fixedName = trimTrailingBackslashesFromVolumeName(name);
		Preconditions.checkArgument(!fixedName.isEmpty(), "missing volume name");
		return fixedName;
	}
	
	
	private void configureVolume (UserSelectionEditor editor, Element volume)
	{
		String name = volume.attributeValue ("name", null);
		Preconditions.checkNotNull(name, "missing volume name");
		String safeName = this.fixVolumeName(name);
		TreePath path = treePathFactory.create(safeName);
		this.configureNodeContent(editor, volume, path);
	}

	
	private void configureNode (UserSelectionEditor editor, TreePath parent, Element node)
	{
		String name = node.attributeValue("name", null);
		Preconditions.checkArgument(name != null && !name.isEmpty(), "missing node name");
		configureNodeContent(editor, node, parent.append(name));
	}
	
	/**
	 * The node's own rule is applied first, then its filters, then its subfolders recursively,
	 * then its files, so deeper rules always follow their parent's.
	 */
	private void configureNodeContent (UserSelectionEditor editor, Element node, TreePath path)
	{
		String rule = node.attributeValue ("select", "");
		switch (rule.toLowerCase()) {
		case "": break;
		case "include": editor.includeNode(path); break;
		case "exclude": editor.excludeNode(path); break;
		default:
			// This also rejects "included" and "excluded", which are valid only on filter
			// elements.
			throw new IllegalArgumentException ("unknown select rule (" + rule + ") on " + node.getName());			
		}
		
		// configure all filters:
		for (Object element : node.elements("filter")) {
			Element filter = (Element)element;
			configureFilter (editor, path, filter);
		}
		
		// configure all folders:
		for (Object element : node.elements("folder")) {
			Element folder = (Element)element;
			configureNode(editor, path, folder);
		}
		
		// configure all files:
		for (Object element : node.elements("file")) {
			Element item = (Element)element;
			configureItem(editor, path, item);
		}
	}	

	private void configureItem (UserSelectionEditor editor, TreePath parent, Element item)
	{
		String name = item.attributeValue("name", null);
		// Files have no children, so their rule goes through the item calls instead of the node
		// calls.
		Preconditions.checkArgument(name != null && !name.isEmpty(), "missing item name");
		TreePath path = parent.append(name);
		String rule = item.attributeValue ("select", "");
		switch (rule.toLowerCase()) {
		case "": break;
		case "include": editor.includeItem(path); break;
		case "exclude": editor.excludeItem(path); break;
		default:
			throw new IllegalArgumentException ("unknown select rule (" + rule + ") on " + item.getName());			
		}
	}

	private void configureFilter (UserSelectionEditor editor, TreePath path, Element filter)
	{
		String name = filter.attributeValue("name", "");
		Preconditions.checkArgument(name != null && !name.isEmpty(), "missing item name");
		
		// One name can stand for several filters, and each of them is applied at this node with
		// the same rule.
		final Iterable<ItemNameFilter> itemNameFilters = filterRegistry.getFilter(name);
		Preconditions.checkNotNull(itemNameFilters, "null filter");
		
		String rule = filter.attributeValue ("select", "");
		switch (rule.toLowerCase()) {
		case "": break;
		// Filters use "included" and "excluded", not the "include" and "exclude" spelling used by
		// folders and files.
		case "included":
			for (ItemNameFilter itemNameFilter: itemNameFilters) {
				editor.includeNode(path, itemNameFilter);
			}
			break;
		case "excluded":
			for (ItemNameFilter itemNameFilter: itemNameFilters) {
				editor.excludeNode(path, itemNameFilter);
			}
			break;
		default:
			throw new IllegalArgumentException ("unknown select rule (" + rule + ") on " + filter.getName());			
		}
	}

}
