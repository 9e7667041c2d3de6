package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectionFlagSet;

/**
 * A request to include, exclude or deselect items: made by a view, carried out by a {@link SelectRequestListenerI},
 * which reports the outcome with {@link #notifyComplete()} or {@link #notifyFail(Exception)} on the event thread.
 *
 * @param <T> the kind of items the requesting view lists
 */
public class SelectRequest<T> {

	/** Told the outcome of a request. */
	public interface Callback<T> {

		void requestComplete(SelectRequest<T> request);

		void requestFailed(SelectRequest<T> request, Exception error);
	}

	private final Object source;
	private final Selectable[] items;
	private final Callback<T> callback;
	private SelectionFlagSet selection;

	/** A request to deselect the items (unless a selection is set later). */
	public SelectRequest(Object source, Selectable[] items, Callback<T> callback) {
		this(source, items, null, callback);
	}

	public SelectRequest(Object source, Selectable[] items, SelectionFlagSet selection, Callback<T> callback) {
		this.source = source;
		this.items = items;
		this.selection = selection;
		this.callback = callback;
	}

	/** The view the request comes from. */
	public Object getSource() {
		return source;
	}

	public Selectable[] getItems() {
		return items;
	}

	/** The first item, or null when there is none. */
	public Selectable getItem() {
		return items == null || items.length == 0 ? null : items[0];
	}

	/** The selection asked for; after the request, the selection the service gave. */
	public SelectionFlagSet getSelection() {
		return selection;
	}

	public void setSelection(SelectionFlagSet selection) {
		this.selection = selection;
	}

	/** Whether the items are to be deselected (no selection was asked for). */
	public boolean deselectTree() {
		return selection == null;
	}

	public void notifyComplete() {
		if (callback != null) {
			callback.requestComplete(this);
		}
	}

	public void notifyFail(Exception error) {
		if (callback != null) {
			callback.requestFailed(this, error);
		}
	}
}
