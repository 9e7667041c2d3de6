package com.jalvelio.util.invoke.constructs;

import java.io.IOException;

/** An action on a value that may fail with an I/O error; its result signals whether to go on. */
public interface IoOperationWithSignal<T> {

	Boolean perform(T input) throws IOException;
}
