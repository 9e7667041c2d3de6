/*
 * Modal dialog that asks a local REST service to calculate the size of a backup set, then shows
 * the largest items and the totals. A daemon worker thread starts the task, polls its status every
 * 500 ms, and then fetches the largest items and the final result. It hands label and table
 * updates to the event dispatch thread. The worker and the close and cancel handlers share the
 * task id and the canceled and finished flags, so a cancel request is sent only while the task is
 * still live. The button changes from Cancel to Ok when the task stops, fails or completes.
 */
package com.jalvelio.agentconsole.sizecalc;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.selection.FileBean;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.dto.LargestScanItems;
import com.jalvelio.agentframework.tasks.dto.ScanItemInfo;
import com.jalvelio.agentframework.tasks.dto.SizeCalcSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.agentframework.tasks.dto.TaskStatusActive;
import com.jalvelio.agentframework.tasks.dto.TaskStatusQueued;
import com.jalvelio.agentframework.tasks.dto.TaskStatusValue;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.SafeLabel;
import com.jalvelio.util.file.FileAttrib;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.FormatUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterators;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

class CalcSizeDialog extends BaseDialog {

	private static final Logger log = Logger.getLogger(CalcSizeDialog.class);

	private static final long serialVersionUID = 2909567725172522244L;
	
	private static final int PROGRESS_SLEEP_MS = 500;
	
	private final BackupSetId backupSetId;
	
	private final String restBaseUri;

	private final RestTemplate restTemplate = new RestTemplate();
	
	/**
	 * Stays empty until the start request returns, so an earlier cancel sends an empty id.
	 */
	private final AtomicReference<String> taskId = new AtomicReference<>("");
	
	/**
	 * Set only after a cancel request succeeds. The worker reads it after polling ends to choose
	 * between showing "Stopped" and loading results.
	 */
	private final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * Set by the worker before it fetches results, so closing the dialog afterwards sends no
     * cancel for a completed task.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
	
	private SafeLabel topStat;
    private SafeLabel topMidStat;
    private SafeLabel botMidStat;
    private SafeLabel botStat;
	private JButton okButton;
	private CalcSizeFileList fileList;

	public CalcSizeDialog(JFrame owner, UserSettings userSettings, BackupSetId backupSetId) {
		super(owner, true);
		
		this.backupSetId = backupSetId;
		
		final int port = UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(userSettings);
		restBaseUri = "http://localhost:" + port + "/v1";
		// Inserting at index 0 makes the JAXB converter the first one tried.
		restTemplate.getMessageConverters().add(0, new Jaxb2RootElementHttpMessageConverter());// JAXB reads the DTOs, not jackson's XML
		// Throwing here happens before any UI is built or worker started.
		if (backupSetId == null) {
			throw new IllegalArgumentException("backup set is required");
		}

        setTitle(Shortcuts.$S("C_S_TITLE"));
        // Closing is handled by the window listener below, so the task is cancelled before the
        // dialog goes away.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		initDialog();
		
		pack();
		setLocationRelativeTo(owner);

		addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // If the cancel request fails, canceled stays false and windowClosed tries once
                // more.
                cancelTask();
                setVisible(false);
                dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                cancelTask();
            }

        });
		
		// The worker starts last, so the labels and fileList it touches already exist. As a daemon
		// thread it does not keep the JVM alive.
		Thread thread = new Thread(new SizeCalcTask(), "size-calc-thread");
		thread.setDaemon(true);
		thread.start();
	}

	private void initDialog() {
		
		JPanel content = new JPanel(new BorderLayout(5,5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		//Bottom panel
		okButton = new JButton(Shortcuts.$S("Cancel"));
		// The action command, not the label, drives the listener: "Cancel" stops the task and
		// relabels the button while the dialog stays open, and "Ok" closes it.
		okButton.setActionCommand("Cancel");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				final String command = ae.getActionCommand();
				if (command.equals("Ok")) {
					setVisible(false);
					dispose();
				}
				else if (command.equals("Cancel")) {
					cancelTask();
					setCancelToOk();
				}
			}
		});
		
		JPanel p = new JPanel();
		p.add(okButton);
		content.add(p, BorderLayout.SOUTH);
		
		//Top panel
		JPanel main = GuiFactory.createEtchedPanel();
		// Single column that wraps after every component, stacking the four status labels.
		main.setLayout(new MigLayout("insets 0, wrap 1", "[fill]", "[fill]0"));
		
		topStat = new SafeLabel(Shortcuts.$S("C_S_Collecting_files"));
        main.add(topStat.getJLabel());

		topMidStat = new SafeLabel("...");
		main.add(topMidStat.getJLabel());

		botMidStat = new SafeLabel("");
        main.add(botMidStat.getJLabel());

		botStat = new SafeLabel("");
        main.add(botStat.getJLabel());
		
		content.add(main, BorderLayout.NORTH);

		//File list panel
		p = new JPanel(new MigLayout("fill,align center", "[fill]", "[grow 0][grow 0][fill]"));

		p.add(Shortcuts.$Lbl("F_S_P_Disclaimer"), "wrap, gapbottom 5px");
		p.add(Shortcuts.$Lbl("F_S_P_Right_click_on_file"), "wrap");
		p.add(this.fileList = new CalcSizeFileList(), "");
		
		content.add(p, BorderLayout.CENTER);

		setContentPane(content);
		// Pressing Enter triggers this button in both its Cancel and Ok roles.
		getRootPane().setDefaultButton(okButton);
	}

    private void cancelTask() {
		// Nothing is sent once the task was cancelled or has finished.
		if (canceled.get() || finished.get()) {
			return;
		}

		try {
			// This blocks the calling thread, usually the event thread, for the length of the
			// request.
			String result = restTemplate.getForObject(restBaseUri + "/tasks/{taskId}/cancel", String.class, taskId.get());
			
			log.info("Cancel task result: " + result);

			canceled.set(true);
		} catch (RestClientException e) {
			// On failure canceled stays false, so a later call retries.
			log.error("Could not cancel task", e);
		}
	}

	private void setCancelToOk() {
		okButton.setActionCommand("Ok");
		okButton.setText(Shortcuts.$S("Ok"));
	}
	
	private class SizeCalcTask implements Runnable {

		/**
		 * Started when the worker begins and stopped once the final result is fetched; its seconds
		 * appear in botStat.
		 */
		private final Stopwatch stopwatch = Stopwatch.createUnstarted();
		
		private void updateCurrentFile(final String currentFile) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					topMidStat.setText(currentFile);
				}
				
			});
		}

		/**
		 * Runs the update directly when already on the event thread and queues it there otherwise.
		 * Elapsed time is truncated to whole seconds, for example 125.9 s shows as 125.
		 */
		private void setStats(final CalcSizeFileListModel fileListModel) {
			Runnable updateStats = new Runnable() {
	
				@Override
				public void run() {
					topStat.setText(Shortcuts.$S("C_S_Total_size") + " " + FormatUtils.formatDiskSize(fileListModel.getTotSize()));
					topMidStat.setText(Shortcuts.$S("H_C_T_Files_selected") + " " + fileListModel.getFileCount());
					botMidStat.setText(Shortcuts.$S("H_C_T_Dirs_selected") + " " + fileListModel.getDirCount());
					botStat.setText(Shortcuts.$S("T_O_P_Time_Tip") + " " + 
							FormatUtils.formatElaspedTime((int) stopwatch.elapsed(TimeUnit.SECONDS)));
				}
				
			};
			
			if (SwingUtilities.isEventDispatchThread()) {
				updateStats.run();
			} else {
				SwingUtilities.invokeLater(updateStats);
			}
		}

		@Override
		public void run() {
			TaskStatusValue taskStatusValue;

			try {
				this.stopwatch.start();

				// The start request's response body is the new task id.
				taskId.set(restTemplate.getForObject(restBaseUri + "/size/start?backupSetId={backupSetId}", String.class,
						backupSetId.getGUID().toString()));

				// A queued status shows "Queued", an active one shows its progress message, and
				// any other status ends polling. An interrupt during the sleep restores the flag
				// and also ends polling.
				while (true) {

					TaskStatus taskStatus = restTemplate.getForObject(restBaseUri + "/tasks/{taskID}/status", TaskStatus.class,
							taskId.get());

					taskStatusValue = taskStatus.getValue();

					if ((Object) taskStatusValue instanceof TaskStatusQueued) {
						updateCurrentFile("Queued");
					} else if ((Object) taskStatusValue instanceof TaskStatusActive) {
						TaskStatusActive activeStatus = (TaskStatusActive) (Object) taskStatusValue;
						updateCurrentFile(activeStatus.getAllProgress().getMessage());
					} else {
						break;
					}

					try {
						Thread.sleep(PROGRESS_SLEEP_MS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}

				// After polling, a successful cancel request is the only thing that shows
				// "Stopped" and skips loading results.
				if (canceled.get()) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							topStat.setText(Shortcuts.$S("Stopped"));
						}

					});
				} else {
					// Marked finished before the remaining requests, so a close during them sends
					// no cancel.
					finished.set(true);

					LargestScanItems largestScanItems = restTemplate.getForObject(restBaseUri + "/tasks/{taskID}/data/largestitems.xml",
							LargestScanItems.class, taskId.get());
					
					final Set<FileAttrib> attribs = EnumSet.of(FileAttrib.FILE, FileAttrib.READABLE);
					
					// Guava's transform is lazy, so each ScanItemInfo becomes a FileBean only
					// while setFileList iterates on the event thread. Profiled items get INCLUDED
					// and PROFILED flags and others get INCLUDED alone, and every bean is marked
					// as a readable file.
					final Iterator<FileBean> fileBeanIterator = Iterators.transform(largestScanItems.getEntries().iterator(), new Function<ScanItemInfo, FileBean>() {

                        @Override
                        @Nullable
                        public FileBean apply(@Nullable ScanItemInfo input) {
                            // A null entry throws during that iteration.
                            Objects.requireNonNull(input);
                            final SelectionFlagSet selection = input.isProfiled() ?
                                    new SelectionFlagSet(NodeFlag.INCLUDED, NodeFlag.PROFILED) :
                                    new SelectionFlagSet(NodeFlag.INCLUDED);
                            return new FileBean(input.getPath(), input.getSize(), input.getDate().getTime(),
                                    attribs, selection, input.getName(), "");
                        }
					    
					});
					
					SwingUtilities.invokeLater(new Runnable() {

					    @Override
					    public void run() {
					        try {
                                fileList.getModel().setFileList(fileBeanIterator);
                                fileList.getModel().fireTableDataChanged();
                                
                                setTitle(Shortcuts.$S("C_S_Title_selection_size"));
                            } catch (IndexException e) {
                                log.error("Could not set update table model", e);
                            }
					    }
					    
					});
					
					// The callback goes through setStats, so it is safe to fire from any thread.
					fileList.getModel().setOnChange(new Operation<CalcSizeFileListModel>() {

                        @Override
                        public void perform(CalcSizeFileListModel input) {
                            setStats(input);
                        }
                        
					});
					
					TaskResult taskResult = restTemplate.getForObject(restBaseUri + "/tasks/{taskID}/result", TaskResult.class,
							taskId.get());

					this.stopwatch.stop();

					Optional<TaskSuccessResult> taskSuccessResult = Optional.fromNullable(taskResult.getSuccess());
					Optional<TaskErrorResult> taskErrorResult = Optional.fromNullable(taskResult.getError());
					
					// Only a SizeCalcSuccess fills the totals. Files count items plus links, so
					// 120 items and 5 links give 125, and directories come from the node count.
					if (taskSuccessResult.isPresent() && taskSuccessResult.get() instanceof SizeCalcSuccess) {
						SizeCalcSuccess sizeCalcSuccess = (SizeCalcSuccess) taskSuccessResult.get();
						
					    final CalcSizeFileListModel fileListModel = fileList.getModel();
                        final long filesCount = sizeCalcSuccess.getItemCount() + sizeCalcSuccess.getLinkCount();
                        final long dirCount = sizeCalcSuccess.getNodeCount();
						
						fileListModel.setTotSize(sizeCalcSuccess.getTotalSize());
						fileListModel.setFileCount(filesCount);
						fileListModel.setDirCount(dirCount);
						
						setStats(fileListModel);
					} else {
                        // asSet holds zero or one error. A result with neither success nor error
                        // leaves the labels unchanged.
                        for (TaskErrorResult errorResult : taskErrorResult.asSet()) {
                            topStat.setText(Shortcuts.$S("C_S_Error") + ": " + errorResult.getMessage());
                        }
                    }
				}

				// Reached after both the stopped path and the completed path, so the user can
				// close the dialog.
				setCancelToOk();
			} catch (RestClientException e) {
				log.error("Size calculation error", e);
				topStat.setText(Shortcuts.$S("C_S_Error") + ": " + e.getMessage());
				topMidStat.setText("");
				setCancelToOk();
			}
		}
		
	}

}
