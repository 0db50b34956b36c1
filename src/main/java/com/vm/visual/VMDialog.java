/*
 * Builds and runs a pop-up form for creating a new node or editing an existing one in the current
 * viewpoint of a mind world. The constructor lays out labeled controls, fillControls loads the
 * choices from the world's ideas and from the edited node, display shows the window, and action
 * reacts to each selection and button. On Ok the form's values are written into a node, which is
 * created first when the title is "New". assignThing finds or creates its thing, and the world is
 * notified. Ok or Cancel ends with stop, which clears the space's dialog reference, and static
 * fields carry the last choices into later "New" dialogs.
 */
package com.vm.visual;

import com.vm.mind.MIIdea;
import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.util.Vector;

/** 
 * VMDialog implements the node pop-up dialog window 
 *
 */ 
public class VMDialog extends VMFrame {
    /**
     * Entry put in the thing and color lists; picking it swaps that list for a free-text field.
     */
    private final String EDIT_SELECTION = "...";
    Panel thing_panel;
    Panel color_panel;
    Choice thing_list;
    Choice img_list;
    Choice color_list;
    Choice is_list;
    TextField imgurl;
    TextField jumpurl;
    TextField thing_field;
    TextField color_field; // used when color_list isn't enough
    VMNode node;

    /**
     * Shared by all dialogs: the Is, Display and Color choices from the last Ok, preselected when
     * a later "New" dialog is filled.
     */
    static String last_is = null;
    static String last_img = null;
    static String last_color = null;

    /**
     * Rows of the grid: Is, Thing, URL, Display, Color, Image and the buttons, each row a label or
     * button beside a control, 14 components in all.
     */
    final int items_count = 7;

    String old_image;
    int m_x;
    int m_y;
    
    /**
     * This runs the no-argument VMFrame constructor, so the fields are set here and the window
     * title gets its own prefix. m_title keeps the bare title, which action and fillControls
     * compare with "New".
     */
    VMDialog(VMContainer app, MIWorld world, VMSpace space, String title) {
      m_space = space;
      m_applet = app;
      m_world = world;
      m_title = title;

      setTitle("Mind Inspector: " + m_title);

      // GridLayout ignores the "West" and "East" strings and fills cells row by row, so each label
      // must be added right before its control.
      setLayout(new GridLayout(items_count,2));
      add("West", new Label("Is:"));
      add("East", new ThingPanel(is_list = new Choice()));
      add("West", new Label("Thing:"));
      add("East", thing_panel = new ThingPanel(thing_list = new Choice()));

      // Created but not added here; action or fillControls puts it in place of the list when
      // EDIT_SELECTION applies.
      thing_field = new TextField("", 10);
      add("West", new Label("URL:"));
      add("East", new ThingPanel(jumpurl = new TextField("")));
      add("West", new Label("Display:"));
      add("East", new ThingPanel(img_list = new Choice()));
      img_list.addItem("RECT"); 
      img_list.addItem("OVAL"); 
      img_list.addItem("ROUND"); 
      img_list.addItem("IMAGE");
      add("West", new Label("Color:"));
      add("East", color_panel = new ThingPanel(color_list = new Choice()));

      // Add pre-defined colors
      color_list.addItem(EDIT_SELECTION);
      color_list.addItem("black");
      color_list.addItem("blue");
      color_list.addItem("cyan");
      color_list.addItem("darkGray");
      color_list.addItem("gray");
      color_list.addItem("green");
      color_list.addItem("lightGray");
      color_list.addItem("magenta");
      color_list.addItem("orange");
      color_list.addItem("pink");
      color_list.addItem("red");
      color_list.addItem("white");
      color_list.addItem("yellow");

      color_field = new TextField("", 10);
      add("West", new Label("Image:"));
      add("East", new ThingPanel(imgurl = new TextField("*.gif")));

      add("West", new ThingPanel(new Button("Ok"), false));
      add("East", new ThingPanel(new Button("Cancel"), false));
      layout();
    }
    
  /** display the popup dialog window **/
  void display() {
    pack();
    Rectangle r = m_space.gui_container.bounds();
    // pack runs first so size() is the final size; the window's bottom edge then sits on the
    // bottom of the space's container, at its left edge.
    move(r.x, r.y + r.height - size().height);
    showFrame();
    toFront();
  }

  /** terminate when the value have been set **/
  public void stop() {
    // Clearing the space's reference marks the dialog as gone; because VMFrame.handleEvent calls
    // stop on window close, closing the window clears it too.
    m_space.dialog = null;
    dispose();
  }

  /** react to GUI selections **/
  public boolean action(Event e, Object data) {
    // Every branch falls through to return true, so each event reaching here counts as handled.
    if (e.target == thing_list) {
      if (thing_list.getSelectedItem().equals(EDIT_SELECTION)) {
      // The list stays replaced for the rest of this dialog; a typed name then wins over the list
      // in assignThing and in the fill check.
      thing_panel.remove(thing_list);
      thing_panel.add(thing_field, "Center");
      thing_panel.doLayout();
      thing_panel.setVisible(true);
      thing_field.setVisible(true);
      thing_field.requestFocus();
     }
    }
    else if (e.target == color_list) {
      if (color_list.getSelectedItem().equals(EDIT_SELECTION)) {
      color_panel.remove(color_list);
      color_panel.add(color_field, "Center");
      color_panel.doLayout();
      color_panel.setVisible(true);
      color_field.setVisible(true);
      color_field.requestFocus();
     }
    }
    else if (e.target == img_list) {
      // A picture node takes its look from the image URL, so color is disabled; a drawn shape uses
      // color and needs no URL.
      if (img_list.getSelectedItem().equals("IMAGE")) {
	color_list.disable();
	imgurl.enable();
      } else {
	color_list.enable();
	imgurl.disable();
      } 
    }
    else if ("Ok".equals(data) && checkIfAllFieldsAreFilled()) {
        // Editing relies on fillControls having set node; only a "New" dialog makes one, at the
        // position given to fillControls, and adds it to the viewpoint.
        if (m_title.equals("New")) {
	    node = new VMNode(m_world);
	    node.m_x = m_x;
	    node.m_y = m_y;
	    m_space.m_viewpoint.m_nodes.add(node);
	}
	node.m_thing = assignThing();
	last_is = is_list.getSelectedItem();
	last_img = img_list.getSelectedItem();
	last_color = color_list.getSelectedItem();

	// For IMAGE, m_image ends up holding the Image field's text instead of a shape name.
	node.m_image = img_list.getSelectedItem();
	if (node.m_image.equals("RECT") || node.m_image.equals("OVAL") || node.m_image.equals("ROUND")) {
	  //nothing to do;
	} else node.m_image = imgurl.getText();
	
	// Color: both color_field ("directly typed in") and color_list selection ("...")
	if (color_field.getText().length() > 0) {
	  node.m_color = VMToolkit.intColorFromString(color_field.getText());
	} else {
	  // Zero means no color. For example, choosing "red" stores the toolkit's integer for red,
	  // while leaving the list on EDIT_SELECTION with an empty field stores 0.
	  if (!color_list.getSelectedItem().equals(EDIT_SELECTION))
	    node.m_color = VMToolkit.intColorFromString(color_list.getSelectedItem());
	  else node.m_color = 0; // Default
	}
	// The jump URL is kept on the thing, as its "URL" string attribute, not on the node.
	if (node.m_thing != null)
	  node.m_thing.setString("URL", jumpurl.getText());
	
	// The window is disposed before the panel repaints and the world is told of the changed node.
	stop();
	m_space.panel.repaint();
	m_space.m_world.notify(m_space.m_viewpoint, node);
    } else if ("Cancel".equals(data)) {
      stop();
    }
    return true;
  }

  /** find or create the selected thing and set its is pointer **/
  private MIThing assignThing() {
    // The Is list holds only names of ideas that have things; THING is the fallback when the world
    // has no thing for the chosen name.
    String this_is_name = is_list.getSelectedItem();
    MIThing this_is_thing = m_world.thing(this_is_name); 
    if (this_is_thing == null) { // for robustness
      this_is_name = "THING";
      this_is_thing = m_world.thing(this_is_name); 
    }

    String this_thing_name = null;
    // A typed name takes precedence over the list selection.
    if (!thing_field.getText().equals("")) this_thing_name = thing_field.getText();
    else this_thing_name = thing_list.getSelectedItem();
    MIThing this_thing = m_world.thing(this_thing_name); 
    if (this_thing == null) {
    
      // if new, create the thing
      this_thing = (MIThing)m_world.newThing(this_is_name, this_thing_name);
    } else {
      // if old, set the is pointer
      if (this_is_thing != null && !this_thing.is(this_is_thing))
	this_thing.setThing("IS", this_is_thing);
    }
    return this_thing;
  }

  /** better be filling all the fields! **/
  boolean checkIfAllFieldsAreFilled() {
    // Fails only when no name was typed and the list still shows EDIT_SELECTION; an empty field
    // with a listed name chosen passes.
    if (thing_field.getText().equals("") && 
	(thing_list.getSelectedItem().equals(EDIT_SELECTION))) {
      return false;
    } //if
    return true;
  } //checkIfAllFieldsAreFilled
  
  /** strip a leading and a trailing quote from a string **/
  String stripQuotes(String source) {
      String dest;
      // Removes at most one quote at each end: "\"red\"" gives red, red stays as is, and a lone
      // quote gives an empty string.
      if (source.startsWith("\""))
	dest = source.substring(1);
      else dest = source;
      if (dest.endsWith("\""))
	dest = dest.substring(0,dest.length() - 1);
      
      return dest;
  }
  
    /** fill New or Edit controls **/
    void fillControls(int x, int y, VMNode n) {
	// Must run before display and before Ok: it stores the node being edited and the position used
	// for a new node.
	node = n;
	m_x = x;
	m_y = y;
	
	// setting is list
	Vector things = new Vector();
	Vector is_list_vector = new Vector();
	things.addElement(EDIT_SELECTION);
	// The thing list gets only ideas whose thing has no node in this viewpoint, so no thing is
	// placed twice; the Is list gets every idea that has a thing.
	for (int activeIdea = m_world.m_ideas.getMin(); activeIdea <= m_world.m_ideas.getMax(); activeIdea = m_world.m_ideas.getNext(activeIdea)) {
	    MIIdea idea = (MIIdea) m_world.m_ideas.get(activeIdea);
	    if (idea.m_thing != null) {
	      if (m_space.m_viewpoint.getNode(idea.m_thing) == null) {
	        things.addElement(idea.m_name);
	      }
	      is_list_vector.addElement(idea.m_name);
	    }
	}
	arrayToChoice(is_list_vector, is_list);

	// setting thing list
	arrayToChoice(things, thing_list);

	// setting the defaults
	is_list.select(last_is != null ? last_is : "THING"); 
	if (thing_list.countItems() <= 0) {
	  // if no Things, get rid of list
	  thing_list.setVisible(false);
	}
	
	// A "New" dialog starts from the last Ok's choices, while editing shows the node's own values.
	if (m_title.equals("New")) {
	    // Set default image!
	    if (last_img != null) 
		img_list.select(last_img);
	    if (last_color != null) 
		color_list.select(last_color); 
	} else {
	    if (node != null) {
	      // Image
	      if (node.m_image == null)
		  node.m_image = "RECT"; // show something, so can select
	      else if (node.m_image.equals("RECT") || node.m_image.equals("OVAL") || 
		  node.m_image.equals("ROUND")) {
		imgurl.disable();
		img_list.select(node.m_image);
	      } else {
		// Any image name other than the three shapes is taken as an image URL and shown in the
		// Image field.
		img_list.select("IMAGE");
		imgurl.setText(node.m_image);
	      }
	      
	      // Color: first assume it is in the list, otherwise show it in the text field
	      String col_name = VMToolkit.stringFromColor(node.m_color);
	      // Choice.select with a name not in the list leaves the selection unchanged, so a
	      // selection still on EDIT_SELECTION means the color is shown as text instead.
	      if (col_name != null) {
		color_list.select(col_name);
		if (color_list.getSelectedItem().equals(EDIT_SELECTION)) {
		    color_field.setText(stripQuotes(col_name));
		    color_panel.remove(color_list);
		    color_panel.add(color_field, "Center");
		    color_panel.doLayout();
		    color_panel.setVisible(true);
		    color_field.setVisible(true);
		}
	      }
	      
	      // Thing
	      MIThing thing = (MIThing)node.m_thing;    
	      if (thing != null) {
		if (thing.m_idea != null) {
		  jumpurl.setText(thing.m_url);
		  // The node's own thing was left out of the thing list because it already has a node
		  // here, so it is added back to be selectable.
		  thing_list.addItem(thing.m_idea.m_name);
		  thing_list.select(thing.m_idea.m_name);
		}
		// The last entry of the thing's is-list decides the Is choice.
		MIThing isThing = (MIThing)thing.m_is.get(thing.m_is.getMax());
		if (isThing != null) {
		  if (isThing.m_idea != null)
		    is_list.select(isThing.m_idea.m_name);
		}
	      }
	    }
	}
    }

  /** get array display on the popup window **/
  private void arrayToChoice(Vector what, Choice to) {
    // Copies the vector, sorts it with the toolkit and appends the items in order after any
    // already in the choice.
    Object anArray[] = new Object[what.size()];
    what.copyInto(anArray);
    
    // sort into alphabetical order
    VMToolkit.sortStrings(anArray);
    
    // add the sorted items
    for (int i=0; i < anArray.length; i++) {
      to.addItem((String)anArray[i]);
    } //for
  }
}
