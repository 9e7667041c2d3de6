/*
 * Command that writes a block of info lines to the given logger when executed. The lines give the
 * application name, the build values from AppGlobals, the Java and operating system properties,
 * processors and maximum heap, JVM arguments, locale and encoding, and the install and working
 * folders. It reads everything at the moment execute runs, so it reflects the process state at
 * that point.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.invoke.constructs.Command;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Logs what a program of the agent ("service", "gui", ...) starts with: its version and edition, the Java runtime,
 * the operating system, the memory, the locale and the install and working folders.
 */
public class ApplicationStartInfoLogGenerator implements Command {
	/**
	 * Logger the lines go to, supplied by the caller so each program logs under its own category.
	 */
	private final Logger logger;
	/**
	 * Name put in the first line, such as "service" or "gui".
	 */
	private final String application;

	public ApplicationStartInfoLogGenerator(Logger logger, String application) {
		this.logger = logger;
		this.application = application;
	}

	private void log(String fmt, Object... params) {
		// The message is formatted before the level is checked, so the formatting runs even when
		// info is off.
		logger.info(String.format(fmt, params));
	}

	public void execute() {
		log("Starting %s %s build %s (%s edition)", application, AppGlobals.APPVERSION, AppGlobals.BUILD_NUMBER,
				AppGlobals.RELEASE_TARGET);
		log("Java %s (%s) from %s", System.getProperty("java.version"), System.getProperty("java.vendor"),
				System.getProperty("java.home"));
		log("Operating system %s %s (%s)", System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("os.arch"));
		Runtime runtime = Runtime.getRuntime();
		// Shifting by 20 turns bytes into whole megabytes, e.g. 536870912 >> 20 = 512.
		log("Processors %d, maximum memory %d MB", runtime.availableProcessors(), runtime.maxMemory() >> 20);
		// These are the arguments given to the JVM itself, such as -Xmx, not the program's main
		// arguments.
		log("JVM arguments %s", ManagementFactory.getRuntimeMXBean().getInputArguments());
		log("Locale %s, file encoding %s", Locale.getDefault(), System.getProperty("file.encoding"));
		log("Install folder %s, working folder %s", Files.getInstallDir(), System.getProperty("user.dir"));
	}
}
