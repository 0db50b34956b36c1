/*
 * Keeps one viewpoint of an MIWorld: a position, two angles, a projector name, optional colors and
 * a list of 3D node objects. It registers itself with the world when constructed, exposes NAME,
 * LINK and PROJECTOR through the generic attribute calls, and passes every other attribute to
 * MIThing. load reads the keyword-and-';' text that toString writes, clone copies settings but not
 * nodes, and merge replaces matching nodes with copies taken from another view.
 */
package com.vm.visual;

import com.vm.mind.MIAnything;
import com.vm.mind.MIList;
import com.vm.mind.MIStream;
import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;
import com.vm.visual.objects.VM3DObject;
import com.vm.visual.objects.VM3DShape;
import com.vm.visual.objects.VMBar;
import com.vm.visual.objects.VMCube;
import com.vm.visual.objects.VMGrid;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Of the attribute calls, only getThing and setThing are overridden to refuse thing-valued
 * attributes, so a view never exposes or accepts a linked MIThing through them.
 */
public class VMView extends MIThing {

  protected int m_x;
  protected int m_y;
  protected int m_z;
  protected String m_name;
  protected String m_link;
  protected String m_projector = "Plain";
  /**
   * Holds VM3DObject entries; getNode and merge look only at the VMNode ones, while toString casts
   * every entry to VM3DObject.
   */
  protected MIList m_nodes; // nodes
  protected MIWorld m_world;
  protected String m_nodecolor;
  protected String m_backcolor;
  protected String m_linkcolor;
  protected String m_textcolor;
  int m_theta;
  int m_phi;

  /**
   * Counts the attributes read by the latest load, each one closed by its ';'; load resets it to
   * zero first.
   */
  private int m_loaded_attributes = 0;

  public VMView(MIWorld world) {

    // The world's VIEW thing is the parent, and the view then adds itself to that thing's list and
    // to the world's viewpoints, so every view made here is registered, including those made only
    // as clone targets.
    super(world, world.thing("VIEW"));

    world.thing("VIEW").m_things.add(this);

    m_world = world;

    m_nodes = new MIList();

    world.m_viewpoints.add(this);

    // Default depth before any load; a Z attribute in the stream replaces it.
    m_z = -1000;

  }

  public String getString(String attributename) {
    if (attributename.equalsIgnoreCase("NAME"))
      return m_name;
    else if (attributename.equalsIgnoreCase("LINK"))
      return m_link;
    else if (attributename.equalsIgnoreCase("PROJECTOR"))
      return m_projector;
    else
      return super.getString(attributename);
  }

  /**
   * The three attributes that getString and setString handle here all report type 1; every other
   * name is answered by MIThing.
   */
  public int getType(String attributename) {
    if (attributename.equalsIgnoreCase("NAME"))
      return 1;
    else if (attributename.equalsIgnoreCase("LINK"))
      return 1;
    else if (attributename.equalsIgnoreCase("PROJECTOR"))
      return 1;
    else
      return super.getType(attributename);
  }

  public boolean setString(String attributename, String value) {

    if (attributename.equalsIgnoreCase("NAME")) {
      m_name = value;
      // Renaming asks the world's container to rearrange its views, and the name is also stored by
      // MIThing; LINK and PROJECTOR stay local to this class.
      m_world.m_space.vmw_container.rearrangeViews();
      super.setString(attributename, value);
    } else if (attributename.equalsIgnoreCase("LINK")) {
      m_link = value;
    } else if (attributename.equalsIgnoreCase("PROJECTOR")) {
      m_projector = value;
    } else
      return super.setString(attributename, value);
    return true;
  }

  public MIThing getThing(String attributename) {
    return null;
  }

  /**
   * Linear scan comparing by identity, not by name; it returns the first VMNode bound to that
   * thing, or null when none is, including on an empty list.
   */
  public VMNode getNode(MIThing thing) {
    for (int i = m_nodes.getMin(); i <= m_nodes.getMax(); i = m_nodes
        .getNext(i)) {
      MIAnything any = m_nodes.get(i);
      if (any instanceof VMNode) {
        VMNode node = (VMNode) any;
        if (node.m_thing == thing)
          return node;
      }
    }
    return null;
  }

  public boolean setThing(String attributename, MIThing value) {
    return false;
  }

  public boolean load(MIWorld world, MIStream stream) {

    String attribute = null;
    m_loaded_attributes = 0;

    // Each pass reads one attribute keyword and its value, then needs a ';' after it. A further
    // ';' ends the view, so a level-1 reference "NAME x; ;" reads as one attribute. Running out of
    // input at any point returns false with the fields read so far already set.
    for (;;) {
      attribute = stream.scanKeyword();
      if (attribute == null)
        return false;
      if (attribute.equalsIgnoreCase("NAME")) {
        attribute = stream.scanKeyword();
        if (attribute == null)
          return false;
        // NAME goes through setString so the container's rearrangement also happens during a load.
        setString("NAME", attribute);
      } else if (attribute.equalsIgnoreCase("LINK")) {
        m_link = stream.scanKeyword();
        if (m_link == null)
          return false;
      } else if (attribute.equalsIgnoreCase("PROJECTOR")) {
        m_projector = stream.scanKeyword();
        if (m_projector == null)
          return false;
      } else if (attribute.equalsIgnoreCase("NODECOLOR")) {
        m_nodecolor = stream.scanKeyword();
        if (m_nodecolor == null)
          return false;
      } else if (attribute.equalsIgnoreCase("LINKCOLOR")) {
        m_linkcolor = stream.scanKeyword();
        if (m_linkcolor == null)
          return false;
      } else if (attribute.equalsIgnoreCase("BACKCOLOR")) {
        m_backcolor = stream.scanKeyword();
        if (m_backcolor == null)
          return false;
      } else if (attribute.equalsIgnoreCase("TEXTCOLOR")) {
        m_textcolor = stream.scanKeyword();
        if (m_textcolor == null)
          return false;
      } else if (attribute.equalsIgnoreCase("THETA")) {
        attribute = stream.scanValue();
        if (attribute == null)
          return false;
        // Integer.parseInt throws NumberFormatException on a non-numeric value, so a bad number
        // ends the load with an exception instead of returning false.
        m_theta = Integer.parseInt(attribute);
      } else if (attribute.equalsIgnoreCase("PHI")) {
        attribute = stream.scanValue();
        if (attribute == null)
          return false;
        m_phi = Integer.parseInt(attribute);
      } else if (attribute.equalsIgnoreCase("X")) {
        attribute = stream.scanValue();
        if (attribute == null)
          return false;
        m_x = Integer.parseInt(attribute);
      } else if (attribute.equalsIgnoreCase("Y")) {
        attribute = stream.scanValue();
        if (attribute == null)
          return false;
        m_y = Integer.parseInt(attribute);
      } else if (attribute.equalsIgnoreCase("Z")) {
        attribute = stream.scanValue();
        if (attribute == null)
          return false;
        m_z = Integer.parseInt(attribute);
      } else if (attribute.equalsIgnoreCase("NODES")) {
        // Reads nodes until a ';'. A leading X or x starts a plain VMNode; any other entry begins
        // with a class name. A ',' after a node is accepted but not required before the next one.
        for (;;) {
          if (stream.scanChar(";", false))
            break;
          else if (stream.scanChar("Xx", false)) {

            MIAnything node = new VMNode(world);
            if (!node.load(world, stream))
              return false;

            m_nodes.add(node);
          } else {

            MIAnything node = null;

            String classname = stream.scanKeyword();
            if (classname == null)
              return false;

            // An unknown class name leaves node null: its body is read as a node's and passed
            // over, and m_nodes.add passes over the null.
            if (classname.equalsIgnoreCase("SHAPE")) {
              node = new VM3DShape();
            } else if (classname.equalsIgnoreCase("NODE")) {
              node = new VMNode(world);
            } else if (classname.equalsIgnoreCase("CUBE")) {
              node = new VMCube();
            } else if (classname.equalsIgnoreCase("BAR")) {
              node = new VMBar();
            } else if (classname.equalsIgnoreCase("GRID")) {
              node = new VMGrid();
            }

            if (node != null) {
              if (!node.load(world, stream))
                return false;
            } else if (!new VMNode(world).load(world, stream))
              return false;
            m_nodes.add(node);

          }

          if (stream.scanChar(",", true)) {
            continue;
          }

        }

      }

      if (!stream.scanChar(";", true))
        return false;

      m_loaded_attributes++;

      if (stream.scanChar(";", false))
        break;
    }

    return true;

  }

  /**
   * Ignores separator and indent and hands prefix and pass to toString, so pass picks the
   * reference or full form.
   */
  public String dump(String prefix, String separator, int indent, int pass) {
    return toString(prefix, pass);
  }

  /**
   * Level 1 writes only the name followed by the closing ';', as a reference. Other levels write
   * the full attribute list that load reads back. The link and colors are written only when set,
   * so a reload keeps them null.
   */
  public String toString(String pre, int level) {

    StringBuffer buffer = new StringBuffer();

    buffer.append("VIEW\n");

    if (level == 1) {
      buffer.append(pre + "NAME \"" + m_name + "\";\n;\n");
      return (buffer.toString());
    }

    // The full form writes the name as ("name") instead of a NAME attribute, and X, Y, Z, THETA
    // and PHI are always written, quoted.
    buffer.append(pre + "(\"" + m_name + "\")" + "\n");

    if (m_link != null)
      buffer.append(pre + "LINK \"" + m_link + "\";\n");
    buffer.append(pre + "PROJECTOR \"" + m_projector + "\";\n");
    if (m_backcolor != null)
      buffer.append(pre + "BACKCOLOR \"" + m_backcolor + "\";\n");
    if (m_nodecolor != null)
      buffer.append(pre + "NODECOLOR \"" + m_nodecolor + "\";\n");
    if (m_linkcolor != null)
      buffer.append(pre + "LINKCOLOR \"" + m_linkcolor + "\";\n");
    if (m_textcolor != null)
      buffer.append(pre + "TEXTCOLOR \"" + m_textcolor + "\";\n");

    buffer.append(pre + "X \"" + m_x + "\";\n");
    buffer.append(pre + "Y \"" + m_y + "\";\n");
    buffer.append(pre + "Z \"" + m_z + "\";\n");
    buffer.append(pre + "THETA \"" + m_theta + "\";\n");
    buffer.append(pre + "PHI \"" + m_phi + "\";\n");

    buffer.append(pre + "NODES\n");

    // A comma goes between nodes only while the index is below getMax, so the last node has none.
    // For example, two nodes give "n1,\n" then "n2".
    for (int i = m_nodes.getMin(); i <= m_nodes.getMax(); i = m_nodes
        .getNext(i)) {
      VM3DObject node = (VM3DObject) m_nodes.get(i);
      buffer.append(pre + pre + node.toString());
      if (i < m_nodes.getMax())
        buffer.append(",\n");
    }

    // The first ';' closes the NODES list and the second ends the view, matching what load expects
    // at the end.
    buffer.append("\n" + pre + ";\n;\n");

    return (buffer.toString());

  }

  public MIWorld getWorld() {
    return m_world;
  }

  public MIList getNodes() {
    return m_nodes;
  }

  public String getLink() {
    return m_link;
  }

  public void setLink(String link) {
    m_link = link;
  }

  public void clone(MIAnything anything) {

    VMView view = (VMView) anything;

    view.m_name = m_name;
    // Setting NAME through setString as well makes the target view trigger the container
    // rearrangement and store the name in MIThing.
    view.setString("NAME", m_name);
    view.m_link = m_link;
    view.m_x = m_x;
    view.m_y = m_y;
    view.m_z = m_z;
    view.m_projector = m_projector;

    view.m_backcolor = m_backcolor;
    view.m_nodecolor = m_nodecolor;
    view.m_linkcolor = m_linkcolor;
    view.m_textcolor = m_textcolor;

    view.m_theta = m_theta;
    view.m_phi = m_phi;

    // dont clone nodes.
    // just clone view.

  }

  /**
   * Builds a set of thing names from the other view's VMNodes and deletes this view's VMNodes that
   * share one of those names. Nameless nodes are deleted too, but only if the other view has a
   * nameless one. Pending changes are dropped, and fresh copies of all the other view's VMNodes
   * are appended. Example: with A, B and a nameless node joining A, C and a nameless node, C
   * survives and A, B and the nameless node are added, giving four nodes.
   */
  public void merge(MIAnything anything) {

    boolean dohasnoname = false;

    Vector todel = null;

    VMView jointview = null;
    VM3DObject jointnode = null;
    VM3DObject node = null;

    Enumeration elements = null;

    // put all the named nodes of the joint view in a hashtable.

    Hashtable hashnodes = new Hashtable();

    jointview = (VMView) anything;

    for (int i = jointview.m_nodes.getMin(); i <= jointview.m_nodes
        .getMax(); i = jointview.m_nodes.getNext(i)) {
      jointnode = (VM3DObject) jointview.m_nodes.get(i);

      if (jointnode instanceof VMNode) {

        MIThing thing = ((VMNode) jointnode).getThing();
        String name = (thing == null) ? null : thing.getString("NAME");
        if (name == null) {
          dohasnoname = true;
          // has nonames
        } else {
          hashnodes.put(name, name);
        }

      }
    }

    // check all nodes in current list with either same name or
    // without a name

    todel = new Vector();

    // Matches are gathered into todel first and deleted after the enumeration ends, so the list
    // being walked is not changed mid-walk.
    elements = m_nodes.enumerate();

    while (elements.hasMoreElements()) {

      node = (VM3DObject) elements.nextElement();
      if (node instanceof VMNode) {
        MIThing thing = ((VMNode) node).getThing();
        String name = (thing == null) ? null : thing.getString("NAME");

        if ((name == null && dohasnoname == true)
            || (name != null && hashnodes.get(name) != null))
          todel.addElement(node);

      }
    }

    // now del them from the current list.

    elements = todel.elements();
    while (elements.hasMoreElements())
      m_nodes.del((VM3DObject) elements.nextElement());

    // now if this view has changes on nodes,
    // filter out and del those changes

    Object object = m_world.m_changes.get(this);

    if (object != null && object instanceof Hashtable) {

      Hashtable hashtable = (Hashtable) object;
      // these are the changed nodes.
      todel.clear();
      elements = hashtable.keys();
      while (elements.hasMoreElements()) {
        node = (VM3DObject) elements.nextElement();
        if (node instanceof VMNode)
          todel.addElement(node);
      }
      //
      // now del the changes that will be overwritten
      //
      elements = todel.elements();
      while (elements.hasMoreElements())
        hashtable.remove(elements.nextElement());
    }

    //
    // we can now add all the nodes
    //

    VMNode newnode = null;

    elements = jointview.m_nodes.enumerate();

    while (elements.hasMoreElements()) {

      jointnode = (VM3DObject) elements.nextElement();
      if (jointnode instanceof VMNode) {

        // The copy is created for this view's world, filled from the joining node, and then
        // rebound to the thing this world holds under the same name. When the joining node has no
        // thing, no rebinding is done.
        newnode = (VMNode) ((VMNode) jointnode).newInstance(m_world);

        ((VMNode) jointnode).clone(newnode);
        // now need to fixup thing

        MIThing thing = ((VMNode) jointnode).getThing();

        if (thing != null) {
          String name = thing.getString("NAME");
          newnode.setThing(null, m_world.thing(name));// this finds
                                                      // thing
        }

        m_nodes.add(newnode);

      }
    }

  }
}
