/*
 * Renders an HTML help page in a read-only editor pane inside a scroll pane. Activated http or
 * https links go to the desktop browser when the platform supports it, and any other link, file
 * ones included, reloads the pane through setLink(URL). String links are turned into URLs first,
 * and load failures are logged rather than thrown.
 */
package com.jalvelio.util.gui;

import com.jalvelio.agentframework.rez.Files;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

/** Shows a help page (HTML); links to other help pages open in place, links to the web in the browser. */
public class HelpPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(HelpPanel.class);

	private final JEditorPane page = new JEditorPane();

	public HelpPanel() {
		super(new BorderLayout());
		page.setEditable(false);
		page.setContentType("text/html");
		page.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicks (ACTIVATED) count, not hovering; a link whose URL could not be
				// formed (getURL null) is ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
					String protocol = e.getURL().getProtocol();
					// Without Desktop support, web links fall through to the else branch and load
					// inside the pane.
					if (("http".equals(protocol) || "https".equals(protocol)) && Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (Exception x) {
							// A failure to browse, including a URL that cannot be turned into a
							// URI, is only logged.
							log.warn("Could not open " + e.getURL(), x);
						}
					} else {
						setLink(e.getURL());
					}
				}
			}
		});
		add(new JScrollPane(page), BorderLayout.CENTER);
	}

	/** Shows the page: a URL, or a path relative to the install directory (e.g. "help/mainmenu.html"). */
	public void setLink(String link) {
		try {
			// Text containing "://" is read as a full URL; anything else is resolved against the
			// install directory, so "help/a.html" becomes a file URL under it.
			setLink(link.contains("://") ? new URL(link) : new File(Files.getInstallDir(), link).toURI().toURL());
		} catch (MalformedURLException e) {
			log.warn("Bad help link " + link, e);
		}
	}

	public void setLink(URL url) {
		try {
			page.setPage(url);
		} catch (IOException e) {
			log.warn("Could not show help page " + url, e);
			// On a load failure the pane shows the URL itself as its only text, so the user still
			// sees which page was asked for.
			page.setText("<html><body>" + url + "</body></html>");
		}
	}
}
