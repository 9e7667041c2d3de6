/*
 * Keeps one SP connection and streams payload entries over it. setupConnection opens the
 * connection and authenticates, using an SSL login or a plain file-server request. It then sends a
 * one-byte command and waits for a zero byte before any writing. writePayloadEntry writes each
 * entry's index metadata followed by its content, and closeConnection sends the end byte 3 and
 * reads one reply byte. A null connection means not connected: abortConnection and the handlers in
 * setupConnection set it to null, so the next setup starts fresh. Transmit time is summed across
 * all sends.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableOutputStream;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;
import com.jalvelio.agentservice.spcomms.SpRequestType;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

class SsPresendConnector
{
	/**
	 * Command byte written first on every new connection. The SP must answer it with a zero byte
	 * before entries can be written.
	 */
	public static int TX_PARALLEL_CMD_V6 = 3;

	private static final Logger log4j = Logger.getLogger(SsPresendConnector.class);

	protected SpConnectionI spConnection;
	protected DataOutputStream dSpOutputStream;
	private OutputStream bSpOutputStream;

	private final boolean useSsl;
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final SpConnectionBuilder connectionBuilder;

	/**
	 * Volatile so another thread, such as the cleanup handler adding up totals, sees the latest
	 * sum. Only the sending thread adds to it.
	 */
	private volatile long txTimeMillis;



	public SsPresendConnector(com.jalvelio.agentframework.logging.Logger logger, boolean useSsl,
		SpConnectionBuilder connectionBuilder)
	{
		this.useSsl = useSsl;
		this.logger = logger;
		this.connectionBuilder = connectionBuilder;
	}

	public long getTxTime()
	{
		return txTimeMillis;
	}

	public boolean isConnected()
	{
		return (spConnection != null);
	}

	/**
	 * If init or open fails, the connection is aborted and the error rethrown. Interrupts during
	 * the handshake close the connection and are rethrown. Any other handshake failure is only
	 * logged: the method returns normally with the connection null, so callers must check
	 * isConnected afterwards.
	 */
	public void setupConnection() throws Exception
	{
		connectionBuilder.setRequestType(SpRequestType.Backup);
		spConnection = connectionBuilder.build();

		try
		{
			spConnection.setProperty("request", "backup");
			spConnection.init();
			spConnection.open();
		}
		catch (Exception e)
		{
			abortConnection();
			throw e;
		}

		// Without SSL, a non-secure port is set up and a file-server request sent. With SSL, the
		// client logs in and authenticates instead.
		if (!useSsl)
		{
			spConnection.setupNonSecurePort();
		}

		int b;

		try
		{
			if (!useSsl)
			{
				spConnection.sendFileServerRequest();
			}
			else
			{
				spConnection.loginAndAuthenticate(false);
			}

			// The output is buffered, so the command byte only reaches the SP after the flush that
			// follows.
			bSpOutputStream = new BufferedOutputStream(
					new RetryableOutputStream(spConnection.getOutputStream()));
			bSpOutputStream.write(TX_PARALLEL_CMD_V6);
			bSpOutputStream.flush();

			// Reads one byte at a time until the SP answers 0. Other byte values are skipped, and
			// -1 (end of stream) ends the loop. Each pass checks and clears the interrupt flag, so
			// an interrupt cancels the wait.
			do
			{
				if (Thread.interrupted())
				{
					throw new InterruptedException("Setup connection interrupted.");
				}
				b = spConnection.getInputStream().read();

				if (logger.isDebugEnabled())
				{
					logger.logDebug("Waiting for SP reading byte = " + b);
				}

				if (b == 0)
				{
					// The data stream wraps the same buffered stream, so metadata and content
					// writes share one buffer.
					dSpOutputStream = new DataOutputStream(bSpOutputStream);
					return;
				}
			}
			while (b != -1);

			// The general handler below catches this exception, so end of stream leaves a null
			// connection instead of reaching the caller.
			throw new IOException("End of stream encountered while waiting for SP");

		}
		catch (InterruptedException intrEx)
		{
			try
			{
				if (spConnection != null)
				{
					spConnection.close();
				}
			}
			catch (Exception e)
			{
				logger.logDebug("Exception closing connection after interrupt");
			}

			// Dropping the reference marks the connector as disconnected before the interrupt is
			// passed on.
			spConnection = null;

			throw intrEx;
		}
		catch (InterruptedIOException intrEx)
		{
			try
			{
				if (spConnection != null)
				{
					spConnection.close();
				}
			}
			catch (Exception e)
			{
				logger.logDebug("Exception closing connection after IO interrupt");
			}

			spConnection = null;

			throw intrEx;
		}
		catch (Exception e)
		{
			try
			{
				if (spConnection != null)
				{
					spConnection.close();
				}
			}
			catch (Exception e1)
			{
				logger.logDebug("Exception closing connection");
			}

			log4j.warn("Failed to send backup request", e);
			spConnection = null;
		}
	}

	/**
	 * Writes end byte 3, flushes, and blocks until one reply byte arrives. The close in finally
	 * runs even if the write or the read fails.
	 */
	public void closeConnection() throws IOException
	{
		if (spConnection == null) return;

		try
		{
			dSpOutputStream.writeByte(3);

			bSpOutputStream.flush();

			spConnection.getInputStream().read();
		}
		finally
		{
			spConnection.close();
		}
	}

	/**
	 * Needs an open connection, otherwise it throws IllegalStateException. Every failure aborts
	 * the connection. Interrupts come back as InterruptedException, keeping an interrupted I/O
	 * error as the cause. Other errors are wrapped in IllegalStateException.
	 */
	public void writePayloadEntry(PayloadEntryConsumeHandle entry) throws InterruptedException
	{
		InputStream fin = null;
		if (spConnection == null)
		{
			throw new IllegalStateException("Connection not open");
		}

		try
		{
			try
			{
				// The content stream is opened before the metadata is written, so failing to open
				// it sends no header for this entry.
				fin = entry.getInputStream();

				IndexFile.writeEntryToStream(entry.getMetaData(), dSpOutputStream);

				send(fin);
			}
			finally
			{
				if (fin != null)
				{
					fin.close();
				}
			}
		}
		catch (InterruptedIOException ex)
		{
			abortConnection();
			// Wrap in InterruptedException
			InterruptedException interruptedException = new InterruptedException(
					"Writing payload entry interrupted.");
			interruptedException.initCause(ex);
			throw interruptedException;
		}
		catch (InterruptedException ex)
		{
			abortConnection();
			throw ex;
		}
		catch (Exception ex)
		{
			log4j.debug("Unhandled exception while writing payload entry.", ex);
			abortConnection();
			throw new IllegalStateException("Writing payload entry failed.", ex);
		}
	}

	/**
	 * Closes the connection and logs any close error instead of throwing. The field is set to null
	 * in every case, so isConnected reports false afterwards.
	 */
	private void abortConnection()
	{
		if (spConnection != null)
		{
			try
			{
				spConnection.close();
			}
			catch (Exception ex)
			{
				log4j.warn("Exception while closing SP connection.", ex);
			}
		}
		spConnection = null;
	}

	/**
	 * Copies the stream to the buffered output in 4096-byte chunks without flushing, so the last
	 * bytes may stay in the buffer until a later flush. An interrupt stops the copy between
	 * chunks. The elapsed time is still added to the total, and then the flag is cleared and
	 * turned into an InterruptedException.
	 */
	private void send(InputStream in) throws IOException, InterruptedException
	{
		long starttime = System.currentTimeMillis();
		Thread currentThread = Thread.currentThread();
		byte netbuf[] = new byte[4096];
		int netbufuse = netbuf.length;
		int len;

		while ((len = in.read(netbuf, 0, netbufuse)) > -1)
		{
			if (currentThread.isInterrupted())
			{
				break;
			}
			bSpOutputStream.write(netbuf, 0, len);
		}
		txTimeMillis += (System.currentTimeMillis() - starttime);

		if (Thread.interrupted())
		{
			throw new InterruptedException("Send interrupted.");
		}
	}
}
