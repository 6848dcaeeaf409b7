/*
 * Reads work-group data from the URP server: each call posts to its own /urp/ws endpoint using the
 * server and port read once from SSOConfig at class load, then casts the returned value to a List
 * or HashMap. On RequestException the stack trace is printed and null is returned, so null means
 * either a failed call or no value.
 */
package com.dallanex.sso.ws;

import com.dallanex.common.io.http.PostRequest;
import com.dallanex.common.io.http.RequestException;
import com.dallanex.sso.SSOConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作组相关操作
 */
@SuppressWarnings("rawtypes")
public class WsGroupClient {

	/**
	 * URP服务端
	 */
	private static String server = SSOConfig.getInstance().getServer();

	/**
	 * URP端口
	 */
	private static int port = SSOConfig.getInstance().getServerPort();

	/**
	 * 取得所有工作组列表
	 * 
	 * @return 工作组列表
	 */
	public static final List<?> findAll() {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findAllGroup.action", false);
		List list = null;
		try {
			req.execute();
			list = (List) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 通过id取得工作组
	 * 
	 * @param id
	 *            工作组id
	 * @return 工作组对象
	 */
	public static final Map findById(String id) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findGroupById.action", false);
		req.getParameters().put("id", id);
		Map map = null;
		try {
			req.execute();
			map = (HashMap) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 通过dn取得工作组列表
	 * 
	 * @param dn
	 *            字典表编号
	 * @return 工作组列表
	 */
	public static final List<?> findByDN(String dn) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findGroupByDN.action", false);
		// The dn is sent under the key "dn" exactly as given, without trimming or validation.
		req.getParameters().put("dn", dn);
		List list = null;
		try {
			req.execute();
			list = (List) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return list;
	}

}
