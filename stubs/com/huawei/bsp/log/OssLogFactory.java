package com.huawei.bsp.log;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's logging library: an OssLog over slf4j's logger for the class.
 */
public final class OssLogFactory {
	private OssLogFactory() {}

	public static OssLog getLogger(Class<?> clazz) {
		return new OssLog(LoggerFactory.getLogger(clazz));
	}
}
