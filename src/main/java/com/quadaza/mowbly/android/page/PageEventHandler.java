package com.quadaza.mowbly.android.page;

/**
 * Events delivered to a page by its host.
 */
public interface PageEventHandler {

    public void onDeviceBackPressed();

    public void onPageLoad();

    public void onReceivedError(int errorCode, String description, String failingUrl);

    public void onCallbackReceive(final String cbid, String jsonData, boolean failure);

    public void onPageReopen(boolean isReopenFromBackground);

    public void onPagePause(boolean isFinishing);
}
