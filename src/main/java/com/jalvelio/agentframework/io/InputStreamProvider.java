package com.jalvelio.agentframework.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a stream when it is needed.
 */
public interface InputStreamProvider {
	InputStream getInputStream() throws IOException;
}
