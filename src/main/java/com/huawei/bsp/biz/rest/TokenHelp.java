/*
 * Puts this service's token into the x-service-token header of an outgoing REST call; the token is
 * read from the system property service.token on each call.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.roa.util.restclient.RestfulParametes;

/**
 * 本服务token
 */
public final class TokenHelp {
	private static final String TOKEN_HEADER = "x-service-token";
	/** 本服务token的系统属性 */
	private static final String TOKEN_PROPERTY = "service.token";

	private TokenHelp() {}

	/** 带上本服务的token，让认证服务知道调用方 */
	public static void setTokenInfo(RestfulParametes params) {
		params.putHttpContextHeader(TOKEN_HEADER, System.getProperty(TOKEN_PROPERTY));
	}
}
