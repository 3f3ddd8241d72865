/*
 * Tells the files policy the kind of access, which storage it targets and how much internal and
 * cache storage is already used.
 */
package com.quadaza.mowbly.policy;

public interface FilesPolicyRequest extends PolicyRequest {
	public boolean isReadRequest();
	public boolean isWriteRequest();
	/** 0 internal, 1 SD card, 2 cache. */
	public int getStorageType();
	public long getInternalStorageSizeUsed();
	public long getCacheStorageSizeUsed();
}
