package com.dorbera.android.ping;

/**
 * Parameterless getters for build, version and SDK values, plus four booleans.
 */
public interface GlobalsInterface {
	boolean e();

	boolean p();

	boolean d();

	boolean s();

	String build();
	/**
	 * version name
	 */
	String versionName();
	/**
	 * version code
	 */
	int versionCode();
	/**
	 * SDK version
	 */
	int sdk();
}
