package com.vm.mind;

/**
 * The named concept of a thing. A named idea is kept in its world's ideas, keyed by NAME, so
 * that MIWorld.thing(name) finds its thing.
 */
public class MIIdea extends MIAnything {
    public String m_name;
    public MIThing m_thing;
    MIWorld m_world;

    public MIIdea (MIWorld w) {
        m_world = w;
    }

    /** a built-in idea, with its own thing of that type */
    public MIIdea (MIWorld w, int type, String name) {
        this (w, type, name, null);
        // The idea is filed under its name before its thing exists; the thing is made afterwards,
        // with this idea.
        m_thing = new MIThing (w, null, this, type);
    }

    public MIIdea (MIWorld w, int type, String name, MIThing thing) {
        m_world = w;
        m_type = type;
        m_thing = thing;
        setString ("NAME", name);
    }

    public MIThing thing () {
        return m_thing;
    }

    public int getType (String key) {
        // NAME is the only attribute. Type 1 has neither bit 2 nor bit 8, so load reads it as one
        // string.
        return key.equalsIgnoreCase ("NAME") ? 1 : -1;
    }

    public String getString (String key) {
        return key.equalsIgnoreCase ("NAME") ? m_name : null;
    }

    public boolean setString (String key, String value) {
        // A null name is refused and leaves the idea and its entry as they were.
        if (!key.equalsIgnoreCase ("NAME") || value == null) return false;
        // The entry is removed while m_name still holds the old key, then added again under the
        // new name.
        if (m_name != null) m_world.m_ideas.del (this);
        m_name = value;
        m_world.m_ideas.add (this);
        return true;
    }

    public void message (String what) {
        m_world.message (what);
    }
}
