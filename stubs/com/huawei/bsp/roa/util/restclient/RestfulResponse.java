package com.huawei.bsp.roa.util.restclient;

import java.util.Map;

/**
 * Stand-in for the platform's REST client: a response, its header names as the service sent them.
 */
public class RestfulResponse {
	private final int status;
	private final String responseContent;
	private final Map<String, String> respHeaderMap;

	RestfulResponse(int status, String responseContent, Map<String, String> respHeaderMap) {
		this.status = status;
		this.responseContent = responseContent;
		this.respHeaderMap = respHeaderMap;
	}

	public int getStatus() {
		return status;
	}

	public String getResponseContent() {
		return responseContent;
	}

	public Map<String, String> getRespHeaderMap() {
		return respHeaderMap;
	}
}
