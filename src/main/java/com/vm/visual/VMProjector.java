package com.vm.visual;

import com.vm.mind.MIAnything;
import com.vm.mind.MIList;
import com.vm.mind.MIThing;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;

/** 
 * VMProjector implements the engine to display a mind under 
 * a given viewpoint (projection).
 *
 */ 
public class VMProjector {
  protected VMPanel panel;
  public VMSpace space;
  
  /** store the values of nodes that were already adjusted **/
  private Hashtable adjustedNodes = new Hashtable();
  
  /** startup the projection engine **/
  public VMProjector(VMSpace s, VMPanel p) {
    space = s;
    panel = p;
  }
  
  /** this projection doesnt do anything with z **/
  public Point getPoint(int x, int y, int z) {
    return new Point(x,y);
  }
  
  /** nothing to initiate right now **/
  void init() {
  }
  
  /** probe whether the scrollbars take the visible amount into account **/
  protected boolean trueScrollBars() {
    // A probe value that changes the horizontal scrollbar; setScrollbars sets it again right
    // after.
    panel.horz.setValues(0,100,0,0);
    // If the maximum comes back as 1, the scrollbar counts the visible amount in its range.
    return (panel.horz.getMaximum() == 1);
  }
  
  /** set scroll values **/
  void setScrollbars(int width, int height) {
    if (trueScrollBars()) {
      panel.horz.setValues(0,panel.size().width,0,width);
      panel.vert.setValues(0,panel.size().height,0,height);
    }
    else {
      // Otherwise the range is reduced by the panel size so the last position still shows the far
      // edge.
      panel.horz.setValues(0,0,0,width-panel.size().width);
      panel.vert.setValues(0,0,0,height-panel.size().height);
    }
  }

  /** retrieve offset positions **/
  Point getScrollOffset() {
    return new Point(panel.horz.getValue(), panel.vert.getValue());
  }
  
  /** paint the node shadows in the indicated Graphics **/
  void paintShadows(Graphics g) {
    for (int i = space.m_viewpoint.m_nodes.getMin(); i <= space.m_viewpoint.m_nodes.getMax(); i = space.m_viewpoint.m_nodes.getNext(i)) {
      MIAnything obj = space.m_viewpoint.m_nodes.get(i);
      if (!(obj instanceof VMNode)) continue;
      VMNode node = (VMNode)obj;
      // The picked node is skipped here and drawn last so it sits on top.
      if (node == null || node == panel.pickednode) continue;
      
        panel.paintNode(g, node, panel.fm, true);
    }
    if (panel.pickednode != null) {
      panel.paintNode(g, panel.pickednode, panel.fm, true);
    }
  }
  
  // Paint the objects and, if dragging and link items, the arrow
  void paintObjects(Graphics g) {
    VMNode node;
    g.setColor(panel.arrowColor);
    
    // First pass: draw arrows connecting nodes 
    for (int i = space.m_viewpoint.m_nodes.getMin(); i <= space.m_viewpoint.m_nodes.getMax(); i = space.m_viewpoint.m_nodes.getNext(i)) {
      MIAnything obj = space.m_viewpoint.m_nodes.get(i);
      if (!(obj instanceof VMNode)) continue;
      node = (VMNode)obj;
	
      if (node == null) {
	continue;
      }
      if (node.m_thing == null) continue;
      panel.paintLink(g, node, panel.fm);
    }
    
    // Second pass: finish by drawing the nodes themselves (so they over-write the arrow points)
    for (int i = space.m_viewpoint.m_nodes.getMin(); i <= space.m_viewpoint.m_nodes.getMax(); i = space.m_viewpoint.m_nodes.getNext(i)) {
      MIAnything obj = space.m_viewpoint.m_nodes.get(i);
      if (!(obj instanceof VMNode)) continue;
      node = (VMNode)obj;
      if (node == null || node == panel.pickednode) continue;
      
	panel.paintNode(g, node, panel.fm, false);
    }
    if (panel.pickednode != null) {
      panel.paintNode(g, panel.pickednode, panel.fm, false);
    }

    // Third pass: when linking, draw the drag arrow on top of everything
    if (panel.pickednode != null && panel.picked) {
      if (space.drag.getSelectedItem().equals("Link")) {
	g.setColor(panel.arrowColor);
	panel.drawArrow(g, panel.picked_x, panel.picked_y, panel.pickednode.m_x, panel.pickednode.m_y);
      }
    }
  }

  /** paint the objects when a dragging action occurs **/
  public void reflectDrag(Event e, VMNode node, int x, int y) {
    // assign the coordinates when using the mouse move
    node.m_x = x;
    node.m_y = y;
      
    space.m_world.notify(space.m_viewpoint, node);
  }
  
  /** determine the node within proximity of the x and y panel coordinates **/
  protected VMNode locateNode(int x, int y) {
    // The first node hit is returned, or null.
    VMNode node;
    
    for (int j = space.m_viewpoint.m_nodes.getMin(); j <= space.m_viewpoint.m_nodes.getMax(); j = space.m_viewpoint.m_nodes.getNext(j)) {
      MIAnything obj = space.m_viewpoint.m_nodes.get(j);
      if (!(obj instanceof VMNode)) continue;
      node = (VMNode)obj;
	
      if (node.at(x, y, panel, panel.fm))
	  return node;
    }
    return null;
  }
  
  /** auto-adjust location of relations using the collapsed average of its connections **/
  protected void adjustNode(VMNode node) {
    // The adjustedNodes set stops repeat work and stops the recursion looping on cycles.
    if (!node.m_thing.is("Relation") || adjustedNodes.containsKey(node)) return;
    // Marked before its subnodes, so a cycle that leads back here does not enter it again.
    adjustedNodes.put(node,node);
    int total_x = 0;
    int total_y = 0;
    int total_z = 0;
    int total_n = 0;         //n due to the idea that we're traversing an n-dimensional matrix
    
    MIList domains = new MIList();
    MIThing thing = node.getThing();
    thing.getDomains(domains);
    for (int a = domains.getMin(); a <= domains.getMax(); a = domains.getNext(a)) {
      MIAnything domain = domains.get(a);
      String domainName = domain.getString("NAME");
      // Bit 2 of the type code marks list-valued domains.
      if ((thing.getType(domainName) & 2) != 0) {
	MIList values = node.m_thing.getList(domainName);
	if (values == null) continue;	// the thing has no value for the domain
	for (int b = values.getMin(); b <= values.getMax(); b = values.getNext(b)) {
	  VMNode subnode = space.m_viewpoint.getNode((MIThing)values.get(b)); 
	  if (subnode == null) continue;
	  total_n++;
	  if (subnode.m_thing != null) {
	    adjustNode(subnode); // recursively adjust other coords
	  }
	  total_x += subnode.m_x;
	  total_y += subnode.m_y;
	  total_z += subnode.m_z;
	}
      }
    }
    
    // One connection is not enough to move the node. The average truncates: e.g. x 10 and 15 gives
    // 12.
    if (total_n > 1) {
      node.m_x = total_x / total_n;
      node.m_y = total_y / total_n;
      node.m_z = total_z / total_n;
    }
  }

  /** collapse relation location by adjusting its position based on connections **/
  protected void adjustCoordinates() {
    // if nodes were supposed to be linked, average their coordinates
    if (!panel.space.link.getSelectedItem().equals("ALL")) return;
    // Cleared on each pass so every relation is averaged again.
    adjustedNodes.clear();
    for (int i = space.m_viewpoint.m_nodes.getMin(); i <= space.m_viewpoint.m_nodes.getMax(); i = space.m_viewpoint.m_nodes.getNext(i)) {
      MIAnything obj = space.m_viewpoint.m_nodes.get(i);
      if (!(obj instanceof VMNode)) continue;
      VMNode node = (VMNode)obj;
      
      if (node == null || node.m_thing == null) continue;
      adjustNode(node);
    }
  }

  /** retrieve the human labeling for the node object **/
  protected String getLabel(MIAnything m) {
    String label = null;
      
    if (m != null) {
      if (m instanceof MIThing && ((MIThing)m).is("Relation"))
        label = m.getName();
      else 
        label = m.getString("NAME");
    } //if(m)
    if (label == null) label = "?";
    return label;
  } 

  /** perform an action **/
  public boolean action(Event e, Object arg) {
    return false;
  }
  
  /** 
   * VMSpace clients should respond to clicks on the `object' or node.
   *
   */
  public boolean clickAction(String command, int x, int y) { 
    return false;
  }
  
  /**
   * You may specify what kind of action you want to perform when you click on an object:
   * add  the appropriate strings here.
   *
   */
  public String[] clickActions() { 
    return new String[] {"Edit", "Dump", "Goto", "Delete"};
  }
  
  /**
   * You may specify what kind of drag action you want to perform:
   * add  the appropriate strings here.
   * As a default, there are two actions, "move" the object to a different location, and 
   * "link" the object that you are dragging to whatever object drag is maneuvered over.
   *
   */
  public String[] dragActions() { 
    return new String[] {"Move", "Link"};
  }
}
