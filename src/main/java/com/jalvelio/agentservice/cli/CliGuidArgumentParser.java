/*
 * Turns the token after -backupset into a backup set ID through BackupSetIdUtils, ignoring any
 * earlier value.
 */
package com.jalvelio.agentservice.cli;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.util.cli.CliArgumentParser;

public class CliGuidArgumentParser implements CliArgumentParser {
	
	public Object parse(Object previous, String text) {
		return BackupSetIdUtils.parseGUID(text);			
	}
}
