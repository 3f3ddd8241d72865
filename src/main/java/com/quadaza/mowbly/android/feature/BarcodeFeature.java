package com.quadaza.mowbly.android.feature;

import android.content.Intent;
import android.text.TextUtils;

import com.quadaza.mowbly.R;
import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.android.barcode.ScanActivity;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;

/**
 * BarcodeFeature scans for barcode and returns the output as a string.
 */
public class BarcodeFeature extends BaseFeature {
	/** NAME of the BarcodeFeature */
	public static final String NAME = "barcode";
	
	protected static final String TAG = "Barcode";
	protected static final Logger logger = Logger.getLogger();
	
	/** A pointer to the callback method in the activity */
	private String callbackId = null;
	
	/** Constructs BarcodeFeature by setting its name. */
	public BarcodeFeature() {
		super(NAME);
	}
	
	/**
	 * Scans for barcode and returns the scanned output back.
	 * 
	 * @param options
	 * @param callbackId A pointer to the activity's callback method.
	 * @return {@link Response}
	 */
	@SuppressWarnings("unused")
	@Method(
		args = {
		    @Argument(name="options", type=JsonObject.class)
		},
		async=true,
		callback=true
	)
	public Response scan(JsonObject options, String callbackId) {
		// Kept in a field because the result arrives later through onActivityResult. Only one scan
		// can be pending; a second call replaces the id of the first.
		this.callbackId = callbackId;

		PageActivity activity = ((FeatureBinder)binder).getActivity();
		// Create an intent to open the ScanActivity to scan
		Intent intent = new Intent(((FeatureBinder)binder).getActivity().getApplicationContext(), ScanActivity.class);
		// Start the ScanActivity
		activity.startActivityForResult(intent, Intents.getRequestCode(activity, R.string.action_ACTIVITY_BARCODE_SCAN));
		
		// Result is sent back in the callback method and hence return null right away.
		return null;
	}
	
	/**
	 * Called when the activity result is available.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Response response = new Response();
		PageActivity activity = ((FeatureBinder)binder).getActivity();

		// The request code comes from the same string resource used to start ScanActivity in
		// scan(), so both must keep using action_ACTIVITY_BARCODE_SCAN.
		if(requestCode == Intents.getRequestCode(activity, R.string.action_ACTIVITY_BARCODE_SCAN))  {
			if( resultCode == PageActivity.RESULT_OK ) {
				String code = intent.getStringExtra("CODE");
				// Code 1 carries the scanned text. Code 0 means the scan returned without a "CODE"
				// extra or with an empty one. Code -1 covers every result other than RESULT_OK.
				if(TextUtils.isEmpty(code)) {
					response.setCode(0);
					response.setResult("No code found");
				} else {
					response.setCode(1);
					response.setResult(code);
				}
			} else {
				logger.info(TAG, "Barcode scan cancelled");
				response.setCode(-1);
				response.setError("Activity cancelled");
			}
		}
		
		((FeatureBinder)binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
		// Cleared once delivered, so the field holds an id only while a scan is pending.
		callbackId = null;
	}
}
