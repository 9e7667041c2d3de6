package com.jalvelio.guiutil;

/** Told when the user clicks the program's tray icon. */
public interface DesktopIndicatorListener {

	void onDesktopIndicatorClicked(DesktopIndicator source);
}
