package com.huawei.bsp.ssm;

import com.google.common.base.Splitter;
import com.huawei.bsp.biz.util.HttpUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's auth service, not a sign-in service. It knows the tokens in the
 * init parameter "tokens" (a,b) and the sessions in "sessions" (id:user,id:user).
 */
public class AuthServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private List<String> tokens;
	private Map<String, String> sessions;

	@Override
	public void init() {
		tokens = Splitter.on(',').splitToList(getInitParameter("tokens"));
		sessions = Splitter.on(',').withKeyValueSeparator(':').split(getInitParameter("sessions"));
	}

	/** authorization/verify: "true" for a known caller token. sessions/verify: also a known session. */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		boolean valid = tokens.contains(HttpUtil.getToken(req));
		if ("/sessions/verify".equals(req.getPathInfo())) {
			String user = sessions.get(HttpUtil.getSessionId(req));
			valid = valid && user != null;
			if (valid) {
				rsp.setHeader("x-user-name", user);
			}
		}
		rsp.getWriter().write(String.valueOf(valid));
	}
}
