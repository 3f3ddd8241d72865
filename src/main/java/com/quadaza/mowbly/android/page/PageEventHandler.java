/*
 * Declares the callbacks a page implementation handles for back press, load, load errors,
 * delivered callback results, reopening and pausing.
 */
package com.quadaza.mowbly.android.page;

public interface PageEventHandler {

    public void onDeviceBackPressed();

    public void onPageLoad();

    public void onReceivedError(int errorCode, String description, String failingUrl);

    public void onCallbackReceive(final String callbackId, String result, boolean keep);

    public void onPageReopen(boolean poppedFromStack);

    public void onPagePause(boolean isFinishing);
}
