package com.huawei.bsp.biz.auth.intercept;

import com.google.common.io.CharStreams;
import com.huawei.bsp.ssm.AuthServiceServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Embedded Jetty: the filter on /*, the auth-service stand-in, and behind them a servlet that
 * answers with the x-user-name header as it sees it: by name, all values, and among the names.
 */
final class FilterServer {
	static final String TOKEN = "t1";
	private static String base;

	private FilterServer() {}

	static void start(String appRoot) throws Exception {
		System.setProperty("app.root", appRoot);
		System.setProperty("service.token", TOKEN);
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(server, "/");
		context.addFilter(AuthorizeFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder auth = context.addServlet(AuthServiceServlet.class, "/rest/plat/ssm/v1/*");
		auth.setInitParameter("tokens", TOKEN);
		auth.setInitParameter("sessions", "s1:alice");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
				rsp.getWriter().write(req.getHeader("X-User-Name") + Collections.list(req.getHeaders("x-user-name"))
					+ Collections.list(req.getHeaderNames()).contains("x-user-name"));
			}
		}), "/");
		server.start();
		// The port is known only after start; the stub client reads rest.base.url on each call, so
		// the property can be set at this point.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		System.setProperty("rest.base.url", base);
	}

	/** A GET without following redirects; headers as name, value pairs. */
	static HttpURLConnection get(String path, String... headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setInstanceFollowRedirects(false);
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		return conn;
	}

	static String body(HttpURLConnection conn) throws IOException {
		// For a status of 400 and above, HttpURLConnection gives the body through the error
		// stream, and getInputStream would throw.
		InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream()
			: conn.getErrorStream();
		return CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
