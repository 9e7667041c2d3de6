package com.jalvelio.agentframework.backupthrottle;

import java.util.Calendar;

/** The speed limit the throttle settings give for the current time slot. */
public class ThrottleModelSpeedLimitProvider implements SpeedLimitProvider
{
    private final ThrottleModel model;

    public ThrottleModelSpeedLimitProvider(ThrottleModel model)
    {
        this.model = model;
    }

    @Override
    public int getSpeedLimit()
    {
        return model.getSpeedLimitAt(Calendar.getInstance());
    }
}
