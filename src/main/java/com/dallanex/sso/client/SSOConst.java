/*
 * Holds the session attribute name under which the portal user is stored.
 */
package com.dallanex.sso.client;

/**
 * Constants definition
 */
public class SSOConst {
	
	public static final String PORTAL_SESSION_NAME = "sso.portal.user";
	
}
