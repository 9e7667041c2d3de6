package com.jalvelio.agentconsole.logviewing;

import com.jalvelio.agentframework.logging.LogLineType;
import com.jalvelio.agentframework.rez.ImageCache;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 *  Cell renderer for the log view JList. 
 */

class LogCellRenderer
extends JLabel
implements ListCellRenderer {

	/**
	 * Refreshes the line-type markers for the current locale before any line is classified.
	 */
	public LogCellRenderer() {
		LogLineType.updateForLocale();
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		// value must be non-null, as toString is called unconditionally.
		String s = value.toString();
		setText(s);

		// initially clear the icon and reset font and background, so that
		// nothing set for a previously rendered line is carried over.
		setIcon(null);
		// Font and background are reset for every cell because one JLabel is reused to paint all
		// rows.
		setFont(list.getFont());
		setBackground(list.getBackground());
		
		if(s.length() == 0)
			return this;
		
		LogLineType lineType = LogLineType.lineTypeOf(s);
		
		if(lineType == LogLineType.ERROR) {
			setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_FILE));
			setForeground(Color.red);
		} else
		if(lineType == LogLineType.WARNING) {
			setForeground(Color.blue);
		}
		else
			setForeground(list.getForeground());

		return this;
	}
}
