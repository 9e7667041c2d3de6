package com.jalvelio.util.gui;

import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Walks a component and all the components inside it, depth first. */
public final class GuiComponentTree {

	private final Container root;

	private GuiComponentTree(Container root) {
		this.root = root;
	}

	public static GuiComponentTree from(Container root) {
		return new GuiComponentTree(root);
	}

	/** The root and every component below it. */
	public IterableI<Component> getComponentItr() {
		return createComponentItr(root);
	}

	public static IterableI<Component> createComponentItr(Container root) {
		List<Component> result = new ArrayList<Component>();
		collect(root, result);
		return Itq.from(result);
	}

	private static void collect(Component component, List<Component> result) {
		result.add(component);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, result);
			}
		}
	}

	/** The components below the root that have a name, by name (the first one of a name wins). */
	public static Map<String, Component> buildNamedComponentMap(Container root) {
		Map<String, Component> result = new LinkedHashMap<String, Component>();
		for (Component component : createComponentItr(root)) {
			String name = component.getName();
			if (name != null && !result.containsKey(name)) {
				result.put(name, component);
			}
		}
		return result;
	}
}
