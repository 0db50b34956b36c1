/*
 * Reads and runs world description text, and writes text out. init attaches a reader or writer
 * built from inline text, a URL connection or a file; skipSoft, scanChar, scanKeyword,
 * scanDataString and scanNumber then take tokens from the shared m_input using mark/reset
 * lookahead, counting lines in m_line for messages. run reads clauses ended by ";", handling
 * include, imagebase and version itself and passing item clauses to runCommand, which loads
 * objects made by createObject or found by a query. stop finishes an HTTP post and closes both
 * sides.
 */
package com.vm.mind;

import com.vm.visual.VMSpace;
import com.vm.visual.VMView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

public class MIStream extends MIAnything {

    /**
     * When true, stop prints each line of a drained HTTP response to standard output.
     */
    public static boolean debug = false;

    // input sourse and buffer
    protected String m_name = null;

    String m_type = null;
    public BufferedReader m_input = null;
    public BufferedWriter m_output = null;
    URLConnection m_connection = null;
    /**
     * Set only when an HTTP connection is opened for writing; stop then sends the output and reads
     * the response before closing.
     */
    private boolean m_need_to_read;
    // scanner state
    int m_line;
    MIWorld m_world;
    /**
     * Reused by every scan: scanKeyword and scanDataString clear it first and return its contents
     * as a new string.
     */
    StringBuffer m_buff;
    URL m_url = null;
    static int INITIAL_BUFF_SIZE = 64;
    
    public static final String ORL_VERSION = "23.08.1998";
    /**
     * These are sets of characters, not whole strings: scanChar tests whether the next character
     * is any one of them, so BEG_OF_QUERY matches "(" or "{".
     */
    public static final String BEG_OF_QUERY = "({";
    public static final String END_OF_QUERY = "})";
    public static final String BEG_OF_ANY_QUERY = "{";
    public static final String END_OF_ANY_QUERY = "}";
    public static final String BEG_OF_ALL_QUERY = "(";
    public static final String END_OF_ALL_QUERY = ")";
    public static final String BEG_OF_SEQUENCE = "[";
    public static final String END_OF_SEQUENCE = "]";
    public static final String END_OF_ITEM = ",";
    public static final String END_OF_EXPRESSION = ";";
    public static final String BEG_OF_STRING = "\"'";
    public static final String BEG_OF_NUMBER = "0123456789.+-";
    public static final String SOFT_DELIMITERS = " \t\n\r";
    /**
     * Characters that end an unquoted keyword; TOKEN_EXCEPTIONS below is the same set without the
     * operator characters.
     */
    public static final String KEYWORD_EXCEPTIONS = " \t\n\r;,.[{()}]<>!=:+-/*";
    public static final String TOKEN_EXCEPTIONS = " \t\n\r;,.[{()}]";
    
    /**
     * Quotes v for output when it holds any keyword-ending character, so it reads back as one
     * token: double quotes normally, single quotes if v itself has a double quote. E.g. a b
     * becomes "a b", while abc is returned unchanged.
     */
    public static String value (String v) {
        byte[] b = KEYWORD_EXCEPTIONS.getBytes();
        for (int i=0; i<b.length; i++) {
            if (v.indexOf (b[i]) != -1) {
                if (v.indexOf ('"') != -1) return "'"+v+"'";
                return "\""+v+"\"";
            }
        }
        return v;
    }

    /**
     * Returns the name up to and including its last '/', '\\', ':' or '?', whichever comes last;
     * e.g. "data/worlds/a.txt" gives "data/worlds/", and a name with none of them, or no name,
     * gives "".
     */
    public  String getBase () {
        if (m_name == null) return "";
        int lslash = m_name.lastIndexOf ('/');
        int rslash = m_name.lastIndexOf ('\\');
        int colon = m_name.lastIndexOf (':');
        int q = m_name.lastIndexOf ('?');
        if (rslash > lslash) lslash = rslash;
        if (colon > lslash) lslash = colon;
        if (q > lslash) lslash = q;
        if (lslash < 0) return "";
        return m_name.substring (0, lslash+1);
    }
    
    public MIStream (MIWorld w) {
        m_connection = null;
        m_world = w;
        m_buff = new StringBuffer(INITIAL_BUFF_SIZE);
    }

    /** valid if initilized */
    public boolean init (BufferedReader in, BufferedWriter out) {
        m_need_to_read = false;
        m_input = in;
        m_output = out;
        m_valid = true;
        return true;
    }
    
    /** valid if successfully opened */
    public boolean init (String name, String type, String mode) {
        // An unknown type falls back to TEXT, and when the container is an applet every type but
        // TEXT is opened as HTTP.
        m_need_to_read = false;
        if (type.equals ("TEXT")) {
            m_type = "TEXT";
            m_name = name;
        } else if (type.equals ("HTTP") || m_world.m_space.vmw_container.isApplet()) {
            m_type = "HTTP";
            m_name = name;
        } else if (type.equals ("FILE")) {
            m_type = "FILE";
            m_name = name;
        } else {
            m_type = "TEXT";
            m_name = name;
        }
        m_line = 1;
        if (m_type.equals ("TEXT")) {
            // For TEXT the name argument is the text itself, read from memory; m_name is then
            // replaced so messages name the console rather than quote the text.
            StringReader strin = new StringReader (name);
            m_name = "Mind Console";
            m_input = new BufferedReader (strin);
            m_valid = true;
            return true;
        } else if (m_type.equals ("HTTP") || m_world.m_space.vmw_container.isApplet()) {
            try {
                m_url = new URL (m_name);
                m_connection = m_url.openConnection ();
                // Writing over HTTP turns on output for the connection and leaves reading the
                // response to stop; any failure is reported and init returns false.
                if (mode.equalsIgnoreCase ("w")) {
                    try {
                        m_connection.setDoOutput (true);
                        m_output = new BufferedWriter (new OutputStreamWriter (m_connection.getOutputStream ()));
                        m_valid = true;
                        m_need_to_read = true;
                        return true;
                    } catch (Exception e) {
                        message ("MIStream.init HTTP write : "+e.toString ());
                    }
                } else {
                    try {
                        m_input = new BufferedReader (new InputStreamReader (m_connection.getInputStream ()));
                        m_valid = true;
                        return true;
                    } catch (Exception e) {
                        message ("MIStream.init HTTP read : "+e.toString ());
                    }
                }
            } catch (Exception e) {
                message ("MIStream.init HTTP : "+e.toString ());
            }
        } else if (m_type.equals ("FILE")) {
            try {
                // Mode "w", in any case, opens the file for writing and replaces its contents; any
                // other mode opens it for reading.
                if (mode.equalsIgnoreCase ("w")) {
                    FileWriter fout = new FileWriter (m_name);
                    m_output = new BufferedWriter (fout);
                    m_valid = true;
                    return true;
                } else {
                    FileReader fin = new FileReader (m_name);
                    m_input = new BufferedReader (fin);
                    m_valid = true;
                    return true;
                }
            } catch (IOException e) {
                message ("MIStream.init() : "+e.toString ());
            }
        }
        return false;
    }

    public boolean flush () {
        try {
            if (m_output != null) m_output.flush ();
            return true;
        } catch (IOException e) {
            message ("MIStream.flush() : "+e.toString ());
        }
        return false;
    }
    
    public boolean stop () {
        // Records whether the HTTP phase succeeded; closing still runs after a failure there, and
        // the method returns true only when both phases succeed.
        boolean delivered = true;
        try {
            DataInputStream in;
            // Sends what is written and drains and discards the HTTP response, so the posted data
            // is actually delivered before closing.
            if (m_need_to_read) {
                m_need_to_read = false;
                m_output.flush ();
                in = new DataInputStream (m_connection.getInputStream ());
                String str;
                while ((str = in.readLine ()) != null) {
                    if (debug) System.out.println (str);
                }
                in.close ();
            }
        } catch (IOException e) {
            message ("MIStream.stop() : "+e.toString ());
            delivered = false;
        }
        try {
            if (m_input != null) m_input.close ();
            if (m_output != null) { m_output.flush (); m_output.close (); }
            return delivered;
        } catch (IOException e) {
            message ("MIStream.stop() : "+e.toString ());
        }
        return false;
    }
    
    public void writeString (String s) {
        try {
            m_output.write (s, 0, s.length());
        } catch (IOException e) {
            message ("MIStream.writeString() : "+e.toString ());
        }
    }
    
    public void message (String what) {
        m_world.message (what
            +": "
            +m_name
            +" (line "
            +m_line
            +")"
        );
    }

    boolean skipSoft (String delim) {
        // remove all comments & spaces from the stream
        int inc = 0;
        try {
            while (true) {
                int chi;
                int che;

                // beginning of comment
                m_input.mark (2);
                // A '/' not followed by '*' is put back by the reset below and checked again as a
                // line comment or as a token.
                if ((chi = m_input.read()) == -1) return false;
                if (chi == '/') {
                    if ((che = m_input.read()) == -1) return false;
                    if (che == '*') {
                        inc++;
                        continue;
                    }
                }
                m_input.reset ();

                // end of comment
                m_input.mark (2);
                if ((chi = m_input.read()) == -1) return false;
                if (inc > 0 && chi == '*') {
                    if ((che = m_input.read()) == -1) return false;
                    if (che == '/') {
                        inc--;
                        continue;
                    }
                    // only the star is taken: the next character may close the comment or end a line
                    m_input.reset ();
                    m_input.read ();
                }
                if (inc > 0) { // skip -- inside of comment
                    // Newlines inside block comments still advance the line count.
                    if (chi == '\n') m_line++;
                    continue;
                }
                m_input.reset ();

                // line comment
                m_input.mark (2);
                if ((chi = m_input.read()) == -1) return false;
                if (chi == '/') {
                    if ((che = m_input.read()) == -1) return false;
                    if (che == '/') {
                        // Ends at '\r' or '\n'; after a "\r\n" ending the '\n' is left in place
                        // and then taken as a soft delimiter, so with SOFT_DELIMITERS the line is
                        // still counted once.
                        do { // skip -- to the end of line
                            if ((che = m_input.read()) == -1) return false;
                            if (che == '\n') m_line++;
                        } while (!(che == '\n' || che == '\r'));
                        continue;
                    }
                }
                m_input.reset ();

                // remove all spaces
                m_input.mark(2);
                if ((chi = m_input.read()) == -1) return false;
                if (chi == '\n') m_line++;
                // The first character outside delim is put back so the caller reads it as the
                // start of a token.
                if (delim.indexOf (chi) == -1) {
                    m_input.reset();
                    return true;
                }
            }
        } catch (Exception e) {
            message ("MIStream.skipSoft() : "+e.toString ());
            return false;
        }
    }
    
    /** read just one char */
    public boolean scanChar (String what, boolean take) {
        boolean ret = false;
        try {
            if (!skipSoft (SOFT_DELIMITERS)) return false;
            m_input.mark (1);
            int chi = m_input.read();
            if (chi == -1) return false;
            if (what.indexOf (chi) != -1) ret = true;
            if (!(ret && take)) m_input.reset();
            return ret;
        } catch (Exception e) {
            message ("MIStream.scanChar() : "+e.toString ());
        }
        return false;
    }

    /**
     * Returns the text between matching double or single quotes, without them; a backslash makes
     * the next character literal, so 'it\'s' gives it's. Returns null when no quote opens the
     * string or input ends before the closing one.
     */
    String scanDataString() {
        int chi = 0;
        int chq = 0;
        
        if (!skipSoft (SOFT_DELIMITERS)) return null;
        if (scanChar ("\"", true)) chq = '"';
        else if (scanChar ("'", true)) chq = '\'';
        else return null;
        m_buff.setLength (0);
        while (true) {
            try {
                chi = m_input.read();
                if (chi == -1) return null;
                else if (chi == chq) break;
                else if (chi == '\\') {
                    if ((chi = m_input.read()) == -1) return null;
                }
            } catch (IOException e) {
                message ("MIStream.scanDataString() : "+e.toString ());
                return null;
            }
            m_buff.append((char)chi);
        }
        return m_buff.toString();
    }

    /**
     * Takes the longest run of digits, '.', '+' and '-' without checking its form, so "12.5" and
     * "1-2" each come back as one token.
     */
    String scanNumber () {
        if (!skipSoft (SOFT_DELIMITERS)) return null;
        if (!scanChar (BEG_OF_NUMBER, false)) return null;
        return scanKeyword (null, BEG_OF_NUMBER);
    }

    /** read keyword */
    public String scanKeyword () {
        if (scanChar (BEG_OF_STRING, false)) {
            return scanDataString ();
        } else {
            return scanKeyword (KEYWORD_EXCEPTIONS, null);
        }
        
    }

    /**
     * With except, characters are taken until one in except appears; with only in, while they
     * belong to in. The stopping character is reset and left unread. Returns null if nothing was
     * taken, both sets are null, or input ends, even when the token runs right up to the end.
     */
    protected String scanKeyword (String except, String in) {
        if (!skipSoft (SOFT_DELIMITERS)) return null;
        if (except == null && in == null) return null;
        m_buff.setLength(0);
        while (true) {
            try {
                m_input.mark(1);
                int chi = m_input.read();
                if (chi == -1) return null;
                if (except != null) {
                    if (except.indexOf (chi) == -1) {
                        m_buff.append ((char)chi);
                        continue;
                    }
                } else {
                    if (in.indexOf (chi) != -1) {
                        m_buff.append ((char)chi);
                        continue;
                    }
                }
                m_input.reset();
                break;
            } catch (IOException e) {
                message ("MIStream.scanKeyword() : "+e.toString ());
                return null;
            }
        } 
        if (m_buff.length() > 0) return m_buff.toString();
        return null;
    }

    /**
     * A value starting with a digit, '.', '+' or '-' is read as a number; anything else as a
     * keyword or quoted string.
     */
    public String scanValue () {
        String v = null;
        if (scanChar (BEG_OF_NUMBER, false)) {
            v = scanNumber ();
        } else {
            v = scanKeyword ();
        }
        return v;
    }
    
    /**
     * Loads a comma-separated list of items for the known thing name, ending at the first item
     * with no ',' after it. A query item loads the body that follows into whatever the query finds
     * from ANYTHING; any other item is a new object from createObject that loads itself. Returns
     * false for an unknown name or an item that cannot be created or loaded; exceptions are
     * reported and the list goes on.
     */
    boolean runCommand (MIWorld w, String kind, String name) {
        MIThing any;
        MIAnything obj;
        MIFunction from;
        if (w.thing (name) == null) {
            message ("Unknown thing "+name);
            return false;
        }
        
        while (true) {
            if (scanChar (BEG_OF_QUERY, false)) {
                try {
                    from = new MIFunction();
                    if (from.load (w, this)) {
                        // If the query does not load or finds nothing, nothing is loaded for this
                        // item and no error is returned.
                        if ((any = from.ret (w, w.thing ("ANYTHING"))) != null) {
                            if (!any.load (w, this) || !any.valid()) {
                                message ("Can't get "+name);
                                return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    message ("MIStream.runCommand.query: "+e);
                }

            } else {
                obj = createObject (w, name);
                if (obj == null) {
                    message ("Can't create "+name);
                    return false;
                }

                try {
                    if (!obj.load (w, this) || !obj.valid()) {
                        message ("Can't load "+name);
                        // A thing that failed to load is destroyed before returning, except for
                        // views.
                        if (obj instanceof MIThing && !(obj instanceof VMView)) {
                            ((MIThing)obj).destroy();
                        }
                        return false;
                    }
                } catch (Exception e) {
                    message ("MIStream.runCommand.load: "+e);
                }
            }
            if (!scanChar (END_OF_ITEM, true)) break;
        }
        return true;
    }
    
    /** returns success */
    public boolean run (MIWorld w) {
        String cmd;
        while (true) {
            cmd = scanKeyword();
            if (cmd == null) return true;
            if (cmd.equalsIgnoreCase ("imagebase")) {
                // A missing quoted string sets the image base to null.
                String base = scanDataString();
                w.m_space.m_imagebase = base;
            } else if (cmd.equalsIgnoreCase ("include")) {
                String target = scanDataString();
                if (target == null) return false;
                // include reads the named world text, relative to this stream's base, into the
                // same world and goes on.
                String include = getBase () + target;
                // Once it has opened, the included stream is stopped whether or not its run
                // succeeded.
                MIStream in = new MIStream (w);
                if (!in.init (include, VMSpace.getAccessType (include), "r")) return false;
                boolean done = in.run (w);
                in.stop ();
                if (!done) return false;
            } else if (cmd.equalsIgnoreCase ("version")) {
                String base = scanDataString();
                if (base == null) return false;
                if (!base.equals (ORL_VERSION))
                    message ("Incompatible version of ORL");
            } else if (!(
                cmd.equalsIgnoreCase ("new") 
                || cmd.equalsIgnoreCase ("let")
                || cmd.equalsIgnoreCase ("get") 
                || cmd.equalsIgnoreCase ("set") 
                || cmd.equalsIgnoreCase ("del") 
                || cmd.equalsIgnoreCase ("run") )) {
                // Exceptions are reported, and the clause must still end with ';'.
                try {
                    if (!runCommand (w, "", cmd)) return false;
                } catch (Exception e) {
                    message ("MIStream.runCommand: "+e);
                }
            } else {
                String keyword = cmd;
                cmd = scanKeyword();
                if (cmd == null) return false;
                if (!runCommand (w, keyword, cmd)) return false;
            }
            if (!scanChar (END_OF_EXPRESSION, true)) {
                message ("Clause is not closed properly");
                return false;
            }
        }
    }

    /**
     * Maps a name, ignoring case, to a new object: "view", "idea" and "thing" build those kinds,
     * and the name of any other known thing builds an MIThing from that thing, as "thing" does
     * from THING; an unknown name gives null.
     */
    public MIAnything createObject (MIWorld w, String name) {
        if (name.equalsIgnoreCase ("view")) {
            return new VMView (w);
        } else if (name.equalsIgnoreCase ("idea")) {
            return new MIIdea (w);
        } else if (name.equalsIgnoreCase ("thing")) {
            return new MIThing (w, w.thing ("THING"), null, 0);
        } else {
            MIThing thng = w.thing (name);
            if (thng != null) {
                return new MIThing (w, thng, null, 0);
            }
        }
        return null;
    }

}
