package com.jalvelio.agentconsole.icli;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliExecutor;
import com.jalvelio.agentframework.settings.UserSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

/**
 * Implements {@code IcliExecutor} on the Console by connecting
 * to the local service port and sending requests to it.
 */

public class IcliExecutorImpl implements IcliExecutor {

	public String icli(String requestFrmt, Object... params) {

		// This formatting runs before the try block, so a format string that does not fit the
		// parameters throws to the caller instead of becoming an "Error:" result.
		final String request = String.format(requestFrmt, params);
		StringBuilder resultString = new StringBuilder();
		Reader	reader;
		int		c;

		try {
			Socket s = new Socket("127.0.0.1",
					UserSetting.SERVICE_PORT.getInt(
							Manager.getInstance().getCoreFactory()
							.getUserSettings()
							)
						);
			// Each read blocks for at most 60 seconds; a timeout ends up in the catch below.
			s.setSoTimeout(60000);
			OutputStream	out	 	 = s.getOutputStream();	
			InputStream  	in	 	 = s.getInputStream();

			reader= new BufferedReader(new InputStreamReader(in));
			Writer	writer	= new BufferedWriter(new OutputStreamWriter(out));
			// discard input until the first prompt "> "
			while((c=in.read()) > -1 && c!='>');
			// send the command
			writer.write(request);
			writer.write("\r\n");
			writer.flush();
			boolean print = true;
			int oldc = -1;
			// read the response until a line starting with '[' (the next prompt)
			while((c=reader.read()) > -1)
			{
				// A '[' ends the response only at the start of a line; one inside a line is kept.
				if(c == '[' && (oldc == '\r' || oldc == '\n')) {
					print = false;
					break;
				}
				if(print)
					resultString.append((char)c);

				oldc = c;
			}
	
			s.close();
		} catch(Exception e) {
			// Any failure, including a refused connection, comes back as text starting with
			// "Error: " rather than as an exception.
			return "Error: " + e.toString();
		}

		return resultString.toString();
	}
}
