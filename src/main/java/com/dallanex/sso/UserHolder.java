/*
 * Keeps one User per thread: putUser stores it for the calling thread, and get returns it, or null
 * if that thread stored none.
 */
package com.dallanex.sso;

import com.dallanex.sso.org.User;

/**
 * 用户存储类 存储在ThreadLocal中的全局对象<br>
 * 该类存储当前用户<br>
 */
public class UserHolder {
	private static ThreadLocal<User> currentUser = new ThreadLocal<User>();

	/**
	 * 获取用户user对象
	 * 
	 * @return
	 */
	public static User get() {
		return currentUser.get();
	}

	/**
	 * 将用户user设置到current对象中
	 * 
	 * @param user
	 */
	public static void putUser(User user) {
		currentUser.set(user);
	}
}
