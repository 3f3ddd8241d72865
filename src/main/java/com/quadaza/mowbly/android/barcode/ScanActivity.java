/*
 * A headless activity whose whole life is one camera round trip. onCreate launches the capture
 * into a cache file; onActivityResult decodes that file, sets the result, deletes the file and
 * finishes. Decoding copies the bitmap's pixels into ZXing's luminance source, binarises them and
 * asks MultiFormatReader to search all of its formats.
 */
package com.quadaza.mowbly.android.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Collections;

/**
 * Scans a code: it takes a picture with the camera app, decodes the code in it and answers the
 * text under "CODE". A cancelled picture answers RESULT_CANCELED; a picture with no code answers
 * RESULT_OK without "CODE".
 */
public class ScanActivity extends Activity {

	/**
	 * Only this one request is ever started, so onActivityResult treats any result as its answer.
	 */
	private static final int PICTURE = 1;
	private File picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fixed name in the cache directory, so each scan overwrites the previous picture.
		picture = new File(getCacheDir(), "scan.jpg");
		// The camera app writes through the app's file provider (res/xml/file_paths.xml).
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".files", picture));
		// Grants the camera app write access to the provider URI for this request.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that is not OK, including the camera app being closed, answers
		// RESULT_CANCELED.
		if (resultCode != RESULT_OK) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			// BitmapFactory.decodeFile returns null for a missing or unreadable file, which decode
			// turns into an answer without CODE.
			String code = decode(BitmapFactory.decodeFile(picture.getAbsolutePath()));
			if (code != null) {
				result.putExtra("CODE", code);
			}
			setResult(RESULT_OK, result);
		}
		// Deleted on both paths, so no picture stays in the cache.
		picture.delete();
		finish();
	}

	private static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// One ARGB int per pixel, so a 4000 by 3000 picture needs 12,000,000 ints, about 48 MB.
		int[] pixels = new int[width * height];
		// The stride equals the width, so rows are packed back to back.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// HybridBinarizer chooses thresholds locally, which copes with uneven lighting in camera
		// photos.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			// TRY_HARDER trades speed for a more thorough search.
			return new MultiFormatReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
		} catch (NotFoundException e) {
			// NotFoundException is the only exception this decode call declares, and it means no
			// code was found.
			return null;
		}
	}
}
