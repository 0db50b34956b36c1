/*
 * A cube node given by its center and one edge length, with an integer line color; it draws
 * nothing directly and exposes its six faces as VM3DShape objects from children(). SIZE and
 * LINECOLOR are handled by name here, and other names by the superclass.
 */
package com.vm.visual.objects;

import com.vm.mind.MIAnything;
import com.vm.mind.MIWorld;
import com.vm.visual.VMNode;
import com.vm.visual.VMPanel;
import com.vm.visual.VMToolkit;

import java.awt.Color;
import java.awt.Graphics;

public class VMCube extends VMNode
{
  /**
   * m_size is the full edge length; line_color is a packed color, and 0 is left out of toString.
   */
  int     m_size,line_color;
  public VMCube()
  {
    super(null);
  }
  /**
   * The world argument is unused; the new cube is filled in through clone.
   */
  public MIAnything newInstance(MIWorld world)
  {
    VMCube cube=new VMCube();
    clone(cube);
    return cube;
  } 
  /**
   * Superclass state is copied before the cube's own fields; the argument must be a VMCube.
   */
  public void clone(MIAnything anything)
  { 
    super.clone(anything);
    VMCube cube=(VMCube)anything;
    cube.m_size=m_size;
    cube.line_color=line_color;
  }
  public String toString()
  { 
    // Colors equal to 0 are skipped in the text form; the others end in ";" and a tab like every
    // field.
    String bcolor=m_color==0?
                         "":
                         new StringBuffer().append("COLOR ").append(VMToolkit.stringFromColor(m_color)).append(";\t").toString();
    String linecolor=line_color==0?
                         "":
                         new StringBuffer().append("LINECOLOR ").append(VMToolkit.stringFromColor(line_color)).append(";\t").toString();
                         
   return new StringBuffer().append("CUBE X ").append(Integer.toString(m_x)).append(";\t").                 	    
                               append("Y ").append(Integer.toString(m_y)).append(";\t").                	     
                               append("Z ").append(Integer.toString(m_z)).append(";\t").
                               append("SIZE ").append(Integer.toString(m_size)).append(";\t").
                               append(bcolor).append(linecolor).toString();
  }
  /**
   * SIZE and LINECOLOR give 1; other names are answered by the superclass.
   */
  public int  getType(String name)
  {
    if(name.equalsIgnoreCase("SIZE")) {
      return 1;
    }
    if(name.equalsIgnoreCase("LINECOLOR")) {
      return 1;
    }
    return super.getType(name);
  } 
  public String getString(String name)
  { 
    if(name.equalsIgnoreCase("SIZE")) {
      return Integer.toString(m_size);
    }
    else if(name.equalsIgnoreCase("LINECOLOR")) {
      return VMToolkit.stringFromColor(line_color);
    }
    else {
      return super.getString(name);
    }
  } 
  /**
   * SIZE must parse as an integer or NumberFormatException escapes; unknown names go to the
   * superclass.
   */
  public boolean setString(String name,String value)
  { 
    if(name.equalsIgnoreCase("SIZE")) {
      m_size=Integer.parseInt(value);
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
 	 * Empty: a cube draws no polygon itself.
 	 */
 	public void   paintAttributes(VMPanel panel,Graphics g)
  {
  }
	public void   paintObject(VMPanel panel,Graphics g)
  {
  }
  public VM3DObject[] children()
  {
    // Both colors are computed once and shared by all six faces.
    Color fc=getColor();
    Color lc=VMToolkit.makeColor(line_color);
    VM3DObject[] array=new VM3DObject[6];
    // Integer halving: m_size 5 gives 2, so the cube spans 4 units on each axis around the center.
    int size=m_size/2;
    int l0=m_x-size;
    int w0=m_y-size;
    int h0=m_z-size;
    int l1=m_x+size;
    int w1=m_y+size;
    int h1=m_z+size;
    // Same face order as VMBar: bottom z=h0, y=w0, x=l0, top z=h1, y=w1, x=l1, with the corners
    // listed around each face.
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
