/*
 * Opens decrypting streams over Blowfish-CBC data whose first eight bytes hold the initialisation
 * vector. The overloads without a key read the "skey" account setting and delegate. The File
 * overloads open the file and pass it to the stream form, closing it again if setup fails. On
 * success the returned CipherInputStream wraps the caller's stream, so closing it is up to the
 * caller.
 */
package com.jalvelio.agentservice.security;

import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Creates streams that decrypt data on the fly as it is read.
 */
public class Ciphers
{
	private static final Logger log = Logger.getLogger (Ciphers.class);
	
	public static CipherInputStream getCipherInputStream (InputStream inputStream)
		throws IOException
	{
		String encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");
		return getCipherInputStream (inputStream, encryptionKey);
	}
	
	public static CipherInputStream getCipherInputStream (InputStream inputStream, String encryptionKey)
		throws IOException
	{
		byte[] ivbuf = new byte[8];
		DataInputStream din = new DataInputStream (inputStream);
		// Consumes the eight IV bytes so the cipher stream starts at the ciphertext; shorter input
		// throws EOFException.
		din.readFully(ivbuf, 0, 8);

		SecretKeySpec keySpec = new SecretKeySpec (
			encryptionKey.getBytes(),
			"Blowfish"
		);
		Cipher cipher;
		try
		{
			cipher = Cipher.getInstance ("Blowfish/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivbuf, 0, 8));
		}
		catch (GeneralSecurityException e)
		{
			// Algorithm or key errors become an IOException with the original cause attached, so
			// callers handle a single exception type.
			IOException ioException = new IOException("Failed to initialise cipher.");
			ioException.initCause(e);
			throw ioException;
		}

		return new CipherInputStream(inputStream, cipher);
	}
	
	public static CipherInputStream getCipherInputStream (File file)
		throws IOException
	{
		String encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");
		return getCipherInputStream(file, encryptionKey);
	}
	
	public static CipherInputStream getCipherInputStream (File file, String encryptionKey)
		throws IOException
	{
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);
			return getCipherInputStream(inputStream, encryptionKey);
		}
		catch (final FileNotFoundException e)
		{
			// The file was never opened, so there is nothing to close.
			throw e;
		}
		catch (final InterruptedIOException ex)
		{
			// Interruption is rethrown unwrapped, so callers can still recognise it, after the
			// opened file is closed.
			closeInputStream(inputStream);
			throw ex;
		}
		catch (final Exception e)
		{
			closeInputStream(inputStream);
			// Anything else, such as a file shorter than eight bytes or an already wrapped cipher
			// setup error, is wrapped again here after closing the file.
			IOException exception = new IOException("Cipher input stream initialisation failed.");
			exception.initCause(e);
			throw exception;
		}
	}

	private static void closeInputStream(InputStream inputStream)
	{
		if (inputStream == null) {
			return;
		}
		try
		{
			inputStream.close();
		}
		catch (final InterruptedIOException ex)
		{
			log.debug ("Closing input stream interrupted.", ex);
			// Restores the thread's interrupt flag, because the exception is swallowed here
			// instead of being passed up.
			Thread.currentThread().interrupt();
		}
		catch (final IOException ex)
		{
			// Close failures are only logged, so they never replace the exception that led to
			// closing.
			log.error ("Failed to close input stream.", ex);
		}
	}
}
