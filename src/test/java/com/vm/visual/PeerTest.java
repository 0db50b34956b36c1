package com.vm.visual;

import static org.junit.Assert.*;

import com.vm.net.MIPeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.Test;

/** Two clients started with peer=on, beta linked to alpha, on free localhost ports. */
public class PeerTest extends ClientTestCase {

	/**
	 * The port is free once this socket closes, but it is not reserved until a client binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	File world(String name, int alpha, int beta) throws Exception {
		File file = copy(name);
		String text = new String(Files.readAllBytes(file.toPath()));
		// The world files name ports 7101 and 7102. Each test swaps in free ports, e.g. "7101"
		// becomes alpha's port.
		Files.write(file.toPath(), text.replace("7101", "" + alpha).replace("7102", "" + beta).getBytes());
		return file;
	}

	/** makes a thing and its node through the New dialog, as a click does */
	static void make(VMSpace s, String is, String name, int x, int y) {
		doubleClick(s.panel, x, y);
		choose(s.dialog.is_list, is);
		s.dialog.thing_field.setText(name);
		press(s.dialog, "Ok");
	}

	/** the node of that thing in that view, null while there is none */
	static VMNode node(VMSpace s, String view, String thing) {
		VMView v = (VMView) s.m_world.m_viewpoints.get("NAME", view);
		return v == null ? null : v.getNode(s.m_world.thing(thing));
	}

	/** the x of that node, once it is there */
	static int x(VMSpace s, String view, String thing) throws Exception {
		waitFor(() -> node(s, view, thing) != null);
		return node(s, view, thing).getx();
	}

	/** sends the parts with a pause after each, then gives what comes back within a second */
	static String talk(Socket socket, String... parts) throws Exception {
		socket.setSoTimeout(1000);
		for (String part : parts) {
			socket.getOutputStream().write(part.getBytes());
			// The pause lets each part be handled before the next, so a login split over two
			// writes arrives as two pieces.
			Thread.sleep(200);
		}
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		try {
			// After 1 s with no data, the timeout ends the read. The bytes already copied to in
			// are kept.
			socket.getInputStream().transferTo(in);
		} catch (SocketTimeoutException e) {
		}
		return in.toString();
	}

	static long peers() {
		// Counts live MIPeer threads, one per connection being served.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MIPeer).count();
	}

	@Test
	public void aPlaceLogsInWithItsPasswordAndIsSentNothingBefore() throws Exception {
		int a = freePort();
		VMSpace alpha = start("world=" + world("alpha.txt", a, freePort()), "peer=on");
		// Counted after start, so the final wait checks that the peers of all three connections
		// have ended.
		long before = peers();
		try (Socket socket = new Socket("localhost", a)) {
			// A wrong password gets no reply within a second.
			assertEquals("", talk(socket, "PLACE NAME \"beta\"; PASSWORD \"wrong\";;\n"));
		}
		try (Socket socket = new Socket("localhost", a)) {
			talk(socket, "THING NAME fruit;; fruit NAME intruder;;\n");
			assertNull(alpha.m_world.thing("intruder"));
		}
		try (Socket socket = new Socket("localhost", a)) {
			// Gives the client time to accept the connection before the change is posted.
			Thread.sleep(200);
			press(alpha.cpanel, "Post"); // a change while the place is still to log in
			String world = talk(socket, "PLACE NAME \"beta\"; PASS", "WORD \"beta\";;\n");
			assertTrue("a login that comes in two parts", world.contains("Thing's declarations"));
		}
		waitFor(() -> peers() == before); // each peer ends when its place goes
	}

	@Test
	public void changesPostedInOneClientReachTheOther() throws Exception {
		int a = freePort(), b = freePort();
		VMSpace alpha = start("world=" + world("alpha.txt", a, b), "peer=on");
		VMSpace beta = start("world=" + world("beta.txt", a, b), "peer=on");
		// beta gets apple at x 80 from alpha at start, before any change is posted.
		assertEquals(80, x(beta, "Orchard", "apple"));
		assertTrue(beta.m_world.thing("apple").is("fruit"));

		drag(alpha.panel, 80, 180, 100, 300, 0);
		make(alpha, "fruit", "plum", 400, 300);
		press(alpha.cpanel, "Post");
		assertEquals(400, x(beta, "Orchard", "plum"));
		waitFor(() -> node(beta, "Orchard", "apple") != null && node(beta, "Orchard", "apple").gety() == 300);
		assertTrue(beta.m_world.thing("plum").is("fruit"));

		make(beta, "vegetable", "potato", 400, 300);
		press(beta.cpanel, "Post");
		// beta's new vegetable shows in alpha's Field view, not in Orchard.
		assertEquals(400, x(alpha, "Field", "potato"));
		assertTrue(alpha.m_world.thing("potato").is("vegetable"));
	}
}
