package com.vm.mind;

public class MIOperator extends MIAction {
    // left
    int m_ltype;
    String m_lvalue;
    MIFunction m_laction;

    // operator
    String m_op;
    
    // right
    int m_rtype;
    String m_rvalue;
    MIFunction m_raction;

    /** returns success */
    public boolean load (MIWorld w, MIStream in) {
        // A leading query opener means this is a plain action, so loading is handed to the parent.
        if (in.scanChar(MIStream.BEG_OF_QUERY, false)) return super.load (w, in);
        m_lvalue = in.scanValue();
        if (m_lvalue == null) return false;

        m_op = in.scanKeyword (null, "=:!?+-*/><~^");
        if (m_op == null) m_op = "";

        m_rvalue = in.scanValue();
        // A single operand such as "box" is read as NAME compared with box: the lone value moves
        // right and the left side becomes NAME.
        if (m_rvalue == null || m_rvalue.length() == 0) {
            m_rvalue = m_lvalue;
            m_lvalue = "NAME";
        }
        
        // operand on right can be query
        if (in.scanChar (MIStream.BEG_OF_QUERY, false)) {
            MIFunction f = new MIFunction ();
            f.load (w, in);
            m_raction = f;
        }

        return true;
    }

    /** traverse */
    boolean run (MIWorld w, MIThing t) {
        // a term loaded as a query holds when that query holds
        if (m_query != null) return super.run (w, t);
        // left
        MIThing lobj = null;
        if (m_laction != null) {
            lobj = m_laction.ret (w, t);
        } else {
            lobj = t;
        }
        
        // right
        MIThing robj = null;
        if (m_raction != null) {
            robj = m_raction.ret (w, t);
            // a right query that finds nothing for t does not hold
            if (robj == null) return false;
        } else {
            robj = t;
        }
        
        // values: 2 = present, 1 = string
        if (m_lvalue == null) m_ltype = 2;
        else m_ltype = lobj.getType (m_lvalue);

        if (m_rvalue == null) m_rtype = 2;
        else if (m_lvalue.equalsIgnoreCase ("NAME")) {
            m_rtype = 1;
        } else {
            m_rtype = robj.getType (m_rvalue);
            // An unknown right field falls back to being a literal string.
            if (m_rtype == -1) m_rtype = 1;
        }
        
        // check
        if (m_ltype != m_rtype) {
            message ("Not matching operands "+m_lvalue+", "+m_rvalue);
            return false;
        }
        
        if ((m_rtype & 2)!=0) {
            return holds ((lobj == robj) ? 0 : 1);
        } else if ((m_rtype & 1)!=0) {
            String lval = lobj.getString (m_lvalue);
            String rval;
            if (m_lvalue.equalsIgnoreCase ("NAME")) rval = m_rvalue;
            else rval = robj.getString (m_rvalue);
            // When the right field has no value on the object, the right operand text itself is
            // compared.
            if (rval == null) rval = m_rvalue;
            if (lval == null && rval != null) return false;
            return holds (compare (lval, rval));
        }
        return false;
    }

    /**
     * Whether the operator holds for operands that compare as c (0 when equal): "!=" and "<>" hold
     * for unequal ones, "<", ">", "<=" and ">=" for ordered ones, any other for equal ones.
     */
    boolean holds (int c) {
        if (m_op.equals ("!=") || m_op.equals ("<>")) return c != 0;
        if (m_op.equals ("<")) return c < 0;
        if (m_op.equals (">")) return c > 0;
        if (m_op.equals ("<=")) return c <= 0;
        if (m_op.equals (">=")) return c >= 0;
        return c == 0;
    }

    /** numbers by their value, other text by its letters, ignoring case */
    static int compare (String l, String r) {
        try {
            return Double.compare (Double.parseDouble (l), Double.parseDouble (r));
        } catch (NumberFormatException e) {
            return l.compareToIgnoreCase (r);
        }
    }
}
