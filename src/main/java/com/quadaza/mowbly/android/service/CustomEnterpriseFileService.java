/*
 * Extends the enterprise file service with reads from the APK's assets. It opens the bundled
 * zipped system and packs as streams and can turn a whole stream into text. The context is the
 * injected one named "Application", so asset access does not depend on an activity.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.pack.Pack;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File service that also reads the system and the packs bundled in the APK's assets.
 */
public class CustomEnterpriseFileService extends EnterpriseFileService {

	@Inject
	public CustomEnterpriseFileService(@Named("Application") Context context) {
		super(context);
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public String readFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	/**
	 * The zipped system, asset "system.zip". A missing asset throws IOException.
	 */
	public InputStream openAssetSystem(com.quadaza.mowbly.system.System system) throws IOException {
		return context.getAssets().open("system.zip");
	}

	/**
	 * The zipped pack, asset "packs/&lt;pack name&gt;.zip".
	 */
	public InputStream openAssetPack(Pack pack) throws IOException {
		// The pack name is used as given: a pack named "hr" opens "packs/hr.zip". A missing asset
		// throws IOException.
		return context.getAssets().open("packs/" + pack.getName() + ".zip");
	}
}
