package com.huawei.bsp.deploy.util;

/**
 * Stand-in for the platform's deploy library: the app root is the system property app.root.
 */
public final class DefaultEnvUtil {
	private DefaultEnvUtil() {}

	public static String getAppRoot() {
		return System.getProperty("app.root", ".");
	}
}
