/*
 * Builds Spring mock requests from full URLs and runs a filter on them. at() splits a URL into
 * host, port, path and decoded query parameters and ties the request to a session. signedIn() adds
 * a User holding only an id under the portal session attribute, as a signed-in visitor's session
 * would hold. run(), passes() and redirect() each use one fresh response and report whether the
 * filter passed the request on or where it redirected.
 */
package com.dallanex.sso.client;

import com.dallanex.sso.org.User;

import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Requests to the filters as the browser sends them, and the data file's users and URLs.
 */
final class Requests {

	static final String PAGE = "http://localhost:8080/app/index.jsp";

	static final String LOGIN = "http://localhost:8081/urp/login";

	static final String ADMIN = "8a8aa656396bd50201396bd66c1c0001";

	static final String ZHANGSAN = "8a8aa6563b179ca9013b18a935850002";

	static MockHttpServletRequest at(String url) throws Exception {
		return at(url, new MockHttpSession());
	}

	static MockHttpServletRequest at(String url, MockHttpSession session) throws Exception {
		URL u = new URL(url);
		MockHttpServletRequest req = new MockHttpServletRequest("GET", u.getPath());
		req.setServerName(u.getHost());
		// URL.getPort gives -1 when the URL names no port, so every URL given here carries one.
		req.setServerPort(u.getPort());
		for (String pair : u.getQuery() == null ? new String[0] : u.getQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			// Each pair needs an '='; without one, nameValue has a single element and reading
			// index 1 throws. URLDecoder also turns '+' into a space.
			req.addParameter(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		req.setSession(session);
		// Code that reads the requested session id gets the session's own id, as it would from a
		// returning browser's cookie.
		req.setRequestedSessionId(session.getId());
		return req;
	}

	static MockHttpServletRequest signedIn(String url, String userId) throws Exception {
		MockHttpServletRequest req = at(url);
		User user = new User();
		user.setId(userId);
		req.getSession().setAttribute(SSOConst.PORTAL_SESSION_NAME, user);
		return req;
	}

	static MockHttpServletResponse run(Filter filter, HttpServletRequest req, MockFilterChain chain) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// Set to UTF-8 so that Chinese text written into the answer reads back unchanged.
		res.setCharacterEncoding("UTF-8");
		filter.doFilter(req, res, chain);
		return res;
	}

	/** whether the filter passed the request on to the app */
	static boolean passes(Filter filter, HttpServletRequest req) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		run(filter, req, chain);
		// MockFilterChain records a request only when doFilter is called on it, so null means the
		// filter stopped the request.
		return chain.getRequest() != null;
	}

	static String redirect(Filter filter, HttpServletRequest req) throws Exception {
		return run(filter, req, new MockFilterChain()).getRedirectedUrl();
	}
}
