package com.huawei.bsp.biz.util;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.io.File;

/**
 * 应用文件工具类
 */
public final class FileResourceUtil {
	private FileResourceUtil() {}

	/**
	 * Apps stand side by side under the parent of this app's root, each with its own pub folder.
	 * @return the file's path in that app's pub folder, or "" when it does not exist
	 */
	public static String getAppPubFilePath(String app, String fileName) {
		File apps = new File(DefaultEnvUtil.getAppRoot()).getAbsoluteFile().getParentFile();
		File file = new File(apps, app + "/pub/" + fileName);
		return file.exists() ? file.getPath() : "";
	}
}
