/*
 * Holds one Restful client, created when the class loads, and hands that same instance to every
 * caller.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.roa.util.restclient.Restful;

/**
 * 共享的REST客户端
 */
public final class RestfulProxy {
	private static final Restful RESTFUL = new Restful();

	private RestfulProxy() {}

	public static Restful getRestful() {
		return RESTFUL;
	}
}
