package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.CameraPolicy;
import com.quadaza.mowbly.policy.CameraPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonObject;

/**
 * EnterpriseCameraFeature overrides the CameraFeature to enforce CameraPolicy.
 *
 */
public class EnterpriseCameraFeature extends CameraFeature {

	/**
	 * The initializing the feature, before calling the super method the policy
	 * is checked for enforcement.
	 *
	 * @param source In this case we only check for CAMERA or GALLERY.
	 * @param options
	 * @param callbackId Pointer to the callback method in the caller Page's activity
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
		    	@Argument(name="source", type=int.class),
		    	@Argument(name="options", type=JsonObject.class)
			},
			async=true,
			callback=true
	)
	public Response getPicture(int source, JsonObject options, String callbackId) {
		// Options are normalised before the check, so the policy sees the same "filePath" entry
		// that the super call later uses.
		options = getOptions(options);
		try {
			checkPolicy(source, options);
		} catch (PolicyViolationException e) {
			// The violation has already been reported in checkPolicy. Returning null stops the
			// picture request before anything is launched.
			return null;
		}
		/**
		 * setting this flag to true.
		 * as we are launching another activity, onActivityStop of the
		 * enterprisePageActivity is getting called which stops the page instance.
		 * so to avoid that, setting this flag to true.
		 */
		if (source == 0 ||
			source == 1) {
			EnterprisePageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = true;
		}
		return super.getPicture(source, options, callbackId);
	}

	/**
	 * This will not get policy enforced at all.
	 *
	 * @param options
	 * @return The path for the picturePath or thumbnailPath
	 */
	@Override
	protected String getPathForFileOptions(JsonObject options) {
		// The path is resolved for the active account and the current page, so the same options
		// can map to different locations.
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		EnterprisePage page = (EnterprisePage) ((EnterpriseFeatureBinder) binder).getPage();
		return ((EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil()).getPathForFileOptions(options, account, page);
	}

	/**
	 * enforce policy using {@link CameraPolicy}.
	 *
	 * @param source PhotoSource
	 */
	private void checkPolicy(int source, JsonObject options) throws PolicyViolationException {

		// With no pack, or a pack without a policy, the check passes and every source is allowed.
		final Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		if(pack != null) {
			if (pack.getPolicy() != null) {

				Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();

				boolean isFileSource = false, isFileStorageSD = false;
				// Only a "filePath" given as a JSON object marks a file destination, and that
				// object must then contain "storageType".
				if (options != null && options.get("filePath") != null && options.get("filePath").isJsonObject()) {
					isFileSource = true;
					JsonObject fileOptions = options.get("filePath").getAsJsonObject();
					// storage type 1 is the SD card
					if (fileOptions.get("storageType").getAsInt() == 1)
						isFileStorageSD = true;
				}

				// source 0 is the gallery, source 1 is the camera
				final boolean isChoosePicture = (source == 0);
				final boolean isTakePicture = (source == 1);
				// A picture goes either to the gallery or to a file, never both in the same
				// request.
				final boolean isSaveToGallery = !isFileSource;
				final boolean isSaveToSDCard = isFileStorageSD;

				final CameraPolicy policy = pack.getPolicy().getCameraPolicy();
				try {
					policy.enforce(new CameraPolicyRequest() {
						@Override
						public boolean isChoosePictureRequest() {
							return isChoosePicture;
						}
						@Override
						public boolean isSaveToGallery() {
							return isSaveToGallery;
						}
						@Override
						public boolean isSaveToSDCard() {
							return isSaveToSDCard;
						}
						@Override
						public boolean isTakePictureRequest() {
							return isTakePicture;
						}
					});
				} catch (PolicyViolationException e) {
					// The violation handler is told before rethrowing, so callers only need to
					// abort.
					EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, pack, policy, e);
					throw e;
				}
			}
		}
	}
}
