/*
 * Runs page preloading in the background through an enterprise task. Files for saving a page as
 * PDF are placed by the enterprise file service utility, using the active account and the page's
 * pack.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.tasks.EnterprisePagesPreloadTask;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

public class EnterprisePageFeature extends PageFeature {

	@Override
	@Method(args={@Argument(name = "pages", type = JsonArray.class)}, async = false)
	public Response preloadPages(JsonArray aPages) {
		EnterprisePageActivity activity = (EnterprisePageActivity) ((FeatureBinder)binder).getActivity();
		// The task is started and an empty Response is returned right away, so preloading may
		// still be running when the caller receives it.
		new EnterprisePagesPreloadTask(activity).execute(aPages);
		return new Response();
	}

	/** saveAsPdf's file: the pack and account levels lie under the active account and the page's pack. */
	@Override
	protected File getFileForOptions(JsonObject options) {
		EnterprisePage page = (EnterprisePage) ((FeatureBinder) binder).getPage();
		return ((EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil()).getFileForOptions(options,
				EnterpriseMowbly.getUserAccountManager().getActiveAccount(), page);
	}
}
