package com.dallanex.sso.org;

/**
 * 组织结构类型，OrgUtil 的返回值
 */
public class Orgnization {
}
