package com.vm.mind;

import com.vm.or.ORObject;

/**
 * The base of every world object: an ORObject whose attributes are read by load and written by
 * dump in the text language of MIStream.
 */
public class MIAnything implements ORObject {
    protected int m_type = 0;          // bit 0x10 marks a template
    protected boolean m_valid = true;

    public int getType () {
        return m_type;
    }

    public boolean valid () {
        return m_valid;
    }

    /** the key under which a keyed MIList holds this object: the value of that attribute */
    public String getKey (String expr) {
        return getString (expr);
    }

    public int getType (String key) {
        return -1;
    }

    public String getString (String key) {
        return null;
    }

    public boolean setString (String key, String value) {
        return false;
    }

    public MIThing getThing (String key) {
        return null;
    }

    public boolean setThing (String key, MIThing value) {
        return false;
    }

    public MIList getList (String key) {
        return null;
    }

    public int getCount () {
        return 0;
    }

    public String getName (int index) {
        return null;
    }

    public String getName () {
        return null;
    }

    public String getQuery () {
        return null;
    }

    public boolean is (String s) {
        return false;
    }

    public void message (String what) {
        System.out.println (what);
    }

    /**
     * Reads "ATTRIBUTE value;" pairs up to the next ';' or ',', which is left for the caller.
     * Returns false only when the text ends or is malformed; a refused value is reported.
     */
    public boolean load (MIWorld world, MIStream in) {
        while (!in.scanChar (END_OF_OBJECT, false)) {
            String attr = in.scanKeyword ();
            if (attr == null) return false;
            int type = getType (attr);
            // -1 is an unknown attribute, offered as a string that the object may refuse
            boolean things = type != -1 && (type & 2) != 0;
            // Bit 8 makes the attribute a list: values separated by ',' until one is not followed
            // by a ','.
            boolean list = type != -1 && (type & 8) != 0;
            do {
                String value;
                MIThing thing = null;
                // A thing can be given as a query. Its value is the first thing at or below
                // ANYTHING that matches, and refusals report it as "query".
                if (things && in.scanChar (MIStream.BEG_OF_QUERY, false)) {
                    MIFunction query = new MIFunction ();
                    if (!query.load (world, in)) return false;
                    thing = query.ret (world, world.thing ("ANYTHING"));
                    value = "query";
                } else {
                    if ((value = in.scanValue ()) == null) return false;
                    if (things) thing = world.thing (value);
                }
                boolean done = false;
                // Any exception from a setter counts as a refusal, so one bad value is reported
                // and the load goes on.
                try {
                    done = things ? setThing (attr, thing) : setString (attr, value);
                } catch (Exception e) {
                }
                if (!done) message ("Refused "+attr+" "+value);
            } while (list && in.scanChar (MIStream.END_OF_ITEM, true));
            // Each attribute ends with ';', and the object then ends at the next ';', which gives
            // the ";;" that closes a clause.
            if (!in.scanChar (MIStream.END_OF_EXPRESSION, true)) return false;
        }
        return true;
    }

    /**
     * load stops at either character, leaving it for the caller.
     */
    static final String END_OF_OBJECT = MIStream.END_OF_EXPRESSION + MIStream.END_OF_ITEM;

    /**
     * Writes this object as text that MIStream.run reads back. Pass 1 declares it: a clause that
     * makes it under a parent the text has surely declared, with its NAME. Pass 2 defines it: a
     * clause headed by its query, with its other attributes. Pass 0 writes all of it in one
     * clause; so does pass 2 for an object with no name, and pass 1 writes nothing for it.
     */
    public String dump (String prefix, String separator, int indent, int pass) {
        String name = getString ("NAME");
        if (pass == 1 && name == null) return "";
        MIList is = getList ("IS");
        // An object with no IS list has no parent and is written as a THING.
        if (is == null) is = new MIList ();
        MIAnything parent = null;
        // the first parent that is a template or the one this object is written under (the last)
        for (int r = is.getMin (); r <= is.getMax () && parent == null; r = is.getNext (r)) {
            // The loop stops at the first parent it takes.
            if ((is.get (r).getType () & 0x10) != 0 || r == is.getMax ()) parent = is.get (r);
        }
        String kind = (parent == null) ? null : parent.getString ("NAME");
        // A missing parent, or a parent with no name, gives the kind THING.
        if (kind == null) kind = "THING";
        StringBuffer out = new StringBuffer (prefix + MIStream.value (kind));
        if (pass == 2 && name != null) {
            // The heading names the object by its query. For example, dog under animal gives
            // "animal (dog)".
            out.append (" " + getQuery () + separator);
        } else {
            out.append (separator);
            // NAME is written only here, as its own clause, which is why the attribute loop skips
            // it.
            if (name != null) out.append (prefix + "NAME " + MIStream.value (name) + ";" + separator);
        }
        // Pass 1 writes no attributes, only the declaring clause.
        for (int pos = 0; pass != 1 && pos < getCount (); pos++) {
            String attr = getName (pos);
            int type = (attr == null) ? -1 : getType (attr);
            // -1: no domain declares it any more, so it would not read back
            if (type == -1 || attr.equalsIgnoreCase ("NAME")) continue;
            String value = null;
            if ((type & 8) != 0) {
                MIList l = getList (attr);
                for (int r = l.getMin (); r <= l.getMax (); r = l.getNext (r)) {
                    String item = l.get (r).getString ("NAME");
                    // Items with no name cannot be written back and are dropped. The parent is
                    // left out of IS only, since the heading already names it; && binds before ||.
                    if (item == null || l.get (r) == parent && attr.equalsIgnoreCase ("IS")) continue;
                    value = (value == null ? "" : value + ", ") + MIStream.value (item);
                }
            } else {
                value = getString (attr);
                // An empty string is left out, like null.
                if (value != null && value.length () > 0) value = MIStream.value (value);
                else value = null;
            }
            if (value != null) out.append (prefix + attr + " " + value + ";" + separator);
        }
        // This ';' closes the object after the ';' of its last attribute.
        out.append (";" + separator);
        return out.toString ();
    }
}
