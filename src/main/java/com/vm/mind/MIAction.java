package com.vm.mind;

/**
 * A query term that is itself a query: it holds when that query holds.
 */
public class MIAction extends MIAnything {
    MIFunction m_query;

    /** returns success */
    public boolean load (MIWorld w, MIStream in) {
        m_query = new MIFunction ();
        return m_query.load (w, in);
    }

    /**
     * load must have run first; until then m_query is null.
     */
    boolean run (MIWorld w, MIThing t) {
        return m_query.holds (w, t);
    }
}
