/*
 * Callbacks for pack downloads, installs, updates, uninstalls and revokes. Each comes as a success
 * and failure pair carrying the pack and, on failure, the cause; the remaining methods report on
 * the update check as a whole.
 */
package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.android.event.EventListener;

import java.util.Vector;

/**
 * Receives the events of a {@link PackManager}.
 */
public interface PackEventListener extends EventListener {
	public void onPackDownloaded(Pack pack);
	public void onPackDownloadFailed(Pack pack, Throwable e);
	public void onPackInstalled(Pack pack);
	public void onPackInstallFailed(Pack pack, Throwable e);
	public void onPackUpdated(Pack pack);
	public void onPackUpdateFailed(Pack pack, Throwable e);
	public void onPackUninstalled(Pack pack);
	public void onPackUninstallFailed(Pack pack, Throwable e);
	public void onPackRevoked(Pack pack);
	public void onPackRevokeFailed(Pack pack, Throwable e);
	/**
	 * The update check itself failed, so there is no pack to name.
	 */
	public void onFetchUpdatesFailed(Throwable e);
	/**
	 * The packs the update metadata lists, delivered in a Vector.
	 */
	public void onUpdatesMetadataAvailable(Vector<Pack> packs);
	public void onUpdatesInstalled();
	public void onUpdatesInstallFailed(Throwable e);
}
