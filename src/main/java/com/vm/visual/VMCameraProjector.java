/*
 * Projects the scene's 3D objects onto the panel through a perspective camera placed at the
 * viewpoint position and aimed by its turn angle theta and tilt angle phi, both held in degrees.
 * init turns those angles into radians and caches their sines, cosines and the products k1 to k9.
 * Projection, back-projection and the keyboard moves all read these cached values, so init must
 * run after the angles change. paintObjects collects the leaf objects in front of the camera and
 * sorts them before painting. locateNode and reflectDrag map mouse positions back to nodes and to
 * world coordinates, and action moves or turns the viewpoint from keys.
 */
package com.vm.visual;

import com.vm.mind.MIThing;
import com.vm.visual.objects.VM3DObject;
import com.vm.visual.objects.VM3DReference;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

public class VMCameraProjector extends VMProjector {

	public VMCameraProjector(VMSpace space, VMPanel panel) {
		super(space, panel);
	}

	/**
	 * Visibility bounds that isValid applies to projected points: depth must lie strictly between
	 * minVisibility and maxVisibility, and each screen coordinate's magnitude must stay below
	 * maxVisibility.
	 */
	int maxVisibility = 2000000;
	int minVisibility = 0x1;
	/**
	 * Focal length for the perspective divide, so screen offset equals coordinate times distance
	 * over depth; a point 50 units right and 2000 ahead lands 25 pixels right of the centre.
	 */
	int distance = 1000;
	/**
	 * World units moved per arrow-key press.
	 */
	int increment = 10;
	/**
	 * Degrees at construction; init replaces both with radians.
	 */
	double m_theta = space.m_viewpoint.m_theta;
	double m_phi = space.m_viewpoint.m_phi;

	double cos_theta, sin_theta, cos_phi, sin_phi;
	/**
	 * Rotation rows scaled by distance: k1 and k3 give screen x, k4 to k6 give screen y, and k7 to
	 * k9 give unscaled depth; the x row has no Y term.
	 */
	double k1, k3, k4, k5, k6, k7, k8, k9;
	/**
	 * Reset on each paint to the viewpoint's node for the world thing named "sun", or null when
	 * there is none.
	 */
	public VMNode light_node;
	/**
	 * Rebuilt on every paint with one reference per visible leaf object, carrying its camera depth
	 * as an int.
	 */
	Vector references = new Vector();

	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;

	/**
	 * Overwrites the caller's array with screen coordinates and depth, then rounds to the nearest
	 * pixel, or returns null when isValid rejects the point.
	 */
	public Point getPoint(float[] p) {
		transform3D2D(p);
		if (!isValid(p))
			return null;
		return new Point(Math.round(p[X]), Math.round(p[Y]));
	}

	public Point getPoint(int x, int y,	int z) {
		return getPoint(new float[] { x, y, z });
	}

	/**
	 * Expects a projected point, with X and Y in pixels and Z as depth; a depth of 1 or less puts
	 * the point at or behind the camera, so it is rejected.
	 */
	public boolean isValid(float[] p) {
		return 
			minVisibility < p[Z] 
			&& p[Z] < maxVisibility
			&& Math.abs(p[X]) < maxVisibility
			&& Math.abs(p[Y]) < maxVisibility; 
	}

	/**
	 * Moves the point into camera space without projecting it; the new Z equals the depth computed
	 * in transform3D2D, which makes it usable for sorting.
	 */
	public void transform3D(float[] p) {
		p[X] -= space.m_viewpoint.m_x;
		p[Y] -= space.m_viewpoint.m_y;
		p[Z] -= space.m_viewpoint.m_z;
		// Temporaries are needed because each new coordinate reads all three old ones.
		float z1, z2, z3;
		z2 = (float) (p[X] * cos_theta + p[Z] * sin_theta);
		z3 = (float) (p[Y] * cos_phi + p[X] * sin_theta * sin_phi - p[Z] * cos_theta * sin_phi);
		z1 = (float) (p[Y] * sin_phi - p[X] * sin_theta * cos_phi + p[Z] * cos_theta * cos_phi);
		p[X] = z2;
		p[Y] = z3;
		p[Z] = z1;
	}

	/**
	 * Perspective divide for a point already in camera space; Z is left as the depth.
	 */
	public void project3D2D(float[] p) {
		double k = distance / p[Z];
		p[X] = (float) (panel.centerX + p[X] * k);
		p[Y] = (float) (panel.centerY + p[Y] * k);
	}

	/**
	 * Rotation and projection in a single pass, with distance folded into the x and y rows so only
	 * one divide is needed. With theta and phi at 0, a point 100 right and 2000 ahead gives z 2000
	 * and x 100000, so screen x is centerX plus 50.
	 */
	public void transform3D2D(float[] p) {
		p[X] -= space.m_viewpoint.m_x;
		p[Y] -= space.m_viewpoint.m_y;
		p[Z] -= space.m_viewpoint.m_z;

		double 
			z = p[X] * (-sin_theta * cos_phi) + p[Y] * (sin_phi) + p[Z] * (cos_theta * cos_phi),
			x = p[X] * (cos_theta * distance) + p[Z] * (sin_theta * distance),
			y = p[X] * (sin_theta * sin_phi * distance) + p[Y] * (cos_phi * distance) - p[Z] * (cos_theta * sin_phi * distance);
		p[X] = (float) (panel.centerX + x / z);
		p[Y] = (float) (panel.centerY + y / z);
		// The depth stays in Z so that isValid can test it.
		p[Z] = (float) z;
	}

	// Back-projects a screen point into space, keeping the y coordinate fixed.
	void inverseXZ(int xx, int yy, float p[]) {

		// Works relative to the viewpoint; p supplies the fixed y, and its x and z are
		// overwritten.
		p[X] -= space.m_viewpoint.m_x;
		p[Y] -= space.m_viewpoint.m_y;
		p[Z] -= space.m_viewpoint.m_z;

		xx -= panel.centerX;
		yy -= panel.centerY;

		// Solving xx times depth equal to the screen-x row for Z leaves this factor on Z.
		double d = xx * k9 - k3;

		// Substitutes that Z into the screen-y equation and solves for X with Y held.
		p[X] = (float) ((p[Y] * k5 - p[Y] * xx * k8 * k6 / d - p[Y] * yy * k8 + p[Y] * xx * k8 * yy * k9 / d)
				/ (yy * k7 + k1 * yy * k9 / d - xx * k7 * yy * k9 / d + xx * k7 * k6 / d - k4 - k1 * k6 / d));
		p[Z] = (float) (p[X] * k1 / d - p[X] * xx * k7 / d - p[Y] * xx * k8 / d);

		// Back to world coordinates.
		p[X] += space.m_viewpoint.m_x;
		p[Y] += space.m_viewpoint.m_y;
		p[Z] += space.m_viewpoint.m_z;
	}

	// Back-projects a screen point into space, keeping the z coordinate fixed.
	void inverseXY(int xx, int yy, float p[]) {

		p[X] -= space.m_viewpoint.m_x;
		p[Y] -= space.m_viewpoint.m_y;
		p[Z] -= space.m_viewpoint.m_z;

		xx -= panel.centerX;
		yy -= panel.centerY;

		// Here the screen-x equation is solved for X instead, so X carries this factor; Y is then
		// found from the screen-y equation.
		double d = xx * k7 - k1;

		p[Y] = (float) ((p[Z] * k3 * k4 / d - p[Z] * xx * k9 * k4 / d + p[Z] * k6 + p[Z] * xx * k9 * yy * k7 / d
				- p[Z] * k3 * yy * k7 / d - p[Z] * yy * k9)
				/ (yy * k8 - k5 - xx * k8 * yy * k7 / d + xx * k8 * k4 / d));
		p[X] = (float) (p[Z] * k3 / d - p[Y] * xx * k8 / d - p[Z] * xx * k9 / d);

		p[X] += space.m_viewpoint.m_x;
		p[Y] += space.m_viewpoint.m_y;
		p[Z] += space.m_viewpoint.m_z;
	}

	/**
	 * Must run after any change to the viewpoint angles, because every projection reads the cached
	 * values set here.
	 */
	void init() {

		int width = panel.size().width;
		int height = panel.size().height;

		// Creates the control window on the first call; on later calls it only refreshes that
		// window's fields from the viewpoint.
		if (space.control == null)
			space.control = new VMControl(panel, space.m_viewpoint.m_theta, space.m_viewpoint.m_phi);
		else
			space.control.getViewSettings();

		m_theta = space.m_viewpoint.m_theta;
		m_phi = space.m_viewpoint.m_phi;

		// atan(1) is pi over 4, so s is pi over 180; a theta of 90 becomes pi over 2.
		float s = (float) (Math.atan(1.0) / 45.0);

		m_theta *= s;
		m_phi *= s;

		cos_theta = Math.cos(this.m_theta);
		sin_theta = Math.sin(this.m_theta);

		cos_phi = Math.cos(this.m_phi);
		sin_phi = Math.sin(this.m_phi);

		k1 = cos_theta * distance;
		k3 = sin_theta * distance;
		k4 = sin_theta * sin_phi * distance;
		k5 = cos_phi * distance;
		k6 = -cos_theta * sin_phi * distance;
		k7 = -sin_theta * cos_phi;
		k8 = sin_phi;
		k9 = cos_theta * cos_phi;
	}

	/**
	 * The horizontal bar shows theta negated. AWT caps the value at maximum minus visible amount,
	 * so both branches allow values up to 180.
	 */
	void setScrollbars(int x, int y) {
		
		if (trueScrollBars()) {
			panel.horz.setValues(-space.m_viewpoint.m_theta, 10, -180, 190);
			panel.vert.setValues(space.m_viewpoint.m_phi, 10, -180, 190);
		}
		else {
			panel.horz.setValues(-space.m_viewpoint.m_theta, 0, -180, 180);
			panel.vert.setValues(space.m_viewpoint.m_phi, 0, -180, 180);
		}
		
	}

	/**
	 * Reads the angles back from the scrollbars, undoing the negation of theta. If either angle
	 * changed, it stores the new angles, refreshes the control fields and recomputes the cache. It
	 * recentres the panel on every call and always returns (0,0).
	 */
	Point getScrollOffset() {

		int theta = -panel.horz.getValue();
		int phi = panel.vert.getValue();

		if (theta != space.m_viewpoint.m_theta 
			|| phi != space.m_viewpoint.m_phi) {
			
			space.m_viewpoint.m_theta = theta;
			space.m_viewpoint.m_phi = phi;

			space.control.getViewSettings();
			
			init();
		}

		panel.setCenter(panel.size().width / 2, panel.size().height / 2);

		return new Point(0,0);
	}

	void paintShadows(Graphics g) 
	{
	}

	/**
	 * Recurses into children and adds only leaves; a parent with an empty child array adds nothing
	 * at all. Depth comes from transform3D, truncated to int.
	 */
	void addReferences(VM3DObject obj) {
		VM3DObject[] children = obj.children();
		
		if (children != null) {
			for (int k = 0; k < children.length; k++)
				addReferences(children[k]);
			return;
		}
		float[] 
			p = obj.center3D();
		transform3D(p);
		if (isValid(p)) {
			references.addElement(new VM3DReference(obj, (int) (p[Z])));
		}
	}

	void paintObjects(Graphics g) {
		MIThing thing=panel.space.m_world.thing("sun");
		light_node=thing==null ? null :
				panel.space.m_viewpoint.getNode(thing);
		
		// Cleared so that objects from the previous paint do not carry over.
		references.removeAllElements();

		for (int k = space.m_viewpoint.m_nodes.getMin(); 
			k <= space.m_viewpoint.m_nodes.getMax(); 
			k = space.m_viewpoint.m_nodes.getNext(k)) {
		
			addReferences((VM3DObject) space.m_viewpoint.m_nodes.get(k));
		}

		// Each reference carries its depth, and paint order follows this sort.
		VMToolkit.sort(references);

		// All attributes are drawn before any object, in arrowColor; this pass has no exception
		// guard.
		g.setColor(panel.arrowColor);
		for (int i = 0; i < references.size(); i++)
			((VM3DReference) references.elementAt(i)).object.paintAttributes(panel, g);
		for (int i = 0; i < references.size(); i++) {
			// A failure in one object's paint is reported through space.message and does not stop
			// the objects after it.
			try {
				((VM3DReference) references.elementAt(i)).object.paintObject(panel, g);
			} catch (Exception e) {
				panel.space.message("Camera.paint: " + e);
			}
		}
	}

	/**
	 * Picks the object whose projected centre is nearest by squared distance, counting only
	 * centres less than 10 pixels away on each axis. It returns null if nothing qualifies or if
	 * the winner is not a VMNode.
	 */
	protected synchronized VMNode locateNode(int xx, int yy) {
		
		Point p;
		double minDelta = Double.MAX_VALUE, delta;
		VM3DObject closest = null;
		
		for (int k = space.m_viewpoint.m_nodes.getMin(); 
			k <= space.m_viewpoint.m_nodes.getMax(); 
			k = space.m_viewpoint.m_nodes.getNext(k))
		{
			VM3DObject 
				thing = (VM3DObject) space.m_viewpoint.m_nodes.get(k);
			
			if ((p = getPoint(thing.center3D())) != null
				&& (delta = (p.x - xx) * (p.x - xx) + (p.y - yy) * (p.y - yy)) < minDelta)
				if (Math.abs(p.x - xx) < 10 && Math.abs(p.y - yy) < 10) {
					minDelta = delta;
					closest = thing;
				}
		}
		if (closest == null || !(closest instanceof VMNode))
			return null;
		return (VMNode) closest;
	}

	/**
	 * A shift-drag keeps the node's y fixed and moves it in x and z; a plain drag keeps z fixed.
	 * Results are rounded into the node's integer coordinates before the world is notified.
	 */
	public void reflectDrag(Event e, VMNode object, int xx, int yy) {
		float[] 
		    p = new float[] {object.m_x, object.m_y, object.m_z};
		if ((e.modifiers & Event.SHIFT_MASK) != 0)
			inverseXZ(xx, yy, p);
		else 
			inverseXY(xx, yy, p);
		object.m_x = Math.round(p[X]);
		object.m_y = Math.round(p[Y]);
		object.m_z = Math.round(p[Z]);

		space.m_world.notify(space.m_viewpoint, object);
	}


	public boolean action(Event e, Object o) {

		// Angle keys also refresh the control window and the scrollbars before init; position keys
		// need only init. END turns by 180 and wraps into the range -180 to 180, so 90 becomes
		// -90. PGUP and PGDN do not wrap phi.
		if ((e.modifiers & Event.SHIFT_MASK) == 0) {
			if (e.key == Event.HOME) {
				space.m_viewpoint.m_phi = 0;
				space.control.getViewSettings();
				setScrollbars(0, 0);
				init();
				return true;
			}
			if (e.key == Event.END) {
				space.m_viewpoint.m_phi = 0;
				space.m_viewpoint.m_theta += 180;
				if (space.m_viewpoint.m_theta > 180)
					space.m_viewpoint.m_theta -= 360;
				space.control.getViewSettings();
				setScrollbars(0, 0);
				init();
				return true;
			}
			if (e.key == Event.UP) {
				// Steps along the viewing direction in the horizontal plane: at theta 0 only z
				// changes.
				space.m_viewpoint.m_z += 
					increment * cos_theta;
				space.m_viewpoint.m_x -= 
					increment * sin_theta;
				init();
				return true;
			}
			if (e.key == Event.DOWN) {
				space.m_viewpoint.m_z -= increment * cos_theta;
				space.m_viewpoint.m_x += increment * sin_theta;
				init();
				return true;
			}
			if (e.key == Event.RIGHT) {
				space.m_viewpoint.m_theta--;
				if (space.m_viewpoint.m_theta < -180)
					space.m_viewpoint.m_theta += 360;
				space.control.getViewSettings();
				setScrollbars(0, 0);
				init();
				return true;
			}
			if (e.key == Event.LEFT) {
				space.m_viewpoint.m_theta++;
				if (space.m_viewpoint.m_theta > 180)
					space.m_viewpoint.m_theta -= 360;
				space.control.getViewSettings();
				setScrollbars(0, 0);
				init();
				return true;
			}
			if (e.key == Event.PGUP) {
				space.m_viewpoint.m_phi--;
				space.control.getViewSettings();
				setScrollbars(0, 0);
				init();
				return true;
			}
			if (e.key == Event.PGDN) {
				space.m_viewpoint.m_phi++;
				space.control.getViewSettings();
				setScrollbars(0, 0);
				init();
				return true;
			}
		} else {
			// With shift held, UP and DOWN move the viewpoint vertically, and LEFT and RIGHT step
			// sideways to the view.
			if (e.key == Event.UP) {
				space.m_viewpoint.m_y -= increment;
				init();
				return true;
			}
			if (e.key == Event.DOWN) {
				space.m_viewpoint.m_y += increment;
				init();
				return true;
			}
			if (e.key == Event.RIGHT) {
				space.m_viewpoint.m_z += 
					increment * sin_theta;
				space.m_viewpoint.m_x += 
					increment * cos_theta;
				init();
				return true;
			}
			if (e.key == Event.LEFT) {
				space.m_viewpoint.m_z -= 
					increment * sin_theta;
				space.m_viewpoint.m_x -= 
					increment * cos_theta;
				init();
				return true;
			}
		}
		// Unhandled keys return false.
		return false;
	}

	public String[] clickActions() {
		
		return new String[]{"Edit", "Dump", "Goto", "Delete", "Clone", "Focus"};
	}
	
	public String[] dragActions() {
	
		return new String[]{"Move", "Link"};
	}
	
	/**
	 * Only Focus and Clone are handled here; any other action, or a click that finds no node,
	 * returns false.
	 */
	public boolean clickAction(String action, int xx, int yy) {
		
		if (action.equals("Focus")) {
			VMNode node;
			if ((node = locateNode(xx, yy)) != null) {
				// Moves the viewpoint onto the node's position.
				space.m_viewpoint.m_x = node.m_x;
				space.m_viewpoint.m_y = node.m_y;
				space.m_viewpoint.m_z = node.m_z;
				init();
				panel.repaint();
				return true;
			}
		} 
		else if (action.equals("Clone")) {
			VMNode node;
			if ((node = locateNode(xx, yy)) != null) {
				VMNode new_node = (VMNode) node.newInstance(space.m_world);
				// The clone is offset by one unit in x and y, so it does not sit exactly on the
				// original.
				new_node.m_x += 1;
				new_node.m_y += 1;
				space.m_viewpoint.m_nodes.add(new_node);
				panel.repaint();
				return true;
			}
		}
		return false;
	}

}
