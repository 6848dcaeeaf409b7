/*
 * Queries user data from the URP server by dn, resource id, user id, role, department, position,
 * group, login name or state. The POST methods each send one named parameter to a fixed /urp/ws
 * action on the host and port read from SSOConfig at class load and cast getValue() to the
 * expected type. The two GET methods instead attach a JSONSerializer and take the return value of
 * execute(). Any RequestException is printed and the method returns null, so every caller must
 * check for null.
 */
package com.dallanex.sso.ws;

import com.dallanex.common.io.http.GetRequest;
import com.dallanex.common.io.http.PostRequest;
import com.dallanex.common.io.http.RequestException;
import com.dallanex.common.json.JSONSerializer;
import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.org.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各种用户相关操作
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WsUserClient {

	/**
	 * URP服务端
	 */
	private static String server = SSOConfig.getInstance().getServer();

	/**
	 * URP端口
	 */
	private static int port = SSOConfig.getInstance().getServerPort();

	/**
	 * 通过dn方式取得用户列表
	 * 
	 * @param dn
	 *            用户分类dn
	 * @return 用户列表
	 */
	public static final List<?> findAllByDN(String dn) {
		// Shares the findAllUser action with findAll(String); the two differ only in sending the
		// argument as dn rather than resId.
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findAllUser.action", false);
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
	 * 通过resId取得用户列表
	 * 
	 * @param resId
	 * @return 用户列表
	 */
	public static final List<?> findAll(String resId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findAllUser.action", false);
		// resId is the only parameter sent, so the dn filter of findAllByDN is absent from this
		// request.
		req.getParameters().put("resId", resId);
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
	 * 通过id取得用户对象
	 * 
	 * @param id
	 *            用户id
	 * @return 用户对象
	 */
	public static final Map findById(String id) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserById.action", false);
		req.getParameters().put("id", id);
		Map map = null;
		try {
			req.execute();
			// Only RequestException is caught; a reply that is not a HashMap raises
			// ClassCastException out of this method.
			map = (HashMap) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 通过dn取得用户列表
	 * 
	 * @param dn
	 *            用户分类dn
	 * @return 用户列表
	 */
	public static final List<?> findByDN(String dn) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByDN.action", false);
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
	 * 通过角色id取得用户列表
	 * 
	 * @param roleId
	 *            角色id
	 * @return 用户列表
	 */
	public static final List<?> findByRoleId(String roleId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByRoleId.action", false);
		// Each findByX method follows the same pattern with only the path and parameter key
		// changed; adding a lookup means copying it with a new action and key.
		req.getParameters().put("roleId", roleId);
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
	 * 通过组织单位id取得用户列表
	 * 
	 * @param departmentId
	 *            组织单位id
	 * @return 用户列表
	 */
	public static final List<?> findByDepartmentId(String departmentId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByDepartmentId.action", false);
		req.getParameters().put("departmentId", departmentId);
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
	 * 通过岗位id取得用户列表
	 * 
	 * @param positionId
	 *            岗位id
	 * @return 用户列表
	 */
	public static final List<?> findByPositionId(String positionId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByPositionId.action", false);
		req.getParameters().put("positionId", positionId);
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
	 * 通过工作组id取得用户列表
	 * 
	 * @param groupId
	 *            工作组id
	 * @return 用户列表
	 */
	public static final List<?> findByGroupId(String groupId) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByGroupId.action", false);
		req.getParameters().put("groupId", groupId);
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
	 * 通过登录名取得用户对象
	 * 
	 * @param loginName
	 *            登录名
	 * @return 用户对象
	 */
	public static final User findByLoginName(String loginName) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByLoginName.action", false);
		req.getParameters().put("loginName", loginName);
		User u = null;
		try {
			req.execute();
			// Here the returned value is cast straight to User instead of a map, so getValue()
			// must yield a User instance or a ClassCastException reaches the caller.
			u = (User) req.getValue();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return u;
	}

	/**
	 * 通过用户状态取用户列表
	 * 
	 * @param state
	 *            用户状态
	 * @return 用户列表
	 */
	public static final List<?> findByState(String state) {
		PostRequest req = new PostRequest(server, port,
				"/urp/ws/findUserByState.action", false);
		// state is passed through as a string without checking it against any known set of values.
		req.getParameters().put("state", state);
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
	 * get请求,返回json对象
	 */
	public static final List<?> findAllTest() {
		// Unlike the POST methods, this GET call sends no parameters and reads the result from
		// execute() once a JSONSerializer is set; getValue() is not used.
		GetRequest req = new GetRequest(server, port,
				"/urp/ws/findAllUser.action", false);
		List list = null;
		JSONSerializer se = new JSONSerializer();
		req.setSerializer(se);
		try {
			// The returned object is cast to List, so a reply of another type throws
			// ClassCastException.
			list = (List) req.execute();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * get请求,通过id取得用户
	 */
	public static final Object findByIdTest(String id) {
		GetRequest req = new GetRequest(server, port,
				"/urp/ws/findUserById.action", false);
		req.getParameters().put("id", id);
		req.getParameters().put("roleId", "张三");
		req.setSerializer(new JSONSerializer());
		// The result is returned as a plain Object with no cast, so no ClassCastException can
		// arise here.
		Object user = null;
		try {
			user = req.execute();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Fetches users for a fixed resId, prints the list, then prints its first element as a
		// map.
		List list = findAll("8a8aa6563ada3ceb013addcbf7470003");
		System.out.println(list);
		Map map = (HashMap) list.get(0);
		System.out.println(map);
	}

}
