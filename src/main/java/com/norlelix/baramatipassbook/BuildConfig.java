package com.norlelix.baramatipassbook;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
