/*
 * Stand-in for the central SSO (URP) server, which is not part of this project and is not
 * rebuilt: a plain servlet in embedded Jetty that answers the client's calls from the data
 * file urp-data.json beside it, so that the project's own code can run. It uses the project's
 * own SSOTicket and SSOClientUtil for tickets, cookies and messages.
 * Start: mvn -q test-compile exec:java   (port: serverPort of config/sso/ssoConfig.properties)
 */
package stubs.urp;

import com.dallanex.sso.SSOConfig;
import com.dallanex.sso.SSOTicket;
import com.dallanex.sso.client.Msg;
import com.dallanex.sso.client.SSOClientUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

@SuppressWarnings({"rawtypes", "unchecked"})
public class StandInUrpServer extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** the portal's own appId, written into the tickets it issues */
	private static final String PORTAL_APP_ID = "sso";

	private static final Pattern FIND = Pattern.compile("find(All)?(User|Role|Department|Position|Group)(?:By(\\w+))?");

	private static final Map<String, List<Map<String, Object>>> DATA = load();

	/** registered apps: appId -> the regApp parameters */
	public static final Map<String, Map<String, String>> APPS = new ConcurrentHashMap<String, Map<String, String>>();

	/** registered sessions: {appId, userId, sessionId} */
	public static final List<String[]> SESSIONS = new CopyOnWriteArrayList<String[]>();

	private final SSOConfig cfg = SSOConfig.getInstance();

	public static void main(String[] args) throws Exception {
		start(SSOConfig.getInstance().getServerPort()).join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new StandInUrpServer()), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	private static Map load() {
		try {
			return new ObjectMapper().readValue(StandInUrpServer.class.getResource("/urp-data.json"), Map.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		req.setCharacterEncoding("UTF-8");
		String path = req.getRequestURI();
		System.out.println("[urp] " + req.getMethod() + " " + path + " " + req.getParameterMap().keySet());
		try {
			if (path.equals(cfg.getSsoServicePath())) {
				ssoService(req, res);
			} else if (path.equals(cfg.getServerLoginPath())) {
				login(req, res);
			} else if (path.equals(cfg.getUrlPermPath())) {
				text(res, permitted(req.getParameter("userId"), req.getParameter("url")) ? "1" : "0");
			} else if (path.startsWith("/urp/ws/") && path.endsWith(".action")) {
				ws(path.substring(8, path.length() - 7), req, res);
			} else {
				res.sendError(404);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res.sendError(500, e.toString());
		}
	}

	private void ssoService(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String method = req.getParameter("method");
		String url = req.getParameter("url");
		// the agents append the ticket unencoded: a '+' of its Base64 arrives as a space
		String ticketText = req.getParameter("ticket") == null ? null : req.getParameter("ticket").replace(' ', '+');
		SSOTicket portal = portalTicket(req);
		SSOTicket ticket = ticket(ticketText);
		if ("regApp".equals(method)) {
			Map<String, String> app = new HashMap<String, String>();
			for (Object name : req.getParameterMap().keySet()) {
				app.put((String) name, req.getParameter((String) name));
			}
			APPS.put(req.getParameter("appId"), app);
			text(res, SSOTicket.msg("0", req.getParameter("appId") + " registered"));
		} else if ("getTicket".equals(method)) {
			if (portal == null) {
				res.sendRedirect(cfg.getServerLoginPath() + "?url="
						+ URLEncoder.encode(req.getRequestURL() + "?" + req.getQueryString(), "UTF-8"));
			} else {
				back(res, url, method, "_ticket", portal.generateTicketValue());
			}
		} else if ("verifyTicket".equals(method)) {
			boolean ok = ticket != null && portal != null && ticket.getUserId().equals(portal.getUserId())
					&& first("users", "id", ticket.getUserId()) != null;
			back(res, url, method, "_verifyTicketResult", String.valueOf(ok), "_ticket", ticketText);
		} else if ("getPortalUser".equals(method)) {
			Map user = ticket == null ? null : first("users", "id", ticket.getUserId());
			back(res, url, method, "_portalUser", user == null ? "-1" : SSOTicket.encryptToken(userXml(user)));
		} else if ("regSessionId".equals(method)) {
			SESSIONS.add(new String[] {req.getParameter("appId"), req.getParameter("userId"), req.getParameter("sessionId")});
			res.sendRedirect(url);
		} else if ("logout".equals(method)) {
			logout(portal, res);
		} else {
			res.sendError(400, "unknown method " + method);
		}
	}

	/**
	 * The portal's logout: each app that registered a session of this user is called at its
	 * logoutPath with that session id, and the portal's cookie is removed.
	 */
	private void logout(SSOTicket portal, HttpServletResponse res) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String[] session : SESSIONS) {
			if (portal == null || !session[1].equals(portal.getUserId())) {
				continue;
			}
			SESSIONS.remove(session);
			Map<String, String> app = APPS.get(session[0]);
			try {
				String answer = SSOClientUtil.requestRemote(app.get("appBackHost"), Integer.parseInt(app.get("appBackPort")),
						app.get("logoutPath") + ";jsessionid=" + session[2], new HashMap());
				Msg msg = SSOClientUtil.parseMsgXml(answer);
				out.append(session[0]).append(": ").append(msg.getCode()).append(' ').append(msg.getMsg()).append('\n');
			} catch (Exception e) {
				out.append(session[0]).append(": ").append(e).append('\n');
			}
		}
		Cookie cookie = new Cookie(SSOTicket.TICKET_COOKIE_NAME, "");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		res.addCookie(cookie);
		text(res, out.append("logout done").toString());
	}

	private void login(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String url = req.getParameter("url");
		String loginName = req.getParameter("loginName");
		Map user = loginName == null ? null : first("users", "loginName", loginName);
		String note = "";
		if (user != null) {
			new SSOTicket().generateCookie((String) user.get("id"), (String) user.get("name"), loginName, PORTAL_APP_ID, res);
			if (url != null && !url.isEmpty()) {
				res.sendRedirect(url);
				return;
			}
			note = "<p>已登录：" + esc(loginName) + "</p>";
		} else if (loginName != null) {
			note = "<p>无此用户：" + esc(loginName) + "</p>";
		}
		res.setContentType("text/html; charset=UTF-8");
		res.getWriter().write("<html><body><h3>URP 登录</h3>" + note + "<form method=\"post\">"
				+ "<input name=\"loginName\"><input type=\"hidden\" name=\"url\" value=\"" + esc(url) + "\">"
				+ "<button>登录</button></form></body></html>");
	}

	private void ws(String name, HttpServletRequest req, HttpServletResponse res) throws Exception {
		Object answer;
		Matcher m = FIND.matcher(name);
		if ("hasPermission".equals(name) || "findUrlAclPerm".equals(name)) {
			String userId = req.getParameter("id") != null ? req.getParameter("id") : req.getParameter("userId");
			HashMap<String, String> code = new HashMap<String, String>();
			code.put("code", permitted(userId, req.getParameter("url")) ? "1" : "0");
			answer = code;
		} else if (m.matches()) {
			String by = m.group(3);
			String param = by == null ? (req.getParameter("resId") != null ? "resId" : "dn")
					: "DN".equals(by) ? "dn" : Character.toLowerCase(by.charAt(0)) + by.substring(1);
			String value = req.getParameter(param);
			List<Map> found = new ArrayList<Map>();
			for (Map entry : DATA.get(m.group(2).toLowerCase() + "s")) {
				if (value == null ? by == null : matches(entry, param, value)) {
					found.add(entry);
				}
			}
			Map one = found.isEmpty() ? null : found.get(0);
			answer = "Id".equals(by) ? one : "LoginName".equals(by)
					? (one == null ? null : SSOClientUtil.parsePortalUserXml(SSOTicket.encryptToken(userXml(one)))) : found;
		} else {
			res.sendError(404);
			return;
		}
		if ("GET".equals(req.getMethod()) && !"findUrlAclPerm".equals(name)) {
			// WsUserClient's GET variants read JSON
			res.setContentType("application/json; charset=UTF-8");
			new ObjectMapper().writeValue(res.getOutputStream(), answer);
		} else {
			res.setContentType("application/x-java-serialized-object");
			ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
			out.writeObject(answer);
			out.flush();
		}
	}

	/**
	 * Whether an entry matches a finder's parameter: a dn is matched by the entries under it,
	 * roleId, positionId, groupId and resId by the entries whose list holds it.
	 */
	private static boolean matches(Map entry, String param, String value) {
		if ("dn".equals(param)) {
			return String.valueOf(entry.get("dn")).endsWith("," + value);
		} else if ("roleName".equals(param)) {
			return value.equals(entry.get("name"));
		} else if ("userId".equals(param)) {
			Map user = first("users", "id", value);
			return user != null && ((List) user.get("roles")).contains(entry.get("id"));
		}
		Object list = entry.get("resId".equals(param) ? "resources" : param.replace("Id", "s"));
		return list instanceof List ? ((List) list).contains(value) : value.equals(String.valueOf(entry.get(param)));
	}

	private static boolean permitted(String userId, String url) {
		Map user = first("users", "id", userId);
		String page = String.valueOf(url).split("\\?")[0];
		if (user != null) {
			for (Object resId : (List) user.get("resources")) {
				if (first("resources", "id", (String) resId).get("url").equals(page)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Map first(String table, String field, String value) {
		for (Map entry : DATA.get(table)) {
			if (String.valueOf(entry.get(field)).equals(value)) {
				return entry;
			}
		}
		return null;
	}

	private static String userXml(Map user) {
		Element xml = DocumentHelper.createElement("user");
		for (String field : new String[] {"id", "loginName", "name", "departmentId", "departmentName", "dn", "email",
				"gender", "mobileId"}) {
			xml.addElement(field).setText(String.valueOf(user.get(field)));
		}
		return xml.asXML();
	}

	private static SSOTicket portalTicket(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (SSOTicket.TICKET_COOKIE_NAME.equals(cookies[i].getName())) {
				try {
					return SSOTicket.fromCookie(cookies[i]);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	private static SSOTicket ticket(String text) {
		try {
			return text == null ? null : SSOTicket.fromText(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** back to the app's url with the answer parameters the agents read */
	private static void back(HttpServletResponse res, String url, String method, String... pairs) throws IOException {
		StringBuilder to = new StringBuilder(url).append(url.contains("?") ? '&' : '?')
				.append("_fromServer=1&_method=").append(method);
		for (int i = 0; i < pairs.length; i += 2) {
			to.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		res.sendRedirect(to.toString());
	}

	private static void text(HttpServletResponse res, String text) throws IOException {
		res.setContentType("text/plain; charset=UTF-8");
		res.getWriter().write(text);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
