/*
 * Wizard step that edits the backup schedule through a JScheduleEditor bound to
 * BackupScheduleModel. On entry the editor is loaded from the model, and on exit its value is
 * written back. The editor's three enable flags are fixed at construction. They come from whether
 * the scheduler time setting is profiled and whether the "scheduler" and "advsched" lockdowns are
 * set.
 */
package com.jalvelio.agentconsole.wizard.backup.page;

import com.jalvelio.agentconsole.wizard.backup.model.BackupScheduleModel;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.gui.JScheduleEditor;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BackupSchedulePage extends WizardPage {

	private final UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

	/**
	 * Declared after settings because field initialisers run in textual order and this one reads
	 * settings.
	 */
	private final JScheduleEditor scheduleEditor = new JScheduleEditor(!settings.isProfiled(UserSetting.SCHEDULER_TIME.getKey()), !LockDown.isLocked("scheduler"), !LockDown.isLocked("advsched"));

	private final BackupScheduleModel model;

	public BackupSchedulePage(BackupScheduleModel model) {
		super($S("A_O_D_Schedule"), $S("W_S_Schedule_Step_Desc"));

		this.model = model;

		init();
	}

	private void init() {
		setLayout(new MigLayout("fillx, ins 0", "[fill]"));

		{
			JLabel header = new JLabel($S("A_O_D_auto_sched_label"));
			header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize() + 3));
			add(header, "growx, wrap");
		}

		add(scheduleEditor);

		updatePage();
	}

	public String getHelp() {
		return "help/wizard/schedule.html";
	}

	public void onEnter(List<WizardPage> path) {
		updatePage();
	}

	@Override
	public void onExit(List<WizardPage> path) {
		// Only leaving the page saves the editor's value into the model; entering it again reloads
		// from the model.
		model.setSchedule(scheduleEditor.getValue());
	}

	// Private API.

	private void updatePage() {
		scheduleEditor.setValue(model.getSchedule());
		// The back button is switched off every time the page is built or entered.
		setPrevEnabled(false);
	}

}
