/*
 * Horizontal status strip. Each added label sits in its own fixed-width cell, and a two-tone
 * vertical line separates it from the cell before it.
 */
package com.jalvelio.agentconsole.main;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

class StatusBar extends JPanel
{
	private Border sborder;

	public StatusBar()
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setPreferredSize(new Dimension(10, 15));
		// A dark one-pixel left edge next to a light one gives an etched divider. Both colours are
		// taken from the panel background when the bar is constructed.
		sborder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, getBackground()
				.darker()), BorderFactory.createMatteBorder(0, 1, 0, 0, getBackground().brighter()));
	}

	public void addStatus(JLabel comp, int length)
	{
		JPanel p = new JPanel();
		// The first cell gets no border, so no divider is drawn at the bar's left end.
		if (getComponentCount() != 0) p.setBorder(sborder);
		// The cell is length plus 10 pixels wide: a length of 80 gives a 90-pixel cell, 15 pixels
		// tall like the bar.
		p.setMaximumSize(new Dimension(length + 10, 15));
		p.setPreferredSize(new Dimension(length + 10, 15));
		p.add(comp);
		p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
		add(p);
	}

	public void addFiller()
	{
		JPanel p = new JPanel();
		add(p);
	}
}
