/*
 * Writes world texts into a temporary folder and loads each one through VMServer.make, then checks
 * the resulting things, domains and views. The checks cover a saved world reading back the same,
 * changes that carry the things they refer to, queries that pick the first matching thing, and
 * malformed text that is refused. Clauses that were read before a failure stay in the world.
 */
package com.vm.mind;

import static org.junit.Assert.*;

import com.vm.app.VMServer;
import com.vm.visual.VMNode;
import com.vm.visual.VMSpace;
import com.vm.visual.VMView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldTextTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Covers a nested comment, a LIST domain, a second parent given to dog through its query, an
	 * include, escaped quotes inside a value, and a view whose NODES mix a plain node with shapes.
	 */
	static final String WORLD = "VERSION \"23.08.1998\";\n"
		+ "/* things /* nested **/ and domains *\n*/\n"
		+ "THING NAME color;;\n"
		+ "LIST NAME friends; IS THING;;\n"
		+ "THING NAME animal; HAS color, friends;;\n"
		+ "THING NAME pet;;\n"
		+ "pet NAME dog; URL \"http://localhost/dog\";;\n"
		+ "dog (dog) IS animal; color brown;; // a second parent, earlier in the world\n"
		+ "include \"part.txt\";\n"
		+ "animal (dog) friends cat, dog;;\n"
		+ "animal NAME parrot; color \"says \\\"hi\\\" twice\";;\n"
		+ "VIEW NAME \"Main\";;\n"
		+ "VIEW (\"Main\") LINK \"IS\";\n"
		+ " NODES NODE X 10; Y -20; Z 0; COLOR red; IMAGE \"RECT\"; THING (NAME dog);,\n"
		+ "  CUBE X 1; Y 2; Z 3; SIZE 10; COLOR #123456;,\n"
		+ "  SPHERE X 1; RADIUS 2;,\n"
		+ "  BAR X 1; Y 2; Z 3; SIZE1 1; SIZE2 2; SIZE3 3;,\n"
		+ "  GRID X 0; Y 0; Z 0; MIN1 0; MAX1 10; STEP1 5; MIN2 0; MAX2 10; STEP2 5;\n"
		+ " ;\n;\n";

	/**
	 * The file's path becomes the world parameter of a new server, which loads it into a fresh
	 * space.
	 */
	VMSpace load(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return VMServer.make(new String[] { file.getPath() }).getSpace();
	}

	MIWorld world(String text) throws Exception {
		return load("world.txt", text).m_world;
	}

	/**
	 * A sorted set of the NAMEs, so the order of a list doesn't matter and duplicates collapse.
	 */
	String names(MIList list) {
		java.util.TreeSet set = new java.util.TreeSet();
		for (int i = list.getMin(); i <= list.getMax(); i = list.getNext(i))
			set.add(list.get(i).getString("NAME"));
		return set.toString();
	}

	/**
	 * Checks that hold for the first load and must still hold once the dumped text is loaded
	 * again.
	 */
	void assertWorld(MIWorld w) {
		MIThing dog = w.thing("dog");
		assertEquals("[animal, pet]", names(dog.m_is));
		assertEquals("[cat, dog]", names(dog.getList("friends")));
		assertEquals("brown", dog.getString("color"));
		assertNull("a string property has no list", dog.getList("color"));
		assertEquals("http://localhost/dog", dog.getString("URL"));
		assertEquals("[color, friends]", names(w.thing("animal").getList("HAS")));
		// cat is defined only in part.txt, so this shows that the include was read.
		assertEquals("black", w.thing("cat").getString("color"));
		assertEquals("says \"hi\" twice", w.thing("parrot").getString("color"));
		assertEquals("[LIST, THING]", names(w.thing("friends").m_is));
		// 14 has bits 2 and 8 set, which MIAnything.load reads as a list of things, so several
		// values separated by commas are taken.
		assertEquals(14, dog.getType("friends"));
		VMView view = (VMView) w.m_viewpoints.get("NAME", "Main");
		MIList nodes = view.getNodes();
		assertEquals(4, nodes.getCount());
		// The first node is the NODE whose THING (NAME dog) query found dog.
		assertSame(dog, ((VMNode) nodes.get(0)).getThing());
		assertEquals("red", nodes.get(0).getString("COLOR"));
		assertEquals("#123456", nodes.get(1).getString("COLOR"));
		assertEquals("IS", view.getLink());
	}

	@Test
	public void savedWorldLoadsBackTheSame() throws Exception {
		// part.txt must exist before WORLD is loaded, because WORLD includes it by name.
		load("part.txt", "animal NAME cat; color black;;\n");
		MIWorld first = world(WORLD);
		assertWorld(first);
		// The text written for the first world is saved under a second name and loaded into a
		// separate server.
		VMSpace second = load("saved.txt", first.m_space.toString(first));
		assertWorld(second.m_world);
	}

	@Test
	public void changesCarryTheThingsThatChangedThingsReferTo() throws Exception {
		// Each a_i names b_i in its friends, and every b_i comes before the a_i that refers to it.
		StringBuilder text = new StringBuilder("LIST NAME friends; IS PROPERTY;; THING NAME animal; HAS friends;;");
		for (int i = 0; i < 100; i++)
			text.append(" animal NAME b" + i + ";; animal NAME a" + i + "; friends b" + i + ";;");
		VMSpace s = load("world.txt", text.toString());
		// Only the a things are reported as changed; their b friends must still appear in the
		// changes.
		for (int i = 0; i < 100; i++)
			s.m_world.notify(s.m_world.thing("a" + i));
		String changes = s.getChanges();
		for (int i = 0; i < 100; i++)
			assertTrue("b" + i, changes.contains("NAME b" + i + ";"));
	}

	/**
	 * Loads the text as one query and searches depth first from ANYTHING, as MIFunction.ret does.
	 */
	MIThing query(MIWorld w, String text) {
		MIStream in = new MIStream(w);
		in.init(text, "TEXT", "");
		MIFunction f = new MIFunction();
		assertTrue(text, f.load(w, in));
		return f.ret(w, w.thing("ANYTHING"));
	}

	@Test
	public void queriesPickTheirThing() throws Exception {
		MIWorld w = world("THING NAME color;; THING NAME animal; HAS color;;"
			+ " animal NAME cat; color black;; animal NAME dog; color brown;; dog NAME puppy; color white;;");
		assertSame(w.thing("dog"), query(w, "(NAME dog)"));
		assertSame(w.thing("cat"), query(w, "(\"cat\")"));
		// In an any-query, NAME nobody fails everywhere while color brown holds at dog.
		assertSame(w.thing("dog"), query(w, "{NAME nobody, color brown}"));
		assertSame(w.thing("cat"), query(w, "(color black, (NAME cat))"));
		// Both terms must hold on the same thing, and no thing is both black and named dog.
		assertNull(query(w, "(color black, (NAME dog))"));
		assertNull(query(w, "(NAME nobody)"));
		assertSame(w.thing("dog"), query(w, "(color != black)"));
		// black sorts before brown, so cat is the thing picked.
		assertSame(w.thing("cat"), query(w, "(color < brown)"));
		// The right-hand side is puppy's own color, white, so only puppy matches.
		assertSame("the right field is read from the right query's thing", w.thing("puppy"),
			query(w, "(color = color (NAME puppy))"));
	}

	@Test
	public void malformedTextIsNotLoaded() throws Exception {
		MIWorld w = world("THING NAME a;;");
		MIStream in = new MIStream(w);
		// The missing ';' after "b" makes the whole run fail.
		in.init("THING NAME b THING NAME c;;", "TEXT", "");
		assertFalse(in.run(w));
		in.init("nosuch NAME d;;", "TEXT", "");
		assertFalse(in.run(w));
		// The include fails, yet e, read before it, stays in the world.
		in.init("THING NAME e;; include \"nosuch.txt\";", "TEXT", "");
		assertFalse(in.run(w));
		assertNotNull(w.thing("e"));
	}
}
