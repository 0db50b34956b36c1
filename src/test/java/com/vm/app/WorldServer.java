package com.vm.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.TemporaryFolder;

/**
 * WorldServlet as web.xml maps it, in Jetty on a free localhost port, serving a temporary folder
 * that holds a copy of the example worlds; the folder's files are served under /worlds/ too.
 */
public class WorldServer extends TemporaryFolder {

	Server server;
	public String base;	// http://localhost:port/servlet/w
	String userDir = System.getProperty("user.dir");

	protected void before() throws Throwable {
		super.before();
		for (String name : new String[] { "demo.txt", "second.txt", "pic.gif" })
			Files.copy(new File("worlds", name).toPath(), file(name).toPath());
		// Port 0 lets the system pick a free port; the real one is read after start.
		server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test's class path first, so the servlet and the tests share one
		// copy of them.
		context.setParentLoaderPriority(true);
		// the world files beside the page, under /worlds/, as the jetty-maven-plugin serves them
		server.setHandler(new ContextHandlerCollection(context, new WebAppContext(getRoot().getPath(), "/worlds")));
		server.start();
		// The port is known only once the server has started.
		String host = "localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		base = "http://" + host + "/servlet/w";
		// the servlet relays pictures of this server alone
		context.getServletHandler().getServlet("w").setInitParameter("imagehosts", host);
		// the servlet serves the worlds of its working folder
		System.setProperty("user.dir", getRoot().getPath());
	}

	protected void after() {
		// The working folder is restored first. The server stops before super.after deletes the
		// temporary folder.
		System.setProperty("user.dir", userDir);
		try {
			server.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.after();
	}

	public File file(String name) {
		return new File(getRoot(), name);
	}

	public String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()));
	}

	/** a GET, or a POST when body is not null */
	public HttpURLConnection request(String query, String body) throws Exception {
		// query begins with '?', as in "?demo", or is empty for the page itself.
		HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
		if (body != null) {
			// HttpURLConnection sends the request only when the response is read, so a POST takes
			// effect only after read(c).
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				// The body is encoded in the platform's default charset.
				out.write(body.getBytes());
			}
		}
		return c;
	}

	public static byte[] read(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			// getInputStream throws on an error status, so a failed request fails the test.
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	public String get(String query) throws Exception {
		return new String(read(request(query, null)));
	}
}
