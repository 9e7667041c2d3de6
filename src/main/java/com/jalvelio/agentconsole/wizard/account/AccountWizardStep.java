/*
 * Lists the account wizard steps, each with a fixed uid string and a hideable flag that only
 * NEW_OR_EXISTING_ACCOUNT sets. Steps can be looked up by a single uid or by a comma-separated uid
 * list.
 */
package com.jalvelio.agentconsole.wizard.account;

import com.jalvelio.util.csv.CsvIterator;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

enum AccountWizardStep
{
	STORAGE_PLATFORM_SETTINGS("{AC1ECAA2-CC24-472A-8113-D6525EB804BE}"), //$NON-NLS-1$
	
	NEW_OR_EXISTING_ACCOUNT("{343BB135-6526-442E-BC7D-F18441E25D8E}", true), //$NON-NLS-1$
	
	RECONNECT_ACCOUNT_DETAILS("{96F6CFBC-B3F3-40E6-9694-69C724DB683B}"), //$NON-NLS-1$

	NEW_ACCOUNT_DETAILS("{032A8FD2-8FDB-4E5D-9082-0ECA6B793F60}"), //$NON-NLS-1$

	ADDITIONAL_FIELDS("{C45A3342-4AA9-49DD-AD90-A584EF2EAE9D}"), //$NON-NLS-1$

	SUMMARY("{F7A28E50-6D1A-4A8F-A47F-7A52F7309EA3}"), //$NON-NLS-1$
	
	RESULT("{4381B39E-BE1E-4501-AC26-4034DE0EFB06}"); //$NON-NLS-1$
	
	private final String uid;
	private final boolean isHideable;
	
	AccountWizardStep(String uid) {
		this(uid, false);
	}
	
	AccountWizardStep(String uid, boolean isHideable) {
		this.uid = uid;
		this.isHideable = isHideable;
	}
	
	public String getUid() {
		return uid;
	}
	
	public boolean isHideable() {
		return isHideable;
	}
	
	/**
	 * Scans the steps linearly and compares with equals. An unknown or null uid throws
	 * IllegalArgumentException.
	 */
	public static AccountWizardStep valueOfUid(String uid) {
		for (AccountWizardStep step : values())
			if (step.uid.equals(uid))
				return step;
		throw new IllegalArgumentException("Step not found"); //$NON-NLS-1$
	}
	
	/**
	 * A null input yields an empty set. Unknown ids are skipped without error, and duplicates
	 * collapse because the result is a set.
	 */
	public static Set<AccountWizardStep> valuesOfCsvUids(String csvUids) {
		@SuppressWarnings("unchecked")
		Set<AccountWizardStep> hiddenSteps =
			EnumSet.noneOf(AccountWizardStep.class);
		
		if (csvUids != null) {
			for (Iterator i = new CsvIterator(csvUids).iterator(); i.hasNext(); ) {
				String id = (String) i.next();
				
				try {
					// valueOfUid throws for an id that matches no step, so that id is dropped.
					AccountWizardStep step = AccountWizardStep.valueOfUid(id);
					hiddenSteps.add(step);
				} catch (IllegalArgumentException e) {
					// ignore
				}
			}
		}
		return hiddenSteps;
	}
}
