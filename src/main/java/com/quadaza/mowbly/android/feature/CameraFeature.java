/*
 * Handles a picture request in two phases. getPicture picks the target file from the source and
 * the options, stores the pending state in fields, starts the camera or the picker on the UI
 * thread and returns null. PageActivity later calls onActivityResult, which reads those fields,
 * finishes the copy or the media scan, and answers through the binder's async callback. Only one
 * request can be pending at a time, because a second getPicture overwrites the fields before the
 * first is answered.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pictures from the camera (source 1) or the gallery (source 0). With a "filePath" file option the
 * picture goes to that file; else a camera picture goes to the gallery, and a gallery pick is
 * answered by its content uri. The page gets {"path": ...} through its callback.
 */
public class CameraFeature extends BaseFeature
{
	public static final String NAME = "camera";

	/** The request code of the picture activities; PageActivity.onActivityResult hands it here. */
	public static final int REQUEST_CODE = 0x4341;

	/**
	 * Set just before the activity starts, and cleared once the callback has been answered.
	 */
	private String callbackId;

	/**
	 * Null only for a gallery pick without filePath, in which case the answer is the content URI.
	 */
	private File pictureFile;

	private boolean fromCamera;

	/**
	 * True only for a camera picture without filePath, which goes to the public Pictures directory
	 * and is then media-scanned.
	 */
	private boolean toGallery;

	public CameraFeature()
	{
		super(NAME);
	}

	@Method(args = { @Argument(name = "source", type = int.class), @Argument(name = "options", type = JsonObject.class) }, async = true, callback = true)
	public Response getPicture(int source, JsonObject options, String callbackId)
	{
		// Turns a null options object into an empty one and fills a missing storageType before the
		// path is resolved.
		options = getOptions(options);
		JsonElement fileOptions = options.get("filePath");
		// filePath must be a JSON object; a string or any other value is treated as absent.
		pictureFile = fileOptions == null || !fileOptions.isJsonObject() ? null
				: new File(getPathForFileOptions(fileOptions.getAsJsonObject()));
		// Only source 1 means the camera; 0 or any other value opens the gallery picker.
		fromCamera = source == 1;
		toGallery = fromCamera && pictureFile == null;
		if (toGallery)
		{
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// The millisecond timestamp in the name keeps successive camera pictures apart.
			pictureFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		}
		if (pictureFile != null)
		{
			// Creates any missing folders so that the camera app, or the copy, can write the file.
			pictureFile.getParentFile().mkdirs();
		}
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		final Intent intent;
		if (fromCamera)
		{
			// The camera app writes through the app's file provider (res/xml/file_paths.xml).
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", pictureFile));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		else
		{
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		this.callbackId = callbackId;
		// The activity is started on the UI thread, because an async feature call may run on
		// another thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.startActivityForResult(intent, REQUEST_CODE);
			}
		});
		// Null means there is no immediate answer; the result arrives through onActivityResult.
		return null;
	}

	/** Options with a missing "filePath" storageType set to 0 (internal). */
	protected JsonObject getOptions(JsonObject options)
	{
		// A null options object becomes an empty one, so the get below never dereferences null.
		if (options == null)
		{
			options = new JsonObject();
		}
		JsonElement fileOptions = options.get("filePath");
		if (fileOptions != null && fileOptions.isJsonObject() && !fileOptions.getAsJsonObject().has("storageType"))
		{
			// Changes the caller's JSON object in place rather than a copy.
			fileOptions.getAsJsonObject().addProperty("storageType", 0);
		}
		return options;
	}

	protected String getPathForFileOptions(JsonObject options)
	{
		return Mowbly.getMowblyFileServiceUtil().getFileForOptions(options).getAbsolutePath();
	}

	/** Answers the pending getPicture. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		PageActivity activity = ((FeatureBinder) binder).getActivity();
		Response response = new Response();
		try
		{
			if (resultCode != Activity.RESULT_OK)
			{
				// -1 signals cancellation, which is distinct from the 0 used for an I/O failure
				// below.
				response.setCode(-1);
				response.setError("Activity cancelled");
			}
			else
			{
				String path;
				if (pictureFile == null)
				{
					// A gallery pick without filePath is answered with the picked content URI as a
					// string.
					path = intent.getData().toString();
				}
				else
				{
					if (!fromCamera)
					{
						// A gallery pick with filePath copies the picked content into the
						// requested file.
						OutputStream out = new FileOutputStream(pictureFile);
						Mowbly.getFileService().copy(activity.getContentResolver().openInputStream(intent.getData()), out);
						out.close();
					}
					else if (toGallery)
					{
						// Asks the media scanner to index the new file so that it shows up in the
						// gallery.
						activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));
					}
					// For camera pictures, the camera app has already written this file.
					path = pictureFile.getAbsolutePath();
				}
				JsonObject result = new JsonObject();
				result.addProperty("path", path);
				response.setResult(result);
			}
		}
		catch (IOException e)
		{
			response.setCode(0);
			response.setError(e.getMessage());
		}
		((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
		// Cleared once the callback has been answered.
		callbackId = null;
	}
}
