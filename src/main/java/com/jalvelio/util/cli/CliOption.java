package com.jalvelio.util.cli;

import java.util.Iterator;

/** An option of a command line command, such as "-backupset &lt;id&gt;". */
public interface CliOption {

	/** The option as typed, e.g. "-backupset". */
	String getText();

	String getDescription();

	/** The default as shown in the usage text; null for none. */
	String getDefaultText();

	/** The value when the option is absent; null for none. */
	Object getDefault();

	/**
	 * Takes the option's argument(s) from the iterator (positioned after the option text) and returns its value.
	 * @param previous the value from an earlier occurrence of the option, or null
	 */
	Object accept(Iterator<String> argumentIterator, Object previous) throws CliException;
}
