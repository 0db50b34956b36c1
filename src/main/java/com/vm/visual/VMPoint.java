package com.vm.visual;

import com.vm.mind.MIAnything;
import com.vm.visual.objects.VM3DObject;

import java.awt.Graphics;

public abstract class VMPoint extends VM3DObject {
  /** the node's coordinates **/
  protected int    m_x;
  protected int    m_y;
  protected int    m_z;
  protected String m_image;
  
  /** copy the values of this node to a new one **/
  public void clone(MIAnything target) {
    // As in VMNode, this point's fields are copied into the target.
    VMPoint to = (VMPoint)target;
    to.m_x = m_x;
    to.m_y = m_y;
    to.m_z = m_z;
    to.m_image  = m_image;
  }
  
  /** 
   * Retrieve String-based attributes
   * 
   * @param domain: the name of the attribute.
   *
   */
  public String getString(String domain) {
    if (domain.equalsIgnoreCase("X"))
      return Integer.toString(m_x);
    else if (domain.equalsIgnoreCase("Y"))
      return Integer.toString(m_y);
    else if (domain.equalsIgnoreCase("Z"))
      return Integer.toString(m_z);
    else if (domain.equalsIgnoreCase("IMAGE"))
      return m_image;
    else 
      return null;
  }
  
  /** retrieve X **/
  public int getx() {
    return m_x;
  }
  
  /** retrieve Y **/
  public int gety() {
    return m_y;
  }
  
  /** 
   * Get information on the attribute type.
   *
   * @return the type code, or -1 for an unknown attribute
   *
   */
  public int getType(String domain) {
    if (domain.equalsIgnoreCase("X"))
      return 1;
    else if (domain.equalsIgnoreCase("Y"))
      return 1;
      else if (domain.equalsIgnoreCase("Z"))
      return 1;
    else if (domain.equalsIgnoreCase("IMAGE"))
      return 1;
    else 
      return -1;
  }

  /** 
   * Set String-based attributes.
   *
   */
  public boolean setString(String domain, String value) {
    if (domain.equalsIgnoreCase("X")) {
      // parseInt throws NumberFormatException on text that is not a number; the field is then left
      // as it was.
      m_x = Integer.parseInt(value);
    }
    else if (domain.equalsIgnoreCase("Y")) {
      m_y = Integer.parseInt(value);
    }
    else if (domain.equalsIgnoreCase("Z")) {
      m_z = Integer.parseInt(value);
    }
    else if (domain.equalsIgnoreCase("IMAGE")) {
      // BOX is an alias for RECT.
      if (value.equalsIgnoreCase("BOX")) value = "RECT";
      m_image = value;
    }
    else 
      return false;
    return true;
  }
  
  /** 
   * Retrieve the name of the involved image.
   *
   * @return the image name.
   *
   */
  public String getImageName() {
    return m_image;
  }
  
  /** this doesn't make sense on abstract nodes **/
  public void paintAttributes(VMPanel panel, Graphics g) {
  }
  
  /** this doesn't make sense on abstract nodes **/
  public void paintObject(VMPanel panel, Graphics g) {
  }
  
  /** points have no children **/
  public VM3DObject[] children() {
    return null;
  }
  
  /** default drawing priority **/
  public int priority() {
    return 0;
  }
  
  /** use x/y/z as is **/
  public float[] center3D() {
    float[] center = new float[3];
    center[0] = m_x;
    center[1] = m_y;
    center[2] = m_z;
    return center;
  }
  
  /** set x **/
  public void setx(int a) {
    m_x = a;
  }
  
  /** set y **/
  public void sety(int a) {
    m_y = a;
  }
  
  /** set the known image **/
  public void setImageName(String a) {
    m_image = a;
  }
}
