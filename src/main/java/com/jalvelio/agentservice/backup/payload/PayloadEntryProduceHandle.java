/*
 * Write side of a payload entry: output is begun, written through a counting stream, then either
 * finished by endOutput, which returns the matching consume handle, or abandoned by cancelOutput.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.util.stream.CounterOutputStream;

import java.io.IOException;

public interface PayloadEntryProduceHandle {

	void beginOutput() throws IOException;
	CounterOutputStream getOutputStream() throws IOException;
	boolean isDataZero();
	PayloadEntryConsumeHandle endOutput() throws InterruptedException, PayloadEntryInvalidStateException;
	void cancelOutput() throws InterruptedException, PayloadEntryInvalidStateException;

}
