package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SectionPanel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

/**
 * The section of the communication options on backups that find nothing to send: by default they are skipped
 * without connecting to the storage platform; the user may have them connect anyway (so that the platform sees the
 * agent back up on schedule).
 */
public class SkippedBackupsPanel extends SectionPanel
{
	private static final long serialVersionUID = 1L;
	private final JCheckBox alwaysConnectCheckBox = new JCheckBox(Shortcuts.$S("ACP_always_connect_label"));
	private final InfoLabel note = new InfoLabel(Shortcuts.$S("ACP_always_connect_note"));

	public SkippedBackupsPanel()
	{
		super("ACP_skipped_heading", new MigLayout("fillx, ins 0"));
		getContentPanel().add(alwaysConnectCheckBox, "wrap");
		getContentPanel().add(note, "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", growx");
	}

	public Map<String, Object> getValues()
	{
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(UserSetting.BACKUP_ALWAYS_CONNECT.getKey(), alwaysConnectCheckBox.isSelected());
		return values;
	}

	public void setValues(Map<String, Object> values)
	{
		alwaysConnectCheckBox.setSelected(UserSetting.BACKUP_ALWAYS_CONNECT.getBoolean(values));
	}

	public void enableControls()
	{
		GuiUtils.profileDisable(UserSetting.BACKUP_ALWAYS_CONNECT, alwaysConnectCheckBox, note);
	}
}
