/*
 * Runs ICLI file tools through the inherited icli helper on files in the inherited temporary
 * folder, and compares the results byte for byte. One test makes a patch between two files,
 * applies it to a data pack of the old file and unpacks the result. The other compresses a file at
 * levels 1 and 2, checks the packed format, uncompresses it, and checks the error for a missing
 * argument.
 */
package com.jalvelio.agentservice.icli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The ICLI's patch and data-pack tools give back the files they were made from. */
public class IcliFileToolsCommandsTest extends IcliServiceTest {

	private static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// Seed 7 is fixed, so two calls with the same size return the same bytes.
		new Random(7).nextBytes(bytes);
		return bytes;
	}

	private static String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Test
	public void utilCreatepatchAndApplypatchGiveTheNewFile() throws Exception {
		byte[] old = randomBytes(200000);
		// changed keeps old bytes 0–49999, gets 10000 'x' bytes at 50000–59999, then old bytes
		// 50000–199999 at 60000–209999: 10000 bytes inserted into 210000.
		byte[] changed = Arrays.copyOf(old, 210000);
		System.arraycopy(old, 50000, changed, 60000, 150000);
		Arrays.fill(changed, 50000, 60000, (byte) 'x');
		Files.write(new File(path("old.bin")).toPath(), old);
		Files.write(new File(path("new.bin")).toPath(), changed);

		assertTrue(icli("util createpatch " + path("old.bin") + " " + path("new.bin") + " " + path("patch"))
				.contains("File patched successfully"));
		// A patch under 20000 bytes for a 210000-byte file shows that it holds the difference, not
		// a full copy.
		assertTrue(new File(path("patch")).length() < 20000);
		// the patch is a data pack, as the cache file it applies to
		icli("util a5zip " + path("old.bin") + " " + path("old.dp"));
		assertTrue(icli("util applypatch " + path("patch") + " " + path("old.dp") + " " + path("out.dp"))
				.contains("File patched successfully"));
		icli("util a5unzip " + path("out.dp") + " " + path("out.bin"));
		assertArrayEquals(changed, Files.readAllBytes(new File(path("out.bin")).toPath()));
		// A missing patch file gives an error answer instead of an output file.
		assertTrue(icli("util applypatch " + path("nosuch") + " " + path("old.dp") + " " + path("x"))
				.contains("Error: Files not found"));
	}

	@Test
	public void datapackCompressAndUncompressGiveTheSameBytes() throws Exception {
		byte[] bytes = randomBytes(300000);
		// The first 100000 bytes are one repeated letter, so the packed file can be smaller than
		// 300000 even though the rest is random.
		Arrays.fill(bytes, 0, 100000, (byte) 'a');
		for (String level : new String[] { "1", "2" }) {
			String name = path("data" + level + ".bin");
			Files.write(new File(name).toPath(), bytes);
			icli("datapack compress " + name + " " + level);
			assertTrue(new File(name + ".dpz").length() < bytes.length);
			// Level 1 must give the CHUNKED format and level 2 ZFILE.
			assertTrue(icli("datapack file " + name + ".dpz").contains(level.equals("1") ? "CHUNKED" : "ZFILE"));
			icli("datapack uncompress " + name + ".dpz");
			// Uncompressing name.dpz writes name.dpz.unc beside it.
			assertArrayEquals(bytes, Files.readAllBytes(new File(name + ".dpz.unc").toPath()));
		}
		assertTrue(icli("datapack compress").contains("Error: file name expected as first argument."));
	}
}
