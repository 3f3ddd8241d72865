package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.tasks.EnterprisePagesPreloadTask;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;

public class EnterprisePageFeature extends PageFeature {

	@Override
	@Method(args={@Argument(name = "pages", type = JsonArray.class)}, async = false)
	public Response preloadPages(JsonArray aPages) {
		EnterprisePageActivity activity = (EnterprisePageActivity) ((FeatureBinder)binder).getActivity();
		new EnterprisePagesPreloadTask(activity).execute(aPages);
		return new Response();
	}
}
