package com.jalvelio.util;

import com.jalvelio.agentframework.tasks.GenericTask;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * This class shows a box with a label and a progress bar
 */
public class ProgressBox extends JDialog implements ActionListener {

	protected Component owner;
	protected JProgressBar progress;
	protected JLabel label;
	protected Timer timer;
	protected GenericTask task;

	/**
	 * Runs task.doTask(); when this thread stops, the timer closes the box.
	 */
	protected Thread pThread;

	class TaskRunner implements Runnable {
		public void run() {
			task.doTask();
		}
	}

	public ProgressBox(JDialog owner, GenericTask task) {
		super(owner);
		this.owner = owner;
		// Modal, so the setVisible(true) in showBox does not return until the timer hides the box.
		setModal(true);
		this.task = task; 
		// Polls every 500 ms with a dialog owner and 300 ms with a frame owner.
		timer = new Timer(500, this);
		label = new JLabel();
		progress = new JProgressBar();
	}
	
	/**
	 * Takes an owner so that the progress box can be placed relative to the parent's location
	 * 
	 * @param owner
	 * @param task
	 */
	public ProgressBox(JFrame owner, GenericTask task) {
		super(owner);
		this.owner = owner;
		setModal(true);
		this.task = task;
		timer = new Timer(300, this);
		label = new JLabel();
		progress = new JProgressBar();
	}

	public void showBox() {
		initComponents();
		pack();
		setLocationRelativeTo(owner);
		// The thread and timer must start before setVisible, because the modal setVisible(true)
		// blocks until the box is hidden.
		pThread = new Thread(new TaskRunner());
		pThread.start();
		timer.start();
		super.setVisible(true);
	}

	private void initComponents() {
		final JPanel panel = new JPanel(new BorderLayout(3, 3));
		final JPanel top = new JPanel(new GridLayout(2,1,3,10));
		top.add(label);
		label.setText(task.getTaskMessage());
		progress.setMaximum(task.getTaskProgressMax());
		top.add(progress);
		top.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
		panel.add(top, BorderLayout.SOUTH);
		this.setContentPane(panel);
	}

	/**
	 * Show a progressBar if necessary
	 * 
	 * @param visible true if progressBar must be visible
	 */
	public void setProgressVisible(boolean visible) {
		progress.setVisible(visible);
	}

	/**
	 * Show an indeterminate progressBar
	 * 
	 * @param indeterminate 
	 */
	public void setIndeterminate(boolean indeterminate) {
		progress.setIndeterminate(indeterminate);
	}

	//On each timer tick, update the progress or close the box once the task thread has finished
	public void actionPerformed(ActionEvent event) {
		// Once the task thread has ended, the bar is filled to its maximum and the box is hidden,
		// which lets showBox return.
		if( !pThread.isAlive()) {
			timer.stop();
			progress.setValue(task.getTaskProgressMax());
			this.setVisible(false);
		} else {
			label.setText(task.getTaskMessage());
			progress.setValue(task.getTaskProgressValue());
			progress.setMaximum(task.getTaskProgressMax());
		}   
	}
}
