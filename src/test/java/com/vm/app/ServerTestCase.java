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
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** WorldServlet as web.xml maps it, in Jetty on a free localhost port, serving a temporary folder. */
public abstract class ServerTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Server server;
	String base;	// http://localhost:port/servlet/w
	String userDir = System.getProperty("user.dir");

	@Before
	public void serve() throws Exception {
		for (String name : new String[] { "demo.txt", "second.txt", "pic.gif" })
			Files.copy(new File("worlds", name).toPath(), new File(folder.getRoot(), name).toPath());
		server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/w";
		// the servlet serves the worlds of its working folder
		System.setProperty("user.dir", folder.getRoot().getPath());
	}

	@After
	public void stop() throws Exception {
		System.setProperty("user.dir", userDir);
		server.stop();
	}

	File file(String name) {
		return new File(folder.getRoot(), name);
	}

	/** the body of a GET, or of a POST when body is not null */
	HttpURLConnection request(String query, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes());
			}
		}
		return c;
	}

	static byte[] read(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	String get(String query) throws Exception {
		return new String(read(request(query, null)));
	}
}
