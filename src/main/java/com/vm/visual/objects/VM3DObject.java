/*
 * Abstract base for drawable 3D scene objects: each reports a drawing priority and a 3D center,
 * can expand into child objects, and paints its object and attributes separately.
 */
package com.vm.visual.objects;

import com.vm.mind.MIAnything;
import com.vm.visual.VMPanel;

import java.awt.Graphics;

public abstract class VM3DObject extends MIAnything
{
  /**
   * Indexes into {x,y,z} coordinate arrays, shared by the classes in this package.
   */
  final static int X=0;
  final static int Y=1;
  final static int Z=2;
  public abstract int        priority();
  public abstract float[]    center3D();
  public abstract VM3DObject[] children();
  public abstract void paintAttributes(VMPanel panel,Graphics g);
  public abstract void paintObject(VMPanel panel,Graphics g);
}
