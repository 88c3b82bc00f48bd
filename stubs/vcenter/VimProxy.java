/*
 * Part of the stand-in vCenter: an HTTPS proxy between the project (vijava 5.1) and govmomi's
 * vCenter simulator, whose replies carry elements, types and enum values newer than vijava 5.1
 * can read. Each reply is adapted to the vijava 5.1 classes: the returnval's type is the return
 * type of the VimStub method named after the response; below it each element takes its xsi:type
 * when vijava has that class, else the declared field's type; elements with no field of that
 * name and enum values vijava lacks are dropped; a ManagedObjectReference keeps its "type"
 * attribute first. Faults pass through untouched.
 *
 * java -cp <vijava and dom4j jars> stubs/vcenter/VimProxy.java <https port> <simulator url> <key store>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ws.VimStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class VimProxy {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final Map<String, Class<?>> RETURN_TYPES = new HashMap<>();

	static {
		for (Method method : VimStub.class.getMethods()) {
			RETURN_TYPES.put(method.getName().toLowerCase(), method.getReturnType());
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String simulator = args[1].replaceAll("/+$", "");

		// The key store doubles as the clients' trust store (password changeit).
		File keystore = new File(args[2]);
		keystore.delete();
		Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "proxy", "-keyalg", "RSA", "-keysize",
				"2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore",
				keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);

		// Without it each reply waits on delayed ACKs (about 40 ms a call).
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				HttpURLConnection forward = (HttpURLConnection) new URL(simulator + exchange.getRequestURI()).openConnection();
				forward.setRequestMethod(exchange.getRequestMethod());
				for (String header : new String[] { "Content-Type", "SOAPAction", "Cookie" }) {
					String value = exchange.getRequestHeaders().getFirst(header);
					if (value != null) {
						forward.setRequestProperty(header, value);
					}
				}
				byte[] request = readAll(exchange.getRequestBody());
				if (request.length > 0) {
					forward.setDoOutput(true);
					try (OutputStream out = forward.getOutputStream()) {
						out.write(request);
					}
				}
				int status = forward.getResponseCode();
				byte[] reply = readAll(status < 400 ? forward.getInputStream() : forward.getErrorStream());
				String type = forward.getContentType();
				if (type != null) {
					exchange.getResponseHeaders().set("Content-Type", type);
					if (type.contains("xml") && reply.length > 0) {
						reply = adapt(reply);
					}
				}
				List<String> cookies = forward.getHeaderFields().get("Set-Cookie");
				if (cookies != null) {
					exchange.getResponseHeaders().put("Set-Cookie", new ArrayList<>(cookies));
				}
				exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				exchange.sendResponseHeaders(502, -1);
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("vCenter proxy listening on https://127.0.0.1:" + port + "/sdk for " + simulator);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[65536];
			for (int read; (read = in.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
			}
			in.close();
		}
		return out.toByteArray();
	}

	private static byte[] adapt(byte[] reply) throws Exception {
		Document doc = DocumentHelper.parseText(new String(reply, StandardCharsets.UTF_8));
		Element body = doc.getRootElement().element("Body");
		Element response = body == null || body.elements().isEmpty() ? null : (Element) body.elements().get(0);
		if (response == null || !response.getName().endsWith("Response")) {
			return reply;
		}
		String name = response.getName().substring(0, response.getName().length() - "Response".length());
		Class<?> returnType = RETURN_TYPES.get(name.toLowerCase());
		if (returnType == null || returnType == void.class) {
			return reply;
		}
		for (Object returnval : response.elements("returnval")) {
			adaptElement((Element) returnval, returnType.isArray() ? returnType.getComponentType() : returnType);
		}
		return doc.asXML().getBytes(StandardCharsets.UTF_8);
	}

	private static final Map<String, Optional<Class<?>>> vimClasses = new ConcurrentHashMap<>();

	private static Class<?> vimClass(String simpleName) {
		return vimClasses.computeIfAbsent(simpleName, name -> {
			try {
				return Optional.of(Class.forName("com.vmware.vim25." + name));
			} catch (ClassNotFoundException ex) {
				return Optional.empty();
			}
		}).orElse(null);
	}

	private static void adaptElement(Element element, Class<?> declared) {
		Class<?> actual = declared;
		Attribute xsiType = element.attribute(org.dom4j.QName.get("type", "xsi", XSI));
		if (xsiType != null && !xsiType.getValue().startsWith("xsd:")) {
			Class<?> typed = vimClass(xsiType.getValue());
			if (typed != null) {
				actual = typed;
			} else if (declared.getName().startsWith("com.vmware.vim25.")) {
				xsiType.setValue(declared.getSimpleName());
			}
		}
		if (actual == ManagedObjectReference.class) {
			if (xsiType != null) {
				element.remove(xsiType);
				element.addAttribute(xsiType.getQName(), xsiType.getValue());
			}
			return;
		}
		if (!actual.getName().startsWith("com.vmware.vim25.") || actual.isEnum()) {
			return;
		}
		for (Object child : new ArrayList<Object>(element.elements())) {
			Element childElement = (Element) child;
			Field field = field(actual, childElement.getName());
			if (field == null) {
				element.remove(childElement);
				continue;
			}
			Class<?> type = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
			if (type.isEnum() && !hasConstant(type, childElement.getTextTrim())) {
				element.remove(childElement);
			} else {
				adaptElement(childElement, type);
			}
		}
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException ex) {
				// look in the super class
			}
		}
		return null;
	}

	private static boolean hasConstant(Class<?> enumType, String value) {
		for (Object constant : enumType.getEnumConstants()) {
			if (constant.toString().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
