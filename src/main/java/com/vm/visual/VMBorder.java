/*
 * Draws a double bevelled frame: a raised rectangle at the panel edge and a sunken one 3 pixels
 * in, with insets leaving room for both.
 */
package com.vm.visual;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class
VMBorder
extends
	Panel
{
	public Dimension
	preferredSize()
	{
		return new Dimension(600, 400);
	}

	public Insets
	insets()
	{
		return new Insets(4, 4, 5, 5);
	}

	public void
	paint(Graphics g)
	{
		Dimension sz = size();
		g.setColor(getBackground());

		g.draw3DRect(0, 0, sz.width - 1, sz.height - 1, true);
		g.draw3DRect(3, 3, sz.width - 7, sz.height - 7, false);
	}
}
