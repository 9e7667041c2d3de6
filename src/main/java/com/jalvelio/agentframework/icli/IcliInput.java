package com.jalvelio.agentframework.icli;

import java.util.List;

/**
 * The command line given to an ICLI command.
 */
public interface IcliInput {

	/** @return the whole line split at spaces */
	String[] getSplittedLine();

	String getLine();

	/** @return the arguments after namespace and command, quoted arguments joined */
	List<String> getArgs();

	/** @return argument number idx or deflt */
	String getArg(int idx, String deflt);

	/** @return the value of the argument "name=value" or deflt */
	String getArg(String name, String deflt);
}
