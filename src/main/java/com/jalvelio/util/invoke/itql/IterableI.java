package com.jalvelio.util.invoke.itql;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;

import java.util.List;

/** An iterable with LINQ-like queries; {@link Itq} is its implementation. */
public interface IterableI<T> extends Iterable<T> {

	/** The items for which the condition is true. */
	IterableI<T> where(Transform<? super T, Boolean> condition);

	/** The items that are not null. */
	IterableI<T> whereNotNull();

	/** The transformed items. */
	<R> IterableI<R> select(Transform<? super T, ? extends R> transform);

	/** The items cast to the given type. */
	<R> IterableI<R> cast(Class<R> type);

	/** The items of this and then those of the other that were not seen yet. */
	IterableI<T> union(Iterable<? extends T> other);

	/** The items split into lists of the given size (the last one may be shorter). */
	Iterable<List<T>> inGroupsOf(int size);

	/** Performs the operation on every item. */
	void perform(Operation<? super T> operation);

	/** The items' text joined by the separator. */
	String concat(String separator);

	List<T> toList();

	/** Walks all items (e.g. to run a query for its effects) and returns how many there were. */
	int iterate();
}
