/*
 * Walks the directory named on the command line, takes an MD5 digest of each non-directory entry
 * beneath it, and writes one "relative path, hex digest" line per entry, sorted by path, to an
 * output file. main creates the shared digest before the walk, getPathChecksum recurses and fills
 * the static map, getFileChecksum streams each file through that digest into one shared buffer,
 * and checksumToString formats the result. This shared static state makes the class
 * single-threaded.
 */
package com.elverel.checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Calculate {

	private static final int BYTE_MASK = 0xFF;

	private static MessageDigest s_messageDigest;
	private static int s_bufferSize = 1024 * 1024 * 2; // 2 MB
	private static byte[] s_fileBuffer = new byte[s_bufferSize];
	private static Map<String, String> s_sources = new HashMap<String, String>();
	
	public static void main(String[] args) throws Exception {
		
		if (args.length < 1 || args.length > 2) {
			System.out.println("Usage: ");
			System.out.println("\tjava com.elverel.checksum.Calculate folder [output file name]");
			return;
		}
		
		s_messageDigest = MessageDigest.getInstance("MD5");
		
		String source = args[0];
		String output;
		if (args.length > 1) {
			output = args[1];
		} else {
			// With no second argument, source "docs" writes to "docs.checksum".
			output = source + ".checksum";
		}
		
		File base = new File(source);
		getPathChecksum(base, base); // paths will be relative to this directory
		
		Object[] array = s_sources.keySet().toArray();
		// Sorting the path keys gives a stable line order regardless of HashMap or listing order.
		Arrays.sort(array);
		
		FileOutputStream fs = null;
		PrintStream ps = null;
		try {
			fs = new FileOutputStream(output);
			ps = new PrintStream(fs);
			for (Object key : array) {
				ps.printf("%s, %s\n", key, s_sources.get(key));
			}
			// PrintStream swallows write errors, so checkError is the only way to detect a failed
			// write.
			if (ps.checkError()) {
				throw new IOException("Cannot write " + output);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (fs != null) {
				fs.close();
			}
		}
	}
	
	private static void getPathChecksum(File path, File base) throws IOException {
		
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			if (children == null) {
				throw new IOException("Cannot list " + path);
			}
			for (File child : children) {
				if (".".equals(child.getName()) || "..".equals(child.getName())) {
					continue;
				}
				getPathChecksum(child, base);
			}
		} else {
			// Relativizing against the base URI turns base/sub/a.txt into the key "sub/a.txt".
			s_sources.put(base.toURI().relativize(path.toURI()).getPath(), getFileChecksum(path));
		}
	}

	private static String getFileChecksum(File f) throws FileNotFoundException, IOException {

		s_messageDigest.reset();
		FileInputStream fis = new FileInputStream(f);
		DigestInputStream dis = new DigestInputStream(fis, s_messageDigest);		
		// The loop only drains the stream; the digest is updated as a side effect of each read.
		while (dis.read(s_fileBuffer, 0, s_bufferSize) != -1) {}
		dis.close();
		fis.close();

		return checksumToString(s_messageDigest.digest());
	}

	private static String checksumToString(byte[] fileChecksum) {

		StringBuffer checksumSb = new StringBuffer();
		for (int i = 0; i < fileChecksum.length; i++) {
			// The mask maps a signed byte to 0..255, so -1 gives "ff" and 10 gives "a", padded to
			// "0a".
			String hexStr = Integer.toHexString(BYTE_MASK & fileChecksum[i]);
			if (hexStr.length() < 2) {
				checksumSb.append("0");
			}
			checksumSb.append(hexStr);
		}
		return checksumSb.toString();
	}
}
