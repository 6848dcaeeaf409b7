/*
 * Looks up roles on the URP server: all roles, one role by id, child roles by dn, roles by name
 * and roles held by a user. Each method posts to its own /urp/ws action on the host and port fixed
 * from SSOConfig at class load, passing its single argument under a matching key, and casts
 * getValue() to a List or HashMap. Request failures are printed and returned as null.
 */
package com.dallanex.sso.ws;

import com.dallanex.common.io.http.PostRequest;
import com.dallanex.common.io.http.RequestException;
import com.dallanex.sso.SSOConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色相关操作
 */
@SuppressWarnings("rawtypes")
public class WsRoleClient {

	/**
	 * URP服务端
	 */
	private static String server = SSOConfig.getInstance().getServer();

	/**
	 * URP端口
	 */
	private static int port = SSOConfig.getInstance().getServerPort();

	/**
	 * 取得所有角色列表
	 * 
	 * @return 角色列表
	 */
	public static final List<?> findAll() {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findAllRole.action", false);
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
	 * 通过id取得角色对象
	 * 
	 * @param id
	 *            角色id
	 * @return 角色对象
	 */
	public static final Map findById(String id) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findRoleById.action", false);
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
	 * 通过dn取得子角色列表
	 * 
	 * @param dn
	 *            字典表编号
	 * @return 子角色列表
	 */
	public static final List<?> findByDN(String dn) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findRoleByDN.action", false);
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
	 * 通过角色Name取得角色列表
	 * 
	 * @param roleName
	 *            角色名称
	 * @return 角色列表
	 */
	public static final List<?> findByRoleName(String roleName) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findRoleByRoleName.action", false);
		// The result is cast to a List rather than a single map, unlike findById.
		req.getParameters().put("roleName", roleName);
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
	 * 通过用户ID取得角色列表
	 * 
	 * @param userId
	 * 			用户Id
	 * @return 角色列表
	 */
	public static final List<?> findByUserId(String userId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findRoleByUserId.action", false);
		// This action receives the user under the key userId, while findById sends its argument
		// under id.
		req.getParameters().put("userId", userId);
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
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs one findByUserId request with a fixed user id and prints the list, which prints
		// null when the request failed.
		List list = findByUserId("8a8aa6563b179ca9013b18a935850002");
		System.out.println(list);
	}

}
