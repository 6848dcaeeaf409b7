/*
 * Servlet filter that lets requests to blacklisted paths through only when the SSO server grants
 * the session user access to the full URL. init must run first to load the comma-separated
 * blackList patterns; doFilter passes other paths straight on, and checkUrlAclPerm consults
 * SSOCache, then the server, caching only grants. Denials and errors redirect to the server's
 * login page.
 */
package com.dallanex.sso.client;

import com.dallanex.sso.SSOConfig;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.AntPathMatcher;

/**
 * url访问权限  过滤器
 * 
 */
public class SSOUrlAclFilter implements Filter {
	
	private AntPathMatcher matcher;
	private SSOConfig ssoConfig;
	
	private String[] blackList = new String[0];
	private static Log log = LogFactory.getLog(SSOUrlAclFilter.class);
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String blackListParam = filterConfig.getInitParameter("blackList");
		// Without the parameter the list stays empty and every request passes; entries are not
		// trimmed.
		if (blackListParam != null) {
			blackList=blackListParam.split(",");
		}
		ssoConfig = SSOConfig.getInstance();
		matcher = new AntPathMatcher();
	}
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req= (HttpServletRequest)request;
		HttpServletResponse res= (HttpServletResponse)response;
		String uri = req.getRequestURI();
		String contextPath = req.getContextPath();
		// Patterns match the in-app path: "/app/admin/x.do" under context "/app" becomes
		// "/admin/x.do".
		uri = uri.substring(contextPath.length());
		if (!hasMatch(uri)) {	// 文件不在黑名单里面，直接继续
			chain.doFilter(request, response);
			return;
		}
		checkUrlAclPerm(req,res,chain);
	}

	@SuppressWarnings("rawtypes")
	private void checkUrlAclPerm(HttpServletRequest req,
			HttpServletResponse res,FilterChain chain)  throws IOException, ServletException{
		
		// Same key as SSOConst.PORTAL_SESSION_NAME.
		User user =  (User) req.getSession().getAttribute("sso.portal.user");
		
		String userId = user.getId();					// 用户id
		
		StringBuffer urlBuffer =req.getRequestURL();		// url地址
		Map params = req.getParameterMap();
		if (!params.isEmpty()) urlBuffer.append("?");
		// Only the first value of each parameter is used, unencoded, in the container's map order.
		for(Iterator iterator = params.keySet().iterator();iterator.hasNext();){
			String key = (String)iterator.next();
			Object value = params.get(key);
			if(value instanceof  String){
				urlBuffer.append(key + "=" +value).append("&");
			}else if(value instanceof String[]){
				urlBuffer.append(key + "=" +((String[])value)[0]).append("&");
			}
		}
		
		String url = null;
		if(urlBuffer.indexOf("?") >0){
			url = urlBuffer.substring(0,urlBuffer.length()-1);
		}else{
			url = urlBuffer.substring(0,urlBuffer.length());
		}
		
		// A non-null cache entry means access was granted before, so the server is skipped.
		String result = SSOCache.getUrlPerm(url,userId);
		
		if(result == null){			//缓存为空，需访问服务器，查看权限
			 Map paras = new HashMap();
			 paras.put("userId", userId);
			 paras.put("url", url);
			 try {
				// With a null serializer the reply is expected as a Map with a code entry.
				Map resultMap = (Map) SSOClientUtil.requestRemote(ssoConfig.getServer(),
						ssoConfig.getServerPort(),
						"/urp/ws/findUrlAclPerm.action", 
						paras,null);
				result = (String)resultMap.get("code");
				// Codes "1" and "2" grant and are cached; any other code, or a failed call,
				// redirects.
				if("1".equals(result) || "2".equals(result)){
					SSOCache.putUrlPerm(url, userId);
					chain.doFilter(req, res);	//进入路由
					return;
				}else{
					outNoPermMsg(req, res);
					return;
				}
			} catch (Exception e) {
				outNoPermMsg(req,res);
				return;
			}
		}
		chain.doFilter(req, res);	//进入路由
		return;
	}
	
	/**
	 * 输出无权限 信息
	 * @param req
	 * @param res
	 */
	private void outNoPermMsg(HttpServletRequest req,HttpServletResponse res){
		try {
			// Built with isSecureEnable, not isInnerSecureEnable; failures are only logged,
			// leaving the response untouched.
			URL url = new URL((ssoConfig.isSecureEnable() ? "https"
					: "http"), ssoConfig.getServer(),
					ssoConfig.getServerPort(), ssoConfig
							.getServerLoginPath());
		
			res.sendRedirect(url.toString());
		} catch (MalformedURLException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
	}
	private boolean hasMatch(String uri) {
		for (int i = 0; i < blackList.length; i++) {
			if (matcher.match(blackList[i], uri)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void destroy() {
		blackList=null;
	}

}
