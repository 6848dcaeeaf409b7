/*
 * Tests SSOConfig's lazy singleton against settings text written in the test. settings() clears
 * the static instance field by reflection and installs a context class loader that serves that
 * text. restore() puts back the loader and the kept instance after each test.
 */
package com.dallanex.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class SSOConfigTest {

	private final ClassLoader loader = Thread.currentThread().getContextClassLoader();

	private Field instance;

	private Object kept;

	/** the next getInstance reads these settings in place of the settings file */
	private void settings(final String properties) throws Exception {
		instance = SSOConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Kept so that later tests get the singleton loaded from the real file back.
		kept = instance.get(null);
		instance.set(null, null);
		Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
			public InputStream getResourceAsStream(String name) {
				// Returns the same bytes for any resource name, so every file SSOConfig reads gets
				// these settings.
				return new ByteArrayInputStream(properties.getBytes());
			}
		});
	}

	@After
	public void restore() throws Exception {
		Thread.currentThread().setContextClassLoader(loader);
		instance.set(null, kept);
	}

	@Test
	public void optionalSettingsMayBeLeftOut() throws Exception {
		settings("serverPort=8081\npubServerPort=8081\nmaxAge=-1\nappBackPort=8080\n");
		SSOConfig cfg = SSOConfig.getInstance();
		assertFalse(cfg.isUrlFilterEnable());
		assertEquals("/urp/ws/urlPerm.action", cfg.getUrlPermPath());
	}

	@Test
	public void aFailedLoadIsNotKept() throws Exception {
		// The port settings are missing, so loading throws NumberFormatException. The second pass
		// checks that the failed load left no instance behind and that the next call tries again.
		settings("server=localhost\n");
		for (int i = 0; i < 2; i++) {
			try {
				SSOConfig.getInstance();
				fail();
			} catch (NumberFormatException expected) {
			}
		}
	}
}
