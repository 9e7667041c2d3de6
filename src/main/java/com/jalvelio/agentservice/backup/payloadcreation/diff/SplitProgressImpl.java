/*
 * Tracks overall progress over a run of items. finished holds the committed amount and total the
 * overall target, while a separate Progress tracks the item in flight. commitCurrent and
 * skipCurrent add the item's position to finished and shift total by the gap between where the
 * item stopped and its own total. restartCurrent and resetCurrent add the position without
 * clearing the item. A total of Long.MAX_VALUE marks an unknown total, which is never adjusted and
 * always yields 0 percent.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.ConstantProgressMessage;
import com.jalvelio.util.stream.PrecisionConversionStrategy;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.SplitProgress;

public class SplitProgressImpl implements SplitProgress {

	private final Progress currentProgress;
	/**
	 * total starts at 0, so before reset is called, getPosition returns 0 and update stores 0.
	 */
	private long total = 0, finished;
    private boolean unknownTotal;
	private ProgressMessageSource messageSource;
    private PrecisionConversionStrategy precisionConversionStrategy;

	public SplitProgressImpl(Progress currentProgress, PrecisionConversionStrategy precisionConversionStrategy) {
        this.messageSource = ConstantProgressMessage.Empty;
		if (currentProgress == null) {
			throw new ArgumentNullException("currentProgress");
		}
        if (precisionConversionStrategy == null) {
            throw new ArgumentNullException("precisionConversionStrategy");
        }
		this.currentProgress = currentProgress;
        this.precisionConversionStrategy = precisionConversionStrategy;
	}

	public long getTotal() {
		return total;
	}

    public void clear() {
        finished = 0;

        // An unknown total (Long.MAX_VALUE) is kept and stays unknown; otherwise the total is reset to zero.
	    if (this.total != Long.MAX_VALUE) {
	    	total = 0;
            unknownTotal = false;
        } else {
        	unknownTotal = true;             
        }

		currentProgress.clear();
	}

	public void reset(long total) {
		finished = 0;
		this.total = total;
		// Long.MAX_VALUE is the marker for an unknown total.
		unknownTotal = total == Long.MAX_VALUE;
		currentProgress.clear();
	}

	public void restart() {
		finished = 0;
		currentProgress.restart();
	}

	public void update(long position) {
		// The position is clamped to total, e.g. position 150 with total 100 stores 100.
		finished = Math.min(position, total);
	}
	
	public long getPosition() {
		// Committed plus in-flight work, capped at total; e.g. finished 40 and current 15 with
		// total 50 gives 50.
		return Math.min(total, Math.min(finished + currentProgress.getPosition(), Long.MAX_VALUE));
	}
	
	public void commitCurrent() {
        commitAndClear();
	}

    private void commitAndClear() {
        long current = currentProgress.getPosition();
        finished += current;
        if (!unknownTotal) {
            // Example: an item declared 100 but stopped at 60, so total shrinks by 40 to match the
            // work actually done.
            total += current - currentProgress.getTotal();
        }
        currentProgress.clear();
    }

    public void skipCurrent() {
        commitAndClear();
	}

	public void restartCurrent() {
        long current = currentProgress.getPosition();
		finished += current;
        if (!unknownTotal) {
        	// total grows by the amount just moved into finished, so the restarted item's whole
        	// range still lies ahead.
        	total += current;
        }
		currentProgress.restart();
	}

    public void resetCurrent(long total) {
        long current = currentProgress.getPosition();
        finished += current;
        if (!unknownTotal) {
            // This is the same adjustment as a commit; the item's new total is then given to the
            // item only and is not added to this.total.
            this.total += current - currentProgress.getTotal();
        }
        currentProgress.reset(total);
    }

	public double getPercentageComplete() {
        long millis = total;
		// A zero or unknown total gives 0; e.g. position 25 of 200 gives 12.5.
		return millis != 0 && !unknownTotal ? 100D * (double)getPosition() / (double)millis : 0;
	}

	public String getMessage() {
		return messageSource.getMessage();
	}

	public void setMessage(String text) {
		messageSource = new ConstantProgressMessage(text);
	}

	public ProgressMessageSource getMessageSource() {
		return messageSource;
	}
	
	public void setMessageSource(ProgressMessageSource source) {
		if (source == null) {
			throw new ArgumentNullException("messageSource");
		}
		messageSource = source;
	}

    public PrecisionConversionStrategy getPrecisionConversionStrategy() { return precisionConversionStrategy; }

    public void setPrecisionConversionStrategy(PrecisionConversionStrategy strategy)
    {
        if (strategy == null) {
            throw new ArgumentNullException("strategy");
        }
        precisionConversionStrategy = strategy;        
    }
}
