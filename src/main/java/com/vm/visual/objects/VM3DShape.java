/*
 * Holds one flat polygon as integer 3D vertices with optional fill and outline colors, which can
 * be read and written as named string properties. Painting passes each vertex through the panel's
 * camera projector, then fills and outlines the projected polygon. Both colors are first dimmed by
 * adjustLight, which compares the face normal with the direction to the projector's light node.
 * The same vertex list also yields the shape's center and its text form.
 */
package com.vm.visual.objects;

import com.vm.visual.VMCameraProjector;
import com.vm.visual.VMNode;
import com.vm.visual.VMPanel;
import com.vm.visual.VMToolkit;

import java.awt.Color;
import java.awt.Graphics;

public class VM3DShape extends VM3DObject
{
  /**
   * One row per vertex, each {x,y,z}; parseGeometry yields at most four rows, and adjustLight
   * shades only three- or four-row shapes.
   */
  int   [][]geometry=null;
  /**
   * Either color may be null; a null color is left out of toString and skipped when painting.
   */
  protected Color fill_color=null;
  protected Color line_color=null;
  public VM3DShape(){}
  public VM3DShape(int geom[][],Color c,Color l)
  {
    geometry=geom;
    fill_color=c;
    line_color=l;
  }
  /**
   * Colors come back in VMPanel's string form and geometry as the quoted list from encodeGeometry;
   * unknown names give null.
   */
  public String getString(String name)
  {
    if(name.equalsIgnoreCase("FILLCOLOR")) {
      return VMPanel.stringFromColor(fill_color);
    }
    if(name.equalsIgnoreCase("LINECOLOR")) {
      return VMPanel.stringFromColor(line_color);
    }
    if(name.equalsIgnoreCase("GEOMETRY")) {
      return encodeGeometry();
    }
    return null;
  }
  /**
   * Returns false for an unknown name, or for geometry whose value count is not a multiple of
   * three; color values are parsed with null as the fallback.
   */
  public boolean setString(String name,String value)
  {
    if(name.equalsIgnoreCase("FILLCOLOR")) {
      fill_color=VMPanel.colorFromString(value,null);
    }
    else if(name.equalsIgnoreCase("LINECOLOR")) {
      line_color=VMPanel.colorFromString(value,null);
    }
    else if(name.equalsIgnoreCase("GEOMETRY")) {
      return parseGeometry(value);
    }
    else {return false;}
    return true;
  }
  /**
   * The three properties share type code 1; -1 marks a name this shape does not know.
   */
  public int  getType(String name)
  {
    if(name.equalsIgnoreCase("FILLCOLOR")) {
      return 1;
    }
    if(name.equalsIgnoreCase("LINECOLOR")) {
      return 1;
    }
    if(name.equalsIgnoreCase("GEOMETRY")) {
      return 1;
    }
    return -1;
  }
  /**
   * Writes every coordinate in row order, comma separated, inside double quotes; limit keeps a
   * comma off the last value, e.g. two vertices give "0,0,0,5,0,0".
   */
  protected String encodeGeometry()
  {
    int limit=geometry.length*3;
    int length=0;
    StringBuffer buf=new StringBuffer("\""); 
    for(int i=0;i<geometry.length;i++) {
      for(int j=0;j<3;j++) {
        buf.append(geometry[i][j]);
        if(++length!=limit) { buf.append(',');};
      }
    }
    buf.append("\"");
    return buf.toString();
  }
  // reads at most 12 comma separated coordinates (up to four vertices)
  protected boolean parseGeometry(String str)
  {
    int[] data=new int[12];
    int pos=0;
    int nextpos;
    int idx=0;
    // Each pass takes the text up to the next comma, and the piece after the last comma ends the
    // loop. Values beyond the twelfth are ignored, and a non-numeric piece throws
    // NumberFormatException.
    for(int i=0;i<12;i++) {
      if((nextpos=str.indexOf(',',pos))==-1) {
        data[idx++]=Integer.parseInt(str.substring(pos));
        break;
      }
      data[idx++]=Integer.parseInt(str.substring(pos,nextpos));
      pos=nextpos+1;
    }
    // Keeps the old geometry when the values do not form whole vertices: "1,2,3,4" gives idx 4 and
    // returns false, while "1,2,3,4,5,6" gives two vertices.
    if(idx%3!=0) {return false;}
    int vertexNr=idx/3;
    geometry=new int[vertexNr][3];
    idx=0;
    for(int i=0;i<vertexNr;i++) {
      for(int j=0;j<3;j++) {
        geometry[i][j]=data[idx++];
      }
    }
    return true;
  }
  public String toString()
  { 
    // Only non-null colors are written, each as keyword and value followed by ";" and a tab, after
    // the geometry.
    String fillcolor=fill_color==null?
                         "":
                         new StringBuffer().append("FILLCOLOR ").append(VMPanel.stringFromColor(fill_color)).append(";\t").toString();
    String linecolor=line_color==null?
                         "":
                         new StringBuffer().append("LINECOLOR ").append(VMPanel.stringFromColor(line_color)).append(";\t").toString();
    return new StringBuffer().append("SHAPE GEOMETRY ").append(encodeGeometry()).append(";\t").                 	    
                     append(fillcolor).append(linecolor).toString();
  }  
	public void   paintAttributes(VMPanel panel,Graphics g)
  {
	}
  public void paintObject(VMPanel panel,Graphics g)
  {
    // Requires the panel's projector to be a VMCameraProjector; its light node drives the shading
    // of both colors.
    VMNode light_node=((VMCameraProjector)panel.projector).light_node;
    int[] x=new int[geometry.length];
    int[] y=new int[geometry.length];
    for(int i=0;i<geometry.length;i++) {
      float[] point={geometry[i][X],geometry[i][Y],geometry[i][Z]};
      ((VMCameraProjector)panel.projector).transform3D(point);
      // One vertex failing the projector's validity test after transformation cancels the whole
      // polygon, so no partial face is drawn.
      if(!((VMCameraProjector)panel.projector).isValid(point)) {return;}
      ((VMCameraProjector)panel.projector).project3D2D(point);
      x[i]=Math.round(point[X]);
      y[i]=Math.round(point[Y]);
    }
    // Fill is drawn before the outline so the edge stays visible on top of the filled area.
    if(fill_color!=null) {
      g.setColor(adjustLight(fill_color,light_node));
      g.fillPolygon(x,y,geometry.length);
    }
    if(line_color!=null) {
      g.setColor(adjustLight(line_color,light_node));
      g.drawPolygon(x,y,geometry.length);
    }    
  }
  public float[] center3D()
  {
    // Average of the vertices, e.g. (0,0,0) and (4,2,6) give (2,1,3).
    float[] center=new float[3];
    for(int i=0;i<geometry.length;i++) {
      center[X]+=geometry[i][X];
      center[Y]+=geometry[i][Y];
      center[Z]+=geometry[i][Z];
    }
    center[X]/=geometry.length;
    center[Y]/=geometry.length;
    center[Z]/=geometry.length;
    return center; 
  }
  public VM3DObject[] children()
  {
    // A shape is a leaf with no children.
    return null;
  }
  public int priority(){return 1;}
  // shades the color by the angle between the face normal and the direction to the light node
  Color adjustLight(Color color,VMNode node)
  {
     float[] a=new float[3];  
     float[] b=new float[3];  
     float[] normal=new float[3];
     float[] light_vector=new float[3];
     double factor=1;
     double cos_angle;
     boolean abs=true;
     // Two edge vectors in the face plane: v1-v0 and v1-v3 for a quad, v1-v0 and v2-v0 for a
     // triangle; any other vertex count returns the color unchanged.
     if(geometry.length==4) {
       a[X]=geometry[1][X]-geometry[0][X];
       a[Y]=geometry[1][Y]-geometry[0][Y];
       a[Z]=geometry[1][Z]-geometry[0][Z];
       b[X]=geometry[1][X]-geometry[3][X];
       b[Y]=geometry[1][Y]-geometry[3][Y];
       b[Z]=geometry[1][Z]-geometry[3][Z];
     } 
     else if(geometry.length==3) {
       a[X]=geometry[1][X]-geometry[0][X];
       a[Y]=geometry[1][Y]-geometry[0][Y];
       a[Z]=geometry[1][Z]-geometry[0][Z];
       b[X]=geometry[2][X]-geometry[0][X];
       b[Y]=geometry[2][Y]-geometry[0][Y];
       b[Z]=geometry[2][Z]-geometry[0][Z];
     } 
     else {
       return color;
     }
     // Cross product a×b gives the face normal; its length is divided out in the cosine below.
     normal[X]=a[Y]*b[Z]-a[Z]*b[Y];
     normal[Y]=a[Z]*b[X]-a[X]*b[Z];
     normal[Z]=a[X]*b[Y]-a[Y]*b[X];
     // Without a light node the factor stays 1 and the color keeps its components.
     if(node!=null) {
       float light_position[]=node.center3D();
       // Unit vector from vertex 0 toward the light's center, in the same untransformed
       // coordinates as geometry.
       light_vector[X]=light_position[X]-geometry[0][X];
       light_vector[Y]=light_position[Y]-geometry[0][Y];
       light_vector[Z]=light_position[Z]-geometry[0][Z];
       float norm=(float)Math.sqrt(light_vector[X]*light_vector[X]+
                       light_vector[Y]*light_vector[Y]+
                       light_vector[Z]*light_vector[Z]);
       light_vector[X]/=norm;
       light_vector[Y]/=norm;
       light_vector[Z]/=norm;

       // Worked case: normal (0,0,4) and light direction (0,0.6,0.8) give cos 3.2/4 = 0.8, so red
       // 200 becomes 160.
       cos_angle=(normal[X]*light_vector[X]+
                       normal[Y]*light_vector[Y]+
                       normal[Z]*light_vector[Z])/
                       Math.sqrt(normal[X]*normal[X]+
                       normal[Y]*normal[Y]+
                       normal[Z]*normal[Z]);
       factor=cos_angle;
       // abs is set true above, so a face turned away from the light is shaded as brightly as one
       // facing it.
       if(abs) {
         factor=Math.abs(cos_angle);
       } 
       else {
         if(factor<0) {
           factor=0;
         }
       }
     }
           
     // Scales red, green and blue by factor with truncation, and keeps the alpha byte taken from
     // getRGB.
     return VMToolkit.makeColor((int)(color.getRed()*factor),(int)(color.getGreen()*factor),(int)(color.getBlue()*factor),color.getRGB()>>24&0xFF);
  }  
}
