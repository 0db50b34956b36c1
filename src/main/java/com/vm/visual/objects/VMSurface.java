/*
 * Stores a surface's settings as text attributes that are read and written by name. getString,
 * setString and getType match names case-insensitively against FILE, SCALE, STYLE, FILLCOLOR,
 * LINECOLOR, INTERVAL and COLORS, and convert colors through VMPanel. Unknown names give null,
 * false and -1 rather than going to MIAnything. toString writes a SURFACE record holding only the
 * attributes that are set. The paint, children, depth, center3D and priority methods return empty,
 * null or zero results.
 */
package com.vm.visual.objects;

import com.vm.mind.MIAnything;
import com.vm.mind.MIStream;
import com.vm.visual.VMPanel;

import java.awt.Color;
import java.awt.Graphics;

public class VMSurface extends MIAnything
{
	/** The name of the file that provides the surface information. */
	String m_file;
	/** The style of display. */
	String m_style;
	/** The scale used to display the surface. */
	float m_scale;
	/** The color used to fill the surface. */
	Color m_fill;
	/** The color used for the surface's lines. */
	Color m_line;
	/** The interval of the surface. */
	float m_interval;
	/** The colors of the surface. */
	String m_colors;

    public void paintObject(VMPanel inDisplay, Graphics inGraphics)
    {
    }

	public void paintAttributes(VMPanel inDisplay, Graphics inGraphics)
    {
    }

	public VM3DObject[] children()
	{
		// Returns null rather than an empty array, so callers must check before iterating.
		return null;
	}

	public int depth(VMPanel inDisplay)
	{
		return 0;
	}

	public float[] center3D()
	{
		// Returns null rather than a position array.
		return null;
	}

	public int priority()
	{
		return 0;
	}

    @Override
	public String getString(String inAttribute)
	{
		if(inAttribute.equalsIgnoreCase("FILE"))
			return m_file;
		else if(inAttribute.equalsIgnoreCase("SCALE"))
			return Float.toString(m_scale);
		else if(inAttribute.equalsIgnoreCase("STYLE"))
			return m_style;
		else if(inAttribute.equalsIgnoreCase("FILLCOLOR"))
			return VMPanel.stringFromColor(m_fill);
		else if(inAttribute.equalsIgnoreCase("LINECOLOR"))
			return VMPanel.stringFromColor(m_line);
		else if(inAttribute.equalsIgnoreCase("INTERVAL"))
			return Float.toString(m_interval);
		else if(inAttribute.equalsIgnoreCase("COLORS"))
			return m_colors;
		else
			return null;
	}

    @Override
	public int getType(String inAttribute)
	{
		if(inAttribute.equalsIgnoreCase("FILE") ||
			inAttribute.equalsIgnoreCase("SCALE") ||
			inAttribute.equalsIgnoreCase("STYLE") ||
			inAttribute.equalsIgnoreCase("FILLCOLOR") ||
			inAttribute.equalsIgnoreCase("LINECOLOR") ||
			inAttribute.equalsIgnoreCase("INTERVAL") ||
			inAttribute.equalsIgnoreCase("COLORS"))
			return 1;
		else
			return -1;
	}

    @Override
	public boolean setString(String inAttribute, String inValue)
	{
		if(inAttribute.equalsIgnoreCase("FILE"))
			m_file = inValue;
		else if(inAttribute.equalsIgnoreCase("SCALE"))
			m_scale = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("STYLE"))
			m_style = inValue;
		else if(inAttribute.equalsIgnoreCase("FILLCOLOR"))
			m_fill = VMPanel.colorFromString(inValue, null);
		else if(inAttribute.equalsIgnoreCase("LINECOLOR"))
			m_line = VMPanel.colorFromString(inValue, null);
		else if(inAttribute.equalsIgnoreCase("INTERVAL"))
			m_interval = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("COLORS"))
			m_colors = inValue;
		else
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer("SURFACE ");
		if(m_file != null)
			out.append("FILE " + MIStream.value(m_file) + ";\t");
		// A scale or interval of exactly 0 is skipped, so an explicit 0 and an unset value produce
		// the same record.
		if(m_scale != 0)
			out.append("SCALE " + m_scale + ";\t");
		if(m_style != null)
			out.append("STYLE " + MIStream.value(m_style) + ";\t");
		// Colors are written only when a Color object is held, so a value that
		// VMPanel.colorFromString turned into null is left out.
		if(m_fill != null)
			out.append("FILLCOLOR " + VMPanel.stringFromColor(m_fill) + ";\t");
		if(m_line != null)
			out.append("LINECOLOR " + VMPanel.stringFromColor(m_line) + ";\t");
		if(m_interval != 0)
			out.append("INTERVAL " + m_interval + ";\t");
		if(m_colors != null)
			out.append("COLORS " + MIStream.value(m_colors) + ";\t");
		return out.toString();
	}

}
