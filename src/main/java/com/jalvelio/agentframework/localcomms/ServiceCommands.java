package com.jalvelio.agentframework.localcomms;

/**
 * The binary MONITOR protocol of the service port. A client sends the line "MONITOR", waits for the byte 1, then
 * sends one command byte at a time (with its parameters) and reads the answer: strings end with a line separator,
 * ints are 4 bytes big-endian. {@link #CLOSE} ends the session.
 */
public interface ServiceCommands {
	String MONITOR = "MONITOR";
	int MONITOR_ACK = 1;

	int BACKUP_NOW = 1;
	int GET_CURRENT_MESSAGE = 2;
	int GET_MESSAGE = 3;
	int CANCEL_TASK = 4;
	int GET_PROGRESS_MAX = 5;
	int GET_PROGRESS_VAL = 6;
	int GET_TASK_ID = 7;
	int GET_LAST_BACKUP_MESSAGE = 8;
	/** followed by the message index (int) */
	int GET_PROGRESS_MESSAGE = 9;
	int GET_PROGRESS_MESSAGE_COUNT = 10;
	int GET_CURRENT_PROGRESS_MAX = 11;
	int GET_CURRENT_PROGRESS_VAL = 12;
	int STOP_SERVICE = 13;
	int STOP_RPC_SERVER = 14;
	/** answers "OK" or the error */
	int START_RPC_SERVER = 15;
	int GET_TRANSACTION_STATE = 16;
	int GET_CLIENT_TYPE = 17;
	int PAUSE_AUTO_UPDATE = 21;
	/** followed by the backup set GUID and a 0 byte; answers the byte 1 when the backup started */
	int BACKUP_BACKUP_SET_BY_GUID_WITH_FEEDBACK = 68;
	int CLOSE = 99;
}
