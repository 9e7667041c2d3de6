package com.jalvelio.util.invoke.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A method call bound to its target and arguments, performed later. */
public class MethodInvocation {

	private final Object target;
	private final Method method;
	private final Object[] args;

	public MethodInvocation(Object target, Method method, Object[] args) {
		this.target = target;
		this.method = method;
		this.args = args;
	}

	public Method getMethod() {
		return method;
	}

	public void perform() throws IllegalAccessException, InvocationTargetException {
		method.invoke(target, args);
	}
}
