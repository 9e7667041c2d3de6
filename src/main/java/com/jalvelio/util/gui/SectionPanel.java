package com.jalvelio.util.gui;

import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A section of an option page: a bold heading over a content panel. Components added to the section go to its
 * content panel.
 */
public class SectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel;

	/** @param title the message key (or text) of the heading */
	public SectionPanel(String title) {
		this(title, new MigLayout("fillx, ins 0"));
	}

	public SectionPanel(String title, MigLayout contentLayout) {
		super(new MigLayout("fillx, ins 0 0 10 0", "[fill]"));
		setOpaque(false);
		JLabel heading = new JLabel(GuiUtils.textOf(title));
		heading.setFont(heading.getFont().deriveFont(Font.BOLD));
		heading.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				Shortcuts.$Clr("options.section.title.underline", Color.GRAY)));
		super.addImpl(heading, "growx, wrap", -1);
		contentPanel = new JPanel(contentLayout);
		contentPanel.setOpaque(false);
		super.addImpl(contentPanel, "growx, gapleft 10", -1);
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public void setContentPanelLayout(MigLayout layout) {
		contentPanel.setLayout(layout);
	}

	@Override
	protected void addImpl(Component component, Object constraints, int index) {
		if (contentPanel == null) {
			super.addImpl(component, constraints, index);
		} else {
			contentPanel.add(component, constraints, index);
		}
	}
}
