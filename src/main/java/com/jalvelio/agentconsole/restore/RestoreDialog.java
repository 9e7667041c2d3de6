/*
 * Collects restore settings from the user in a Swing dialog and turns them into an ExtractOptions
 * object that callers read through getOptions once the dialog has closed. The constructors first
 * gather one options page per registered plug-in. They then build the general panel from the
 * stored UserSettings and decide how to show it: alone, as the first tab beside the plug-in pages,
 * or replaced entirely by the EXCHANGE_SIR2 page. The Restore button runs each plug-in page's
 * onFinish, copies the controls into a new ExtractOptions, writes the choices back to the
 * settings, saves them and closes. Cancel and the close box close without assigning opt.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreOptionsPage;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.Empty;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.DialogIconUpdate;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Acts as its own listener for the buttons (by action command), the destination and restore-type
 * radio buttons (by event source) and the show/hide options link (by mouse click).
 */
@SuppressWarnings("serial")
public class RestoreDialog extends BaseDialog implements ActionListener, ChangeListener, MouseListener
{
	private final static Logger log = Logger.getLogger( RestoreDialog.class );

	private JPanel mainPanel;
	private JPanel destinationPanel;
	private JPanel optionPanel;
	private JPanel restoreTypePanel;

	public JRadioButton originalRb;
	public JRadioButton tempFolderRb;
	public JRadioButton fastestRb; 
	public JRadioButton resumeRb;

	private JLabel descriptionLabel;
	private JCheckBox recurseCb;
	private JCheckBox restoreEmptyCb;
	private JCheckBox writeCb;
	private JCheckBox restorePermissionsCb;
	private File restoreDir;
	private JTextField restorePathTf;
	private JButton browseBt;
	private JLabel showOptionsLnk;
	
	private HelpFrame help;
	
	/**
	 * Stays null until okClicked passes every check, so getOptions returns null after Cancel,
	 * after closing the window, or when a page vetoes and the user then cancels.
	 */
	ExtractOptions opt;
	
	private UserSettings settings;
	
	/**
	 * Read when Help is first pressed; initDialog switches it to the SIR help page when that page
	 * takes over the dialog.
	 */
	private String helpLink = "help/restore.html";

	/**
	 * Maps a plug-in hex UID to its first restore page; insertion order follows plug-in
	 * registration order and becomes the tab order.
	 */
	private Map<String,RestoreOptionsPage> pluginPages;
	
	/**
	 * When true, the destination has no original-location choice: toOriginal and opt.original are
	 * forced false and originalRb and tempFolderRb are never created.
	 */
	private boolean vssSelected = false;
	
	public RestoreDialog( JFrame parent, boolean modal, boolean vssSelected )
	{
		super( parent );
		this.vssSelected = vssSelected;
		
		setTitle( Shortcuts.$S( "RESTORE_D_Restore_file_options" ));
		setModal( modal );
		
		// Must run before initDialog, which reads pluginPages to decide between a plain panel,
		// tabs or the SIR page.
		initAdditionalPages();
		initDialog();

		setMinimumSize( this.getSize() );

		pack();
		setLocationRelativeTo( parent );
	}
	
	/**
	 * Leaves vssSelected false, so this form always offers the original-location and folder radio
	 * buttons.
	 */
	public RestoreDialog( JDialog parent, boolean modal )
	{
		super( parent );
		
		setTitle( Shortcuts.$S( "RESTORE_D_Restore_file_options" ));
		setModal( modal );
		
		initAdditionalPages();
		initDialog();

		setMinimumSize( this.getSize() );

		pack();
		setLocationRelativeTo( parent );
	}

	private void initAdditionalPages()
	{
		// A failure while listing plug-ins replaces the map with an empty one, so the dialog still
		// opens with only the general panel; a failure for a single plug-in is logged and the
		// remaining plug-ins are still tried.
		try 
		{
			pluginPages = new LinkedHashMap<String, RestoreOptionsPage>();
			for (Plugin plugin : Manager.getInstance().getRegisteredPlugins())
			{
				try
				{
					// Only supply the first restore page of each plug-in to the view
					for ( RestoreOptionsPage rop : PluginUtil.getRestoreOptionsPages( plugin ))
					{
						// The plug-in whose hex UID is "29" is added only when vssSelected is
						// true; every other plug-in's first page is always added. The break runs
						// either way, so later pages of a plug-in are never looked at.
						if ( !plugin.getHexUID().equalsIgnoreCase( "29" ) || vssSelected )
							pluginPages.put( plugin.getHexUID(), rop );
						break;
					}
				}
				catch (Exception e)
				{
					log.warn("Exception" ,e);
				}					
			}
		}
		catch (Exception e)
		{
			pluginPages = Empty.getMap();
			log.warn("Exception" ,e);
		}
	}

	public ExtractOptions getOptions() 
	{
		return opt;
	}
	
	public void setVssOptions() 
	{
	}
	
    /**
     * Silently invoke the named no-argument method on an object. Return the
     * exception thrown by the call, if any.
     * @param o Object
     * @param methodName name of the method 
     * @return an exception or null
     */
    private Throwable invokeUnobtrusive( Object o, String methodName ) 
    {
    	// Looks up a public no-argument method by name. A missing method yields null. A runtime or
    	// reflection failure is logged and also yields null. Only an exception thrown by the
    	// invoked method itself is returned, unwrapped from InvocationTargetException.
    	if ( o == null ) 
    		return null;
		
    	try 
		{
			try 
			{				
				Method onFinish = o.getClass().getMethod( methodName);
				onFinish.invoke( o, new Object[]{} );
			} 
			catch ( NoSuchMethodException e ) 
			{
			} 
			catch ( RuntimeException e ) 
			{
				// Rethrown only to reach the outer catch of Throwable, where it is logged instead
				// of being returned.
				throw e;
			}
		} 
		catch(InvocationTargetException e) 
		{
			return e.getCause();
		} 
		catch(Throwable e ) 
		{
			log.warn( "Restore dialog error", e );
		}
		return null;
	}

    private void okClicked()
    {
    	// Perform unobtrusive actions. They can veto closing of the dialog
    	for ( RestoreOptionsPage page : Itq.from( pluginPages.values() ))
    	{
			// Pages without a public onFinish are skipped. A VetoException keeps the dialog open
			// silently. Another exception with a message is shown as an error and also keeps the
			// dialog open. One whose message is null is ignored and the loop continues.
			Throwable t = this.invokeUnobtrusive( page, "onFinish" );
			
			if ( t instanceof VetoException )
			{
				return;
			}
			else if ( t != null )
			{
				String s = t.getMessage();
				if ( s != null )
				{
					JOptionPane.showMessageDialog( this, 
						Shortcuts.$S( s ), 
						Shortcuts.$S( "{0}: Error", page.getPageTitle() ), 
						JOptionPane.ERROR_MESSAGE );
					return;
				}
			}    		
    	}

    	if ( Manager.isServerEdition() )
    	{
    		// Written to the settings object before the overwrite confirmation, so it stays
    		// changed in memory even if the user answers No and the save below is never reached.
    		UserSetting.RESTORE_HOT_DECOMPRESS.setValue( settings, fastestRb.isSelected() );
    	}
    	
    	// When overwrite is ticked, answering No returns before opt is built, leaving the dialog
    	// open for another choice.
    	if ( (writeCb.isSelected()) && (! ConfirmDialogs.showYesNoQuestionDialog( this, Shortcuts.$S( "RESTORE_D_overwrite_existing" ) + "\n" + Shortcuts.$S( "RESTORE_D_Do_you_want_to_continue" ), Shortcuts.$S( "RESTORE_D_Please_confirm" ))))
    		return;
        		
    	opt = new ExtractOptions();
    	opt.recurse = recurseCb.isSelected(); 
		// Saves the checkbox value. When opt.original turns out true further down, opt.recurse is
		// forced to true afterwards, so the stored setting keeps the user's own choice.
		UserSetting.RESTORE_DIRECTORY_STRUCTURE.setValue( settings, opt.recurse );

		opt.restoreEmptyFolders = restoreEmptyCb.isSelected();
		UserSetting.RESTORE_EMPTY_DIRECTORIES.setValue( settings, opt.restoreEmptyFolders );
    	
    	opt.overwrite = writeCb.isSelected();
		UserSetting.RESTORE_OVERWRITES_FILES.setValue( settings, opt.overwrite );

		// In VSS mode originalRb does not exist, so the destination is always the folder path and
		// the original-location setting is left untouched.
		if ( this.vssSelected )
			opt.original = false;
		else
		{
			opt.original = originalRb.isSelected();
			UserSetting.RESTORE_ORIGINAL_LOCATION.setValue( settings, opt.original );
			
		}
		
		// Same condition that creates restorePermissionsCb in initDialog; outside it the checkbox
		// is null and opt.restorePermissions keeps its default.
		if ( Manager.isServerEdition() && !OperatingSystem.isGenericUnix())
		{
			opt.restorePermissions = restorePermissionsCb.isSelected();
			UserSetting.RESTORE_FILE_PERMISSIONS.setValue( settings, opt.restorePermissions );
		}
		
	    		// An original-location restore ignores the typed path and always recreates the
	    		// structure. Otherwise the field text is used as typed and stored as the next
	    		// default path.
	    		if ( opt.original )
			    {
			    	opt.recurse = true; // force
			    	opt.extractpath = "";
			    }	
			    else
			    {
			    	opt.extractpath = restorePathTf.getText();
			    	UserSetting.RESTORE_DEFAULT_PATH.setValue( settings, opt.extractpath);
			    }

		// Plug-in options
		for (Map.Entry<String,RestoreOptionsPage> e : Itq.from(pluginPages.entrySet().iterator())) 
		{
			// A page whose getData fails gets a warning naming the plug-in, falling back to
			// "Unknown plug-in" when the lookup by UID fails or returns null. The other pages are
			// still read and the dialog still closes.
			try 
			{
				opt.setPluginOptions( e.getKey(), e.getValue().getData() );
			} 
			catch ( Throwable ex ) 
			{
				String pluginName = "Unknown plug-in";
				try 
				{
	            	Plugin p = Manager.getInstance().getPluginByUID( e.getKey() );
					if ( p != null )
					{
					    pluginName = p.getName();
					}
				} catch (Exception e1) {
					// keep the default name
				}
				JOptionPane.showMessageDialog( this, 
					Shortcuts.$S("RESTORE_D_Could_not_get_plugin_restore_settings", pluginName), 
					Shortcuts.$S( "RESTORE_D_Error" ), 
					JOptionPane.WARNING_MESSAGE );
			}
		}
		
    	// A failed save only warns; the dialog closes and opt is still returned, because the
    	// choices already made apply to this restore.
    	try 
		{
			Manager.getInstance().getCoreFactory().saveUserSettings();
		} 
		catch (IOException e) 
		{
			JOptionPane.showMessageDialog( 
				this, 
				Shortcuts.$S( "RESTORE_D_Could_not_save_settings" )+": "+e.getMessage()+"\n"+
					Shortcuts.$S( "RESTORE_D_May_need_reselect" ),
				"IO Error", 
				JOptionPane.WARNING_MESSAGE 
			);
		}
    	
		closeDialog();
    }
    
	public void actionPerformed(ActionEvent ae) 
	{
		String action = ae.getActionCommand();

		if (action.equals("OK_ACTION")) 
		{
			okClicked();
		} 
		else if (action.equals("CANCEL_ACTION")) 
		{
			closeDialog();
		} 
		else if (action.equals("HELP_ACTION")) 
		{
			// Creates the help window once and reuses it, re-showing it if the user closed it.
			if (help == null) {
				help = new HelpFrame( this ); 
				help.setLink( helpLink );
				help.setVisible(true);
				repaint();
			} 
			else
			{
				if ( ! help.isVisible() )
					help.setVisible( true );
			}
		} 
		else if ( action.equals("Browse") ) 
		{
			// Limited to a single directory. On approval the path is written into restorePathTf,
			// which is what okClicked reads.
			JFileChooser fc = new JFileChooser();
			
			fc.setDialogTitle( Shortcuts.$S( "RESTORE_D_Please_select_restore_directory" ));
			fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			fc.setMultiSelectionEnabled(false);
			fc.setAcceptAllFileFilterUsed(false);
			
			if ( OperatingSystem.isWinVistaPlus() )
				DialogIconUpdate.update( fc );

			int ret = fc.showDialog( this, Shortcuts.$S( "select.button" ) );
			
			if (ret == JFileChooser.APPROVE_OPTION) 
			{
				restoreDir = fc.getSelectedFile();
				restorePathTf.setText( restoreDir.toString() );
			}
		}
		
	}

	/**
	 * Any click on the link toggles the options panel. The mainPanel hidemode 3 makes the hidden
	 * panel take no space, and pack resizes the dialog to fit.
	 */
	public void mouseClicked(MouseEvent arg0) 
	{
		optionPanel.setVisible( ! optionPanel.isVisible() );

		if ( optionPanel.isVisible() )
			showOptionsLnk.setText( Shortcuts.$S( "RESTORE_D_Hide_options" ) );
		else
			showOptionsLnk.setText( Shortcuts.$S( "RESTORE_D_Show_options" ) );

		this.pack();
	}
	
	public void mousePressed(MouseEvent e) { }
	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }

	public void stateChanged( ChangeEvent ce ) 
	{
		// Change events also fire for rollover and pressed states, so each branch tests isSelected
		// instead of assuming a selection change. The recurseCb null check covers events that
		// arrive after originalRb gets its listener but before the checkboxes are built.
		if ( ce.getSource() == originalRb )
		{
			if ( originalRb.isSelected() )
			{
				restorePathTf.setEnabled( false );
				browseBt.setEnabled( false );
				if ( recurseCb != null )
				{
					// Original location forces the directory structure on and locks it. Leaving
					// original location re-enables it and makes the empty-folder box follow it,
					// the same rule as the recurseCb listener.
					recurseCb.setSelected(true);
					recurseCb.setEnabled(false);
					restoreEmptyCb.setSelected( true );
				}
			}
			else
			{
				restorePathTf.setEnabled( true );
				browseBt.setEnabled( true );
				if ( recurseCb != null )
				{
					recurseCb.setEnabled( true );
					restoreEmptyCb.setEnabled( recurseCb.isSelected() );
					restoreEmptyCb.setSelected( recurseCb.isSelected() );
				}
			}		
		}
		else if ( ce.getSource() == fastestRb )
		{
			// Only fastestRb is listened to; since fastestRb and resumeRb share a button group, a
			// change on either one fires here.
			if ( fastestRb.isSelected() )
			{
				descriptionLabel.setText( Shortcuts.$S( "RESTORE_D_Restore_directly_desc" ));
			}
			else
			{
				descriptionLabel.setText( Shortcuts.$S( "RESTORE_D_Resume_interrupts_desc" ) );
			}
		}

	}

	void closeDialog() 
	{
		// Hide first, then release the native resources; a disposed dialog that was shown modally
		// returns control to the code that called setVisible.
		setVisible( false );
		dispose();
	}
	
	protected void initDialog() 
	{

		addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent evt) 
			{
				closeDialog();
			}
		});

		settings = Manager.getInstance().getCoreFactory().getUserSettings();
    	
    	JPanel content = new JPanel( new MigLayout( "fill", "[fill]" ));

		mainPanel = new JPanel();
		mainPanel.setLayout( new MigLayout( "hidemode 3, fillx", "[fill]" ) );
	    
    	destinationPanel = new JPanel();
    	destinationPanel.setBorder( new TitledBorder( " " + Shortcuts.$S( "RESTORE_D_Save_files_in" ) + " " ) );
		
    	// VSS mode never starts on the original location, whatever the stored setting says. For
    	// example, vssSelected true with RESTORE_ORIGINAL_LOCATION true still gives toOriginal
    	// false, so the path field and Browse are enabled.
    	boolean toOriginal = ! this.vssSelected && UserSetting.RESTORE_ORIGINAL_LOCATION.getBoolean( settings );
		
		destinationPanel.setLayout( new MigLayout( "fillx", "[fill]" ));
		
    	if ( this.vssSelected )
    	{
    		JLabel l = new JLabel( Shortcuts.$S( "RESTORE_D_Folder" ));
    		destinationPanel.add( l, "split 3, growx 0" );
    	}
    	else
    	{
	    	tempFolderRb = new JRadioButton( Shortcuts.$S( "RESTORE_D_Folder" ));
	    	tempFolderRb.setSelected( ! toOriginal );
			destinationPanel.add( tempFolderRb, "split 3, growx 0" );
    	}
			
		// Defaults to a Restore folder under the user's home when no path is stored; for a home of
		// /home/u on Unix this gives /home/u/Restore.
		String restorePath = UserSetting.RESTORE_DEFAULT_PATH.getString( settings, System.getProperty( "user.home" ) + File.separator + "Restore" );
			
		restorePathTf = new JTextField( restorePath, 30 );
		// Puts the caret at the end so a long path shows its last folders in the 30-column field.
		restorePathTf.setCaretPosition( restorePathTf.getText().length() );
		restorePathTf.setEnabled( ! toOriginal );
		destinationPanel.add( restorePathTf, "" );

		browseBt = new JButton( Shortcuts.$S( "RESTORE_D_Browse" ));
		browseBt.setActionCommand( "Browse" );
		browseBt.setMnemonic( KeyEvent.VK_B );
		browseBt.addActionListener( this );
		browseBt.setEnabled( ! toOriginal );
	    
	    destinationPanel.add( browseBt, "growx 0, wrap" );

	    if ( this.vssSelected )
	    {
	    	JLabel l = new JLabel( Shortcuts.$S( "RESTORE_D_Original_location_note" ));
			l.setFont( l.getFont().deriveFont( Font.BOLD ));
			destinationPanel.add( l, "wrap" );

	    	JLabel l2 = new InfoLabel( new String[]{ "RESTORE_D_VSS_message" });
	    	
			l2.setVerticalAlignment( SwingConstants.TOP );
			
			// Reserves four text lines of height; with a 16-pixel line height the constraint
			// becomes "height 64:", a 64-pixel minimum with no fixed maximum.
			int minInfoHeight = l2.getFontMetrics( l2.getFont() ).getHeight() * 4; // 4 lines  
	    	destinationPanel.add( l2, "height "+minInfoHeight+":" );
	    }
	    else
	    {
		    originalRb = new JRadioButton( Shortcuts.$S( "RESTORE_D_Original_location" ));
		    originalRb.setSelected(toOriginal);
			originalRb.addChangeListener( this );
			
		    ButtonGroup bg = new ButtonGroup();
		    bg.add( tempFolderRb ); 
		    bg.add( originalRb );
	    
		    destinationPanel.add( originalRb, "" );
	    }
   	    mainPanel.add( destinationPanel, "wrap" );
		
	    // Server edition only. Download + restore directly... or first download then restore?
	    if ( Manager.isServerEdition() ) 
	    {
	    	// Shown only in the server edition. It is the only place fastestRb, resumeRb and
	    	// descriptionLabel are created, and okClicked reads fastestRb under the same
	    	// condition.
	    	boolean restoreDirectly = UserSetting.RESTORE_HOT_DECOMPRESS.getBoolean( settings );
	    	restoreTypePanel = new JPanel( new MigLayout( "ins 5, fillx", "[fill]" ));
	    	restoreTypePanel.setBorder( new TitledBorder( " " + Shortcuts.$S( "RESTORE_D_I_want" ) + " " ) );
	    	fastestRb = new JRadioButton( Shortcuts.$S( "RESTORE_D_Restore_directly" ));
	    	fastestRb.setSelected( restoreDirectly );
	    	restoreTypePanel.add( fastestRb, "wrap" );
	    	resumeRb = new JRadioButton( Shortcuts.$S( "RESTORE_D_Resume_interrupts" ));
	    	resumeRb.setSelected( ! restoreDirectly );
	    	restoreTypePanel.add( resumeRb, "wrap" );
	        // Update description. Listen to fastestRb only
	        fastestRb.addChangeListener( this );
	        ButtonGroup bg2 = new ButtonGroup();
	        bg2.add( fastestRb );
	        bg2.add( resumeRb );
	        
	        descriptionLabel = new InfoLabel( new String[]{ restoreDirectly ? "RESTORE_D_Restore_directly_desc": "RESTORE_D_Resume_interrupts_desc" });
	        descriptionLabel.setVerticalAlignment( SwingConstants.TOP );
			
			int minDescriptionHeight = descriptionLabel.getFontMetrics( descriptionLabel.getFont() ).getHeight() * 4; // 4 lines  
			restoreTypePanel.add( descriptionLabel, "gapleft 5, gapright 5, height "+minDescriptionHeight+":" );	        

			mainPanel.add( restoreTypePanel, "grow, wrap" );
	    }

	    optionPanel = new JPanel();
	    optionPanel.setBorder( new TitledBorder( " "+Shortcuts.$S( "RESTORE_D__Options_" ) + " " ) );
	    optionPanel.setLayout( new MigLayout("fill") );

	    // Read settings for the recurse and empty-directory cbs
	    boolean recreateDirStructure = UserSetting.RESTORE_DIRECTORY_STRUCTURE.getBoolean( settings );
	    boolean restoreEmptyDirs = UserSetting.RESTORE_EMPTY_DIRECTORIES.getBoolean( settings );

	    recurseCb = new JCheckBox( Shortcuts.$S( "RESTORE_D_Recreate_directory_structure" ));
		recurseCb.setSelected(recreateDirStructure);
		// Locked while the original location is chosen, matching stateChanged, which forces the
		// structure on in that case.
		recurseCb.setEnabled( ! toOriginal );
		
		recurseCb.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					restoreEmptyCb.setEnabled( recurseCb.isSelected() );
					restoreEmptyCb.setSelected( recurseCb.isSelected() );
				}
			});

		optionPanel.add( recurseCb, "wrap" );
		
		if ( this.vssSelected )
		{
			// Hidden rather than left out, because okClicked and the listeners still read
			// recurseCb in VSS mode.
			recurseCb.setVisible(false);
		}

		restoreEmptyCb = new JCheckBox( Shortcuts.$S( "RESTORE_D_Restore_empty_dirs" ) );
		restoreEmptyCb.setSelected( restoreEmptyDirs );	    
		// Empty folders can only be restored together with the directory structure; the listener
		// above keeps the two in step afterwards.
		restoreEmptyCb.setEnabled( recurseCb.isSelected() );

	    optionPanel.add( restoreEmptyCb, "wrap" );
	    
	    if ( Manager.isServerEdition() && ! OperatingSystem.isGenericUnix() )
	    {
		    boolean restoreFilePermissions = UserSetting.RESTORE_FILE_PERMISSIONS.getBoolean( settings );
		    
	    	restorePermissionsCb = new JCheckBox( Shortcuts.$S( "RESTORE_D_Restore_file_and_folder_permissions" ));
	    	restorePermissionsCb.setSelected( restoreFilePermissions );
	    	restorePermissionsCb.addActionListener( this );
	    	restorePermissionsCb.setActionCommand( "permissionscb" );
		    optionPanel.add( restorePermissionsCb, "wrap" );
	    }
	    
	    boolean overwriteFiles = UserSetting.RESTORE_OVERWRITES_FILES.getBoolean( settings );
	    	    
		writeCb = new JCheckBox( Shortcuts.$S( "RESTORE_D_Overwrite_files" ));
		writeCb.setSelected( overwriteFiles );
		optionPanel.add( writeCb, "wrap" );

		// Starts collapsed; the showOptionsLnk label toggles it in mouseClicked.
		optionPanel.setVisible(false);
		
		mainPanel.add( optionPanel, "grow, wrap" );
		
		showOptionsLnk = new JLabel( Shortcuts.$S( "RESTORE_D_Show_options" ));
		showOptionsLnk.setCursor( new Cursor( Cursor.HAND_CURSOR ));
		showOptionsLnk.addMouseListener( this );

		mainPanel.add( Box.createHorizontalBox(), "split" );
		mainPanel.add( showOptionsLnk, "growx 0" );

		boolean pageIsSet = false;
		// First plug-in pages
		
		if ( pluginPages.containsKey( PluginCatalogue.EXCHANGE_SIR2.getHexUid() ))
		{
			// If SIR, its own options page is used
			RestoreOptionsPage page = pluginPages.get( PluginCatalogue.EXCHANGE_SIR2.getHexUid() );
			
		    // The SIR page replaces the whole content, title and help link only when the current
		    // selection is a valid SIR restore. Otherwise it falls through to the tabbed layout
		    // below, where its page is skipped by title.
		    if ( RestoreSelectionAnalysis.isValidSirRestore() )
		    {
				setTitle( page.getPageTitle() );
				content.add( page.getComponent() );
				this.helpLink = "help/restoresir.html";
				pageIsSet = true;
		    }
		}
		
		if ( ! pageIsSet )
		{
			// Tabs are used only when at least one non-SIR plug-in page is added. If the map holds
			// only the SIR page, pageIsSet stays false and mainPanel is shown on its own.
			if ( pluginPages.size() > 0 ) // display tabbed pane only when there's a plug-in
			{
				JTabbedPane tabs = new JTabbedPane();
				tabs.addTab( Shortcuts.$S( "RESTORE_D_Tab_General" ), mainPanel );
				
				for (RestoreOptionsPage optionsPage : Itq.from( pluginPages.values().iterator() )) 
				{
					// Skip SIR's page
					if ( ! optionsPage.getPageTitle().equalsIgnoreCase( "Exchange Plug-in: SIR" ))
					{
						tabs.addTab( optionsPage.getPageTitle(), 
							optionsPage.getComponent() );
						pageIsSet = true;
					}
				}
				
				if ( pageIsSet )
					content.add( tabs, "grow" );				
			}
			
			if ( ! pageIsSet )
				content.add( mainPanel, "grow" );
		}
		
		ButtonPanel buttons = new ButtonPanel();

		JButton okButton = new JButton( Shortcuts.$S( "Restore" ));
		okButton.addActionListener( this );
		okButton.setActionCommand( "OK_ACTION" );
		// Each mnemonic is the first character of the localized label, so a label must not be
		// empty.
		okButton.setMnemonic(Shortcuts.$S( "Restore" ).charAt(0));
		
		JButton cancelButton = new JButton( Shortcuts.$S( "Cancel" ));
		cancelButton.addActionListener( this );
		cancelButton.setActionCommand( "CANCEL_ACTION" );
		cancelButton.setMnemonic(Shortcuts.$S( "Cancel" ).charAt(0));
		
		JButton helpButon = new JButton( Shortcuts.$S( "Help" ));
		helpButon.addActionListener( this );
		helpButon.setActionCommand( "HELP_ACTION" );
		helpButon.setMnemonic(Shortcuts.$S( "Help" ).charAt(0));
		
		buttons.add( okButton );
		buttons.add( cancelButton );
		buttons.add( helpButon );

		content.add( buttons, "south" );
		
		setContentPane( content );
	}
}
