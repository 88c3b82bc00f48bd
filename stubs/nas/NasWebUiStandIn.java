/*
 * Stand-in for the NAS web UI (a device's server, not rebuilt): answers the login form that
 * NexentaNasUtil posts to /login, _nmv_username_=...&_nmv_password_=...&_nmv_login_=submit&
 * return_url=..., with the status page when the credentials are the ones it was started with and
 * with the UI's failed-login page otherwise.
 *
 * java stubs/nas/NasWebUiStandIn.java <port> <user> <password>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NasWebUiStandIn {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String user = args[1];
		String password = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/login", exchange -> {
			Map<String, String> form = new HashMap<>();
			String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String page;
			if ("submit".equals(form.get("_nmv_login_")) && user.equals(form.get("_nmv_username_"))
					&& password.equals(form.get("_nmv_password_"))) {
				page = "<html><head><title>Status</title></head><body>\n<h1>Status</h1>\n<p>Logged in as " + user
						+ "</p>\n<a href=\"" + form.getOrDefault("return_url", "/status/") + "\">Status</a>\n</body></html>\n";
			} else {
				page = "<html><head><title>Login</title></head><body>\n<p class=\"error\">Incorrect user name or password</p>\n"
						+ "<form action=\"/login\"><input name=\"_nmv_username_\"/><input name=\"_nmv_password_\" type=\"password\"/>"
						+ "<input name=\"_nmv_login_\" type=\"submit\" value=\"submit\"/></form>\n</body></html>\n";
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("NAS web UI stand-in listening on port " + port);
	}
}
