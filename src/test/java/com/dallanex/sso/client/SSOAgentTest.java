package com.dallanex.sso.client;

import static com.dallanex.sso.client.Requests.ADMIN;
import static com.dallanex.sso.client.Requests.LOGIN;
import static com.dallanex.sso.client.Requests.PAGE;
import static com.dallanex.sso.client.Requests.ZHANGSAN;
import static com.dallanex.sso.client.Requests.at;
import static com.dallanex.sso.client.Requests.passes;
import static com.dallanex.sso.client.Requests.redirect;
import static com.dallanex.sso.client.Requests.run;
import static com.dallanex.sso.client.Requests.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.StandInUrp;
import com.dallanex.sso.UserHolder;
import com.dallanex.sso.cache.SSOCache;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stubs.urp.StandInUrpServer;

public class SSOAgentTest {

	@ClassRule
	public static final StandInUrp URP = new StandInUrp();

	/**
	 * This is the shared singleton, so any test that changes a setting puts it back in a finally
	 * block for the tests that follow.
	 */
	private final SSOConfig cfg = SSOConfig.getInstance();

	private final SSOAgent agent = new SSOAgent();

	private String portalCookie;

	@Before
	public void init() throws Exception {
		// Cleared first so that the check below sees only this init's registration.
		StandInUrpServer.APPS.clear();
		agent.init(new MockFilterConfig());
		assertEquals("/ssoClient/logout", StandInUrpServer.APPS.get("demo").get("logoutPath"));
	}

	/** one call of the browser to the SSO server: its redirect, the portal cookie kept */
	private String portal(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are read by hand so that each Location can go either to the filter or to the
		// next call.
		conn.setInstanceFollowRedirects(false);
		if (portalCookie != null) {
			conn.setRequestProperty("Cookie", portalCookie);
		}
		if (form != null) {
			conn.setDoOutput(true);
			// Writing a body makes HttpURLConnection send a POST, which is how the login form is
			// submitted.
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// With several Set-Cookie headers getHeaderField returns only the last one, and splitting
		// on ';' keeps just name=value, dropping attributes such as Path.
		String setCookie = conn.getHeaderField("Set-Cookie");
		// An answer without Set-Cookie keeps the earlier cookie, so the server still recognises
		// the signed-in browser. The method returns null when the answer is not a redirect.
		portalCookie = setCookie == null ? portalCookie : setCookie.split(";")[0];
		return conn.getHeaderField("Location");
	}

	@Test
	public void signInByRedirects() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// With no ticket cookie and no server parameters, the first answer sends the browser to
		// getTicket with the page as its url.
		String getTicket = redirect(agent, at(PAGE, session));
		assertEquals("http://localhost:8081/urp/ssoService?method=getTicket&url=" + PAGE, getTicket);
		String login = portal(getTicket, null);
		assertTrue(login, login.startsWith(LOGIN));
		// Posts the login form and follows the redirect it gives. The result is the app page with
		// the server's answer in its query, which the loop hands to the filter.
		String next = portal(portal(login, "loginName=admin"), null);
		MockHttpServletResponse res = null;
		// The filter asks the server three times in this order: verify the ticket, fetch the user,
		// then register the session id. Each answer comes back in the page URL.
		for (String method : new String[] {"verifyTicket", "getPortalUser", "regSessionId"}) {
			res = run(agent, at(next, session), new MockFilterChain());
			next = res.getRedirectedUrl();
			assertTrue(next, next.contains("?method=" + method + "&url=" + PAGE));
			next = portal(next, null);
		}
		// The last filter response sets the localTicket cookie on path '/'.
		assertEquals("/", res.getCookie("localTicket").getPath());
		assertEquals(PAGE, next);
		assertTrue(passes(agent, at(next, session)));
		// UserHolder holds the user of the request that was just passed.
		assertEquals("admin", UserHolder.get().getLoginName());
		// The newest session registered with the server carries this browser session's id as its
		// third element.
		assertEquals(session.getId(), StandInUrpServer.SESSIONS.get(StandInUrpServer.SESSIONS.size() - 1)[2]);
	}

	@Test
	public void passesWithoutSignIn() throws Exception {
		// With the filter switched off, any page passes.
		cfg.setEnable("false");
		try {
			assertTrue(passes(agent, at(PAGE)));
		} finally {
			cfg.setEnable("true");
		}
		// Style files and a logout path pass without a ticket.
		assertTrue(passes(agent, at("http://localhost:8080/app/style.css")));
		assertTrue(passes(agent, at("http://localhost:8080/app/logout")));
		SSOAgent excluding = new SSOAgent();
		MockFilterConfig config = new MockFilterConfig();
		// _exclude_urlpattern adds paths that pass without sign-in; other pages still need it.
		config.addInitParameter("_exclude_urlpattern", "/app/public/");
		excluding.init(config);
		assertTrue(passes(excluding, at("http://localhost:8080/app/public/index.jsp")));
		assertFalse(passes(excluding, at(PAGE)));
	}

	@Test
	public void signedInUserPasses() throws Exception {
		MockHttpServletRequest req = signedIn(PAGE, ADMIN);
		assertTrue(passes(agent, req));
		// The filter puts the session's own User object into UserHolder, not a copy.
		assertSame(req.getSession().getAttribute(SSOConst.PORTAL_SESSION_NAME), UserHolder.get());
		assertTrue(passes(agent, at("http://localhost:8080/app/style.css")));
		// Passing an unprotected file clears the holder, so the previous request's user is not
		// left behind.
		assertNull(UserHolder.get());
	}

	@Test
	public void localTicketIsVerified() throws Exception {
		MockHttpServletRequest req = at(PAGE);
		req.setCookies(new Cookie("localTicket", "T"));
		// A localTicket cookie skips getTicket: its value goes straight to verifyTicket, after the
		// page url.
		assertEquals("http://localhost:8081/urp/ssoService?method=verifyTicket&url=" + PAGE + "&ticket=T", redirect(agent, req));
	}

	@Test
	public void serverAnswers() throws Exception {
		// Each answer here is a failure or is incomplete: a ticket of -1, a false verification, a
		// user of -1, an unknown method, or sendData without data. All of them send the browser to
		// the login page.
		for (String wrong : new String[] {"getTicket&_ticket=-1", "verifyTicket&_verifyTicketResult=false&_ticket=T",
				"getPortalUser&_portalUser=-1", "unknown", "sendData&cmd=c"}) {
			assertEquals(wrong, LOGIN, redirect(agent, at(PAGE + "?_fromServer=1&_method=" + wrong)));
		}
		// sendData carrying both cmd and data goes through to the app.
		assertTrue(passes(agent, at(PAGE + "?_fromServer=1&_method=sendData&cmd=c&data=d")));
	}

	@Test
	public void urlPermissionWhenEnabled() throws Exception {
		// With URL filtering on, a user needs a permission from the server or an entry in
		// SSOCache.
		cfg.setUrlFilterEnable("true");
		try {
			assertTrue(passes(agent, signedIn(PAGE, ADMIN)));
			// A query string does not change the answer for a permitted page.
			assertTrue(passes(agent, signedIn(PAGE + "?x=1", ADMIN)));
			// The cache entry alone lets ZHANGSAN in to this page.
			SSOCache.putUrlPerm("http://localhost:8080/app/cached.jsp", ZHANGSAN);
			assertTrue(passes(agent, signedIn("http://localhost:8080/app/cached.jsp", ZHANGSAN)));
			// Without permission, the user is sent to the login page.
			assertEquals(LOGIN, redirect(agent, signedIn(PAGE, ZHANGSAN)));
		} finally {
			cfg.setUrlFilterEnable("false");
		}
		// With filtering off again, the same user passes.
		assertTrue(passes(agent, signedIn(PAGE, ZHANGSAN)));
	}
}
