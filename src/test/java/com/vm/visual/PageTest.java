/*
 * Opens the demo page in Browser against the WorldServer rule and checks that the world named by
 * the page parameter loaded from the servlet. It then edits and posts that world, and follows two
 * links by double-clicking nodes.
 */
package com.vm.visual;

import static org.junit.Assert.*;

import browser.Browser;
import com.vm.app.VMApplet;
import com.vm.app.WorldServer;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

/** VMApplet in a page, under the browser stand-in, against WorldServlet. */
public class PageTest extends ClientTestCase {

	@Rule
	public WorldServer server = new WorldServer();

	@Test
	public void loadsTheWorldThroughThePageAndPostsIt() throws Exception {
		String page = server.base.replace("/servlet/w", "/demo.html");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Browser prints showDocument requests to System.out, so output is captured here and
		// restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			Browser.main(new String[] { page, "world=servlet/w?demo", "click=Goto" });
			VMApplet applet = null;
			// Browser titles its window with the page address.
			for (Frame frame : Frame.getFrames())
				if (frame.isDisplayable() && frame.getTitle().equals(page))
					applet = (VMApplet) frame.getComponent(0);
			VMSpace s = applet.getSpace();
			waitFor(() -> s.panel.fm != null);
			assertTrue(console(s), console(s).contains("File: \"/servlet/w?demo\""));
			assertTrue(console(s).contains("Data loaded"));
			assertTrue(s.post.isEnabled());
			assertEquals(server.base + "?", s.m_imagebase);
			assertNotNull("pictures come from the page's server", s.getImage("pic.gif"));

			// Moves the node at (40,180) to (60,330); the posted file must then hold those
			// coordinates.
			drag(s.panel, 40, 180, 60, 330, 0);
			press(s.cpanel, "Post");
			assertTrue(server.read("demo.txt").contains("NODE X 60;\tY 330;"));
			doubleClick(s.panel, 420, 240);
			assertTrue(printed.toString().contains("Browser: would show http://localhost:8080/index.html"));
			doubleClick(s.panel, 420, 120);
			assertEquals("a world file beside the page", "Flowers", s.m_viewpoint.getString("NAME"));
			assertEquals(2, s.worlds.countItems());
			assertFalse(s.post.isEnabled());
		} finally {
			System.setOut(out);
		}
	}
}
