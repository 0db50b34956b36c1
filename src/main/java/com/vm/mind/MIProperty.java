/*
 * Holds one property value of an item, either a string or an MIList of things that grows as things
 * are set; its key comes from the item passed at construction.
 */
package com.vm.mind;

public class MIProperty extends MIAnything {
    MIAnything m_is;
    Object m_obj;

    public MIProperty (MIAnything is) {
        m_is = is;
    }

    public String getKey (String expr) {
        return m_is.getKey (expr);
    }
    
    public boolean setString (String val) {
        m_obj = val;
        return true;
    }
    
    public String getString () {
        return (String)m_obj;
    }

    /**
     * The first thing set turns the value into a new list; later things are appended, with
     * duplicates dropped by MIList.add.
     */
    public boolean setThing (MIThing val) {
        if (m_obj == null) {
            m_obj = new MIList();
        }
        MIList lst = (MIList)m_obj;
        lst.add (val);
        return true;
    }
    
    public boolean delThing (MIThing val) {
        if (m_obj != null && m_obj instanceof MIList) {
            MIList lst = (MIList)m_obj;
            lst.del (val);
        } else return false;
        return true;
    }
    
    public MIThing getThing () {
        return null;
    }
    
    public MIList getList () {
        return (m_obj instanceof MIList) ? (MIList)m_obj : null;
    }
}
