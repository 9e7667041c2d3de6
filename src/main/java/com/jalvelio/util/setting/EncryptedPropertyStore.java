/*
 * Encrypts the properties text on save and decrypts it on load by overriding the plain store's
 * encode and decode hooks. The file holds a 16-byte IV followed by AES/CBC/PKCS5Padding
 * ciphertext, and the key is the first 16 bytes of the SHA-256 digest of the UTF-8 password, so
 * AES-128.
 */
package com.jalvelio.util.setting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A property store whose file is AES encrypted with a key derived from a password (random IV first). */
class EncryptedPropertyStore extends PlainPropertyStore {

	private static final int IV_LENGTH = 16;

	private final byte[] key;

	EncryptedPropertyStore(File file, String password) {
		// A null header makes Properties.store write no comment line of its own.
		super(file, null);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
			key = Arrays.copyOf(digest, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected byte[] decode(byte[] content) throws IOException {
		if (content.length < IV_LENGTH) {
			throw new PropertyStoreLoadException("Encrypted property file is truncated", null);
		}
		try {
			// A wrong password usually fails the padding check in doFinal, which ends as the load
			// exception below.
			return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(content, IV_LENGTH))
					.doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new PropertyStoreLoadException("Cannot decrypt property file (wrong password?)", e);
		}
	}

	@Override
	protected byte[] encode(byte[] content) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV per save means saving the same properties twice gives different file bytes.
		new SecureRandom().nextBytes(iv);
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(content);
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt property file", e);
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		// A new Cipher per call, as a Cipher object carries state between init and doFinal.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
