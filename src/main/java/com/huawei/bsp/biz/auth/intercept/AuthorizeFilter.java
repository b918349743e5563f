/*
 * Guards servlet requests with local authorization when the switch loaded by FilterSupport is on.
 * Each request path is mapped to a configured pattern: an unknown path gets 404, and a pattern
 * that needs no check passes straight through. An export pattern is checked against the page
 * session, and the user headers returned by that check are shown to downstream code through a
 * request wrapper. Any other pattern is checked against an internal token. A failed check gets a
 * 400 JSON body, a 401 or a login redirect, and a ServiceException from either check gets a 500.
 */
package com.huawei.bsp.biz.auth.intercept;

import com.huawei.bsp.biz.auth.module.PathPattern;
import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * 授权拦截器
 */
public class AuthorizeFilter implements Filter {
	private static final OssLog LOGGER = OssLogFactory.getLogger(AuthorizeFilter.class);
	private static final String XHR_HEADER = "X-Requested-With";
	private static final String XHR = "XMLHttpRequest";
	/**
	 * Body written for non-export paths whose token check fails.
	 */
	private static final String TOKEN_INVALID = "{\"exceptionId\":\"ssm.token.invalid\"}";
	/**
	 * Compared against names lower-cased by isUserHeader, so it must stay lower case.
	 */
	private static final String USER_HEADER_PREFIX = "x-user-";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Only logs, once, when local filtering is off; the filtering decision is made per request
		// in doFilter.
		FilterSupport.registerLocalFilter();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// With local filtering off, every request passes unchecked, including paths that no
		// pattern covers.
		if (!FilterSupport.isEnableLocal()) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest req = (HttpServletRequest) request;
		// The path as the container resolved it to pick the resource: escapes decoded, and "."
		// and ".." segments and path parameters removed.
		String path = req.getContextPath() + req.getServletPath() + Objects.toString(req.getPathInfo(), "");
		PathPattern pattern = FilterSupport.getMatchPattern(path);
		// Any reachable path must be covered by a pattern, because the 404 is sent before any
		// authentication is tried.
		if (pattern == null) {
			LOGGER.error("path {} not found", removeSpecialCharacter(path));
			HttpServletResponse rsp = (HttpServletResponse) response;
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND, "pattern not found");
			return;
		}

		if (!pattern.isNeedCheck()) {
			chain.doFilter(request, response);
			return;
		}

		handleAuthCheck(pattern, request, response, chain);
	}

	private void handleAuthCheck(PathPattern pattern, ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletResponse rsp = (HttpServletResponse) response;
		try {
			// Case-insensitive, so a lookup for "X-User-Id" finds a key the verify service
			// returned as "x-user-id".
			Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// Short-circuit order means non-export paths never call session verification;
			// checkSession fills headerMap only when it returns true.
			if (pattern.isExport() && FilterSupport.checkSession(request, headerMap)) {
				HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(
					(HttpServletRequest) request) {
					@Override
					public String getHeader(String name) {
						// Names with this prefix, in any case, are answered only from the verified
						// headers. A header of that name sent by the client is not seen, and a
						// name missing from the map yields null.
						if (isUserHeader(name)) {
							return headerMap.get(name);
						}
						return super.getHeader(name);
					}

					@Override
					public Enumeration<String> getHeaders(String name) {
						if (isUserHeader(name)) {
							String value = headerMap.get(name);
							return Collections.enumeration(
								value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
						}
						return super.getHeaders(name);
					}

					@Override
					public Enumeration<String> getHeaderNames() {
						List<String> names = Collections.list(super.getHeaderNames());
						names.removeIf(AuthorizeFilter::isUserHeader);
						// Only verified names carrying the prefix are added, so other headers
						// copied from the verify response stay hidden from getHeaderNames.
						headerMap.keySet().stream().filter(AuthorizeFilter::isUserHeader).forEach(names::add);
						return Collections.enumeration(names);
					}
				};
				chain.doFilter(requestWrapper, response);
				return;
			}

			// An export path whose session check failed is not tried with a token; it falls
			// through to the unauthorized handling.
			if (!pattern.isExport() && FilterSupport.checkToken(request)) {
				chain.doFilter(request, response);
				return;
			}

			HttpServletRequest req = (HttpServletRequest) request;
			LOGGER.error("visit {} before auth, terminal: {}",
				removeSpecialCharacter(req.getRequestURI()), HttpUtil.getRemoteAddr(req));
			handleUnAuthorized(pattern.isExport(), req, rsp);
		} catch (ServiceException e) {
			LOGGER.error("check auth fail");
			rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "check auth fail");
		}
	}

	private void handleUnAuthorized(boolean isExport, HttpServletRequest req, HttpServletResponse rsp)
			throws IOException {
		// 内部接口返回错误信息
		if (!isExport) {
			// setStatus plus a direct write, rather than sendError, so the client receives the
			// JSON body itself.
			rsp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			rsp.getWriter().write(TOKEN_INVALID);
			return;
		}

		// 页面未登录
		if (XHR.equalsIgnoreCase(req.getHeader(XHR_HEADER))) {
			rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "please login first!");
			return;
		}

		rsp.sendRedirect(FilterSupport.getLoginUrl(req));
	}

	/**
	 * Locale.ROOT keeps lower-casing independent of the default locale, so the prefix test gives
	 * the same answer on every host.
	 */
	private static boolean isUserHeader(String name) {
		return name.toLowerCase(Locale.ROOT).startsWith(USER_HEADER_PREFIX);
	}

	/**
	 * Tabs, CR and LF become spaces so a logged path cannot split a log record; null and empty
	 * both give "".
	 */
	private String removeSpecialCharacter(String src) {
		if (src == null || src.isEmpty()) {
			return "";
		}
		return src.replaceAll("\t|\r|\n", " ");
	}

	@Override
	public void destroy() {}
}
