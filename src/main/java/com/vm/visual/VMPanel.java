/*
 * Draws a graph of nodes from the space's current viewpoint into an offscreen image, and turns
 * mouse input into moving, linking, opening, editing or deleting nodes. update rebuilds the buffer
 * when the panel size changes (and then recomputes bounds with resetSize), fills the background,
 * shifts the offscreen graphics by the projector's scroll offset, and asks the projector to paint
 * shadows and then objects; paintNode and paintLink are the drawing helpers for single nodes and
 * their arrows. Mouse handlers add the same scroll offset dx, dy to event coordinates so that
 * projector.locateNode hit-tests in drawn coordinates. Drag state is kept in picked, picked_x,
 * picked_y and pickednode, while clicks act on selectednode according to the space's click and
 * drag choices. The projector field must be assigned before update, resetSize or any mouse handler
 * runs, since they use it without a null check.
 */
package com.vm.visual;

import com.vm.mind.MIAnything;
import com.vm.mind.MIList;
import com.vm.mind.MIThing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;

/**
 * This class implements the drawing panel for the 3D Visualizer of Virtual Mind environment
 */
public class VMPanel extends Panel {
	/**
	 * Parent container
	 */
	public VMSpace space;
	/**
	 * Worker thread - not used
	 */
	protected Thread worker;
	/**Node picked by dragging**/
	protected VMNode pickednode = null;
	/**
	 * Node chosen by a double-click press or a single Goto click; mouseClick acts on it and clears
	 * it in the Goto, Dump and Edit branches, and in Delete when it is set.
	 */
	protected VMNode selectednode = null;
	/**
	 * Last drag position, already shifted by the scroll offset; in Link mode it is the current
	 * loose end of the drag.
	 */
	protected int picked_x, picked_y;
	/**
	 * Set by the first drag event that finds no picked node; a node is looked up only on a later
	 * drag event at a different position.
	 */
	protected boolean picked;
	/**
	 * Offscreen buffer, its size when created and its graphics; update recreates all three when
	 * the panel size differs from offscreensize.
	 */
	protected Image offscreen;
	protected Dimension offscreensize;
	protected Graphics offgraphics;
	/**
	 * Metrics of the offscreen graphics, refreshed on every update and used by the short paintNode
	 * and paintLink overloads.
	 */
	protected FontMetrics fm;
	/**
	 * Null means the colours have not been read yet; update then calls resetColors.
	 */
	protected Color backgroundcolor;
	/**
	 * Node coordinate bounds from resetSize; xmax and ymax are then raised to at least the panel
	 * size before going to the scrollbars.
	 */
	protected int xmax, ymax, xmin, ymin, zmin, zmax;
	/**
	 * Midpoint of the node bounds on each axis, set by resetSize.
	 */
	protected int dx3d=0, dy3d=0, dz3d=0;
	/**
	 * Scroll offset taken from the projector on each update; added to mouse coordinates, and the
	 * offscreen graphics is translated by its negative while painting.
	 */
	protected int dx, dy;
	/**Vertical scrollbar**/
	public Scrollbar vert;
	/**Horizontal scrollbar**/
	public Scrollbar horz;
	protected Color selectColor = Color.red;
	/**
	 * Fallback fill for nodes without their own colour; this and the next two are loaded by
	 * resetColors.
	 */
	protected Color nodeColor = null;
	protected Color textColor = null;
	protected Color arrowColor = null;
	/**
	 * Last scrollbar values seen by isChanged; starting at Integer.MIN_VALUE makes the first call
	 * report a change for any other scrollbar value.
	 */
	private Point scrollState = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
	/**Object that makes coordinates transformation**/
	public VMProjector projector;
	/**
	 * Half of the panel size, stored by resetSize through setCenter.
	 */
	int centerX;
	int centerY;
	
	/**
		Constructor
		@param space parent container
	*/
	public VMPanel(VMSpace space) {
		this.space = space;
		backgroundcolor = null;
		horz = new VMScrollbar(Scrollbar.HORIZONTAL, this);
		vert = new VMScrollbar(Scrollbar.VERTICAL, this);
		// The offset stays zero until the first update reads it from the projector.
		dx = 0;
		dy = 0;
	}
	
	public static String stringFromColor(Color color) {
		return VMToolkit.stringFromColor(color);
	}

	public static Color colorFromString(String string, Color color) {
		return VMToolkit.colorFromString(string, color);
	}

	/**
		Computes the bounds and the centre of the diagram and updates the scrollbars
	*/
	public void resetSize() {
		dx = 0;
		dy = 0;
		// Bounds start at opposite extremes so the first node sets both min and max. If the
		// viewpoint has no VMNode, they stay there, and each midpoint becomes (MIN_VALUE +
		// MAX_VALUE) / 2 = -1 / 2 = 0 in int division.
		xmax = Integer.MIN_VALUE;
		ymax = Integer.MIN_VALUE;
		zmax = Integer.MIN_VALUE;
		xmin = Integer.MAX_VALUE;
		ymin = Integer.MAX_VALUE;
		zmin = Integer.MAX_VALUE;
		// Without a viewpoint the method stops before centring and scrollbar setup, leaving the
		// extreme bounds in place.
		if (space.m_viewpoint == null) return;
		// The node list is walked by getMin, getNext and getMax; entries that are not VMNode are
		// skipped.
		int i = space.m_viewpoint.m_nodes.getMin();
		while (i <= space.m_viewpoint.m_nodes.getMax()) {
			MIAnything anything = space.m_viewpoint.m_nodes.get(i);
			if (anything instanceof VMNode) {
				VMNode point = (VMNode) anything;
				if (xmax < point.m_x) {
					xmax = point.m_x;
				}
				if (ymax < point.m_y) {
					ymax = point.m_y;
				}
				if (zmax < point.m_z) {
					zmax = point.m_z;
				}
				if (xmin > point.m_x) {
					xmin = point.m_x;
				}
				if (ymin > point.m_y) {
					ymin = point.m_y;
				}
				if (zmin > point.m_z) {
					zmin = point.m_z;
				}
			}
			i = space.m_viewpoint.m_nodes.getNext(i);
		}
		// The midpoint uses integer division, e.g. x from -100 to 300 gives dx3d = 100.
		dx3d = (xmax+xmin)/2;
		dy3d = (ymax+ymin)/2;
		dz3d = (zmax+zmin)/2;
		setCenter(size().width / 2, size().height / 2);
		// The scroll range always covers at least the visible area, e.g. nodes reaching x = 300 in
		// an 800-pixel-wide panel give xmax = 800.
		if (xmax < size().width) {
			xmax = size().width;
		}
		if (ymax < size().height) {
			ymax = size().height;
		}
		setScrollbars(xmax,ymax);
	}
	void setScrollbars(int xMax, int yMax) {
		projector.setScrollbars(xMax, yMax);
	}
	public void run() {
	}
	/**
	 *  Paints the links (arrows) of a node.
	 *  @param g graphic context
	 *  @param nd source node
	 */
	public void paintLink(Graphics g, VMNode nd) {
		// Relies on fm from the last update, so it only works after a paint has run.
		paintLink(g, nd, fm);
	}
	/**
	 *  Paints the links (arrows) of a node for the selected link mode.
	 *  @param g graphic context
	 *  @param nd source node
	 *  @param fm text metrics
	 */
	public void paintLink(Graphics g, VMNode nd, FontMetrics fm) {
		// The space's link choice selects which link names are drawn; a name with no list on the
		// node draws nothing.
		String mode = space.link.getSelectedItem();
		if (mode.equals("ARGUMENT")) {
			// For ARGUMENT, SOURCE links point back at this node and TARGET links point at the
			// linked nodes.
			paintLink(g, nd, fm, "SOURCE", true);
			paintLink(g, nd, fm, "TARGET", false);
		} else if (mode.equals("GENERAL")) {
			// Colours are set on the offscreen graphics, where drawArrow fills the arrowheads.
			offgraphics.setColor(Color.blue);
			paintLink(g, nd, fm, "EXTENDS", false);
			offgraphics.setColor(Color.green);
			paintLink(g, nd, fm, "IMPLEMENTS", false);
		} else if (mode.equals("ALL")) {
			// ALL draws every domain of the node's thing under its NAME; only the domain named
			// "#1" is drawn reversed.
			MIList links = new MIList();
			nd.getThing().getDomains(links);
			for (int i = links.getMin(); i <= links.getMax(); i = links.getNext(i)) {
				String n = links.get(i).getString("NAME");
				paintLink(g, nd, fm, n, n.equals("#1"));
			}
		} else if (mode.equals("IS&HAS")) {
			offgraphics.setColor(Color.blue);
			paintLink(g, nd, fm, "IS", false);
			offgraphics.setColor(Color.red);
			paintLink(g, nd, fm, "HAS", false);
		} else {
			// Any other choice is used directly as the link name.
			paintLink(g, nd, fm, mode, false);
		}
	}
	/**
	 *  Paints the links of one kind between a node and the nodes it refers to.
	 *  @param g graphic context
	 *  @param nd source node
	 *  @param fm text metrics
	 *  @param l link name
	 *  @param reverse draw the arrows from the source node to the linked nodes
	 */
	public void paintLink(Graphics g, VMNode nd, FontMetrics fm, String l, boolean reverse) {
		MIList destin;
		// A null list means the thing has no links of this name, so nothing is drawn.
		destin = nd.m_thing.getList(l);
		if (destin == null) {
			return;
		}
		for (int i = destin.getMin(); i <= destin.getMax(); i = destin.getNext(i)) {
			// Linked things that have no node in the viewpoint are skipped.
			VMPoint nd2 = space.m_viewpoint.getNode((MIThing) destin.get(i));
			if (nd2 == null) {
				continue;
			}
			Point pz1 = projector.getPoint(nd.m_x, nd.m_y, nd.m_z);
			Point pz2 = projector.getPoint(nd2.m_x, nd2.m_y, nd2.m_z);
			// An arrow is skipped when the projector gives no screen point for either end.
			if (pz1 == null || pz2 == null) {
				continue;
			}
			// drawArrow puts the head's tip at the midpoint with its base toward the second point,
			// so the head points at the first point: normally at the linked node, and at this node
			// when reversed.
			if (reverse) {
				drawArrow(g, pz1.x, pz1.y, pz2.x, pz2.y);
			} else {
				drawArrow(g, pz2.x, pz2.y, pz1.x, pz1.y);
			}
		}
	}
	/**
	 *  Paints node. Makes distances transformations
	 *  @param g graphic context
	 *  @param nd node to paint
	 *  @param shadow paint only the shadow of the node
	 */
	public void paintNode(Graphics g, VMNode nd, boolean shadow) {
		// Uses fm from the last update, like the one-argument paintLink.
		paintNode(g, nd, fm, shadow);
	}

	/**
	 * Draws one node centred on its projected point: OVAL, RECT and ROUND are drawn as shapes
	 * sized from the caption, and any other m_image value is treated as an image name.
	 */
	public void paintNode(Graphics offgraphics, VMNode n, FontMetrics fm, boolean shadow) {
		String caption = projector.getLabel(n.m_thing);
		Point pt = projector.getPoint(n.m_x, n.m_y, n.m_z);
		// A node with no projected point is not drawn.
		if (pt == null) {
			return;
		}
		int xn = pt.x, yn = pt.y;
		// unscaled text size, used to place the caption inside shapes
		int stringWidth = fm.stringWidth(caption);
		int stringHeight = fm.getHeight();
		int width = stringWidth;
		int height = stringHeight;
		// Half the text height serves as vertical padding and as the arc size of ROUND corners.
		int bhi = height / 2;
		// A node without an image name draws nothing, neither shape nor caption.
		if (n.m_image == null) {
			return;
		}
		int bo = 0;
		// Ovals get half the caption width as horizontal padding, other shapes two space widths;
		// e.g. caption 60 by 14 pixels gives an oval box 90 by 21.
		if (n.m_image.equals("OVAL")) {
			bo = width / 2;
		} else {
			bo = fm.stringWidth("  ");
		}
		// With a camera projector the box and padding are scaled by distance / depth after
		// transform3D2D, e.g. distance 500 at depth 1000 halves them; the caption keeps its
		// unscaled size.
		if (projector instanceof VMCameraProjector) {
			float[] pv = new float[] { n.m_x, n.m_y, n.m_z };
			((VMCameraProjector) projector).transform3D2D(pv);
			double coef = ((VMCameraProjector) projector).distance / pv[2];
			bo = (int) Math.round(bo * coef );
			bhi = (int) Math.round(bhi * coef );
			width = (int) Math.round(width * coef );
			height = (int) Math.round(height * coef );
		}
		if (shadow) {
			offgraphics.setColor(Color.black);
			// The shadow is offset 4 pixels down and right, or 8 for the node being dragged.
			if (n == pickednode) {
				xn += 8;
				yn += 8;
			} else {
				xn += 4;
				yn += 4;
			}
			// Only the three shapes cast a shadow; image nodes have none.
			if (n.m_image.equals("OVAL")) {
				offgraphics.fillOval(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo, height
						+ bhi);
			} else if (n.m_image.equals("RECT")) {
				offgraphics.fillRect(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
						height + bhi);
			} else if (n.m_image.equals("ROUND")) {
				offgraphics.fillRoundRect(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo, height
						+ bhi, bhi, bhi);
			}
		} else {
			Color color = n.getColor();
			if (n.m_image.equals("OVAL")) {
				// Fill precedence: the dragged node uses selectColor, otherwise the node's own
				// colour, otherwise nodeColor; outline and caption use textColor.
				offgraphics.setColor(n == pickednode ? selectColor : color!=null? color : nodeColor);
				offgraphics.fillOval(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
					height + bhi);
				offgraphics.setColor(textColor);
				offgraphics.drawOval(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
					height + bhi);
				// The caption is centred using the unscaled text size: left at xn - stringWidth /
				// 2, baseline at yn - stringHeight / 2 + ascent.
				paintText(caption, offgraphics, xn - stringWidth / 2, yn - stringHeight / 2 + fm.getAscent());
			} else if (n.m_image.equals("RECT")) {
				offgraphics.setColor(n == pickednode ? selectColor : color!=null? color : nodeColor);
				offgraphics.fillRect(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
					height + bhi);
				offgraphics.setColor(textColor);
				offgraphics.drawRect(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
					height + bhi);
				paintText(caption, offgraphics, xn - stringWidth / 2, yn - stringHeight / 2 + fm.getAscent());
			} else if (n.m_image.equals("ROUND")) {
				offgraphics.setColor(n == pickednode ? selectColor : color!=null? color : nodeColor);
				offgraphics.fillRoundRect(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
					height + bhi, bhi, bhi);
				offgraphics.setColor(textColor);
				offgraphics.drawRoundRect(xn - (width + bo) / 2, yn - (height + bhi) / 2, width + bo,
					height + bhi, bhi, bhi);
				paintText(caption, offgraphics, xn - stringWidth / 2, yn - stringHeight / 2 + fm.getAscent());
			} else {
				try {
					offgraphics.setColor(textColor);
					Image image = n.getImage();
					// An image is loaded through space.getImage only when the node has none yet,
					// and is stored on the node for later paints.
					if (image == null && n.m_image != null) {
						image = space.getImage(n.m_image);
						if (image != null) {
							n.setImage(image);
						}
					}
					if (image != null) {
						int w = image.getWidth(this);
						int h = image.getHeight(this);
						// Image scaling divides by the straight-line distance from the viewpoint
						// position, not by the transformed depth used for shapes.
						if (projector instanceof VMCameraProjector) {
							double xx = n.m_x - space.m_viewpoint.m_x;
							double yy = n.m_y - space.m_viewpoint.m_y;
							double zz = n.m_z - space.m_viewpoint.m_z;
							double coef = ((VMCameraProjector) projector).distance
									/ Math.sqrt(xx * xx + yy * yy + zz * zz);
							w = (int) Math.round(w * coef );
							h = (int) Math.round(h * coef );
						}
						offgraphics.drawImage(image, xn - w / 2, yn - h / 2, w, h, this);
						// With an image the caption sits below it, its baseline at yn + h / 2 +
						// ascent.
						paintText(caption, offgraphics, xn - stringWidth / 2, yn + h / 2 + fm.getAscent());
					} else {
						paintText(caption, offgraphics, xn - stringWidth / 2, yn - stringHeight / 2 + fm.getAscent());
					}
				} catch (Exception e) {
					// Any failure while drawing the image is reported through space.message, and
					// the method returns normally.
					space.message("VMPanel.paintNode(...) : " + e.toString());
				}
			}
		}
	}
	
	protected void paintText(String string, Graphics offgraphics, int x, int y) {
		// The translation and the offset cancel, so the string lands at (x, y) in the current
		// coordinates; the second translate restores the graphics for later drawing.
		offgraphics.translate(dx, dy);
		offgraphics.drawString(string,x-dx, y-dy);
		offgraphics.translate(-dx, -dy);
	}
	protected void drawArrow(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
		int[] x = new int[3];
		int[] y = new int[3];
		x[0] = (x1 + x2) / 2;
		y[0] = (y1 + y2) / 2;
		// fi is the angle of the line from the first point to the second. With Dx = 0 it is +π/2
		// for Dy > 0 and -π/2 otherwise, including for a zero-length line.
		double fi = 0.0;
		int Dx = x2 - x1;
		int Dy = y2 - y1;
		if (Dx == 0) {
			fi = (Dy > 0) ? Math.PI / 2 : (-Math.PI) / 2;
		} else {
			fi = Math.atan(((double) Dy) / Dx);
			// atan only covers -π/2..π/2, so π is added when Dx < 0; e.g. Dx = -10, Dy = 0 gives
			// fi = π.
			if (Dx < 0) {
				fi += Math.PI;
			}
		}
		// The two base corners lie 10 pixels from the tip at fi ± π/8; for fi = 0 they land 9
		// pixels ahead and 3 pixels to either side.
		x[1] = x[0] + (int) (10 * Math.cos(fi + Math.PI / 8));
		y[1] = y[0] + (int) (10 * Math.sin(fi + Math.PI / 8));
		x[2] = x[0] + (int) (10 * Math.cos(fi + Math.PI / 8 - Math.PI / 4));
		y[2] = y[0] + (int) (10 * Math.sin(fi + Math.PI / 8 - Math.PI / 4));
		// The head is filled on the offscreen graphics and outlined on g.
		offgraphics.fillPolygon(x, y, 3);
		g.drawLine(x[0], y[0], x[1], y[1]);
		g.drawLine(x[1], y[1], x[2], y[2]);
		g.drawLine(x[2], y[2], x[0], y[0]);
	}
	protected void drawNode_old_and_not_used(Graphics offgraphics, VMNode n, FontMetrics fm, boolean shadow,
			Color color) {
		String caption = n.getThing() != null && n.getThing().m_idea != null ? n.getThing().m_idea.m_name : "?";
		int xn = n.getx(), yn = n.gety();
		int width = fm.stringWidth(caption);
		int height = fm.getHeight();
		int bo = 0;
		int bho = height;
		if (n.getImageName().equals("OVAL")) {
			bo = width / 2;
		} else {
			bo = fm.stringWidth("  ");
		}
		if (shadow) {
			offgraphics.setColor(Color.black);
			if (n == pickednode) {
				xn += 8;
				yn += 8;
			} else {
				xn += 4;
				yn += 4;
			}
			if (n.getImageName().equals("OVAL")) {
				offgraphics.fillOval(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo, height
						+ bho);
			} else if (n.getImageName().equals("RECT")) {
				offgraphics.fillRect(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
						height + bho);
			} else if (n.getImageName().equals("ROUND")) {
				offgraphics.fillRoundRect(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo, height
						+ bho, bho, bho);
			}
		} else {
			offgraphics.setColor(n == pickednode ? selectColor : color!=null? color : nodeColor);
			if (n.getImageName().equals("OVAL")) {
				offgraphics.fillOval(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
					height + bho);
				offgraphics.setColor(textColor);
				offgraphics.drawOval(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
					height + bho);
				offgraphics.drawString(caption, xn - width / 2, yn - height / 2 + fm.getAscent());
			} else if (n.getImageName().equals("RECT")) {
				offgraphics.fillRect(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
					height + bho);
				offgraphics.setColor(textColor);
				offgraphics.drawRect(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
					height + bho);
				offgraphics.drawString(caption, xn - width / 2, yn - height / 2 + fm.getAscent());
			} else if (n.getImageName().equals("ROUND")) {
				offgraphics.fillRoundRect(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
					height + bho, bho, bho);
				offgraphics.setColor(textColor);
				offgraphics.drawRoundRect(xn - (width + bo) / 2, yn - (height + bho) / 2, width + bo,
					height + bho, bho, bho);
				offgraphics.drawString(caption, xn - width / 2, yn - height / 2 + fm.getAscent());
			} else {
				offgraphics.setColor(textColor);
				if (n.getImage() == null) {
					n.setImage(space.getImage(n.getImageName()));
				}
				if (n.getImage() != null) {
					int w = n.getImage().getWidth(this);
					int h = n.getImage().getHeight(this);
					offgraphics.drawImage(n.getImage(), xn - w / 2, yn - h / 2, w, h, this);
					offgraphics.drawString(caption, xn - width / 2, yn + h / 2 + fm.getAscent());
				} else {
					offgraphics.drawString(caption, xn - width / 2, yn - height / 2 + fm.getAscent());
				}
			}
		}
	}
	/**
	 * Same arrow as the five-argument drawArrow but in the given colour; when toCenter is false
	 * the tip is at the first point rather than at the midpoint.
	 */
	protected void drawArrow(Graphics g, int x1, int y1, int x2, int y2, boolean toCenter, Color color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
		int[] x = new int[3];
		int[] y = new int[3];
		x[0] = toCenter ? (x1 + x2) / 2 : x1;
		y[0] = toCenter ? (y1 + y2) / 2 : y1;
		double fi = 0.0;
		int Dx = x2 - x1;
		int Dy = y2 - y1;
		if (Dx == 0) {
			fi = (Dy > 0) ? Math.PI / 2 : (-Math.PI) / 2;
		} else {
			fi = Math.atan(((double) Dy) / Dx);
			if (Dx < 0) {
				fi += Math.PI;
			}
		}
		x[1] = x[0] + (int) (10 * Math.cos(fi + Math.PI / 8));
		y[1] = y[0] + (int) (10 * Math.sin(fi + Math.PI / 8));
		x[2] = x[0] + (int) (10 * Math.cos(fi + Math.PI / 8 - Math.PI / 4));
		y[2] = y[0] + (int) (10 * Math.sin(fi + Math.PI / 8 - Math.PI / 4));
		offgraphics.fillPolygon(x, y, 3);
		g.drawLine(x[0], y[0], x[1], y[1]);
		g.drawLine(x[1], y[1], x[2], y[2]);
		g.drawLine(x[2], y[2], x[0], y[0]);
	}
	public synchronized void resetColors() {
		// Each colour comes from the viewpoint's string, falling back to the panel background,
		// white nodes, blue links and black text; a viewpoint must exist.
		backgroundcolor = colorFromString(space.m_viewpoint.m_backcolor, getBackground());
		nodeColor = colorFromString(space.m_viewpoint.m_nodecolor, Color.white);
		arrowColor = colorFromString(space.m_viewpoint.m_linkcolor, Color.blue);
		textColor = colorFromString(space.m_viewpoint.m_textcolor, Color.black);
	}
	public void paint(Graphics gr) {
		try {
			// Painting goes through update, and exceptions that escape it are reported instead of
			// thrown.
			update(gr);
		} catch (Exception e) {
			space.message("VMPanel.paint: " + e.toString());
		}
	}
	public synchronized void update(Graphics gr) {
		try {
			// Without a viewpoint nothing is painted.
			if (space.m_viewpoint == null) {
				return;
			}
			Dimension d = size();
			// The buffer is made on the first paint and again on each resize; only then does
			// resetSize recompute bounds and scrollbars.
			if (offscreen == null || (d.width != offscreensize.width) || (d.height != offscreensize.height)) {
				offscreen = createImage(d.width, d.height);
				offscreensize = d;
				offgraphics = offscreen.getGraphics();
				offgraphics.setFont(getFont());
				resetSize();
			}
			if (backgroundcolor == null) {
				resetColors();
			}
			offgraphics.setColor(backgroundcolor);
			Point offset = projector.getScrollOffset();
			dx = offset.x;
			dy = offset.y;
			// The background is filled before translating, so it covers the whole buffer in panel
			// coordinates.
			offgraphics.fillRect(0, 0, d.width, d.height);
			// Diagram drawing is shifted by the scroll offset; the reverse translate after the
			// copy restores the graphics for the next frame.
			offgraphics.translate(-dx, -dy);
			fm = offgraphics.getFontMetrics();
			projector.adjustCoordinates();
			projector.paintShadows(offgraphics);
			projector.paintObjects(offgraphics);
			// The finished frame reaches the screen in a single copy.
			gr.drawImage(offscreen, 0, 0, null);
			offgraphics.translate(dx, dy);
		} catch (NullPointerException e) {
			space.message("VMPanel.update(...) : " + e.toString());
		}
	}
	boolean isChanged() {
		// Compares with the values stored by the last call and then stores the current ones, so a
		// second call with no scrolling in between returns false.
		boolean changed = scrollState.x != horz.getValue() || scrollState.y != vert.getValue();
		scrollState.x = horz.getValue();
		scrollState.y = vert.getValue();
		return changed;
	}

	public synchronized boolean mouseMove(Event evt, int x, int y) {
		// Mouse coordinates are moved into diagram coordinates by adding the scroll offset, as in
		// every mouse handler here.
		x += dx;
		y += dy;
		// In Goto mode the cursor becomes a hand over a node that can be jumped from.
		if (this.space.click.getSelectedItem().equals("Goto")) { 
			VMNode pn = projector.locateNode(x, y);
			if (pn != null && pn.isJumpable()) {
				setCursor(Frame.HAND_CURSOR);
			} else {
				setCursor(Frame.DEFAULT_CURSOR);
			}
		}
		return true;
	}
	
	public synchronized boolean mouseDrag(Event evt, int x, int y) {
		// Events at (-1, -1) are ignored.
		if (x == -1 && y == -1) {
			return false;
		}
		x += dx;
		y += dy;
		// The first drag event only records a start point. A later event at another point looks up
		// the node under that new point, and an event at the same point clears picked so that the
		// next event starts over.
		if (pickednode == null) {
			if (!picked) {
				picked = true;
				picked_x = x;
				picked_y = y;
			} else if (picked_x != x || picked_y != y) {
				pickednode = projector.locateNode(x, y);
				if (pickednode == null) {
					// With no node found, picked stays set, so the next drag event at another
					// point tries again.
					return false;
				}
				picked_x = x;
				picked_y = y;
				setCursor(space.drag.getSelectedItem().equals("Link") ? Frame.CROSSHAIR_CURSOR : Frame.MOVE_CURSOR);
				return true;
			} else {
				picked = false;
			}
		} else {
			// Link mode only tracks the loose end and repaints, and the link is made on release;
			// otherwise the projector moves the node.
			if (space.drag.getSelectedItem().equals("Link")) {
				picked_x = x;
				picked_y = y;
				repaint();
			} else {
				projector.reflectDrag(evt, pickednode, x, y);
				repaint();
			}
		}
		return true;
	}

	public synchronized boolean mouseDown(Event evt, int x, int y) {
		if (x == -1 && y == -1) {
			return false;
		}
		x += dx;
		y += dy;
		// While a dialog is open, presses only bring it to the front; only double-click presses
		// set selectednode, and the method always returns false.
		if (space.dialog != null) {
			space.dialog.toFront();
			return false;
		} else if (evt.clickCount < 2) {
			return false;
		} else {
			selectednode = projector.locateNode(x, y);
			return false;
		}
	}
	public synchronized boolean mouseUp(Event evt, int x, int y) {
		if (x == -1 && y == -1) {
			return false;
		}
		x += dx;
		y += dy;
		// Ending a drag: in Link mode the dragged node is linked to a different node under the
		// release point, otherwise the projector applies the final position; then all drag state
		// is reset.
		if (pickednode != null) {
			if (space.drag.getSelectedItem().equals("Link")) {
				VMNode endnode = projector.locateNode(x, y);
				if (endnode != null && endnode != pickednode) {
					linkThings(pickednode.m_thing, endnode.m_thing);
				}
			} else {
				projector.reflectDrag(evt, pickednode, x, y);
			}
			pickednode = null;
			picked = false;
			repaint();
			setCursor(Frame.DEFAULT_CURSOR);
			return true;
		} else {
			// Without a drag, a double click acts on the node found by mouseDown, and a single
			// Goto click on a node that can be jumped from selects it directly.
			if (evt.clickCount == 2) {
				setCursor(Frame.DEFAULT_CURSOR);
				return mouseClick(x, y);
			} else if (evt.clickCount == 1 && this.space.click.getSelectedItem().equals("Goto")) {
				VMNode pn = projector.locateNode(x, y);
				if (pn != null && pn.isJumpable()) {
					selectednode = pn;
					setCursor(Frame.DEFAULT_CURSOR);
					return mouseClick(x, y);
				}
			}
		}
		return false;
	}
	public boolean mouseClick(int x, int y) {
		if (space.click.getSelectedItem().equals("Goto") && selectednode != null && selectednode.m_thing != null) {
			String url = null;
			// Views jump by their NAME and other things by their URL; with neither, no jump
			// happens but the selection is still cleared.
			if (selectednode.m_thing != null) {
				url = (selectednode.m_thing instanceof VMView) ? selectednode.m_thing.getString("NAME")
						: selectednode.m_thing.getString("URL");
			}
			if (url != null) {
				space.message("Going to " + url);
				space.jump(url, selectednode.m_thing.getString("NAME"));
			}
			selectednode = null;
			return true;
		} else if (space.click.getSelectedItem().equals("Dump") && selectednode != null) {
			// Dump writes the thing's dump to the console only when a console exists.
			if (space.console != null && selectednode.m_thing != null) {
				space.toConsole(selectednode.m_thing.dump("\t", "\n", 0, 0));
			}
			selectednode = null;
			return true;
		} else if (space.click.getSelectedItem().equals("Edit")) {
			// Edit with no node opens a New dialog at the click point, and with a node an Edit
			// dialog filled from it; an open dialog is reused and shown again.
			if (selectednode == null) {
				if (space.dialog == null) {
					space.dialog = new VMDialog(space.vmw_container, space.m_world, space, "New");
					space.dialog.fillControls(x, y, null);
				}
			} else if (space.dialog == null) {
				space.dialog = new VMDialog(space.vmw_container, space.m_world, space, "Edit");
				space.dialog.fillControls(selectednode.m_x, selectednode.m_y, selectednode);
			}
			space.dialog.display();
			selectednode = null;
			return true;
		} else if (space.click.getSelectedItem().equals("Delete")) {
			if (selectednode != null) {
				// Delete removes the node from the viewpoint's list; with no node selected it
				// returns false.
				space.m_viewpoint.m_nodes.del(selectednode);
				selectednode = null;
				System.gc();
				repaint();
				return true;
			} 
		} else {
			// Other click modes go to the projector with diagram coordinates.
			return projector.clickAction(space.click.getSelectedItem(), x, y);
		}
		return false;
	}
	
	void setCursor(int cursor_index) {
		// The cursor changes only when the GUI container is a Frame.
		if (space.gui_container instanceof java.awt.Frame) {
			((java.awt.Frame)space.gui_container).setCursor(cursor_index);
		}
	}


	boolean linkThings(MIAnything m1, MIAnything m2) {
		if (m1 == null || m2 == null) {
			return false;
		}
		// The link name comes from the viewpoint; getType returning -1 means the source thing does
		// not accept it, so nothing is set.
		int conn = m1.getType(space.m_viewpoint.m_link);
		if (conn == -1) {
			space.message(space.m_viewpoint.m_link + " is not accepted");
			return false;
		}
		// The result is whatever setThing reports for the link from the first thing to the second.
		return m1.setThing(space.m_viewpoint.m_link, (MIThing) m2);
	}

	public void start() {
	}

	public void stop() {
	}

	void setCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}
}
