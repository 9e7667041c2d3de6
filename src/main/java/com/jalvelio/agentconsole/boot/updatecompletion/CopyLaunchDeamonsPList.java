/*
 * Looks at each *.plist file in the install directory's LaunchDaemons folder and compares it with
 * the file of the same name in /Library/LaunchDaemons. For each one missing there or with other
 * content, it queues one shell command on the given BashCommandRunner. That command copies the
 * file over and sets its owner and mode. Nothing runs here; the runner runs the commands later,
 * with the administrator's rights.
 */
package com.jalvelio.agentconsole.boot.updatecompletion;

import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * An update may bring new launchd definitions of the service (the *.plist files of the install directory's
 * LaunchDaemons folder); they take effect once copied to /Library/LaunchDaemons, which needs the administrator.
 */
public final class CopyLaunchDeamonsPList
{
	private static final Logger log = Logger.getLogger(CopyLaunchDeamonsPList.class);
	static final File SYSTEM_FOLDER = new File("/Library/LaunchDaemons");

	private CopyLaunchDeamonsPList()
	{
	}

	public static void addUpdateActionIfNeeded(BashCommandRunner runner)
	{
		File[] plists = new File(Files.getInstallDir(), "LaunchDaemons").listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".plist");
			}
		});
		// listFiles gives null when the folder is missing or cannot be read; the loop then runs
		// over an empty array and queues nothing.
		for (File plist : plists != null ? plists : new File[0])
		{
			File installed = new File(SYSTEM_FOLDER, plist.getName());
			if (!sameContent(plist, installed))
			{
				log.info("Launch daemon definition to install: " + plist);
				// Each path is quoted as one shell word; the && chain runs chown and chmod only
				// after the copy succeeds.
				runner.addCommand("cp -f " + BashCommandRunner.quote(plist.getPath()) + " " + BashCommandRunner.quote(installed.getPath())
						+ " && chown root:wheel " + BashCommandRunner.quote(installed.getPath())
						+ " && chmod 644 " + BashCommandRunner.quote(installed.getPath()));
			}
		}
	}

	private static boolean sameContent(File a, File b)
	{
		try
		{
			// A missing installed file counts as different, and so does a failed comparison
			// (below), so both lead to a copy.
			return b.isFile() && org.apache.commons.io.FileUtils.contentEquals(a, b);
		}
		catch (IOException e)
		{
			log.warn("Could not compare " + a + " with " + b, e);
			return false;
		}
	}
}
