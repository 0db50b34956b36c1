/*
 * Runs WorldServlet in the WorldServer rule, so each test gets a fresh folder with copies of
 * demo.txt, second.txt and pic.gif. The tests cover worlds fetched by name, posted text saved back
 * to the file, pictures relayed only from the folder or from listed hosts, and the test page's
 * commands.
 */
package com.vm.app;

import static org.junit.Assert.*;

import com.vm.mind.MIStream;
import com.vm.mind.MIWorld;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class WorldServletTest {

	@Rule
	public WorldServer server = new WorldServer();

	@Test
	public void getsAWorldByName() throws Exception {
		// The answer is the world's text, in which dog's clause is headed by its query under the
		// parent animal.
		String world = server.get("?demo");
		assertTrue(world, world.contains("animal (dog)\n\tcolour brown;\n\tfriends cat;"));
		assertEquals("", server.get("?nosuch"));
	}

	@Test
	public void postedTextIsMergedAndTheFileRewritten() throws Exception {
		// The whole file is posted again, followed by a new thing fox and a node for it in the
		// Animals view.
		String text = server.read("demo.txt")
			+ "animal NAME fox; colour red;;\n"
			+ "VIEW (\"Animals\") NODES NODE X 500; Y 350; Z 0; IMAGE \"OVAL\"; THING (NAME fox);\n;\n;\n";
		// Reading the answer waits for the POST to complete, so the file is checked only after the
		// servlet has rewritten it.
		WorldServer.read(server.request("?demo", text));
		String saved = server.read("demo.txt");
		assertTrue(saved, saved.contains("animal (fox)\n\tcolour red;"));
		assertTrue(saved.contains("NODE X 500;\tY 350;\tZ 0;\tIMAGE \"OVAL\";\tTHING (NAME fox);"));
		assertTrue(saved.contains("THING (NAME dog)"));
		assertTrue(server.get("?demo").contains("animal (fox)"));

		// An MIStream opened for HTTP with "w" posts what was written to it when stop is called.
		MIStream out = new MIStream(new MIWorld(null));
		out.init(server.base + "?demo", "HTTP", "w");
		out.writeString("THING NAME owl;;\n");
		assertTrue("stop sends what is written", out.stop());
		assertTrue(server.read("demo.txt").contains("NAME owl;"));
	}

	@Test
	public void servesImagesOfTheFolderOnly() throws Exception {
		byte[] pic = Files.readAllBytes(server.file("pic.gif").toPath());
		HttpURLConnection c = server.request("?pic.gif", null);
		assertArrayEquals(pic, WorldServer.read(c));
		assertEquals("image/gif", c.getContentType());
		// A full address of this same server is relayed as well, because its host and port are
		// what imagehosts lists.
		assertArrayEquals(pic, WorldServer.read(server.request("?" + server.base + "?pic.gif", null)));
		String unlisted = server.base.replace("localhost", "127.0.0.1");
		assertEquals("a host that imagehosts does not list", 0, WorldServer.read(server.request("?" + unlisted + "?pic.gif", null)).length);
		// Counts this process's open descriptors through /proc; a file left open on each of 50
		// requests would exceed the margin of 25.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			WorldServer.read(server.request("?pic.gif", null));
		assertTrue("each picture's file is closed", new File("/proc/self/fd").list().length < open + 25);
		// A picture one folder above the served one must not be reachable through "../".
		Files.write(new File(server.getRoot().getParentFile(), "outside.gif").toPath(), pic);
		assertEquals(0, WorldServer.read(server.request("?../outside.gif", null)).length);
	}

	@Test
	public void answersTheTestPageAndItsCommands() throws Exception {
		assertTrue(server.get("").contains("Your current directory is " + server.getRoot()));
		// down empties the loaded worlds, so after demo the count is exactly 1.
		server.get("?down");
		server.get("?demo");
		assertTrue(server.get("?info").contains("entries=1"));
		assertTrue(server.get("?dir").contains("name=pic.gif"));
		server.get("?save");
		assertTrue(server.read("log.txt").contains("Data saved"));
		server.get("?down");
		assertTrue(server.get("?info").contains("entries=0"));
	}
}
