package com.jalvelio.agentconsole.boot;

import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;

import java.awt.Graphics;
import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JWindow;

/**
 * The splash screen shown while the main window is built: the image images/splash.gif (from the install
 * directory's images folder, else the class path), centred where the main window was last placed. It tells
 * through {@code painted} when it has been painted once, so that the boot can go on.
 */
public class Splash extends JWindow
{
	private static final long serialVersionUID = 1L;
	private static final String IMAGE = "splash.gif";
	private final AtomicBoolean painted;
	private final ImageIcon image;

	public Splash(GuiSettings settings, AtomicBoolean painted)
	{
		this.painted = painted;
		File file = new File(Files.getFile(AppFile.IMAGES_DIR), IMAGE);
		URL resource = Splash.class.getResource("/images/" + IMAGE);
		this.image = file.isFile() ? new ImageIcon(file.getPath()) : resource != null ? new ImageIcon(resource) : new ImageIcon();
		setSize(Math.max(image.getIconWidth(), 1), Math.max(image.getIconHeight(), 1));
		var placement = settings != null ? settings.getPlacement() : null;
		if (placement != null)
			setLocation(placement.x + (placement.width - getWidth()) / 2, placement.y + (placement.height - getHeight()) / 2);
		else
			setLocationRelativeTo(null);
	}

	@Override
	public void paint(Graphics g)
	{
		image.paintIcon(this, g, 0, 0);
		painted.set(true);
	}
}
