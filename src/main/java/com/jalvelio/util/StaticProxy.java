package com.jalvelio.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/** Makes an instance of an interface from the static methods of a class. */
public final class StaticProxy {

	private StaticProxy() {
	}

	/**
	 * An instance of the interface whose methods call the implementing class's static methods of the same name and
	 * parameter types.
	 * @param strict whether every interface method must have its static counterpart (checked here); otherwise a
	 * missing one throws UnsupportedOperationException when called
	 */
	public static Object getInstance(final Class<?> implementation, Class<?> iface, boolean strict) {
		if (strict) {
			for (Method m : iface.getMethods()) {
				if (!Modifier.isStatic(m.getModifiers()) && !m.isDefault()) {
					target(implementation, m);
				}
			}
		}
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "static proxy of " + implementation.getName();
				}
			}
			try {
				return target(implementation, method).invoke(null, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private static Method target(Class<?> implementation, Method m) {
		try {
			Method target = implementation.getDeclaredMethod(m.getName(), m.getParameterTypes());
			if (Modifier.isStatic(target.getModifiers())) {
				target.setAccessible(true);
				return target;
			}
		} catch (NoSuchMethodException e) {
			// reported below
		}
		throw new UnsupportedOperationException(implementation.getName() + " has no static " + m);
	}
}
