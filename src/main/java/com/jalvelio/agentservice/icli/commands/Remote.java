/*
 * Shows and changes the settings of the remote-management RPC server. exec prints the stored
 * values. execEnable turns command-line flags into this object's fields, then saveSettings copies
 * them into the user settings and saves them, and then a RpcManagementTask runs through IcliTasks.
 * execDisable writes only the start flag before running its own task. The fields begin with the
 * defaults that saveSettings writes when execEnable gets no matching flag.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rpc.XmlRpcUtils;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.rman.RpcManagementTask;

import java.io.IOException;
import java.util.List;

@IcliDocBrief("Operations regarding remote access management")
public class Remote
{
	/**
	 * Each field feeds one SERVICE_RPC_SERVER_* setting in saveSettings, e.g. port goes to
	 * SERVICE_RPC_SERVER_PORT, remoteAccess to START and bindToAll to BINDALL.
	 */
	int port = 9091;
	String address = "";
	String username = "";
	String password = "";
	
	boolean remoteAccess = true;
	boolean bindToAll = true;
	boolean allowSp = true;
	boolean allowCustom = false;
	boolean serviceRunning = false;
	
	/**
	 * Prints eight name/value pairs read from the stored user settings, not from the fields of
	 * this object.
	 */
	public void exec(IcliInput i, IcliOutput o) throws IOException
	{
		UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();

	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_START.getKey(), UserSetting.SERVICE_RPC_SERVER_START.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getKey(), UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getKey(), UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_BINDALL.getKey(), UserSetting.SERVICE_RPC_SERVER_BINDALL.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_ADDRESS.getKey(), UserSetting.SERVICE_RPC_SERVER_ADDRESS.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_USER.getKey(), UserSetting.SERVICE_RPC_SERVER_USER.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_PORT.getKey(), UserSetting.SERVICE_RPC_SERVER_PORT.getString(us));
	    o.writeNvpLine(UserSetting.SERVICE_RPC_SERVER_PASS.getKey(), UserSetting.SERVICE_RPC_SERVER_PASS.getString(us));
	}
	
	@IcliDocBrief("Enables the remote management feature")
    @IcliUsage("[-port #] [-ip {address}] [-sp enable|disable] [-custom enable|disable] [-user {name}] [-pass {password}] ")
    @IcliUsageExample("-port 9093 -ip 192.168.0.1 -sp enable -custom enable -user admin -pass *****")
	public void execEnable(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
	{
		// XmlRpcUtils is initialized before any flag is parsed, so it is ready when -pass calls
		// getPasswordHash.
		XmlRpcUtils.init();
		
		List<String> args = i.getArgs();
		// Each flag takes the next token as its value by advancing j, and tokens that are not
		// flags are skipped. A non-numeric -port value makes parseInt throw NumberFormatException
		// out of the method before anything is saved.
		for(int j=0;j < args.size(); j++)
		{
			if(args.get(j).equalsIgnoreCase("-port"))
		    {
				j++;
				this.port = Integer.parseInt(args.get(j));
		    }
			else if(args.get(j).equalsIgnoreCase("-ip"))
		    {
				j++;
				this.address = args.get(j);
				// Giving an address turns off binding to all interfaces, so BINDALL is saved as
				// false together with the address.
				bindToAll = false;
		    }
			else if(args.get(j).equalsIgnoreCase("-sp"))
		    {
				j++;
				// Only the word "disable" changes allowSp; any other value leaves it as it was.
				// -custom below works the same way, but with "enable".
				if(args.get(j).equalsIgnoreCase("disable"))
					allowSp = false;
		    }
			else if(args.get(j).equalsIgnoreCase("-custom"))
		    {
				j++;
				if(args.get(j).equalsIgnoreCase("enable"))
					allowCustom = true;
		    }
			else if(args.get(j).equalsIgnoreCase("-user"))
		    {
				j++;
				this.username = args.get(j);
		    }
			else if(args.get(j).equalsIgnoreCase("-pass"))
		    {
				try
				{
					j++;
					// The stored value is whatever getPasswordHash returns, not the typed text. If
					// that call throws, the command stops here: no settings are saved and no task
					// runs.
					this.password = XmlRpcUtils.getPasswordHash(args.get(j));
				}
				catch(Exception ex)
				{
					o.writeLine("Invalid password");
					return;
				}
		    }
			
		}

		// remoteAccess must be true before saveSettings, or the block that writes the parsed
		// values would be skipped.
		this.remoteAccess = true;
		saveSettings();
		
		// The settings are saved before this task, built with argument 2, is handed to IcliTasks
		// to run on the executor with output to o.
		RpcManagementTask task = new RpcManagementTask(2);
		IcliTasks.executeTask(o, executor, task);
	}
	
	@IcliDocBrief("Operations regarding remote access management")
    public void execDisable(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
	{
		// Only SERVICE_RPC_SERVER_START changes here. The other remote settings keep their stored
		// values because saveSettings skips them when remoteAccess is false.
		this.remoteAccess = false;
		saveSettings();
		
		RpcManagementTask task = new RpcManagementTask(1);
		IcliTasks.executeTask(o, executor, task);
	}
	
	/**
	 * Returns false if saving throws IOException, though the in-memory settings have already been
	 * changed by then. Neither caller here checks the result.
	 */
	private boolean saveSettings()
	{
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        
        UserSetting.SERVICE_RPC_SERVER_START.setValue(settings, this.remoteAccess);
        
        if(this.remoteAccess) {
        	UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.setValue(settings, this.allowSp);
        	UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.setValue(settings, this.allowCustom);
        	UserSetting.SERVICE_RPC_SERVER_BINDALL.setValue(settings, this.bindToAll);
        	UserSetting.SERVICE_RPC_SERVER_ADDRESS.setValue(settings, this.address);
        	UserSetting.SERVICE_RPC_SERVER_USER.setValue(settings, this.username);
        	UserSetting.SERVICE_RPC_SERVER_PORT.setValue(settings, this.port);
        	UserSetting.SERVICE_RPC_SERVER_PASS.setValue(settings, this.password);
        }
        
		try {
			BackupCoreFactory.getUserSettingsManager().saveUserSettings();
		} catch (IOException io)
		{
			return false;
		}
		return true;
	}
}
