/*
 * Asks the main service over local RPC to start an update check and prints whether a check began
 * or one was already queued or running; RPC failures are printed as an error line.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;

import java.io.IOException;

@IcliDocBrief("Update the client")
public class Update 
{
	public void exec(IcliInput i, IcliOutput o) throws IOException
	{
		try
		{
			MainRpcServices mainRpcClient = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance( MainRpcServices.class, null );
			boolean checking = mainRpcClient.checkForUpdate();
			o.writeLine(checking ? "Checking for update..." : "Update task is already queued or running");
		} 
		catch ( RpcException e )
		{
			o.writeErrorLine(e.getMessage());
		}
	}
}
