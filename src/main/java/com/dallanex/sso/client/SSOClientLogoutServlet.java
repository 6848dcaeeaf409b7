/*
 * Servlet that ends the local side of a single sign-on session. GET and POST both call the
 * configured local service's localLogout, then write a status message with code "0" that names
 * this application.
 */
package com.dallanex.sso.client;

import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.SSOTicket;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOClientLogoutServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static final String SESSION_USER = "com.dallanex.urp.user";

    /**
     * Same reflective lookup as the filter: the configured class is created on each call, with
     * DefaultSSOLocalService used when none is configured or creation fails.
     */
    private ISSOLocalService getLocalService() {
        if (SSOConfig.getInstance().getLocalSessionServiceClass() != null) {
            try {
                return (ISSOLocalService) Class.forName(
                    SSOConfig.getInstance().getLocalSessionServiceClass())
                    .newInstance();
            }
            catch (Exception e) {
                return new DefaultSSOLocalService();
            }
        }
        return new DefaultSSOLocalService();
    }

    public void init() throws ServletException {
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    /**
     * The writer is obtained before localLogout runs. The message is flushed and the response
     * buffer committed before the writer closes.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        PrintWriter out = resp.getWriter();
        ISSOLocalService localSessionService = getLocalService();
        localSessionService.localLogout(req, resp);
        out
            .write(
                SSOTicket.msg("0", SSOConfig.getInstance().getAppId() + " logout success")
                );
        out.flush();
        resp.flushBuffer();
        out.close();
    }
}
