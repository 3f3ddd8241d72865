/*
 * Saves page preference strings through the enterprise preference service, scoped to the active
 * user account and the binder's page fragment, then tells page scripts of the change. The two- and
 * three-argument commit overloads write app, account-global and account-page preferences in that
 * order, then push all three values to the side hamburger pages as one JavaScript call run on the
 * UI thread. The one-argument commit writes only account-global preferences and uses the inherited
 * notifyPreferencesUpdated. Each value is turned into a JSON literal before it goes into the
 * script.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Mowbly Preferences PageFeature for Enterprise
 */

public class EnterprisePreferencesFeature extends PreferencesFeature {

    @Method(args = {
            @Argument(name = "preferences", type = String.class),
            @Argument(name = "packPreferences", type = String.class)
    }, async = false)
    public Response commit(String preferences, String packPreferences) {

        // This form receives no app preferences, so an empty JSON object is stored and sent in
        // their place.
        String appPreferences = "{}";

        EnterprisePreferenceService preferencesService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        // The binder must be an EnterpriseFeatureBinder whose page fragment is an
        // EnterprisePageFragment; that fragment and the active account are passed to every service
        // call below.
        EnterprisePageFragment pageFragment = (EnterprisePageFragment) ((EnterpriseFeatureBinder) binder).getPageFragment();

        // All three sets are written before the notification is queued.
        preferencesService.setAppPreferences(true, pageFragment, appPreferences);
        preferencesService.setAccountGlobalPreferences(activeAccount, pageFragment, preferences, false);
        preferencesService.setAccountPagePreferences(activeAccount, pageFragment, packPreferences);

        notifyPagePreferencesUpdated(preferences, packPreferences, appPreferences);
        return new Response();
    }

    @Method(args = {
            @Argument(name = "preferences", type = String.class),
            @Argument(name = "packPreferences", type = String.class),
            @Argument(name = "appPreferences", type = String.class)
    }, async = false)
    public Response commit(String preferences, String packPreferences, String appPreferences) {
        EnterprisePreferenceService preferencesService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePageFragment pageFragment = (EnterprisePageFragment) ((EnterpriseFeatureBinder) binder).getPageFragment();

        preferencesService.setAppPreferences(true, pageFragment, appPreferences);
        preferencesService.setAccountGlobalPreferences(activeAccount, pageFragment, preferences, false);
        preferencesService.setAccountPagePreferences(activeAccount, pageFragment, packPreferences);

        notifyPagePreferencesUpdated(preferences, packPreferences, appPreferences);
        return new Response();
    }

    @Override
    @Method(args = {
            @Argument(name = "preferences", type = String.class)
    }, async = false)
    public Response commit(String preferences) {
        EnterprisePreferenceService preferencesService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePageFragment pageFragment = (EnterprisePageFragment) ((EnterpriseFeatureBinder) binder).getPageFragment();
        // Only the account-global set is written here; pack and app preferences are left as
        // stored.
        preferencesService.setAccountGlobalPreferences(activeAccount, pageFragment, preferences, false);

        notifyPreferencesUpdated(preferences);
        return new Response();
    }

    /**
     * Builds one script from all three strings on the calling thread, then on the UI thread runs
     * it in the left and right hamburger pages. The binder's activity must be an
     * EnterprisePageActivity, and a side with no fragment or no page view is skipped.
     */
    protected void notifyPagePreferencesUpdated(final String preferences, final String packPreferences, final String appPreferences) {
        final Activity activity = ((FeatureBinder)binder).getActivity();
        // Example: preferences {"a":1}, packPreferences null and appPreferences {} give
        // __mowbly__._onPackPreferencesUpdate({"a":1},null,{}).
        final String script = "__mowbly__._onPackPreferencesUpdate(" + toJsonLiteral(preferences) + ","
                + toJsonLiteral(packPreferences) + "," + toJsonLiteral(appPreferences) + ")";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageFragment leftHamburgerFragment = ((EnterprisePageActivity)activity).getLeftHamburgerFragment();
                if (leftHamburgerFragment != null) {
                    PageView pageView = leftHamburgerFragment.getPageView();
                    if (pageView != null) {
                        pageView.loadJavascript(script);
                    }
                }

                PageFragment rightHamburgerFragment = ((EnterprisePageActivity)activity).getRightHamburgerFragment();
                if (rightHamburgerFragment != null) {
                    PageView pageView = rightHamburgerFragment.getPageView();
                    if (pageView != null) {
                        pageView.loadJavascript(script);
                    }
                }
            }
        });
    }

    /**
     * Returns text that can be placed in script as a JSON value: null input, or text Gson cannot
     * parse, becomes the literal null, and anything else is parsed and written back out by Gson,
     * so {"a": 1} becomes {"a":1}.
     */
    private static String toJsonLiteral(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return new JsonParser().parse(value).toString();
        } catch (JsonParseException e) {
            return "null";
        }
    }
}
