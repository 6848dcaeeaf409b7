package com.dallanex.sso;

import org.eclipse.jetty.server.Server;
import org.junit.rules.ExternalResource;

import stubs.urp.StandInUrpServer;

/**
 * Starts the stand-in SSO server at the serverPort of ssoConfig.properties for a test class.
 */
public class StandInUrp extends ExternalResource {

	private Server server;

	protected void before() throws Throwable {
		server = StandInUrpServer.start(SSOConfig.getInstance().getServerPort());
	}

	protected void after() {
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
