/*
 * Asks the URP server whether a user may access a resource URL. The one-argument form takes the
 * user from UserHolder and delegates to the two-argument form, which posts id and url and reads a
 * code field from the reply; a missing user or a failed request yields false.
 */
package com.dallanex.sso.ws;

import com.dallanex.common.io.http.PostRequest;
import com.dallanex.common.io.http.RequestException;
import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.UserHolder;
import com.dallanex.sso.org.User;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限相关操作
 */
@SuppressWarnings("rawtypes")
public class WsPermissionClient {

	/**
	 * URP服务端
	 */
	private static String server = SSOConfig.getInstance().getServer();

	/**
	 * URP端口
	 */
	private static int port = SSOConfig.getInstance().getServerPort();

	/**
	 * 判断当前用户是否有操作某个资源的权限
	 * 
	 * @param url
	 *            资源
	 * @return true有权限 false无权限
	 */
	public static final boolean hasPermission(String url) {
		User u = UserHolder.get();
		// With no user bound in UserHolder, no request is made and access is denied.
		if (u != null) {
			return hasPermission(u.getId(), url);
		}
		return false;
	}

	/**
	 * 判断用户是否有操作某个资源的权限
	 * 
	 * @param userId
	 *            用户id
	 * @param url
	 *            资源
	 * @return true有权限 false无权限
	 */
	public static final boolean hasPermission(String userId, String url) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/hasPermission.action", false);
		Map param = req.getParameters();
		param.put("id", userId);
		param.put("url", url);
		Map map = null;
		try {
			req.execute();
			map = (HashMap) req.getValue();
			String code = map.get("code").toString();
			// Any code other than "0" grants access: code "1" returns true, code "0" returns
			// false.
			if (!code.equals("0"))
				return true;
			else
				return false;
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		boolean flag = hasPermission("8a8aa656396bd50201396bd66c1c0001", "http://127.0.0.1:8888/hfMngBusi/goodsinf/index.do");
		System.out.println(flag);
	}

}
