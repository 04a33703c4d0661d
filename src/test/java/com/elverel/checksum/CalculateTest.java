package com.elverel.checksum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalculateTest {

	@Rule
	public TemporaryFolder m_temp = new TemporaryFolder();

	@Test
	public void writesSortedChecksumsToNamedAndDefaultOutput() throws Exception {
		File folder = m_temp.newFolder("data");
		new File(folder, "sub").mkdir();
		Files.writeString(new File(folder, "top.txt").toPath(), "abc");
		Files.writeString(new File(folder, "sub/inner.txt").toPath(), "a");
		Files.writeString(new File(folder, "empty.txt").toPath(), "");
		Files.writeString(new File(folder, "with space.txt").toPath(), "message digest");
		// Lines are sorted by relative path with "/" separators, and the values are the MD5
		// digests of the written contents, including the empty file.
		List<String> expected = Arrays.asList(
				"empty.txt, d41d8cd98f00b204e9800998ecf8427e",
				"sub/inner.txt, 0cc175b9c0f1b6a831c399e269772661",
				"top.txt, 900150983cd24fb0d6963f7d28e17f72",
				"with space.txt, f96b697d7cb7938d525a2f31aaf161d0");

		// Kept outside the scanned folder so it never appears in the listing.
		File output = new File(m_temp.getRoot(), "named.txt");
		Calculate.main(new String[] { folder.getPath(), output.getPath() });
		assertEquals(expected, Files.readAllLines(output.toPath()));

		// The default output is a sibling of the folder, not inside it, so this run lists the same
		// files.
		Calculate.main(new String[] { folder.getPath() });
		assertEquals(expected, Files.readAllLines(new File(folder.getPath() + ".checksum").toPath()));
	}

	@Test
	public void wrongArgumentCountPrintsUsageAndWritesNothing() throws Exception {
		File output = new File(m_temp.getRoot(), "out.txt");
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Calculate.main(new String[0]);
			Calculate.main(new String[] { m_temp.getRoot().getPath(), output.getPath(), "extra" });
		} finally {
			System.setOut(original);
		}
		String usage = "Usage: " + System.lineSeparator()
				+ "\tjava com.elverel.checksum.Calculate folder [output file name]" + System.lineSeparator();
		// Each bad call prints the usage once.
		assertEquals(usage + usage, printed.toString());
		assertFalse(output.exists());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFolderThrows() throws Exception {
		Calculate.main(new String[] { new File(m_temp.getRoot(), "missing").getPath() });
	}

	@Test(expected = IOException.class)
	public void unreadableSubfolderThrows() throws Exception {
		File locked = m_temp.newFolder("data", "locked");
		locked.setReadable(false);
		// Skips the test where permissions are not enforced, so the IOException can only come from
		// a listing that really fails.
		assumeTrue(locked.list() == null); // root can still read it
		Calculate.main(new String[] { locked.getParent() });
	}
}
