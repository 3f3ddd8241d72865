/*
 * Stores battery and storage figures in protected fields that a subclass assigns, and exposes them
 * through getters. Device identity and toJsonString() are left to the subclass.
 */
package com.quadaza.mowbly.analytics;

/**
 * Holds the battery and storage figures a subclass computes. Storage sizes are in bytes.
 */
public abstract class BaseClientAnalytics implements ClientAnalytics {

	/**
	 * A float, so fractional percentages such as 87.5 are kept.
	 */
	protected float mBatteryPercentage;
	protected long mTotalInternalStorage;
	protected long mAvailableInternalStorage;
	/**
	 * The external figures are separate from the internal ones, and all of them stay 0 until a
	 * subclass assigns them.
	 */
	protected long mTotalExternalStorage;
	protected long mAvailableExternalStorage;

	public float getBatteryPercentage() {
		return mBatteryPercentage;
	}

	public long getTotalInternalStorage() {
		return mTotalInternalStorage;
	}

	public long getAvailableInternalStorage() {
		return mAvailableInternalStorage;
	}

	public long getTotalExternalStorage() {
		return mTotalExternalStorage;
	}

	public long getAvailableExternalStorage() {
		return mAvailableExternalStorage;
	}

	/**
	 * Device identity strings that the subclass reads from its platform.
	 */
	public abstract String getDeviceName();

	public abstract String getDeviceManufacturer();

	public abstract String getDeviceOs();

	public abstract String getDeviceId();
}
