/*
 * Implements the command-line operations on backup sets. They list sets, export, save the active
 * set, and change how file-system nodes in the active set are selected. execLs feeds each set
 * through doTransform. That method fetches the set's XML over RPC and adds attributes and child
 * elements built from account settings, application defaults, the lockdown property store, the
 * global folder exclusions, the mandatory file list and the filter definitions. It then applies
 * the selection-cli.xslt resource. Include, exclude and deselect modify nodes of the active backup
 * set, and execSave calls save on that set.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backupset.export.BackupsetExport;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.settings.MandatoryFilesPersist;
import com.jalvelio.util.csv.CsvIterator;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.xml.XmlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Backup selection management.
 */
@IcliDocBrief("Commands pertaining to the backup selection")
public class Selection
{
	/**
	 * Used by getSystemExclusionDate to log a failed date load.
	 */
	private static Logger log4j = Logger.getLogger(Selection.class);
	
	@IcliDocBrief("Lists all backup sets in the format Index:Name:GUID")
	public void execLssets(IcliInput i, IcliOutput o, BackupSetManagerI backupSetManager) throws IOException
	{
		BackupSetList bs = backupSetManager.listBackupSets();	
		BackupSetId[] bsIdList = bs.list();
		
		for (BackupSetId id : bsIdList) {   			
			String n = id.getName();
			// The default set is always shown as "Default" whatever its stored name, the same rule
			// doTransform uses for its name attribute.
			if (id.isDefaultBackupSet())
				n = "Default";
			// For example, a default set numbered 1 prints as "1:Default:" followed by its GUID.
			o.writeLine("%d:%s:%s", id.getNumber(), n, id.getGUID().toString());
		}
	}	
	
	/** List backup sets.
	 */
	@IcliDocBrief("Lists backup sets and selections")
	@IcliUsage("[backupset]")
	@IcliUsageExample("default")
	public void execLs(IcliInput i, IcliOutput o) throws IOException
	{
		 try {	
			// With no argument, every set is transformed. A name is matched case-insensitively,
			// and "Default" in any case also selects the default set through its flag.
			String bsName = i.getArg(0, null);		
			BackupSetManagerI backupSetManager = Manager.getInstance().getBackupSetManager();
			BackupSetList bs = backupSetManager.listBackupSets();				
							
			BackupSetId[] bsIdList = bs.list();
			//Transform on demand		
			for (BackupSetId id : bsIdList) {
				
				if (bsName != null){					
					if (bsName.equalsIgnoreCase("Default") && id.isDefaultBackupSet()){						
						o.writeLine(doTransform(id));						
					}
					else if (id.getName().equalsIgnoreCase(bsName)){
						o.writeLine(doTransform(id));						
					}			
				}
				else
					o.writeLine(doTransform(id));							
				o.writeLine("");
				
			}
		} catch (Exception e){
			// An exception from any set, including one thrown by doTransform, prints only its
			// message and stops the loop for the remaining sets.
			o.writeErrorLine(e.getMessage());
		}
	}
	
	/**
	 * Exports the loaded backup set to a file
	 * @param i
	 * @param o 
	 * @throws IOException
	 */
	@IcliDocBrief("Lists backup sets and selections")
	@IcliUsage("<target file>")
	@IcliUsageExample("default")
	public void execExport(IcliInput i, IcliOutput o) throws IOException
	{
		
		String fileName = i.getArg(0, null);
		if (fileName != null){
			// A relative file name resolves against the process working directory, following
			// java.io.File.
			BackupsetExport.doTransform(new File(fileName));	
			o.writeLine();
		}
		else 
			o.writeErrorLine("File name expected");		
		
	}
	
	/** Save backup set to disk.
	 */	
	@IcliDocBrief("Commits the backup set to disk")
	public void execSave(IcliInput i, IcliOutput o, BackupSetManagerI backupSetManager) throws IOException
	{
		try {	
			BackupSetI backupSet = backupSetManager.getActiveBackupSet();
			backupSet.save();
			o.writeLine("");
		} catch (Exception e){
			// Failures from both the lookup and save are rethrown as one IOException that keeps
			// the original as its cause.
			IOException exception = new IOException(e.getMessage());
			exception.initCause(e);
			throw exception;
		}
	}
	
	/** Deselect. */
	@IcliDocBrief("Deselects a node")
	@IcliUsage("<full path>")
	public void execDeselect(IcliInput i, IcliOutput o) throws IOException
	{
		SelectionNode node = null;
		try {	
			String fullpath = i.getArg(0, null);
			if (fullpath == null) {
				o.writeErrorLine("No node path, see usage");
				return;
			}
			BackupSetManagerI backupSetManager = Manager.getInstance().getBackupSetManager();
			BackupSetI backupSet = backupSetManager.getActiveBackupSet();
			// The lookup passes false for both flags, where includeOrExlude passes true; a null
			// result is reported below as "Node not found".
			node = backupSet.findFileSystemSelectionNode(fullpath, false, false);
			
		} catch (Exception e1){
			// Lookup failures are rethrown unchecked, carrying only the message.
			throw new RuntimeException(e1.getMessage());
		}			

		if (node != null) {
			// An empty flag set drops USER, PERSISTENT and any INCLUDED or EXCLUDED flag. Unlike
			// include and exclude, SelectionUtils.updateSelection is not called afterwards.
			node.setSelectionSet(EnumSet.noneOf(NodeFlag.class));
			o.writeLine();
		} else {
			throw new RuntimeException("Node not found");
		}
	
	}
	
	/** Include. */
	@IcliDocBrief("Includes a node")
	@IcliUsage("<full path>")
	public void execInclude(IcliInput i, IcliOutput o) throws IOException
	{
		includeOrExlude(i, o, true);
	}

	/** Exclude. */
	@IcliDocBrief("Excludes a node")
	@IcliUsage("<full path>")
	public void execExclude(IcliInput i, IcliOutput o) throws IOException
	{
		includeOrExlude(i, o, false);
	}
	/**
	 * Shared by execInclude and execExclude. The boolean only chooses between the INCLUDED and
	 * EXCLUDED flags.
	 */
	private void includeOrExlude(IcliInput i, IcliOutput o, boolean include) throws IOException
	{
		SelectionNode node = null;
		try {
			String fullpath = i.getArg(0, null);
			if (fullpath == null) {
				o.writeErrorLine("No node path, see usage");
				return;
			}
			BackupSetManagerI backupSetManager = Manager.getInstance().getBackupSetManager();
			BackupSetI backupSet = backupSetManager.getActiveBackupSet();
			node = backupSet.findFileSystemSelectionNode(fullpath, true, true);
		} catch (Exception e1){
			// Lookup failures are wrapped unchecked with the original exception as cause, unlike
			// execDeselect, which keeps only the message.
			throw new RuntimeException(e1);
		}
		if (node != null) {
			// The check runs before any flag is set, so both include and exclude fail on a node
			// that isExcluded reports.
			if(node.isExcluded()){
				throw new RuntimeException("The backup folder you have selected is excluded and will not be backed up."); 
			}
			// The whole flag set is replaced; including a node, for example, leaves exactly {USER,
			// PERSISTENT, INCLUDED}.
			node.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, include ? NodeFlag.INCLUDED : NodeFlag.EXCLUDED));
			// Runs only after the node's own flags are set, so the update starts from the new
			// selection.
			SelectionUtils.updateSelection(node);
			o.writeLine();
		} else {
			throw new RuntimeException("Node not found"); 
		}
	}
	
	
	/**
	 * extracts account name of the user.
	 * @return
	 */
	private String getAccountName()
	{
		Properties props = BackupCoreFactory.getAccountSettings();		//XXX retrieving synced values (or to the disk??)
		// Read from the "suser" key of the account settings; doTransform writes it as the
		// account-name attribute.
		return props.getProperty("suser");
		
	}
	
	/**
	 * returns the group name of the user's app.
	 * @return
	 */
	private String getGroupName()
	{
		AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
		// The GROUP_NAME default, or the fallback, is returned in upper case.
		return defaults.getString("GROUP_NAME", Shortcuts.$S("unknown")).toUpperCase();
	}
		
	/**
	 * returns the name of the storage platform.
	 * @return
	 */
	private String getStoragePlatformName()
	{
		AppDefaultsI appDefaults = Manager.getInstance().getCoreFactory().getDefaults();
		String accountServer = "";
		try {
			String server = null;
			server= appDefaults.getString("SSL_SERVER");	
			// A value such as "host:8443" is reduced to "host". Any exception, including one from
			// a missing setting, makes the method return an empty string.
			String[] serverSplit = server.split(":");
			if (serverSplit.length > 1) 
				server = serverSplit[0];
			if (server == null)
				return accountServer;
			else  
				accountServer = server;
		} catch (Exception e) {
			return accountServer;
		}
		return accountServer;
	}
	
	/** helper function get lockdown extension list.
	 * @throws IOException 
	 */
	private static Iterable<String> getSystemFilters() throws IOException 
	{
		
			
		PropertyStore propertyStore = PropertyStore.getLockDownPropertyStore();
		Properties properties = propertyStore.getProperties();
		String  filter = null;

		// Semicolons become commas before CSV iteration, so "mp3;avi" yields two entries. With no
		// filetypes property, an empty iterable is returned.
		filter = properties.getProperty("filetypes");
		if (filter != null) 
			return new CsvIterator(filter.replaceAll(";", ","));
		else
			return Itq.emptyIterable();
	}

	/** helper function  get lockdown exclusion date. */
	private static Date getSystemExclusionDate()
	{
		try {
			PropertyStore propertyStore = PropertyStore.getLockDownPropertyStore();
			Properties properties = propertyStore.getProperties();
			// Expects yyyy-MM-dd. Any failure, including a missing excludedate property, logs a
			// warning and returns null, so doTransform then adds no ExcludeOlderThan element.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dateStr = properties.getProperty("excludedate");
			return dateFormat.parse(dateStr);
		} 
		catch (Exception e){
			log4j.warn("Error loading system date filter: ", e);
			return null;
		}
	}

	/**
	 * Data is loaded out of the XML from RPC, stuffed into the selection-cli.xslt and the result returned
	 *  
	 * @param bsid
	 * @return
	 * @throws Exception
	 */
	private String doTransform(BackupSetId bsid) throws Exception
	{
		// The stylesheet is looked up relative to the Rpc class. When it is absent, the method
		// returns the literal text at the end instead of throwing.
		InputStream stream = Rpc.class.getResourceAsStream("selection-cli.xslt");

		String xslt = null;

		if (stream != null) 
		{		
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String strline = null;
			StringBuilder builder = new StringBuilder();
			// Each line is re-terminated with "\n", so the stylesheet text always ends with a
			// newline.
			while ((strline = reader.readLine()) != null)
			{	
				builder.append(strline+"\n");				
			}
			xslt = builder.toString();			
			stream.close();
			
			// KK is the 0 to 11 hour with an AM/PM marker, so 13:05 formats as "01:05 PM".
			DateFormat datetimeFormat= new SimpleDateFormat("d MMM yyyy KK:mm a");
			DateFormat dateFormat= new SimpleDateFormat("d MMM yyyy");
			String s = BackupCoreFactory.getRpcServices().getBackupSetXML(bsid);			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed backup set XML
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			// The RPC string is turned into bytes with the platform default charset before
			// parsing.
			Document	doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes()));			
			Element root = doc.getDocumentElement();
				
 			//stuff the information derived from other sources into the backup set

			//fixed datatime
			root.setAttribute("date", datetimeFormat.format(new Date()));			

			//backupset name
			String name= bsid.isDefaultBackupSet()?"Default": bsid.getName();
			// The default set is named "Default", matching execLssets.
			root.setAttribute("name", name);
			
			//account information
			root.setAttribute("brand", AppGlobals.getProperty("app.brand"));
			// The first character of the trimmed app.version is dropped and the build number
			// appended; for example "v2.1" with build "30" gives "2.1.30".
			root.setAttribute("client-version",  AppGlobals.getProperty("app.version").trim().substring(1)+ '.' +AppGlobals.getProperty("app.build.number"));			
			root.setAttribute("account-name", getAccountName());		
			root.setAttribute("account-group", getGroupName());  //should perhaps add a helped to appdeafult used by backupsetmanager & this (user guid)?
			root.setAttribute("storage-platform", getStoragePlatformName()); // should perhaps add a helped to appdeafult used by backupsetmanager & this (user guid)?
			
			root.setAttribute("file-separator", System.getProperty("file.separator") );
						
			//system settings			
			//lockdown filters
			Element el = doc.createElement("SystemExclusions");
			// SystemExclusions holds the lockdown extension filters and the optional exclusion
			// date.
			root.appendChild(el);

			Element elExt = doc.createElement("Extensions");
			// Any failure while reading the lockdown filters leaves Extensions empty, and it is
			// still appended below.
			try {
				for (String s1: getSystemFilters()) {
					Element elFil = doc.createElement("filter");					
					elFil.setAttribute("def", s1);					
					// Each lockdown extension becomes a filter element marked as an exclusion.
					elFil.setAttribute("select", "exclude");
					elExt.appendChild(elFil);					
				}
				
			} catch (Exception ignore) {
			}	
		
			el.appendChild(elExt);
			
			//lockdown filter date
			Date exDate = getSystemExclusionDate();
			// ExcludeOlderThan is added only when the lockdown date parsed, formatted as in "5 Mar
			// 2013".
			if (exDate != null) {
				elExt = doc.createElement("ExcludeOlderThan");				
				elExt.setAttribute("date", dateFormat.format(exDate));				
				el.appendChild(elExt);
			}			
			el.appendChild(elExt);
			
			//global exclusions...
			el= doc.createElement("GlobalExclusions");
			
			//Get global folder exclusions from the local service
			MainRpcServices service = RpcFacade.client(MainRpcServices.class);
			// Each global folder exclusion reported by the local service becomes a folder element
			// under GlobalExclusions.
			for (String s2 : service.getGlobalFolderExclusions() ) {
				Element folderEl= doc.createElement("folder");
				folderEl.setAttribute("name", s2);
				el.appendChild(folderEl);				
			}
			root.appendChild(el);
			
			//MandatoryPatching
			el= doc.createElement("MandatoryPatching");
			//get Mandatory Files			
			for (String s3: MandatoryFilesPersist.loadAndSortMandatoryFileList(Manager.getInstance().getCoreFactory().getUserSettings())) {
				// Each mandatory file from the user settings becomes a file element, in the order
				// loadAndSortMandatoryFileList returns.
				Element fileEl= doc.createElement("file");
				fileEl.setAttribute("name", s3);
				el.appendChild(fileEl);
				
			}			
			root.appendChild(el);		
			
			//Filter 'definitions
			el= doc.createElement("FilterDef");
			// Every filter known to the filter manager is written with its name and definition,
			// for the stylesheet to use.
			FilterI[]  filters = Manager.getInstance().getCoreFactory().getFilterManager().getAll();
			for(FilterI filter : filters) {									
				Element filterEl= doc.createElement("Filter");
				filterEl.setAttribute("name", filter.getName());				
				filterEl.setAttribute("def", filter.getDefinition());
				el.appendChild(filterEl);
				
			}
			root.appendChild(el);			
		
			// The enriched root is serialized back to text, because XmlUtil.transform takes the
			// XML and the stylesheet as strings.
			s= XmlUtil.xmlDomToString(root);			
			return XmlUtil.transform(s, xslt);		
			
		} 
		return "selection-cli.xslt not found";
	}	

}
