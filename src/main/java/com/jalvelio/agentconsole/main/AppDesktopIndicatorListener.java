/*
 * Restores the application window whenever the desktop indicator is clicked, whichever indicator
 * raised the event.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.guiutil.DesktopIndicator;
import com.jalvelio.guiutil.DesktopIndicatorListener;

public class AppDesktopIndicatorListener implements DesktopIndicatorListener {

	public void onDesktopIndicatorClicked(DesktopIndicator source) {
		DesktopIndicator.restoreWindow();
	}
	
}
