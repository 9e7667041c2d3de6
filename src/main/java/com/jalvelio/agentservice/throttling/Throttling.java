/*
 * Holds the throttling choices for a backup run and decides whether streams get
 * SlowdownInputStream or SlowdownOutputStream wrappers. The custom priority fields are only stored
 * and returned here.
 */
package com.jalvelio.agentservice.throttling;

import java.io.InputStream;
import java.io.OutputStream;

public class Throttling {

    private final int delayPercentage;
    private final boolean usingBackgroundIoAlready;
    private final boolean isCustomPriority;
    private final int customPriority;

    public Throttling(int delayPercentage, boolean usingBackgroundIoAlready, boolean isCustomPriority, int customPriority) {
        this.delayPercentage = delayPercentage;
        this.usingBackgroundIoAlready= usingBackgroundIoAlready;
        this.isCustomPriority = isCustomPriority;
        this.customPriority = customPriority;
    }

    public boolean isCustomThrottling() {
        // Delay slowing applies only when the percentage is positive and background I/O is not
        // already active. For example, 30 without background I/O wraps streams, while 30 with
        // background I/O, or 0 without it, leaves them unchanged.
        return  delayPercentage>0 && !usingBackgroundIoAlready;
    }

    public boolean isUsingBackgroundIo() {
        return usingBackgroundIoAlready;
    }

    public boolean isCustomPriority() {
        return isCustomPriority;
    }

    public int getCustomPriority() {
        return customPriority;
    }

    public int getDelayPercentage() {
        return delayPercentage;
    }

    public InputStream throttleInputIfApplicable(InputStream in) {
        if ( isCustomThrottling() ) {
            return new SlowdownInputStream(in, delayPercentage);
        }

        return in;
    }

    public OutputStream throttleOutputIfApplicable(OutputStream out) {
        if ( isCustomThrottling() ) {
            return new SlowdownOutputStream(out, delayPercentage);
        }

        return out;
    }

}
