package com.vm.mind;

import com.vm.visual.VMNode;
import com.vm.visual.VMSpace;
import com.vm.visual.VMView;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// WORLD is ALL the world $MIND is installed to, including SPACEs or not
// SPACE is only created spaces; SPACE inherited from PLACE
// PLACE is unknown, maybe unaccessible space
// but should inherit all the HOST/..PORT... things...
public class MIWorld extends MIAnything
{
  public String m_name;
  public String m_accesstype;
  public MIList m_viewpoints;
  public VMSpace m_space;	// Space page builder
  public MIList m_ideas;	// All ideas in world
  MIList m_allthings;		// All things in world(WORLD idea)
  public Hashtable m_changes;	// All changed things in world
				// Changed hashtable = hashtable(hash) { changed, changed..., hashtable(view) { node,node}..}
  public MIWorld(VMSpace s)
  {
   m_space = s;
   m_allthings = new MIList();
   m_ideas     = new MIList("NAME");
   m_changes   = new Hashtable();
   m_viewpoints = new MIList();
  // First creates ideas/things by default
   new MIIdea(this,16,"ANYTHING");
   new MIIdea(this,16,"IDEA");
   new MIIdea(this,16,"CONTENT");
   new MIIdea(this,16,"LIST");
   new MIIdea(this,16,"PROPERTY");
   new MIIdea(this,16,"WORLD");
   new MIIdea(this,16,"STREAM");
   new MIIdea(this,16,"THING");
   new MIIdea(this,16,"POINT");
   new MIIdea(this,16,"NODE");
   new MIIdea(this,16,"VIEW");
   new MIIdea(this,16,"IS");
   new MIIdea(this,16,"HAS");
// Base inheritance   
thing("IDEA").is(thing("ANYTHING"));
thing("CONTENT").is(thing("ANYTHING"));
thing("LIST").is(thing("ANYTHING"));
thing("PROPERTY").is(thing("ANYTHING"));
thing("WORLD").is(thing("ANYTHING"));
thing("STREAM").is(thing("ANYTHING"));
thing("THING").is(thing("ANYTHING"));
thing("POINT").is(thing("ANYTHING"));
thing("VIEW").is(thing("POINT"));
thing("NODE").is(thing("POINT"));   
thing("IS").is(thing("PROPERTY"));
thing("HAS").is(thing("PROPERTY"));
// "Defaults"
  new MIIdea(this,16,"PLACE");
  new MIIdea(this,16,"SPACE");
  new MIIdea(this,16,"LINKS");
  new MIIdea(this,16,"HOST");
  new MIIdea(this,16,"PORT");
  new MIIdea(this,16,"PASSWORD");
// And secondary things
  thing("PLACE").is(thing("THING"));
  thing("SPACE").is(thing("PLACE"));
// And bootstrap default properties & other things
  thing("LINKS").is(thing("PROPERTY"));
  thing("LINKS").is(thing("LIST")); 
  // PLACE declares these domains, so things inheriting from PLACE, such as SPACE, get HOST, PORT,
  // PASSWORD and LINKS properties.
  thing("PLACE").setThing("HAS",thing("HOST"));
  thing("PLACE").setThing("HAS",thing("PORT"));
  thing("PLACE").setThing("HAS",thing("PASSWORD"));
  thing("PLACE").setThing("HAS",thing("LINKS"));
  }
  public void message(String a)
  {
  if (m_space!=null) m_space.message(a);
  else super.message(a);
  }
  /** Returns thing by name */
  public MIThing thing(String s)
  {
  MIAnything a = m_ideas.get(s);
  if (a==null) return null;
  MIIdea i = (MIIdea)a;
  return i.thing();
  }
  /** Returns object of specified type(thing) and with specified name */
  public MIAnything newThing(String type,String name)
  {
  MIAnything a = null;
  if (type.equalsIgnoreCase("VIEW")) a = new VMView(this); else
  if (type.equalsIgnoreCase("IDEA")) a = new MIIdea(this); else
  if (type.equalsIgnoreCase("THING")) a = new MIThing(this,thing("THING")); else // By default real thing
    {
    MIThing i = thing(type);
    if (i!=null) a = new MIThing(this,i);
    }
  // Naming goes through setString, which refuses duplicates. A clashing name leaves the thing
  // created but unnamed.
  if ((a!=null)&&(name!=null)) a.setString("NAME",name);
  return a;
  }
/** Get world list of ideas by name */
public MIList getList(String s)
{
  if (s.equalsIgnoreCase("NAMES")) return m_ideas;
  return null;
}
/** Accept message at the level and translate it to run */
public boolean receive(String str)
{
MIStream s = new MIStream(this);
s.init(str,"TEXT","");
s.run(this);
s.stop();
return true;
}
/** This method used internally in save() proxy using to simplify recursion */ 
public void save(MIStream s,MIThing t,int pass,boolean changesonly) throws IOException
{
  if (t==null) return;
  MIList tl = t.m_things; 
  for (int r=tl.getMin();r<=tl.getMax();r=tl.getNext(r))
  {
    MIThing si = (MIThing)tl.get(r);
    // A thing is emitted only under its last parent, so a thing with several parents is written
    // once and the recursion does not revisit it through other parents.
    if (si.m_is.get(si.m_is.getMax())==t)
      {
      // Templates with bit 0x10 are not written. In changes-only mode, only things recorded in
      // m_changes are written, but their descendants are still walked.
      if (((si.getType()&0x10)==0)&&
          ((changesonly==false)||(m_changes.get(si)!=null))) s.writeString(si.dump("\t","\n",0,pass));
      save(s,si,pass,changesonly);
      }   
  }
}
/** Save all things and views in world to specified file... and return how much it was good */
public boolean save(MIStream file)
{
try
{
// Header and version of format
  file.writeString("VERSION \""+MIStream.ORL_VERSION+"\";\n");
  file.writeString("//////////////////////////////////"+" Thing's declarations\n");
  // Two passes: pass 1 writes declarations, so every name exists before pass 2 writes definitions
  // that may refer to them.
  save(file,thing("THING"),1,false);
  file.writeString("//////////////////////////////////"+" Thing's definitions\n");
  save(file,thing("THING"),2,false);
  file.writeString("//////////////////////////////////"+" Views\n");
// Too -process declarations and definitions of views.
  for (int r=m_viewpoints.getMin();r<=m_viewpoints.getMax();r=m_viewpoints.getNext(r))
  {
  VMView v = (VMView)m_viewpoints.get(r);
  file.writeString(v.toString("\t",1));
  }
  for (int r=m_viewpoints.getMin();r<=m_viewpoints.getMax();r=m_viewpoints.getNext(r))
  {
  VMView v = (VMView)m_viewpoints.get(r);
  file.writeString(v.toString("\t",2));
  }
  file.m_output.flush();
  return true; 
}
catch(IOException e)
  {
    message("MIWorld.save() : "+e.toString());
    return false;
  }
}
/** This method used by merge() to enumerate all real things recursively into the vector inst */
public void getAllThings(MIThing t,Vector inst)
{
  if (t==null) return;
  MIList tl = t.m_things; 
  for (Enumeration e=tl.enumerate(); e.hasMoreElements();)
  {
    MIThing si = (MIThing)e.nextElement();
    // The same last-parent rule as save keeps each thing listed once in inst.
    if (si.m_is.get(si.m_is.getMax())==t)
      {
      if ((si.getType()&0x10)==0) inst.addElement(si);// Only realitems!
      getAllThings(si,inst);
      }   
  }
}
/** 
 * Adds received world items to world 
 * Walks through received world and sets for all things in this world simple corresponding "links"...
 *	the same or not. or create thing if does not exist.
 */
public boolean merge(MIWorld received)
{
// First check and push updates
  Vector inst = new Vector();// Just to get ordered list of things
  Vector create = new Vector();
  getAllThings(received.thing("THING"),inst);// get all things in received world;
  for (Enumeration e=inst.elements();e.hasMoreElements();) 
  {
  MIThing gh = (MIThing)e.nextElement();// Received things one by one
  // Try to find if there is the same name in self world
  String sname = gh.getString("NAME");
  MIThing sh = null;
  if (sname!=null) sh = thing(sname);
  // If not found create new corresponding
  String pname = gh.m_is.get(gh.m_is.getMin()).getString("NAME");
  if (sh==null)
    {// NOT FOUND, CREATE NEW TOO...
    sh = new MIThing(this,thing(pname));// Create new by type
    if (sname!=null) sh.setString("NAME",sname);
    }
    else if (!pname.equalsIgnoreCase("SPACE")) sh.setThing("IS",thing(pname));
  create.addElement(sh);
  }// Created all internal things corresponding all received
// Copy IS and HAS relations
  for (Enumeration e = inst.elements(),c=create.elements();e.hasMoreElements();) 
  {
  MIThing old = (MIThing)e.nextElement();
  MIThing sh = (MIThing)c.nextElement(); 
  for (int r=old.m_is.getMin();r<=old.m_is.getMax();r=old.m_is.getNext(r))// Up is
  {
    String name = old.m_is.get(r).getString("NAME");// Receive parent in old
    // Links to SPACE are skipped here as well, for the same reason.
    if (name.equalsIgnoreCase("SPACE")) continue;	// Dont touch spaces
    sh.setThing("IS",thing(name));
  }
  for (int r=old.m_has.getMin();r<=old.m_has.getMax();r=old.m_has.getNext(r))// And up has
  {
    MIThing a = (MIThing)old.m_has.get(r);
    sh.setThing("HAS",thing(a.getString("NAME")));
  }
  }// Created all new->old relations search
// And repush non-link attributes and list(!) attribs...
  for (Enumeration e = inst.elements(),c=create.elements();e.hasMoreElements();) 
  {
  MIThing gh = (MIThing)e.nextElement();
  MIThing sh = (MIThing)c.nextElement(); 
  // Mask 11 (1+2+8) lets both string values and list values through mergeThings; NAME, IS and HAS
  // are excluded there.
  mergeThings(sh,gh,11);
  }// Merge all instances with NAME IS HAS excluded;
// Now merge VIEWS and their NODES if any
mergeViews(received);
return true;
} 
/** Merges Views of received world to self world */
void mergeViews(MIWorld from)
{
MIWorld to = this;
// Pass 0 creates any missing views, so pass 1 can merge into a view that is certain to exist by
// name.
for (int pass=0;pass<2;pass++)
  for (int r=from.m_viewpoints.getMin();r<=from.m_viewpoints.getMax();r=from.m_viewpoints.getNext(r))
    {
    VMView v = (VMView)from.m_viewpoints.get(r);
    String name = v.getString("NAME");
    VMView it = (VMView)to.m_viewpoints.get("NAME",name);
    if (pass==0) 
      {
      if (it==null) v.clone(new VMView(to)); // not found -> create...
      continue;
      }
    it.merge(v);
    }
}
/** This method used by Merge to redefine source things by target thing */
void mergeThings(MIThing dest,MIThing src,int mask) 
{
int max = src.getCount();    // Total known different attributes
for (int r=0;r<max;r++)
  {
  String param = src.getName(r);    // Try obtain variable name
  if (param==null) continue;
  int type = src.getType(param);
  // -1 means no domain declares the name, so it cannot be set on dest.
  if (type==-1) continue;		// Not typed - not property (but name,is,has,this)
  if ((param.equalsIgnoreCase("NAME"))|| 
      (param.equalsIgnoreCase("IS"))||
      (param.equalsIgnoreCase("HAS"))) continue;
// Export string values in any case if any
  if (((type & 1)!=0)&&((mask & 1)!=0)&&(!param.equalsIgnoreCase("NAME")))
    {
    dest.setString(param,src.getString(param));
    continue;
    }
  if (((type & 8)!=0)&&((mask & 8)!=0)&&((!param.equalsIgnoreCase("IS"))&&(!param.equalsIgnoreCase("HAS"))))
    {
    MIList sl = src.getList(param);
    for (int r1=sl.getMin();r1<=sl.getMax();r1=sl.getNext(r1))    
      {
      // List entries are re-pointed to the same-named thing in this world. Entries with no local
      // match are dropped.
      MIThing old = mirror((MIThing)sl.get(r1));
      if (old==null) continue;
      dest.setThing(param,old);
      }
    }// now update list to destination things according original source list
  }
}
/** Finds thing in this world with the same name as the given one */
MIThing mirror(MIThing si)
{
if (si!=null) 
  {
  String name = si.getString("NAME");
  if (name!=null) return (thing(name));
  }
return null;
}
/** Receive message about changed thing to save as diff later... when update requested... */
public void notify(MIAnything t)
{
  if (t instanceof VMView)
  {
    // Views map to a node table and other things map to themselves. The value type is what later
    // tells the two apart.
    if (m_changes.get(t)==null) m_changes.put(t,new Hashtable());
  }
  else m_changes.put(t,t);
}
/** Receive message about changed node in particular view */
public void notify(VMView v,VMNode n)
{
Hashtable vh = (Hashtable)m_changes.get(v);
// The view entry is created on first use, and the node's thing is marked changed too.
if (vh==null) m_changes.put(v,vh = new Hashtable());// Create <-> obtain
vh.put(n,n);// Added/changed node
MIThing i = n.getThing();
if (i!=null) notify(i);
}
/**  Goes through all notified things and if any referred things within changed ones - changed too  */
public void externalizeChanges()
{
  for (Enumeration e = ((Hashtable)m_changes.clone()).keys();e.hasMoreElements();)
  {
  Object o = e.nextElement();
  // Marking adds keys to m_changes, so the pass walks a copy: every entry present at its start is
  // visited once, and those added are marked through the recursion of externalizeChanges(t).
  if (m_changes.get(o) instanceof Hashtable) externalizeViewChanges((VMView)o);
    else externalizeChanges((MIAnything)o); 
  }
}
/** Marks as changed all non-template things referred from list properties of the given thing, recursively */
public void externalizeChanges(MIAnything t)
{
for (int pos=0;pos<t.getCount();pos++)
    {
    String name = t.getName(pos);
    if (name==null) continue;
    int type = t.getType(name);
    if ((type & 8)==0) continue;
    MIList l = t.getList(name);
    if (l==null) continue;
    for (int r=l.getMin();r<=l.getMax();r=l.getNext(r))   
      {
      MIAnything a = l.get(r);
      // Templates are not marked. The m_changes check stops the recursion on cycles and on
      // already-marked things.
      if ((a.getType() & 0x10)==0)
        if (m_changes.get(a)==null) 
          {
	  notify(a);
          externalizeChanges(a);
          }
      }
    }
}
/** Externalize view changes in view v based on changed things */
public void externalizeViewChanges(VMView v)
{
Hashtable c = (Hashtable)m_changes.get(v);
Hashtable ch = new Hashtable();// Thing's changed hashtable
boolean has_unbinded = false;
for (Enumeration e = c.keys();e.hasMoreElements();)
  {
  Object o = e.nextElement();
  if (o instanceof VMNode)
    {
    VMNode n = (VMNode)o;
    MIThing t = n.getThing();// What node link to...
    // Unbound nodes cannot be matched by thing, so a single changed unbound node marks every
    // unbound node in the view.
    if (t==null) { has_unbinded = true; continue; }
    ch.put(t,t);
    }
  }
// Now process whole view nodes alternatively
MIList ll = v.getNodes(); // Obtain full list of nodes
for (int r=ll.getMin();r<=ll.getMax();r=ll.getNext(r))
  {
  MIAnything a = ll.get(r);
  if (a instanceof VMNode)
    {
    VMNode n = (VMNode)a;
    MIThing t = n.getThing();
    // A node is marked when its thing changed elsewhere in the view, which keeps nodes showing the
    // same thing consistent.
    if (((t==null)&&(has_unbinded))||((t!=null)&&(ch.get(t)!=null))) notify(v,n);
    }
  }
}
/** Writes changed things and view nodes into the stream */  
public boolean saveChanges(MIStream file)
{
externalizeChanges();// First collect all referred changed things
try
{
// Header and version of format
  file.writeString("VERSION \""+MIStream.ORL_VERSION+"\";\n");
  save(file,thing("THING"),1,true);	// only changed bases!
  save(file,thing("THING"),2,true);
save(file,thing("VIEW"),1,true);
// Process diffs to views
  for (Enumeration e = m_changes.keys();e.hasMoreElements();)
  {
  Object o = e.nextElement();
  Object nl = m_changes.get(o);
  if (nl instanceof Hashtable)
    {
    Hashtable h = (Hashtable)nl;
    VMView v = (VMView)o;
    StringBuffer ob = new StringBuffer();
    ob.append("\nVIEW (\""+v.getString("NAME")+"\")\n");
    ob.append("NODES\n");// Build the nodes list
    int c = h.size();
    for (Enumeration e1=h.keys();e1.hasMoreElements();)
      {
      ob.append(e1.nextElement());
      // A comma follows every node but the last, which ends with a newline.
      if (--c!=0) ob.append(",\n"); else ob.append("\n");
      }
    // Node changes are cleared per view after writing, so the next diff starts fresh.
    h.clear(); // Clear node changes for it to issue new...
    ob.append(";;\n");
    file.writeString(ob.toString());
    }
  else if (o instanceof VMView)
    { VMView v = (VMView)o; 
      v.toString(" ",2); 
     }
  }// All views
file.m_output.flush();
}
catch(IOException e)
  {
    message("MIStream.saveChanges() : "+e.toString());
    return false;
  }
// Pending changes are cleared only after a successful write. On an I/O error they are kept for a
// retry.
m_changes.clear();
return true; 
}
protected void finalize() throws Throwable
{
super.finalize();
}
}
