/*
 * Reads the caller token header and the page session cookie from incoming requests, and forwards a
 * session id to an outgoing REST call as a Cookie header.
 */
package com.huawei.bsp.biz.util;

import com.huawei.bsp.roa.util.restclient.RestfulParametes;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * HTTP请求工具类
 */
public final class HttpUtil {
	/** 内部调用方token头 */
	private static final String TOKEN_HEADER = "x-service-token";
	/** 页面session的cookie名 */
	private static final String SESSION_COOKIE = "bsp_session";

	private HttpUtil() {}

	public static String getRemoteAddr(HttpServletRequest req) {
		return req.getRemoteAddr();
	}

	public static String getToken(HttpServletRequest req) {
		return req.getHeader(TOKEN_HEADER);
	}

	/** @return the page session id from its cookie, or null */
	public static String getSessionId(HttpServletRequest req) {
		// getCookies gives null when the request carries no cookies, hence the guard; if several
		// cookies are named bsp_session, the first one wins.
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (SESSION_COOKIE.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/** 校验请求带上session cookie */
	public static void setSessionCookie(RestfulParametes params, String sessionId) {
		// A null id adds no header, so the call goes out without a session.
		if (sessionId != null) {
			params.putHttpContextHeader("Cookie", SESSION_COOKIE + "=" + sessionId);
		}
	}
}
