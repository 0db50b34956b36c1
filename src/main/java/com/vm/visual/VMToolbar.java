/*
 * Builds the viewer's toolbar in two rows: a top row with the Post, Reget and Console buttons and
 * the click, drag and projector choices, and a bottom row with the world, view and link choices.
 * It stores the Post button and the Choices straight into the given VMSpace, which fills and reads
 * them later.
 */
package com.vm.visual;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;

public class VMToolbar extends Panel {

	public Panel	buttons;
	public Panel	choices;

	public VMToolbar(VMSpace space)
	{
		this.setLayout(new BorderLayout());

		buttons = new Panel();
		choices = new Panel();

		buttons.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		choices.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));

		// to buttons

		buttons.add(space.post = new Button("Post"));
		// Not stored: VMSpace.action recognises these buttons by their labels.
		buttons.add(new Button("Reget"));
		buttons.add(new Button("Console"));

		// These starting items are replaced by resetToolbar whenever a projector is set.
		space.click = new Choice();
		space.click.addItem("Edit");
		space.click.addItem("Dump");
		space.click.addItem("Goto");
		space.click.addItem("Delete");

		buttons.add(new Label("Click:"));
		buttons.add(space.click);

		space.drag = new Choice();
		space.drag.addItem("Move");
		space.drag.addItem("Link");

		buttons.add(new Label("Drag:"));
		buttons.add(space.drag);

		space.projector = new Choice();
		space.projector.addItem("Plain");
		// VMSpace.setProjector() builds the camera and biscuit projectors only for the exact items
		// "Camera" and "Biscuit".
		space.projector.addItem("Camera");
		space.projector.addItem("Biscuit");

		buttons.add(new Label("Projector:"));
		buttons.add(space.projector);

		// to choices

		space.worlds = new Choice();
		choices.add(new Label("World:"));
		choices.add(space.worlds);
		// Enabled by setWorld once a second world is registered.
		space.worlds.disable();

		space.views = new Choice();
		choices.add(new Label("View:"));
		choices.add(space.views);

		space.link = new Choice();
		choices.add(new Label("Link:"));
		choices.add(space.link);

		// add me to the container

		add("North", buttons);
		add("South", choices);
	}

	/**
	 * Also lays out both rows, so VMSpace can refresh them after changing choice items.
	 */
	public void layout()
	{
		super.layout();
		buttons.layout();
		choices.layout();
	}
}
