package com.vm.visual;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Panel;

/**	The whole purpose for this zany class is to add 
	insets to the Panel.
*/
class
ThingPanel
extends
	Panel
{
	public
	ThingPanel(Component c)
	{
		setLayout(new BorderLayout());
		add(c, "Center");
	}

	public
	ThingPanel(Component c, boolean margins)
	{
		// FlowLayout keeps the component at its preferred size, where BorderLayout stretches it.
		setLayout(new FlowLayout());
		add(c);
	}

	/**
	 * The layout reads getInsets, so the child gets a margin of 4 on the top and left and 5 on the
	 * bottom and right.
	 */
	public Insets
	getInsets()
	{
		return new Insets(4, 4, 5, 5);
	}

	public Insets
	insets()
	{
		return new Insets(0, 0, 0, 0);
	}
}
