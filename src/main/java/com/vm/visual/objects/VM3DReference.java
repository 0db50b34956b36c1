/*
 * Pairs a 3D object with an integer depth key so references can be ordered.
 */
package com.vm.visual.objects;

import com.vm.mind.MIAnything;

public class VM3DReference extends MIAnything
{
  public VM3DObject object; // reference to object
  public int        depth; // depth used for ordering
  public VM3DReference(VM3DObject obj,int d)
  {
    object=obj;
    depth=d;
  }
  /**
   * Reverse order by depth: depth 10 against 3 gives -1, so an ascending sort lists the deepest
   * reference first; equal depths give 0. Any argument that is not a VM3DReference throws
   * ClassCastException.
   */
  public int compareTo(Object o)
  {
    VM3DReference to=(VM3DReference)o;
    return depth==to.depth?0:(depth>to.depth?-1:1);
  }
}
