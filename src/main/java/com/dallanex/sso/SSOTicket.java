/*
 * Converts a user's identity (userId, userName, loginName, appId) to and from the text stored in
 * the sso_ticket cookie. Writing builds a small <sso_ticket> XML document with one child element
 * per field and escapes the values. It then Base64-encodes the result with
 * Base64Util.encodeForUrl, and generateCookie puts it in a Cookie whose lifetime and Secure flag
 * come from SSOConfig. Reading through fromCookie or fromText reverses this: decode, prepend an
 * XML declaration, parse with dom4j and copy the fields into a new SSOTicket. The static isEncrypt
 * flag is shared by all callers and decides whether encryptToken and decryptToken take the Base64
 * path.
 */
package com.dallanex.sso;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SSOTicket {

	/**
	 * store ticket cookie name
	 */
	public static final String TICKET_COOKIE_NAME = "sso_ticket";

	/**
	 * store user id
	 */
	private String userId;

	/**
	 * login name
	 */
	private String loginName;

	/**
	 * user real name
	 */
	private String userName;

	/**
	 * request appId
	 */
	private String appId;
	
	/**
	 * domain name
	 */
	private String domain;
	
	

	/************************************************************************
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/***********************************************************************
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * 加密前缀
	 */
	private static final String ENCRYPT_PREFIX = "#*#";
	
	/**
	 * sso token parameter name
	 */
	public static final String TOKEN_PARAMETER_NAME = "$$SSO_TOKEN$$"; 
	

	/************************************************************************
	 * @return the loginName
	 */
	public String getLoginName() {
		return loginName;
	}

	/***********************************************************************
	 * @param loginName the loginName to set
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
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
	 * 解析ticket的xml文本，不允许DOCTYPE声明
	 */
	private static Document parseTicketXml(String text) throws Exception {
		// DOCTYPE declarations are rejected, so ticket text cannot declare entities or refer to an
		// external DTD. A ticket containing one fails to parse, and fromCookie and fromText throw.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return reader.read(new StringReader(text));
	}
	
	/**
	 * 从cookie解析ticket
	 * @return
	 * @throws Exception
	 */
	public static SSOTicket fromCookie(Cookie cookie) throws Exception {
		String token = null;
		// Returns null, meaning no ticket, for a missing cookie, an empty value or the literal
		// text "null".
		if (cookie == null) {
			return null;
		}
		token = cookie.getValue();
		if (token == null || token.equals("") || "null".equals(token)) {
			return null;
		}
		token = decryptToken(token);

		SSOTicket ticket = new SSOTicket();
		Document doc = null;
		token = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append(token).toString();
		try {
			doc = parseTicketXml(token);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		// selectNodes with the bare name matches the root element when it is named sso_ticket. If
		// the root has another name nothing matches and the loop is skipped. An SSOTicket with all
		// fields null is then returned, not null.
		Iterator it = doc.selectNodes(TICKET_COOKIE_NAME).iterator();
		while (it.hasNext()) {
			Element tmp = (Element) it.next();
			// userId and loginName are required. A missing element, or the text "null" that
			// generateTicketValue writes for a null argument, rejects the ticket. userName and
			// appId are copied as they are, so they may be null or the string "null".
			if ((!isNull(tmp.elementText("loginName"))) && (!isNull(tmp.elementText("userId")))) {
				ticket.setUserId(tmp.elementText("userId"));
				ticket.setUserName(tmp.elementText("userName"));
				ticket.setAppId(tmp.elementText("appId"));
				ticket.setLoginName(tmp.elementText("loginName"));
			} else {
				return null;
			}
			// Only the first matching element is used.
			break;
		}
		return ticket;
	}
	
	/**
	 * 从文本解析ticket
	 * @return
	 * @throws Exception
	 */
	public static SSOTicket fromText(String token) throws Exception {
		// Same parsing as fromCookie, but the text goes to decryptToken without the null, empty or
		// "null" pre-check.
		token = decryptToken(token);

		SSOTicket ticket = new SSOTicket();
		Document doc = null;
		token = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append(token).toString();
		try {
			doc = parseTicketXml(token);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		Iterator it = doc.selectNodes(TICKET_COOKIE_NAME).iterator();
		while (it.hasNext()) {
			Element tmp = (Element) it.next();
			if ((!isNull(tmp.elementText("loginName"))) && (!isNull(tmp.elementText("userId")))) {
				ticket.setUserId(tmp.elementText("userId"));
				ticket.setUserName(tmp.elementText("userName"));
				ticket.setAppId(tmp.elementText("appId"));
				ticket.setLoginName(tmp.elementText("loginName"));
			} else {
				return null;
			}
			break;
		}
		return ticket;
	}
	
	/**
	 * 解码ticket的值
	 * @param token
	 * @return
	 */
	public static String decryptToken(String token){
		String value = null;
		// Decodes with Base64Util.decodeForUrl and reads the bytes as UTF-8, the inverse of
		// encryptToken. This path runs only while the shared isEncrypt flag is false.
		if(!isEncrypt){
			try {
				value = new String(Base64Util.decodeForUrl(token),"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return value;
	}
	
	public static void main(String[] args) throws Exception{
		String  s = "<sso_ticket><userId>00000000000000000000000000000004</userId><userName>管理员</userName><loginName>admin</loginName><appId>sso</appId></sso_ticket>";
		
		String ss = "PHNzb190aWNrZXQ+PHVzZXJJZD4wMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwNDwvdXNlcklkPjx1c2VyTmFtZT5udWxsPC91c2VyTmFtZT48bG9naW5OYW1lPmFkbWluPC9sb2dpbk5hbWU+PGFwcElkPnNzbzwvYXBwSWQ+PC9zc29fdGlja2V0Pg==";
		String sss = "PHNzb190aWNrZXQ+PHVzZXJJZD4wMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwNDwvdXNlcklkPjx1c2VyTmFtZT5udWxsPC91c2VyTmFtZT48bG9naW5OYW1lPmFkbWluPC9sb2dpbk5hbWU+PGFwcElkPnNzbzwvYXBwSWQ PC9zc29fdGlja2V0Pg==";
		System.out.println(ss.equals(sss));
		s = encryptToken(s);
		System.out.println(s.equals(ss));
		
		ss = decryptToken(ss);
		System.out.println(ss);
	}
	/**
	 * Static, so setEncrypt changes token handling for every thread and ticket at once.
	 * encryptToken and decryptToken both test it.
	 */
	private static boolean isEncrypt = false;
	
	public static boolean isEncrypt() {
		return isEncrypt;
	}

	public static void setEncrypt(boolean encrypt) {
		isEncrypt = encrypt;
	}
	
	/**
	 * 生成ticket的值
	 * @param userId 用户id
	 * @param userName 用户名
	 * @param loginName 用户登陆名
	 * @param appId 子系统帐号
	 * @return
	 * @throws Exception
	 */
	public static String generateTicketValue(String userId,String userName,String loginName,String appId) throws Exception{
		// Builds
		// <sso_ticket><userId>…</userId><userName>…</userName><loginName>…</loginName><appId>…</appId></sso_ticket>
		// by hand. Each value goes through escapeXml, so a loginName like a<b becomes a&lt;b and
		// cannot break the element structure. A null value is appended by StringBuffer as the text
		// null.
		StringBuffer token = new StringBuffer();
		String left = "<";
		String right = ">";
		String close ="</";
		try{
			token.append(left).append(TICKET_COOKIE_NAME).append(right);
			token.append(left).append("userId").append(right);
			token.append(escapeXml(userId));
			token.append(close).append("userId").append(right);
			token.append(left).append("userName").append(right);
			token.append(escapeXml(userName));
			token.append(close).append("userName").append(right);
			token.append(left).append("loginName").append(right);
			token.append(escapeXml(loginName));
			token.append(close).append("loginName").append(right);
			token.append(left).append("appId").append(right);
			token.append(escapeXml(appId));
			token.append(close).append("appId").append(right);
			token.append(close).append(TICKET_COOKIE_NAME).append(right);
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
		//编码ticket的值
		return encryptToken(token.toString());
	}
	/**
	 * 生成提示信息
	 * @param code 错误代号
	 * @param msg 错误提示语
	 * @return
	 */
	public static String msg(String code,String msg){
		// Builds a <result><code>…</code><msg>…</msg></result> string. code and msg are inserted
		// as given, and the result is not Base64-encoded.
		StringBuffer token = new StringBuffer();
		String left = "<";
		String right = ">";
		String close ="</";
		token.append(left).append("result").append(right); 
		token.append(left).append("code").append(right);
		token.append(code);
		token.append(close).append("code").append(right);
		token.append(left).append("msg").append(right);
		token.append(msg);
		token.append(close).append("msg").append(right);
		token.append(close).append("result").append(right);
		return token.toString();
		
	}
	/**
	 * 产生ticket值
	 * @return
	 * @throws Exception
	 */
	public String generateTicketValue() throws Exception{
		// Encodes this ticket's current fields through the static form with the four getters.
		return generateTicketValue(getUserId(),getUserName(),getLoginName(),getAppId());
	}

	/**
	 * 编码token
	 * @param str 字符串
	 * @return
	 */
	public static String encryptToken(String str){
		String value = null;
		if(!isEncrypt()){
			try {
				// The UTF-8 bytes are Base64-encoded with Base64Util.encodeForUrl. This is the
				// form that decryptToken turns back into XML for fromCookie and fromText.
				value = new String(Base64Util.encodeForUrl(str.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return value;
	}

	/**
	 * 转义xml文本中的特殊字符
	 */
	private static String escapeXml(String str){
		// & is replaced first, because doing it after < would turn the & of &lt; into &amp;lt;.
		// Example: a<b&c becomes a&lt;b&amp;c. Null passes through as null.
		return str == null ? null : str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean isNull(String str){
		// Treats the string "null" like a real null, because a null field is written into the
		// ticket XML as the text null.
		if(str != null && !"null".equals(str))
			return false;
		else
			return true;
	}
	
	/**
	 * generate cookie
	 * 
	 * @param ticket sso ticket
	 * @param response
	 * @throws Exception 
	 */
	public void generateCookie(String cookieName,SSOTicket ticket, HttpServletResponse response) throws Exception {
		// A null ticket writes no cookie.
		if(ticket!=null){
			generateCookie(cookieName,ticket.getUserId(),ticket.getUserName(),ticket.getLoginName(),ticket.getAppId(), response);			
		}
	}

	/**
	 * generate cookie
	 * @param ticket
	 * @param response
	 */
	public void generateCookie(SSOTicket ticket, HttpServletResponse response) throws Exception {
		generateCookie(TICKET_COOKIE_NAME,ticket.getUserId(),ticket.getUserName(),ticket.getLoginName(),ticket.getAppId(), response);			
	}
	
	
	/**
	 * 产生一个cookie并加入到响应里面
	 * 
	 * @param userId
	 *            : 用户id
	 * @param loginName
	 *            : 用户登录名
	 * @param userName
	 *            : 用户真实名称
	 * @param response
	 */
	public void generateCookie(String cookieName,String userId,String userName,String loginName,String appId,HttpServletResponse response) throws Exception{
		try{
			// Any failure, including an SSOConfig load failure on first use, is rethrown wrapped
			// in a plain Exception.
			String ticketValue = generateTicketValue(userId,userName,loginName,appId);
			SSOConfig ssoConfig = SSOConfig.getInstance();
			int maxAge = ssoConfig.getMaxAge();
			Cookie cookie = new Cookie(cookieName, ticketValue);
			// The lifetime comes from SSOConfig maxAge. Under the servlet Cookie rules, 0 makes
			// the browser delete the cookie and a negative value keeps it only for the browser
			// session.
			cookie.setMaxAge(maxAge);
			// Path / sends the cookie with requests to every path on the host.
			cookie.setPath("/");
			cookie.setSecure(ssoConfig.isSecureEnable());
			response.addCookie(cookie);
		}catch(Exception e){
			throw new Exception(e);
		}
	}
	public void generateCookie(String userId,String userName,String loginName,String appId, HttpServletResponse response) throws Exception{
		generateCookie(TICKET_COOKIE_NAME, userId, userName, loginName, appId, response);			
	}
	
	public String toSimpleString(){
		StringBuffer buffer = new StringBuffer();
		// Joins the fields with * (for example u1*n1*l1*a1), then Base64-encodes the result. This
		// is not the XML form, so fromText cannot read it back.
		buffer.append(this.userId).append("*").append(this.userName).append("*").append(this.loginName).append("*").append(this.appId);
		return encryptToken(buffer.toString());
	}
}
