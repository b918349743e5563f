package com.huawei.bsp.roa.util.restclient;

import com.google.common.io.CharStreams;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's REST client: a plain HTTP GET to the base URL in the system
 * property rest.base.url.
 */
public class Restful {
	private static final String BASE_URL = "rest.base.url";
	private static final String UTF_ENC = "UTF-8";

	public RestfulResponse get(String path, RestfulParametes params) throws ServiceException {
		StringBuilder url = new StringBuilder(System.getProperty(BASE_URL)).append(path);
		char separator = '?';
		try {
			for (Map.Entry<String, String> param : params.params.entrySet()) {
				url.append(separator).append(URLEncoder.encode(param.getKey(), UTF_ENC)).append('=')
					.append(URLEncoder.encode(param.getValue(), UTF_ENC));
				separator = '&';
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			params.headers.forEach(conn::setRequestProperty);
			int status = conn.getResponseCode();
			Map<String, String> headers = new HashMap<>();
			conn.getHeaderFields().forEach((name, values) -> {
				if (name != null) {
					headers.put(name, values.get(0));
				}
			});
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			String body = "";
			if (in != null) {
				try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					body = CharStreams.toString(reader);
				}
			}
			return new RestfulResponse(status, body, headers);
		} catch (IOException e) {
			throw new ServiceException("GET " + path + " failed: " + e.getMessage());
		}
	}
}
