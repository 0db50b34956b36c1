package com.vm.mind;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A query: "(" term "," term ")" holds when all its terms hold, "{" term "," term "}" when any
 * one does. Each term is an MIOperator.
 */
public class MIFunction extends MIAnything {
    Vector m_terms = new Vector ();
    boolean m_any;

    /** returns success */
    public boolean load (MIWorld w, MIStream in) {
        // The opening bracket sets m_any, and the closing bracket must match it.
        m_any = in.scanChar (MIStream.BEG_OF_ANY_QUERY, false);
        if (!in.scanChar (MIStream.BEG_OF_QUERY, true)) return false;
        String end = m_any ? MIStream.END_OF_ANY_QUERY : MIStream.END_OF_ALL_QUERY;
        // An empty query has no terms. It then holds for every thing as an all-query and for none
        // as an any-query.
        while (!in.scanChar (end, true)) {
            MIOperator term = new MIOperator ();
            if (!term.load (w, in)) return false;
            m_terms.addElement (term);
            // Terms are separated by ','; the last may be followed directly by the closing
            // bracket.
            if (!in.scanChar (MIStream.END_OF_ITEM, true) && !in.scanChar (end, false)) return false;
        }
        return true;
    }

    /** whether the query holds for t */
    boolean holds (MIWorld w, MIThing t) {
        for (Enumeration e = m_terms.elements (); e.hasMoreElements ();) {
            // Evaluation stops at the first deciding term: a true one for an any-query, a false
            // one for an all-query.
            if (((MIOperator)e.nextElement ()).run (w, t) == m_any) return m_any;
        }
        return !m_any;
    }

    /** returns the first thing, t itself or any thing below it, for which the query holds */
    public MIThing ret (MIWorld w, MIThing t) {
        if (t == null) return null;
        if (holds (w, t)) return t;
        // The search is depth first, t before the things below it and in list order. The result is
        // the first match in that order.
        for (int r = t.m_things.getMin (); r <= t.m_things.getMax (); r = t.m_things.getNext (r)) {
            MIThing found = ret (w, (MIThing)t.m_things.get (r));
            if (found != null) return found;
        }
        return null;
    }
}
