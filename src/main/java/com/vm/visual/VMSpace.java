/*
 * Holds the state of a mind-world viewer and wires it to an AWT toolbar and drawing panel. It
 * keeps the list of loaded worlds, the current world and the current view, and reacts to toolbar
 * events by switching worlds, views, link kinds or projectors. Worlds are read and written through
 * an MIStream opened on an address built from the world name and an access type ("HTTP", "FILE" or
 * empty). The GUI path must build the toolbar first, because the toolbar creates the Choice fields
 * that setWorld, setViewPoints, selectviewpoint and setLinks then fill and select, in that order,
 * after each load.
 */
package com.vm.visual;

import com.vm.mind.MIList;
import com.vm.mind.MIStream;
import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;
import com.vm.net.MITransporter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class VMSpace {

	public	VMPanel		panel;
	public	VMControl	control = null;
	public	Container	gui_container;
	public	VMToolbar	cpanel;
	public	VMBorder	center;
	public	VMConsole	console;
	public	VMDialog	dialog;

	protected Button post;
	protected Choice click;
	protected Choice drag;
	protected Choice link;
	protected Choice worlds;
	protected Choice views;
	protected Choice projector;

	public	MITransporter	m_transporter;

	/**
	 * The world currently shown; switchToWorld, selectviewpoint (which follows the chosen view's
	 * world), jump and Reget all replace it.
	 */
	public	MIWorld		m_world;
	/**
	 * Stays null until selectviewpoint finds a view whose name matches the views choice; setLinks
	 * does nothing while it is null.
	 */
	public	VMView		m_viewpoint;
	/**
	 * Base taken from the last load stream and put in front of relative image names in getImage.
	 */
	public	String		m_imagebase;

	public	VMContainer	vmw_container;

	/**
	 * Worlds registered by setWorld and Reget; switchToWorld and selectviewpoint search only this
	 * list.
	 */
	protected MIList		m_worlds;
	protected Toolkit	m_toolkit;
	/**
	 * Stream created by the last load(); save() reopens this same object for writing, so save
	 * relies on an earlier load that got past its null-name check.
	 */
	protected MIStream	st = null;

	/**
	 * Set by init(); until then resetViews does nothing.
	 */
	private	boolean	has_GUI = false;
	private	boolean	is_in_applet = false;
	protected static final String VMW_VERSION = "0.5 2001-04-10";

	/**
	 * When both containers are given, container wins because it is assigned last; at least one
	 * must be non-null, since isGUI is called on the result. A null container marks the toolkit as
	 * running in an application.
	 */
	public VMSpace(VMContainer container, VMContainer user_container)
	{
		if (user_container != null)	vmw_container = user_container;
		if (container != null)		vmw_container = container;

		if (vmw_container.isGUI())
			gui_container = vmw_container.getContainer();

		if (container == null)
			VMToolkit.setIsInApplication(true);

		panel = null;
		cpanel = null;
		console = null;
		dialog = null;

		m_world = new MIWorld(this);
		m_worlds = new MIList();
		m_viewpoint = null;
		
		if (vmw_container.isGUI())
			m_toolkit = Toolkit.getDefaultToolkit();
	}

	/**
	 * Before runConsole creates the console, messages go to the container's status line instead.
	 */
	public void message(String string)
	{
		if (console != null)
			console.m_textarea.appendText(string + "\n");
		else
			vmw_container.showStatus(string);
	}

	/**
	 * Looks for an already loaded world with exactly this name. On a match it makes that world
	 * current and puts the name of the view stored at key 0 into the views choice, so
	 * selectviewpoint picks that view. Then it refreshes the panel, the links and the Post button.
	 * Returns false with no changes when no world matches, which lets jump load the world instead.
	 */
	boolean switchToWorld(String worldname)
	{
		for (int oid=m_worlds.getMin(); oid<=m_worlds.getMax(); oid = m_worlds.getNext(oid))
		{
			MIWorld world = (MIWorld)m_worlds.get(oid);

			if (world.m_name.equals(worldname))
			{
				m_world = world;

				if (m_world.m_viewpoints.getCount() > 0)
				{
					String vname = ((VMView) m_world.m_viewpoints.get(0)).m_name;
					views.select(vname);
				}

				selectviewpoint();
				panel.repaint();

				setLinks();
				setPostStatus();

				return true;
			}
		}

		return false;
	}

	/**
	 * Handles AWT 1.0 events. Key actions go first to the panel's projector, and the panel
	 * repaints if the projector used them. Other events are sorted by source component, and button
	 * presses by the label passed in arg. Returns whether the event was handled.
	 */
	public boolean action(Event message, Object arg)
	{
		boolean action_done = false;

		if (message.id == Event.KEY_ACTION &&
			panel.projector.action(message, arg))
		{
			panel.repaint();
			action_done = true;
		}
		else if (message.target == worlds)
		{
			action_done = switchToWorld(worlds.getSelectedItem());
		}
		else if (message.target == link)
		{
			// Stored on the view, so setLinks restores this choice whenever the view is selected
			// again.
			m_viewpoint.m_link = link.getSelectedItem();
			panel.repaint();
			action_done = true;
		}
		else if (message.target == projector)
		{
			// setProjector builds a new projector instance and refills the click and drag choices
			// for it.
			m_viewpoint.m_projector = projector.getSelectedItem();
			setProjector();
			panel.resetSize();
			panel.repaint();
			action_done = true;
		}
		else if (message.target == views)
		{
			// setViewPoints lists any newly known views first; selectviewpoint then searches every
			// loaded world, so picking a view can also change the current world.
			setViewPoints();
			selectviewpoint();
			setLinks();
			panel.repaint();
			action_done = true;
		}
		else if (message.target == worlds)
		{
			action_done = true;
		}
		else
		{
			// Returns at once, skipping the focus request at the end.
			if ("Console".equals(arg))
			{
				runConsole(true);
				return true;
			}

			if ("Post".equals(arg))
			{
				// Writes the current world, then, when peer mode created a transporter, tells the
				// other places about it.
				save();

				if (m_transporter != null)
					m_transporter.notifyPlaces();

				action_done = true;
			}
			else if ("Reget".equals(arg))
			{
				try
				{
					String worldname = m_world.m_name;
					String worldtype = m_world.m_accesstype;

					// The world is dropped and rebuilt with the same name and access type. The new
					// world is added to m_worlds before load so selectviewpoint can find its
					// views. If anything here throws, the error is reported and action_done stays
					// false.
					m_worlds.del(m_world); m_world = null;
					System.gc();
					m_world = new MIWorld(this);
					m_world.m_name = worldname;
					m_world.m_accesstype = worldtype;

					m_worlds.add(m_world);

					load();

					setViewPoints();
					selectviewpoint();
					setLinks();

					panel.repaint();

					action_done = true;
				}
				catch(Exception error)
				{
						message("VMSpace reget error: " + error);
				}
			}
		}

		// Gives keyboard focus back to the drawing panel after a toolbar control took it.
		panel.requestFocus();
		return action_done;
	}

	//-----------------------------------------------------------------------

	public static String getAccessType(String full_world_name)
	{
		String result = "";
		String world = full_world_name.toUpperCase();
		boolean maybe_file = world.endsWith(".TXT") || world.endsWith(".ORL");

		if ((world.startsWith("HTTP:") && maybe_file) ||
			-1 != world.indexOf("/W?") ||
			-1 != world.indexOf("/ORL?"))
		{
			result = "HTTP";
		}
		else if (maybe_file)
			result = "FILE";

		return	result;
	}

	public static String getAccessName(String full_world_name)
	{
		// Strips a leading "TXT:" in any case, so "txt:a.txt" becomes "a.txt"; all other names
		// come back unchanged.
		if (full_world_name.toUpperCase().startsWith("TXT:"))
			full_world_name = full_world_name.substring(4);

		return	full_world_name;
	}

	//-----------------------------------------------------------------------

	protected VMToolbar createToolbar()
	{
		// Overridable factory, so a subclass can supply its own toolbar; init() calls it before
		// creating the panel.
		return new VMToolbar(this);
	}

	protected VMPanel createPanel()
	{
		return new VMPanel(this);
	}

	/**
	 * The toolbar must be built first: its constructor assigns the Post button and the Choice
	 * fields of this object.
	 */
	public void init()
	{
		// create a tool bar

		cpanel = this.createToolbar();

		// create the center border

		center = new VMBorder();
		center.setLayout(new BorderLayout());

		// create main panel

		panel = createPanel();
		center.add("Center", panel);
		has_GUI = true;
	}

	/**
	 * Starts up without a toolbar or panel. It reads the "world" parameter, loads it and sets up
	 * the transporter, but does not call setWorld, so the world is not added to m_worlds.
	 */
	public void initSpace(VMContainer container, String product)
	{
		// init vmw

		String world = container.getParameter("world");

		m_world.m_accesstype = getAccessType(world);
		m_world.m_name = getAccessName(world);

		load();
		setTransporter();
		message(product + " initialized");
	}

	/**
	 * The container must also be a VMContainer, because it is cast to one to read parameters.
	 * runConsole(false) creates a hidden console first, so the start-up messages collect there.
	 */
	public void init(Container container, String product)
	{
		// init vmw

		String world = ((VMContainer) container).getParameter("world");

		m_world.m_accesstype = getAccessType(world);
		m_world.m_name = getAccessName(world);

		// layouts

		container.setLayout(new BorderLayout());

		this.init();

		// add to the container

		container.add("East", panel.vert);
		container.add("South", panel.horz);
		container.add("North", cpanel);
		container.add("Center", center);
		container.validate();

		runConsole(false);

		// init

		message("Initializing " + product);
		load();
		setWorld();
		setTransporter();
		setViewPoints();
		selectviewpoint();
		// Applied after selectviewpoint, because setProjector, through resetToolbar, replaces the
		// click items, and an earlier selection would be lost.
		setClickMode(((VMContainer) container).getParameter("click"));
		setLinks();

		container.layout();
		cpanel.layout();
		center.layout();
		panel.layout();

		message(product + " initialized");
	}

	/** the address of the current world: its name, in an applet resolved against the page */
	String getURLName()
	{
		String url_name = m_world.m_name;

		if (vmw_container.isApplet())
		{
			try {
				// is url_name complete ?
				if ( ! m_world.m_name.toLowerCase().startsWith("http://"))
				{
					URL absolute_URL = ((Applet) vmw_container).getDocumentBase();
					String base_file = absolute_URL.getFile();
					int lastSlash = base_file.lastIndexOf("/");
					if (-1 != lastSlash)
						url_name = base_file.substring(0, lastSlash + 1) + m_world.m_name;
					else
						url_name = m_world.m_name;
					message("Protocol: \"" + absolute_URL.getProtocol() + "\"");
					message("Host: \"" + absolute_URL.getHost() + "\"");
					message("Port: \"" + absolute_URL.getPort() + "\"");
					message("Base: \"" + absolute_URL.getFile() + "\"");
					message("File: \"" + url_name + "\"");
					// getPort() is -1 when the page URL has no explicit port, and this URL
					// constructor takes -1 to mean the protocol's default port.
					url_name = new URL(
						absolute_URL.getProtocol(),
						absolute_URL.getHost(),
						absolute_URL.getPort(),
						url_name)
						.toString();
				}
			} catch (Exception e) {
				// On failure the unresolved world name is returned.
				message("Bad URL: " + m_world.m_name + ", " + e);
			}
		}

		return url_name;
	}

	public void load()
	{
		boolean data_loaded = false;
		// A world with no name is left empty and st is not replaced.
		if (m_world.m_name == null) return;
		String url_name = getURLName();

		message("Loading " + m_world.m_accesstype + " data: \"" + url_name + "\"");

		st = new MIStream(m_world);
		boolean st_succ = st.init(url_name, m_world.m_accesstype, "r");
		if (st_succ)
		{
			// Read before run so images referenced while loading can already use the base.
			m_imagebase = st.getBase();
			if (panel != null) panel.setCursor(Frame.WAIT_CURSOR);
			// Fills m_world from the stream; the wait cursor is shown only when a panel exists.
			data_loaded = st.run(m_world);
			if (panel != null) panel.setCursor(Frame.DEFAULT_CURSOR);
			st.stop();
		}

		if (data_loaded)
			message("Data loaded");
		else
		{
			message("Not loaded completely");

			// When loading fails and the world has no views, a VMView named "Default View" is
			// constructed on the world.
			if (m_world.m_viewpoints.getCount() == 0)
			{
				VMView view = new VMView(m_world);
				view.setString("NAME","Default View");
			}
		}
	}

	public void save()
	{
		message("Saving data to " + m_world.m_name);

		// Reuses the stream from the last load() and writes to the address the shown world was
		// read from, which in an applet is the URL resolved against the page.
		boolean st_succ = st.init(getURLName(), m_world.m_accesstype, "w");
		if (st_succ)
		{
			if (panel != null) panel.setCursor(Frame.WAIT_CURSOR);
			// "Data saved" is reported only when the world's save succeeds; if the stream cannot
			// be opened, nothing more is reported.
			if (m_world.save(st))
				message("Data saved");
			if (panel != null) panel.setCursor(Frame.DEFAULT_CURSOR);
			st.stop();
		}
	}

	/**
	 * Linear, exact, case-sensitive search; returns the item index or -1. It is used to avoid
	 * adding duplicate items.
	 */
	protected int findChoice(Choice choice, String name)
	{
		for (int count=0; count<choice.countItems(); count++)
			if (name.equals(choice.getItem(count))) return count;

		return -1;
	}

	private void setLinks(MIList things)
	{
		for (int oid=things.getMin(); oid<=things.getMax(); oid = things.getNext(oid))
		{
			MIThing thing = (MIThing)things.get(oid);

			if (thing.m_idea != null && findChoice(link, thing.m_idea.m_name) == -1)
				link.addItem(thing.m_idea.m_name);

			setLinks(thing.m_things);
		}
	}

	/**
	 * Adds the idea names of the direct children of the world's "PROPERTY" thing to the link
	 * choice and never removes any, so names from earlier worlds stay. A view with no link yet
	 * adopts the choice's current selection; otherwise the choice shows the view's stored link.
	 */
	public void setLinks()
	{
		if (null == m_viewpoint) return;

		MIList things = m_world.thing("PROPERTY").m_things;

		for (int oid=things.getMin(); oid<=things.getMax(); oid = things.getNext(oid))
		{
			MIThing thing = (MIThing)things.get(oid);

			if (thing.m_idea != null && findChoice(link, thing.m_idea.m_name) == -1)
				link.addItem(thing.m_idea.m_name);
		}

		if (null == m_viewpoint.m_link)
			m_viewpoint.m_link = link.getSelectedItem();
		else	link.select(m_viewpoint.m_link);
	}

	/**
	 * Adds the names of the current world's views that are not listed yet. A newly added name is
	 * selected only if it belongs to the world's first view. The choice is enabled only when it
	 * holds more than one name.
	 */
	public void setViewPoints()
	{
		String viewpoint = views.getSelectedItem();

		for (int count = m_world.m_viewpoints.getMin();
			count <= m_world.m_viewpoints.getMax();
			count = m_world.m_viewpoints.getNext(count))
		{
			String name = ((VMView) m_world.m_viewpoints.get(count)).m_name;

			if (findChoice(views, name) == -1)
			{
				views.addItem(name);

				if (count == m_world.m_viewpoints.getMin())
					views.select(name);
			}
		}

		if (views.countItems() > 1)
			views.enable();
		else views.disable();
	}

	/**
	 * Searches every loaded world in list order and takes the first view whose name matches the
	 * selected item, ignoring case. If two worlds have a view with the same name, the earlier one
	 * wins. The current world then follows the view. If nothing matches, m_viewpoint and m_world
	 * stay unchanged.
	 */
	public void selectviewpoint()
	{
		for (int oid_world=m_worlds.getMin();
			oid_world<=m_worlds.getMax();
			oid_world=m_worlds.getNext(oid_world))
		{
			MIWorld world = (MIWorld) m_worlds.get(oid_world);

			if (world != null)
			{
				for (int oid_view = world.m_viewpoints.getMin();
					oid_view <= world.m_viewpoints.getMax();
					oid_view = world.m_viewpoints.getNext(oid_view))
				{
					VMView view = (VMView) world.m_viewpoints.get(oid_view);

					if (view.m_name.equalsIgnoreCase(views.getSelectedItem()))
					{
						m_viewpoint = view;
						m_world = m_viewpoint.m_world;
						worlds.select(m_world.m_name);
						setProjector();
						panel.resetSize();
						panel.resetColors();
						return;
					}
				}
			}
		}
	}

	void setProjector()
	{
		// Any projector name other than "Camera" or "Biscuit" gives the plain projector.
		VMProjector projector =	m_viewpoint.m_projector.equals("Camera") ?
			new VMCameraProjector(this, panel) :
			m_viewpoint.m_projector.equals("Biscuit") ?
			new VMBiscuitProjector(this, panel) :
			new VMProjector(this, panel);

		// The click and drag choices are refilled from the new projector before it is initialised
		// and handed to the panel.
		resetToolbar(projector);
		this.projector.select(m_viewpoint.m_projector);
		projector.init();
		panel.projector = projector;
	}

	protected boolean jump(String full_world_name, String view)
	{
		String worldname = getAccessName(full_world_name);
		String worldtype = getAccessType(full_world_name);

		if (	!worldtype.equals("") ||
			! (	full_world_name.toUpperCase().startsWith("HTTP") ||
				full_world_name.toUpperCase().startsWith("MAILTO:")))
		{
			if (worldtype.equals("FILE") ||
				worldtype.equals("HTTP"))
			{
				try
				{
					if (switchToWorld(worldname)) return true;

					// clear + init + load + setWorld
					m_world = new MIWorld(this);
					m_world.m_name = worldname;
					m_world.m_accesstype = worldtype;
					load();
					setWorld();
					setTransporter();
					setViewPoints();
					selectviewpoint();
					setLinks();
					cpanel.layout();
					panel.repaint();
					return true;
				}
				catch(Exception error)
				{
					m_world.message("VMSpace.jump(" + full_world_name + ") : " + error.toString());
				}
			}
			else
			{
				views.select(full_world_name);
				selectviewpoint();
				setLinks();
				panel.repaint();
				return true;
			}
		}
		else if (!vmw_container.isApplet())
		{
			message("No browser to load HTML resource");
		}
		else
		{
			try
			{
				URL link_URL = new URL(full_world_name);
				((Applet) vmw_container).getAppletContext().showDocument(link_URL, "_blank");
				return true;
			}
			catch(MalformedURLException error)
			{
				m_world.message("VMSpace.jump(" + full_world_name + ") : " + error.toString());
			}
		}

		return false;
	}

	/**
	 * Registers the current world, and adds its name to the worlds choice and selects it; the
	 * choice is enabled only when it holds more than one world.
	 */
	public void setWorld()
	{
		m_worlds.add(m_world);

		worlds.addItem(m_world.m_name);
		worlds.select(m_world.m_name);

		if (worlds.countItems() > 1)
			worlds.enable();
		else worlds.disable();

		setPostStatus();
	}

	void setPostStatus()
	{
		if (	(vmw_container.isApplet() &&
			-1 == m_world.m_name.toUpperCase().indexOf("/W?") &&
			-1 == m_world.m_name.toUpperCase().indexOf("/ORL?"))
			||
			(!vmw_container.isApplet() &&
			m_world.m_name.toUpperCase().startsWith("HTTP://") &&
			-1 == m_world.m_name.toUpperCase().indexOf("/W?") &&
			-1 == m_world.m_name.toUpperCase().indexOf("/ORL?")))
		{
			post.disable();
		}
		else
			post.enable();
	}

	public void setTransporter()
	{
		// Peer mode exists only in an application whose "peer" parameter is "on" in any case;
		// otherwise m_transporter keeps its value, null at first, and Post skips the notification.
		if (!vmw_container.isApplet())
		{
			String peer_switch = vmw_container.getParameter("peer");
			if (peer_switch != null && peer_switch.equalsIgnoreCase("on"))
				m_transporter = new MITransporter(this);
		}
	}

	protected Image getImage(String image_name)
	{
		// In an applet, absolute http names load only from the image base's server, or are
		// appended to a base ending in "?"; in all other cases null is returned. Relative names
		// are appended to the image base.
		if (vmw_container.isApplet())
		{
			if (image_name.toUpperCase().startsWith("HTTP"))
			{
				if (VMToolkit.isTheSameServer(m_imagebase, image_name))
					return	VMToolkit.getImage(this, image_name);
				else
				if (m_imagebase.endsWith("?"))	// cgi like images
					return	VMToolkit.getImage(this, m_imagebase + image_name);
				else return	null;
			}
			else
				return	VMToolkit.getImage(this, m_imagebase + image_name);
		}
		else
		{
			// In an application, absolute names load directly. Relative names go through VMToolkit
			// for an http base, and otherwise are read as local files by the AWT toolkit.
			if (image_name.toUpperCase().startsWith("HTTP"))
				return	VMToolkit.getImage(this, image_name);
			else
			if (m_imagebase.toUpperCase().startsWith("HTTP"))
				return	VMToolkit.getImage(this, m_imagebase + image_name);
			else
				return	m_toolkit.getImage(m_imagebase + image_name);
		}
	}

	/**
	 * Creates the console once and keeps it; later calls only show or hide it.
	 */
	public void runConsole(boolean visible)
	{
		if (console == null)
		{
			console = new VMConsole(vmw_container, m_world, this, "Mind Console");
			console.resetSize();
		}

		if (visible)
		{
			console.resetSize();
			console.showFrame();
			console.toFront();
		}
		else console.hideFrame();
	}

	protected boolean toConsole(String text)
	{
		if (console != null)
		{
			// Unlike message(), appends no newline; a false return lets the caller fall back when
			// there is no console yet.
			console.m_textarea.appendText(text);
			console.toFront();
			return true;
		}

		return false;
	}

	public void setClickMode(String mode)
	{
		// Does nothing for a null mode or before the toolbar exists.
		if (click != null && mode != null)
			click.select(mode);
	}

	public String getClickMode()
	{
		return (click == null) ? null : click.getSelectedItem();
	}

	protected String getParameter(String name, String default_value)
	{
		return vmw_container.getParameter(name, default_value);
	}

	protected void setParameter(String name, String value)
	{
		vmw_container.setParameter(name, value);
	}

	public void resetViews()
	{
		if (has_GUI)
		{
			setViewPoints();
			panel.repaint();
		}
	}

	public void resetToolbar(VMProjector newprojector)
	{
		// Replaces the click and drag items with the projector's actions, then reselects the
		// previous item by name.
		String previous_selection = click.getSelectedItem();
		click.removeAll();
		String[] actions = newprojector.clickActions();
		for (int x = 0; x<actions.length; x++)
			click.addItem(actions[x]);
		if (previous_selection != null)
			click.select(previous_selection);

		previous_selection = drag.getSelectedItem();
		drag.removeAll();
		actions = newprojector.dragActions();
		for (int x = 0; x<actions.length; x++)
			drag.addItem(actions[x]);
		if (previous_selection != null)
			drag.select(previous_selection);

		cpanel.layout();
	}

	public String toString(MIWorld world)
	{
		StringWriter stringwriter = new StringWriter();
		BufferedWriter bufferedwriter = new BufferedWriter(stringwriter);

		MIStream out = new MIStream(world);
		out.init(null, bufferedwriter);
		world.save(out);
		// Flushed before reading, because the BufferedWriter keeps text until it is flushed.
		out.flush();

		String text = stringwriter.getBuffer().toString();
		out.stop();
		return	text;
	}

	public String getChanges()
	{
		StringWriter stringwriter = new StringWriter();
		BufferedWriter bufferedwriter = new BufferedWriter(stringwriter);

		MIStream out = new MIStream(m_world);
		out.init(null, bufferedwriter);
		// Same serialisation as toString(MIWorld), but for the current world's changes only.
		m_world.saveChanges(out);
		out.flush();

		String text = stringwriter.getBuffer().toString();
		out.stop();
		return	text;
	}
}
