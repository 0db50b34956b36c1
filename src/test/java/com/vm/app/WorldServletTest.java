package com.vm.app;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Test;

public class WorldServletTest extends ServerTestCase {

	@Test
	public void getsAWorldByName() throws Exception {
		String world = get("?demo");
		assertTrue(world, world.contains("animal (dog)\n\tcolour brown;\n\tfriends cat;"));
		assertEquals("", get("?nosuch"));
	}

	@Test
	public void postedTextIsMergedAndTheFileRewritten() throws Exception {
		String text = new String(Files.readAllBytes(file("demo.txt").toPath()))
			+ "animal NAME fox; colour red;;\n"
			+ "VIEW (\"Animals\") NODES NODE X 500; Y 350; Z 0; IMAGE \"OVAL\"; THING (NAME fox);\n;\n;\n";
		read(request("?demo", text));
		String saved = new String(Files.readAllBytes(file("demo.txt").toPath()));
		assertTrue(saved, saved.contains("animal (fox)\n\tcolour red;"));
		assertTrue(saved.contains("NODE X 500;\tY 350;\tZ 0;\tIMAGE \"OVAL\";\tTHING (NAME fox);"));
		assertTrue(saved.contains("THING (NAME dog)"));
		assertTrue(get("?demo").contains("animal (fox)"));
	}

	@Test
	public void servesImagesOfTheFolderOnly() throws Exception {
		byte[] pic = Files.readAllBytes(file("pic.gif").toPath());
		HttpURLConnection c = request("?pic.gif", null);
		assertArrayEquals(pic, read(c));
		assertEquals("image/gif", c.getContentType());
		assertArrayEquals(pic, read(request("?" + base + "?pic.gif", null)));
		Files.write(new File(folder.getRoot().getParentFile(), "outside.gif").toPath(), pic);
		assertEquals(0, read(request("?../outside.gif", null)).length);
	}

	@Test
	public void answersTheTestPageAndItsCommands() throws Exception {
		assertTrue(get("").contains("Your current directory is " + folder.getRoot()));
		get("?down");
		get("?demo");
		assertTrue(get("?info").contains("entries=1"));
		assertTrue(get("?dir").contains("name=pic.gif"));
		get("?save");
		assertTrue(new String(Files.readAllBytes(file("log.txt").toPath())).contains("Data saved"));
		get("?down");
		assertTrue(get("?info").contains("entries=0"));
	}
}
