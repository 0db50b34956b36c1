/*
 * Launches the client as VMApplet.main does, finds its VMApplet among the open frames and returns
 * its VMSpace once the panel's fm is set. Tests then drive the client with synthetic AWT events,
 * each run synchronously on the event thread so that its effects are visible when the helper
 * returns; every frame is disposed after each test.
 */
package com.vm.visual;

import com.vm.app.VMApplet;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the client as VMApplet.main does and drives it with AWT events. */
public abstract class ClientTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a copy of a world of worlds/ in the temporary folder */
	File copy(String name) throws Exception {
		// Files.copy without options throws if the target already exists, so each name can be
		// copied only once per test; the source is resolved against the working directory.
		File file = new File(folder.getRoot(), name);
		Files.copy(new File("worlds", name).toPath(), file.toPath());
		return file;
	}

	VMSpace start(String... args) throws Exception {
		VMApplet.main(args);
		VMApplet applet = null;
		// Frames disposed by earlier tests stay in getFrames but are not displayable, so they are
		// skipped; if several frames match, the last one wins.
		for (Frame frame : Frame.getFrames())
			if (frame.isDisplayable() && frame.getComponentCount() > 0 && frame.getComponent(0) instanceof VMApplet)
				applet = (VMApplet) frame.getComponent(0);
		VMSpace space = applet.getSpace();
		waitFor(() -> space.panel.fm != null);
		return space;
	}

	@After
	public void closeWindows() {
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 100 polls 50 ms apart, about five seconds; the check after the loop lets a
		// condition that turned true during the last sleep still pass.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** events are handled on the event thread, as AWT does */
	static void dispatch(Component c, AWTEvent e) {
		try {
			// invokeAndWait returns only after the handler has run, and its checked exceptions are
			// rethrown unchecked.
			EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
		} catch (Exception error) {
			throw new RuntimeException(error);
		}
	}

	static void mouse(Component c, int id, int x, int y, int count, int modifiers) {
		dispatch(c, new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, count, false,
			MouseEvent.BUTTON1));
	}

	static void doubleClick(Component c, int x, int y) {
		for (int count = 1; count <= 2; count++) {
			mouse(c, MouseEvent.MOUSE_PRESSED, x, y, count, 0);
			mouse(c, MouseEvent.MOUSE_RELEASED, x, y, count, 0);
		}
	}

	/** press, a small move that picks the node, then the drag to the end point */
	static void drag(Component c, int x, int y, int tox, int toy, int modifiers) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1, modifiers);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x, y, 1, modifiers);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x + 1, y + 1, 1, modifiers);
		mouse(c, MouseEvent.MOUSE_DRAGGED, tox, toy, 1, modifiers);
		mouse(c, MouseEvent.MOUSE_RELEASED, tox, toy, 1, modifiers);
	}

	static void choose(Choice choice, String item) {
		// select changes the Choice but fires no ItemEvent, so the event is dispatched by hand.
		choice.select(item);
		dispatch(choice, new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	/** presses the button of that label in the container */
	static void press(Container container, String label) {
		Button button = find(container, label);
		dispatch(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
	}

	static Button find(Container container, String label) {
		// Depth-first in component order; the first matching label wins, and null means none was
		// found.
		for (Component c : container.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel()))
				return (Button) c;
			if (c instanceof Container && find((Container) c, label) != null)
				return find((Container) c, label);
		}
		return null;
	}

	/** an action key (Event.LEFT, ...) pressed in the drawing panel, as AWT posts it */
	static void key(VMSpace space, int key, int modifiers) throws Exception {
		// postEvent routes it through handleEvent, the old Event model, not key listeners.
		EventQueue.invokeAndWait(() -> space.panel.postEvent(new Event(space.panel, System.currentTimeMillis(),
			Event.KEY_ACTION, 0, 0, key, modifiers)));
	}

	static String console(VMSpace space) {
		return space.console.m_textarea.getText();
	}
}
