/*
 * Unit tests of SSOClientUtil's helpers and of UrlPatternProcessor. They cover parsing an
 * encrypted user answer and a result message, refusing XML that carries a DOCTYPE, and building
 * the server URL from the innerSecure setting. They also cover stripping the server's parameters
 * from the local URL and matching URL patterns.
 */
package com.dallanex.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallanex.common.io.http.RequestException;
import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.SSOTicket;
import com.dallanex.sso.org.User;

import java.util.HashMap;

import org.junit.Test;

public class SSOClientUtilTest {

	@Test
	public void parsesThePortalUser() throws Exception {
		// The user XML arrives encrypted the same way as SSOTicket tokens, so the test encrypts it
		// first.
		User user = SSOClientUtil.parsePortalUserXml(SSOTicket.encryptToken("<user><id>u1</id><loginName>admin</loginName>"
				+ "<name>管理员</name><departmentId>d1</departmentId><departmentName>信息中心</departmentName>"
				+ "<dn>user=管理员,o=dallanex</dn><email>a@localhost</email><gender>2</gender><mobileId>138</mobileId></user>"));
		assertEquals("u1", user.getId());
		assertEquals("admin", user.getLoginName());
		assertEquals("管理员", user.getName());
		assertEquals("信息中心", user.getDepartmentName());
		// The gender text "2" is parsed into an Integer.
		assertEquals(Integer.valueOf(2), user.getGender());
		assertEquals("138", user.getMobileId());
	}

	@Test
	public void parsesAMessageAndRefusesADoctype() throws Exception {
		Msg msg = SSOClientUtil.parseMsgXml(SSOTicket.msg("0", "demo logout success"));
		assertEquals(0, msg.getCode());
		assertEquals("demo logout success", msg.getMsg());
		try {
			// Any exception passes: what matters is that a DOCTYPE declaring an external entity is
			// not parsed into the message.
			SSOClientUtil.parseMsgXml("<!DOCTYPE result [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><result><code>0</code><msg>&x;</msg></result>");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void requestsTheServerAsConfigured() throws Exception {
		SSOConfig cfg = SSOConfig.getInstance();
		// innerSecure switches the server URL to https. There is no TLS server on 8081, so the
		// request fails, and the failure's message starts with the URL that was tried.
		cfg.setInnerSecure("true");
		try {
			SSOClientUtil.requestRemote(cfg, "/urp/ssoService", new HashMap());
			fail();
		} catch (RequestException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("https://localhost:8081/"));
		} finally {
			cfg.setInnerSecure("false");
		}
	}

	@Test
	public void localUrlDropsTheServerParameters() throws Exception {
		// _fromServer, _method and _ticket are dropped, while a=1%202 is decoded to '1 2' and
		// re-encoded as '1+2', so the app's own parameters survive.
		assertEquals("http://localhost:8080/app/index.jsp?a=1+2", SSOClientUtil.getLocalUrl(
				Requests.at(Requests.PAGE + "?_fromServer=1&_method=getTicket&_ticket=T&a=1%202"), "UTF-8"));
	}

	@Test
	public void urlPatterns() {
		UrlPatternProcessor styles = new UrlPatternProcessor();
		// The default processor matches style files by extension, ignoring case.
		assertTrue(styles.match("http://localhost/app/a.CSS"));
		assertFalse(styles.match("http://localhost/app/index.jsp"));
		// '%%' separates two patterns here: one matches a /public/ path, the other a name ending
		// in .png.
		UrlPatternProcessor excluded = new UrlPatternProcessor("/public/%%\\.png$");
		assertTrue(excluded.match("http://localhost/app/public/index.jsp"));
		assertTrue(excluded.match("http://localhost/app/logo.png"));
		// '$' anchors the end, so .png inside a longer name does not match.
		assertFalse(excluded.match("http://localhost/app/logo.png.jsp"));
	}
}
