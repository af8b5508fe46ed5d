package com.branolio.gain;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
