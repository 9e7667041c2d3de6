/*
 * Builds a progress line of processed amount against the total, adding the speed and an estimated
 * time left when the ProgressTracker gives a usable rate. Each getMessage call feeds the current
 * position into the tracker. The two message keys choose formats that take two or four arguments.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.ProgressSource;
import com.jalvelio.util.text.FormatUtils;

import java.text.MessageFormat;

public class ProcessedSpeedMessage implements ProgressMessageSource {
    private final MessageBundle messageBundle;

    private final ProgressSource progress;

    private final ProgressTracker tracker = new ProgressTracker();

    private final String prefix;

    private final String progressAtKey;

    private final String progressAtLeftKey;

    /**
     * Cap on the remaining-time estimate in seconds; 172800 is 48 hours, and longer estimates are
     * not displayed.
     */
    private final int MAX_SECONDS = 172800;

    public ProcessedSpeedMessage(MessageBundle messageBundle, ProgressSource progress, String prefix) {
        this(messageBundle, progress, prefix, "PROGRESS_Processed_at", "PROGRESS_Processed_at_left");
    }

    public ProcessedSpeedMessage(MessageBundle messageBundle, ProgressSource progress, String prefix, String progressAtKey, String progressAtLeftKey) {
        this.messageBundle = messageBundle;
        this.progress = progress;
        this.prefix = prefix;
        this.progressAtKey = progressAtKey;
        this.progressAtLeftKey = progressAtLeftKey;
    }

    @Override
    public String getMessage() {
        long position = this.progress.getPosition();

        long total = this.progress.getTotal();
        this.tracker.record(position);

        double speed = this.tracker.getSpeed();
        String positionTxt = FormatUtils.formatDiskSize(position);
        String totalTxt = FormatUtils.formatDiskSize(total);

        // Remaining seconds are (total - position) / speed: 10,000,000 left at 1000 per second
        // gives 10000 seconds, which is under the cap, so the detailed message is used. A zero
        // speed with work left divides to infinity and also falls back here.
        if (Double.isNaN(speed) || ((total - position) / speed > MAX_SECONDS)) {
            MessageFormat mf = new MessageFormat(this.messageBundle.getString(this.progressAtKey));

            return this.prefix + mf.format(new Object[] { positionTxt, totalTxt });
        }

        String speedTxt = FormatUtils.formatDiskSize((long)speed);
        // Rounds the remaining seconds up, so an estimate of 12.2 is shown as 13 seconds.
        String remainingTxt = FormatUtils.dispTimeDecoded((int)Math.ceil((total - position) / speed));

        MessageFormat mf = new MessageFormat(this.messageBundle.getString(this.progressAtLeftKey));

        return this.prefix + mf
                .format(new Object[] { positionTxt, totalTxt, speedTxt, remainingTxt });
    }
}
