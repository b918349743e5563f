/*
 * Starts the filter once over the sample deployment and checks the status and body it gives for
 * uncovered, preset, internal and page paths, plus the pattern that FilterSupport picks.
 */
package com.huawei.bsp.biz.auth.intercept;

import static com.huawei.bsp.biz.auth.intercept.FilterServer.body;
import static com.huawei.bsp.biz.auth.intercept.FilterServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local filtering on, with the sample deployment apps/Bus. */
class AuthorizeFilterTest {
	@BeforeAll
	static void start() throws Exception {
		FilterServer.start("apps/Bus");
	}

	@Test
	void uncoveredPathIsNotFound() throws Exception {
		assertEquals(404, get("/other").getResponseCode());
		// A longer last segment is another resource, not under the unchecked preset.
		assertEquals(404, get("/rest/plat/priv/v1/operations/authority").getResponseCode());
	}

	@Test
	void presetPathPassesUnchecked() throws Exception {
		assertEquals(200, get("/rest/plat/priv/v1/operations/auth").getResponseCode());
	}

	@Test
	void internalPathNeedsKnownToken() throws Exception {
		assertEquals(200, get("/rest/bus/v1/items", "x-service-token", FilterServer.TOKEN).getResponseCode());
		HttpURLConnection wrong = get("/rest/bus/v1/items", "x-service-token", "bad");
		assertEquals(400, wrong.getResponseCode());
		assertEquals("{\"exceptionId\":\"ssm.token.invalid\"}", body(wrong));
	}

	@Test
	void pageWithSessionSeesVerifiedUser() throws Exception {
		HttpURLConnection conn = get("/bus/home", "Cookie", "bsp_session=s1", "X-User-Name", "mallory");
		assertEquals(200, conn.getResponseCode());
		assertEquals("alice[alice]true", body(conn));
	}

	@Test
	void pageWithoutSessionRedirectsToLogin() throws Exception {
		HttpURLConnection conn = get("/bus/home?a=1&b=2", "Cookie", "bsp_session=unknown");
		assertEquals(302, conn.getResponseCode());
		// The service parameter is the request path with its query, URL-encoded: "/" becomes %2F,
		// "?" %3F, "=" %3D and "&" %26.
		assertEquals("/sso/login?service=%2Fbus%2Fhome%3Fa%3D1%26b%3D2",
			new URL(conn.getHeaderField("Location")).getFile());
	}

	@Test
	void xhrWithoutSessionIsUnauthorized() throws Exception {
		// X-Requested-With marks an XHR, which gets 401 instead of the login redirect that a plain
		// page gets.
		assertEquals(401, get("/bus/home", "X-Requested-With", "XMLHttpRequest").getResponseCode());
	}

	@Test
	void matchRules() {
		// app_define lists "/bus" before "/bus/admin": the path with more segments still wins.
		assertEquals("/bus/admin", FilterSupport.getMatchPattern("/bus/admin/users").getPath());
		// A fullwidth slash folds to "/" before matching.
		assertEquals("/bus", FilterSupport.getMatchPattern("\uFF0Fbus/home").getPath());
	}
}
