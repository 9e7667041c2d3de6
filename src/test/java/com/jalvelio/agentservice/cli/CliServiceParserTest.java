/*
 * Parses argument arrays in memory, with no process or service, and checks the command found and
 * the typed value of each option: a UUID for -backupset, an integer date index, a Date, Strings,
 * and Boolean.TRUE for flags. An unknown option makes parse throw CliException.
 */
package com.jalvelio.agentservice.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvelio.util.cli.CliException;
import com.jalvelio.util.cli.CliOption;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class CliServiceParserTest {

	/**
	 * Builds a new parser on each call, so no parser state carries from one test to the next.
	 */
	private static CliServiceParserResult<CliServiceCommand> parse(String... args) throws Exception {
		return new CliServiceParser<CliServiceCommand>(CliServiceCommand.class, CliServiceCommand.Unspecified,
				new CliServiceCommandPicker()).parse(args);
	}

	@Test
	public void backupLineGivesCommandAndOptions() throws Exception {
		UUID guid = UUID.randomUUID();
		CliServiceParserResult<CliServiceCommand> result = parse("backup", "-backupset", guid.toString(), "-allowempty");

		assertEquals(CliServiceCommand.Backup, result.getCommand());
		Map<CliOption, Object> options = result.getCommandOptionChoices().get(CliServiceCommand.Backup);
		// Compared with the UUID object itself, so the parser must have converted the argument,
		// not kept it as text.
		assertEquals(guid, options.get(CliBackupOption.BackupSet));
		assertEquals(Boolean.TRUE, options.get(CliBackupOption.AllowEmpty));
		assertFalse(result.getUnknownArguments().iterator().hasNext());
	}

	@Test
	public void restoreLineGivesTypedOptionValues() throws Exception {
		CliServiceParserResult<CliServiceCommand> result = parse("restore", "-rd", "2", "-fd", "04/01/2002",
				"-fp", "C:\\Documents and Settings", "-fext", ".XLS", "-compression", "on", "-overwrite");

		assertEquals(CliServiceCommand.Restore, result.getCommand());
		Map<CliOption, Object> options = result.getCommandOptionChoices().get(CliServiceCommand.Restore);
		assertEquals(2, options.get(CliRestoreOption.RestoreDateIndex));
		// "04/01/2002" is read as month/day/year and gives 1 April 2002 at midnight in the default
		// time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2002-04-01"), options.get(CliRestoreOption.FilterDate));
		assertEquals("C:\\Documents and Settings", options.get(CliRestoreOption.FilterPath));
		assertEquals(".XLS", options.get(CliRestoreOption.FilterExtension));
		assertEquals(Boolean.TRUE, options.get(CliRestoreOption.Compression));
		assertEquals(Boolean.TRUE, options.get(CliRestoreOption.Overwrite));
		// No unknown arguments means every argument was taken by the command or one of its
		// options.
		assertFalse(result.getUnknownArguments().iterator().hasNext());
	}

	@Test(expected = CliException.class)
	public void unknownOptionIsRefused() throws Exception {
		// The unknown option comes before a valid one, so the refusal does not depend on where it
		// sits.
		parse("backup", "-bogus", "-allowempty");
	}
}
