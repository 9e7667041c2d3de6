package com.jalvelio.guiutil;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The program's icon in the system tray, where the desktop has one (java.awt.SystemTray); elsewhere showing it does
 * nothing and the program goes on without it.
 */
public class DesktopIndicator {

	private static final Logger log = Logger.getLogger(DesktopIndicator.class);

	/** The images an indicator can show, by index. */
	private static final AppImage[] IMAGES = { AppImage.ICON, AppImage.SB_SERVICE_CONNECTED, AppImage.SB_SERVICE_ERROR };

	private final int imageIndex;
	private final String tooltip;
	private final List<DesktopIndicatorListener> listeners = new CopyOnWriteArrayList<DesktopIndicatorListener>();
	/** Made when first shown: a tray icon cannot be made where there is no tray. */
	private TrayIcon trayIcon;
	private boolean shown;

	/**
	 * @param imageIndex 0 the program icon, 1 service connected, 2 service error
	 * @param tooltip the text shown over the icon
	 */
	public DesktopIndicator(int imageIndex, String tooltip) {
		this.imageIndex = imageIndex;
		this.tooltip = tooltip;
	}

	private TrayIcon createTrayIcon() {
		TrayIcon trayIcon = new TrayIcon(ImageCache.getIcon(IMAGES[imageIndex]).getImage(), tooltip);
		trayIcon.setImageAutoSize(true);
		trayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				for (DesktopIndicatorListener listener : listeners) {
					listener.onDesktopIndicatorClicked(DesktopIndicator.this);
				}
			}
		});
		return trayIcon;
	}

	public void addDesktopIndicatorListener(DesktopIndicatorListener listener) {
		listeners.add(listener);
	}

	public void removeDesktopIndicatorListener(DesktopIndicatorListener listener) {
		listeners.remove(listener);
	}

	public synchronized void show() {
		if (shown || !SystemTray.isSupported()) {
			return;
		}
		try {
			if (trayIcon == null) {
				trayIcon = createTrayIcon();
			}
			SystemTray.getSystemTray().add(trayIcon);
			shown = true;
		} catch (AWTException e) {
			log.info("No tray icon: " + e.getMessage());
		}
	}

	public synchronized void hide() {
		if (shown) {
			SystemTray.getSystemTray().remove(trayIcon);
			shown = false;
		}
	}

	/** Brings the program's windows back from the task bar (or tray) to the front. */
	public static void restoreWindow() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isDisplayable()) {
				if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
					frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
				}
				if (frame.isVisible()) {
					frame.toFront();
				}
			}
		}
	}
}
