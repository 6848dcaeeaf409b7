/*
 * A bean for the signed-in user's details as the portal sends them. The filters keep it in the
 * HTTP session under SSOConst.PORTAL_SESSION_NAME, and UserHolder hands the same object to code
 * running for the request. It implements Serializable so that sessions holding it can be stored.
 * Every field starts as null, and gender is an Integer, so a missing gender stays null rather than
 * 0.
 */
package com.dallanex.sso.org;

import java.io.Serializable;

/**
 * 单点登录用户，门户返回的用户信息
 */
public class User implements Serializable {

	/**
	 * A fixed value lets a stored session be read back by another build for as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 用户id
	 */
	private String id;

	/**
	 * 登录名
	 */
	private String loginName;

	/**
	 * 用户真实名称
	 */
	private String name;

	/**
	 * 组织单位id
	 */
	private String departmentId;

	/**
	 * 组织单位名称
	 */
	private String departmentName;

	/**
	 * 用户dn
	 */
	private String dn;

	/**
	 * 电子邮件
	 */
	private String email;

	/**
	 * 性别
	 */
	private Integer gender;

	/**
	 * 手机号
	 */
	private String mobileId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Null when no gender was given, so unboxing it to int would throw.
	 */
	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getMobileId() {
		return mobileId;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}
}
