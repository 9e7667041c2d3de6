/*
 * Holds byte command and reply codes for the server protocol as constants. Several share a number
 * (0, 6 and 7 each appear twice), so the value alone doesn't tell which constant was meant.
 */
package com.jalvelio.agentservice.spcomms.shared;

public class SpCommCommands
{
  public static final byte RQ_LOGIN = 0;
  public static final byte USER_COMMAND = 5;
  public static final byte GET_CRL = 6;
  public static final byte GROUP_COMMAND = 7;
  public static final byte RQ_UPDATE = 10;
  public static final byte END_OF_PROTOCOL = 30;
  public static final byte ACK = 0;
  public static final byte RECV_BACKUP_SIZE = 6;
  public static final byte SEND_DAILY_MSG = 7;
  public static final byte SEND_ADD_URL = 8;
  public static final byte GROUPCHANGE_ACK = 11;
  public static final byte CHANGE_KEY = 2;
  public static final byte CHANGE_PASSWORD = 1;
}
