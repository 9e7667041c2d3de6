/*
 * Declares the two inclusion lookups, one for items and one for nodes, each returning an optional
 * result.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.google.common.base.Optional;

interface InclusionCalculator {

    Optional<InclusionResult> isIncluded(SelectionItem path);

    Optional<InclusionResult> isIncluded(BasicNode path);


}
