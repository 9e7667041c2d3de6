/*
 * Opens a modeless help dialog holding one HelpPanel, placed against the right edge of its owner,
 * and passes each link straight to that panel.
 */
package com.jalvelio.util.gui;

import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.Window;
import java.net.URL;

import javax.swing.JDialog;

/** A window beside a dialog that shows a help page. */
public class HelpFrame extends JDialog {

	private static final long serialVersionUID = 1L;

	private final HelpPanel panel = new HelpPanel();

	public HelpFrame(Window owner) {
		super(owner, Shortcuts.$S("Help"), ModalityType.MODELESS);
		setIconImage(ImageCache.getIcon(ImageCache.ICON).getImage());
		// Closing only hides the dialog, so the same frame and its panel can be shown again later
		// with a new link.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setContentPane(panel);
		setSize(500, 600);
		if (owner != null) {
			// The dialog's left edge is put at the owner's right edge with the top edges aligned;
			// e.g. an owner at x 100 with width 400 puts the help at x 500.
			setLocation(owner.getX() + owner.getWidth(), owner.getY());
		}
	}

	public void setLink(String link) {
		panel.setLink(link);
	}

	public void setLink(URL url) {
		panel.setLink(url);
	}
}
