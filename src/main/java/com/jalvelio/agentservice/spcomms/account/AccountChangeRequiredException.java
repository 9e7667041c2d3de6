package com.jalvelio.agentservice.spcomms.account;

/**
 * Thrown when the server asks the user to perform an account change
 */

public class AccountChangeRequiredException extends AccountChangeException
{
  
}
