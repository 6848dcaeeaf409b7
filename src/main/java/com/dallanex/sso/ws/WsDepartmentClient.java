/*
 * Fetches department data from the URP server over HTTP POST, one request per call to a fixed
 * /urp/ws path. Each method builds a PostRequest against the host and port captured from SSOConfig
 * when the class loads, adds at most one parameter, executes it and casts getValue() to a List or
 * HashMap. A RequestException is printed and turns into a null result, so callers must check for
 * null.
 */
package com.dallanex.sso.ws;

import com.dallanex.common.io.http.PostRequest;
import com.dallanex.common.io.http.RequestException;
import com.dallanex.sso.SSOConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织单位相关操作
 */
@SuppressWarnings("rawtypes")
public class WsDepartmentClient {

	/**
	 * URP服务端
	 */
	private static String server = SSOConfig.getInstance().getServer();

	/**
	 * URP端口
	 */
	private static int port = SSOConfig.getInstance().getServerPort();

	/**
	 * 取得组织单位列表
	 * 
	 * @return 组织单位列表
	 */
	public static final List<?> findAll() {
		// A new request is built on every call, so no request state is shared between calls or
		// threads.
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findAllDepartment.action", false);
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
	 * 通过id取得组织单位对象
	 * 
	 * @param id
	 *            组织单位id
	 * @return 组织单位对象
	 */
	public static final Map findById(String id) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findDepartmentById.action", false);
		req.getParameters().put("id", id);
		Map map = null;
		try {
			req.execute();
			// Only RequestException is caught, so a value that is not a HashMap raises
			// ClassCastException to the caller.
			map = (HashMap) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 通过dn取得子组织单位列表
	 * 
	 * @param dn
	 * @return 子组织单位列表
	 */
	public static final List<?> findByDN(String dn) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findDepartmentByDN.action", false);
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

	/**
	 * 通过orgId取得组织单位列表
	 * 
	 * @param orgId 组织机构id
	 * @return 组织单位列表
	 */
	public static final List<?> findByOrgId(String orgId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findDepartmentByOrgId.action", false);
		req.getParameters().put("orgId", orgId);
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
