/*
 * Manages pause points as directories under a "pause" folder in the install directory. set creates
 * one directory per argument, ls prints the names present, clear deletes some or all of them, and
 * list prints every PausePoint with its help text. The folder's contents are the only state these
 * commands share, so a name created by set is what ls shows and clear matches.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.pause.PausePoint;
import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

@IcliDocBrief("Operations for setting up pause points")
public class Pause
{
	@IcliDocBrief("Returns a list of the names for pause breakpoints")
	public void execList(IcliInput i, IcliOutput o) throws IOException 
	{
		for (PausePoint p : PausePoint.values())
		{
			o.writeNvpLine(p.getPointName(), p.getHelpString());
		}
	}

	@IcliDocBrief("Returns a list of the current pause breakpoints in place")
	public void execLs(IcliInput in, IcliOutput o) throws IOException 
	{
        File installDir = Files.getInstallDir();
        File pauseDir = new File(installDir, "pause");
        if (pauseDir.exists()) 
        {
            // Each entry name is printed as it is. If writing one name fails, the failure is
            // logged and the remaining names are still printed.
            String[] children = pauseDir.list();
            for (int i = 0; i < children.length; i++) 
            {
                try
                {
                    o.writeLine(children[i]);
                }
                catch (IOException e)
                {
                    Logger.getLogger(Pause.class).warn("IOException", e);
                }
            }
        }
        // The trailing newline is written even when the folder is absent, so an empty listing
        // still ends its line.
        o.writeLine();
	}
		
	@IcliDocBrief("Sets a pause break")
	@IcliUsage("<point name>[<timespan>[m|s]]")
	@IcliUsageExample("BStart100s - Will pause for 100 seconds on backup start")
	public void execSet(IcliInput input, IcliOutput o) throws IOException 
	{
		File installDir = Files.getInstallDir();
		File pauseDir = new File(installDir, "pause");
		List<String> lines = input.getArgs();
		if (!pauseDir.exists())
		{
			pauseDir.mkdir();
		}
		// Each argument is used whole as a directory name, so a value such as BStart100s is stored
		// with its timespan suffix attached.
		for (String line : lines)
		{
			File newDir = new File(pauseDir, line);
			newDir.mkdir();
			o.write("Set " + newDir.getName());
		}

		o.writeLine();
	}

	@IcliDocBrief("Clears all pause breaks by default or removes a single specified pause break")
	public void execClear(IcliInput input, IcliOutput o) throws IOException
	{
		File installDir = Files.getInstallDir();
		File pauseDir = new File(installDir, "pause");
		String[] lines = input.getSplittedLine();
		if (pauseDir.exists())
		{
			String[] children = pauseDir.list();
			// Tokens from index 2 onward name the points to remove and are matched
			// case-insensitively against the existing entries. When no such token is given, every
			// entry is deleted.
			if (lines.length > 2)
			{
				for (int i = 2; i < lines.length; i++)
				{
					for (int j = 0; j < children.length; j++)
					{
						if (children[j].equalsIgnoreCase(lines[i]))
						{
							File f = new File(pauseDir, children[j]); 
							f.delete();
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < children.length; i++)
				{
					File f = new File(pauseDir, children[i]); 
					f.delete();
				}
			}
		}
		o.writeLine();
	}
}
