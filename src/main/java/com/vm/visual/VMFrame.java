/*
 * Top-level AWT window base that holds the applet, space, world and title used by subclasses and
 * tracks whether it has been shown, so bringing it forward only acts on a visible window.
 */
package com.vm.visual;

import com.vm.mind.MIWorld;

import java.awt.Event;
import java.awt.Frame;

/** 
 * VMFrame is a top-level AWT window.
 *
 */ 
public class VMFrame extends Frame {
  VMContainer     m_applet;
  VMSpace         m_space;
  MIWorld         m_world;
  String          m_title;
  /**
   * Set only by showFrame and hideFrame; toFront does nothing while it is false.
   */
  boolean         m_visible = false;
    
  VMFrame() {
  }

  VMFrame(VMContainer app, MIWorld world, VMSpace space, String title) {
    m_space = space;
    m_applet = app;
    m_world = world;
    m_title = title;
    setTitle(m_title);
  }
  
  /** react to events **/
  public boolean handleEvent(Event evt) {
    switch(evt.id) {
    case Event.WINDOW_DESTROY:
      // Closing the window runs stop, which subclasses override with their own cleanup, before
      // normal event handling continues.
      stop();
    }
    return(super.handleEvent(evt));
  }

  /** bring the window to the front **/
  public void toFront() {
    if (m_visible) {
      super.toFront();
      requestFocus();
    }
  }

  public void showFrame() {
    super.setVisible(true);
    m_visible = true;
  } 

  public void hideFrame() {
    super.setVisible(false);
    m_visible = false;
  }
  
  /** destroy the window **/
  void stop() {
    dispose();
  } //stop()
}
