/*
 * Keeps an ordered list of distinct MIAnything items and, when built with a key expression, a
 * case-insensitive index from each item's key to the item. add and del update the vector and the
 * hashtable together, so lookups by index, by field value and by key see the same items; index
 * walks run from getMin to getMax through getNext.
 */
package com.vm.mind;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MIList extends MIAnything {
    Vector m_vect;
    Hashtable m_hash;
    String m_keyexpr;

    public MIList () {
        m_vect = new Vector ();
    }

    /**
     * Only lists built with a key expression get the hashtable; lists from the no-argument
     * constructor answer every key lookup with null.
     */
    public MIList (String key) {
        m_keyexpr = key;
        m_vect = new Vector ();
        m_hash = new Hashtable ();
    }

    public boolean add(MIAnything target) {
        if (target == null) return false;
        // Duplicates, judged by equals through indexOf, are refused, so an item appears at most
        // once.
        if (m_vect.indexOf (target) != -1) return false;
        m_vect.addElement (target);
        if (m_keyexpr != null && m_hash != null) {
            String key = target.getKey (m_keyexpr);
            // Keys are stored upper-cased so get(String) matches in any case; a later item with
            // the same key replaces the earlier one in the hashtable while both stay in the
            // vector.
            m_hash.put (key.toUpperCase (), target);
        }
        return true;
    }

    public boolean del(MIAnything target) {
        if (m_keyexpr != null && m_hash != null) {
            String key = target.getKey (m_keyexpr);
            m_hash.remove (key.toUpperCase ());
        }
        return m_vect.removeElement (target);
    }

    /** returns index */
    public int get(MIAnything target) {
        return m_vect.indexOf (target);
    }

    public int getMin() {
        return 0;
    }
    
    public int getMax() {
        return m_vect.size()-1;
    }

    public int getCount() {
        return m_vect.size();
    }
    
    public int getNext (int ind) {
        return ind+1;
    }
    
    /** returns target */
    public MIAnything get(int index) {
        return (MIAnything)m_vect.elementAt (index);
    }

    public MIAnything get(String field, String value) {
        for (Enumeration e = m_vect.elements(); e.hasMoreElements();) {
            MIAnything thng = (MIAnything)e.nextElement();
            String val = thng.getString (field);
            if (val != null && val.equalsIgnoreCase (value)) {
                return thng;
            }
        }
        return null;
    }
    
    public MIAnything get (String key) {
        if (m_keyexpr != null && m_hash != null) {
            return (MIAnything)m_hash.get (key.toUpperCase());
        }
        return null;
    }
    
    public Enumeration enumerate () {
        return m_vect.elements();
    }
    
}
