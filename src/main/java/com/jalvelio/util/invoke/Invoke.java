package com.jalvelio.util.invoke;

import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.invoke.constructs.IoCommand;
import com.jalvelio.util.invoke.constructs.Operation;

import java.beans.Introspector;
import java.lang.reflect.Proxy;
import java.util.Map;

/** Ready-made constructs. */
public final class Invoke {

	private static final Command NOC = () -> { };

	private static final IoCommand IO_NOC = new IoCommand() {
		@Override
		public void execute() {
		}
	};

	private static final Operation<Object> NOP = input -> { };

	private Invoke() {
	}

	/** The command that does nothing. */
	public static Command getNoc() {
		return NOC;
	}

	/** The I/O command that does nothing. */
	public static IoCommand getIoNoc() {
		return IO_NOC;
	}

	/** The operation that does nothing with its input. */
	@SuppressWarnings("unchecked")
	public static <T> Operation<T> getNOP() {
		return (Operation<T>) NOP;
	}

	/**
	 * A read-only bean of the given interface whose getters (getX / isX) return the map's value for the property
	 * name (x).
	 */
	public static <T> T getMapBackedBean(Class<T> beanInterface, final Map<String, Object> values) {
		return beanInterface.cast(Proxy.newProxyInstance(beanInterface.getClassLoader(), new Class<?>[] { beanInterface },
				(proxy, method, args) -> {
					String name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						switch (name) {
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						default:
							return beanInterface.getSimpleName() + values;
						}
					}
					String property = name.startsWith("is") ? name.substring(2)
							: name.startsWith("get") ? name.substring(3) : name;
					return values.get(Introspector.decapitalize(property));
				}));
	}
}
