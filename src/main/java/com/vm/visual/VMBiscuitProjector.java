/*
 * Projects 3D points onto the panel in perspective, using the viewpoint's theta and phi angles,
 * which the two scrollbars edit. init makes or shows the control window, then builds a rotation
 * matrix from the angles, and getPoint applies that matrix to each point. getScrollOffset picks up
 * scrollbar moves and rebuilds the matrix when they differ from the viewpoint.
 */
package com.vm.visual;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

public class
VMBiscuitProjector
extends
	VMProjector
{
	float				m11, m12, m13, m21, m22, m23, m32, m33, m43;
	float				distance;

	public
	VMBiscuitProjector(VMSpace s, VMPanel p)
	{
		super(s, p);
	}

	void paintShadows(java.awt.Graphics g){}

	protected VMNode
	locateNode(int mouseX, int mouseY)
	{ return null; }

	int					offsetFromTheBeginning = 0;
	static int			defaultTheta = 0;
	static int			defaultPhi = 0;
	static int			deltaTheta = -90;
	static int			deltaPhi = 90;

	/**
	 * Without a control window, points pass through unprojected. With theta and phi at 0, a point
	 * (100,50,0), after the panel offsets are taken off, gives X=100, Y=50, Z=1000, and so lands
	 * at (100+centerX, 50+centerY).
	 */
	public Point
	getPoint(int x, int y, int z)
	{
		if (space.control == null)
			return new Point(x, y);

		x -= panel.dx3d;
		int t = y;
		y = z - panel.dy3d; // swap y and z. rotate -90 to make Z up instead of Y
		z = t - panel.dz3d;

		float X, Y, Z;
		X = m11 * x + m21 * y;
		Y = m12 * x + m22 * y + m32 * z;
		Z = m13 * x + m23 * y + m33 * z + m43;

		int winX, winY;
		winX = (int)(distance * X / Z + panel.centerX);
		winY = (int)(distance * Y / Z + panel.centerY);

		return new Point(winX, winY);
	}

	void
	init()
	{
		// The first call creates and shows the control window; later calls only refresh its view
		// settings.
		if (space.control == null)
		{
			space.control = new VMControl(panel);
			space.control.pack();
			space.control.show();
		}
		else
		{
			space.control.getViewSettings();
			// the camera projector makes the window without showing it
			if (!space.control.isShowing())
			{
				space.control.pack();
				space.control.show();
			}
		}

		Dimension extent = panel.size();
		int x = extent.width, y = extent.height;

		// 1000 serves as both the depth offset and the focal distance, so a point at depth 0 is
		// drawn at unit scale, around the panel's middle.
		makeCoefficients(1000, space.m_viewpoint.m_theta, space.m_viewpoint.m_phi, x / 2, y / 2);
	}

	void
	makeCoefficients(float zOfThePlane, float theta, float phi, int cx, int cy)
	{
		makeCoefficients(zOfThePlane, theta, phi, zOfThePlane);
		panel.setCenter(cx, cy);
	}

	void
	makeCoefficients(float dz, float theta, float phi, float f)
	{
		// With these deltas, angles of 0 become theta -90 and phi 90. The matrix then maps x to X,
		// original y to Y, and original z plus dz to depth.
		phi += deltaPhi;
		theta += deltaTheta;
		distance = f;

		// degrees to radians
		float degree = (float)(Math.atan(1.0) / 45.0);
		theta *= degree;
		phi *= degree;
		float cosTheta = (float)Math.cos(theta);
		float sinTheta = (float)Math.sin(theta);
		float cosPhi = (float)Math.cos(phi);
		float sinPhi = (float)Math.sin(phi);

		m11 = -sinTheta;
		m12 = -cosPhi * cosTheta;
		m13 = -sinPhi * cosTheta;
		m21 = cosTheta;
		m22 = -cosPhi * sinTheta;
		m23 = -sinPhi * sinTheta;
		m32 = sinPhi;
		m33 = -cosPhi;
		m43 = dz;
	}

	void
	setScrollbars(int x, int y)
	{
		// AWT scrollbars reach at most max minus visible, so theta runs 0..360 and phi -180..180.
		panel.horz.setValues(space.m_viewpoint.m_theta, 10, 0, 370);
		panel.vert.setValues(space.m_viewpoint.m_phi, 10, -180, 190);
	}

	/**
	 * Always returns a zero offset. A moved scrollbar is copied into the viewpoint, the control
	 * rereads its settings, and init rebuilds the matrix.
	 */
	Point
	getScrollOffset()
	{
		int x = panel.horz.getValue();
		int y = panel.vert.getValue();
		if ((x != space.m_viewpoint.m_theta) || (y != space.m_viewpoint.m_phi))
		{
			space.m_viewpoint.m_theta = x;
			space.m_viewpoint.m_phi = y;
			space.control.getViewSettings();
			init();
		}
		return new Point(0, 0);
	}
}
