/*
 * Extracts a zip archive by reading its entries one by one from a single stream. Each entry is
 * copied through a shared buffer into a file with the same relative name under the destination
 * folder.
 */
package com.quadaza.mowbly.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Extracts every entry of the zip into destDir.
	 */
	public static void unzip(File zip, File destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// The entry name is taken as a path under destDir, including any subfolders it
				// names.
				File f = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are created here because an archive can list a file without a
				// separate entry for its folder.
				f.getParentFile().mkdirs();
				// FileOutputStream replaces any existing file of that name.
				OutputStream out = new FileOutputStream(f);
				try {
					int n;
					// read answers -1 at the end of the current entry, not at the end of the
					// archive.
					while ((n = zis.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			// The archive is closed on failure too, but files already extracted stay in place.
			zis.close();
		}
	}
}
