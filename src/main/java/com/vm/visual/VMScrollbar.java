package com.vm.visual;

import java.awt.Event;
import java.awt.Scrollbar;

/**
 * A scrollbar that repaints its panel on every event.
 *
 */ 
public class VMScrollbar extends Scrollbar {
  VMPanel panel;

  public VMScrollbar(int orientation, VMPanel panel) {
    super(orientation);
    this.panel = panel;
  }

  /**
   * Returning false lets the event go on to default handling after the repaint.
   */
  public boolean handleEvent(Event evt) {
       panel.repaint();
      return (false);
  }
}
