/*
 * Checks that ticket values survive a round trip through fromText, even when a URL has turned
 * their '+' into spaces. A ticket missing its login name or user id reads as null. generateCookie
 * writes a cookie on path '/' with the configured max age, and fromCookie reads it back.
 */
package com.dallanex.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class SSOTicketTest {

	@Test
	public void ticketValueRoundTrip() throws Exception {
		String value = SSOTicket.generateTicketValue("u1", "管理员", "admin", "demo");
		SSOTicket ticket = SSOTicket.fromText(value);
		assertEquals("u1", ticket.getUserId());
		assertEquals("管理员", ticket.getUserName());
		assertEquals("admin", ticket.getLoginName());
		assertEquals("demo", ticket.getAppId());
		// appended to a URL unencoded, its '+' comes back as a space
		assertTrue(value.contains("+"));
		assertEquals("admin", SSOTicket.fromText(value.replace('+', ' ')).getLoginName());
		// toSimpleString gives an encrypted token whose plain text joins user id, name, login name
		// and app id with '*'.
		assertEquals("u1*管理员*admin*demo", SSOTicket.decryptToken(ticket.toSimpleString()));
		// Characters such as '&' and '<' in the user name must come back unchanged.
		assertEquals("R&D <a>", SSOTicket.fromText(SSOTicket.generateTicketValue("u1", "R&D <a>", "admin", "demo")).getUserName());
	}

	@Test
	public void ticketWithoutLoginNameOrUserIdIsNone() throws Exception {
		assertNull(SSOTicket.fromText(SSOTicket.generateTicketValue("u1", "n", null, "demo")));
		assertNull(SSOTicket.fromText(SSOTicket.generateTicketValue(null, "n", "admin", "demo")));
	}

	@Test
	public void portalCookie() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		new SSOTicket().generateCookie("u1", "n", "admin", "sso", res);
		Cookie cookie = res.getCookie(SSOTicket.TICKET_COOKIE_NAME);
		assertEquals("/", cookie.getPath());
		// The cookie's lifetime comes from maxAge in the loaded config, so this test reads the
		// real settings file.
		assertEquals(SSOConfig.getInstance().getMaxAge(), cookie.getMaxAge());
		assertEquals("admin", SSOTicket.fromCookie(cookie).getLoginName());
		assertNull(SSOTicket.fromCookie(null));
		// An empty value and the literal text "null" both give no ticket.
		assertNull(SSOTicket.fromCookie(new Cookie(SSOTicket.TICKET_COOKIE_NAME, "")));
		assertNull(SSOTicket.fromCookie(new Cookie(SSOTicket.TICKET_COOKIE_NAME, "null")));
	}
}
