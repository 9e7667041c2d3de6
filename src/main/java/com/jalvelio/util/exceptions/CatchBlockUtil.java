package com.jalvelio.util.exceptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/** Helpers for catch blocks. */
public final class CatchBlockUtil {

	private CatchBlockUtil() {
	}

	/**
	 * The message of the exception that caused the given one, looking through the wrappers that reflection and
	 * proxies put around it (InvocationTargetException, UndeclaredThrowableException, causes without own message).
	 */
	public static String getMessageBehindReflectiveMess(Exception e) {
		Throwable t = e;
		while (t.getCause() != null && t.getCause() != t
				&& (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
						|| t.getMessage() == null || t.getMessage().equals(t.getCause().toString()))) {
			t = t.getCause();
		}
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}
}
