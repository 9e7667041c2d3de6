/*
 * Sends a text request to the plug-in behind the tree's selected node and passes the response or
 * the error back to the TextRequest. The node is captured when the task is built. verifyState lets
 * a caller reject a missing selection or a node that is not a plug-in node. run makes the call
 * synchronously on its own thread, and both outcomes are delivered on the event thread, where the
 * node's loading state ends.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupTreeNodeUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.util.gui.xuml.TextRequest;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class TextRequestTask implements Runnable
{
	private final TextRequest request;
	private final BackupTreeNode node;
	private final JTree tree;

	public TextRequestTask( JTree tree, TextRequest request )
	{
		this.tree = tree;
		// The selection is taken here, so changing the selection later does not redirect the
		// request.
		this.node = BackupTreeNodeUtils.getSelectedBackupTreeNode( tree );
		this.request = request;
	}

	public void verifyState() throws Exception
	{
		if ( this.node == null )
			throw new IllegalStateException( "No node selected" );
		switch ( this.node.getNodeType() )
		{
		case PLUGIN:
		case PLUGIN_NODE:
		case PLUGIN_ITEM:
			break;
		default:
			throw new IllegalStateException( "Selected node must be a plug-in or a plug-in item" );
		}
	}

	public void run()
	{
		try
		{
			// Marks the node busy and repaints, so the tree shows it loading while the request is
			// pending.
			this.node.loadingStarted();
			this.tree.repaint();

			String response;
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			response = service.sendPluginRequest( this.node, this.request.getRequest() );

			responseReceived( response );
		}
		catch ( Exception e )
		{
			requestFailed( e );
			this.node.loadingCompleted();
		}
	}

	public void responseReceived( final String response )
	{
		// The response is stored on the calling thread before notifyComplete runs on the event
		// thread, so listeners can already read it.
		this.request.setResponse( response );
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				TextRequestTask.this.request.notifyComplete();
				TextRequestTask.this.node.loadingCompleted();
			}
		} );
	}

	public void requestFailed( final Exception error )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				TextRequestTask.this.request.notifyFail( error );
				TextRequestTask.this.node.loadingCompleted();
			}
		} );
	}
}
