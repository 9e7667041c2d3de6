/*
 * Contract for writing data into an output stream of type T that the caller supplies.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import java.io.IOException;
import java.io.OutputStream;

public interface PatchProducer<T extends OutputStream> {

	/**
	 * Produces the data.
	 */
	void produce(T stream) throws IOException, InterruptedException;

}
