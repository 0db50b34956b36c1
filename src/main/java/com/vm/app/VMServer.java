/*
 * Holds one world without a screen: make stores the world's file name as the "world" parameter,
 * builds a VMSpace with this server as its first argument and runs initSpace on it. Status text
 * goes to the buffer given by setOutput, else to standard output.
 */
package com.vm.app;

import com.vm.visual.VMContainer;
import com.vm.visual.VMSpace;

import java.awt.Container;
import java.util.Hashtable;

/**
 * The VMContainer without a screen: it holds one world for WorldServlet.
 */
public class VMServer implements VMContainer {

	protected VMSpace space;
	protected Hashtable parameters = new Hashtable();
	protected StringBuffer output = null;

	/**
	 * Loads the world args[0] into a new space.
	 */
	public static VMContainer make(String[] args) {
		VMServer server = new VMServer();
		// The parameter is set before the space is made, so it is in place when initSpace runs.
		server.setParameter("world", args[0]);
		server.space = new VMSpace(server, null);
		server.space.initSpace(server, "VMServer");
		return server;
	}

	public void setOutput(StringBuffer output) {
		this.output = output;
	}

	public boolean isGUI() {
		return false;
	}

	public boolean isApplet() {
		return false;
	}

	public Container getContainer() {
		return null;
	}

	public VMSpace getSpace() {
		return space;
	}

	public void showStatus(String str) {
		if (output != null)
			output.append(str + "\n");
		else
			System.out.println(str);
	}

	public String getParameter(String key, String default_value) {
		String value = getParameter(key);
		return value == null ? default_value : value;
	}

	/**
	 * Only the parameters set here are read; unlike the applet, there is no page to fall back to.
	 */
	public String getParameter(String key) {
		return (String) parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public void rearrangeViews() {
	}
}
