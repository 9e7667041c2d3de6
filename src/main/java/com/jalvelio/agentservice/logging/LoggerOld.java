package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.logging.Logger;

/**
 * This is the old Logger class. Consider using the new com.jalvelio.agentframework.logging.Logger.
 */

@Deprecated
public interface LoggerOld extends Logger {

}
