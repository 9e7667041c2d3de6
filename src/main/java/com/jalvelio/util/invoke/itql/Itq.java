/*
 * Adapts iterables, iterators, arrays, enumerations, DOM node lists and file lines to one source
 * iterable and chains lazy queries over it. Each query wraps this instance in a Guava view or a
 * lambda inside a new Itq, so nothing is read until iteration. Each walk asks the source for a new
 * iterator. perform, concat, toList and iterate are the methods that actually walk the items.
 */
package com.jalvelio.util.invoke.itql;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Integrated iterable query: wraps a source of items and offers LINQ-like queries over it. Queries are lazy; a
 * query over an iterator (not an iterable) can be walked once.
 */
public class Itq<T> implements IterableI<T> {

	private final Iterable<? extends T> source;

	private Itq(Iterable<? extends T> source) {
		this.source = source;
	}

	public static <T> Itq<T> from(Iterable<? extends T> source) {
		return new Itq<T>(source);
	}

	/** The items of the iterator; none for null. */
	public static <T> Itq<T> from(final Iterator<T> source) {
		// The lambda returns the same iterator on every call, so a second walk finds it already
		// used up.
		return new Itq<T>(() -> source != null ? source : Collections.<T>emptyIterator());
	}

	public static <T> Itq<T> from(T[] source) {
		return new Itq<T>(Arrays.asList(source));
	}

	/** The single item. */
	public static <T> Itq<T> from(T item) {
		return new Itq<T>(Collections.singletonList(item));
	}

	@SuppressWarnings("unchecked")
	public static Itq<Object> from(final Enumeration<?> source) {
		return new Itq<Object>(() -> Iterators.<Object>forEnumeration((Enumeration<Object>) source));
	}

	public static Itq<Node> from(final NodeList nodes) {
		// Each iterator() call starts a new index at zero, so a node list can be walked
		// repeatedly.
		return new Itq<Node>(() -> new NoRemoveIterator<Node>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < nodes.getLength();
			}

			@Override
			public Node next() {
				return nodes.item(next++);
			}
		});
	}

	/** The lines of a text file, each transformed. */
	public static <T> Itq<T> from(final File file, Transform<String, T> transform) {
		// The whole file is read on each walk, not when from is called; an I/O failure then
		// surfaces as UncheckedIOException.
		Itq<String> lines = new Itq<String>(() -> {
			try {
				return Files.readAllLines(file.toPath(), Charset.defaultCharset()).iterator();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return lines.select(transform);
	}

	public static <T> Itq<T> emptyIterable() {
		return new Itq<T>(Collections.<T>emptyList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<T> iterator() {
		return (Iterator<T>) source.iterator();
	}

	@Override
	public Itq<T> where(final Transform<? super T, Boolean> condition) {
		// Only Boolean.TRUE keeps an item; a condition that returns null drops the item instead of
		// failing on unboxing.
		return new Itq<T>(Iterables.filter(this, item -> Boolean.TRUE.equals(condition.transform(item))));
	}

	@Override
	public Itq<T> whereNotNull() {
		return new Itq<T>(Iterables.filter(this, item -> item != null));
	}

	@Override
	public <R> Itq<R> select(final Transform<? super T, ? extends R> transform) {
		return new Itq<R>(Iterables.transform(this, item -> transform.transform(item)));
	}

	@Override
	public <R> Itq<R> cast(final Class<R> type) {
		return new Itq<R>(Iterables.transform(this, item -> type.cast(item)));
	}

	@Override
	public Itq<T> union(final Iterable<? extends T> other) {
		// The set is rebuilt on each walk, and both inputs are read in full before the first item
		// is returned. The LinkedHashSet keeps first-seen order and drops duplicates by equals:
		// [1, 2, 2] union [2, 3] gives 1, 2, 3.
		return new Itq<T>(() -> {
			Set<T> all = Sets.newLinkedHashSet(this);
			Iterables.addAll(all, other);
			return all.iterator();
		});
	}

	@Override
	public Iterable<List<T>> inGroupsOf(int size) {
		// Guava rejects a size below one; for example, five items in groups of 2 give [a, b], [c,
		// d], [e].
		return Iterables.partition(this, size);
	}

	@Override
	public void perform(Operation<? super T> operation) {
		for (T item : this) {
			operation.perform(item);
		}
	}

	@Override
	public String concat(String separator) {
		// Null items are written as "null" instead of making the joiner throw.
		return Joiner.on(separator).useForNull("null").join(this);
	}

	@Override
	public List<T> toList() {
		return Lists.newArrayList(this);
	}

	@Override
	public int iterate() {
		int count = 0;
		// The items are discarded, but next is still called for each one, so any transforms in the
		// chain run once per item.
		for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
			count++;
		}
		return count;
	}
}
