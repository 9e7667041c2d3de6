/*
 * Console commands that set system-wide backup exclusions, keeping each in the user settings and
 * pushing it to the local service over RPC. File patterns and the exclusion date travel together
 * in one map to setSystemSettings, so each of those two commands resends the other's stored value.
 * Folders go separately through setGlobalExclusions. Each command calls the service before
 * settings.save, so settings are saved only after the call returns normally.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@IcliDocBrief("System-wide exclusion managment")
public class Global {

	/**
	 * Fetched once at construction from the core factory and used by every command of this
	 * instance.
	 */
	UserSettings settings;

	public Global() {
		settings = Manager.getInstance().getCoreFactory().getUserSettings();
	}
	
	@IcliDocBrief("Set global file exclusions")
	@IcliUsage("<files> | -clear")
	@IcliUsageExample("*.mp3 file?.doc specific.file")
	public void execFile(IcliInput i, IcliOutput o) throws IOException {
		String arg = i.getArg(0, null);
		if(arg != null) {
			try {
				Map<String, Object> files = new LinkedHashMap<String, Object>();
				MainRpcServices service;
				service = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance(MainRpcServices.class, "service");
				// The stored date exclusion is sent along so the service receives both values, and
				// with -clear the map carries no filetypes entry.
				if(settings.containsKey(UserSetting.BACKUP_EXCLUSION_DATE_SPEC.getKey())) {
					files.put("excludedate", settings.getString(UserSetting.BACKUP_EXCLUSION_DATE_SPEC.getKey()));
				}
				
				if(arg.equalsIgnoreCase("-clear")) {
					settings.remove(UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.getKey());
				} else {
					// The remaining arguments are joined with ';', e.g. *.mp3 file?.doc becomes
					// *.mp3;file?.doc.
					for(int j = 1; i.getArg(j, null) != null; j++) {
						arg += ";" + i.getArg(j, null);
					}
					files.put("filetypes", arg);
					settings.setString(UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.getKey(), arg);
				}
				
				service.setSystemSettings(files);
				settings.save();
				o.writeLine("File exclusions updated");
				
			} catch(Exception e) {
				o.writeErrorLine(e.getMessage());
			}
		} else {
			o.writeLine("See usage");
		}
	}

	@IcliDocBrief("Set the global date exclusion")
	@IcliUsage("<yyyy-mm-dd> | -clear")
	@IcliUsageExample("1970-01-01")
	public void execDate(IcliInput i, IcliOutput o) throws IOException {
		String arg = i.getArg(0, null);
		if(arg != null) {
			try {
				Map<String, Object> files = new LinkedHashMap<String, Object>();
				MainRpcServices service;
				service = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance(MainRpcServices.class, "service");
				DateFormat storeDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				
				if(settings.containsKey(UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.getKey())) {
					files.put("filetypes", settings.getString(UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.getKey()));
				}
				
				if(arg.equalsIgnoreCase("-clear")) {
					settings.remove(UserSetting.BACKUP_EXCLUSION_DATE_SPEC.getKey());
				} else {
					// Parsing then reformatting normalises the date, and since SimpleDateFormat is
					// lenient by default, 2020-1-5 becomes 2020-01-05 and 2020-13-01 rolls over to
					// 2021-01-01. Unparseable text throws ParseException, which the catch below
					// reports.
					arg = storeDateFormat.format(storeDateFormat.parse(arg));
					files.put("excludedate", arg);
					settings.setString(UserSetting.BACKUP_EXCLUSION_DATE_SPEC.getKey(), arg);
				}
				
				service.setSystemSettings(files);
				settings.save();
				o.writeLine("Date exclusion updated");
				
			} catch(Exception e) {
				o.writeErrorLine(e.getMessage());
			}
		} else {
			o.writeLine("See usage");
		}
	}

	@IcliDocBrief("Set global folder exclusions (no wildcard or path seperator characters allowed)")
	@IcliUsage("<folders> | -clear")
	@IcliUsageExample("dev lib etc")
	public void execFolder(IcliInput i, IcliOutput o) throws IOException {
		String arg = i.getArg(0, null);
		if(arg != null) {
			try {
				// No file list is sent with folder exclusions, only the folder list.
				List<String> files = Collections.emptyList();
				List<String> folders = new ArrayList<String>();
				MainRpcServices service;
				service = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance(MainRpcServices.class, "service");
				
				if(arg.equalsIgnoreCase("-clear")) {
					// Clearing sends an empty folder list and removes the stored value.
					folders = Collections.emptyList();
					settings.remove(UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC.getKey());
				} else {
					folders.add(arg);
					for(int j = 1; i.getArg(j, null) != null; j++) {
						// The stored form joins folders with '*', e.g. dev lib etc becomes
						// dev*lib*etc, while the service receives them as a list.
						arg += "*" + i.getArg(j, null);
						folders.add(i.getArg(j, null));
					}
					settings.setString(UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC.getKey(), arg);
				}
				
				service.setGlobalExclusions(files, folders);
				settings.save();
				o.writeLine("Folder exclusions updated");
				
			} catch(RpcException e) {
				o.writeErrorLine(e.getMessage());
			}
		} else {
			o.writeLine("See usage");
		}
	}
	
}
