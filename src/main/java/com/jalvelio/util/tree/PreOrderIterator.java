package com.jalvelio.util.tree;

import com.jalvelio.util.invoke.constructs.Transform;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a tree depth first, each node before its children. Only nodes meeting the yield condition are returned; the
 * children of a node are visited when it can have children and meets the descend condition (also when it is not
 * yielded).
 */
public class PreOrderIterator<T> implements Iterator<T> {

	private final TreeI<T> tree;
	private final Transform<? super T, Boolean> yieldCondition;
	private final Transform<? super T, Boolean> descendCondition;
	private final Deque<Iterator<T>> stack = new ArrayDeque<Iterator<T>>();
	private T next;
	private boolean hasNext;

	private PreOrderIterator(Builder<T> b) {
		this.tree = b.tree;
		this.yieldCondition = b.yieldCondition;
		this.descendCondition = b.descendCondition;
		stack.push(Collections.singletonList(b.startNode != null ? b.startNode : tree.getRoot()).iterator());
	}

	public static <T> Builder<T> of(TreeI<T> tree) {
		return new Builder<T>(tree);
	}

	/** Settings of a {@link PreOrderIterator}. */
	public static final class Builder<T> {
		private final TreeI<T> tree;
		private T startNode;
		private Transform<? super T, Boolean> yieldCondition;
		private Transform<? super T, Boolean> descendCondition;

		private Builder(TreeI<T> tree) {
			this.tree = tree;
		}

		/** The node to start from (default: the tree's root). */
		public Builder<T> setStartNode(T startNode) {
			this.startNode = startNode;
			return this;
		}

		/** Which nodes to return (default: all). */
		public Builder<T> setYieldCondition(Transform<? super T, Boolean> yieldCondition) {
			this.yieldCondition = yieldCondition;
			return this;
		}

		/** Into which nodes to descend (default: all that can have children). */
		public Builder<T> setDescendCondition(Transform<? super T, Boolean> descendCondition) {
			this.descendCondition = descendCondition;
			return this;
		}

		public PreOrderIterator<T> build() {
			return new PreOrderIterator<T>(this);
		}
	}

	@Override
	public boolean hasNext() {
		while (!hasNext && !stack.isEmpty()) {
			Iterator<T> top = stack.peek();
			if (!top.hasNext()) {
				stack.pop();
				continue;
			}
			T node = top.next();
			if (tree.canHaveChildren(node) && (descendCondition == null || Boolean.TRUE.equals(descendCondition.transform(node)))) {
				stack.push(tree.getChildIterator(node));
			}
			if (yieldCondition == null || Boolean.TRUE.equals(yieldCondition.transform(node))) {
				next = node;
				hasNext = true;
			}
		}
		return hasNext;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		hasNext = false;
		return next;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}
