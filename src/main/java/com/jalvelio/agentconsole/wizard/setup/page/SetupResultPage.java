/*
 * Final page of the setup wizard, showing one localized congratulation message and, on entry,
 * reducing the controls so the remaining button finishes the wizard.
 */
package com.jalvelio.agentconsole.wizard.setup.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.wizard.WizardPage;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class SetupResultPage extends WizardPage {

	public SetupResultPage() {
		super($S("CONGRATULATIONS"), "");
		init();
	}

	private void init() {
		setLayout(new MigLayout("ins 0, fill"));
		StringBuilder content = new StringBuilder();
		content.append("<html>");
		content.append($S("CONGRATULATIONS_MESSAGE"));
		content.append("</html>");
		JLabel label = new JLabel(content.toString());
		add(label, "gaptop 20, growx");
	}

	public void onEnter(List<WizardPage> path) {
		getController().getHelpBtn().setVisible(false);
		getController().getBackBtn().setVisible(false);
		getController().getNextBtn().setVisible(false);
		// The cancel button is reused for the finish action, and help, back and next are hidden,
		// so this page offers no way back into the earlier steps.
		getController().getCancelBtn().setAction(getController().getFinishAction());
	}

	@Override
	public boolean needsProgress() {
		return false;
	}

	public String getHelp() {
		return "help/wizard/congratulations.html";
	}
}
