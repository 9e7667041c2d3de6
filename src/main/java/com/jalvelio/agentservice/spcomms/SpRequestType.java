/*
 * Kinds of request a connection can be set to make; Unknown is the properties default.
 */
package com.jalvelio.agentservice.spcomms;

public enum SpRequestType {

    Unknown,
    Backup,
    DisableAccount;

}
