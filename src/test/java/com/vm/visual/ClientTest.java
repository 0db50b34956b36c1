/*
 * Starts the application for each test with name=value parameters, mostly the demo world with a
 * chosen double-click action, and drives it through choices, buttons, mouse and keys. Each test
 * then checks the view, the world's things or the console output. The Camera and Biscuit
 * projectors are checked for drawing order, key turns, scrollbar turns and node moves in three
 * dimensions.
 */
package com.vm.visual;

import static org.junit.Assert.*;

import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;
import com.vm.visual.objects.VM3DReference;

import java.awt.Event;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The client jobs, each started as the README starts the application. */
public class ClientTest extends ClientTestCase {

	/**
	 * The picture is copied beside the world. click names what a double click does: Edit, Goto,
	 * Dump, Delete, Clone or Focus.
	 */
	VMSpace demo(String click) throws Exception {
		copy("pic.gif");
		return start("world=" + copy("demo.txt"), "click=" + click);
	}

	VMNode node(VMSpace s, int x, int y) {
		return s.panel.projector.locateNode(x, y);
	}

	@Test
	public void opensTheWorldWithItsChoicesAndNodes() throws Exception {
		VMSpace s = demo("Edit");
		// The demo holds three views; Animals opens first, and Pets and Camera are used below.
		assertEquals(3, s.views.countItems());
		assertEquals("Animals", s.views.getSelectedItem());
		assertTrue(s.findChoice(s.link, "friends") >= 0 && s.findChoice(s.link, "HAS") >= 0);
		assertEquals("IS", s.link.getSelectedItem());
		assertEquals(9, s.m_viewpoint.getNodes().getCount());
		// At (40,180) the Animals view shows cat's node.
		assertSame(s.m_world.thing("cat"), node(s, 40, 180).getThing());
		assertTrue(console(s).contains("Data loaded"));
	}

	@Test
	public void anUnreadableWorldGetsADefaultView() throws Exception {
		// A "TXT:" world is read from the parameter itself; the unknown parent nosuch stops the
		// loading, which leaves a and a Default View.
		VMSpace s = start("world=TXT:THING NAME a;; nosuch NAME b;;");
		assertTrue(console(s).contains("Not loaded completely"));
		assertEquals("Default View", s.views.getSelectedItem());
		assertNotNull(s.m_world.thing("a"));
	}

	@Test
	public void theChoicesSwitchViewLinkAndWorld() throws Exception {
		VMSpace s = demo("Goto");
		// Choosing Pets also selects its link, friends; choosing HAS then changes the view's own
		// link.
		choose(s.views, "Pets");
		assertEquals("Pets", s.m_viewpoint.getString("NAME"));
		assertEquals("friends", s.link.getSelectedItem());
		choose(s.link, "HAS");
		assertEquals("HAS", s.m_viewpoint.getLink());
		// A single press and release at (80,240) in Goto mode leads back to Animals.
		mouse(s.panel, java.awt.event.MouseEvent.MOUSE_PRESSED, 80, 240, 1, 0);
		mouse(s.panel, java.awt.event.MouseEvent.MOUSE_RELEASED, 80, 240, 1, 0);
		assertEquals("Animals", s.m_viewpoint.getString("NAME"));
	}

	@Test
	public void editMakesANodeAndItsThing() throws Exception {
		VMSpace s = demo("Edit");
		// A double click on an empty point in Edit mode opens the New dialog.
		doubleClick(s.panel, 500, 350);
		VMDialog d = s.dialog;
		assertEquals("New", d.m_title);
		// With no thing given, Ok is refused and the dialog stays open.
		press(d, "Ok");
		assertSame("an empty Thing is refused", d, s.dialog);
		choose(d.is_list, "animal");
		d.thing_field.setText("fox");
		choose(d.img_list, "OVAL");
		press(d, "Ok");
		assertNull(s.dialog);
		MIThing fox = s.m_world.thing("fox");
		assertTrue(fox.is("animal"));
		VMNode node = node(s, 500, 350);
		assertSame(fox, node.getThing());
		assertEquals("OVAL", node.getImageName());

		// A double click on dog's node opens the Edit dialog with dog selected.
		doubleClick(s.panel, 170, 180);
		assertEquals("Edit", s.dialog.m_title);
		assertEquals("dog", s.dialog.thing_list.getSelectedItem());
		press(s.dialog, "Cancel");
		assertNull(s.dialog);
	}

	@Test
	public void dumpWritesTheThingToTheConsole() throws Exception {
		VMSpace s = demo("Dump");
		// Dump prints the thing's clause, attributes indented by tabs.
		doubleClick(s.panel, 170, 180);
		assertTrue(console(s), console(s).contains("NAME dog;\n\tcolour brown;\n\tfriends cat;"));
	}

	@Test
	public void gotoJumpsToAViewAWorldOrAnAddress() throws Exception {
		VMSpace s = demo("Goto");
		// Goto on the node at (100,300) switches to the Pets view.
		doubleClick(s.panel, 100, 300);
		assertEquals("Pets", s.m_viewpoint.getString("NAME"));
		choose(s.views, "Animals");
		// This node leads to the second world, which opens on Flowers and adds an entry to the
		// worlds choice, enabling it.
		doubleClick(s.panel, 420, 120);
		assertEquals("worlds/second.txt", s.m_world.m_name);
		assertEquals("Flowers", s.m_viewpoint.getString("NAME"));
		assertEquals(2, s.worlds.countItems());
		assertTrue(s.worlds.isEnabled());
		// The first entry returns to the demo world and its Animals view.
		choose(s.worlds, s.worlds.getItem(0));
		assertEquals("Animals", s.m_viewpoint.getString("NAME"));
		// This node names an HTML address, which an application has no browser to open.
		doubleClick(s.panel, 420, 240);
		assertTrue(console(s).contains("No browser to load HTML resource"));
	}

	@Test
	public void deleteRemovesTheNode() throws Exception {
		VMSpace s = demo("Delete");
		VMNode cat = node(s, 40, 180);
		// Delete takes the node out of the view; the thing stays in the world.
		doubleClick(s.panel, 40, 180);
		assertEquals(-1, s.m_viewpoint.getNodes().get(cat));
		assertNotNull(s.m_world.thing("cat"));
	}

	@Test
	public void dragMovesOrLinks() throws Exception {
		VMSpace s = demo("Edit");
		VMNode cat = node(s, 40, 180);
		// A plain drag puts the node exactly at the drop point.
		drag(s.panel, 40, 180, 60, 330, 0);
		assertEquals(60, cat.getx());
		assertEquals(330, cat.gety());

		// In Link mode, dragging mouse onto garden with the IS link makes mouse a garden.
		choose(s.drag, "Link");
		drag(s.panel, 300, 180, 420, 120, 0);
		assertTrue(s.m_world.thing("mouse").is("garden"));
		choose(s.link, "friends");
		// garden onto dog is refused under friends.
		drag(s.panel, 420, 120, 170, 180, 0);
		assertTrue(console(s).contains("friends is not accepted"));
		// mouse onto dog adds dog as the first of mouse's friends.
		drag(s.panel, 300, 180, 170, 180, 0);
		assertEquals(0, s.m_world.thing("mouse").getList("friends").get(s.m_world.thing("dog")));
	}

	@Test
	public void theConsoleAddsWorldText() throws Exception {
		VMSpace s = demo("Edit");
		press(s.cpanel, "Console");
		// Text entered in the console is read into the running world.
		s.console.m_textarea.setText("animal NAME fox; colour red;;");
		press(s.console, "Enter");
		assertEquals("red", s.m_world.thing("fox").getString("colour"));
		press(s.console, "Clear");
		assertEquals("", console(s));
	}

	@Test
	public void postWritesTheWorldAndRegetReadsItBack() throws Exception {
		// the garden leads to a copy of the second world, which a Post of the first leaves alone
		File second = copy("second.txt"), demo = copy("demo.txt");
		String text = new String(Files.readAllBytes(second.toPath()));
		// The demo's reference to worlds/second.txt now points at the copy, so Goto opens that
		// copy.
		Files.write(demo.toPath(), new String(Files.readAllBytes(demo.toPath()))
			.replace("worlds/second.txt", second.getPath()).getBytes());
		copy("pic.gif");
		VMSpace s = start("world=" + demo, "click=Goto");
		// Going to the second world and back makes demo current again, and Post is then enabled.
		doubleClick(s.panel, 420, 120);
		choose(s.worlds, s.worlds.getItem(0));
		assertTrue(s.post.isEnabled());
		// cat is moved, then posted; only the demo file is written.
		drag(s.panel, 40, 180, 60, 330, 0);
		press(s.cpanel, "Post");
		assertTrue(new String(Files.readAllBytes(demo.toPath())).contains("NODE X 60;\tY 330;"));
		assertEquals(text, new String(Files.readAllBytes(second.toPath())));
		// dog's move is not posted, so Reget puts dog back at (170,180) while cat keeps its posted
		// place.
		drag(s.panel, 170, 180, 500, 330, 0);
		press(s.cpanel, "Reget");
		MIWorld w = s.m_world;
		assertEquals("cat", node(s, 60, 330).getThing().getString("NAME"));
		assertEquals("dog", node(s, 170, 180).getThing().getString("NAME"));
		assertEquals("brown", w.thing("dog").getString("colour"));
	}

	@Test
	public void linkAllAveragesRelationsThatReferToEachOther() throws Exception {
		// r1's ends are a and r2, r2's are b and r1, and r3 has none.
		VMSpace s = start("world=TXT:THING NAME ALL; IS PROPERTY;; LIST NAME ends; IS PROPERTY;;"
			+ " THING NAME Relation; HAS ends;; THING NAME a;; THING NAME b;;"
			+ " Relation NAME r1;; Relation NAME r2; ends b, r1;; Relation (r1) ends a, r2;; Relation NAME r3;;"
			+ " VIEW NAME \"V\";; VIEW (\"V\") LINK \"ALL\"; NODES NODE X 0; Y 0; Z 0; THING (NAME a);,"
			+ " NODE X 200; Y 0; Z 0; THING (NAME b);, NODE X 50; Y 100; Z 0; THING (NAME r1);,"
			+ " NODE X 150; Y 100; Z 0; THING (NAME r2);, NODE X 100; Y 200; Z 0; THING (NAME r3);;;");
		assertEquals("ALL", s.link.getSelectedItem());
		int[] x = new int[3];
		// Runs on the event queue as a paint does, so the coordinates are not changed while a
		// paint is in progress.
		EventQueue.invokeAndWait(() -> { // as a paint does
			s.panel.projector.adjustCoordinates();
			for (int i = 0; i < 3; i++)
				x[i] = s.m_viewpoint.getNode(s.m_world.thing("r" + (i + 1))).getx();
		});
		// a sits at x 0, so r1 = (0 + x of r2) / 2; e.g. r2 at 150 would give r1 75.
		assertEquals("r1 between a and r2", x[1] / 2, x[0]);
		// r3 keeps the x of 100 it was given.
		assertEquals("r3 refers to nothing", 100, x[2]);
	}

	@Test
	public void theCameraDrawsTurnsWalksAndClones() throws Exception {
		VMSpace s = demo("Edit");
		choose(s.views, "Camera");
		choose(s.click, "Clone");
		VMCameraProjector camera = (VMCameraProjector) s.panel.projector;
		s.panel.repaint();
		// A paint must run before the light node is set; it is the sun thing's node.
		waitFor(() -> camera.light_node != null);
		assertSame(s.m_world.thing("sun"), camera.light_node.getThing());
		java.util.Vector drawn = new java.util.Vector();
		// Copied on the event queue so that the list is complete once painting is done.
		EventQueue.invokeAndWait(() -> drawn.addAll(camera.references)); // once painting is done
		assertEquals("nodes and the faces of cube, bar, grid and shape", 52, drawn.size());
		assertTrue("far ones first", ((VM3DReference) drawn.get(0)).depth > ((VM3DReference) drawn.get(51)).depth);

		VMView v = s.m_viewpoint;
		// LEFT turns theta by 1, PGDN turns phi by 1, and HOME sets phi to 0.
		key(s, Event.LEFT, 0);
		assertEquals(1, v.m_theta);
		key(s, Event.PGDN, 0);
		assertEquals(1, v.m_phi);
		key(s, Event.HOME, 0);
		assertEquals(0, v.m_phi);
		// END turns half round from 1: 1 + 180 = 181, which reads as -179.
		key(s, Event.END, 0);
		assertEquals(-179, v.m_theta);
		key(s, Event.UP, Event.SHIFT_MASK);
		assertEquals(-160, v.m_y);
		// Setting the scrollbar to 30 turns the camera to theta -30.
		s.panel.horz.setValue(30);
		s.panel.repaint();
		waitFor(() -> v.m_theta == -30);

		key(s, Event.HOME, 0);
		// The screen point of the world point (0,-150,200); a double click there in Clone mode
		// adds one node.
		java.awt.Point p = camera.getPoint(0, -150, 200);
		int count = v.getNodes().getCount();
		doubleClick(s.panel, p.x, p.y);
		assertEquals(count + 1, v.getNodes().getCount());

		VMNode dog = (VMNode) v.getNode(s.m_world.thing("dog"));
		p = camera.getPoint(-150, -60, 100);
		// A plain drag moves the node in X and Y and keeps its Z.
		drag(s.panel, p.x, p.y, p.x + 40, p.y + 20, 0);
		assertEquals("a drag keeps Z", 100, dog.m_z);
		assertTrue(dog.m_x > -150 && dog.m_y > -60);
		int height = dog.m_y;
		p = camera.getPoint(dog.m_x, dog.m_y, dog.m_z);
		// With Shift held, the node's height stays while Z changes.
		drag(s.panel, p.x, p.y, p.x - 40, p.y + 20, Event.SHIFT_MASK);
		assertEquals("a Shift drag keeps the height", height, dog.m_y);
		assertTrue(dog.m_z != 100);
	}

	@Test
	public void theCameraFocusesOnANode() throws Exception {
		VMSpace s = demo("Edit");
		choose(s.views, "Camera");
		choose(s.click, "Focus");
		java.awt.Point p = s.panel.projector.getPoint(0, -150, 200);
		// Focus moves the view to the coordinates of the double-clicked node.
		doubleClick(s.panel, p.x, p.y);
		assertEquals(0, s.m_viewpoint.m_x);
		assertEquals(-150, s.m_viewpoint.m_y);
		assertEquals(200, s.m_viewpoint.m_z);
	}

	@Test
	public void theBiscuitProjectorTurnsByItsViewControl() throws Exception {
		VMSpace s = demo("Edit");
		choose(s.views, "Camera");
		choose(s.views, "Animals");
		choose(s.projector, "Biscuit");
		assertTrue(s.panel.projector instanceof VMBiscuitProjector);
		assertTrue(s.control.isShowing() && s.control.getWidth() > 0);
		((java.awt.TextField) s.control.getComponent(1)).setText("30");
		((java.awt.TextField) s.control.getComponent(3)).setText("20");
		press(s.control, "Apply");
		assertEquals(30, s.m_viewpoint.m_theta);
		assertEquals(20, s.m_viewpoint.m_phi);
		// Reset puts theta back to 0.
		press(s.control, "Reset");
		assertEquals(0, s.m_viewpoint.m_theta);
		// Here a scrollbar value of 45 gives theta 45, unlike the camera, where 30 gives -30.
		s.panel.horz.setValue(45);
		s.panel.repaint();
		waitFor(() -> s.m_viewpoint.m_theta == 45);
		// The view's saved text records its projector.
		assertTrue(s.m_viewpoint.toString("\t", 2).contains("PROJECTOR \"Biscuit\""));
	}
}
