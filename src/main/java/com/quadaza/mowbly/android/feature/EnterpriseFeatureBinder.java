/*
 * Builds the binder for Enterprise pages by registering a fixed list of features in its
 * constructor, and adds getPack to reach the pack of the page currently bound through setFragment.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.pack.Pack;

import java.util.Arrays;

/**
 * The page binder of Enterprise Mowbly, with every feature, the Enterprise variant where there is one.
 */
public class EnterpriseFeatureBinder extends FeatureBinder
{
	public EnterpriseFeatureBinder()
	{
		// bind keys features by name, so if two share a name the later one in this list wins; each
		// feature also receives this binder.
		bind(Arrays.<Feature>asList(
				new EnterprisePageFeature(),
				new EnterprisePreferencesFeature(),
				new EnterpriseFrameworkFeature(),
				new PolicyManagerFeature(),
				new UIFeature(),
				new AccountManagerFeature(),
				new PackManagerFeature(),
				new BackgroundJSFeature(),
				new EnterprisePushNotificationFeature(),
				new BarcodeFeature(),
				new BluetoothPrinterFeature(),
				new EnterpriseFileFeature(),
				new EnterpriseDatabaseFeature(),
				new EnterpriseHttpFeature(),
				new EnterpriseCameraFeature(),
				new EnterpriseContactsFeature(),
				new EnterpriseGeoLocationFeature(),
				new EnterpriseMessageFeature()));
	}

	/** The pack of the bound page; null with no page, or for a system page. */
	public Pack getPack()
	{
		// The fragment is read once, so a concurrent setFragment cannot change it between the null
		// check and the cast.
		PageFragment fragment = getPageFragment();
		return fragment == null ? null : ((EnterprisePageFragment) fragment).getPack();
	}
}
