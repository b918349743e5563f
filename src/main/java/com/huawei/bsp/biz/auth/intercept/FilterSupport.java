/*
 * Holds the local-authorization configuration, which is loaded once in the static initializer: a
 * switch, a login URL and a path-pattern list. The list holds three built-in verify paths plus the
 * patterns read from app_define.json, sorted so that more specific paths come first.
 * AuthorizeFilter calls getMatchPattern to pick the first pattern that covers a path at a segment
 * boundary, then calls checkSession or checkToken. Each check sends a GET to a verification REST
 * path and succeeds only on a "true" body. The static block must assign the comparator, list and
 * default login URL before calling init, which reads or overwrites them.
 */
package com.huawei.bsp.biz.auth.intercept;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.huawei.bsp.biz.auth.module.PathPattern;
import com.huawei.bsp.biz.rest.RestAdapter;
import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.rest.TokenHelp;
import com.huawei.bsp.biz.util.FileResourceUtil;
import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地授权过滤辅助类
 */
public final class FilterSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilterSupport.class);
	/** 业务域 */
	private static final String BUS_APP = "Bus";

	/** 登录配置文件 */
	private static final String LOGIN_DEFINE = "login_define.json";
	/**
	 * Top-level key in login_define.json that holds the login URL.
	 */
	private static final String URL_KEY = "url";
	private static final String UTF_ENC = "UTF-8";
	/** 启动本地过滤开关配置key */
	private static final String FILTER_CFG = "enable_local";
	/** app_define文件 */
	private static final String APP_DEFINE = DefaultEnvUtil.getAppRoot() + "/pub/app_define.json";
	/** app_define中的路径模式配置项 */
	private static final String PROCESS_PATTERNS = "patterns";
	private static final Comparator<PathPattern> PATH_COMPARATOR;
	private static final List<PathPattern> PATTERNS;

	/** 内部token校验路径 */
	private static final String TOKEN_VERIFY = "/rest/plat/ssm/v1/authorization/verify";
	/** roa安全头 */
	private static final String ROARAND = "roarand";
	/** 页面session校验路径 */
	private static final String SESSION_VERIFY = "/rest/plat/ssm/v1/sessions/verify";

	private static String loginUrl;
	private static boolean enableLocal;
	/**
	 * Only gates the one-time log in registerLocalFilter.
	 */
	private static final AtomicBoolean HAS_REGISTERED;

	static {
		// getMatchPattern returns the first match, so order decides which pattern wins. "/a/b"
		// splits into three parts and "/a" into two, so "/a/b" comes first; "/a/c" comes before
		// "/a/b" at equal counts. A trailing slash adds no part, and "/" splits into zero parts,
		// so it sorts last as a catch-all.
		PATH_COMPARATOR = (o1, o2) -> {
			// 路径段数越多优先级越高，段数相同时按字典序倒序
			int len1 = o1.getPath().split("/+").length;
			int len2 = o2.getPath().split("/+").length;
			return len1 == len2 ? o2.getPath().compareTo(o1.getPath()) : Math.subtractExact(len2, len1);
		};
		PATTERNS = Lists.newArrayList();
		// Default kept when login_define.json is absent, unreadable or has no url field.
		loginUrl = "/plat/smapp/v1/login.action";
		init();
		HAS_REGISTERED = new AtomicBoolean(false);
	}

	private FilterSupport() {}

	public static String getLoginUrl(HttpServletRequest req) {
		// For URI "/bus/home" and query "a=1&b=2" the result is loginUrl +
		// "?service=%2Fbus%2Fhome%3Fa%3D1%26b%3D2"; the encoding keeps the original query out of
		// the login URL's own parameters.
		String reqUrl = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
		try {
			String target = URLEncoder.encode(reqUrl, UTF_ENC);
			return loginUrl + "?service=" + target;
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("url encode fail");
			return loginUrl;
		}
	}

	private static void init() {
		// Local filtering is on when FileResourceUtil returns a non-blank path for this name; the
		// result is fixed for the life of the class.
		enableLocal = !StringUtils.isBlank(FileResourceUtil.getAppPubFilePath(BUS_APP, FILTER_CFG));
		if (enableLocal) {
			initLoginUrl();
			// 预置路径
			PATTERNS.add(new PathPattern("/rest/plat/ssm/v1/authorization", false, false));
			PATTERNS.add(new PathPattern(SESSION_VERIFY, false, false));
			PATTERNS.add(new PathPattern("/rest/plat/priv/v1/operations/auth", false, false));

			Reader appDefineFile = null;
			FileInputStream fileInputStream = null;
			try {
				// 根据app_define配置的path初始化模式列表
				fileInputStream = new FileInputStream(APP_DEFINE);
				appDefineFile = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
				JsonNode appdefine = JsonUtil.getMapper().readTree(appDefineFile);
				// findValue searches the whole tree and takes the first field with this name at
				// any depth.
				JsonNode processPatterns = appdefine.findValue(PROCESS_PATTERNS);
				if (processPatterns == null) {
					// The streams are still closed in finally, but the sort below is skipped, so
					// only the built-in patterns remain, in insertion order.
					return;
				}

				// The whole node is read in one call, so the app_define patterns are added either
				// all or not at all; a non-array value fails with a Jackson exception, which is an
				// IOException.
				String[] patterns = JsonUtil.getMapper().readValue(processPatterns.toString(), String[].class);
				if (patterns != null) {
					for (String pattern : patterns) {
						PATTERNS.add(new PathPattern(pattern));
					}
				}
			} catch (IOException e) {
				// Only the built-in patterns then remain while filtering stays on, so application
				// paths get 404 from AuthorizeFilter.
				LOGGER.error("parse app define fail");
			} finally {
				// Closing the reader also closes the stream it wraps; the second close covers the
				// case where the reader was never created.
				if (appDefineFile != null) {
					try {
						appDefineFile.close();
					} catch (IOException e) {
						LOGGER.error("close IO error");
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						LOGGER.error("close IO error");
					}
				}
			}

			// 按路径段数由多到少排序
			PATTERNS.sort(PATH_COMPARATOR);
		}
	}

	/** 初始化登录路径 */
	private static void initLoginUrl() {
		String logindefine = FileResourceUtil.getAppPubFilePath(BUS_APP, LOGIN_DEFINE);
		if (!StringUtils.isBlank(logindefine)) {
			try (FileInputStream fileInStream = new FileInputStream(logindefine);
				Reader reader = new InputStreamReader(fileInStream, StandardCharsets.UTF_8)) {
				JsonNode root = JsonUtil.getMapper().readTree(reader);
				// Only a top-level field is read; when it is absent the default URL is kept.
				JsonNode urlNode = root.get(URL_KEY);
				if (urlNode != null) {
					loginUrl = urlNode.textValue();
				}
			} catch (IOException e) {
				LOGGER.error("parse login define fail");
			}
		}
	}

	public static boolean isEnableLocal() {
		return enableLocal;
	}

	public static PathPattern getMatchPattern(String path) {
		// NFKC folds compatibility characters, such as a fullwidth slash into "/", before
		// matching. The match is a prefix that ends at a segment boundary ("/bus" covers "/bus/home"
		// but not "/business"), and null means no pattern covers the path.
		String normalizePath = Normalizer.normalize(path, Normalizer.Form.NFKC) + "/";
		for (PathPattern pattern : PATTERNS) {
			String prefix = pattern.getPath().endsWith("/") ? pattern.getPath() : pattern.getPath() + "/";
			if (normalizePath.startsWith(prefix)) {
				return pattern;
			}
		}
		return null;
	}

	/**
	 * 校验页面session，并设置登录用户信息
	 * @param request request
	 * @param headerMap header
	 * @return session是否有效
	 * @throws ServiceException ServiceException
	 */
	public static boolean checkSession(ServletRequest request, Map<String, String> headerMap) throws ServiceException {
		HttpServletRequest req = (HttpServletRequest) request;
		String sessionId = HttpUtil.getSessionId(req);
		String terminal = HttpUtil.getRemoteAddr(req);
		RestfulParametes params = new RestfulParametes();
		HttpUtil.setSessionCookie(params, sessionId);
		TokenHelp.setTokenInfo(params);
		params.put("terminal", terminal);
		params.put("reqPath", req.getRequestURI());
		params.put("method", req.getMethod());
		// The session cookie, token info, client address, request URI, method and the roarand
		// header are all passed to the session verify call.
		params.put(ROARAND, req.getHeader(ROARAND));

		RestfulResponse rsp = new RestAdapter(RestfulProxy.getRestful()).get(SESSION_VERIFY, params);
		// 校验失败
		if (!Boolean.parseBoolean(rsp.getResponseContent())) {
			return false;
		}

		// 设置头部信息，携带用户
		Map<String, String> userInfo = rsp.getRespHeaderMap();
		// Every response header is copied, not only the user ones. In the caller's
		// case-insensitive map, names that differ only in case collapse into one entry with the
		// later value.
		headerMap.putAll(userInfo);
		return true;
	}

	/**
	 * 校验内部token
	 * @param request request
	 * @return token是否有效
	 * @throws ServiceException ServiceException
	 */
	public static boolean checkToken(ServletRequest request) throws ServiceException {
		RestfulParametes params = new RestfulParametes();
		// The request's token is forwarded as x-service-token; the verify body must be "true" for
		// the request to pass.
		params.putHttpContextHeader("x-service-token", HttpUtil.getToken((HttpServletRequest) request));
		RestfulResponse rsp = new RestAdapter(RestfulProxy.getRestful()).get(TOKEN_VERIFY, params);
		return Boolean.parseBoolean(rsp.getResponseContent());
	}

	/** 首次调用时检查本地过滤是否开启 */
	public static void registerLocalFilter() {
		// getAndSet lets only the first caller log, even when several filter instances initialize
		// concurrently.
		if (!HAS_REGISTERED.getAndSet(true) && !enableLocal) {
			LOGGER.error("not enable local filter");
		}
	}
}
