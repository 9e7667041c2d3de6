package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.util.stream.CounterOutputStream;

import java.io.IOException;

/**
 * Gives the payload's index file its own stream, separate from entry data.
 */
public interface IndexFileTarget {

	/**
	 * Provides a stream to write to the payload's index file.
	 * 
	 * @return stream to write to
	 * @throws IOException
	 *             if there is a problem creating the stream for any reason
	 */
	CounterOutputStream getIndexFileOutputStream() throws IOException;

}
