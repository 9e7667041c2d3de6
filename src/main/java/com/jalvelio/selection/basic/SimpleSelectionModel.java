package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemRuleSource;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Optional;

/**
 * A simple reference implementation of SelectionModel that includes everything not explicitly ruled otherwise.
 */
class SimpleSelectionModel implements SelectionModel {

	
	public SimpleSelectionModel(BasicStandardSelection selection) {
		this.selection = selection;
	}

	private final BasicStandardSelection selection;

	@Override
	public InclusionResult isIncluded(SelectionItem item) {
		Optional<InclusionResult> result = this.selection.isIncluded(item);
		if(result.isPresent())
			return result.get();
		else
			// default is no filtering
			return InclusionResult.Yes;
	}

	@Override
	public InclusionResult isIncluded(SelectionNode node) {
		/* We always return either Yes or No, because we don't make a distinction between recursive inclusion rules and
		 * non-recursive ones...
		 * +	/home/user/data/   <-- folder (and everything below is included)
		 *    -	/home/user/data/tmp/   <-- folder (and everything below is excluded)
		 */
		Optional<InclusionResult> result = this.selection.isIncluded(new BasicNode(node.getPath()));
		// Any result other than No, including Maybe, is reported as Yes, so only an explicit
		// exclusion removes a node.
		if(result.isPresent()) {
			if(result.get()==InclusionResult.No)
				return InclusionResult.No;
			else
				return InclusionResult.Yes;
		}
		else {
			// default is no filtering
			return InclusionResult.Yes;
		}
	}

	@Override
	public Optional<ItemSelection> getSelectionState(SelectionItem item) {
		Optional<ItemSelection> opt;
		opt = this.selection.getSelectionState(item);

		if (opt.isPresent()) {
			// there are rules defined for this item
			return opt;
		} else {
			// Items without their own rule are reported as a user inclusion taken from the parent,
			// so this method never returns absent.
			return Optional.of(new ItemSelection(
					Authority.User,
					ItemRuleType.Inclusion,
					ItemRuleSource.Parent));

		}
	}

	@Override
	public Optional<NodeSelection> getSelectionState(SelectionNode node) {
		// Like the item variant, this never returns absent; a node without its own rule still
		// reports child exclusions from the selection.
		Optional<NodeSelection> optBasic = this.selection.getSelectionState(node);
		// A stored node rule is passed through unchanged only when it is decided and carries a
		// rule type.
		if (optBasic.isPresent()) {
			NodeSelection basicSelection = optBasic.get();
			// there are node-rules defined for this node
			if(basicSelection.isIncluded() == InclusionResult.Maybe || ! basicSelection.getRuleType().isPresent()) {
				// undecided or without rule type: report as a user inclusion, keeping the filter and child flags
				return Optional.of(new NodeSelection(Authority.User, Optional.of(NodeRuleType.Inclusion), basicSelection.hasFilterInclusion(), basicSelection.hasFilterExclusion(), true, basicSelection.hasChildExclusion(), basicSelection.isGlobal(), InclusionResult.Yes));
			}
			else {
				return optBasic;
			}
		} else {
			// no node-rule defined for this node
			return Optional.of(new NodeSelection(
					Authority.User,
					Optional.of(NodeRuleType.Inclusion),
					false, 
					false, 
					true,
					this.selection.hasChildExclusion(node), 
					false,
					InclusionResult.Yes));
			
		}
	}

	@Override
	public Iterable<InclusionEntry> listInclusionRoots() {
		// Not supported by this model; callers must not rely on listing inclusion roots here.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean hasInclusionRoots() {
		throw new UnsupportedOperationException();
	}


	@Override
	public SelectionModel getRelativeSelectionModel(TreePath path) {
		// The relative model keeps the same default of including everything unruled, applied to
		// the subtree at path.
		return new SimpleSelectionModel(this.selection.getRelativeSelection(path));
	}
}
