package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Passes the backup events to the listeners in order; a failing listener is logged and does not keep the others
 * from the event. Listeners may be added and removed while an event is passed on.
 */
public class BackupEventDispatcherImpl implements BackupEventDispatcher {

	private static final Logger log = Logger.getLogger(BackupEventDispatcherImpl.class);

	private final List<BackupEventListener> listeners = new CopyOnWriteArrayList<BackupEventListener>();

	@Override
	public void add(BackupEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addFirst(BackupEventListener listener) {
		listeners.add(0, listener);
	}

	@Override
	public void remove(BackupEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void fireProgressEvent(BackupEvent event) {
		for (BackupEventListener listener : listeners) {
			try {
				listener.handleBackupEvent(event);
			} catch (RuntimeException e) {
				log.error("Backup event listener " + listener + " failed on event " + event.getId(), e);
			}
		}
	}
}
