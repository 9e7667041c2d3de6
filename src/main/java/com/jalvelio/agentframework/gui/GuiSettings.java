package com.jalvelio.agentframework.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.UIManager;

/** The console's window settings, kept between runs in the install directory (guisettings.obj). */
public class GuiSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private Rectangle placement = defaultPlacement();
	private int extendedState = Frame.NORMAL;
	private String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
	private Dimension searchDialogSize;

	/** A 900 x 650 window in the middle of the screen (the origin off a display). */
	private static Rectangle defaultPlacement() {
		Rectangle screen = GraphicsEnvironment.isHeadless() ? new Rectangle(900, 650)
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		return new Rectangle(screen.x + (screen.width - 900) / 2, screen.y + (screen.height - 650) / 2, 900, 650);
	}

	/** The main window's bounds, centered until the console saves them. */
	public Rectangle getPlacement() {
		return placement;
	}

	public void setPlacement(Rectangle placement) {
		this.placement = placement;
	}

	/** The main window's state: normal or maximized (Frame constants). */
	public int getExtendedState() {
		return extendedState;
	}

	public void setExtendedState(int extendedState) {
		this.extendedState = extendedState & ~Frame.ICONIFIED;
	}

	/** The class name of the look and feel. */
	public String getLookAndFeel() {
		return lookAndFeel;
	}

	public Dimension getSearchDialogSize() {
		return searchDialogSize;
	}

	public void setSearchDialogSize(Dimension searchDialogSize) {
		this.searchDialogSize = searchDialogSize;
	}
}
