package com.jalvelio.util.invoke.constructs;

import java.io.IOException;

/** An action without arguments that may fail with an I/O error. */
public abstract class IoCommand {

	public abstract void execute() throws IOException;
}
