/*
 * Default ISSOLocalService that keeps login state in the HTTP session under sso.portal.user, the
 * same key SSOAgent writes after fetching the portal user. Its two localLogin hooks do nothing, so
 * SSOAgent's session attribute and localTicket cookie are the only local login state, and
 * localLogout removes both and ends the session.
 */
package com.dallanex.sso.client;

import com.dallanex.sso.SSOTicket;
import com.dallanex.sso.org.User;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * @ClassName: DefaultSSOLocalService
 * @Description:默认的实现
 * 
 */
public class DefaultSSOLocalService implements ISSOLocalService {

	/**
	 * 默认从sessoion中取，依实际情况而定
	 */
	public boolean userExists(HttpServletRequest request) {
		// getSession() creates a session when none exists, so this check can start one; any
		// non-null value under the key counts as logged in.
		if (request.getSession().getAttribute("sso.portal.user") != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 给LocalTicket，依实际情况而定
	 */
	public void localLogin(HttpServletRequest request,
			HttpServletResponse response, SSOTicket ticket) {
	}

	/**
	 * 给 LocalTicket，依实际情况而定
	 */
	public void localLogin(HttpServletRequest request,
			HttpServletResponse response, User portalUser) {
	}
	  /**
     * 
     * @Title: localLogout
     * @Description: 退出后清空session
     * @param req
     * @param res
     */
    public void localLogout(HttpServletRequest req, HttpServletResponse res) {

        HttpSession session = req.getSession();

        // Names are copied into a list before any removal, so the session is not changed while its
        // enumeration is still being read.
        Enumeration enu = session.getAttributeNames();
        List<String> attributeNames = new ArrayList<String>();
        while (enu.hasMoreElements()) {
            attributeNames.add((String) enu.nextElement());
        }
        Iterator<String> iter = attributeNames.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            session.removeAttribute(name);
        }

        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("localTicket")) {
                    // A zero max age, sent with the same path and domain that SSOAgent used when
                    // creating it, tells the browser to delete its localTicket cookie.
                    cookie.setMaxAge(0);
                    // 请求带回的cookie没有path和domain，按生成时的设置
                    cookie.setPath(req.getContextPath() + "/");
                    cookie.setDomain(req.getServerName());
                    res.addCookie(cookie);
                }
            }
        }
        // Invalidation comes last, after the attributes are cleared and the expiring cookie is
        // added to the response.
        session.invalidate();
    }

}
