package com.vm.visual;

import com.vm.mind.MIAnything;
import com.vm.mind.MIStream;
import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Hashtable;

/** 
 * VMNode represents a visual on-screen point object.
 *
 */ 
public class VMNode extends VMPoint {
  /** associate a MIAnything with this node **/
  protected MIAnything m_thing;
  protected int m_color = 0;
  
  /** image cache keyed by image name **/
  private static Hashtable images = new Hashtable();
  
  /**
   * The world argument is not stored.
   */
  public VMNode(MIWorld world) {
  }
  
  /** create a copy of the node **/
  public MIAnything newInstance(MIWorld world) {
    VMNode node = new VMNode(world); 
    clone(node); 
    return node;
  }
  
  /** copy node attributes **/
  public void clone(MIAnything target) {
    super.clone(target);
    // This node's fields are copied into the target.
    VMNode to = (VMNode)target;
    to.m_color = m_color;
    to.m_thing = m_thing;
  }
  
  /** 
   * Provide the listener with the description 
   * of the node in the native MIAnything format.
   *
   */
  public String toString() {
    String str;
    String thing_name;
    
    // The text is empty when no color is set, so COLOR is left out of the record.
    final String color_string = (m_color == 0 ? 
				 "" : "COLOR " + VMToolkit.stringFromColor(m_color) + ";\t");
    
    // Do a *bit* of sanity checking on the thing
    thing_name = m_thing != null ? m_thing.getString("NAME") : null;
    // Without a thing name the THING clause is left out rather than written empty.
    if (thing_name != null) {
      str = "NODE X " + Integer.toString(m_x) + ";\t" +
		       "Y " + Integer.toString(m_y) + ";\t" +
		       "Z " + Integer.toString(m_z) + ";\t" +
		       color_string +
		       "IMAGE \"" + m_image + "\";\t" +
		       "THING (NAME " + MIStream.value(thing_name) + ");\t";
    }
    else {
      str = "NODE X " + Integer.toString(m_x) + ";\t" +
		       "Y " + Integer.toString(m_y) + ";\t" +
		       "Z " + Integer.toString(m_z) + ";\t" +
		       color_string +
		       "IMAGE \"" + m_image + "\";\t";
    }
    
    return str;
  }
  
  /** get attribute type informaton **/
  public int getType(String domain) {
    if (domain.equalsIgnoreCase("COLOR"))
      return 1;
    else if (domain.equalsIgnoreCase("THING"))
      return 6;
    else return super.getType(domain);
  }
  
  /** get the string attribute **/
  public String getString(String domain) {
    if (domain.equalsIgnoreCase("COLOR"))
      return VMToolkit.stringFromColor(m_color);
    else 
      return super.getString(domain);
  }
  
  /** set the string attribute **/
  public boolean setString(String domain, String val) {
    if (domain.equalsIgnoreCase("COLOR")) {
      m_color = VMToolkit.intColorFromString(val);
      return true;
    }
    else 
      return super.setString(domain, val);
  }
  
  /** get the attribute **/
  public MIThing getThing(String domain) {
    if (m_thing instanceof MIThing)
      return (MIThing)m_thing;
    else 
      return null;
  }
  
  /** attribute accessor **/
  public MIThing getThing() {
    return getThing(null);
  }
  
  /** attribute setter **/
  public boolean setThing(String domain, MIThing thing) {
    m_thing = thing;
    return true;
  }
  
  /** whether or not the mouse is at this object's location **/
  public boolean at(int xval, int yval, Panel panel, FontMetrics metrics) {
    if (metrics == null) return false;

    int node_width = 0;
    int node_height = 0;

    // attempt to get image size
    Image i = getImage();
    if (i != null) {
      node_width = i.getWidth(panel);
      node_height = i.getHeight(panel);
    }
    
    // if we didnt have any luck with images, use the derived name
    if (node_width <= 0 || node_height <= 0) {
      // otherwise just guess from the string length
      String label = (m_thing != null && ((MIThing)m_thing).m_idea != null ? 
		      ((MIThing)m_thing).m_idea.m_name : "?");
      node_width = metrics.stringWidth(label) + 10;
      node_height = metrics.getHeight() + 4;
    }
  
    int half_width = node_width / 2;
    int half_height = node_height / 2;
    
    if (xval >= m_x - half_width && xval <= m_x + half_width && 
	yval >= m_y - half_height && yval <= m_y + half_height) {
      return true;
    }
    else return false;
  }
  
  /** get the image color **/
  public Color getColor() {
    if (m_color == 0)
      return null;
    else 
      return VMToolkit.makeColor(m_color);
  }
  /** get image **/
  public Image getImage() {
    if (m_image == null) return null;
    else return (Image)images.get(m_image);
  }
  /** store the image in the cache for reuse **/
  public void setImage(Image i) {
    // The cache is static and keyed by image name, so every node with the same name shares one
    // image.
    images.put(m_image, i);
  }
  
  /** cache the color for this node **/
  public void setColor(Color c) {
    // A color with RGB value 0 would be stored as 0 and read back as no color.
    m_color = c.getRGB();
  }
  
  /** paint the node on the panel **/
  public void paintObject(VMPanel panel, Graphics g) {
    if (m_thing != null)
      panel.paintNode(g, this, false);
  }
  
  /** paint the node attributes on the panel **/
  public void paintAttributes(VMPanel panel, Graphics g) {
    if (m_thing != null) {
      panel.paintLink(g, this);
    }
  }
  
  /** determine if this node is allowed to point to other views with doc **/
  boolean isJumpable() {
    if (m_thing != null) {
      // A view always counts; a thing counts only with a non-empty URL.
      return ((m_thing instanceof VMView) ||
	      (m_thing instanceof MIThing && 
	       ((MIThing)m_thing).m_url != null && ((MIThing)m_thing).m_url.length() > 0));
    }
    else return false;
  } //isJumpable
}
