/*
 * Extends the enterprise injection module so that it binds the custom file and preference services
 * and builds a custom pack manager and system service. Both providers build their object with new
 * and then wire it through setters. Each gets the file and preference services from the static
 * EnterpriseMowbly accessors, cast to their enterprise types, plus the injected ApiService. All
 * other bindings and providers come from the enterprise module unchanged.
 */
package com.quadaza.mowbly.android;

import android.content.Context;

import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CustomEnterpriseFileService;
import com.quadaza.mowbly.android.service.CustomEnterprisePackManager;
import com.quadaza.mowbly.android.service.CustomEnterprisePreferenceService;
import com.quadaza.mowbly.android.service.CustomEnterpriseSystemService;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePackManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.pack.PackManager;
import com.google.inject.name.Named;

public class CustomEnterpriseMowblyModule extends EnterpriseMowblyModule {

    protected CustomEnterpriseMowblyModule(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected void bindOthers() {
        // This replaces the parent's bindOthers, so the enterprise file and preference bindings
        // are never made when this module is used.
        bind(FileService.class).to(CustomEnterpriseFileService.class);
        bind(PreferenceService.class).to(CustomEnterprisePreferenceService.class);
    }

    @Override
    public PackManager providePackManager(@Named("Application") Context context, ApiService as) {
        // Built with new rather than by Guice, so the three setters below are its only wiring.
        // Each cast throws ClassCastException if the service returned by the application is not of
        // the enterprise type.
        EnterprisePackManager packManager = new CustomEnterprisePackManager(context);
        packManager.setFileService((EnterpriseFileService) EnterpriseMowbly.getFileService());
        packManager.setPreferenceService((EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService());
        packManager.setApiService(as);
        return packManager;
    }

    @Override
    public SystemService provideSystemService(@Named("Application") Context context, ApiService as) {
        // Same wiring as the pack manager above, applied to the custom system service.
        SystemService systemService = new CustomEnterpriseSystemService(context);
        systemService.setFileService((EnterpriseFileService) EnterpriseMowbly.getFileService());
        systemService.setPreferenceService((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
        systemService.setApiService(as);
        return systemService;
    }
}
