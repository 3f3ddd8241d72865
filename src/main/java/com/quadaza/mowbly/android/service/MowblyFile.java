/*
 * Holds a file path plus a storage type and level, and resolves them to a java.io.File. Level 2
 * treats the path as an absolute device path; any other level places it under the documents
 * directory that the shared file service reports for the storage type. Setters return this so
 * calls can be chained.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.Mowbly;

import java.io.File;

public class MowblyFile {

	protected static final FileService fileService = Mowbly.getFileService();
	
	protected int storageType = 0;
	protected int storageLevel = 1;
	private String path = "/";
	
	public MowblyFile(String path) {
		setPath(path);
	}
	
	public MowblyFile() {
		this(null);
	}
	
	public int getStorageType() {
		return storageType;
	}

	public MowblyFile setStorageType(int storageType) {
		this.storageType = storageType;
		return this;
	}

	public int getStorageLevel() {
		return storageLevel;
	}

	public MowblyFile setStorageLevel(int storageLevel) {
		this.storageLevel = storageLevel;
		return this;
	}
	
	public String getPath() {
		return path;
	}
	
	public MowblyFile setPath(String path) {
		if (path == null) {
			path = "";
		}
		if (path.startsWith("file:///")) {
			path = path.substring(7);
		}
		this.path = (path.startsWith("/")) ? path : "/" + path;
		return this;
	}
	
	public File getAbsoluteFile() {
		File file;
		if (storageLevel == 2) {
			file = new File(path);
		} else {
			File dir = fileService.getDocumentsDir(storageType);
			file = (path == null || path.equals("/")) ? dir : new File(dir, path);
		}
		
		return file;
	}

	public String getAbsolutePath() {
		return getAbsoluteFile().getAbsolutePath();
	}
	
}
