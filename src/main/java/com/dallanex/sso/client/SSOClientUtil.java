/*
 * Helper routines for an SSO client: GET calls to the SSO server, parsing of its XML replies into
 * a Msg or User, and rebuilding the current request URL without SSO bookkeeping parameters. Every
 * requestRemote overload funnels into the six-argument one, which builds a GetRequest, copies
 * non-null parameters into it and executes it; the shorter forms only fix the serializer and the
 * secure flag. Both parsers prepend an XML declaration and refuse DOCTYPE before reading.
 */
package com.dallanex.sso.client;

import com.dallanex.common.io.Serializer;
import com.dallanex.common.io.http.GetRequest;
import com.dallanex.common.util.StringSerializer;
import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.SSOTicket;
import com.dallanex.sso.org.User;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SSOClientUtil {

	
	/**
	 * 
	 * 远程访问 ：与服务器服务 进行交互
	 * @param host
	 * @param port
	 * @param path
	 * @param secure
	 * @param parameters
	 * @return
	 * @throws Exception
	 */
	public static String requestRemote(String host,int port,String path,boolean secure,Map parameters)throws Exception{
		// The StringSerializer makes the reply text, which is why the cast to String holds.
		return (String)requestRemote(host,port,path,secure,parameters,new StringSerializer());
	}
	
	/**
	 * 
	 * 远程访问 ：与服务器服务 进行交互
	 * @param host
	 * @param port
	 * @param path
	 * @param secure
	 * @param parameters
	 * @return
	 * @throws Exception
	 */
	
	public static Object requestRemote(String host,int port,String path,boolean secure, Map parameters,Serializer se)throws Exception{
		GetRequest getRequest = new GetRequest(host, port, path, secure);

		// With a null serializer GetRequest keeps its own default, so callers must cast the result
		// to whatever that yields.
		if (se!=null) {
			getRequest.setSerializer(se);
		}
		// Keys and values must be Strings or the casts fail; a null value is skipped, so that
		// parameter is not sent.
		Set keys = parameters.keySet();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			// 参数名字
			String key = (String) iterator.next();
			// 参数值
			String value =(String) parameters.get(key);
			if (null==value) {
				continue;
			}
			// 参数添加
			getRequest.getParameters().add(key,value);
		}
		return getRequest.execute();
	}
	
	/**
	 * 
	 * 远程访问（非https）
	 * @param host
	 * @param port
	 * @param path
	 * @param parameters
	 * @return
	 * @throws Exception
	 */
	
	public static String requestRemote(String host,int port,String path,Map parameters)throws Exception{
		return requestRemote(host, port, path, false, parameters);
	}
	public static Object requestRemote(String host,int port,String path,Map parameters,Serializer se)throws Exception{
		return requestRemote(host, port, path, false, parameters,se);
	}
	
	/**
	 * The secure flag comes from isInnerSecureEnable rather than isSecureEnable.
	 */
	public static String requestRemote(SSOConfig ssoConfig,String path,Map parameters)throws Exception{
		return requestRemote(ssoConfig.getServer(), ssoConfig.getServerPort(), path, ssoConfig.isInnerSecureEnable(), parameters);
	}
	
	/**
	 * 解析xml 对象
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Msg parseMsgXml(String xml) throws Exception {
		// Input is a bare element, e.g. "<result><code>1</code><msg>ok</msg></result>", which
		// yields a Msg with code 1 and msg "ok".
		xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append(xml).toString();
		Document doc;
		try {
			// 禁止DOCTYPE，防止外部实体注入
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(new StringReader(xml));
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		// The path selects the root only when it is named result; any other root returns null. A
		// missing or non-numeric code makes parseInt throw.
		List<Element> nl = doc.selectNodes("result");
		for (Iterator iterator = nl.iterator(); iterator.hasNext();) {
			Element tmp = (Element) iterator.next();
			Msg msg = new Msg();
			msg.setCode(Integer.parseInt(tmp.elementText("code")));
			msg.setMsg(tmp.elementText("msg"));
			return msg;
		}
		return null;
	}

	/**
	 * Parse the portal user.
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static User parsePortalUserXml(String xml) throws Exception {
		// The token must be decrypted before the declaration is added, or the reader would parse
		// ciphertext.
		xml = SSOTicket.decryptToken(xml); // 解密token
		xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append(xml).toString();
		Document doc;
		try {
			// 禁止DOCTYPE，防止外部实体注入
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(new StringReader(xml));
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		List<Element> nl = doc.selectNodes("user");
		for (Iterator iterator = nl.iterator(); iterator.hasNext();) {
			Element tmp = (Element) iterator.next();
			User user = new User();
			user.setId(tmp.elementText("id"));
			user.setLoginName(tmp.elementText("loginName"));
			user.setDepartmentId(tmp.elementText("departmentId"));
			user.setDepartmentName(tmp.elementText("departmentName"));
			user.setDn(tmp.elementText("dn"));
			user.setEmail(tmp.elementText("email"));
			// A missing or non-numeric gender throws NumberFormatException and fails the whole
			// parse.
			user.setGender(Integer.valueOf(tmp.elementText("gender")));
			user.setMobileId(tmp.elementText("mobileId"));
			user.setName(tmp.elementText("name"));
			return user;
		}
		return null;
	}

	/**
	 * Keeps the first comma-separated part of a DN minus its first five characters:
	 * "user=管理员,o=dallanex" gives "管理员".
	 */
	private static String getNamefromDn(String dn) {
		String[] dns = dn.split(",");
		String name = dns[0];
		name = name.substring(5);
		return name;
	}

	/**
	 * Parameter names getLocalUrl leaves out, compared exactly and case-sensitively.
	 */
	private static String[] filters = { "_fromServer", "_portalUser", "_ticket",
			"_method", "_verifyTicketResult" };

	@SuppressWarnings("unchecked")
	public static String getLocalUrl(HttpServletRequest request, String encoding) {
		URL servlerUrl = null;
		try {
			servlerUrl = new URL((request.isSecure() ? "https" : "http"),
					request.getServerName(), request.getServerPort(), request
							.getRequestURI());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		// Holds scheme, host, port and URI only; the query is rebuilt below from the parameters.
		String url = servlerUrl.toString();

		Enumeration paramNames = request.getParameterNames();
		StringBuffer query = new StringBuffer();
		try {
			while (paramNames.hasMoreElements()) {
				String param = (String) paramNames.nextElement();

				if (existsFilter(param))
					continue;

				String[] values = request.getParameterValues(param);
				// Each value becomes its own pair: a=1, _ticket=x, b=2 and 3 give "&a=1&b=2&b=3",
				// whose leading '&' is later turned into '?'.
				for (int i = 0; i < values.length; i++) {
					query.append('&');
					try {
						query.append(URLEncoder.encode(param, encoding));
					} catch (Exception e) {// 异常情况为unspoorted encoding,使用默认编码
						// An unsupported encoding falls back to the platform default encoding.
						query.append(URLEncoder.encode(param));
					}
					query.append('=');
					try {
						query.append(URLEncoder.encode(values[i], encoding));
					} catch (Exception e) {// 异常情况为unspoorted encoding,使用默认编码
						query.append(URLEncoder.encode(values[i]));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (query.length() > 0) {
			query.replace(0, 1, "?");
			url += query.toString();
		}

		return url;
	}

	public static boolean existsFilter(String param) {
		for (String filter : filters) {
			if (filter.equals(param))
				return true;
		}
		return false;
	}

	/**
	 * Prints the name from a sample DN using the same steps as getNamefromDn.
	 */
	public static void main(String[] args) throws MalformedURLException,
			Exception {
		String dn = "user=管理员,o=dallanex";
		String[] dns = dn.split(",");
		String name = dns[0];
		name = name.substring(5);
		System.out.println(name);

	}

}
