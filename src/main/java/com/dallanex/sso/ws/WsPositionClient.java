/*
 * Retrieves position records from the URP server. Every method opens a fresh PostRequest to a
 * fixed /urp/ws action on the host and port taken from SSOConfig at class load, executes it and
 * casts getValue() to a List or HashMap; a RequestException is only printed, leaving a null return
 * for the caller to handle.
 */
package com.dallanex.sso.ws;

import com.dallanex.common.io.http.PostRequest;
import com.dallanex.common.io.http.RequestException;
import com.dallanex.sso.SSOConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 岗位相关操作
 */
@SuppressWarnings("rawtypes")
public class WsPositionClient {

	/**
	 * URP服务端
	 */
	private static String server = SSOConfig.getInstance().getServer();

	/**
	 * URP端口
	 */
	private static int port = SSOConfig.getInstance().getServerPort();

	/**
	 * 取得所有岗位列表
	 * 
	 * @return 岗位列表
	 */
	public static final List<?> findAll() {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findAllPosition.action", false);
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
	 * 通过id取得岗位
	 * 
	 * @param id
	 *            岗位id
	 * @return 岗位对象
	 */
	public static final Map findById(String id) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findPositionById.action", false);
		req.getParameters().put("id", id);
		Map map = null;
		try {
			req.execute();
			// The cast sits inside the try, but only RequestException is caught, so a non-HashMap
			// reply throws ClassCastException to the caller.
			map = (HashMap) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 通过dn取得岗位列表
	 * 
	 * @param dn
	 *            字典表编号
	 * @return 岗位列表
	 */
	public static final List<?> findByDN(String dn) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findPositionByDN.action", false);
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
