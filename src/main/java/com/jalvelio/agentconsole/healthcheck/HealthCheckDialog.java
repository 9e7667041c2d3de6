/*
 * Lets the user pick health checks and run them as a remote task, or fetch the last stored result.
 * Every checkbox starts selected and reports to actionPerformed, which keeps Start enabled while
 * at least one is selected. Start maps each selected box to a request key and wraps the RPC start
 * call in an ExExpression. The last-result button wraps a retrieval call the same way. Both go
 * through executeHealthCheck, which runs a RemoteTaskRunner on a SwingWorker thread and, in
 * done(), shows a HealthCheckReport for a successful result and restores the buttons.
 */
package com.jalvelio.agentconsole.healthcheck;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.healthcheck.HealthCheckXmlRpc;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

class HealthCheckDialog extends BaseDialog implements ActionListener {

	private static final Logger log = Logger.getLogger(HealthCheckDialog.class);

	private JCheckBox memoryChk;
	private JCheckBox dataProtectedChk;
	private JCheckBox diskUsageChk;
	private JCheckBox lineSpeedChk;
	private JCheckBox serviceRightsChk;

	private JButton startBtn;
	private JButton lastBtn;
	private JButton cancelBtn;

	private final MessageBundle messages;
	/**
	 * Filled at the end of initDialog with four boxes, plus the service-rights box on Windows, and
	 * scanned by actionPerformed.
	 */
	private final List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>(5);

	public HealthCheckDialog(final JFrame owner) {
		super(owner, $S("H_C_D_Title"), true);
		messages = AppLocale.getCurrent().getMainRes();
		initDialog();
		pack();
		setLocationRelativeTo(this);
		// If the server query fails, the failure is only logged at debug level and lastBtn stays
		// disabled as initDialog left it.
		try {
			lastBtn.setEnabled(RpcFacade.client(HealthCheckXmlRpc.class).lastHealthCheckPresent());
		} catch (Exception ex) {
			log.debug("Error checking whether last health result is present", ex);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Start is enabled when any box is selected, so unchecking every box disables it.
		boolean checked = false;
		for (JCheckBox checkBox : checkBoxes) {
			if (checkBox.isSelected()) {
				checked = true;
				break;
			}
		}

		startBtn.setEnabled(checked);
	}

	private void initDialog() {
		getContentPane().setLayout(new BorderLayout(10, 10));
		JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JLabel label = new JLabel(messages.getString("H_C_D_Header"));
		infoPanel.add(label);
		getContentPane().add(infoPanel, BorderLayout.NORTH);

		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Insets chkInsets = new Insets(3, 10, 0, 10);
		Insets descInsets = new Insets(0, 31, 3, 10);

		// The one constraints object is mutated for each row; REMAINDER gives each component its
		// own row, and insets switch between the checkbox row and its description, which is
		// indented 31 pixels.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = chkInsets;

		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("B_5_Health_check_options")));
		c.gridwidth = GridBagConstraints.REMAINDER;
		content.add(optionsPanel, c);

		// checkbox memory usage
		c.gridwidth = GridBagConstraints.REMAINDER;
		memoryChk = new JCheckBox(messages.getString("H_C_D_Memory"), true);
		memoryChk.addActionListener(this);
		optionsPanel.add(memoryChk, c);
		JLabel desc = new JLabel(messages.getString("H_C_D_Memory_desc"));
		c.insets = descInsets;
		optionsPanel.add(desc, c);

		// checkbox data selected
		dataProtectedChk = new JCheckBox(messages.getString("H_C_D_Data_selected"), true);
		dataProtectedChk.addActionListener(this);
		c.insets = chkInsets;
		optionsPanel.add(dataProtectedChk, c);
		desc = new JLabel(messages.getString("H_C_D_Data_selected_desc"));
		c.insets = descInsets;
		optionsPanel.add(desc, c);

		// checkbox disk usage
		diskUsageChk = new JCheckBox(messages.getString("H_C_D_Disk_usage"), true);
		diskUsageChk.addActionListener(this);
		c.insets = chkInsets;
		optionsPanel.add(diskUsageChk, c);
		desc = new JLabel(messages.getString("H_C_D_Disk_usage_desc"));
		c.insets = descInsets;
		optionsPanel.add(desc, c);

		// checkbox line speed
		lineSpeedChk = new JCheckBox(messages.getString("H_C_D_Line_speed"), true);
		lineSpeedChk.addActionListener(this);
		c.insets = chkInsets;
		optionsPanel.add(lineSpeedChk, c);

		// weighty 1 goes to the last description row, so on other platforms the line-speed
		// description takes the spare height, and on Windows the service-rights description does.
		if (!OperatingSystem.isWindows()) {
			c.weighty = 1;
		}

		desc = new JLabel(messages.getString("H_C_D_Line_speed_desc"));
		c.insets = descInsets;
		optionsPanel.add(desc, c);

		if (OperatingSystem.isWindows()) {
			// checkbox service rights
			serviceRightsChk = new JCheckBox(messages.getString("H_C_D_Service_rights"), true);
			serviceRightsChk.addActionListener(this);
			c.insets = chkInsets;
			optionsPanel.add(serviceRightsChk, c);
			desc = new JLabel(messages.getString("H_C_D_Service_rights_desc"));
			c.insets = descInsets;
			c.weighty = 1;
			optionsPanel.add(desc, c);
		}

		getContentPane().add(content, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

		lastBtn = new JButton(messages.getString("H_C_D_Get_last_health_check"));
		lastBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getLastBtnPressed();
			}
		});
		// Stays disabled until the constructor learns from the server that a previous result
		// exists.
		lastBtn.setEnabled(false);
		buttonPanel.add(lastBtn);

		startBtn = new JButton(messages.getString("H_C_D_Start"));
		startBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startBtnPressed();
			}
		});
		buttonPanel.add(startBtn);

		cancelBtn = new JButton(messages.getString("H_C_D_Close"));
		cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelBtnPressed();
			}
		});
		buttonPanel.add(cancelBtn);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// cache the check boxes
		checkBoxes.add(memoryChk);
		checkBoxes.add(dataProtectedChk);
		checkBoxes.add(diskUsageChk);
		checkBoxes.add(lineSpeedChk);
		// This must match the condition above, because serviceRightsChk is only created on
		// Windows.
		if (OperatingSystem.isWindows()) {
			checkBoxes.add(serviceRightsChk);
		}
	}

	private void startBtnPressed() {
		performHealthCheck();
	}

	private void getLastBtnPressed() {
		showLastHealthCheck();
	}

	private void performHealthCheck() {
		final Map<String, Object> requestParams = new HashMap<String, Object>();
		if (memoryChk.isSelected()) requestParams.put("MEMORY", Boolean.TRUE);
		if (dataProtectedChk.isSelected()) requestParams.put("DATA", Boolean.TRUE);
		if (diskUsageChk.isSelected()) requestParams.put("DISK", Boolean.TRUE);
		if (lineSpeedChk.isSelected()) requestParams.put("SPEED", Boolean.TRUE);
		// The platform check comes first because serviceRightsChk is null on other platforms.
		if (OperatingSystem.isWindows() && serviceRightsChk.isSelected()) requestParams.put("RIGHTS", Boolean.TRUE);

		ExExpression<String> newHealthCheckExpression = new ExExpression<String>() {
			public String invoke() throws Exception {
				return RpcFacade.client(HealthCheckXmlRpc.class).startHealthCheckTask(requestParams);
			}
		};
		// Passes false, so the progress dialog is not delayed and does not auto-close; the
		// last-result path passes true for both.
		executeHealthCheck(newHealthCheckExpression, false);
	}

	private void showLastHealthCheck() {
		ExExpression<String> lastHealthCheckExpression = new ExExpression<String>() {
			public String invoke() throws Exception {
				return RpcFacade.client(HealthCheckXmlRpc.class).startRetrieveHealthCheckResultTask();
			}
		};
		executeHealthCheck(lastHealthCheckExpression, true);
	}

	private void executeHealthCheck(final ExExpression<String> newHealthCheckExpression, final boolean dialogDelayed) {

		// The handler stores the success result here and done() reads it back; it stays null when
		// the task fails.
		final AtomicReference<HealthCheckSuccess> healthCheckResult = new AtomicReference<HealthCheckSuccess>();
		TaskResultHandler taskResultHandler = new TaskResultHandler() {
			public boolean handleSuccess(String trackingId, TaskSuccessResult result) throws Exception {
				healthCheckResult.set((HealthCheckSuccess) result);
				return true;
			}

			public void handleError(String trackingId, TaskErrorResult error) {
				// Any exit code other than -2 shows the generic start-failure message; -2 is
				// passed over silently.
				if (error.getExitCode() != -2) {
					JOptionPane.showMessageDialog(HealthCheckDialog.this, HealthCheckDialog.this.messages.getString("H_C_D_Start_failed"), HealthCheckDialog.this.messages.getString("H_C_D_Health_check_failed"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		// All three buttons are disabled while the task runs, so no second task can start and the
		// dialog cannot be closed.
		startBtn.setEnabled(false);
		lastBtn.setEnabled(false);
		cancelBtn.setEnabled(false);

		new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				// run() blocks on the worker thread until the remote task finishes.
				new RemoteTaskRunner()
						.setDialogTitle(messages.getString("H_C_D_Health_check"))
						.setDialogDelayed(dialogDelayed)
						.setAutoClose(dialogDelayed)
						.setPopupLocation(HealthCheckDialog.this)
						.setResultHandler(taskResultHandler)
						.setRemoteTaskStarter(newHealthCheckExpression)
						.run();
				return null;
			}

			@Override
			protected void done() {
				HealthCheckSuccess result = healthCheckResult.get();
				// lastBtn is re-enabled only after a success, so after a failed run it stays
				// disabled even if it was enabled before.
				if (result != null) {
					JDialog dialog = new HealthCheckReport(HealthCheckDialog.this, result);
					dialog.setVisible(true);
					lastBtn.setEnabled(true);
				}
				// Start and Close are restored whatever the outcome.
				startBtn.setEnabled(true);
				cancelBtn.setEnabled(true);
			}
		}.execute();
	}

	private void cancelBtnPressed() {
		// This only hides the dialog; it is not disposed here.
		this.setVisible(false);
	}
}
