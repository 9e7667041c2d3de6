/*
 * Stores cache entries as files in a single cache directory and names each one by a hex name hash
 * plus an extension: ".cache" for plain entries and ".enc" for Blowfish/CBC entries. The static
 * encrypted flag picks which extension every lookup, read, write, delete and listing uses.
 * Encrypted files hold an 8-byte IV followed by the PKCS5-padded ciphertext, and one shared Cipher
 * is created lazily from cacheKey and re-initialised for each stream. All reads and writes can
 * pass through an optional Throttling provider. FileCipherTask drives the conversion between the
 * two formats through getCacheEntries, encryptEntry and decryptEntry.
 */
package com.jalvelio.agentservice.cache;

import com.jalvelio.agentframework.cache.UpdateableFileCache;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.rez.AppFileTypes;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Used for accessing the file cache from different places in the code.
 * Entries are stored either as plain files or Blowfish-encrypted files,
 * depending on the encryption setting.
 */
public class FileCacheImpl implements UpdateableFileCache  {
	
	private static Logger log4j = Logger.getLogger(FileCacheImpl.class);
	public static final String ENC_EXT = ".enc";
	public static final String DEC_EXT = ".cache";
	public static final String FPF_EXT = ".fpf";
	private static final FilenameFilter encFilter;
	private static final FilenameFilter normalFilter;
	private static final FilenameFilter fpfFilter;
	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static FileCacheImpl defaultInstance;
	/**
	 * Global format switch read at each call, so changing it affects which files every method sees
	 * from then on.
	 */
	private static boolean encrypted = false;
	private File cacheDir;
	/**
	 * The IV is written here before encrypting and read here before decrypting, so one stream's
	 * setup overwrites the last one's.
	 */
	private byte[] ivbuf = new byte[8];
	// shared buffer
	private byte[] buf = new byte[16*1024+2];
	private Cipher cipher;		
	private SecureRandom random;
	/**
	 * Raw key for skeySpec; it must be set before the first cipher use, because a null key makes
	 * the SecretKeySpec constructor throw IllegalArgumentException outside the wrapping in
	 * initCipher.
	 */
	private static byte [] cacheKey;
	private SecretKeySpec skeySpec;
	private SecretKeySpec tempKeySpec;
	private final Logger appLogger = Logger.getLogger ("Cache");

	/**
	 * Output buffer for getFootprintPath, reused on every call.
	 */
	private char[] hexNameHash = new char[32];

	private Throttling throttlingProvider;
	
	static {
		encFilter = StandardFileFilter.getExtensionFileInstance(null, new String [] {ENC_EXT}).getFilenameFilter();
		normalFilter = StandardFileFilter.getExtensionFileInstance(null, new String [] {DEC_EXT}).getFilenameFilter();
		fpfFilter = StandardFileFilter.getExtensionFileInstance(null, new String [] {FPF_EXT}).getFilenameFilter();
	}
	
	private FileCacheImpl() {
	}
	
	/**
	 * Gets the singleton instance and ensures that the cache dir exists.
	 * @return the instance.
	 */
	public static final FileCacheImpl getInstance() {
		// The provider search and instance creation run only once, but the cache directory below
		// is looked up again and created if missing on every call.
		if (defaultInstance == null) {
			Provider provider = Security.getProvider ("SunJCE");
			if (provider == null) {
				Provider [] provs = Security.getProviders();
				if (provs != null) {
					for (int i = 0; i < provs.length; i++) {
						if (provs[i].getName().indexOf ("JCE") > -1) {
							provider = provs[i];
							break;
						}
					}
				}
			}
			// No installed provider has "JCE" in its name, so SunJCE is registered by reflection;
			// a failure is only logged.
			if (provider == null) {
				// still null, ut oh
				try {
					Security.addProvider((Provider) Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
				} catch (Exception e) {
					log4j.warn("Exception",e);
				}
			}
 			defaultInstance = new FileCacheImpl();
		} 
		defaultInstance.cacheDir = Files.getFile(Files.CACHE_DIR);
		if (!defaultInstance.cacheDir.exists()) {
			defaultInstance.cacheDir.mkdirs();
		}
		return defaultInstance;
	}
	
	
	
	public static final void setCacheKey(byte [] key) {
		cacheKey = key;
	}
	
	public static final boolean isEncrypted() {
		return encrypted;
	}
	
	public static final void setEncrypted(boolean val) {
		encrypted = val;
	}
	
	public void setThrottlingProvider(Throttling throttlingProvider) {
		this.throttlingProvider = throttlingProvider;
	}
	
	/**
	 * A failed lookup of the PRNG or cipher is rethrown as an IOException with the original cause
	 * attached.
	 */
	private void initCipher() throws IOException {
		try {	
			random = SecureRandom.getInstance("SHA1PRNG");	
			cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException nsa) {
			IOException exception =new IOException("blowfish algorithm not supported");
			exception.initCause(nsa);
			throw exception;
		} catch (Exception e) {
			IOException exception =new IOException("cipher setup failed: " + e.getMessage());
			exception.initCause(e);
			throw exception;
		}
		skeySpec = new SecretKeySpec(cacheKey, "Blowfish");
	}


	public File getFootprintPath(IndexRowEntryI entry) {
		// The hex text is built in the shared buffer and copied into a new String right away,
		// before a later call overwrites it.
		HexConvert.BinToHex(entry.getNameHash(), hexNameHash);
		String fpName = new String(hexNameHash) + AppFileTypes.FOOTPRINT_FILE.getExtensionWithDot() ;
		return new File(cacheDir, fpName);
	}
	
	@Override
	public InputStream getInputStream(IndexRowEntryI entry) throws IOException {
		return getInputStream(new String(entry.getHexNameHash ()));
	}

	/**
	 * Reads the 8-byte IV header with readFully, which throws EOFException on a shorter file; that
	 * stream is then closed and the error rethrown as an IOException.
	 */
	private CipherInputStream getCipherInputStream(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		in = throttleInput(in);
		try {
			DataInputStream din = new DataInputStream(in);
			din.readFully(ivbuf, 0, 8);
			cipher.init (Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivbuf, 0, 8));
		} catch (Exception e) {
			try { in.close (); } catch (Exception ex){}
			IOException exception =new IOException ("cipher init failed: " + e.getMessage());
			exception.initCause(e);
			throw exception;
		}
		// The stream that returns plaintext is built over the same stream after the IV, so
		// decryption starts at the ninth byte.
		return new CipherInputStream(in, cipher);
	}
	
	public InputStream getInputStream(String fileName) throws IOException {
		// In plain mode a missing file surfaces as the FileNotFoundException from FileInputStream;
		// in encrypted mode it is thrown here before any cipher setup.
		if (!encrypted) {
			File file = new File(cacheDir, fileName + DEC_EXT);
			return throttleInput(new FileInputStream(file));
		} else {
			File file = new File(cacheDir, fileName + ENC_EXT);
			if (file.exists()) {
				if (cipher == null) {
					initCipher();
				}
				return getCipherInputStream(file);
			} else {
				throw new FileNotFoundException("file not found");
			}
		}
	}
	
	public int getNumCacheEntries() {
		try {
			// Returns the int from iterate() over directory entries that pass the non-directory
			// filter, and 0 after any exception.
			CloseIterator<FileInfo> it = DirIteratorFactory.create(cacheDir.getAbsolutePath());
			try {
				return Itq.from(it).where(new Transform<FileInfo, Boolean>() {
					@Override
					public Boolean transform(FileInfo input) {
						return !input.isDirectory();
					}
				}).iterate();
			} finally {
				it.close();
			}
		} catch (Exception e) {
			appLogger.error( "Error getting number of cache entries: " + e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public boolean inCache(IndexRowEntryI entry) {
		String fileName = new String (entry.getHexNameHash ());
		if (!encrypted) {
			File file = new File(cacheDir, fileName + DEC_EXT);
			return file.exists();
		} else {
			File file = new File(cacheDir, fileName + ENC_EXT);
			return file.exists();
		}
	}
	
	public boolean inCache(String nameHash) {
		if (!encrypted) {
			File file = new File(cacheDir, nameHash + DEC_EXT);
			return file.exists();
		} else {
			File file = new File(cacheDir, nameHash + ENC_EXT);
			return file.exists();
		}
	}

	/**
	 * A missing footprint counts as removed and returns true; false is returned only when an
	 * existing file cannot be deleted.
	 */
	public boolean removeFootprint(IndexRowEntryI entry) {
		File footprintPath = getFootprintPath(entry);
		if (footprintPath.exists()) {
			if (!footprintPath.delete()) {
				log4j.warn(String.format("Failed to delete footprint file '%s' from cache.", footprintPath.getAbsolutePath()));
				return false;
			}
		}
		return true;		
	}
	
	@Override
	public boolean remove(IndexRowEntryI entry) {
		String fileName = new String (entry.getHexNameHash ());
		if (!encrypted) {
			File file = new File(cacheDir, fileName + DEC_EXT);
			return file.delete();
		} else {
			File file = new File(cacheDir, fileName + ENC_EXT);
			return file.delete();
		}
	}
	
	
	@Override
	public void updateEntry(IndexRowEntryI entry, File file) throws IOException {
		updateEntry( new String (entry.getHexNameHash ()),  file, false);
	}

	@Override
	public void updateEntry(String fileName, File file, boolean decrypt) throws IOException {
		if (!file.exists()) {
			throw new IOException("Trying to move a file to the cache that does not exist ("+file.getAbsolutePath()+")");
		}

		// The decrypt branch always writes the plain ".cache" form, whatever the encrypted flag
		// says.
		File cacheFile = new File(cacheDir, fileName + DEC_EXT);

		if (decrypt) { 
			// decrypt and store
			if (cipher == null) {
				initCipher();
			}
			// The key from the account setting "skey" is built once and then reused.
			if (tempKeySpec == null) {
				tempKeySpec = new SecretKeySpec(BackupCoreFactory.getAccountSettings().getProperty("skey").getBytes(), "Blowfish");
			}
			// skeySpec is swapped so that getCipherInputStream decrypts with the account key, and
			// the finally block restores the cache key even if the copy fails.
			SecretKeySpec cacheKeySpec = skeySpec;
			skeySpec = tempKeySpec;
			// is now a decryption
			try (
					InputStream in = getCipherInputStream(file);
					OutputStream fout = throttleOutput(new FileOutputStream(cacheFile))
					) {				
				FileUtils.copyStream(in, fout, buf);
			} finally {
				skeySpec = cacheKeySpec;
			}
		
		} else if (!encrypted) {
			// The old entry is removed first, because renameTo may fail when the target exists.
			cacheFile.delete();
			if (!file.renameTo(cacheFile)) {
				try {
					// Used when the rename fails; in that case the source file stays where it is.
					FileUtils.copyFile(file,cacheFile);
				} catch (Exception e) {
					IOException exception = new IOException("Could not move file to cache");
					exception.initCause(e);
					throw exception;
				}
			}
		} else {
			// not encrypted, attempt to encrypt
			InputStream in = null;
			try {
				in = throttleInput(new FileInputStream(file));
				// Encrypted mode stores the file's bytes re-encrypted under the cache key in a new
				// ".enc" file, and the source file is left untouched.
				updateEntry(fileName, in);
			} finally {
				if (in != null) {
					in.close();
				}
			}			
		}
	}
	

	/**
	 * Only encrypted mode is supported here; in plain mode this throws at once.
	 */
	public void updateEntry(String fileName, InputStream in) throws IOException {
		if (!encrypted) {
			throw new IOException("not implemented");
		}
		File cacheFile = new File(cacheDir, fileName + ENC_EXT);
		if (cacheFile.exists()) {
			cacheFile.delete(); // delete possibly old version
		}
		if (cipher == null) {
			initCipher();
		}
		encryptStream(in, cacheFile);
	}

	/**
	 * Clears the cache from all the files it contains. Removes all files with the correct extension.
	 */
	public void clearCache() {
		class ClearExt {
			public ClearExt() {}
			
			public void clear(String ext) {
				CloseIterator<FileInfo> it = null;
				try {
					// Deletes only files with the given extension; a missing directory is ignored,
					// and each file that cannot be deleted is logged and skipped.
					it = DirIteratorFactory.create (cacheDir.getAbsolutePath(), "*" + ext, true);
					while (it.hasNext()) {					
						FileInfo f = it.next ();
						File file = f.getFile ();
						if (!file.delete()) {
							log4j.warn("Failed to delete file from cache: " + file.getPath());
						}
					}
				} catch (FileNotFoundException ignore) {
				} catch (IOException e) {
					log4j.warn("IOException",e);
				} finally {
					if(it != null) {
						it.close();
					}
				}
			}
		}

		ClearExt cl = new ClearExt();

		// Only the current mode's entry files are cleared, so files left in the other format stay
		// on disk.
		if (encrypted) {
			cl.clear(ENC_EXT);
		} else {
			cl.clear(DEC_EXT);
		}

		// Footprint files and cache.properties are removed in both modes.
		cl.clear(FPF_EXT);
		
		File cachePropertiesFile = new File(cacheDir, "cache.properties");
		if( cachePropertiesFile.exists() ) {
			if (!cachePropertiesFile.delete()) {
				log4j.warn("Failed to delete file from cache: " + cachePropertiesFile.getPath());
			}
		}
	}
	
	
	/**
	 * Reads through getInputStream, so encrypted must still be true while this runs, or the ".enc"
	 * file is not the one opened.
	 */
	void decryptEntry(String name) throws IOException {
		File infile = new File(cacheDir, name+ENC_EXT);
		if (!infile.exists()) {
			return;
		}
		try (
				InputStream in = getInputStream(name);
				OutputStream out = throttleOutput(new FileOutputStream(new File(cacheDir, name+DEC_EXT)))
				) {
			FileUtils.copyStream(in, out, buf);
		}

		// Reached only after a complete copy, because an exception above skips the delete and
		// leaves the ".enc" file in place.
		infile.delete();
	}

	/**
	 * Encrypts a ".cache" entry with the current skeySpec into a matching ".enc" file and deletes
	 * the plain file only after success.
	 */
	void encryptEntry(String name) throws IOException {
		File infile = new File(cacheDir, name+DEC_EXT);
		if (!infile.exists()) {
			return;
		}

		InputStream in = null;
		try {
			if (cipher == null) {
				initCipher();
			}
			in = throttleInput(new FileInputStream(infile));
			encryptStream(in, new File(cacheDir, name+ENC_EXT));
		} finally {
			if (in != null) {
				in.close();
			}					
		}

		infile.delete();
	}

	
	private void encryptStream(InputStream in, File file) throws IOException{
		try {
			// A fresh random IV is used for each file and written first, unencrypted, as the
			// 8-byte header that getCipherInputStream expects.
			random.nextBytes(ivbuf);
			cipher.init (Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivbuf));
		} catch (Exception e) {
			IOException exception =new IOException("cipher init failed: " + e.getMessage());
			exception.initCause(e);
			throw exception;
		}
		try (OutputStream out = throttleOutput(new FileOutputStream(file))){
			out.write(ivbuf, 0, 8);
			// Closing the cipher stream adds the final padded block, which is why it is closed
			// inside the outer stream's try.
			try (OutputStream cipherOutputStream = new CipherOutputStream(out, cipher)) {
				FileUtils.copyStream(in, cipherOutputStream, buf);
			}
		}
	}
	
	/**
	 * Lists the name hashes of entries in the current mode's format; for example, "ab12.enc" has
	 * length 8, and keeping the first 8 - 4 = 4 characters gives "ab12".
	 */
	List<String> getCacheEntries() {
		if (encrypted) {
			String [] files = cacheDir.list(encFilter);
			ArrayList<String> list = new ArrayList<String>(files.length);
			int enclen = ENC_EXT.length();
			for (int i = 0; i < files.length; i++) {
				list.add(files[i].substring(0, files[i].length() - enclen));
			}
			return list;
		} else {
			String [] files = cacheDir.list(normalFilter);
			ArrayList<String> list = new ArrayList<String>(files.length);
			int declen = DEC_EXT.length();
			for (int i = 0; i < files.length; i++) {
				list.add(files[i].substring(0, files[i].length() - declen));
			}
			return list;			
		}
	}
	
	/**
	 * If a throttling provider is set; the possibly throttled input stream is returned, otherwise the given {@code in} is returned.
	 */
	private InputStream throttleInput(InputStream in) {
		if (throttlingProvider == null) {
			return in;
		} else {
			return throttlingProvider.throttleInputIfApplicable(in);
		}
	}
	
	/**
	 * If a throttling provider is set; the possibly throttled output stream is returned, otherwise the given {@code out} is returned.
	 */
	private OutputStream throttleOutput(OutputStream out) {
		if (throttlingProvider == null) {
			return out;
		} else {
			return throttlingProvider.throttleOutputIfApplicable(out);
		}
	}
}
