package com.jalvelio.util.invoke.constructs;

import java.io.IOException;

/** An action on a value that may fail with an I/O error. */
public abstract class IoOperation<T> {

	public abstract void perform(T input) throws IOException;
}
