/*
 * Servlet filter that makes an application depend on a central SSO server: excluded, logout and
 * already-logged-in requests pass, and any other request drives a chain of browser redirects to
 * the server's public address. doLocal sends an existing localTicket cookie for verification or
 * asks for a new ticket. The server's answers come back carrying _fromServer and a _method that
 * doFromServer dispatches on, moving from getTicket to verifyTicket to getPortalUser. That last
 * step fills the session, UserHolder and the cookie, then reports the session id. Back-channel
 * calls (registration in init, optional URL permission checks) use SSOClientUtil.requestRemote.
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
 * 作为拦截器部署在需要门户登陆后才可访问的应用服务器上
 * 
 * @ClassName: SSOAgent
 * 
 */
public class SSOAgent implements Filter {
	private static Log log = LogFactory.getLog(SSOAgent.class);

	/**
	 * Singleton settings set in init; every method reads server host, ports, paths and flags from
	 * it, so init must run before doFilter.
	 */
	private SSOConfig ssoConfig;

	/**
	 * Built once in init from the _exclude_urlpattern init parameter; URLs it matches skip all SSO
	 * handling.
	 */
	private UrlPatternProcessor urlPatternProcessor;

	public void init(FilterConfig filterConfig) throws ServletException {
		initSSOConfig(filterConfig);
		try {
		    // Registration happens only when SSO is enabled; any failure is rethrown as a
		    // ServletException, so filter initialization fails.
		    if(ssoConfig.isSSOEnable()){
		        regSelf();
		    }
		} catch (Exception e) {
			throw new ServletException(e);
		} 

	}
    private void regSelf() throws Exception {
        Map<String, String> para = new HashMap<String, String>();
        // Parameters for the back-channel regApp call; the two ports become strings by
        // concatenation, e.g. 8080 becomes "8080".
        para.put("method", "regApp");
        para.put("appId", ssoConfig.getAppId());
        para.put("appHost", ssoConfig.getAppHost());
        para.put("port",ssoConfig.getAppPort() + "");
        para.put("logoutPath", ssoConfig.getAppLogoutServlet());
        para.put("receiveDataPath", ssoConfig.getReceiveDataPath());
        para.put("appBackHost", ssoConfig.getAppBackHost());
        para.put("appBackPort",ssoConfig.getAppBackPort()+"");
        // 需支持https
        SSOClientUtil.requestRemote(ssoConfig.getServer(), ssoConfig
                .getServerPort(), ssoConfig.getSsoServicePath(), ssoConfig.isInnerSecureEnable(), para);
    }
	private void initSSOConfig(FilterConfig filterConfig) {
		ssoConfig = SSOConfig.getInstance();
		String excludeUrlPattern = filterConfig.getInitParameter("_exclude_urlpattern");
		if (excludeUrlPattern != null && !excludeUrlPattern.equals("")) {
			// A non-empty configured value gets a fixed set of static-file suffix patterns
			// appended after %%; an absent or empty value uses the no-argument constructor, so
			// those suffixes are not added here.
			excludeUrlPattern = excludeUrlPattern+"%%\\.css$|\\.js$|\\.jpg$|\\.gif$|\\.png$|\\.gzjs$|\\.gzcss";
			urlPatternProcessor = new UrlPatternProcessor(excludeUrlPattern);
		} else {
			urlPatternProcessor = new UrlPatternProcessor();
		}
	}

	/**
	 * @throws IOException
	 * @throws ServletException
	 * 
	 *             1 先判断本地是否有localTicket 如果有，对本地localTicket进行确认，如果通过，写入user
	 *             进入下一步;否则，转到获取ticket 2 如果没有local ticket对应的value，则转到获取ticket
	 *             3 获取ticket,将url发送平台，获取ticket，写入user
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		// Added to every response, including those that bypass SSO below.
		res.addHeader("P3P", "CP=CAO PSA OUR");
		setUserIntoCurrentThread(null); // 线程可能是复用的，先清掉上一个请求的user
		// Checks run in this order: SSO disabled, excluded URL, logout URL, existing session user,
		// then the redirect flow; only the first three pass without any login.
		if (!ssoConfig.isSSOEnable()) {
			chain.doFilter(request, response);
			return;
		}
		boolean needFilter = needFilter(req);
		if (!needFilter) {
			log.debug("check the url successfully, need not filter,let's pass it...");
			chain.doFilter(request, response);
			return;
		}
        String reqUrl = req.getRequestURI();
        // Matches any URI ending in /logout, e.g. /app/logout but not /app/logout/ or
        // /app/logout.do; such requests reach the chain with no user in UserHolder.
        if (reqUrl.endsWith("/logout")) {
            log.debug("the request url is logout,pass...");
            chain.doFilter(request, response);
            return;
        }
		// getLocalService makes a new instance per call, so userExists here and localLogin in
		// doFromServer run on different objects and cannot share instance state.
		ISSOLocalService localService = getLocalService();
		boolean hasLogin = localService.userExists(req);
		if (hasLogin) {
			// 把user放入线程并进入下一步
			User user = (User) req.getSession().getAttribute("sso.portal.user");
			setUserIntoCurrentThread(user);
			log.debug("Have logined,pass...");
			if (this.ssoConfig.isUrlFilterEnable()) {
			    checkUrlPerm(req, res, chain);
			} else {
			    chain.doFilter(request, response);
			}
			return; // 通过直接return
		} else {
			// Any value of _fromServer, even empty, marks the request as an answer from the SSO
			// server; without it the flow starts from the local cookie.
			String fromServer = req.getParameter("_fromServer");
			if (fromServer != null) { // 说明从后端校验回来
				doFromServer(req, res, chain);
			} else {
				doLocal(req, res);
			}
			return;
		}
		
		
	}

    private void checkUrlPerm(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        User user = (User) req.getSession().getAttribute("sso.portal.user");
        // The session must hold a User here; doFilter calls this method only on its logged-in
        // branch.
        String userId = user.getId();
        StringBuffer urlBuffer = req.getRequestURL();
        Map params= req.getParameterMap();
        if (!params.isEmpty()) urlBuffer.append("?");
        Iterator iterator= params.keySet().iterator();
        while(iterator.hasNext()){
        	String key=(String)iterator.next();
        	Object value=params.get(key);
            if (value instanceof String){
                urlBuffer.append(key+"="+value).append("&");
            }else if (value instanceof String[]){
                urlBuffer.append(key+"="+((String[])value)[0]).append("&");
            }
        }
        String url=null;
        if(urlBuffer.indexOf("?")>0){
        	url=urlBuffer.substring(0,urlBuffer.length()-1);
        }else{
        	url=urlBuffer.substring(0,urlBuffer.length());
        }
        // Only granted checks are cached, keyed by this exact string, so a denied or failed check
        // is sent to the server again on the next request.
        String result = SSOCache.getUrlPerm(url, userId);
        if (result == null) {// 不在缓存中
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("userId", userId);
            paras.put("url", url);
            try {
                result = SSOClientUtil.requestRemote(ssoConfig.getServer(), ssoConfig
                        .getServerPort(), ssoConfig.getUrlPermPath(),ssoConfig.isInnerSecureEnable(),
                        paras);
                // The server answers "0" to refuse; any other reply is treated as a grant, cached
                // and passed on.
                if ("0".equals(result)) {// 用户权限验证失败
                    outNoPermMsg(req, res);
                } else {
                    SSOCache.putUrlPerm(url, userId);
                    
                    chain.doFilter(req, res);
                }

            } catch (Exception e) {
                // A failed remote call counts as no permission.
                outNoPermMsg(req, res);
            }
        } else {
            chain.doFilter(req, res);
        }
    }
	
	/**
	 * Denial has no page of its own: it is logged and the user is redirected to the portal login.
	 */
	private void outNoPermMsg(HttpServletRequest req, HttpServletResponse res) {
		log.warn("you have no permission to visit this url");
		go2PortalLogin(req,res);
	}
	/**
	 * 判断url是否需要校验权限
	 * @param req
	 * @return true:需要权限验证 false:不需要权限验证
	 */
	private boolean needFilter(HttpServletRequest req) {
		StringBuffer requestURL = req.getRequestURL();
		// True means the exclude processor did not match the full request URL, so SSO handling
		// applies.
		return !urlPatternProcessor.match(requestURL.toString());
	}
	/**
	 * <p>服务器校验信息返回时的处理</p>
	 * <p>注意：如果在返回的参数种含有所需的其它处理，本次的页面嵌入就无法使用，此时要自己写处理代码</p>
	 * @param req
	 * @param res
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	private void doFromServer(HttpServletRequest req, HttpServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		// Each branch either redirects the browser, passes the chain (sendData only) or, on bad
		// input, redirects to the portal login; a successful verifyTicket without _ticket is the
		// one case that does neither.
		String method = req.getParameter("_method");
		String msg = "";
		if ("getTicket".equals(method)) {// 获取到ticket
			String ticketStr = req.getParameter("_ticket");
			// A missing ticket or the value -1 means the server issued none; otherwise the ticket
			// goes straight back to the server for verification.
			if (ticketStr == null || "-1".equals(ticketStr)) {
				log.error("the server response is error,can not get ticket"
						+ method);
				go2PortalLogin(req, res);
				return;
			} else {
				verifyTicket(req, res, ticketStr);
			}
		} else if ("verifyTicket".equals(method)) {// 校验ticket
			String verifyTicketResult = req
					.getParameter("_verifyTicketResult");
			// Anything but the exact string true, including a missing parameter, is a failed
			// verification.
			if (!"true".equals(verifyTicketResult)) {
				msg += "verify ticket error" + verifyTicketResult;
				log.error(msg);
				go2PortalLogin(req, res);
				return;
			} else {
				String ticketStr = req.getParameter("_ticket");
				if (ticketStr != null) {
					log.debug("server vrify ticket ok,begin request portalUser...");
					try {
						requestPortalUser(req, res, ticketStr);
					} catch (Exception e) {
						log.error(e);
						go2PortalLogin(req, res);
						return;
					}
				}
			}
		} else if ("getPortalUser".equals(method)) {
			String portalUserStr = req.getParameter("_portalUser");
			if (portalUserStr == null || "-1".equals(portalUserStr)) {
				msg += "get portalUser error" + portalUserStr;
				log.error(msg);
				go2PortalLogin(req, res);
				return;
			} else {
				try {
					// Session, thread and cookie are set and localLogin runs before regSessionId
					// calls sendRedirect, because the cookie header must be added before the
					// redirect commits the response.
					User user = SSOClientUtil.parsePortalUserXml(portalUserStr);
					req.getSession().setAttribute("sso.portal.user", user);
					setUserIntoCurrentThread(user);
					createCookieWithPortalUser(req, res, user);
					ISSOLocalService localService = getLocalService();
					localService.localLogin(req, res, user);
					
                     // 校验了用户信息之后，注册用户的session id.
                     String sessionId= req.getRequestedSessionId();
                     // Only whether the browser sent a session id is logged, not its value.
                     log.debug("get the sessionId, present: "+(sessionId != null));
					regSessionId(req, res, user);
				} catch (Exception ex) {
					log.error("解析用户xml失败", ex);
					go2PortalLogin(req, res);
				}
				// 转向相应的页面
				return;
			}
		}else if("sendData".equals(method)){
		    // sendData requests need both cmd and data; they then go to the chain unchanged,
		    // without a user being put in the session.
		    String cmd = req.getParameter("cmd");
            String data = req.getParameter("data");
            if(cmd==null||data==null){
                log.error("the server response is error,can not get cmd and data "
                        + method);
                go2PortalLogin(req, res);
                return;
            }else{
                chain.doFilter(req, res);
            }
		} else {
			msg = "the server response is error,the server parameter method is"
					+ method;
			log.error(msg);
			go2PortalLogin(req, res);
			return;
		}

	}

	private void setUserIntoCurrentThread(User user) {
		// doFilter passes null here at the start of every request and the session user on
		// successful paths.
		UserHolder.putUser(user);

	}

    private void regSessionId(HttpServletRequest req, HttpServletResponse res, User user) throws Exception {
        // getRequestedSessionId is the id the browser sent with this request; it is reported to
        // the server together with the app id and user id.
        String sessionId = req.getRequestedSessionId();
        String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8"); // 本地url.
        URL servlerUrl = null;
        if (this.ssoConfig.getPubServerPort() == 80 || this.ssoConfig.getPubServerPort() == 443)
            servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(),ssoConfig.getSsoServicePath());
        else
            servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(), 
                    this.ssoConfig.getPubServerPort(),ssoConfig.getSsoServicePath());

        String severUrlPath = servlerUrl.toString();
        // Query values are appended as given, with no further encoding in this method.
        severUrlPath += "?method=regSessionId"
                + "&url=" + returnUrl + "&appId=" + ssoConfig.getAppId()
                + "&userId=" + user.getId() + "&sessionId="+sessionId;
        log.debug("请求seesionId,server path is"+servlerUrl);
        res.sendRedirect(severUrlPath);
    }

	private void doLocal(HttpServletRequest req, HttpServletResponse res) {
		// The cookie value is whatever createCookieWithTicket stored on an earlier login in this
		// browser.
		String ticketStr = getLocalTicket(req, res);
		if (ticketStr != null) {
			log.debug("local ticket exist,begin verify ticket...");
			verifyTicket(req, res, ticketStr);
		} else {
			log.debug("local ticket does not exist, begin getTicket...");
			try {
				// Exceptions from building the URL or redirecting fall back to the portal login.
				requestTicket(req, res);
			} catch (Exception e) {
				log.error(e);
				go2PortalLogin(req, res);
				return;
			}
		}

	}

	/**
	 * 用SSOTICKET生成user类
	 * @param localTicket
	 * @return
	 */
	private User createUserWithTicket(SSOTicket localTicket) {
		// Copies login name, user id and user name from the ticket; no other User fields are set.
		User user = new User();
		user.setLoginName(localTicket.getLoginName());
		user.setId(localTicket.getUserId());
		user.setName(localTicket.getUserName());
		return user;
	}

	/**
	 * 用portaluser创建localTicketcookie，直接由portaluser转成ssoticket形式，
	 * 性能上优于先由portaluser转成user类再转成ssoticket的方式
	 * @param req
	 * @param res
	 * @param portalUser
	 * @throws Exception 
	 */
	private void createCookieWithPortalUser(HttpServletRequest req,
			HttpServletResponse res, User portalUser) throws Exception {
		// The ticket holds this app's id and the user's login name, id and name; its generated
		// value becomes the localTicket cookie.
		SSOTicket ticket = new SSOTicket();
		ticket.setAppId(ssoConfig.getAppId());
		ticket.setLoginName(portalUser.getLoginName());
		ticket.setUserId(portalUser.getId());
		ticket.setUserName(portalUser.getName());
		createCookieWithTicket(req, res, ticket);
	}

	/**
	 * 在本地创建cookie，把此ticket存入
	 * 
	 * @param req
	 * @param res
	 * @param ssoTicket
	 * @throws Exception 
	 */
	private void createCookieWithTicket(HttpServletRequest req,
			HttpServletResponse res, SSOTicket ssoTicket) throws Exception {
		Cookie cookie = new Cookie("localTicket", ssoTicket
				.generateTicketValue());
		// Domain is the request's server name and path the context path plus /;
		// DefaultSSOLocalService.localLogout repeats both so its zero-age cookie replaces this
		// one.
		cookie.setMaxAge(ssoConfig.getMaxAge());
		cookie.setDomain(req.getServerName());
		cookie.setPath(req.getContextPath() + "/");
		res.addCookie(cookie);
	}

	/**
	 * 将请求地址发向服务器，获取portalUser信息，并设到session中,将ticket发向服务器，不需校验
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	private void requestPortalUser(HttpServletRequest req,
			HttpServletResponse res, String ticket) throws Exception {
		// Redirects to the server's getPortalUser method; the reply handled in doFromServer
		// carries _method=getPortalUser and the user in _portalUser.
		String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8"); // 本地url.
		URL servlerUrl = null;
		if (this.ssoConfig.getPubServerPort() == 80 || this.ssoConfig.getPubServerPort() == 443)
			servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(),ssoConfig.getSsoServicePath());
		else {
			servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(), 
			        this.ssoConfig.getPubServerPort(),ssoConfig.getSsoServicePath());
		    // Logged only when a non-default port is used.
		    log.debug("请求门户用户信息,server path is"+servlerUrl);
		}
		

		String severUrlPath = servlerUrl.toString();
		severUrlPath += "?method=getPortalUser"
				 + "&url=" + returnUrl + "&ticket="
				+ ticket;
		res.sendRedirect(severUrlPath);
	}

	/**
	 * 将请求地址发向服务器，让服务器生成ticket
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	private void requestTicket(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Starts login when there is no local ticket: the server is asked to issue one for this
		// return URL.
		String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8");
		URL servlerUrl = null;
		if (this.ssoConfig.getPubServerPort() == 80 || this.ssoConfig.getPubServerPort() == 443)
			servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(),ssoConfig.getSsoServicePath());
		else {
			servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(), 
			      this.ssoConfig.getPubServerPort(),ssoConfig.getSsoServicePath());
		}
		String severUrlPath = servlerUrl.toString();
		
		severUrlPath += "?method=getTicket" + "&url="
				+ returnUrl;
		log.debug("请求ticket,server path is"+severUrlPath);
		res.sendRedirect(severUrlPath);
	}

	/**
	 * 出现错误了，跳回登录页
	 * 
	 * @param req
	 * @param res
	 */
	private void go2PortalLogin(HttpServletRequest req, HttpServletResponse res) {
		// Builds the login URL on the public server from serverLoginPath, with the same
		// default-port rule as the other redirects.
		try {
			URL url = null;
			if (this.ssoConfig.getPubServerPort() == 80 || this.ssoConfig.getPubServerPort() == 443) {
				url = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(),
						this.ssoConfig.getServerLoginPath());
			} else {
				url = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(), this.ssoConfig.getPubServerPort(),
						this.ssoConfig.getServerLoginPath());
			}

			log.debug("转向门户登陆页面,url is"+url);
			res.sendRedirect(url.toString());
		} catch (MalformedURLException e) {
			// Errors are only logged, so the response is then left without a redirect.
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}

	}

	/**
	 * 将ticket发向服务器校验,需要校验
	 * 
	 * @param req
	 * @param res
	 * @param localTicket
	 */
	private void verifyTicket(HttpServletRequest req, HttpServletResponse res,
			String localTicket) {
		try {
			// Failures building the URL or redirecting are caught here and fall back to the portal
			// login, so callers need no handling.
			String returnUrl = SSOClientUtil.getLocalUrl(req, "UTF-8");
			URL servlerUrl = null;
			if (this.ssoConfig.getPubServerPort() == 80 || this.ssoConfig.getPubServerPort() == 443)
				servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(),ssoConfig.getSsoServicePath());
			else
				servlerUrl = new URL((this.ssoConfig.isSecureEnable() ? "https" : "http"), this.ssoConfig.getPubServer(), 
				      this.ssoConfig.getPubServerPort(),ssoConfig.getSsoServicePath());

			String severUrlPath = servlerUrl.toString();
			severUrlPath += "?method=verifyTicket" + "&url="
					+ returnUrl + "&ticket=" + localTicket;
			res.sendRedirect(severUrlPath);
		} catch (Exception e) {
			log.error(e);
			go2PortalLogin(req, res);
		}
	}

	private String getLocalTicket(HttpServletRequest request,HttpServletResponse res) {
		// Returns the value of the first cookie named localTicket, or null when none matches or no
		// cookies were sent.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if ("localTicket".equals(cookie.getName())) {
					return cookie.getValue();
					
				}
			}
			return null;
		} else {
			return null;
		}

	}

	/**
	 * 取得用来处理根据ticket设置本地session的操作
	 * @return
	 */
	private ISSOLocalService getLocalService(){
		ISSOLocalService localService = null;
		// The configured class needs a public no-argument constructor; any failure to load, create
		// or cast it falls back silently to DefaultSSOLocalService.
		if (ssoConfig.getLocalSessionServiceClass() != null){
			
			try {
				localService = (ISSOLocalService) (Class.forName(ssoConfig.getLocalSessionServiceClass()).newInstance());
			} catch (Exception e) {

				localService = new DefaultSSOLocalService();
			}
		} else {
			localService = new DefaultSSOLocalService();
		}
		return localService;
	}
	public void destroy() {
	}

}
