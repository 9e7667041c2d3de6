/*
 * Records an interrupt by setting the shared error state to -12 and writing the interrupt message
 * to both logs. While the state already holds -12, further calls do nothing, so the message is
 * logged once.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.util.text.StringUtils;

public class BackupInterruptHandlerImpl implements BackupInterruptHandler {

	private final Logger logger;
	private final MessageBundle logMessages;
	private final BackupProcessErrorState errorState;

	public BackupInterruptHandlerImpl(Logger logger, MessageBundle logMessages, BackupProcessErrorState errorState) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.errorState = errorState;
	}

	/**
	 * Null or text-free values fall back to the bundle's Interrupted_by_user message.
	 */
	private String interruptMessage = null;

	@Override
	public String getInterruptMessage() {
		if (StringUtils.hasText(interruptMessage)) {
			return interruptMessage;
		}
		return logMessages.getString("Interrupted_by_user");
	}

	@Override
	public void setInterruptMessage(String interruptMessage) {
		this.interruptMessage = interruptMessage;
	}

	@Override
	public void handleInterrupt() {
		if(errorState.getError()==-12) {
			return; //already handled the interrupt
		}
		errorState.setError(-12);
		String s = getInterruptMessage();
		logger.prlogErr(s);
		logger.logError(s);
	}
}
