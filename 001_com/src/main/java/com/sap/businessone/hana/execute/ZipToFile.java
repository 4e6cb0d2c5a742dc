/*
 * Extracts a zip archive into a folder and builds a zip from a folder tree, streaming bytes
 * through the shared copy helper in both directions. unZipFile reads its input only from the two
 * static fields, so they must be set before the call. zipFile takes its paths as arguments and
 * hands the walk to addEntries, which recurses and writes a directory entry ending in "/" before
 * the entries beneath it.
 */
package com.sap.businessone.hana.execute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks an archive into a folder and packs a folder back into an archive. ExecuteHANAScript sets
 * the archive and the folder before it calls unZipFile.
 */
public class ZipToFile {
	public static String ZIP_FILENAME = "";
	public static String ZIP_DIR = "";

	/**
	 * Unpacks ZIP_FILENAME into ZIP_DIR; each entry name is appended to ZIP_DIR as it is, so
	 * ZIP_DIR ends with a separator.
	 */
	public static void unZipFile() throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(ZIP_FILENAME))) {
			// The separator is added so that a sibling folder sharing a name prefix, such as
			// target2 next to target, does not pass the startsWith test.
			String root = new File(ZIP_DIR).getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(ZIP_DIR + entry.getName());
				// An entry such as "../x" resolves outside the root and ends the whole extraction
				// with an IOException. Adding the separator here as well lets an entry that
				// resolves to the root itself pass.
				if (!(file.getCanonicalPath() + File.separator).startsWith(root)) {
					throw new IOException("Entry is outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are made for files too, since an archive need not list directory
					// entries before the files in them.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						copy(zip, out);
					}
				}
			}
		}
	}

	/**
	 * Packs every file under dir into the archive zip, named by their paths relative to dir.
	 */
	public static void zipFile(String dir, String zip) throws IOException {
		File root = new File(dir);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			addEntries(out, root, "");
		}
	}

	private static void addEntries(ZipOutputStream out, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null when the path is not a readable folder, and then no entries are
		// added.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addEntries(out, file, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(file)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Leaves both streams open, because the zip streams must stay open for the next entry and the
	 * callers close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
