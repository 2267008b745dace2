// CAS 服务器的替身（stand-in），不是真正的 CAS：只发放一次性服务票据并按 CAS 2.0 校验。启动：java stubs/CasServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasServer {
	private static final Map<String, String> piaoju = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
		server.createContext("/cas/login", CasServer::denglu);
		server.createContext("/cas/serviceValidate", CasServer::jiaoyan);
		server.start();
	}

	/**
	 * Issues a ticket for any non-empty username with no password check, unlike a real CAS server,
	 * which authenticates credentials first.
	 */
	private static void denglu(HttpExchange e) throws IOException {
		Map<String, String> cs = canshu(e);
		String service = cs.getOrDefault("service", "");
		String username = cs.get("username");
		if (username == null || username.isEmpty()) {
			daying(e, 200, "text/html", "<form><input type=hidden name=service value=\""
				+ service.replace("&", "&amp;").replace("\"", "&quot;") + "\">用户: <input name=username autofocus></form>");
			return;
		}
		String ticket = "ST-" + UUID.randomUUID();
		piaoju.put(ticket, username);
		e.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		daying(e, 302, "text/plain", "");
	}

	/**
	 * Ignores the service parameter, unlike CAS, which also checks that the ticket was issued for
	 * that service and reports INVALID_SERVICE otherwise.
	 */
	private static void jiaoyan(HttpExchange e) throws IOException {
		String user = piaoju.remove(canshu(e).getOrDefault("ticket", ""));
		String body = user == null
			? "<cas:authenticationFailure code=\"INVALID_TICKET\">票据无效</cas:authenticationFailure>"
			: "<cas:authenticationSuccess><cas:user>" + user + "</cas:user></cas:authenticationSuccess>";
		daying(e, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
	}

	private static Map<String, String> canshu(HttpExchange e) {
		Map<String, String> cs = new HashMap<String, String>();
		String q = e.getRequestURI().getRawQuery();
		if (q != null)
			for (String p : q.split("&")) {
				String[] kv = p.split("=", 2);
				cs.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return cs;
	}

	private static void daying(HttpExchange e, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		e.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		e.getResponseBody().write(b);
		e.close();
	}
}
