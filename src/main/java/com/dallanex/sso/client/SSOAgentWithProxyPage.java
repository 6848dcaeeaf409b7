/*
 * Servlet filter that lets a protected request through only when a local user exists, and
 * otherwise runs a browser-side exchange with the SSO server first. init registers the application
 * with the server over a back-channel request. doFilter passes a request straight on if SSO is
 * off, the URL is excluded, it is a logout, or the local service reports a user; otherwise it
 * starts the exchange (doLocal) or handles a callback flagged by _fromServer (doFromServer). Every
 * outbound step builds a server URL and hands it to proxy, which forwards to a configured page
 * rather than redirecting. The session attribute sso.portal.user and UserHolder carry the user
 * between steps.
 */
package com.dallanex.sso.client;

import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.SSOTicket;
import com.dallanex.sso.UserHolder;
import com.dallanex.sso.cache.SSOCache;
import com.dallanex.sso.org.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 〈SSOClient Service Filter。〉
 * 
 */
public class SSOAgentWithProxyPage implements Filter {
    private static Log log = LogFactory.getLog(SSOAgentWithProxyPage.class);

    /**
     * Shared configuration singleton set in initSSOConfig and read by every method, so init must
     * run before doFilter.
     */
    private SSOConfig ssoConfig;

    /**
     * Built once in init and only read per request by needFilter; a match means the URL skips SSO
     * handling.
     */
    private UrlPatternProcessor urlPatternProcessor;

    public SSOAgentWithProxyPage() {
    }

    /**
     * Config is loaded before the enable check because regSelf reads it; any registration failure
     * is wrapped in ServletException, so the container does not put the filter into service.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        initSSOConfig(filterConfig);
        try {
            if (ssoConfig.isSSOEnable()) {
                regSelf();
            }
        }
        catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Sends method=regApp with the app's id, host, port, logout and data paths and back host/port
     * to the internal server address (getServer/getServerPort, not the public one), using the
     * inner secure flag. Ports become strings by concatenation with an empty string.
     */
    private void regSelf() throws Exception {
        Map<String, String> para = new HashMap<String, String>();
        para.put("method", "regApp");
        para.put("appId", ssoConfig.getAppId());
        para.put("appHost", ssoConfig.getAppHost());
        para.put("port", ssoConfig.getAppPort() + "");
        para.put("logoutPath", ssoConfig.getAppLogoutServlet());
        para.put("receiveDataPath", ssoConfig.getReceiveDataPath());
        para.put("appBackHost", ssoConfig.getAppBackHost());
        para.put("appBackPort", ssoConfig.getAppBackPort() + "");
        SSOClientUtil.requestRemote(ssoConfig.getServer(), ssoConfig
            .getServerPort(), ssoConfig.getSsoServicePath(), ssoConfig
            .isInnerSecureEnable(), para);
    }

    private void initSSOConfig(FilterConfig filterConfig) {
        ssoConfig = SSOConfig.getInstance();
        String excludeUrlPattern = filterConfig
            .getInitParameter("_exclude_urlpattern");
        // Only a non-empty init parameter gets the static-resource suffix patterns (.css, .js,
        // .jpg, .gif, .png, .gzjs, .gzcss) appended after a %% token; without the parameter the
        // no-argument processor is used and those suffixes are not added here.
        if (excludeUrlPattern != null && !excludeUrlPattern.equals("")) {
            excludeUrlPattern += "%%\\.css$" + "|\\.js$" + "|\\.jpg$"
                + "|\\.gif$" + "|\\.png$" + "|\\.gzjs$" + "|\\.gzcss";
            urlPatternProcessor = new UrlPatternProcessor(excludeUrlPattern);
        }
        else {
            urlPatternProcessor = new UrlPatternProcessor();
        }
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        // ie对cookie进行p3p验证
        res.addHeader("P3P", "CP=CAO PSA OUR");
        setUserIntoCurrentThread(null); // 线程可能是复用的，先清掉上一个请求的user
        // The SSO-off, excluded-URL and logout checks all come before the local service is
        // consulted, so these requests never start a login exchange.
        if (!ssoConfig.isSSOEnable()) {
            chain.doFilter(request, response);
            return;
        }
        if (!needFilter(req)) {
            log
                .debug("check the url successfully, need not filter,let's pass it...");
            chain.doFilter(request, response);
            return;
        }

        String reqUrl = req.getRequestURI();
        // Matches on the URI suffix, so any path ending in /logout, e.g. /app/x/logout, goes on to
        // the next filter or servlet unchecked.
        if (reqUrl.endsWith("/logout")) {// 注销必须交给LogoutServlet处理
            log.debug("the request url is logout,pass...");
            chain.doFilter(request, response);
            return;
        }

        // A fresh local service instance is obtained for each request; its userExists answer
        // decides whether the SSO exchange is skipped.
        ISSOLocalService localService = getLocalService();
        boolean hasLogin = localService.userExists(req);
        if (hasLogin) {            
             // The user is read from the session attribute that the getPortalUser callback stores,
             // and is put into UserHolder before the chain runs so downstream code on this thread
             // can read it.
             User user = (User)req.getSession().getAttribute("sso.portal.user");
             setUserIntoCurrentThread(user);
             log.debug("Have logined,pass...");
             if (ssoConfig.isUrlFilterEnable()) {
                 checkUrlPerm(req, res, chain);
             } else {
                 chain.doFilter(request, response);
             }
            return;
        }
        // Any value of _fromServer, even an empty one, routes the request to the callback
        // handling.
        String fromServer = req.getParameter("_fromServer");
        if (fromServer != null) {
            doFromServer(req, res, chain);
        }
        else {
            doLocal(req, res);
        }
    }

    /**
     * Rebuilds the full request URL with its query, keeping only the first value of multi-valued
     * parameters, and checks whether the session user may open it. A cached entry means allowed,
     * since only granted URLs are cached. On a cache miss the server's urlPerm path is asked over
     * the back channel: "0" denies, any other reply grants and caches, and an exception denies. A
     * denial sends the browser to the portal login.
     */
    private void checkUrlPerm(HttpServletRequest req, HttpServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        User user = (User)req.getSession().getAttribute("sso.portal.user");
        String userId = user.getId();

        StringBuffer urlBuffer = req.getRequestURL();

        Map params = req.getParameterMap();
        if (!params.isEmpty()) urlBuffer.append("?");
        Iterator iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = params.get(key);
            if (value instanceof String) {
                urlBuffer.append(key + "=" + value).append("&");
            }
            else if (value instanceof String[]) {
                urlBuffer.append(key + "=" + ((String[])value)[0]).append("&");
            }
        }
        String url = null;
        if (urlBuffer.indexOf("?") > 0) {
            url = urlBuffer.substring(0, urlBuffer.length() - 1);
        }
        else {
            url = urlBuffer.substring(0, urlBuffer.length());
        }
        String result = SSOCache.getUrlPerm(url, userId);
        if (result == null) {
            Map paras = new HashMap();
            paras.put("userId", userId);
            paras.put("url", url);
            try {
                result = SSOClientUtil.requestRemote(ssoConfig.getServer(),
                    ssoConfig.getServerPort(), ssoConfig.getUrlPermPath(),
                    ssoConfig.isInnerSecureEnable(), paras);
                if ("0".equals(result)) {
                    // no perm to access the url
                    outNoPermMsg(req, res);
                }
                else {
                    SSOCache.putUrlPerm(url, userId);
                    chain.doFilter(req, res);
                }
            } catch (Exception e) {
                outNoPermMsg(req, res);
            }
        }
        else {
            chain.doFilter(req, res);
        }
    }

    /**
     * A denial shows no error page: it logs a warning and reuses the portal-login forward.
     */
    private void outNoPermMsg(HttpServletRequest req, HttpServletResponse res) {
        log.warn("you have no permission to visit this url");
        go2PortalLogin(req, res);
    }

    /**
     * Stores the target URL, and an optional window target, as request attributes where the proxy
     * page can read them, then forwards to that page instead of redirecting. A path without a
     * leading slash gets one, so the dispatcher resolves it from the context root rather than
     * relative to the current request. With no proxy page configured, a message is written and the
     * writer closed. Forward failures are only logged, so callers always return normally.
     */
    private void proxy(HttpServletRequest req, HttpServletResponse res,
            String url, String target) {
        req.setAttribute("com.dallanex.sso.$URL$", url);
        if (target != null) {
            req.setAttribute("com.dallanex.sso.$URL_TARGET$", target);
        }
        try {
            if (ssoConfig.getProxyPage() == null) {
                log.error("无法获得代理页面路径，请在ssoConfig.properties中配置");
                res.getWriter().write("无法获得代理页面路径，请在ssoConfig.properties中配置");
                res.getWriter().flush();
                res.getWriter().close();
            }
            else if (ssoConfig.getProxyPage().startsWith("/")) {
                req.getRequestDispatcher(ssoConfig.getProxyPage()).forward(req,
                    res);
            } else {
                req.getRequestDispatcher("/" + ssoConfig.getProxyPage())
                    .forward(req, res);
            }
        }
        catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Same forward, with no window target attribute set.
     */
    private void proxy(HttpServletRequest req, HttpServletResponse res,
            String url) {
        proxy(req, res, url, null);
    }

    /**
     * Tests the full request URL, scheme and host included, against the exclude patterns; true
     * means SSO handling applies.
     */
    private boolean needFilter(HttpServletRequest req) {
        StringBuffer requestURL = req.getRequestURL();
        boolean matched = urlPatternProcessor.match(requestURL.toString());
        if (matched) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Handles the callbacks keyed by _method, in exchange order. getTicket carries _ticket and
     * leads to verifyTicket. verifyTicket carries _verifyTicketResult and, on "true", leads to
     * requestPortalUser. getPortalUser carries the user XML and completes the local login.
     * sendData passes straight to the chain. A missing or failed value, or an unknown method, ends
     * at the portal login.
     */
    private void doFromServer(HttpServletRequest req, HttpServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        String method = req.getParameter("_method");
        String msg = "";
        if ("getTicket".equals(method)) {
            String ticketStr = req.getParameter("_ticket");
            // A value of -1 is treated the same as an absent ticket.
            if (ticketStr == null || "-1".equals(ticketStr)) {
                log
                    .error("the server response is error,can not get ticket"
                                    + method);
                go2PortalLogin(req, res);
            }
            else {
                verifyTicket(req, res, ticketStr);
            }
        }
        else if ("verifyTicket".equals(method)) {
            String verifyTicketResult = req
                .getParameter("_verifyTicketResult");
            if (!"true".equals(verifyTicketResult)) {
                msg = "verify ticket error" + verifyTicketResult;
                log.error(msg);
                go2PortalLogin(req, res);
            }
            else {
                String ticketStr = req.getParameter("_ticket");
                if (ticketStr != null) {
                    log
                        .debug("server vrify ticket ok,begin request portalUser...");
                    try {
                        requestPortalUser(req, res, ticketStr);
                    }
                    catch (Exception e) {
                        log.error(e);
                        go2PortalLogin(req, res);
                    }
                }
            }
        }
        else if ("getPortalUser".equals(method)) {
            String portalUserStr = req
                .getParameter("_portalUser");
            if (portalUserStr == null || "-1".equals(portalUserStr)) {
                msg = "get portalUser error" + portalUserStr;
                log.error(msg);
                go2PortalLogin(req, res);
                return;
            }
            // Order matters: the session attribute and UserHolder are set first, then the
            // localTicket cookie is written, then the local login hook runs. regSessionId comes
            // last because it forwards and so commits the response.
            try {
                User user = SSOClientUtil.parsePortalUserXml(portalUserStr);
                req.getSession().setAttribute("sso.portal.user", user);
                
                setUserIntoCurrentThread(user);

                // 写Cookie
                createCookieWithPortalUser(req, res, user);

                // 调用本地登录接口
                ISSOLocalService localService = getLocalService();
                localService.localLogin(req, res, user);

                log.debug("get the sessionId");
                regSessionId(req, res, user);

            } catch (Exception e) {
                log.error("解析用户xml失败", e);
                go2PortalLogin(req, res);
            }
        }
        else if ("sendData".equals(method)) {
            String cmd = req.getParameter("cmd");
            String data = req.getParameter("data");
            // Both cmd and data must be present before the data push reaches the application.
            if (cmd == null || data == null) {
                log.error("the server response is error,can not get cmd and data "
                        + method);
                go2PortalLogin(req, res);
            }
            else {
                chain.doFilter(req, res);
            }
        }
        else {
            msg = "the server response is error,the server parameter method is"
                    + method;
            log.error(msg);
            go2PortalLogin(req, res);
        }
    }
    
    private void setUserIntoCurrentThread(User user){
        UserHolder.putUser(user);
    }

    /**
     * Builds a regSessionId URL with the return URL, app id, user id and session id, and forwards
     * it through the proxy page. getRequestedSessionId gives the id the browser sent with this
     * request.
     */
    private void regSessionId(HttpServletRequest req, HttpServletResponse res,
            User user) throws Exception {
        String sessionId = req.getRequestedSessionId();

        String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8");

        URL servlerUrl = null;
        if (ssoConfig.getPubServerPort() != 80
                && ssoConfig.getPubServerPort() != 443) {
            servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                    ssoConfig.getPubServer(), ssoConfig.getPubServerPort(),
                    ssoConfig.getSsoServicePath());
        }
        else {
            servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                    ssoConfig.getPubServer(), ssoConfig.getSsoServicePath());
        }
        String severUrlPath = servlerUrl.toString();
        severUrlPath += "?method=regSessionId" +
        // 待提交url
                "&url=" + returnUrl +
        // 应用编号
                "&appId=" + ssoConfig.getAppId() +
        // 用户id
                "&userId=" + user.getId() +
        // sessionId
                "&sessionId=" + sessionId;
        log
            .debug("请求seesionId,server path is" + servlerUrl);
        proxy(req, res, severUrlPath);
    }

    /**
     * A localTicket cookie goes straight to verification. Without one, a new ticket is requested,
     * and a failure to build that request falls back to the portal login.
     */
    private void doLocal(HttpServletRequest req, HttpServletResponse res) {
        String ticketStr = getLocalTicket(req, res);
        if (ticketStr != null) {
            log.debug("local ticket exist,begin verify ticket...");
            verifyTicket(req, res, ticketStr);
        }
        else {
            log.debug("local ticket does not exist, begin getTicket...");
            try {
                requestTicket(req, res);
            } catch (Exception e) {
                log.error(e);
                go2PortalLogin(req, res);
            }
        }
    }

    private User createUserWithTicket(SSOTicket localTicket) {
        User user = new User();
        user.setLoginName(localTicket.getLoginName());
        user.setId(localTicket.getUserId());
        user.setName(localTicket.getUserName());
        return user;
    }

    /**
     * Copies the portal user's login name, id and name, plus this app's id, into a ticket. Its
     * generated value becomes the localTicket cookie that getLocalTicket reads on later requests.
     */
    private void createCookieWithPortalUser(HttpServletRequest req,
            HttpServletResponse res, User portalUser) throws Exception {
        SSOTicket ticket = new SSOTicket();
        ticket.setAppId(ssoConfig.getAppId());
        ticket.setLoginName(portalUser.getLoginName());
        ticket.setUserId(portalUser.getId());
        ticket.setUserName(portalUser.getName());
        createCookieWithTicket(req, res, ticket);
    }

    private void createCookieWithTicket(HttpServletRequest req,
            HttpServletResponse res, SSOTicket ssoTicket) throws Exception {
        // Scoped to this host name and context path with the configured max age, so the browser
        // sends it only to this application's paths.
        Cookie cookie = new Cookie("localTicket", ssoTicket
            .generateTicketValue());
        cookie.setMaxAge(ssoConfig.getMaxAge());
        cookie.setDomain(req.getServerName());
        cookie.setPath(req.getContextPath() + "/");
        res.addCookie(cookie);
    }

    /**
     * Forwards to the server's getPortalUser call with the verified ticket and the return URL; the
     * answer comes back as a getPortalUser callback.
     */
    private void requestPortalUser(HttpServletRequest req,
            HttpServletResponse res, String ticket) throws Exception {
        // request portal user
        String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8");

        URL servlerUrl = null;
        if (ssoConfig.getPubServerPort() != 80
                && ssoConfig.getPubServerPort() != 443) {
            servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                    ssoConfig.getPubServer(), ssoConfig.getPubServerPort(),
                    ssoConfig.getSsoServicePath());
        }
        else {
            servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                    ssoConfig.getPubServer(), ssoConfig.getSsoServicePath());
        }
        String severUrlPath = servlerUrl.toString();
        severUrlPath += "?method=getPortalUser" +
        // 待提交url
                "&url=" + returnUrl +
        // 门户单点登录票据
                "&ticket=" + ticket;

        log
            .debug("请求门户用户信息,server path is" + servlerUrl);
        proxy(req, res, severUrlPath);
    }

    /**
     * Starts the exchange with only the return URL; the answer comes back as a getTicket callback.
     */
    private void requestTicket(HttpServletRequest req, HttpServletResponse res)
            throws Exception {
        String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8");
        URL servlerUrl = null;
        if (ssoConfig.getPubServerPort() != 80
                && ssoConfig.getPubServerPort() != 443) {
            servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                    ssoConfig.getPubServer(), ssoConfig.getPubServerPort(),
                    ssoConfig.getSsoServicePath());
        }
        else {
            servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                    ssoConfig.getPubServer(), ssoConfig.getSsoServicePath());
        }

        String severUrlPath = servlerUrl.toString();

        severUrlPath += "?method=getTicket" +
        // 待提交url
                "&url=" + returnUrl;

        log.debug("请求ticket,server path is" + severUrlPath);

        proxy(req, res, severUrlPath);
    }

    /**
     * Forwards to the portal login path on the public server, with window target top. URL errors
     * are only logged, and nothing is written in that case.
     */
    private void go2PortalLogin(HttpServletRequest req, HttpServletResponse res) {
        try {
            URL url = null;
            if (ssoConfig.getPubServerPort() != 80
                    && ssoConfig.getPubServerPort() != 443) {
                url = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                        ssoConfig.getPubServer(),
                        ssoConfig.getPubServerPort(), ssoConfig
                            .getServerLoginPath());
            }
            else {
                url = new URL(ssoConfig.isSecureEnable() ? "https" : "http",
                        ssoConfig.getPubServer(), ssoConfig
                            .getServerLoginPath());
            }
            log.debug("转向门户登陆页面,url is" + url);
            proxy(req, res, url.toString(), "top");
        }
        catch (MalformedURLException e) {
            log.error(e);
        }
        catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Forwards to the server's verifyTicket call. The ticket comes either from the localTicket
     * cookie or from a getTicket callback. Errors while building the URL fall back to the portal
     * login.
     */
    private void verifyTicket(HttpServletRequest req, HttpServletResponse res,
            String ticket) {
        try {
            String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8");

            URL servlerUrl = null;
            if (ssoConfig.getPubServerPort() != 80
                    && ssoConfig.getPubServerPort() != 443) {
                servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https"
                        : "http", ssoConfig.getPubServer(), ssoConfig
                        .getPubServerPort(), ssoConfig.getSsoServicePath());
            }
            else {
                servlerUrl = new URL(ssoConfig.isSecureEnable() ? "https"
                        : "http", ssoConfig.getPubServer(), ssoConfig
                        .getSsoServicePath());
            }
            String severUrlPath = servlerUrl.toString();
            severUrlPath += "?method=verifyTicket" +
            // 待提交url
                    "&url=" + returnUrl +
            // 门户单点登录票据
                    "&ticket=" + ticket;
            proxy(req, res, severUrlPath);
        }
        catch (Exception e) {
            log.error(e);
            go2PortalLogin(req, res);
        }
    }

    /**
     * Returns the value of the first cookie named localTicket, or null when there is no such
     * cookie or no cookies were sent.
     */
    private String getLocalTicket(HttpServletRequest request,
            HttpServletResponse res) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                if ("localTicket".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Creates the configured class by reflection on every call, so the class needs a public
     * no-argument constructor. A missing or failing class falls back silently to
     * DefaultSSOLocalService, as does having no class configured.
     */
    private ISSOLocalService getLocalService() {
        if (ssoConfig.getLocalSessionServiceClass() != null) {
            try {
                return (ISSOLocalService) Class.forName(
                    ssoConfig.getLocalSessionServiceClass()).newInstance();
            }
            catch (Exception e) {
                return new DefaultSSOLocalService();
            }
        }
        return new DefaultSSOLocalService();
    }
}
