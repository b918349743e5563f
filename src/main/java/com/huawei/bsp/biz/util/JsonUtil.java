/*
 * Keeps one Jackson ObjectMapper, built when the class loads, which every caller shares instead of
 * creating its own.
 */
package com.huawei.bsp.biz.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具类
 */
public final class JsonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtil() {}

	/** 共享的ObjectMapper */
	public static ObjectMapper getMapper() {
		return MAPPER;
	}
}
