/*
 * Chooses the selection indexer for a backup set: if the change journal facade reports the journal
 * enabled, it builds an AdvancedSelectionIndexer, otherwise a DefaultSelectionIndexer. Both kinds
 * get the same backup set and resource extra-data provider. A new indexer is created on each call
 * and is returned with the filter manager already applied.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProvider;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.agentservice.changejournal.ChangeJournalFacade;

public class BackupSetSelectionIndexerProvider implements SelectionIndexerProvider {

	private final BackupSetI backupSet;
	private final FilterManagerI filterManager;
	private final ResourceExtraDataProvider resourceExtraDataProvider;
	
	public BackupSetSelectionIndexerProvider(BackupSetI backupSet, FilterManagerI filterManager, ResourceExtraDataProvider resourceExtraDataProvider) {
		this.backupSet = backupSet;
		this.filterManager = filterManager;
		this.resourceExtraDataProvider = resourceExtraDataProvider;
	}

	@Override
	public SelectionIndexerI getSelectionIndexer() {
		SelectionIndexerI result;
		if(ChangeJournalFacade.isChangeJournalEnabled())
		{
			result = new AdvancedSelectionIndexer(backupSet, resourceExtraDataProvider);
		}
		else
		{
			result = new DefaultSelectionIndexer(backupSet, resourceExtraDataProvider);
		}
		// The filter manager is set after construction on both branches, so either indexer kind
		// gets the same filters.
		result.setFilterManager(filterManager);
		return result;
	}
	

}
