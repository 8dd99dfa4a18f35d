// Stand-in for the computer-information collection server: an HTTPS server (com.sun.net.httpserver) that
// accepts POST /cls/api/ConfigCheck.do and appends each received `content` parameter to a file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SurveyServer {
	/** Usage: SurveyServer keystore storepass outFile [port] (port 443 by default). */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: java -cp <jar> standin.SurveyServer <keystore> <storepass> <outFile> [port]");
			System.exit(2);
		}
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
		start(new File(args[0]), args[1], new File(args[2]), port);
		System.out.println("Survey server listening on port " + port + ", reports go to " + args[2]);
	}

	/** Starts the server with the keystore's key (key password = store password). */
	public static HttpsServer start(File keystore, String pass, final File out, int port) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, pass.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/cls/api/ConfigCheck.do", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				int code = 200;
				String reply = "OK";
				if (!"POST".equals(ex.getRequestMethod())) {
					code = 405;
					reply = "POST only";
				} else {
					String content = param(readAll(ex.getRequestBody()), "content");
					if (content == null) {
						code = 400;
						reply = "No content";
					} else {
						synchronized (out) {
							OutputStream os = new FileOutputStream(out, true);
							try {
								os.write((content + "\n").getBytes("UTF-8"));
							} finally {
								os.close();
							}
						}
					}
				}
				byte[] b = reply.getBytes("UTF-8");
				ex.sendResponseHeaders(code, b.length);
				OutputStream os = ex.getResponseBody();
				os.write(b);
				os.close();
			}
		});
		server.start();
		return server;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) bo.write(buf, 0, n);
		return bo.toString("UTF-8");
	}

	/** Returns the decoded value of one form parameter, or null. */
	private static String param(String form, String name) throws IOException {
		String[] pairs = form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8").equals(name))
				return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
		}
		return null;
	}
}
