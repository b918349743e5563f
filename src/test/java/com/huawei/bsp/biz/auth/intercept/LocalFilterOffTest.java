package com.huawei.bsp.biz.auth.intercept;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** An app root whose side has no Bus/pub/enable_local: local filtering is off. */
class LocalFilterOffTest {
	@Test
	void everyPathPasses() throws Exception {
		FilterServer.start("none");
		assertEquals(200, FilterServer.get("/other").getResponseCode());
	}
}
