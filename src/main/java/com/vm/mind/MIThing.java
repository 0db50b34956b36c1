package com.vm.mind;

/**
 * This class implements thing concept
 * Every non-primitive idea is represented as a thing
 */
public class MIThing extends MIAnything
{
  public MIList m_is;					// Thing's list of parent things
  MIList m_has;					// Domains (properties) declared for things which IS this one
  MIList m_props;					// Thing's instance properties(name,diameter...)
  public MIList m_things;				// Things which IS this one
  MIWorld m_world;					// World which contains this thing
  public MIIdea m_idea;					// Idea which defines this thing
  public String m_url;

  static int HAS_PROPERTIES = 4;

  public MIThing ( MIWorld w, MIThing t ) 
  {
    this(w,t,null,0);// No type, simple thing
  }
/** 
 * Creates thing based on another thing if is not null
 */
  public MIThing(MIWorld w, MIThing t, MIIdea idea, int type ) 
  {
    m_type = type;
    m_is     = new MIList();
    m_has    = new MIList();
    m_props  = new MIList("NAME");// Properties indexed by NAME
    m_things = new MIList();
    m_world = w;
    m_idea = idea;		// Set thing`s idea, may be null
    m_url = null;

    //Inherit thing features from parent thing t, or none
    if (t != null)
    { 
      m_is.add(t);
      t.m_things.add(this);
    }  // Create doubly-linked inheritence

  }
/** 
 * Tries to destroy this thing
 * Named things are not destroyed; otherwise the thing is unlinked from its parents.
 */
boolean destroy() 
{
// A thing that still has an idea is named and is kept; only unnamed things are unlinked and
// reported as destroyed.
if (m_idea!=null) return false;
for (int r=m_is.getMin();r<=m_is.getMax();r=m_is.getNext(r))
  {
  MIThing t = (MIThing)m_is.get(r);
  // Only the parent-to-child link is removed. This thing's own m_is list is left intact, so a
  // caller that keeps the reference still sees its former parents.
  t.m_things.del(this);
  }
return true;
}
/** message(String) method */
public void message(String a)
{
if (m_world!=null) m_world.message(a);
else
  super.message(a);
}
/** Returns count of subproperties includes first 4 IS,HAS,NAME,URL */
public int getCount()  
{
// The first HAS_PROPERTIES positions are the fixed IS, HAS, NAME and URL slots, and instance
// properties follow them. For example, 3 properties give a count of 7.
return (m_props!=null)?(HAS_PROPERTIES+m_props.getCount()):HAS_PROPERTIES;
}
/** Request interface for this thing */
public String getQuery()
{
if ((m_idea!=null)&&(m_idea.m_name!=null)) return "(" + MIStream.value(m_idea.m_name) + ")";
return "(NAME UNKNOWN)";
}
/** Name of the first parent thing or THING by default */ 
public String getName()
{
if ((m_is!=null)&&(m_is.getCount()>0))
    return m_is.get(0).getString("NAME");
return "THING";
}
/** Enumeration where 0 is IS based, 1 is HAS based */
public String getName(int pos)
{
if (pos==0) return "IS";
if (pos==1) return "HAS";
// NAME and URL occupy their slots only when set, so getName returns null for those positions and
// callers walking 0..getCount()-1 must skip nulls.
if ((pos==2)&&(m_idea!=null)) return "NAME";
if ((pos==3)&&(m_url!=null)) return "URL";
if ((pos>HAS_PROPERTIES-1)&&(m_props!=null))
  {
  // Positions from HAS_PROPERTIES upward map onto m_props from index 0, so position 4 is the first
  // instance property.
  MIProperty p = (MIProperty)m_props.get(pos-HAS_PROPERTIES);
  if (p!=null) return p.m_is.getString("NAME");
  }
return null;
}
/** Loads IS,HAS pointed domains to the specified list. */
public boolean getDomains(MIList dl)
{
// Examine all things which represents our inheritence from...
  for (int r=m_is.getMin();r<=m_is.getMax();r=m_is.getNext(r))
  {
  MIThing is;
  if ((is = (MIThing)m_is.get(r))!=null)
    {
    // Domains come from the parents' HAS lists and never from this thing's own m_has. A thing
    // declares domains for its children, not for itself.
    for (int r1=is.m_has.getMin(); r1<=is.m_has.getMax(); r1=is.m_has.getNext(r1))
      {
      MIAnything a;
      if ((a=is.m_has.get(r1))!=null) dl.add(a);
      }
    }
  }
// Push request to inherited things through IS pointers only
  for (int r=m_is.getMin();r<=m_is.getMax();r=m_is.getNext(r))
  {
    MIThing t;
    // Recursion climbs the IS graph with no visited set. A thing reachable through two parents
    // contributes its domains twice, and a cycle in IS would not terminate.
    if ((t = (MIThing)m_is.get(r))!=null) t.getDomains(dl);
  }
return true;
}
/** Searchs for sproperty with the specified name. */
MIAnything getDomain(String s)
{
// Examine all things which represents our inheritence from...
  for (int r=m_is.getMin();r<=m_is.getMax();r=m_is.getNext(r))
  {
  MIThing is;
  if ((is = (MIThing)m_is.get(r))!=null)
    {
    for (int r1=is.m_has.getMin(); r1<=is.m_has.getMax(); r1=is.m_has.getNext(r1))
      {
      MIAnything a;
      if ((a=is.m_has.get(r1))!=null)
        {
        String name = a.getString("NAME");
        // Names are matched without regard to case, and direct parents are searched before deeper
        // ancestors, so a nearer declaration hides a farther one.
        if ((name!=null)&&(name.equalsIgnoreCase(s))) return a;
        }
      }
    }
  }
// Push request to inherited things through IS pointers
  for (int r=m_is.getMin();r<=m_is.getMax();r=m_is.getNext(r))
  {
    MIThing t;
    if ((t = (MIThing)m_is.get(r))!=null) 
    {
    MIAnything pd = t.getDomain(s);
    if (pd!=null) return pd;
    }
  }
return null;
}
/** Searchs for sproperty with the specified name. (thing does not contains types info)*/
public int getType(String s)
{
if (s.equalsIgnoreCase("NAME")) return 1; 
if (s.equalsIgnoreCase("URL"))  return 1; 
// Type codes used here: 1 means a string-valued slot and 14 a list slot. 14 includes bit 8, which
// merge and externalizeChanges test for lists; -1 means no domain.
if (s.equalsIgnoreCase("IS"))   return 14; 
if (s.equalsIgnoreCase("HAS"))  return 14; 
MIAnything a = getDomain(s);
if (a!=null)
  {
  if (a.is("LIST")) return 14; 
  return 1;  
  }
return -1;
}
/** Verify thing`s materialization */
public boolean is(String s)
{
// Matches either this thing's own idea name or any ancestor's, without regard to case.
if ((m_idea!=null)&&(m_idea.m_name!=null)&&(m_idea.m_name.equalsIgnoreCase(s))) return true;
for (int r=m_is.getMin();r<=m_is.getMax();r=m_is.getNext(r))
  {
  MIThing is;
  if ((is = (MIThing)m_is.get(r))!=null)
    if (is.is(s)) return true;
  }
return false;
}
/** Searchs for specific named string property or NAME/URL */
public String getString(String s)
{
if (s.equalsIgnoreCase("NAME")) return (m_idea==null)?null:m_idea.m_name;
// A URL that is only the bare scheme prefix counts as unset and yields null.
if ((s.equalsIgnoreCase("URL"))&&(m_url!=null)&&(!m_url.equalsIgnoreCase("http://"))) return m_url;
if (m_props==null) return null;
try
{
  MIProperty p = (MIProperty)m_props.get(s);
  return (p==null)?null:p.getString();
}
catch(Exception e)
 {
   // cannot receive property value
   m_world.message("NAME "+s+":"+e.toString());
   return null;
 } 
}
/** Get list from IS,HAS,THINGS or subproperty */
public MIList getList(String s)
{
if (s.equalsIgnoreCase("IS"))     return m_is;
if (s.equalsIgnoreCase("HAS"))    return m_has;
if (s.equalsIgnoreCase("THINGS")) return m_things;
if (m_props!=null)
  {
  MIProperty p = (MIProperty)m_props.get(s);
  return (p==null)?null:p.getList();
  }
return null;
}
/** Get (and create if it does not exist... but its type is declared in the world) property object */
public MIProperty getProperty(String s)
{
MIAnything d = getDomain(s);
  if (d!=null)
  {
  // m_props is indexed by NAME, so the lookup key is the property name.
  MIProperty p = (MIProperty)m_props.get(s);// by NAME only.
  if (p==null)
    {
    // The property is created lazily, and only when some parent declares the domain, so setting an
    // undeclared name fails quietly.
    p = new MIProperty(d);
    m_props.add(p);
    }
  return p;
  }// Domain listed
return null;	// no domain
}
/** Set string value to the desired property */
public boolean setString(String s,String value)
{
if (s.equalsIgnoreCase("URL"))  { m_url=value; return true; }
if (s.equalsIgnoreCase("NAME"))
  {
  // World names are unique. Renaming onto any existing idea name is refused.
  if (m_world.thing(value)!=null)// Check if appropriate idea already exists
    {  // Unacceptable - clash of names
    message("Duplicated name \""+value+"\"");
    return false;
    }
  if (m_idea!=null)
    {
    MIList nl = m_world.getList("NAMES");
    // The old idea is removed from the world's name index before the new one is made, otherwise
    // both names would keep resolving to this thing.
    nl.del(nl.get(m_idea.m_name));
    }
  m_idea = new MIIdea(m_world,0,value,this);
  return true;
  }
if (m_props!=null)
  {
  MIProperty p = getProperty(s);
  if (p!=null) return p.setString(value);
  }
return false;
}
/** Set thing as value of the desired property */
public boolean setThing(String s,MIThing value)
{
if (value==null) return false;
// IS is linked both ways. The reverse add runs only when the forward add reports success.
if ((s.equalsIgnoreCase("IS"))&&(m_is.add(value))&&(value.m_things.add(this))) return true;
if ((s.equalsIgnoreCase("HAS"))&&(m_has.add(value))) return true;
if (m_props!=null)
  {
  MIProperty p = getProperty(s);
  if (p!=null) return p.setThing(value);
  }
return false;
}

/** Del thing from list IS,HAS or subproperty */
public boolean delThing(String s,MIThing value)
{
if (value==null) return false;
// Unlinking mirrors setThing. The parent's m_things entry is removed only when this side's removal
// succeeds.
if ((s.equalsIgnoreCase("IS"))&&(m_is.del(value))&&(value.m_things.del(this))) return true;
if ((s.equalsIgnoreCase("HAS"))&&(m_has.del(value))) return true;
if (m_props!=null)
  {
  MIProperty p = getProperty(s);
  if (p!=null) return p.delThing(value);
  }
return false;
}
/** Any thing valid by default */
public boolean valid()
{
return true;
}

/** Adds "is" type */
public boolean is(MIThing t)
{
// Adding is skipped if t is already a parent, which keeps IS free of duplicates when called
// repeatedly.
if (m_is.get(t)==-1)// Specified type does not persist
  { 
  m_is.add(t);
  t.m_things.add(this);
  return true;
  }
return false;// Already type
}
/** Binds thing with (optional) idea */
MIIdea concept() { return m_idea; }

}// End of class
