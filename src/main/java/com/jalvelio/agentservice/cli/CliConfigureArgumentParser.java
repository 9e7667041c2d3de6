package com.jalvelio.agentservice.cli;

import com.jalvelio.util.cli.CliArgumentParser;

public class CliConfigureArgumentParser implements CliArgumentParser {
	
	/**
	 * Matching ignores case but always returns the lower-case word.
	 */
	public Object parse(Object previous, String text) {
		// -configure args can be specified more than 1 time
		// if it's already been specified, make sure we don't unset it.		
		if (previous != null)
			return previous;					
			
		if ("account".equalsIgnoreCase(text))
			return "account";
		if ("remote".equalsIgnoreCase(text))
			return "remote";
						
		// previous is always null here, so unrecognised text yields null.
		return previous;
	}
}
