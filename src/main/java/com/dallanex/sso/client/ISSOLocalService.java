package com.dallanex.sso.client;

import com.dallanex.sso.SSOTicket;
import com.dallanex.sso.org.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: 用来处理根据ticket设置本地session的操作
 * 
 */
public interface ISSOLocalService {
	
	/**
	 * 检查user是否登陆过
	 * @param request
	 */
    public boolean userExists(HttpServletRequest request);
	
	/**
	 * 根据ssoTicket设置本地session,此ticket是经过后端系统校验过的
	 * 一般这里都不需要了，除非在直接校验的情况下要用
	 * @param request
	 * @param ticket
	 */
	public void localLogin(HttpServletRequest request,HttpServletResponse response,SSOTicket ticket); 


	/**
	 * 直接用从门户拿到的用户信息设置session
	 * @param request
	 * @param portalUser
	 */
	public void localLogin(
			HttpServletRequest request, HttpServletResponse response,
			User portalUser);
	
    /**
     * 退出时清空session
     * @param req
     * @param res
     */
    public void localLogout(HttpServletRequest req, HttpServletResponse res);
}
