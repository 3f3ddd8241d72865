/*
 * Drives navigation for the app. Each resume goes through enter, which either starts the splash
 * for a result or opens the home page from an empty back stack. open, close and goBack change the
 * fragment back stack, and setActiveFragment keeps the feature binder pointed at the page on top.
 * The fragment tag, the back-stack name, the pageViewsCache key and the fragmentsBundle key are
 * all the page name, and the methods find each other's entries by it. Results from the splash and
 * from feature activities come back through onActivityResult.
 */
package com.quadaza.mowbly.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import com.quadaza.mowbly.R;
import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.BarcodeFeature;
import com.quadaza.mowbly.android.feature.CameraFeature;
import com.quadaza.mowbly.android.feature.ContactsFeature;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.android.page.Page;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Hosts the pages: each page is a PageFragment on the back stack, tagged with the page name, whose
 * PageView is kept in pageViewsCache under the same name.
 */
public class PageActivity extends AppCompatActivity {

	/**
	 * These are set in onCreate and read statically elsewhere. PageView copies userAgent when it
	 * is constructed, so page views must be made after this activity's onCreate to get it.
	 */
	public static String userAgent;
	public static String applicationName;
	public static String versionName;

	private static final String VERSION_PREFERENCES = "__mowbly_version";

	/**
	 * This is the page currently shown. Every change goes through setActiveFragment so that the
	 * feature binder follows it.
	 */
	protected PageFragment activeFragment;
	/**
	 * Holds page views by page name across fragment rebuilds. PageFragment reuses an entry here
	 * instead of loading the page again.
	 */
	protected HashMap<String, PageView> pageViewsCache;
	/**
	 * PageFragment.onStart stores its fragment reference here under the page name, and close and
	 * restart remove it.
	 */
	protected Bundle fragmentsBundle;
	protected FragmentManager fragmentManager;
	protected PageFragment leftHamburgerFragment;
	protected PageFragment rightHamburgerFragment;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mowbly.setPageActivity(this);
		pageViewsCache = new HashMap<>();
		fragmentsBundle = new Bundle();
		fragmentManager = getSupportFragmentManager();
		userAgent = WebSettings.getDefaultUserAgent(this);
		applicationName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		// Stays 0 when the package can't be found. That matches the default stored version, so no
		// version change fires.
		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		// For example, stored 3 and installed 4 call onVersionChange(3, 4). On a first launch the
		// stored value is 0.
		int previousVersion = getSharedPreferences(VERSION_PREFERENCES, MODE_PRIVATE).getInt("version", 0);
		if (previousVersion != versionCode) {
			onVersionChange(previousVersion, versionCode);
		}
	}

	/**
	 * Each return to the foreground opens the splash while it is needed, and otherwise enters the
	 * app.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Mowbly.setAppVisible(true);
		// With the default shouldOpenSplash, each resume goes straight to enterTheDragon and so
		// reopens the home page from an empty back stack.
		enter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mowbly.setAppVisible(false);
	}

	protected void enter() {
		if (shouldOpenSplash()) {
			// onActivityResult matches the same request code.
			startActivityForResult(getSplashIntent(), Intents.getRequestCode(this, R.string.action_ACTIVITY_SPLASH));
		} else {
			enterTheDragon();
		}
	}

	/**
	 * A splash that did not succeed closes the app, so that it does not open again and again.
	 * After an update the cached pages are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Intents.getRequestCode(this, R.string.action_ACTIVITY_SPLASH)) {
			if (resultCode != RESULT_OK) {
				finish();
			} else if (data != null && data.getBooleanExtra(SplashActivity.SHOULD_RESTART, false)) {
				// Only the cached views are dropped here. The back stack is rebuilt by the enter
				// that the following onResume makes.
				clearPageViewsCache();
			}
		} else if (requestCode == Intents.getRequestCode(this, R.string.action_ACTIVITY_BARCODE_SCAN)) {
			((BarcodeFeature) getBinder().get(BarcodeFeature.NAME)).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == CameraFeature.REQUEST_CODE) {
			((CameraFeature) getBinder().get(CameraFeature.NAME)).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == ContactsFeature.REQUEST_CODE) {
			((ContactsFeature) getBinder().get(ContactsFeature.NAME)).onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Subclasses return true while the splash's work is needed. enter asks this on every resume.
	 */
	protected boolean shouldOpenSplash() {
		return false;
	}

	protected Intent getSplashIntent() {
		return new Intent(this, DefaultSplashActivity.class);
	}

	protected void enterTheDragon() {
		openHomePage();
	}

	protected void onVersionChange(int previousVersion, int newVersion) {
		SharedPreferences.Editor editor = getSharedPreferences(VERSION_PREFERENCES, MODE_PRIVATE).edit();
		// This stored value is what makes the check in onCreate stop firing. An override that
		// skips this method is called again on every create.
		editor.putInt("version", newVersion).commit();
	}

	public void openHomePage() {
		popAllAndOpen(getString(R.string.page_home_name), getString(R.string.page_home_url), null,
				getString(R.string.page_home_configuration));
	}

	/**
	 * The page travels as the "page" argument, which PageFragment.onCreate reads back.
	 */
	protected PageFragment createPageFragment(Page page) {
		PageFragment fragment = Mowbly.createPageFragment();
		Bundle args = new Bundle();
		args.putParcelable("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Empties the back stack and opens the page. It answers false when fragments can't be changed
	 * now, after the activity saved its state.
	 */
	protected boolean popAllAndOpen(String name, String url, String data, String configuration) {
		// Popping the back stack after the state is saved throws IllegalStateException, so the
		// method answers false instead.
		if (fragmentManager.isStateSaved()) {
			return false;
		}
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Cleared so that open sets no parent and pauses no fragment that was just popped.
		activeFragment = null;
		open(name, url, data, configuration);
		return true;
	}

	public void open(String name, String url, String data, String configuration) {
		Page page = Mowbly.getService(Page.class);
		page.setName(name);
		page.setUrl(url);
		page.setData(data);
		page.setConfiguration(configuration);
		if (activeFragment != null) {
			// setPageResult uses this parent link to find where a result goes.
			page.setParentPage(activeFragment.getPage());
			activeFragment.onPagePause(false);
		}
		PageFragment fragment = createPageFragment(page);
		// The tag and the back-stack name are both the page name, which getFragmentByName and
		// close rely on.
		fragmentManager.beginTransaction().replace(android.R.id.content, fragment, name)
				.addToBackStack(name).commitAllowingStateLoss();
		// Runs the transaction at once, so the fragment is in place before it becomes the active
		// fragment and the binder's fragment.
		fragmentManager.executePendingTransactions();
		setActiveFragment(fragment);
	}

	/**
	 * Pops the current page; destroy also drops its view. The page below is told it was reopened,
	 * and gets the result the closed page set.
	 */
	public void close(boolean destroy) {
		if (activeFragment == null) {
			return;
		}
		String name = activeFragment.getPage().getName();
		activeFragment.onPagePause(true);
		if (destroy) {
			// The view is destroyed only when destroy is true. Otherwise the cache keeps it, and
			// reopening the same name reuses the loaded view.
			PageView view = pageViewsCache.remove(name);
			if (view != null) {
				view.destroy();
			}
		}
		fragmentsBundle.remove(name);
		// When only one entry is left, the whole activity finishes instead of leaving an empty
		// container.
		if (fragmentManager.getBackStackEntryCount() <= 1) {
			finish();
			return;
		}
		fragmentManager.popBackStackImmediate();
		setActiveFragment(getTopFragment());
		if (activeFragment != null) {
			// Passing true makes the page below read the result set by setPageResult, not its open
			// data.
			activeFragment.onPageReopen(true);
		}
	}

	public void goBack() {
		// Unlike close, the page below is not told it was reopened, and the cached view and saved
		// reference of the popped page stay.
		fragmentManager.popBackStackImmediate();
		setActiveFragment(getTopFragment());
	}

	public void setPageResult(String result) {
		// For example, if page "list" opened "detail", a call made while "detail" is active stores
		// the result on the "list" fragment.
		Page parent = activeFragment == null ? null : activeFragment.getPage().getParentPage();
		PageFragment fragment = parent == null ? null : getFragmentByName(parent.getName());
		if (fragment != null) {
			fragment.getPage().setResult(result);
		}
	}

	public void openChildBrowser(String name, String url, JsonObject configuration, String callbackId) {
		// This needs an active fragment, since the child's parent is that page's name.
		InAppPage page = new InAppPage(name, url).setParent(activeFragment.getPage().getName())
				.setCallbackId(callbackId).setConfiguration(configuration);
		// Such a page goes to an outside viewer through ACTION_VIEW, and no fragment is added.
		if (page.isOpenInBrowser()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return;
		}
		InAppBrowserFragment fragment = new InAppBrowserFragment();
		Bundle args = new Bundle();
		args.putParcelable("page", page);
		fragment.setArguments(args);
		// The browser fragment is not made active, so activeFragment and the binder keep the page
		// beneath it.
		fragmentManager.beginTransaction().replace(android.R.id.content, fragment, name)
				.addToBackStack(name).commitAllowingStateLoss();
	}

	public void clearPageViewsCache() {
		for (PageView view : pageViewsCache.values()) {
			// Each view is destroyed before the map is emptied, so none stays alive after it
			// leaves the cache.
			view.destroy();
		}
		pageViewsCache.clear();
	}

	/**
	 * Starts navigation again from an empty back stack, after a wipe or an account switch.
	 */
	public void restart() {
		if (!fragmentManager.isStateSaved()) {
			// When the state is already saved, the stack is left in place, yet activeFragment and
			// the saved references are still cleared.
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		activeFragment = null;
		fragmentsBundle.clear();
		enter();
	}

	public void loadJavascriptOnCurrentPage(String js) {
		if (activeFragment != null && activeFragment.getPageView() != null) {
			activeFragment.getPageView().loadJavascript(js);
		}
	}

	@Override
	public void onBackPressed() {
		if (activeFragment != null) {
			// The page decides what back does. By default PageFragment answers with close(false).
			activeFragment.onDeviceBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			// The detector's answer is ignored, so gestures are watched but never consume a touch.
			mGestureDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	public FeatureBinder getBinder() {
		return Mowbly.getFeatureBinder();
	}

	public PageFragment getActiveFragment() {
		return activeFragment;
	}

	public PageFragment getLeftHamburgerFragment() {
		return leftHamburgerFragment;
	}

	public PageFragment getRightHamburgerFragment() {
		return rightHamburgerFragment;
	}

	public HashMap<String, PageView> getPageViewsCache() {
		return pageViewsCache;
	}

	public PageFragment getFragmentByName(String name) {
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		// Answers null when no fragment has this tag or it is not a PageFragment.
		return fragment instanceof PageFragment ? (PageFragment) fragment : null;
	}

	public void setmGestureDetector(GestureDetector detector) {
		mGestureDetector = detector;
	}

	private PageFragment getTopFragment() {
		// This is the fragment now in the content container after any pop. It is null when there
		// is none or it is not a PageFragment.
		Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
		return fragment instanceof PageFragment ? (PageFragment) fragment : null;
	}

	private void setActiveFragment(PageFragment fragment) {
		activeFragment = fragment;
		// The feature binder always gets the same fragment as activeFragment, including null.
		getBinder().setFragment(fragment);
	}
}
