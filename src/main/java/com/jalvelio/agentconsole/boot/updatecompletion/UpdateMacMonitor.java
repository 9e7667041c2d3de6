package com.jalvelio.agentconsole.boot.updatecompletion;

import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.FileFilter;

import org.apache.log4j.Logger;

/**
 * An update may bring a new monitor application (the *.app bundles of the install directory's monitor folder);
 * it replaces the one installed in /Applications when that is missing or older, which needs the administrator.
 */
public final class UpdateMacMonitor
{
	private static final Logger log = Logger.getLogger(UpdateMacMonitor.class);
	static final File APPLICATIONS = new File("/Applications");

	private UpdateMacMonitor()
	{
	}

	public static void addUpdateActionIfNeeded(BashCommandRunner runner)
	{
		File[] apps = new File(Files.getInstallDir(), "monitor").listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				return file.isDirectory() && file.getName().endsWith(".app");
			}
		});
		for (File app : apps != null ? apps : new File[0])
		{
			File installed = new File(APPLICATIONS, app.getName());
			if (!installed.exists() || installed.lastModified() < app.lastModified())
			{
				log.info("Monitor application to install: " + app);
				runner.addCommand("rm -rf " + BashCommandRunner.quote(installed.getPath()) + " && cp -R "
						+ BashCommandRunner.quote(app.getPath()) + " " + BashCommandRunner.quote(APPLICATIONS.getPath()));
			}
		}
	}
}
