package com.jalvelio.backup5.plugin.mssql.gui;

import com.jalvelio.util.gui.FolderBrowsePanel;

import java.awt.Dimension;

/**
 * Create a folder editor panel which is used to type in a target folder
 * together with a browse button.
 */
public class DumpFolderEditor extends FolderBrowsePanel
{
	private static final long serialVersionUID = -434556810453865988L;

	public DumpFolderEditor(String title)
	{
		super(title);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	@Override
	public Dimension getMinimumSize()
	{
		Dimension d;
		if (isMinimumSizeSet())
		{
			// If the developer has overridden  our settings, then
			// respect that.
			d = super.getMinimumSize();
		}
		else
		{
			Dimension prefD = null;
			if (ui != null)
				prefD = ui.getMinimumSize(this);
			if (prefD != null)
				d = prefD;
			else
				d = super.getMinimumSize();

			// Width is fixed at the browse button's preferred width plus 300, whatever the UI
			// reports. For example, an 80-pixel button gives 380. The height is kept from the UI
			// or the superclass.
			d.width = browseButton.getPreferredSize().width + 300;
		}
		return d;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// Preferred size follows the minimum, so layouts give this panel the same fixed width in
		// both cases.
		return getMinimumSize();
	}

}
