/*
 * Prints a Python script for calling the RPC interface. The script is read from a template
 * resource, and its two port placeholders are filled from the user settings.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.util.exceptions.ResourceNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@IcliDocBrief("Remote Procedure Call - Interact with the client service")
public class Rpc
{
	@IcliDocBrief("Dumps a Python script that can be used to consume the RPC interface")
	public void execPyscript(IcliInput i, IcliOutput o) throws IOException, ResourceNotFoundException
	{
		int rpcPort = UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(Manager.getInstance().getCoreFactory().getUserSettings());
		int servicePort = UserSetting.SERVICE_PORT.getInt(Manager.getInstance().getCoreFactory().getUserSettings());
		
		//Load template script
		String rezPath = "pyTemplate.py";
		// The relative name looks up the template in the classpath package of Rpc. A null stream
		// means the template was not found, and ResourceNotFoundException is thrown.
		InputStream stream = Rpc.class.getResourceAsStream(rezPath);
		if(stream != null)
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String strline = null;
			StringBuilder b = new StringBuilder();
 
			// Every line is joined back with "\n", so the output uses that line ending whatever
			// the template used.
			while( (strline = reader.readLine()) != null){
				b.append(strline + "\n");
			}
 
			String scr = b.toString();
			// Every occurrence of each placeholder is replaced: ${icliPort} gets SERVICE_PORT and
			// ${rpcPort} gets SERVICE_RPC_SERVER_LOCALHOST_PORT.
			scr = scr.replace("${icliPort}", ""+servicePort);
			scr = scr.replace("${rpcPort}", ""+rpcPort);
			
			o.write(scr);
		}
		else
			throw new ResourceNotFoundException("Error loading stream", Rpc.class.getPackage().getName(), rezPath);
	}	
}
