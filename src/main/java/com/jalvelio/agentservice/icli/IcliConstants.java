/*
 * Shared literals for parsing and help output: the "exec" method prefix, the help keyword, the ":"
 * sync modifier, the default results command, and the package that namespaces autoload from.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentservice.icli.commands.Pwd;

public class IcliConstants {
	public static final String REQ_METHOD_PREFIX = "exec";
	public static String LINE_SEPERATOR = System.getProperty("line.separator");
	public static final String DOCS_INVOKER = "help";
	public static final String NAMESPACE = "namespace";
	public static final String COMMAND = "command";
	public static final String MODIFIER = "modifier";
	public static final Package AUTOLOAD_PACKAGE = Pwd.class.getPackage();
	public static final String ERROR_LINE_PREFIX = "Error: ";
	public static final String SYNC_MODIFIER_SEQUENCE = ":";
	public static final String DEFAULT_RESULTS_COMMAND = "tasks result %s";
}
