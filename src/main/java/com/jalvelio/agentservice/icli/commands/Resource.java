/*
 * Shows and edits resource limits kept in user settings: disk IO delay, CPU priority, and heap
 * sizes for the service and the GUI. Each setter parses its single argument, checks it, puts it
 * into the settings, saves through the user settings manager and prints a confirmation. Any
 * exception, including a parse failure or an out-of-range value, is caught and printed as a "See
 * usage" line instead of being thrown.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.text.FormatUtils;

import java.io.IOException;

@IcliDocBrief("Resource managment options")
public class Resource
{
	/**
	 * Fetched once when the command object is created, so every method of this object reads and
	 * writes this same UserSettings instance.
	 */
	UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
	
	public void exec(IcliInput i, IcliOutput o) throws IOException
	{
		int disk = us.getInt(UserSetting.BACKUP_IO_DELAY.getKey(), 0);
		int cpu = us.getInt(UserSetting.BACKUP_PRIORITY.getKey(), 0);
		// The 1-6 priority that execCpu stores is shown as a percentage of the maximum, 6.
		cpu = FormatUtils.asPercentage(cpu, 6L);
		// Heap keys that are missing show as 0 MB because of the default argument.
		int serviceMem = us.getInt("service.heapsize", 0);
		int guiMem = us.getInt("application.heapsize", 0);
		
		o.writeNvpLine("\nCPU Usage    ", cpu+" %");
		o.writeNvpLine("Disk delay   ", disk+" ms");
		o.writeNvpLine("Memory       ", serviceMem+" MB");
		o.writeNvpLine("Memory (GUI) ", guiMem+" MB\n");		
	}
	
	@IcliDocBrief("Set disk delay (0:low - 100:high) (ms)")
    @IcliUsage("<value>")
    @IcliUsageExample("0")
    public void execDisk(IcliInput i, IcliOutput o) throws IOException 
	{
		try
		{
			int disk = Integer.parseInt(i.getArg(0, null));
			// The range error is thrown into the same catch as parse errors, so the user sees "See
			// usage: Value must be between 0 - 100".
			if(disk < 0 || disk > 100)
			{
				throw new Exception("Value must be between 0 - 100");
			}			
			us.put(UserSetting.BACKUP_IO_DELAY.getKey(), disk);
			BackupCoreFactory.getUserSettingsManager().saveUserSettings();
			o.writeLine("IO Disk delay set");
		} catch(Exception e)
		{
			o.writeLine("See usage: " + e.getMessage());
		}
	}
	
	@IcliDocBrief("Set CPU priority (1:low - 6:high)")
    @IcliUsage("<value>")
    @IcliUsageExample("6")
    public void execCpu(IcliInput i, IcliOutput o) throws IOException 
	{
		try
		{
			int cpu = Integer.parseInt(i.getArg(0, null));
			if(cpu < 1 || cpu > 6)
			{
				throw new Exception("Value must be between 1 - 6");
			}			
			us.put(UserSetting.BACKUP_PRIORITY.getKey(), cpu);
			BackupCoreFactory.getUserSettingsManager().saveUserSettings();
			o.writeLine("CPU priority set");
		} catch(Exception e)
		{
			o.writeLine("See usage: " + e.getMessage());
		}
	}
	
	@IcliDocBrief("Sets service memory (MB)")
    @IcliUsage("<value>")
    @IcliUsageExample("512")
	public void execMemory(IcliInput i, IcliOutput o) throws IOException
	{
		try
		{
			int mem = Integer.parseInt(i.getArg(0, null));
			// Zero or negative sizes are ignored: nothing is saved and nothing is printed.
			if(mem > 0)
			{
				us.put("service.heapsize", mem);
				BackupCoreFactory.getUserSettingsManager().saveUserSettings();
				o.writeLine("Service memory set, service restart required");
			}			
		} catch(Exception e)
		{
			o.writeLine("See usage: " + e.getMessage());
		}
	}
}
