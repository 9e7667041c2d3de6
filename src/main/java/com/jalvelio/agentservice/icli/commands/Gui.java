/*
 * Console commands that show the saved GUI window settings and options-dialog sizes, and that list
 * or change the GUI language. execSettings deserialises GuiSettings from the settings file, falls
 * back to defaults, and reads the dialog sizes from string settings. execLanguage matches a name
 * against the available locales and saves the choice.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

@IcliDocBrief("The current GUI settings")
public class Gui {

	/**
	 * Being static, this is shared by all instances and replaced on each execSettings call.
	 */
	private static GuiSettings gui;
	
	public Gui() {
	}
	
	public void execSettings(IcliInput i, IcliOutput o) throws IOException {
		int width, height, optionsTree;
		
		width = height = optionsTree = 0;
		
		try {
			ObjectInputStream oi = new ObjectInputStream(
					new FileInputStream(
							Files.getFile(Files.LB_SETTINGS_FILE)
							));
			// A failure to open, read or cast the file falls back to a default GuiSettings, so
			// printing continues with default values.
			gui = (GuiSettings)oi.readObject();
			oi.close();	
		} catch(Exception e) {
			o.writeErrorLine("Could not retreive GUI settings, loading default");
			gui = new GuiSettings();
		}
		
		o.writeLine("\nGUI Settings:");
		o.writeNvpLine("x", gui.getPlacement().x);
		o.writeNvpLine("y", gui.getPlacement().y);
		o.writeNvpLine("width", gui.getPlacement().width);
		o.writeNvpLine("height", gui.getPlacement().height);
		o.writeNvpLine("Extended state", gui.getExtendedState());
		o.writeNvpLine("Look & Feel", gui.getLookAndFeel());
		
		try {
			// Values are parsed in order, so if a later one fails, the earlier ones keep their
			// parsed values and the rest stay 0.
			width = Integer.parseInt(Shortcuts.$S("options.width"));
			height = Integer.parseInt(Shortcuts.$S("options.height"));
			optionsTree = Integer.parseInt(Shortcuts.$S("options.tree.width"));
		} catch(Exception ex) {
			o.writeErrorLine("Could not get OptionsDialog: width, height");
		}
		o.writeLine("\nOptionsDialog:");
		o.writeNvpLine("width", width);
		o.writeNvpLine("height", height);
		o.writeNvpLine("tree width", optionsTree);
	}

	@IcliDocBrief("Changes the GUI language settings")
	@IcliUsage("<language>")
	@IcliUsageExample("English")
	public void execLanguage(IcliInput i, IcliOutput o) throws IOException {
		String arg = i.getArg(0, null);
		boolean found = false;
		if(arg != null) {
			for(AppLocale locale: Itq.from(AppLocale.availableSortedAppLocales())) {
				// Compares the language's display name in the JVM's default locale, ignoring case,
				// and applies and saves the first match. The GUI must be restarted to show the
				// change.
				if(locale.getLocale().getDisplayLanguage().equalsIgnoreCase(arg)) {
					try {
						AppLocale.setCurrent(locale);
						AppLocale.saveCurrentLangSetting();
					} catch(Exception e) {
						o.writeErrorLine("Setting language - " + e.getMessage());
					}
					found = true;
					o.writeLine(arg + ": set as current language, GUI restart required");
					break;
				}
			}
			if(!found){
				o.writeLine(arg + ": not found in available languages");
			}
		} else {
			// With no argument, the current language is printed, followed by every available one.
			o.writeLine();
			o.writeNvpLine("Current", AppLocale.getCurrent().getLocale().getDisplayLanguage());
			o.writeLine();
			for(AppLocale locale: Itq.from(AppLocale.availableSortedAppLocales())) {
				o.writeLine(locale.getLocale().getDisplayLanguage());
			}
		}
	}
	
}
