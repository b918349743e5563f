/*
 * Wraps the shared REST client so that any GET whose status is 400 or higher becomes a
 * ServiceException, and only responses below 400 reach the caller.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.net.HttpURLConnection;

/**
 * REST调用适配
 */
public class RestAdapter {
	private final Restful restful;

	public RestAdapter(Restful restful) {
		this.restful = restful;
	}

	/** GET调用，服务返回错误状态时抛出ServiceException */
	public RestfulResponse get(String path, RestfulParametes params) throws ServiceException {
		RestfulResponse rsp = restful.get(path, params);
		// HTTP_BAD_REQUEST is 400, so 4xx and 5xx both throw: for example 401 throws, while 302 is
		// returned as is.
		if (rsp.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new ServiceException("GET " + path + " answered " + rsp.getStatus());
		}
		return rsp;
	}
}
