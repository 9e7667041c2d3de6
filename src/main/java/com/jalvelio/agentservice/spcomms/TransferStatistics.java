/*
 * Tracks one transfer direction and feeds two Progress bars: the overall percentage with a message
 * of bytes sent, total, rate and time left, and the current file's percentage. add() is called per
 * chunk; once a second has passed since the last sample it turns the bytes counted in between into
 * a bytes-per-second value stored in a rolling window, and after more than 200 ms since the last
 * display it calls updateProgress, which averages that window. Totals come from setTransferBounds;
 * until it is called totalSize is zero.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.text.FormatUtils;

import java.text.MessageFormat;
import java.util.Arrays;

public final class TransferStatistics {

	public static final int SENDING = 0;
	public static final int RECEIVING = 1;
    private static final int MAX_VALUES = 5;
    private static final int ONE_SECOND = 1000;

    /**
     * Cleared when the first sample completes; until then updateProgress shows nothing.
     */
    private boolean firstTime = true;

	private int direction = -1;
	private long totalSizeSent = 0;
	private long totalSize = 0;
	private long totalSizeToTransfer = 0;
	private long statsUpdateTime = 0;
	private long lastUpdateTime = 0;

	private long currentFileSizeSent = 0;
	private long currentSampleSizeSent = 0;
	private long currentSizeToSend = 0;
	private String currentFileName = "";
	private long averageBitRate = 0;

	/**
	 * Rolling window of per-second byte rates, newest at index 0, with sampleSize slots.
	 */
	private int[] speedArray;
    private int sampleSize = MAX_VALUES;

    private final String prefix;
    private final MessageFormat progressMessageFormat;
    private final Progress progress;
    private final Progress currentProgress;
    private final SpTransferListener callback;

    public TransferStatistics(
            int direction,
            Progress progress,
            Progress currentProgress,
            SpTransferListener callback,
            String prefix) {
        this(direction, MAX_VALUES, progress, currentProgress, callback, prefix);
    }

    /**
     * Any direction other than SENDING or RECEIVING is rejected; direction only chooses the
     * localized message pattern.
     */
    public TransferStatistics(
            int direction,
            int sampleSize,
            Progress progress,
            Progress currentProgress,
            SpTransferListener callback,
            String prefix) throws IllegalArgumentException {
        this.prefix = prefix;
        this.callback = callback;
        this.progress = progress;
        this.currentProgress = currentProgress;

		if (direction != SENDING && direction != RECEIVING) {
			throw new IllegalArgumentException("Illegal direction value");
        }

		this.direction = direction;
		this.sampleSize = sampleSize;

		speedArray = new int[this.sampleSize];

		statsUpdateTime = System.currentTimeMillis();
		lastUpdateTime = statsUpdateTime;

		if (this.direction == SENDING) {
			progressMessageFormat = new MessageFormat(Shortcuts.$L("PROGRESS_Sent_at_left"));
        } else {
            progressMessageFormat = new MessageFormat(Shortcuts.$L("PROGRESS_Received_at_left"));
        }
    }

    /**
     * Counts size toward the total, the current file and the current sample, then samples the rate
     * and refreshes the display on their own intervals.
     */
    public void add(int size) {
		totalSizeSent += size;

		currentFileSizeSent += size;
		currentSampleSizeSent += size;

		long now = System.currentTimeMillis();

		long time = (now - statsUpdateTime);

		if (time >= ONE_SECOND) {
			shiftValues();

			// Example: 300000 bytes over 1500 ms give 300000 * (1000 / 1500) = 200000 bytes per
			// second in slot 0; the first sample also fills every slot so the average starts at
			// that rate.
			float averageBitRate = (currentSampleSizeSent) * (ONE_SECOND / (float)time);

			averageBitRate = Math.round(averageBitRate);
			speedArray[0] = (int)averageBitRate;

            if (firstTime) {
                Arrays.fill(speedArray, speedArray[0]);
                firstTime = false;
            }

			statsUpdateTime = now;
			currentSampleSizeSent = 0;
        }

		time = (now - lastUpdateTime);

        // Display updates are throttled separately from the one-second sampling.
        if (time > 200) {
			updateProgress();
			lastUpdateTime = now;
        }
    }

    public void currentReset() {
		currentFileSizeSent = 0;
		currentSizeToSend = 0;
    }

    /**
     * Sets the overall bar to 100 of 100 and the file bar to zero.
     */
    public void finished() {
		progress.reset(100L);
		progress.update(100L);
		currentProgress.update(0L);
    }

    public void setCurrentFileName(String currentFileName) {
		this.currentFileName = currentFileName;
    }

    public void setCurrentFileSizeSent(long currentFileSizeSent) {
		this.currentFileSizeSent = currentFileSizeSent;
		// The value is also added to the running total, not only stored for the current file.
		totalSizeSent += currentFileSizeSent;
    }

    public void setCurrentSizeToSend(long currentSizeToSend) {
		this.currentSizeToSend = currentSizeToSend;
    }

    public void setTransferBounds(long totalSize, long totalSizeToTransfer) {
		this.totalSize = totalSize;
		this.totalSizeToTransfer = totalSizeToTransfer;
		// Bytes not needing transfer count as already sent; a total of 1000 with 400 to transfer
		// starts totalSizeSent at 600.
		totalSizeSent = totalSize - totalSizeToTransfer;
    }

    public void totalReset() {
		totalSizeSent = 0;
		progress.update(0L);
    }

    private void calculateAverageBitRate() {
		long totalSpeed = 0;

        for (int i = 0; i < speedArray.length; i++) {
			totalSpeed += speedArray[i];
        }

		// Integer mean of the window; slots 100, 200, 300, 400 and 500 give 300.
		averageBitRate = (int)((float)totalSpeed / (float)speedArray.length);
    }

    private void printArray() {
        for (int i = 0; i < speedArray.length; i++) {
			System.out.print("[ " + speedArray[i] + " ] ");
        }

		System.out.println();
}

    /**
     * Moves each slot one place toward the end and drops the oldest, so add can write the newest
     * rate at index 0.
     */
    private void shiftValues() {
        for (int i = speedArray.length - 1; i > 0; i--) { // positions 0 will not be overwritten
			speedArray[i] = speedArray[i-1];
        }
    }

    public void updateProgress() {
        if (firstTime) {
            return;
        }

        calculateAverageBitRate();

        // Returning on a zero rate also keeps the time-left division below from dividing by zero.
        if (averageBitRate == 0) {
            return;
        }

        String sentTxt = FormatUtils.formatDiskSize(totalSizeSent);
        String totalTxt = FormatUtils.formatDiskSize(totalSize);
        String rateTxt = FormatUtils.formatDiskSize(averageBitRate);
        // Time left in seconds is bytes remaining divided by the rate; 10000000 bytes left at
        // 200000 bytes per second give 50.
        String remainingTxt = FormatUtils.dispTimeDecoded((int)((totalSize - totalSizeSent) / averageBitRate));
        String message = progressMessageFormat.format(new Object[]{sentTxt, totalTxt, rateTxt, remainingTxt});

		currentProgress.reset(100L);
        currentProgress.update(FormatUtils.asPercentage(currentFileSizeSent, currentSizeToSend));

        // With a listener the file name goes to it; otherwise it becomes the current bar's
        // message.
        if (callback != null) {
            callback.transferProgress(currentFileName);
        } else {
            currentProgress.setMessage(currentFileName);
        }

		progress.reset(100L);
        progress.update(FormatUtils.asPercentage(totalSizeSent, totalSize));
        progress.setMessage(this.prefix + message);
    }
}
