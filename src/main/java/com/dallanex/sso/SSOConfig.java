/*
 * Holds the SSO client's settings in a single shared object, created on first use and filled from
 * the classpath resource config/sso/ssoConfig.properties. getInstance builds the object and runs
 * init, which reads every key, converts the numeric ones and passes the values through the
 * setters. A default declared on a field survives only where init skips that setter for a missing
 * key. Flag settings are kept as strings and turned into booleans by the is...Enable methods.
 * Callers such as SSOTicket.generateCookie all read the same instance, so a setter call later
 * changes the setting for every caller.
 */
package com.dallanex.sso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SSOConfig {

	/**
	 * sso server ip
	 */
	private String server;
	
	/**
	 * sso service port
	 */
	private int serverPort;
	
	/**
	 * Defaults to "false", and setInnerSecure turns a null back into "false", so this field is
	 * never null. isInnerSecureEnable is false unless the text is "true" in any letter case.
	 */
	private String innerSecure = "false";
	
	public String getAppBackHost() {
		return appBackHost;
	}

	public void setAppBackHost(String appBackHost) {
		this.appBackHost = appBackHost;
	}

	public int getAppBackPort() {
		return appBackPort;
	}

	public void setAppBackPort(int appBackPort) {
		this.appBackPort = appBackPort;
	}

	/**
	 * the page for login
	 */
	private String serverLoginPath;
	/**
	 * mark use secure request or not
	 */
	private String secure = "false";
	/**
	 * live time of cookie
	 */
	private int maxAge = 0;

	/**
	 * appId
	 */
	private String appId;

	/**
	 * session service class
	 */
	private String localSessionServiceClass;

	private String appHost;
	
	private String appBackHost;
	/**
	 * app port
	 */
	private int appPort;
	
	/**
	 * app backend port
	 */
	private int appBackPort;
	/**
	 * urlFilter enable or not
	 */
	private boolean urlFilterEnable = false;
	
	/**
	 *  the path for url permission check
	 */
	private String urlPermPath = "/urp/ws/urlPerm.action";
	
	private String receiveDataPath;
	
	private String proxyPage;
	
	public String getProxyPage() {
		return proxyPage;
	}

	public void setProxyPage(String proxyPage) {
		this.proxyPage = proxyPage;
	}

	private String pubServer;
	
	public String getPubServer() {
		return pubServer;
	}

	public void setPubServer(String pubServer) {
		this.pubServer = pubServer;
	}

	public int getPubServerPort() {
		return pubServerPort;
	}

	public void setPubServerPort(int pubServerPort) {
		this.pubServerPort = pubServerPort;
	}

	private int pubServerPort;

	public void setReceiveDataPath(String receiveDataPath){
		this.receiveDataPath = receiveDataPath;
	}
	
	public String getReceiveDataPath(){
		return receiveDataPath;
	}
	
	public boolean isUrlFilterEnable() {
		return urlFilterEnable;
	}

	/**
	 * Unlike the other flags, the text must equal "true" exactly: "TRUE", " true" and a missing
	 * property (null) all give false.
	 */
	public void setUrlFilterEnable(String urlFilterEnable) {
		this.urlFilterEnable = "true".equals(urlFilterEnable);
	}
	
	public String getInnerSecure() {
		return innerSecure;
	}

	public void setInnerSecure(String innerSecure) {
		// A missing innerSecure key reaches here as null from init and is stored as "false".
		if(innerSecure == null){
			innerSecure = "false";
		}
		this.innerSecure = innerSecure;
	}
	
	public String getUrlPermPath() {
		return urlPermPath;
	}

	public void setUrlPermPath(String urlPermPath) {
		this.urlPermPath = urlPermPath;
	}
	
	

	/**
	 * 设置本地应用的端口号
	 * 
	 * @param appPort
	 */
	public void setAppPort(int appPort) {
		this.appPort = appPort;
	}

	public int getAppPort() {
		return appPort;
	}

	/**
	 * app logout servlet path
	 */
	private String appLogoutServlet = "/ssoClient/logout";

	private String ssoServicePath;

	/**
	 * 获取本地系统地址
	 * 
	 * @return
	 */
	public String getAppHost() {
		return appHost;
	}

	/*************************************************************************************
	* 获取app logout servlet
	* 返回设置的app logout servlet ，如果未配置，则返回默认的/ssoClient/logout
	**************************************************************************************/
	public String getAppLogoutServlet() {
		// A null set through setAppLogoutServlet is replaced on first read, so callers always get
		// a path. init calls the setter only when the key exists.
		if (appLogoutServlet == null) {
			appLogoutServlet = "/ssoClient/logout";
		}
		return appLogoutServlet;
	}

	public void setAppLogoutServlet(String appLogoutServlet) {
		this.appLogoutServlet = appLogoutServlet;
	}

	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}

	/**
	 * is use sso or not
	 */
	private String enable = "true";

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	/**
	 * Synchronized so that concurrent first calls build and load the object only once. If init
	 * throws a RuntimeException, the half-filled object is dropped and the exception is rethrown.
	 * An example is NumberFormatException from Integer.parseInt on a missing or non-numeric
	 * serverPort. The next call then tries the load again instead of returning partial settings.
	 */
	public static synchronized SSOConfig getInstance() {
		if (instance == null) {
			instance = new SSOConfig();
			try {
				init();
			} catch (RuntimeException e) {
				instance = null;
				throw e;
			}
		}
		return instance;
	}

	/**
	 * @return is use secure transfer or not
	 */
	public boolean isSecureEnable() {
		// Null (secure key absent) or any text other than "true" in any case gives false. This
		// value sets the Secure flag on cookies written by SSOTicket.generateCookie.
		return "true".equalsIgnoreCase(secure);
	}

	/**
	 * @return is use inner secure transfer or not
	 */
	public boolean isInnerSecureEnable(){
		return "true".equalsIgnoreCase(innerSecure);
	}
	
	/**
	 * @return is use sso or not
	 */
	public boolean isSSOEnable() {
		// init passes the enable property straight through. A file without that key therefore
		// replaces the default "true" with null, and this returns false.
		return "true".equalsIgnoreCase(enable);
	}

	public String getServer() {
		return server;
	}

	/**
	* 设置SSO服务器域名
	 * @param server
	 */
	public void setServer(String server) {
		this.server = server;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * @return the serverLoginPath
	 */
	public String getServerLoginPath() {
		return serverLoginPath;
	}

	/**
	 * @param serverLoginPath the serverLoginPath to set
	 */
	public void setServerLoginPath(String serverLoginPath) {
		this.serverLoginPath = serverLoginPath;
	}

	/**
	 * use secure transfer or not
	 * @return
	 */
	public String getSecure() {
		return secure;
	}

	/**
	 * use secure transfer or not
	 * @param secure
	 */
	public void setSecure(String secure) {
		this.secure = secure;
	}

	/**
	 * live time of cookie
	 * @return
	 */
	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return the localSessionServiceClass
	 */
	public String getLocalSessionServiceClass() {
		return localSessionServiceClass;
	}

	/**
	 * @param localSessionServiceClass the localSessionServiceClass to set
	 */
	public void setLocalSessionServiceClass(String localSessionServiceClass) {
		this.localSessionServiceClass = localSessionServiceClass;
	}

	/**
	 * 获取sso servlet 路径
	 * 
	 * @return
	 */
	public String getSsoServicePath() {
		return ssoServicePath;
	}

	/**
	 * 设置sso servlet 路径
	 * 
	 * @param ssoServicePath
	 */
	public void setSsoServicePath(String ssoServicePath) {
		this.ssoServicePath = ssoServicePath;
	}

	/**
	 * Private, so the only instance is the one built by getInstance.
	 */
	private SSOConfig() {
	}

	/**
	 * Assigned only inside the synchronized getInstance. init, which runs from it, fills it.
	 */
	private static SSOConfig instance = null;

	/**
	 * Must run only from getInstance after instance is assigned, since every setter call goes
	 * through the static field. serverPort, pubServerPort, maxAge and appBackPort are parsed into
	 * locals before the first setter. A bad value in any of them stops the load before any setting
	 * is applied.
	 */
	private static void init() {
		Properties p = new Properties();
		// Looked up through the calling thread's context class loader rather than this class's own
		// loader. try-with-resources closes the stream after loading.
		try (InputStream in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("config/sso/ssoConfig.properties")) {
			p.load(in);

			String server = p.getProperty("server");
			// serverPort, pubServerPort, maxAge and appBackPort are required. Integer.parseInt
			// throws NumberFormatException for a missing (null) or non-numeric value, which
			// getInstance treats as a failed load.
			int serverPort = Integer.parseInt(p.getProperty("serverPort"));
			int pubServerPort = Integer.parseInt(p.getProperty("pubServerPort"));
			String serverLoginPath = p.getProperty("serverLoginPath");
			String secure = p.getProperty("secure");
			int maxAge = Integer.parseInt(p.getProperty("maxAge"));
			String appId = p.getProperty("appId");
			String localSessionServiceClass = p
					.getProperty("localSessionServiceClass");
			String ssoServicePath = p.getProperty("ssoServicePath");
			String appHost = p.getProperty("appHost");
			String appBackHost = p.getProperty("appBackHost");
			int appBackPort = Integer.parseInt(p.getProperty("appBackPort"));
			String appLogoutServlet = p.getProperty("appLogoutServlet");
			String receiveDataPath = p.getProperty("receiveDataPath");
			String innerSecure = p.getProperty("innerSecure");

			instance.setServer(server);
			instance.setServerPort(serverPort);
			instance.setInnerSecure(innerSecure);
			instance.setServerLoginPath(serverLoginPath);
			instance.setSecure(secure);
			instance.setMaxAge(maxAge);
			instance.setAppId(appId);
			instance.setLocalSessionServiceClass(localSessionServiceClass);
			// No default is applied here; see isSSOEnable for what a missing key gives.
			instance.setEnable(p.getProperty("enable"));
			instance.setUrlFilterEnable(p.getProperty("urlFilterEnable"));
			// urlPermPath is optional. It is set only when present, so "/urp/ws/urlPerm.action"
			// stays otherwise; appLogoutServlet below follows the same rule.
			if (p.getProperty("urlPermPath") != null) {
				instance.setUrlPermPath(p.getProperty("urlPermPath"));
			}
			instance.setAppHost(appHost);
			instance.setAppBackHost(appBackHost);
			instance.setAppBackPort(appBackPort);
			instance.setPubServerPort(pubServerPort);
			if (appLogoutServlet != null) {
				instance.setAppLogoutServlet(appLogoutServlet);
			}
			instance.setReceiveDataPath(receiveDataPath);

			// appPort is optional and parsed only when present, so without the key it stays 0. A
			// present but non-numeric value still throws NumberFormatException.
			String appPortStr = p.getProperty("appPort");
			if (appPortStr != null) {
				int appPort = Integer.parseInt(appPortStr);
				instance.setAppPort(appPort);
			}
			instance.setSsoServicePath(ssoServicePath);
			instance.setPubServer(p.getProperty("pubServer"));
			// Without a pubServer key the public server name falls back to server. pubServerPort
			// has no such fallback and is always required.
			if (instance.getPubServer() == null){
				instance.setPubServer(instance.getServer());
			}
			instance.setProxyPage(p.getProperty("proxyPage"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
