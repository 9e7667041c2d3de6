/*
 * Runs one backup of a single backup set as a queued service task and reports its result through
 * an error code, a progress log and the set's saved state. doTask wraps doTaskInternal, which
 * reads user settings, creates a user log file and runs a pre-backup check against the server. It
 * then builds a per-run Spring context in two layers: a parent holding this run's objects as named
 * singletons, and a child loaded from BackupContext.xml that supplies the processor thread and
 * processor. Event listeners are attached to the shared dispatcher for the run and removed
 * afterwards, and the set is saved whatever the outcome. cancelTask interrupts the processor
 * thread unless the transaction state is 1, which doTask sets once the run is over.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupTypeId;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.cache.UpdateableFileCache;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.indexing.FilterManagerProvider;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.os.dialup.DialupManager;
import com.jalvelio.agentframework.os.dialup.DialupManagerI;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSelectionRpc;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.RunnerMessenger;
import com.jalvelio.agentservice.backup.indexing.BackupSetSelectionIndexerProvider;
import com.jalvelio.agentservice.backup.ontheflytx.StreamingBackupTaskStateUpdater;
import com.jalvelio.agentservice.backup.payloadcreation.FilterManagerProviderImpl;
import com.jalvelio.agentservice.backup.payloadcreation.NoOpResourceExtraDataProvider;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProviderImpl;
import com.jalvelio.agentservice.cache.CacheFactory;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.freespacemonitor.FreeSpaceMonitorFeature;
import com.jalvelio.agentservice.logging.BackupStartInfoLogGenerator;
import com.jalvelio.agentservice.logging.PhaseLogFlusher;
import com.jalvelio.agentservice.logging.PhaseLogger;
import com.jalvelio.agentservice.memtraking.MemoryTracker;
import com.jalvelio.agentservice.selections.DefaultSetup;
import com.jalvelio.agentservice.selections.FilterManager;
import com.jalvelio.agentservice.selections.SelectionFileSet;
import com.jalvelio.agentservice.spcomms.backup.BackupSpFacade;
import com.jalvelio.agentservice.spcomms.backup.BackupSpFacadeImpl;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.DelegatingProgress;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

@TaskId(1)
public class BackupTask extends AbstractServiceTask implements BackupTaskState {

    private final Logger log = Logger.getLogger(BackupTask.class);

    /**
     * The set being backed up; it must not be null, and it alone decides equality and hashing
     * between tasks.
     */
    private final BackupSetI backupSet;

    /**
     * When the task was scheduled; null means it runs now, which toString shows as the localized
     * "now" text and compareTo orders first.
     */
    private final Date scheduledTime;

    /**
     * Created from the child Spring context during doTaskInternal; it stays null until setup
     * reaches that point, so cancelTask checks for null before interrupting.
     */
    private BackupProcessorThread processorThread;

    private final BackupTypeId typeId;

    /**
     * When true, the run stops with error -34 if the set, the profiled selections and every plugin
     * have no inclusions.
     */
    private final boolean checkEmpty;

    /**
     * Parent of the per-run contexts and the source of the ioPriority bean; the constructor
     * rejects null.
     */
    private final ApplicationContext applicationContext;

    /**
     * Defaults the backup type to MANUAL_BACKUP.
     */
    public BackupTask(BackupSetI backupSet, boolean checkEmpty, Date scheduledTime, ApplicationContext applicationContext) {
        this(BackupTypeId.MANUAL_BACKUP, backupSet, checkEmpty, scheduledTime, applicationContext);
    }


    public BackupTask(BackupTypeId typeId,
                      BackupSetI backupSet,
                      boolean checkEmpty,
                      Date scheduledTime,
                      ApplicationContext applicationContext) {
        // Both progress objects are DelegatingProgress instances; getTotalProgress and
        // getCurrentProgress hand them to the logger, the state updaters and the Spring beans.
        super(new DelegatingProgress(), new DelegatingProgress(), 2);

        if (backupSet == null) {
            throw new IllegalArgumentException("backup set is required");
        }
        if (applicationContext == null) {
            throw new ArgumentNullException("beanFactory");
        }

        this.applicationContext = applicationContext;
        this.backupSet = backupSet;
        this.checkEmpty = checkEmpty;
        this.scheduledTime = scheduledTime;
        this.typeId = typeId;
        setTaskMessage("Starting backup");
        // The task id starts at 1 and is reset to 1 after the processing phase; setTaskId lets
        // code holding this task as BackupTaskState change it in between.
        taskId = 1;
    }

    public BackupTypeId getTypeId() {
        return typeId;
    }

    /**
     * This method and the two after it expose the task's inherited state fields to objects handed
     * this task as BackupTaskState, such as the task state updaters and the backupTaskState bean.
     */
    @Override
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * A value of 1 makes cancelTask ignore requests; doTask sets it after the run ends.
     */
    @Override
    public void setTransactionState(int transactionState) {
        this.transactionState = transactionState;
    }

    @Override
    public int getLastProgressRequestIndex() {
        return lastProgressRequestIndex;
    }

    public BackupSetI getBackupSet() {
        return backupSet;
    }

    /**
     * Falls back to the default set id when no set is present.
     */
    public BackupSetId getBackupSetID() {
        return backupSet != null ? backupSet.getId() : BackupSetIdUtils.getDefaultInstance();
    }

    /**
     * Consistent with equals: two tasks for the same backup set count as equal, whatever their
     * type or schedule.
     */
    @Override
    public int hashCode() {
        return backupSet.hashCode();
    }

    @Override
    public boolean equals(Object ref) {
        if (!(ref instanceof BackupTask))
            return false;
        return ((BackupTask) ref).backupSet.equals(backupSet);
    }

    /**
     * Builds the queue label from the set name and a time whose detail depends on how close the
     * scheduled time is. Midnight today, midnight tomorrow and a point seven days before midnight
     * today are computed first; for example, if today is a Friday, a time today shows as "HH:mm",
     * one from last Friday onward shows as the weekday and time, and anything older shows the full
     * date.
     */
    @Override
    public String toString() {
        String time;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        final Date today = cal.getTime();
        cal.add(Calendar.DATE, 1);
        final Date tomorrow = cal.getTime();
        // Moving back eight days from tomorrow's midnight lands seven days before today's
        // midnight.
        cal.add(Calendar.DATE, -8);
        final Date lastWeek = cal.getTime();

        if (scheduledTime == null) {
            time = Shortcuts.$S("B_T_Now");
        } else if (scheduledTime.compareTo(today) >= 0 &&
                scheduledTime.compareTo(tomorrow) < 0) {
            time = new SimpleDateFormat("HH:mm").format(scheduledTime);
        } else if (scheduledTime.compareTo(lastWeek) >= 0) {
            time = new SimpleDateFormat("EEEE HH:mm").format(scheduledTime);
        } else {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(scheduledTime);
        }

        return Shortcuts.$S("B_T_Description", backupSet.getName(), time);
    }

    /**
     * Orders tasks by the inherited comparison first; ties are then broken so that non-backup
     * tasks sort after this one and tasks for the default backup set come first.
     */
    @Override
    public int compareTo(Task ref) {
        int result = super.compareTo(ref);
        if (result != 0) {
            return result;
        }

        if (!(ref instanceof BackupTask)) {
            return -1;
        }

        // This task's default set wins before the other task's set is checked, so two default-set
        // tasks each compare as smaller than the other.
        if (backupSet.getId().equals(BackupSetIdUtils.getDefaultInstance())) {
            return -1;
        }

        BackupSetId refID = ((BackupTask) ref).backupSet.getId();
        if (refID.equals(BackupSetIdUtils.getDefaultInstance())) {
            return 1;
        }


        // Earlier scheduled times sort first; a null time means "now" and sorts before any real
        // time, and two nulls are equal.
        Date refTime = ((BackupTask) ref).scheduledTime;
        if ((scheduledTime != null) && (refTime != null)) {
            return scheduledTime.compareTo(refTime);
        }
        return scheduledTime == refTime ? 0 : (scheduledTime == null ? -1 : 1);
    }

    /**
     * Only an alive processor thread is interrupted, with the localized cancel message; before
     * setup or after the run the call does nothing.
     */
    @Override
    public void cancelTask() {
        if (processorThread != null && processorThread.isAlive()) {
            if (transactionState == 1) {
                return; // no cancelling in transaction state 1
            }

            processorThread.interrupt(Shortcuts.$L("B_P_Backup_cancelled_by_user"));
        }
    }

    /**
     * Runs the backup, logging rather than rethrowing any Throwable so the task runner always gets
     * control back. It then marks the transaction state 1 so later cancels are ignored, and pads
     * the run to at least three seconds.
     */
    @Override
    public void doTask() {
        long start = System.currentTimeMillis();
        try {
            doTaskInternal();
        }
        catch (Throwable ex) {
            log.error("Unexpected exception during backup task.", ex);
        }
        transactionState = 1;

        // keep the task running until at least 3 seconds after it started
        while (true) {
            long now = System.currentTimeMillis();
            // Math.abs keeps the loop finite if the clock moves backwards.
            if (Math.abs(now - start) >= 3000) {
                break;
            }
            try {
                // Sleeps for at least 100 ms, or for the time already elapsed; for example, 500 ms
                // after the start it sleeps 500 ms, and the next pass exits once 3000 ms has been
                // reached.
                Thread.sleep(Math.max(100, now - start));
            }
            catch (Throwable ex) { }
        }
    }


	/**
	 * Performs the backup and sets errorCode. The codes set here are -33 when the log file cannot
	 * be created, -34 when the set is empty, -30 when no processor was created, and -12 when the
	 * run was interrupted or failed with another Throwable. Otherwise the code is the processor's
	 * own error. The set is flagged as in progress first and as no longer queued or busy on every
	 * exit path after settings are read.
	 */
	private void doTaskInternal() {
        log.info("Starting a backup task");
        backupSet.setBackupInProgress(true);

		UserLog impl = null;
		FilterManagerI filterManager = FilterManager.createLocal();

        UserSettingsManager userSettingsManager = BackupCoreFactory.getUserSettingsManager();
        final UserSettings userSettings = userSettingsManager.getUserSettings();
        final MessageBundle logMessage = AppLocale.getCurrent().getLogRes();
        final MessageBundle resMessage = AppLocale.getCurrent().getMainRes();
        // The messenger is a resource, so it is closed on every return below, including the early
        // ones.
        try (BackupRunnerMessenger backupRunnerMessenger = new BackupRunnerMessenger(userSettings,
                new RunnerMessenger(resMessage, userSettingsManager))) {
			final int delay = UserSetting.BACKUP_IO_DELAY.getInt(userSettings);
			final boolean backgroundIoThreadIsOn = UserSetting.BACKUP_THREADING_BACKGROUND.getBoolean(userSettings) && OperatingSystem.isWinVistaPlus();
			final int customPriority = UserSetting.BACKUP_PRIORITY.getInt(userSettings);
			// A priority setting of 4 counts as the default; any other value is passed to the
			// throttling as a custom priority.
			final boolean isCustomPriority = customPriority != 4;
			final Throttling throttling = new Throttling(delay, backgroundIoThreadIsOn, isCustomPriority, customPriority);
			// The file cache is built with this run's throttling, and the same cache object is
			// registered later as the fileCache bean.
			final UpdateableFileCache fileCache = CacheFactory.getInstanceWithThrottling(throttling);
			try {
				final MessageBundle mainMessage = AppLocale.getCurrent().getMainRes();
				final Date timeStamp = new Date();
				// Each run writes its own ".log" file, keyed by the set id and the start time.
				impl = new UserLogImpl(mainMessage, logMessage, userSettings, backupSet.getId(), timeStamp, ".log");
			}
			catch (IOException e) {
				// The log file could not be created, so the failure is recorded on the set and the
				// run stops before any processing state is built.
				progressLog.add("E:Could not create log file");
                log.error(e);
				errorCode = -33;
				backupSet.setLastFailTime(new Date());
				try {
					backupSet.save();
				}
				catch (Exception ex) {
					log.error("Could not save backup set", ex);
				}
				backupSet.setQueuedOrBusyWithBackup(false);
				return;
			}
			// Registered with the event dispatcher further down, and removed again in the outer
			// finally.
			final MemoryTracker memoryTracker = new MemoryTracker(userSettings);
			BackupProcessor processor = null;
			try {
                final com.jalvelio.agentframework.logging.Logger logger = new LoggerImpl(getCurrentProgress(), this, impl);
				logger.setUserDefinedLogLevel();

                final BackupProcessState state = new BackupProcessStateImpl();
                final BackupProcessPreBackupCheck preBackupCheck = createPreBackupCheck(logger, logMessage, userSettingsManager, userSettings, state);
                // A failed pre-backup check writes the server's daily message and then checks for
                // an update. It returns without raising an error code, but the outer finally still
                // closes the log and saves the set.
                if (!retrieveSettingsFromSP(logger, state, preBackupCheck)) {
                    Manager.getInstance().getService().checkForUpdate();
                    return;
                }

                try {
                    // Failures here are only logged so the backup can go on; an interruption
                    // instead restores the thread's interrupt flag for later blocking calls to
                    // see.
                    new BackupStartInfoLogGenerator(log, userSettings).execute();
                }
                catch (Exception ex) {
                    if (!(ex instanceof InterruptedException) && !(ex instanceof InterruptedIOException)) {
                        log.error("Could not log setting information", ex);
                    } else {
                        Thread.currentThread().interrupt();
                    }
                }

                //check empty selection set
				if (checkEmpty && backupSet.isEmpty() && !ProfiledSelections.getInstance().hasInclusions()) {
					final BackupSelectionRpc selection =
                            RpcFacade.client(BackupSelectionRpc.class);
					final List<String> pluginIds = selection.enumPluginsWithInvisibleInclusions();
					if (pluginIds.isEmpty()) {
						progressLog.add("E:" + Shortcuts.$L("S_B_T_Abort_on_empty_backup_set"));
						logger.logError(Shortcuts.$L("S_B_T_Abort_on_empty_backup_set"));
						errorCode = -34;
                        backupRunnerMessenger.empty();
						return;
					}
				}
				final Properties accountSettings = BackupCoreFactory.getAccountSettings();
                // Installs the selection set for this run in the global factory; the outer finally
                // resets it to null.
                BackupCoreFactory.setupFactory(SelectionFileSet.getSelectionSet(null, filterManager));
                final DialupManagerI dialupManager = DialupManager.getInstance();
				dialupManager.setDialupProperties(accountSettings);
                final BackupEventDispatcher backupEventDispatcher  = BackupCoreFactory.getInstance().getBackupEventDispatcher();
				backupEventDispatcher.add(memoryTracker);
				try {
                    GenericApplicationContext parentContext = null;

					try {
                        final ResourceExtraDataProvider resourceExtraDataProvider = Manager.isServerEdition()
                                ? new ResourceExtraDataProviderImpl(logger, UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(userSettings))
                                : new NoOpResourceExtraDataProvider();
                        //TODO: find how the selection set and SelectionIndexer should look like in the new "backupSet" world.
                        final BackupSetSelectionIndexerProvider backupSetSelectionIndexerProvider = new BackupSetSelectionIndexerProvider(backupSet, filterManager, resourceExtraDataProvider);
                        final SelectionIndexerI selectionIndexer = backupSetSelectionIndexerProvider.getSelectionIndexer();
                        final BackupTypeProvider backupTypeProvider = new BackupTypeProviderImpl(userSettings, typeId);

                        final BackupType backupType = backupTypeProvider.getBackupType();

                        // Per-run objects are registered as singletons on a child of the injected
                        // context so the beans in BackupContext.xml can refer to them by name.
                        // refresh must follow the registrations and come before the XML context is
                        // created on top of it.
                        parentContext = new GenericApplicationContext(applicationContext);
                        final ConfigurableBeanFactory beanFactory = parentContext.getBeanFactory();
                        beanFactory.registerSingleton("operatingSystem", OperatingSystem.local());
                        beanFactory.registerSingleton("userLog", impl);
                        beanFactory.registerSingleton("logger", logger);
                        beanFactory.registerSingleton("logMessageBundle", logMessage);
                        beanFactory.registerSingleton("resMessageBundle", resMessage);
                        beanFactory.registerSingleton("userSettings", userSettings);
                        beanFactory.registerSingleton("accountSettings", accountSettings);
                        // The task itself is exposed as backupTaskState, which lets beans update
                        // its task id and transaction state.
                        beanFactory.registerSingleton("backupTaskState", this);
                        beanFactory.registerSingleton("backupType", backupType);
                        beanFactory.registerSingleton("backupTarget", new BackupTargetImpl(userSettings));
                        beanFactory.registerSingleton("backupSet", backupSet);
                        beanFactory.registerSingleton("selectionIndexer", selectionIndexer);
                        beanFactory.registerSingleton("dialupManager", dialupManager);
                        beanFactory.registerSingleton("spCommsProtocolFactory", BackupCoreFactory.getClientFactory());
                        beanFactory.registerSingleton("backupEventDispatcher", backupEventDispatcher);
                        beanFactory.registerSingleton("userSettingsManager", userSettingsManager);
                        beanFactory.registerSingleton("fileCache", fileCache);
                        beanFactory.registerSingleton("runContext", BackupCoreFactory.getContext());
                        beanFactory.registerSingleton("backupProcessState", state);
                        beanFactory.registerSingleton("preBackupCheck", preBackupCheck);
                        beanFactory.registerSingleton("throttling", throttling);
                        beanFactory.registerSingleton("ioPriority", applicationContext.getBean("ioPriority"));
                        beanFactory.registerSingleton("totalProgress", getTotalProgress());
                        beanFactory.registerSingleton("currentProgress", getCurrentProgress());
                        beanFactory.registerSingleton("backupRunnerMessenger", backupRunnerMessenger);
                        parentContext.refresh();

                        ClassPathXmlApplicationContext context = null;
                        try {
                            // The XML context defines the processor thread and the processor;
                            // closing it and its parent in the finally blocks ends the per-run
                            // beans.
                            context = new ClassPathXmlApplicationContext(new String[]{"com/jalvelio/agentservice/backup/BackupContext.xml"}, parentContext);
                            processorThread = context.getBean("backupProcessorThread", BackupProcessorThread.class);
                            processor = context.getBean("backupProcessor", BackupProcessor.class);
                            // The processor checks the thread as its interruption token, which is
                            // how cancelTask's interrupt reaches the processing.
                            processor.setInterruptionToken(processorThread);
                            // save default selection set if applicable
                            if (DefaultSetup.loadDefaultFiltersIfApplicable()) {
                                // This local refers to the default backup set, not to this task's
                                // set, and shadows the field for the rest of the block.
                                final BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
                                Loader.saveSelectionFileSet(backupSet, BackupCoreFactory.getSelectionSet());
                            }

                            final List<BackupEventListener> backupListenerList = new ArrayList<>();

                            //TODO: is this the best spot for registering?
                            final Settings settings = context.getBean("backupSettings", Settings.class);
                            // The BACKUP_MINIMIZE_DISKUSAGE setting selects the streaming updater;
                            // either updater gets the total progress and this task.
                            final BackupEventListener taskStateUpdater;
                            if (settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) {
                                taskStateUpdater = new StreamingBackupTaskStateUpdater(getTotalProgress(), this, logMessage);
                            } else {
                                taskStateUpdater = new DefaultBackupTaskStateUpdater(getTotalProgress(), this, logMessage);
                            }
                            backupListenerList.add(taskStateUpdater);
                            // addFirst puts the state updater ahead of every other listener on the
                            // shared dispatcher, so task state is updated before the other
                            // listeners handle the same event.
                            backupEventDispatcher.addFirst(taskStateUpdater);

                            final BackupEventListener phaseLogListener = new PhaseLogger();
                            backupListenerList.add(phaseLogListener);
                            backupEventDispatcher.add(phaseLogListener);

                            // Given the processor thread, so the free space monitor listener can
                            // act on it during the run.
                            final BackupEventListener registerFreeSpaceMonitor = new BackupFreeSpaceMonitorListener(processorThread, FreeSpaceMonitorFeature.getMonitor());
                            backupListenerList.add(registerFreeSpaceMonitor);
                            backupEventDispatcher.add(registerFreeSpaceMonitor);

                            final BackupEventListener memoryCleanerListener = new BackupTaskMemoryCleaner();
                            backupListenerList.add(memoryCleanerListener);
                            backupEventDispatcher.add(memoryCleanerListener);

                            final BackupEventListener logFlushListener = new PhaseLogFlusher(impl);
                            backupListenerList.add(logFlushListener);
                            backupEventDispatcher.add(logFlushListener);

                            // Waits for the processor thread to finish even when the waiting
                            // thread is interrupted. The interruption is only remembered, and is
                            // rethrown after the thread dies, so the contexts are never closed
                            // under a running processor.
                            try {
                                processorThread.start();
                                boolean interrupted = false;
                                while (processorThread.isAlive()) {
                                    try {
                                        processorThread.join();
                                    }
                                    catch (java.lang.InterruptedException ex) {
                                        interrupted = true;
                                    }
                                }
                                if (interrupted) {
                                    throw new InterruptedException("Processor interrupted.");
                                }
                            } finally {
                                // unregister the listeners added for this run
                                for (final BackupEventListener backupEventListener : backupListenerList) {
                                    backupEventDispatcher.remove(backupEventListener);
                                }
                            }
                        } finally {
                            if (context != null) {
                                context.close();
                            }
                        }
                    } finally {
                        if (parentContext != null) {
                            parentContext.close();
                        }
					}
				}
				finally {
					// Runs after processing or after a setup failure inside this try; an error
					// code set earlier always takes precedence.
					taskId = 1;
					if (errorCode == 0) {
						if (processor != null) {
							errorCode = processor.getError();
						}
						else {
							// Setup failed before the processor bean was obtained.
							errorCode = -30;
						}
					}
				}
			}
			catch (InterruptedException ie) {
				log.debug("Backup task interrupted.", ie);
				impl.logError(Shortcuts.$L("Interrupted_by_user"));
				if (errorCode == 0) {
					errorCode = -12;
				}
			}
			catch (Throwable t) {
				log.warn("Exception", t);
				if (errorCode == 0) {
					errorCode = -12;
				}
			}

			finally {
                try {
                    if (impl != null) {
                        impl.close();
                    }
                    // processor can be null here if the setup failed
                    if (processor != null) {
                        // Fires a progress event with code 14 for this set, but only when a
                        // processor exists to act as the event source.
                        BackupCoreFactory.getInstance().getBackupEventDispatcher().fireProgressEvent(new BackupEvent(processor, 14, backupSet));
                    }
                    BackupCoreFactory.getInstance().getBackupEventDispatcher().remove(memoryTracker);
                    // Resets the global factory set up for this run, so the next task starts from
                    // its own setupFactory call.
                    BackupCoreFactory.setupFactory(null);
                } finally {
                	// In its own finally so the flag is cleared even if closing the log or firing
                	// the event throws.
                	backupSet.setQueuedOrBusyWithBackup(false);
                }

                setTaskMessage("Backup ended");

                // Any nonzero code, including -34 from an empty set, stamps the failure time
                // before the save.
                if (errorCode != 0) {
                    backupSet.setLastFailTime(new Date());
                }

                try {
                    backupSet.save();
                }
                catch (Exception ex) {
                    log.error("Could not save backup set", ex);
                }
			}
		}
    }
    /**
     * Builds the check from a profile manager and a server facade sharing the same logger and
     * process state. The result is wrapped in BackupProcessSkipSecondPreBackupCheck before it is
     * returned, and the same object is later registered as the preBackupCheck bean.
     */
    private BackupProcessPreBackupCheck createPreBackupCheck(final com.jalvelio.agentframework.logging.Logger logger,
                                                             final MessageBundle logMessage,
                                                             final UserSettingsManager userSettingsManager,
                                                             final UserSettings userSettings,
                                                             final BackupProcessState state) {
        final FilterManagerProvider filterManagerProvider = new FilterManagerProviderImpl(BackupCoreFactory.getFilterManager());
        final BackupProcessProfileManager profileManager = new BackupProcessProfileManagerImpl(logger,
                filterManagerProvider,
                userSettings,
                userSettingsManager,
                state);
        final BackupSpFacade spFacade = new BackupSpFacadeImpl(logger);
        BackupProcessPreBackupCheck preBackupCheck = new BackupProcessPreBackupCheckImpl(logger,
                logMessage,
                userSettings,
                state,
                spFacade,
                profileManager);
        // skip the second pre-backup check
        preBackupCheck = new BackupProcessSkipSecondPreBackupCheck(preBackupCheck);
        return preBackupCheck;
    }
    /**
     * Returns whether the pre-backup check passed. On failure it writes the daily message held in
     * the process state to the logger, so the message comes from the same state object the check
     * was built with.
     */
    private boolean retrieveSettingsFromSP(com.jalvelio.agentframework.logging.Logger logger, BackupProcessState state, BackupProcessPreBackupCheck preBackupCheck) throws InterruptedException {
        if (!preBackupCheck.check()) {
            final DailyMessageToLogWriter dailyMessageToLogWriter = new DailyMessageToLogWriterImpl();
            dailyMessageToLogWriter.write(logger, state.getDailyMessage());
            return false;
        }
        return true;
    }
}
