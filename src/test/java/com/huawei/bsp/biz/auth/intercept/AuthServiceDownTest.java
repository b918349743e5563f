/*
 * Points the auth calls at a closed port and expects a protected internal path to answer 500.
 */
package com.huawei.bsp.biz.auth.intercept;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** The auth service cannot be reached. */
class AuthServiceDownTest {
	@Test
	void protectedPathAnswersServerError() throws Exception {
		FilterServer.start("apps/Bus");
		// The free port taken through port 0 is closed again when the try ends, so nothing listens
		// there; get itself still uses the running server's own base.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("rest.base.url", "http://localhost:" + closed.getLocalPort());
		}
		assertEquals(500, FilterServer.get("/rest/bus/v1/items").getResponseCode());
	}
}
