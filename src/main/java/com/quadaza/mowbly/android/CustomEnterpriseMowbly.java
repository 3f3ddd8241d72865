/*
 * Runs the enterprise application with the custom injection module and the custom page activity in
 * place of the enterprise ones.
 */
package com.quadaza.mowbly.android;

import com.quadaza.mowbly.android.ui.CustomEnterprisePageActivity;
import com.google.inject.Guice;

public class CustomEnterpriseMowbly extends EnterpriseMowbly {
    @Override
    protected void createInjector() {
        injector = null;
        injector = Guice.createInjector(new CustomEnterpriseMowblyModule(applicationContext));
    }

    @Override
    public Class getPageActivityClass() {
        return CustomEnterprisePageActivity.class;
    }
}
