/*
 * Shows a console window whose text area starts with a version banner. Enter sends the selected
 * text, or the whole text if nothing is selected, to the world. It then refreshes links and
 * repaints the panel. Clear empties the area.
 */
package com.vm.visual;

import com.vm.mind.MIWorld;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;

public class VMConsole extends VMFrame {

	TextArea m_textarea;

	public VMConsole(VMContainer applet, MIWorld world, VMSpace space, String title) {

		this.m_space = space;
		this.m_applet = applet;
		this.m_world = world;
		this.m_title = title;
		setLayout(new BorderLayout());
		Panel panel = new Panel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		panel.add(new Button("Enter"));
		panel.add(new Button("Clear"));
		m_textarea = new TextArea(10, 40);
		add("North", panel);
		add("Center", m_textarea);
		setTitle(m_title);
		m_textarea.setText(
			"Visual Mind Worlds" + "\n" 
			+ "Version " + VMSpace.VMW_VERSION + "\n" 
			+ "Copyright \u00A9 1988-1998,2001 Sam Sample" + "\n"
			+ "http://www.homepage.example/" + "\n" + "\n");
	}

	/**
	 * Offsets the window a third of the container's size from its corner and sizes it to two
	 * thirds: a 900 by 600 container gives 600 by 400 at an offset of 300, 200.
	 */
	public void resetSize() {

		Rectangle r = m_space.gui_container.bounds();
		int width = m_space.gui_container.size().width;
		int height = m_space.gui_container.size().height;
		move(r.x + width * 1 / 3, r.y + height * 1 / 3);
		resize(width * 2 / 3, height * 2 / 3);
	}

	public boolean action(Event e, Object o) {
		if ("Clear".equals(o)) {
			m_textarea.setText("");
			m_textarea.requestFocus();
		}
		if ("Enter".equals(o)) {
			String
				text = m_textarea.getSelectedText();
			if (text == null || text.length() == 0)
				text = m_textarea.getText();
			m_space.m_world.receive(text);
			m_space.setLinks();
			m_space.panel.repaint();
			m_textarea.requestFocus();
		}
		// Returns true for every event, whether handled or not.
		return true;
	}

	/**
	 * Clears the space's reference before disposing, so the space no longer holds this window.
	 */
	public void stop() {
		m_space.console = null;
		this.dispose();
	}

}
