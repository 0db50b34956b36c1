package com.vm.app;

import com.vm.visual.VMContainer;
import com.vm.visual.VMSpace;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.util.Hashtable;

/**
 * The window that hosts the space: an applet in a page, or, through main, the same applet in a
 * Frame as an application with name=value arguments (world=..., click=..., peer=on).
 */
public class VMApplet extends Applet implements VMContainer {

	protected VMSpace space = null;
	protected Frame frame = null;		// the window, as an application
	protected Hashtable parameters = new Hashtable();

	public void init() {
		// main sets frame before calling init, so isApplet here tells a page from an application,
		// and the space gets this container in the matching argument.
		space = isApplet() ? new VMSpace(this, null) : new VMSpace(null, this);
		space.init(this, "VMApplet");
	}

	/** toolbar buttons and choices */
	public boolean action(Event evt, Object arg) {
		return space.action(evt, arg);
	}

	/** the arrow, Home/End and PgUp/PgDn keys drive the projector */
	public boolean keyDown(Event evt, int key) {
		// Only KEY_ACTION events (arrows, Home, End, PgUp, PgDn and the like) reach the space;
		// plain character keys are refused.
		return evt.id == Event.KEY_ACTION && space.action(evt, null);
	}

	public boolean isGUI() {
		return true;
	}

	public boolean isApplet() {
		return frame == null;
	}

	public Container getContainer() {
		return isApplet() ? this : frame;
	}

	public VMSpace getSpace() {
		return space;
	}

	public void showStatus(String str) {
		if (isApplet())
			super.showStatus(str);
		else
			System.out.println(str);
	}

	public String getParameter(String key, String default_value) {
		String value = getParameter(key);
		return value == null ? default_value : value;
	}

	/** set parameters first, then the page's */
	public String getParameter(String key) {
		String value = (String) parameters.get(key);
		// Values set through setParameter win over the page's. An application has no page, so an
		// unset key gives null.
		return (value == null && isApplet()) ? super.getParameter(key) : value;
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** VMView calls this whenever a view is named */
	public void rearrangeViews() {
		// A view can be named before the control panel exists; until then nothing is arranged.
		if (space != null && space.cpanel != null)
			space.setViewPoints();
	}

	public static void main(String[] args) {
		VMApplet applet = new VMApplet();
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			// An argument with no '=' or with an empty name is skipped. The value is all after the
			// first '=', so "world=TXT:a=b" keeps "TXT:a=b".
			if (eq > 0)
				applet.setParameter(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		applet.frame = new Frame("VMApplet") {
			public boolean handleEvent(Event evt) {
				// Closing the window ends the whole program.
				if (evt.id == Event.WINDOW_DESTROY)
					System.exit(0);
				return super.handleEvent(evt);
			}
		};
		applet.frame.add("Center", applet);
		// init runs before pack, so whatever it places in the container counts in the frame's
		// size.
		applet.init();
		applet.frame.pack();
		applet.frame.show();
		applet.start();
	}
}
