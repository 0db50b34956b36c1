/*
 * Window for editing the view angles theta and phi in degrees. Apply parses both fields into the
 * viewpoint, then has the projector recompute, updates the scrollbars and repaints. Reset first
 * restores the default angles. getViewSettings copies the viewpoint angles back into the fields.
 */
package com.vm.visual;

import java.awt.Button;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;

public class VMControl extends VMFrame {

	private TextField theta;
	private TextField phi;

	private VMPanel panel;

	VMControl(VMPanel panel) {
		this(panel, VMBiscuitProjector.defaultTheta, VMBiscuitProjector.defaultPhi);
	}

	VMControl(VMPanel panel, int theta, int phi) {

		super();
		
		this.panel = panel;
		setTitle("View Control");
		// GridLayout fills the cells row by row in the order components are added and ignores the
		// West and East names.
		setLayout(new GridLayout(3, 2));
		add("West", new Label("theta:"));
		add("East", this.theta = new TextField(Integer.toString(theta), 10));
		add("West", new Label("phi:"));
		add("East", this.phi = new TextField(Integer.toString(phi), 10));
		add("West", new Button("Apply"));
		add("East", new Button("Reset"));
		layout();
	}

	public boolean action(Event e, Object o) {
		
		if ("Apply".equals(o)) {
			setViewSettings();
		}
		else if ("Reset".equals(o)) {
			theta.setText(Integer.toString(VMBiscuitProjector.defaultTheta));
			phi.setText(Integer.toString(VMBiscuitProjector.defaultPhi));
			setViewSettings();
		}
		return true;
	}

	public void setViewSettings() {
		
		// Text that is not an integer throws NumberFormatException; if only phi is bad, theta has
		// already been stored.
		panel.space.m_viewpoint.m_theta = Integer.parseInt(theta.getText());
		panel.space.m_viewpoint.m_phi = Integer.parseInt(phi.getText());
		panel.projector.init();
		panel.setScrollbars(0, 0);
		panel.repaint();
	}

	public void getViewSettings() {
		
		theta.setText(Integer.toString(panel.space.m_viewpoint.m_theta));
		phi.setText(Integer.toString(panel.space.m_viewpoint.m_phi));
	}
}
