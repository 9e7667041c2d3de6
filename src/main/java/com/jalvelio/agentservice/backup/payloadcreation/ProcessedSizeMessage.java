/*
 * Builds a progress line showing how much has been processed and, once a rate is known, the speed,
 * with no total or time left. Each getMessage call samples the ProgressSource into this object's
 * own ProgressTracker, so the speed is measured only from positions seen at these calls.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.ProgressSource;
import com.jalvelio.util.text.FormatUtils;

import java.text.MessageFormat;

public class ProcessedSizeMessage implements ProgressMessageSource {
    private final MessageBundle messageBundle;
    private final ProgressSource progress;
    private final ProgressTracker tracker = new ProgressTracker();
    private final String prefix;
    private final String progressAtKey;
    private final String progressAtLeftKey;

    public ProcessedSizeMessage(MessageBundle messageBundle, ProgressSource progress, String prefix) {
        this(messageBundle, progress, prefix, "PROGRESS_Processed", "PROGRESS_Processed_with_speed");
    }

    public ProcessedSizeMessage(MessageBundle messageBundle, ProgressSource progress, String prefix, String progressAtKey, String progressAtLeftKey) {
        this.messageBundle = messageBundle;
        this.progress = progress;
        this.prefix = prefix;
        this.progressAtKey = progressAtKey;
        this.progressAtLeftKey = progressAtLeftKey;
    }

    @Override
    public String getMessage() {
        long position = progress.getPosition();

        // Recording before asking for the speed lets the current position count; the tracker needs
        // more than three samples before it reports a speed, so the first calls take the plain
        // branch.
        tracker.record(position);

        double speed = tracker.getSpeed();
        String positionTxt = FormatUtils.formatDiskSize(position);
        // NaN means too few, stalled or out-of-range samples; a zero speed is also shown without a
        // rate rather than as zero per second.
        if (Double.isNaN(speed) || speed == 0.0D) {
            MessageFormat mf = new MessageFormat(messageBundle.getString(progressAtKey));
              return prefix + mf.format(new Object[] {positionTxt});
        }

        // The speed is truncated to a whole value before formatting, so 1536.9 becomes 1536.
        String speedTxt = FormatUtils.formatDiskSize((long)speed);


        MessageFormat mf = new MessageFormat(messageBundle.getString(progressAtLeftKey));
        return prefix + mf.format(new Object[] { positionTxt, speedTxt });
    }
}
