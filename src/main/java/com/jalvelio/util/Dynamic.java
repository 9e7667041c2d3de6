package com.jalvelio.util;

import java.lang.reflect.Proxy;

/** Implementations of interfaces made at run time. */
public final class Dynamic {

	private Dynamic() {
	}

	/**
	 * An instance of the interface whose methods all throw UnsupportedOperationException; useful as a marker (e.g. a
	 * queue's poison pill) compared by identity.
	 */
	public static <T> T unsupported(final Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "unsupported " + type.getSimpleName();
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}
}
