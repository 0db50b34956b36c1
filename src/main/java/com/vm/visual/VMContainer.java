/*
 * Host that embeds a VMSpace as applet or GUI, supplying its container, status line, string
 * parameters and view layout.
 */
package com.vm.visual;

import java.awt.Container;

public interface VMContainer {
	public boolean isGUI();
	public boolean isApplet();
	public Container getContainer();
	public VMSpace getSpace();
	public void showStatus(String str);
	public String getParameter(String key, String default_value);
	public String getParameter(String key);
	public void setParameter(String key, String value);
	public void rearrangeViews();
}
