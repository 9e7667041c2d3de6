/*
 * Collects, at construction, the public, non-static, non-synthetic methods that the class itself
 * declares and that have a getter or setter shape. Inherited methods are not seen, because
 * getDeclaredMethods lists only the class's own methods.
 */
package com.jalvelio.util.invoke.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The public bean getters or setters of a class. */
public class BeanMethodIterator implements Iterable<Method> {

	public enum Filter {
		/** getX() / isX() with a result. */
		GETTERS,
		/** setX(value). */
		SETTTERS
	}

	public enum Scope {
		/** Methods declared by the class itself. */
		THIS_CLASS_ONLY
	}

	private final List<Method> methods = new ArrayList<Method>();

	public BeanMethodIterator(Class<?> type, Filter filter, Scope scope) {
		for (Method m : type.getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !m.isSynthetic()
					&& matches(m, filter)) {
				methods.add(m);
			}
		}
	}

	private static boolean matches(Method m, Filter filter) {
		String n = m.getName();
		int params = m.getParameterTypes().length;
		if (filter == Filter.SETTTERS) {
			// A setter needs a name longer than "set" and exactly one parameter; its return type
			// is not checked. For example, setName(String) matches.
			return n.startsWith("set") && n.length() > 3 && params == 1;
		}
		Class<?> r = m.getReturnType();
		// Any filter other than SETTTERS means getters: no parameters, a non-void result, and a
		// name longer than its prefix, with getClass excluded. An "is" getter's result need not be
		// boolean.
		return params == 0 && r != void.class && !n.equals("getClass")
				&& ((n.startsWith("get") && n.length() > 3) || (n.startsWith("is") && n.length() > 2));
	}

	@Override
	public Iterator<Method> iterator() {
		return methods.iterator();
	}
}
