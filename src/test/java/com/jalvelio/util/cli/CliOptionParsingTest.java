/*
 * Parses command-line tokens with the backup command's options and reads the results back through
 * CliCommandOptionUtils, checking defaults, a null map and two kinds of bad input.
 */
package com.jalvelio.util.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentservice.cli.CliBackupOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.junit.Test;

public class CliOptionParsingTest {

	/**
	 * A token whose text matches no option is skipped. Each match is parsed by that option's
	 * accept, which gets the rest of the tokens and the option's earlier value.
	 */
	private static Map<CliOption, Object> parse(String... args) throws CliException {
		Map<CliOption, Object> options = new HashMap<CliOption, Object>();
		Iterator<String> it = Arrays.asList(args).iterator();
		while (it.hasNext()) {
			String text = it.next();
			for (CliBackupOption o : CliBackupOption.values()) {
				if (o.getText().equals(text)) {
					// accept may take the next token from the iterator as its argument, so that
					// token is not read again as an option.
					options.put(o, o.accept(it, options.get(o)));
				}
			}
		}
		return options;
	}

	@Test
	public void optionsAreParsedAndAbsentOnesTakeTheDefault() throws CliException {
		UUID id = UUID.randomUUID();
		Map<CliOption, Object> options = parse("-backupset", "{" + id + "}");

		assertEquals(id, CliCommandOptionUtils.getOption(options, CliBackupOption.BackupSet, (UUID) null));
		assertFalse(CliCommandOptionUtils.<Boolean>getOption(options, CliBackupOption.AllowEmpty, false));
		assertTrue(CliCommandOptionUtils.<Boolean>getOption(parse("-allowempty"), CliBackupOption.AllowEmpty, false));
		// A null options map gives the default.
		assertNull(CliCommandOptionUtils.getOption(null, CliBackupOption.BackupSet, (UUID) null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badOptionArgumentIsRejected() throws CliException {
		parse("-backupset", "not-a-guid");
	}

	@Test(expected = NoSuchElementException.class)
	public void missingOptionArgumentIsRejected() throws CliException {
		// -backupset is the last token, so taking its argument calls next on a used-up iterator.
		parse("-allowempty", "-backupset");
	}
}
