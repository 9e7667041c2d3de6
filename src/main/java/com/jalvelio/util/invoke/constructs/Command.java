package com.jalvelio.util.invoke.constructs;

/** An action without arguments. */
public interface Command {

	void execute();
}
