/*
 * Builds the progress text that reports the current speed limit. Each call polls the provider, and
 * the text is rebuilt only when the limit differs from the last one seen. A limit of zero yields
 * an empty text.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.backupthrottle.SpeedLimitProvider;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.text.FormatUtils;

import java.text.MessageFormat;

/**
 * Auto generated message describing the current speed limit.
 * See also {@link ProgressMessageSource}.
 *
 */
public class TransferSpeedMessage implements ProgressMessageSource {

    private final MessageBundle messageBundle;
    private final SpeedLimitProvider speedLimitProvider;
    private int speedLimit;
    private String message;
    
    public TransferSpeedMessage(MessageBundle messageBundle, 
            SpeedLimitProvider speedLimitProvider) {
        this.messageBundle = messageBundle;
        this.speedLimitProvider = speedLimitProvider;
        // Starting at zero with an empty message means a provider that reports no limit gets ""
        // back on the first call without any formatting.
        this.speedLimit = 0;
        this.message = "";
    }
    
    public String getMessage() {
        int newSpeedLimit = speedLimitProvider.getSpeedLimit();

        if (this.speedLimit == newSpeedLimit) {
            return this.message;
        }
        
        this.speedLimit = newSpeedLimit;

        if (this.speedLimit == 0){
        	this.message = "";
        } else { 
	        // The localized pattern's first placeholder receives the limit, widened to long and
	        // rendered as a disk size.
	        MessageFormat mf = new MessageFormat(
	                messageBundle.getString("PROGRESS_Throttled_at"));
	        String speedTxt = FormatUtils.formatDiskSize((long)this.speedLimit);
	        this.message = mf.format(new Object[] {speedTxt});
        }
        
        return this.message;
    }
}
