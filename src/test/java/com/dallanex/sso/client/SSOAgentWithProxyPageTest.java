/*
 * Tests SSOAgentWithProxyPage, which forwards to the configured proxy page instead of redirecting,
 * leaving the target URL and window name in request attributes. It checks the forward for a first
 * visit and for a failed verification. It also checks the message written when no proxy page is
 * set, and URL permissions as in SSOAgentTest.
 */
package com.dallanex.sso.client;

import static com.dallanex.sso.client.Requests.ADMIN;
import static com.dallanex.sso.client.Requests.LOGIN;
import static com.dallanex.sso.client.Requests.ZHANGSAN;
import static com.dallanex.sso.client.Requests.at;
import static com.dallanex.sso.client.Requests.passes;
import static com.dallanex.sso.client.Requests.run;
import static com.dallanex.sso.client.Requests.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.StandInUrp;
import com.dallanex.sso.UserHolder;
import com.dallanex.sso.cache.SSOCache;
import com.dallanex.sso.org.User;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SSOAgentWithProxyPageTest {

	@ClassRule
	public static final StandInUrp URP = new StandInUrp();

	private static final String PAGE = "http://localhost:8080/proxy/index.jsp";

	private final SSOConfig cfg = SSOConfig.getInstance();

	private final SSOAgentWithProxyPage agent = new SSOAgentWithProxyPage();

	@Before
	public void init() throws Exception {
		agent.init(new MockFilterConfig());
	}

	/** the filter's forward to the proxy page, with the target url and window in its attributes */
	private void assertProxied(MockHttpServletRequest req, String url, String target) throws Exception {
		assertEquals("/ssoProxy.jsp", run(agent, req, new MockFilterChain()).getForwardedUrl());
		assertEquals(url, req.getAttribute("com.dallanex.sso.$URL$"));
		assertEquals(target, req.getAttribute("com.dallanex.sso.$URL_TARGET$"));
	}

	@Test
	public void forwardsToTheProxyPage() throws Exception {
		// A user left in UserHolder from an earlier request must be cleared by the filter when the
		// request is not signed in.
		UserHolder.putUser(new User());
		assertProxied(at(PAGE), "http://localhost:8081/urp/ssoService?method=getTicket&url=" + PAGE, null);
		assertNull(UserHolder.get());
		// A failed verification goes to the login page in the 'top' window, which in HTML is the
		// whole browser window rather than a frame. The first visit above sets no target.
		assertProxied(at(PAGE + "?_fromServer=1&_method=verifyTicket&_verifyTicketResult=false"), LOGIN, "top");
	}

	@Test
	public void saysSoWithoutProxyPage() throws Exception {
		// With no proxy page to forward to, the filter writes a message naming
		// ssoConfig.properties instead.
		cfg.setProxyPage(null);
		try {
			MockHttpServletResponse res = run(agent, at(PAGE), new MockFilterChain());
			assertNull(res.getForwardedUrl());
			assertTrue(res.getContentAsString().contains("ssoConfig.properties"));
		} finally {
			// Put back to the value the other tests expect to forward to.
			cfg.setProxyPage("/ssoProxy.jsp");
		}
	}

	@Test
	public void urlPermissionWhenEnabled() throws Exception {
		cfg.setUrlFilterEnable("true");
		try {
			assertTrue(passes(agent, signedIn("http://localhost:8080/app/index.jsp", ADMIN)));
			assertTrue(passes(agent, signedIn("http://localhost:8080/app/index.jsp?x=1", ADMIN)));
			// The cache entry alone lets ZHANGSAN in to this page.
			SSOCache.putUrlPerm("http://localhost:8080/proxy/cached.jsp", ZHANGSAN);
			assertTrue(passes(agent, signedIn("http://localhost:8080/proxy/cached.jsp", ZHANGSAN)));
			// A refused page also goes through the proxy page, to the login page in the top
			// window.
			assertProxied(signedIn(PAGE, ZHANGSAN), LOGIN, "top");
		} finally {
			cfg.setUrlFilterEnable("false");
		}
	}
}
