/*
 * Tests SSOUrlAclFilter, which checks URL permission only for paths listed in its blackList init
 * parameter, a comma-separated list of '**' patterns. Any other path passes without a signed-in
 * user.
 */
package com.dallanex.sso.client;

import static com.dallanex.sso.client.Requests.ADMIN;
import static com.dallanex.sso.client.Requests.LOGIN;
import static com.dallanex.sso.client.Requests.ZHANGSAN;
import static com.dallanex.sso.client.Requests.at;
import static com.dallanex.sso.client.Requests.passes;
import static com.dallanex.sso.client.Requests.redirect;
import static com.dallanex.sso.client.Requests.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallanex.sso.StandInUrp;

import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;

public class SSOUrlAclFilterTest {

	@ClassRule
	public static final StandInUrp URP = new StandInUrp();

	private static final String ACL_PAGE = "http://localhost:8080/app/acl/index.jsp";

	@Test
	public void checksBlackListedPaths() throws Exception {
		SSOUrlAclFilter filter = new SSOUrlAclFilter();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("blackList", "/app/acl/**,/other/**");
		filter.init(config);
		// The path is not on the list, so it passes even without a user.
		assertTrue(passes(filter, at("http://localhost:8080/app/index.jsp")));
		assertTrue(passes(filter, signedIn(ACL_PAGE, ADMIN)));
		// A query string does not change the answer for a permitted page.
		assertTrue(passes(filter, signedIn(ACL_PAGE + "?y=1", ADMIN)));
		// For a listed page that the user has no permission for, the filter sends the browser to
		// the login page.
		assertEquals(LOGIN, redirect(filter, signedIn(ACL_PAGE, ZHANGSAN)));
	}
}
