/*
 * Holds a function grid's settings as named text attributes and turns its two ranges into a flat
 * array of rectangular cell shapes. getString, setString and getType match names
 * case-insensitively against the grid's own attributes and pass any other name to VM3DObject.
 * toString writes the same names back as a GRID record. children splits range 1 into STEP1-wide
 * columns and range 2 into STEP2-wide rows, and builds one four-cornered VM3DShape per column-row
 * pair. All cells lie in one plane and share the fill and line colors.
 */
package com.vm.visual.objects;

import com.vm.mind.MIStream;
import com.vm.visual.VMPanel;
import com.vm.visual.VMToolkit;

import java.awt.Color;
import java.awt.Graphics;

/** CAUTION: This code is still under development. When this class is complete, it
 * will display a grid for a function.
 *
 */
public class VMGrid extends VM3DObject
{
        // The position of the grid's center.
	int m_x, m_y, m_z;
        // The rotation in the two planes of the grid.
	int m_theta1, m_phi1, m_theta2, m_phi2;
        // The range of the grid.
	float m_min1, m_max1, m_step1, m_min2, m_max2, m_step2;
        // The scale used to display the grid.
	float m_scale;
        // The style of display.
	String m_style;
        // The color used if the grid's surface needs a solid color.
	int m_fill;
        // The color used for the grid's lines.
        int m_line;

        @Override
        public void paintObject(VMPanel inDisplay, Graphics inGraphics)
        {
        }

        @Override
	public void paintAttributes(VMPanel inDisplay, Graphics inGraphics)
        {
        }

	public int depth(VMPanel inDisplay)
	{
		return 0;
	}

	@Override
	public float[] center3D()
	{
		// Returns the stored center position as floats; the cells built by children are placed
		// from the MIN and STEP attributes alone and do not add this offset.
		return new float[] { m_x, m_y, m_z };
	}

	@Override
	public int priority()
	{
		return 0;
	}

        @Override
	public String getString(String inAttribute)
	{
		// Names match case-insensitively, so "x" and "X" both read m_x. Numbers are formatted with
		// Integer.toString or Float.toString, colors with VMToolkit.stringFromColor, and any other
		// name falls through to VM3DObject.
		if(inAttribute.equalsIgnoreCase("X"))
			return Integer.toString(m_x);
		else if(inAttribute.equalsIgnoreCase("Y"))
			return Integer.toString(m_y);
		else if(inAttribute.equalsIgnoreCase("Z"))
			return Integer.toString(m_z);
		else if(inAttribute.equalsIgnoreCase("THETA1"))
			return Integer.toString(m_theta1);
		else if(inAttribute.equalsIgnoreCase("PHI1"))
			return Integer.toString(m_phi1);
		else if(inAttribute.equalsIgnoreCase("THETA2"))
			return Integer.toString(m_theta2);
		else if(inAttribute.equalsIgnoreCase("PHI2"))
			return Integer.toString(m_phi2);
		else if(inAttribute.equalsIgnoreCase("MIN1"))
			return Float.toString(m_min1);
		else if(inAttribute.equalsIgnoreCase("MAX1"))
			return Float.toString(m_max1);
		else if(inAttribute.equalsIgnoreCase("STEP1"))
			return Float.toString(m_step1);
		else if(inAttribute.equalsIgnoreCase("MIN2"))
			return Float.toString(m_min2);
		else if(inAttribute.equalsIgnoreCase("MAX2"))
			return Float.toString(m_max2);
		else if(inAttribute.equalsIgnoreCase("STEP2"))
			return Float.toString(m_step2);
		else if(inAttribute.equalsIgnoreCase("SCALE"))
			return Float.toString(m_scale);
		else if(inAttribute.equalsIgnoreCase("STYLE"))
			return m_style;
		else if(inAttribute.equalsIgnoreCase("FILLCOLOR"))
			return VMToolkit.stringFromColor(m_fill);
		else if(inAttribute.equalsIgnoreCase("LINECOLOR"))
			return VMToolkit.stringFromColor(m_line);
		else
			return super.getString(inAttribute);
	}

    @Override
	public boolean setString(String inAttribute, String inValue)
	{
		// Integer.parseInt and Float.valueOf throw NumberFormatException on non-numeric text
		// before the field is assigned, so the old value stays. For example, X "1.5" fails because
		// parseInt accepts no decimal point.
		if(inAttribute.equalsIgnoreCase("X"))
			m_x = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("Y"))
			m_y = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("Z"))
			m_z = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("THETA1"))
			m_theta1 = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("PHI1"))
			m_phi1 = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("THETA2"))
			m_theta2 = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("PHI2"))
			m_phi2 = Integer.parseInt(inValue);
		else if(inAttribute.equalsIgnoreCase("MIN1"))
			m_min1 = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("MAX1"))
			m_max1 = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("STEP1"))
			m_step1 = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("MIN2"))
			m_min2 = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("MAX2"))
			m_max2 = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("STEP2"))
			m_step2 = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("SCALE"))
			m_scale = Float.valueOf(inValue);
		else if(inAttribute.equalsIgnoreCase("STYLE"))
			m_style = inValue;
		else if(inAttribute.equalsIgnoreCase("FILLCOLOR"))
			m_fill = VMToolkit.intColorFromString(inValue);
		else if(inAttribute.equalsIgnoreCase("LINECOLOR"))
			m_line = VMToolkit.intColorFromString(inValue);
		else
			return super.setString(inAttribute, inValue);
		// Reached only when one of the grid's own names matched; unmatched names return the
		// superclass result instead.
		return true;
	}

    @Override
	public int getType(String inAttribute)
	{
		// Each of the grid's scalar attributes reports type 1 and DATA reports 10; any other name
		// gets the superclass answer.
		if(inAttribute.equalsIgnoreCase("X") || inAttribute.equalsIgnoreCase("Y") || inAttribute.equalsIgnoreCase("Z")
				|| inAttribute.equalsIgnoreCase("THETA1") || inAttribute.equalsIgnoreCase("PHI1") || inAttribute.equalsIgnoreCase("THETA2") || inAttribute.equalsIgnoreCase("PHI2")
				|| inAttribute.equalsIgnoreCase("MIN1") || inAttribute.equalsIgnoreCase("MAX1") || inAttribute.equalsIgnoreCase("STEP1")
				|| inAttribute.equalsIgnoreCase("MIN2") || inAttribute.equalsIgnoreCase("MAX2") || inAttribute.equalsIgnoreCase("STEP2")
				|| inAttribute.equalsIgnoreCase("SCALE")
				|| inAttribute.equalsIgnoreCase("STYLE")
				|| inAttribute.equalsIgnoreCase("FILLCOLOR")
				|| inAttribute.equalsIgnoreCase("LINECOLOR"))
			return 1;
		else if(inAttribute.equalsIgnoreCase("DATA"))
			return 10;
		else
			return super.getType(inAttribute);
	}

	@Override
	public String toString()
	{
		// Writes each attribute as its name, a space, its value, then ';' and a tab, and the
		// numeric attributes are always present. STYLE is left out when null and each color when
		// its int value is 0, so a color stored as 0 is not written.
		return "GRID X " + Integer.toString(m_x) + ";\t" +
						"Y " + Integer.toString(m_y) + ";\t" +
						"Z " + Integer.toString(m_z) + ";\t" +
						"THETA1 " + Integer.toString(m_theta1) + ";\t" +
						"PHI1 " + Integer.toString(m_phi1) + ";\t" +
						"THETA2 " + Integer.toString(m_theta2) + ";\t" +
						"PHI2 " + Integer.toString(m_phi2) + ";\t" +
						"MIN1 " + Float.toString(m_min1) + ";\t" +
						"MAX1 " + Float.toString(m_max1) + ";\t" +
						"STEP1 " + Float.toString(m_step1) + ";\t" +
						"MIN2 " + Float.toString(m_min2) + ";\t" +
						"MAX2 " + Float.toString(m_max2) + ";\t" +
						"STEP2 " + Float.toString(m_step2) + ";\t" +
						"SCALE " + Float.toString(m_scale) + ";\t" +
						(m_style == null ? "" : "STYLE " + MIStream.value(m_style) + ";\t") +
						(m_fill == 0 ? "" : "FILLCOLOR " + VMToolkit.stringFromColor(m_fill) + ";\t") +
						(m_line == 0 ? "" : "LINECOLOR " + VMToolkit.stringFromColor(m_line) + ";\t");
	}

        @Override
	public VM3DObject[] children()
	{
		// a range with no step, or one that its step runs away from, has no cells
		int grid1 = m_step1 != 0 ? Math.max(0, Math.round((m_max1 - m_min1) / m_step1)) : 0;
		int grid2 = m_step2 != 0 ? Math.max(0, Math.round((m_max2 - m_min2) / m_step2)) : 0;
		// One slot per column-row pair. With MIN1 0, MAX1 10, STEP1 2.5 there are round(4.0) = 4
		// columns, and with MIN2 0, MAX2 3, STEP2 1 there are 3 rows, giving 12 cells. If either
		// count is 0 the array is empty.
		VM3DObject[] children = new VM3DObject[grid1 * grid2];
		// Both colors are built once, and the same Color objects are handed to every cell.
		Color fill = VMToolkit.makeColor(m_fill);
		Color line = VMToolkit.makeColor(m_line);
		// Keeps counting across both loops, so the cell at column x and row y is stored at x *
		// grid2 + y.
		int index = 0;
		for(int x = 0; x < grid1; ++x)
			for(int y = 0; y < grid2; ++y)
			{
				// Cell corners are rounded to whole units. Each far edge is the next cell's near
				// edge, so with STEP1 2.5 the second column runs from round(2.5) = 3 to round(5.0) = 5.
				int min1 = Math.round(m_min1 + x * m_step1);
				// Rounding can make a cell zero-width: STEP1 0.4 from MIN1 0 gives a first column
				// from 0 to round(0.4) = 0.
				int max1 = Math.round(m_min1 + (x + 1) * m_step1);
				int min2 = Math.round(m_min2 + y * m_step2);
				int max2 = Math.round(m_min2 + (y + 1) * m_step2);
						
				// Corners go min-min, min-max, max-max, max-min around the rectangle, with range 1
				// on the first axis, range 2 on the third, and the middle coordinate fixed at 0.
				children[index++] = new VM3DShape(new int[][] { { min1, 0, min2 }, { min1, 0, max2 }, { max1, 0, max2 }, { max1, 0, min2 } }, fill, line);
			}
		return children;
	}

}
