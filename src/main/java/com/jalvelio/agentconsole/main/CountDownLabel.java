/*
 * Shows a MessageFormat template with the remaining seconds as argument {0}. A Swing Timer,
 * started in the constructor, lowers the count once a second. At zero it stops the timer and sets
 * the target option pane's value to timeoutOption.
 */
package com.jalvelio.agentconsole.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Label meant to be used where a dialog is used with a countdown before initiating
 * an action.
 */
class CountDownLabel extends JLabel implements ActionListener {
	private JOptionPane target;
	private String template;
	private int countdown;
	private int timeoutOption;
	private Object[] templateArr;
	private Timer timer;
	private MessageFormat format;
	
	public CountDownLabel(JOptionPane target,
						  String template,
						  int countdown,
						  int timeoutOption) {
		this.target = target;
		this.template = template;
		this.countdown = countdown;
		this.timeoutOption = timeoutOption;
		
		format = new MessageFormat(this.template);
		templateArr = new Object[1];
		templateArr[0] = countdown;
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setText(format.format(templateArr));
		timer = new Timer(1000, this);
		timer.start();
	}
	
	public void actionPerformed(ActionEvent e) {
		// With countdown 3, the label starts at 3 and the ticks show 2, 1 and 0. The fourth tick,
		// about four seconds in, stops the timer and sets the value.
		if(countdown != 0) {
			templateArr[0] = --countdown;
			this.setText(format.format(templateArr));
		}
		else {
			timer.stop();
			target.setValue(timeoutOption);
		}
	}
}
