/*
 * Base of the framework's file services. It maps storage types to document roots, keeps one shared
 * log file, and reads, writes, copies, sizes and deletes files. All reads and writes go through
 * readBytes and writeBytes, with text encoded as UTF-8 and binary data passed as base64 text.
 * Subclasses supply the application directory and data wiping.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access for the framework. Documents live in a "Documents" root per storage type
 * (0 internal, 1 external, 2 cache), outside the application directory.
 */
public abstract class FileService {

	protected Context context;

	public FileService(Context context) {
		this.context = context;
	}

	public abstract File getAppDir();

	public abstract void wipeData(boolean includingPrefs);

	/**
	 * Deletes the documents roots of every storage type.
	 */
	public void cleanup() {
		// Each getDocumentsDir call creates its root before the root is deleted. After cleanup all
		// three roots are gone until a later getDocumentsDir recreates them.
		for (int type = 0; type < 3; type++) {
			delete(getDocumentsDir(type));
		}
	}

	public File createDirectoryIfNotExists(File dir) {
		if (!dir.exists()) {
			// mkdirs also creates missing parent directories; dir is returned either way.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Deletes the file, or the directory with its contents. True when nothing is left.
	 */
	public boolean delete(File f) {
		// listFiles is null for a plain file or a missing path, which ends the recursion. Children
		// go first because a directory must be empty before it can be deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Also true when the path never existed, so deleting a missing file returns true.
		return f.delete() || !f.exists();
	}

	public boolean deleteDir(File dir) {
		return delete(dir);
	}

	public File getDocumentsDir(int storageType) {
		File root;
		// Any type other than 1 or 2, including 0, falls back to internal storage.
		if (storageType == 1) {
			root = context.getExternalFilesDir(null);
		} else if (storageType == 2) {
			root = context.getCacheDir();
		} else {
			root = context.getFilesDir();
		}
		return createDirectoryIfNotExists(new File(root, "Documents"));
	}

	public void clearCacheFiles() {
		delete(getDocumentsDir(2));
	}

	/**
	 * The same file for every instance, so the log handler and the pusher agree.
	 */
	public File getLogsFile() {
		return new File(createDirectoryIfNotExists(new File(context.getFilesDir(), "Logs")), "mowbly.log");
	}

	public void truncate(File f) throws IOException {
		// Opening without append empties the file, or creates it if missing; closing at once
		// leaves it at zero bytes.
		new FileOutputStream(f, false).close();
	}

	public long folderSize(File dir) {
		File[] children = dir.listFiles();
		// A file or a missing path counts its own length, so a missing path gives 0. A folder
		// holding files of 10 and 20 bytes gives 30; directories themselves add nothing.
		if (children == null) {
			return dir.length();
		}
		long size = 0;
		for (File child : children) {
			size += folderSize(child);
		}
		return size;
	}

	/**
	 * Copies all bytes and closes the input; the output stays open.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Flushes so a buffered output holds every byte before the caller uses it.
			out.flush();
		} finally {
			in.close();
		}
	}

	protected byte[] readBytes(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copy closes the FileInputStream, even when reading fails.
		copy(new FileInputStream(path), out);
		return out.toByteArray();
	}

	protected boolean writeBytes(String path, byte[] data, boolean append) throws IOException {
		File f = new File(path);
		// A bare file name has no parent, so no directory is created for it.
		if (f.getParentFile() != null) {
			createDirectoryIfNotExists(f.getParentFile());
		}
		FileOutputStream fos = new FileOutputStream(f, append);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
		// Always true when no exception is thrown; failures arrive as IOException.
		return true;
	}

	public String read(String path) throws IOException {
		return new String(readBytes(path), "UTF-8");
	}

	public boolean write(String path, String data, boolean append) throws IOException {
		return writeBytes(path, data.getBytes("UTF-8"), append);
	}

	/**
	 * Reads the file's bytes as base64 text.
	 */
	public String readData(String path) throws IOException {
		// NO_WRAP keeps the whole text on one line with no line breaks.
		return Base64.encodeToString(readBytes(path), Base64.NO_WRAP);
	}

	/**
	 * Writes the bytes that the base64 text holds.
	 */
	public boolean writeData(String path, String data, boolean append) throws IOException {
		// DEFAULT decoding also accepts line-broken input. Text that is not valid base64 throws
		// IllegalArgumentException rather than IOException.
		return writeBytes(path, Base64.decode(data, Base64.DEFAULT), append);
	}
}
