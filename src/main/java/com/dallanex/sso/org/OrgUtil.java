/*
 * Static lookups that relate a single-sign-on user to its department, roles, positions, groups and
 * organization, and map roles, positions and groups back to users or organizations by id. Every
 * method returns null for any argument, so callers must treat null as no result.
 */
package com.dallanex.sso.org;

import java.util.List;

/**
 * 用于对单点登录用户附加的系统中组织结构的使用，类似于角色的使用。
 * 
 */
public class OrgUtil {

	public static User getUser(String userId) {
		return null;
	}

	public static Department getDepartmentByUser(String userId) {
		return null;
	}

	public static List<Role> getRolesByUser(String userId) {
		return null;
	}

	public static List<Position> getPositionsByUser(String userId) {
		return null;
	}

	public static List<Group> getGroupsByUser(String userId) {
		return null;
	}

	public static Orgnization getOrgByUser(String userId) {
		return null;
	}

	public static List<User> getUsersByRole(String roleId) {
		return null;
	}

	public static Orgnization getOrgByRole(String roleId) {
		return null;
	}

	public static List<User> getUsersByPosition(String positionId) {
		return null;
	}

	public static Orgnization getOrgByPosition(String positionId) {
		return null;
	}

	public static List<User> getUsersByGroup(String groupId) {
		return null;
	}

	public static List<Role> getRolesByGroup(String groupId) {
		return null;
	}
}
