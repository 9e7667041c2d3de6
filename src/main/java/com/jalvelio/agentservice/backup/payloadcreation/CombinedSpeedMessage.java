/*
 * Joins a processed and a transferred progress message into one status line.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.util.stream.ProgressMessageSource;

import org.apache.commons.lang3.StringUtils;

public class CombinedSpeedMessage implements ProgressMessageSource {

    private final ProgressMessageSource processedMessageSource;
    private final ProgressMessageSource transferredMessageSource;

    public CombinedSpeedMessage(ProgressMessageSource processedMessageSource, ProgressMessageSource transferredMessageSource) {
        this.processedMessageSource = processedMessageSource;
        this.transferredMessageSource = transferredMessageSource;
    }

    @Override
    public String getMessage() {
        String processedMessage = processedMessageSource.getMessage();
        String transferredMessage = transferredMessageSource.getMessage();
        // A null or empty transferred message leaves the processed one alone. Otherwise "A" and
        // "B" give "A, B".
        if (StringUtils.isEmpty(transferredMessage)) {
            return processedMessage;
        }
        return processedMessage + ", " + transferredMessage;
    }

}
