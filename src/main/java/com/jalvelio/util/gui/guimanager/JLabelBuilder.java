package com.jalvelio.util.gui.guimanager;

import javax.swing.JLabel;

/** The builder of a label added by {@link JComponentBuilder#addLabel}. */
public class JLabelBuilder extends JComponentBuilder<JLabel> {

	JLabelBuilder(JLabel label, JComponentBuilder<?> parent) {
		super(label, parent);
	}
}
