/*
 * Builds a menu of radio items, one per available locale, plus a final Default item. Each locale
 * item is labelled with its display language and carries its language code as action command. A
 * shared listener switches and saves the current locale when an item becomes selected, and shows
 * any failure in an error dialog.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

/**
 * A menu containing menuitems corresponding to different locales.
 *
 */
class LanguageMenu extends JMenu {
	public LanguageMenu() {
		super(Shortcuts.$S("B5_MENU_Language"));
		ButtonGroup group = new ButtonGroup();
		int count = 0;
		
		ActionListener languageChangeAL = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JRadioButtonMenuItem rbmi = (JRadioButtonMenuItem)e.getSource();
				if(rbmi.isSelected()) {
					try {
						// The action command is the language code set on each item below, which
						// getFromLangCode maps back to a locale.
						AppLocale.setCurrent(AppLocale.getFromLangCode(e.getActionCommand()));
						AppLocale.saveCurrentLangSetting();
					}
					catch(Exception err) {
						JOptionPane.showMessageDialog(null, err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		
		AppLocale selectedLocale = AppLocale.getCurrent();
		//Add menuitems for the available locales
		for(Iterator<AppLocale> it = AppLocale.availableSortedAppLocales(); it.hasNext(); ) {
			AppLocale loc = it.next();
			JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(loc.getLocale().getDisplayLanguage());
			rbmi.setActionCommand(loc.getLocale().getLanguage());
			rbmi.addActionListener(languageChangeAL);
			// The identity comparison marks only the locale object that is currently selected.
			if(loc == selectedLocale)
				rbmi.setSelected(true);
			group.add(rbmi);
			this.add(rbmi);
			count++;
		}
		//Add a separator
		if(count > 0)
			this.addSeparator();
		//Add a menuitem for the DEFAULT_LOCALE;
		JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem("Default");
		if(selectedLocale == AppLocale.DEFAULT_LOCALE)
			rbmi.setSelected(true);
		// The Default item sets no action command, so Swing falls back to its text, "Default", and
		// that is what getFromLangCode receives.
		rbmi.addActionListener(languageChangeAL);
		group.add(rbmi);
		this.add(rbmi);
	}
}
