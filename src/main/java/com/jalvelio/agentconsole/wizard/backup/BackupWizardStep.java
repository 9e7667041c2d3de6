/*
 * Lists the backup wizard's three steps, each tied to a fixed identifier string and a hideable
 * flag, and maps identifiers back to steps. valueOfUid finds a single step by exact match and
 * throws for an unknown identifier. valuesOfCsvUids applies it to each entry of a comma-separated
 * list, skipping unknown entries.
 */
package com.jalvelio.agentconsole.wizard.backup;

import com.jalvelio.util.csv.CsvIterator;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public enum BackupWizardStep {

    /**
     * All three constants use the two-argument constructor with true, so none takes the
     * single-argument default of not hideable.
     */
    SCHEDULE("{1063600E-605C-44AD-BD68-7081D93DC05A}", true), OPTIMIZATION("{874A0106-5D84-4D5B-9F23-AB33105CED39}",
            true), SUMMARY("{964130CD-6F48-4C2B-8F35-D9524E02E664}", true);

    private final String uid;
    private final boolean isHideable;

    private BackupWizardStep(final String uid) {
        this(uid, false);
    }

    private BackupWizardStep(final String uid, final boolean isHideable) {
        this.uid = uid;
        this.isHideable = isHideable;
    }

    public String getUid() {
        return this.uid;
    }

    public boolean isHideable() {
        return isHideable;
    }

    /**
     * Linear search with a case-sensitive equals; a null uid matches nothing and ends in the
     * exception.
     */
    public static BackupWizardStep valueOfUid(final String uid) {
        BackupWizardStep[] values = values();
        for (BackupWizardStep step : values) {
            if (step.uid.equals(uid)) {
                return step;
            }
        }

        throw new IllegalArgumentException("Step not found");
    }

    public static Set<BackupWizardStep> valuesOfCsvUids(final String csvUids) {
        // EnumSet keeps declaration order and collapses duplicates, so a repeated id adds one
        // step; a null input returns an empty set.
        Set<BackupWizardStep> hiddenSteps = EnumSet.noneOf(BackupWizardStep.class);

        if (csvUids != null) {
            for (Iterator iterator = new CsvIterator(csvUids).iterator(); iterator.hasNext();) {
                String id = (String) iterator.next();
                try {
                    BackupWizardStep step = valueOfUid(id);
                    hiddenSteps.add(step);
                } catch (IllegalArgumentException e) {
                    // An unknown id is dropped, so one bad entry does not discard the rest of the
                    // list.
                    continue;
                }
            }
        }

        return hiddenSteps;
    }
}
