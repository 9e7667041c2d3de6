package com.jalvelio.util.gui.xuml;

import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.invoke.constructs.Operation;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JComponent;

/** Queries the components of a XUML view by their tags (the "class" attribute of their elements). */
public final class XumlQuery {

	private final SwingQuery query;
	private final Component component;

	private XumlQuery(SwingQuery query, Component component) {
		this.query = query;
		this.component = component;
	}

	/** The component itself. */
	public static XumlQuery $X(Component component) {
		return new XumlQuery(null, component);
	}

	/** The components below the root matching the selector (see {@link SwingQuery}). */
	public static XumlQuery $X(JComponent root, String selector) {
		return new XumlQuery(SwingQuery.$Q(root, selector), null);
	}

	/** Whether the component has the tag. */
	public boolean hasTag(String tag) {
		Object tags = component instanceof JComponent ? ((JComponent) component).getClientProperty("tags") : null;
		return tags != null && Arrays.asList(tags.toString().split("[\\s,]+")).contains(tag);
	}

	/** Performs the operation on every component found. */
	public void each(Operation<Component> operation) {
		if (query != null) {
			query.each(Component.class, operation);
		} else {
			operation.perform(component);
		}
	}
}
