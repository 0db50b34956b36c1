/*
 * A box node given by its center (m_x, m_y, m_z) and three full edge lengths, with an integer line
 * color next to the inherited fill color. It paints nothing itself; children() turns the box into
 * six VM3DShape faces. Its own properties are read and written by name, and any other name is
 * passed to the superclass.
 */
package com.vm.visual.objects;

import com.vm.mind.MIAnything;
import com.vm.mind.MIWorld;
import com.vm.visual.VMNode;
import com.vm.visual.VMPanel;
import com.vm.visual.VMToolkit;

import java.awt.Color;
import java.awt.Graphics;

public class VMBar extends VMNode
{
  /**
   * m_size1, m_size2 and m_size3 are full extents along x, y and z; line_color is a packed integer
   * color, and 0 means none in toString.
   */
  int     m_size1,m_size2,m_size3,line_color;
  public VMBar()
  {
    super(null);
  }
  /**
   * The world argument is not used; the copy gets this bar's fields through clone.
   */
  public MIAnything newInstance(MIWorld world)
  {
    VMBar bar=new VMBar();
    clone(bar);
    return bar;
  } 
  /**
   * Copies the inherited state first, then the sizes and line color; the argument must be a VMBar.
   */
  public void clone(MIAnything anything)
  { 
    super.clone(anything);
    VMBar bar=(VMBar)anything;
    bar.m_size1=m_size1;
    bar.m_size2=m_size2;
    bar.m_size3=m_size3;
    bar.line_color=line_color;
  }
  public String toString()
  { 
    // Colors equal to 0 are omitted; the rest follow the position and sizes, each ending in ";"
    // and a tab.
    String bcolor=m_color==0?
                         "":
                         new StringBuffer().append("COLOR ").append(VMToolkit.stringFromColor(m_color)).append(";\t").toString();
    String linecolor=line_color==0?
                         "":
                         new StringBuffer().append("LINECOLOR ").append(VMToolkit.stringFromColor(line_color)).append(";\t").toString();
                         
                         
   return new StringBuffer().append("BAR X ").append(Integer.toString(m_x)).append(";\t").                 	    
                               append("Y ").append(Integer.toString(m_y)).append(";\t").                	     
                               append("Z ").append(Integer.toString(m_z)).append(";\t").
                               append("SIZE1 ").append(Integer.toString(m_size1)).append(";\t").
                               append("SIZE2 ").append(Integer.toString(m_size2)).append(";\t").
                               append("SIZE3 ").append(Integer.toString(m_size3)).append(";\t").
                               append(bcolor).append(linecolor).toString();

  }
  /**
   * The size and line color names give 1; any other name is left to the superclass.
   */
  public int  getType(String name)
  {
    if(name.equalsIgnoreCase("SIZE1")) {
      return 1;
    }
    if(name.equalsIgnoreCase("SIZE2")) {
      return 1;
    }
    if(name.equalsIgnoreCase("SIZE3")) {
      return 1;
    }
    if(name.equalsIgnoreCase("LINECOLOR")) {
      return 1;
    }
    return super.getType(name);
  } 
  public String getString(String name)
  { 
    if(name.equalsIgnoreCase("SIZE1")) {
      return Integer.toString(m_size1);
    }
    else if(name.equalsIgnoreCase("SIZE2")) {
      return Integer.toString(m_size2);
    }
    else if(name.equalsIgnoreCase("SIZE3")) {
      return Integer.toString(m_size3);
    }
    else if(name.equalsIgnoreCase("LINECOLOR")) {
      return VMToolkit.stringFromColor(line_color);
    }
    else {
      return super.getString(name);
    }
  } 
  /**
   * Sizes must be decimal integers or Integer.parseInt throws; names not handled here go to the
   * superclass, whose result is returned.
   */
  public boolean setString(String name,String value)
  { 
    if(name.equalsIgnoreCase("SIZE1")) {
      m_size1=Integer.parseInt(value);
    }
    else if(name.equalsIgnoreCase("SIZE2")) {
      m_size2=Integer.parseInt(value);
    }
    else if(name.equalsIgnoreCase("SIZE3")) {
      m_size3=Integer.parseInt(value);
    }
    else if(name.equalsIgnoreCase("LINECOLOR")) {
      line_color=VMToolkit.intColorFromString(value);
    }
    else {
      return super.setString(name,value);
    }
    return true;
  } 
 	/**
 	 * Empty: a bar draws no polygon of its own.
 	 */
 	public void   paintAttributes(VMPanel panel,Graphics g)
  {
  }
	public void   paintObject(VMPanel panel,Graphics g)
  {
  }
  /**
   * Builds the six faces of the axis-aligned box around the center, all sharing the same fill and
   * line colors.
   */
  public VM3DObject[] children()
  {
    Color fc=getColor();
    VM3DObject[] array=new VM3DObject[6];
    // Half sizes use integer division, so odd sizes shrink by one: m_x 10 with SIZE1 5 gives l0 8
    // and l1 12, a span of 4.
    int l_size=m_size1/2;
    int w_size=m_size2/2;
    int h_size=m_size3/2;
    int l0=m_x-l_size;
    int w0=m_y-w_size;
    int h0=m_z-h_size;
    int l1=m_x+l_size;
    int w1=m_y+w_size;
    int h1=m_z+h_size;
    Color lc=VMToolkit.makeColor(line_color);
    // Faces in order: bottom z=h0, then y=w0, x=l0, top z=h1, y=w1 and x=l1; each lists its
    // corners around the edge so the polygon does not cross itself.
    array[0]=new VM3DShape(new int[][]{{l0,w0,h0},  // a
                                       {l1,w0,h0},  // b
                                       {l1,w1,h0},  // c
                                       {l0,w1,h0}}, // d
                                       fc,lc);

    array[1]=new VM3DShape(new int[][]{{l0,w0,h0},
                                       {l1,w0,h0},
                                       {l1,w0,h1},
                                       {l0,w0,h1}},
                                       fc,lc);
    array[2]=new VM3DShape(new int[][]{{l0,w0,h0},
                                       {l0,w1,h0},
                                       {l0,w1,h1},
                                       {l0,w0,h1}},
                                       fc,lc);
    array[3]=new VM3DShape(new int[][]{{l1,w1,h1},
                                       {l0,w1,h1},
                                       {l0,w0,h1},
                                       {l1,w0,h1}},
                                       fc,lc);
    array[4]=new VM3DShape(new int[][]{{l1,w1,h1},
                                       {l0,w1,h1},
                                       {l0,w1,h0},
                                       {l1,w1,h0}},
                                       fc,lc);
    array[5]=new VM3DShape(new int[][]{{l1,w1,h1},
                                       {l1,w1,h0},
                                       {l1,w0,h0},
                                       {l1,w0,h1}},
                                       fc,lc);

    return array;
  }
  
}
