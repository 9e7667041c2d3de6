/*
 * Turns restore filter settings into a selection model and applies it to an index query, splitting
 * the matching index rows into file and directory restore entries. A caller either passes a ready
 * selection model, or passes a path, extension and date from which one is built once in the
 * constructor. The filter method can then be called with a query builder and two lists that it
 * appends to.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentservice.index.IndexFileQueryBuilder;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.InvertedPattern;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.UserSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.selection.basic.BasicSelectionModelEditor;
import com.jalvelio.selection.basic.SimpleSelectionModelEditor;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SelectionModelIndexFilter {

	private final TreePathFactory treePathFactory;
	private final SelectionModel selectionModel;

	public SelectionModelIndexFilter(final TreePathFactory treePathFactory,
			final SelectionModel selectionModel) {
		this.treePathFactory = treePathFactory;
		this.selectionModel = selectionModel;
	}

	/**
	 * Only this constructor checks the factory for null, since building the model parses the
	 * filter path with it.
	 */
	public SelectionModelIndexFilter(final TreePathFactory treePathFactory,
			final String filterPath, final String filterExt,
			final Date filterDate) {
		Preconditions.checkNotNull(treePathFactory);
		this.treePathFactory = treePathFactory;
		this.selectionModel = createSelectionModel(filterPath, filterExt,
				filterDate);
	}

	private SelectionModel createSelectionModel(final String filterPath,
			final String filterExt, final Date filterDate) {
		// No path given: filter only by extension or date
		if (filterPath == null) {
			final SimpleSelectionModelEditor editor = new SimpleSelectionModelEditor();
			if (filterExt != null) {
				// The wildcard is the extension prefixed by "*", e.g. ".txt" gives "*.txt"; here
				// it is inverted and excluded globally, unlike the path branch, which includes it
				// as an item filter.
				editor.excludeGlobalItem(new ItemNameFilter(
						new InvertedPattern(new WildcardPattern("*" + filterExt,
								false))
				));
			}
			if (filterDate != null) {
				editor.excludeGlobalItem(new ItemTimeFilter(filterDate.getTime()));
			}
			return editor.build();
		} else {
			final BasicSelectionModelEditor selectionModelEditor = new BasicSelectionModelEditor();
			final UserSelectionEditor userSelectionEditor = selectionModelEditor
					.getUserSelectionEditor();
			if (filterExt != null) {
				// With a path, only the parsed node is included, narrowed to the extension
				// wildcard when one is given; the date stays a global exclusion in both branches.
				userSelectionEditor.includeNode(treePathFactory.parse(filterPath),
						new ItemNameFilter(new WildcardPattern("*" + filterExt,
								false))
				);
			} else {
				userSelectionEditor.includeNode(treePathFactory.parse(filterPath));
			}
			if (filterDate != null) {
				userSelectionEditor.excludeGlobalItem(new ItemTimeFilter(filterDate.getTime()));
			}
			return selectionModelEditor.build();
		}
	}

	/**
	 * Appends rather than replaces, so the lists may already hold entries; each row that the
	 * filtered query yields becomes exactly one entry.
	 */
	public void filter(final IndexFileQueryBuilder builder,
			final List<RestoreSetEntry> files, final List<RestoreSetEntry> dirs) {
		final Iterator<IndexRowEntryI> iterator = builder.filter(
				treePathFactory, selectionModel).build();
		while (iterator.hasNext()) {
			final IndexRowEntryI entry = iterator.next();
			// type 4 is a folder
			if (entry.getType() == 4) {
				dirs.add(RestoreSetEntry.fromIndexRowEntry(entry));
			} else {
				files.add(RestoreSetEntry.fromIndexRowEntry(entry));
			}
		}
	}

}
