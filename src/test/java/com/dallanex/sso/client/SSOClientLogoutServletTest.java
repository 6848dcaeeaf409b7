/*
 * Checks that the client logout servlet invalidates the session and expires only the localTicket
 * cookie, on path '/' for the domain localhost. It answers with the result message built by
 * SSOTicket.msg.
 */
package com.dallanex.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallanex.sso.SSOTicket;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class SSOClientLogoutServletTest {

	@Test
	public void clearsTheSessionAndTheLocalTicket() throws Exception {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(SSOConst.PORTAL_SESSION_NAME, "user");
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ssoClient/logout");
		req.setSession(session);
		req.setCookies(new Cookie("localTicket", "T"), new Cookie("other", "O"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		new SSOClientLogoutServlet().doGet(req, res);
		assertTrue(session.isInvalid());
		// A max age of 0 tells the browser to delete the cookie.
		assertEquals(0, res.getCookie("localTicket").getMaxAge());
		assertEquals("/", res.getCookie("localTicket").getPath());
		assertEquals("localhost", res.getCookie("localTicket").getDomain());
		// The 'other' cookie must get no Set-Cookie at all.
		assertEquals(1, res.getCookies().length);
		assertEquals(SSOTicket.msg("0", "demo logout success"), res.getContentAsString());
	}
}
