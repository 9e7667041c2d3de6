/*
 * Runs restores from the command line and lists the backup dates that can be restored.
 * execInitiate parses flags into local options, picks a date by index, packs the options into a
 * map for RestoreTaskOptions, and runs a PullRestoreTask through IcliTasks. Both commands build
 * their date list with dates(), so an index printed by execDates picks the same date in
 * execInitiate, as long as the dates do not change between the two calls.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.restore.PullRestoreTask;
import com.jalvelio.agentservice.restore.RestoreTaskOptions;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.agentservice.snapshotbackup.SnapshotRestore;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@IcliDocBrief("Handles restores")
public class Restore
{
	@IcliDocBrief("Initiates a restore")
    @IcliUsage("[-i <dateIndex>] [-p <extractPath>] [-fp <filterPath>] [-fe <filterExt>] [-fd <filterDate>]" + 
            	"[-t <toOriginal>] [-o <overWrite>] [-c <compression>] [-a <attributes>] [-e <emptyDirs>]")
    @IcliUsageExample("-i 12 -p /home/usr/temp/Restore -t -o -c -a")
	public void execInitiate(IcliInput i, IcliOutput o, UserSettings userSettings, ServiceImpl service, TaskExecutor executor, UserSettings settings) throws RpcException, Exception
	{
		List<String> args = i.getArgs();
		// Without -i the index stays 0, which selects the first date in the list.
		int dateIdx = 0;
		boolean original = false,
				overwrite = false,
				compression = false,
				permissions = false,
				restoreEmpty = false;
		Date filterDate = null;
		String filterPath = null, filterExt = null;
		// The default extract path is a Restore folder under the install directory; -p replaces
		// it.
		String restorePath = Files.getInstallDir().getAbsolutePath() + File.separatorChar + "Restore";
		
		// Flags that take a value advance j to use the next token. Flags without a value (-o, -c,
		// -a, -e, -t) only set a boolean, and unknown tokens are ignored.
		for(int j=0;j < args.size(); j++)
		{
			String arg = args.get(j);
			if(arg.equalsIgnoreCase("-i"))
		        try
		        {
		        	//Date index
		        	j++;  
		        	dateIdx = Integer.parseInt(args.get(j));
		        }
		        catch (NumberFormatException e)
		        {
		        	o.writeErrorLine("Invalid index");
		        	return;
		        }
			else if(arg.equalsIgnoreCase("-p")){
				//Restore path
	            j++;
	            restorePath = args.get(j);
			}
			else if(arg.equalsIgnoreCase("-fp")){
				//Filter path
	            j++;
	            filterPath = args.get(j);
			}
			else if(arg.equalsIgnoreCase("-fe")){
				//Filter ext
	            j++;
	            filterExt = args.get(j);
			}
			else if(arg.equalsIgnoreCase("-fd")){
				try
	            {
					//Filter date
					filterDate = new Date(new Long(args.get(++j)));
	            }
	            catch (Exception e)
	            {
	                o.writeErrorLine("Adding date");
	            }
			}
			else if(arg.equalsIgnoreCase("-o")){
	            overwrite = true;
			}
			else if(arg.equalsIgnoreCase("-c")){
				compression = true;
			}
			else if(arg.equalsIgnoreCase("-a")){
				permissions = true;
			}
			else if(arg.equalsIgnoreCase("-e")){
				restoreEmpty = true;
			}
			else if(arg.equalsIgnoreCase("-t")){
	            original = true;
			}
		}
		
		//Generate list
		List<java.util.Date> dates = dates(service);
		
		//Build parameters map
		Map<String,Object> opt = new HashMap<String, Object>();
		
		//Date
		Date idxDate = dates.get(dateIdx);
		// An -i index outside the list, e.g. 5 when there are three dates, makes dates.get throw
		// IndexOutOfBoundsException before any task exists. With -t the map gets "original" and no
		// "extractpath", so any -p value is dropped. The filter keys are added only when given,
		// while the four boolean keys are always present.
		opt.put("date", idxDate);
		//Path
		if(original || restorePath == null)
			opt.put("original", original);
		else
			opt.put("extractpath", restorePath);
		//Filter Path
		if(filterPath != null)
			opt.put("filterpath", filterPath);
		//Filter Ext
		if(filterExt != null)
			opt.put("filterext", filterExt);
		//Filter Date
		if(filterDate != null)
			opt.put("filterdate", filterDate);
		//Overwrite
		opt.put("overwrite", overwrite);
		//Compression
		opt.put("compression", compression);
		//Permissions
		opt.put("permissions", permissions);
		//Restore empty
		opt.put("restoreempty", restoreEmpty);
		
		o.writeLine("Restoring from date: " + idxDate);
		
		//Create task
		DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(new SnappedDecoupledIOSettings(settings));
		// userSettings goes to the task itself, while settings configures the decoupled stream
		// provider that the task is given.
		PullRestoreTask task = new PullRestoreTask(userSettings, decoupledStreamProvider, new RestoreTaskOptions(opt));		
		IcliTasks.executeTask(o, executor, task);		
	}

	@IcliDocBrief("Displays the index of the backup dates")
    public void execDates(IcliInput i, IcliOutput o, ServiceImpl service) throws Exception
	{
		List<java.util.Date> dates = dates(service);
		int j=0;
		for(Date date: dates)
		{
			// Indexes start at 0 and follow the list order, matching the -i value that
			// execInitiate expects.
			o.writeNvpLine("index " + j++, date);
		}
	}
	
	
	private List<Date> dates(ServiceImpl service) throws Exception
	{
		// When DR_DISK_RESTORE_SHOW is set, the dates of valid snapshot dumps are added after the
		// RPC dates, so they take the highest indexes.
		List<java.util.Date> dates = service.getRpcServices().getBackupDates();
		
		//Disk restore mode
		UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
		if(UserSetting.DR_DISK_RESTORE_SHOW.getBoolean(us) == true)
		{
			Iterator<SnapshotDump> it = SnapshotRestore.getValidSnapshotDumps();				
			while (it.hasNext())
			{
				SnapshotDump dump = it.next();
				dates.add(dump.getBackupDate());
			}
		}
		
		return dates;
	}
}
