package com.jalvelio.agentframework.gui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class TaskFinishedCallBackTest {

	@Test
	public void theResultOfBackgroundWorkIsHandedBackOnTheEventThread() throws Exception {
		// The latch lets the test wait for finished(). The arrays carry values out of the
		// anonymous class.
		final CountDownLatch finished = new CountDownLatch(1);
		final Object[] received = new Object[1];
		final boolean[] onEventThread = new boolean[2];
		final TaskFinishedCallBack callBack = new TaskFinishedCallBack() {
			@Override
			public void setResult(Object result) {
				received[0] = result;
				onEventThread[0] = SwingUtilities.isEventDispatchThread();
			}

			@Override
			public void finished() {
				onEventThread[1] = SwingUtilities.isEventDispatchThread();
				finished.countDown();
			}
		};
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// complete() is called from a plain thread, yet both callbacks are expected on the
				// event dispatch thread.
				callBack.complete("42 files");
			}
		});
		worker.start();

		// Returning from await happens after countDown, so the writes made before finished() are
		// visible in the checks below.
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals("42 files", received[0]);
		assertTrue(onEventThread[0] && onEventThread[1]);
	}
}
