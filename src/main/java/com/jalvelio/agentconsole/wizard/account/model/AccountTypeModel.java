/*
 * Exposes one flag telling whether the wizard is in reconnect mode.
 */
package com.jalvelio.agentconsole.wizard.account.model;

public interface AccountTypeModel
{
    boolean isReconnect();
}
