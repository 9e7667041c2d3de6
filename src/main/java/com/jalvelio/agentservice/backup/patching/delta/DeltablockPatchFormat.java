package com.jalvelio.agentservice.backup.patching.delta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

/**
 * Patch file-format class.
 *
 * Header:
 * Magic                  4 bytes
 * Version                1 byte
 * Algorithm Id           1 byte
 * Block length           4 bytes
 *
 * Patch instructions:
 * 'D' Copy blocks from the base file
 *     Block index (4 bytes, int)
 *     Block count (4 bytes, int)
 * 'F' Insert data
 *     Length (4 bytes, int)
 *     Data itself
 * 'E' End of patch
 *
 */
public class DeltablockPatchFormat {

	/**
	 * The header takes 10 bytes before the first instruction. All fields are big-endian.
	 */
	public static final int MAGIC = 7259232;
	public static final int VER = 2;
	public static final int COPY_INST_SHORT = 'C';
	public static final int COPY_INST_BYTE='B';
	public static final int COPY_INST = 'D';
	public static final int INSERT_INST = 'F';
	public static final int ADD_INST = 'A';
	public static final int ADD_END_INST = 253;
	public static final int END_INST = 'E';
	static final int PATCH_ALGO = 1;

	/**
	 * ByteBuffer defaults to big-endian like DataOutputStream, so both overloads write the same 10
	 * bytes unless buf's order was changed.
	 */
	public static final void writeHeader(ByteBuffer buf, int blockLen) {
		buf.putInt(MAGIC);
		buf.put((byte)VER);
		buf.put((byte)PATCH_ALGO);
		buf.putInt(blockLen);
	}

	public static final void writeHeader(DataOutputStream out, int blockSize)
			throws IOException {
		out.writeInt(MAGIC);
		out.writeByte(VER);
		out.writeByte(PATCH_ALGO);
		out.writeInt(blockSize);
	}

	/**
	 * A copy record is 9 bytes: 'D', then the block index and block count as ints. Both count
	 * blocks, not bytes.
	 */
	public static final void emitCopy(int blockIdx, int blocks,
			ByteBuffer buffer) throws IOException {
		buffer.put((byte) COPY_INST);
		buffer.putInt(blockIdx);
		buffer.putInt(blocks);
	}

	/**
	 * Applies patch to a base file to yield the updated file.
	 *
	 * @param baseFile
	 *            The base file which the patch should be applied to.
	 * @param diffFile
	 *            The compressed patch file.
	 * @param fileOut
	 *            The updated file
	 */
	public void applyPatch(File baseFile, File diffFile, File fileOut)
			throws IOException, InterruptedException {
		if (!baseFile.exists())
			throw new IOException("base file does not exist");
		if (!diffFile.exists())
			throw new IOException("patch file does not exist");

		// The patch file is inflated before parsing, while the base file is read raw. The overload
		// below closes all three streams once it finishes.
		applyPatch(
				new FileInputStream(baseFile),
				new BufferedInputStream(new InflaterInputStream(new FileInputStream(diffFile))),
				new FileOutputStream(fileOut));
	}
	/**
	 * Applies patch to a base file to yield the updated file.
	 *
	 * @param baseIn
	 *            The base file stream which the patch should be applied to.
	 * @param diffIn
	 *            The patch stream.
	 * @param fileOut
	 *            The updated file stream
	 */
	public void applyPatch(FileInputStream baseIn, InputStream diffIn,
			OutputStream fileOut) throws IOException, InterruptedException {
		MessageDigest file_md;

		try {
			// Java algorithm names are case-insensitive, so "md5" finds the same digest as "MD5".
			file_md = MessageDigest.getInstance("md5");

		} catch (Exception e) {
			Logger.getLogger(DeltablockPatchFormat.class).warn("Exception", e);
			throw new RuntimeException("Could not get md5");
		}
		// DataInputStream adds no buffering, so single bytes read straight from diffIn stay in
		// step with din.
		DataInputStream din = new DataInputStream(diffIn);
		int magic = din.readInt();

		if (magic != MAGIC)
			throw new IOException("Invalid patch file: wrong magic");

		// Any version up to VER is accepted, and the same holds for the algorithm id and
		// PATCH_ALGO below.
		if (diffIn.read() > VER)
			throw new IOException("Patch file version not supported");

		if (diffIn.read() > PATCH_ALGO) {
			throw new IOException("Patch file algorithm not supported");
		}

		int blockLen = din.readInt();
		if (blockLen <= 0)
			throw new IOException("Invalid patch file: wrong block length");
		// The buffer never exceeds 8192 bytes, even with 32768-byte blocks.
		byte[] buf = new byte[Math.min(blockLen, 8192)];
		int ch = -1;
		boolean addCompleted = false;
		long copy_start, copy_len;
		int len;
		byte[] checksum = new byte[16];
		// The channel shares its position with baseIn, so positioning it makes the next
		// baseIn.read start at copy_start.
		FileChannel baseChannel = baseIn.getChannel();
		BufferedOutputStream bout = new BufferedOutputStream(
				new DigestOutputStream(fileOut, file_md));
		System.out.println("Base file size(KB):" + baseChannel.size() / 1024);
		boolean done = false;
		// The reset runs before any output is written, so the digest covers only the bytes written
		// to fileOut.
		file_md.reset();

		while (!done) {
			if (!addCompleted)
				ch = diffIn.read();

			// If the stream ends before END_INST, done stays false and the check below fails.
			if (ch == -1)
				break;

			addCompleted = false;
			switch (ch) {
			case COPY_INST:
				// The multiplication is done in long, so block 70000 with 32768-byte blocks gives
				// offset 2293760000 without overflow.
				copy_start = (long) din.readInt() * blockLen;
				baseChannel.position(copy_start);

				// The copy length is whole blocks. Every byte of it must be readable from the
				// base, or txLen falls short and the check below throws.
				copy_len = (long) din.readInt() * blockLen;
				int readLen = buf.length;
				long txLen = 0;

				// readLen is capped at the bytes left so the loop never writes past copy_len:
				// 20000 bytes with an 8192-byte buffer read 8192, 8192, then 3616.
				if ((copy_len - txLen) < buf.length) {
					readLen = (int) (copy_len - txLen);
				}

				while (txLen < copy_len
						&& (len = baseIn.read(buf, 0, readLen)) > -1) {
					txLen += len;
					bout.write(buf, 0, len);

					if ((copy_len - txLen) < buf.length) {
						readLen = (int) (copy_len - txLen);
					}
				}

				if (txLen != copy_len) {
					throw new IOException("short write while applying patch");
				}
				break;

			case END_INST:
				done = true;
				break;

			case INSERT_INST:
				int insertLen = din.readInt();

				if (insertLen < 0) {
					throw new IOException("Invalid patch file: wrong insert length");
				}

				// Insert data passes through buf in pieces. readFully throws EOFException if the
				// patch ends early.
				int remaining = insertLen;
				while (remaining > 0) {
					int chunk = Math.min(remaining, buf.length);
					din.readFully(buf, 0, chunk);
					bout.write(buf, 0, chunk);
					remaining -= chunk;
				}
				break;

			default:
				throw new IOException("invalid patch instruction:"
						+ Integer.toHexString(ch));
			}
		}

		// Bytes already written stay in fileOut when this throws.
		if (!done) {
			baseIn.close();
			bout.close();
			diffIn.close();
			throw new IOException("Not all patch instructions applied!");
		}

		baseIn.close();
		bout.flush();
		bout.close();
		diffIn.close();
		// The digest is taken only after bout is closed, so bytes still buffered have passed
		// through DigestOutputStream.
		byte[] actual_md5 = file_md.digest();

		if (!MessageDigest.isEqual(checksum, actual_md5)) {
			System.out.println("Checksums differ");
		}
	}
}
