package com.jalvelio.agentconsole.boot.updatecompletion;

import com.jalvelio.agentframework.util.Shortcuts;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Collects the shell commands that complete an update on macOS and need the administrator's rights (the updater
 * runs without them), asks the user and runs them all at once through osascript, which prompts for the password.
 */
public class BashCommandRunner
{
	private static final Logger log = Logger.getLogger(BashCommandRunner.class);
	private final JFrame parent;
	private final List<String> commands = new ArrayList<String>();

	public BashCommandRunner(JFrame parent)
	{
		this.parent = parent;
	}

	public void addCommand(String command)
	{
		commands.add(command);
	}

	/** Runs the collected commands, if any, once the user agrees. */
	public void showIfNeeded()
	{
		if (commands.isEmpty())
			return;
		int answer = JOptionPane.showConfirmDialog(parent, Shortcuts.$S("UPDATE_COMPLETION_Message"),
				Shortcuts.$S("UPDATE_COMPLETION_Title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if (answer != JOptionPane.OK_OPTION)
			return;
		String script = String.join(" && ", commands).replace("\\", "\\\\").replace("\"", "\\\"");
		try
		{
			Process process = new ProcessBuilder("osascript", "-e",
					"do shell script \"" + script + "\" with administrator privileges").redirectErrorStream(true).start();
			if (process.waitFor() == 0)
			{
				commands.clear();
				return;
			}
			log.error("Update completion commands failed with exit code " + process.exitValue());
		}
		catch (Exception e)
		{
			log.error("Could not run the update completion commands", e);
		}
		JOptionPane.showMessageDialog(parent, Shortcuts.$S("UPDATE_COMPLETION_Failed"), Shortcuts.$S("Error"),
				JOptionPane.ERROR_MESSAGE);
	}

	/** @return the path quoted for the shell */
	static String quote(String path)
	{
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
