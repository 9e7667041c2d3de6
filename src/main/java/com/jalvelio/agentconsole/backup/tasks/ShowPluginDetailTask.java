/*
 * Loads and shows the detail page for one plug-in tree node, but only while that node is still the
 * one selected in the backup selection panel. run starts an RpcPluginDetailLoader and hands it
 * this task. metaDataFound turns the node's metadata into a page factory, registers that factory
 * and records its content type. addData then fills the page with text. Both callbacks move onto
 * the Swing event thread and check the selection again, so a result for a node the user has left
 * is dropped. The shared contentType field links the two callbacks: addData ignores data until
 * metaDataFound has set it.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupNodeUtils;
import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.gui.backupselectiontree.DataLoadListener;
import com.jalvelio.agentframework.gui.menu.BstDetailViewNotificationSupport;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.util.DetailViewMetaInterpreter;
import com.jalvelio.util.entitymeta.EntityMetadataEvent;
import com.jalvelio.util.entitymeta.EntityMetadataListener;
import com.jalvelio.util.gui.xuml.TextComponentFactoryI;
import com.jalvelio.util.gui.xuml.TextComponentI;
import com.jalvelio.util.gui.xuml.XumlQuery;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.HtmlUtils;
import com.jalvelio.util.text.StringUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Task to load and show a plug-in detail display.
 */
public class ShowPluginDetailTask
implements Runnable, DataLoadListener<BackupTreeNode, String>, EntityMetadataListener
{
	private static final Logger log = Logger.getLogger( ShowPluginDetailTask.class );

	/**
	 * Each callback compares this node with the current selection before it touches the GUI.
	 */
	private final BackupTreeNode parentNode;
	/**
	 * Content type of the registered detail page. While it is null no page is ready and addData
	 * discards data. It is written only on the event thread.
	 */
	private String contentType;
	private final Plugin plugin;
	private final BackupSelectionPanel backupSelectionPanel;
	private final DetailViewMetaInterpreter detailViewMetaInterpreter;

	public ShowPluginDetailTask( BackupSelectionPanel backupSelectionPanel, BackupTreeNode parentNode,
			DetailViewMetaInterpreter detailViewMetaInterpreter )
	{
		this.backupSelectionPanel = backupSelectionPanel;
		this.parentNode = parentNode;
		this.detailViewMetaInterpreter = detailViewMetaInterpreter;
		// The plug-in is looked up once here, and later asked for BstDetailViewNotificationSupport
		// when a page is shown.
		this.plugin = BackupNodeUtils.getPlugin( parentNode );
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		if ( this.parentNode == null ) return;
		BackupTreeNode selected = this.backupSelectionPanel.getSelectedBackupTreeNode();
		if ( selected == null )
			return;
		// Skips the load if the selection moved to another node while this task was queued.
		if ( this.parentNode.equals( selected ) == false )
			return;

		// This task is given to the loader twice: as the constructor argument and as the listener
		// passed to startChildrenLoad.
		RpcPluginDetailLoader detailLoader = new RpcPluginDetailLoader( this );
		detailLoader.startChildrenLoad( this.parentNode,
				this, null );
	}

	public void addData( final boolean complete, BackupTreeNode source, final String data )
	{
		// Page updates run on the event thread. complete and data are final so that the inner
		// runnable can read them.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				final String type = ShowPluginDetailTask.this.contentType;
				if ( type == null ) return;
				BackupTreeNode selected = ShowPluginDetailTask.this.backupSelectionPanel.getSelectedBackupTreeNode();
				if ( selected == null || ShowPluginDetailTask.this.parentNode.equals( selected ) == false )
					return;
				// Brings the registered page to the front and returns it. A page that is not a
				// TextComponentI is shown but never receives text.
				Object component = ShowPluginDetailTask.this.backupSelectionPanel.displayDetailPage( type );
				if ( ShowPluginDetailTask.this.parentNode == null || component == null )
					return;
					
				TextComponentI textComponent =
					component instanceof TextComponentI ? (TextComponentI) component : null;
				// clear if no data
				if ( StringUtils.hasText( data ) == false )
				{
					if ( textComponent != null )
					{
						// For empty data, a complete call only finishes the page and keeps its
						// earlier text, while a partial call clears the text.
						if ( complete )
						{
							textComponent.complete();
						}
						else
						{
							try
							{
								textComponent.setText( "" );
							}
							catch ( Exception e )
							{
								log.error( "Could not clear data of component \"" + type + "\"", e );
							}
						}
					}
					return;
				}

				try
				{
					if ( component instanceof TextComponentI )
					{
						textComponent.setText( data );
						if ( complete )
							textComponent.complete();
							
						// After each update, every label with the error-indicator class is
						// coloured from its stripped text. "OK" or "--" gives black; anything
						// else, including null text, gives red. For example, "<html>OK</html>"
						// strips to "OK" and stays black.
						XumlQuery.$X( textComponent.getComponent(), ".error-indicator" )
							.each( new Operation<Component>()
							{
								public void perform( Component c )
								{
									if ( c instanceof JLabel == false ) return;
									JLabel l = (JLabel) c;
									String s = l.getText();
									// convert from HTML to text
									if ( s != null )
										s = HtmlUtils.stripHtml( s );
									if ( "OK".equals( s ) == false && "--".equals( s ) == false )
										l.setForeground( Color.RED );
									else
										l.setForeground( Color.BLACK );
								}
							} );
					}
				}
				catch ( Exception e )
				{
					log.error( "Could not add data to component \"" + type + "\"", e );
				}
			}
		} );
	}

	public void metaDataFound( final EntityMetadataEvent event )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// Cleared first, so that addData stops filling a stale page until the new factory
				// is registered.
				ShowPluginDetailTask.this.contentType = null;

				// ensure we are still interested in this metadata
				if ( ShowPluginDetailTask.this.parentNode == null ) return;
				BackupTreeNode selected =
					ShowPluginDetailTask.this.backupSelectionPanel.getSelectedBackupTreeNode();
				if ( selected == null )
					return;
				if ( ShowPluginDetailTask.this.parentNode.equals( selected ) == false )
					return;

				// Missing metadata and metadata the interpreter cannot turn into a factory both
				// end on the "*no-detail-page*" placeholder page.
				if ( event.getMetaData() == null )
				{
					ShowPluginDetailTask.this.backupSelectionPanel.displayDetailPage(
						"*no-detail-page*" );
					return;
				}
				TextComponentFactoryI factory = ShowPluginDetailTask.this.detailViewMetaInterpreter
						.interpretMetadata( event.getMetaData() );
				if ( factory == null )
				{
					ShowPluginDetailTask.this.backupSelectionPanel.displayDetailPage(
						"*no-detail-page*" );
					return;
				}
				// add and show metadata content
				try
				{
					ShowPluginDetailTask.this.backupSelectionPanel.addDetailPage( factory );
					// contentType was cleared at the start of this runnable, so here it always
					// takes the new factory's type.
					if ( ShowPluginDetailTask.this.contentType == null )
						ShowPluginDetailTask.this.contentType = factory.getContentType();
					Object page = ShowPluginDetailTask.this.backupSelectionPanel.displayDetailPage(
						ShowPluginDetailTask.this.contentType );
					// notify the plug-in
					if ( ShowPluginDetailTask.this.plugin != null )
					{
						BstDetailViewNotificationSupport listener =
							PluginUtil.queryPluginInterface( ShowPluginDetailTask.this.plugin,
								BstDetailViewNotificationSupport.class );
						if ( listener != null )
						{
							// The plug-in receives the tree node, its plug-in level and the page.
							// The cast needs displayDetailPage to have returned a JComponent; a
							// failure here is logged by the catch below.
							listener.detailViewShown( ShowPluginDetailTask.this.parentNode.getTreeNode(),
									BackupNodeUtils.getPluginNodeLevel( ShowPluginDetailTask.this.parentNode ),
									(JComponent) page );
						}
					}
				}
				catch ( Exception e ) { log.error( "Adding text component factory failed", e ); }
			}
		} );
	}
}
