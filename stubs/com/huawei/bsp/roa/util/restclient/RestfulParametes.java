package com.huawei.bsp.roa.util.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's REST client: the query parameters and headers of one call. A null
 * value is left out.
 */
public class RestfulParametes {
	final Map<String, String> params = new LinkedHashMap<>();
	final Map<String, String> headers = new LinkedHashMap<>();

	public void put(String name, String value) {
		if (value != null) {
			params.put(name, value);
		}
	}

	public void putHttpContextHeader(String name, String value) {
		if (value != null) {
			headers.put(name, value);
		}
	}
}
