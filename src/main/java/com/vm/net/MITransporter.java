package com.vm.net;

import com.vm.mind.MIAnything;
import com.vm.mind.MIList;
import com.vm.mind.MIThing;
import com.vm.visual.VMSpace;

/** MITransporter is a janitor for the net layer.
*/
public class MITransporter
{
	VMSpace					m_space;
	MIThing					m_space_thing = null;
	MIListener				m_listener = null;

	public
	MITransporter(VMSpace s)
	{
		// setListener must run first: setPeers reads m_space_thing and adds to m_listener.
		m_space = s;
		setListener();
		setPeers();
	}

	/*	work done:
		set up to listen as the first SPACE in the WORLD
	*/
	public void
	setListener()
	{
		MIThing spaces = m_space.m_world.thing("SPACE");
		if (spaces == null)
			return ;
		MIList spaceList = spaces.m_things;
		m_space.message("Have " + spaceList.getCount() + " Spaces");

		// Only the first SPACE is used; the break leaves the loop after one pass.
		for (int i = spaceList.getMin(); i <= spaceList.getMax(); i++)
		{
			m_space_thing = (MIThing)spaceList.get(i);
			m_space.message("    Space: " + m_space_thing);
			m_listener = new MIListener(m_space_thing, m_space);
			break; // force only the first SPACE to be used.
		}
	}

	/*	work done:
		Open a socket MIPeer at every place in the LINKS of this SPACE
		and add it to the listener.
	*/
	public void
	setPeers()
	{
		if (m_space_thing == null)
			return ;

		MIList places = m_space_thing.getList("LINKS");
		if (places == null)	// a space that links to no place only listens
			return ;

		m_space.message("Have " + places.getCount() + " Places:");
		// getNext skips unused slots between getMin and getMax.
		for (int i = places.getMin(); i <= places.getMax(); i = places.getNext(i))
		{
			MIAnything a = places.get(i);
			m_space.message("    Place: " + a);
			MIPeer peer = new MIPeer(m_space.m_world, this, (MIThing)a);
			// The MIPeer constructor leaves m_socket null when the host is unknown or the
			// connection fails.
			if (peer.m_socket != null)	// a place that could not be reached is not kept
				m_listener.add(peer);
		}
	}

	/*	work done:
		notify all LOCAL listeners ... calls notify on every MIPeer.
	*/
	public void
	notifyPlaces()
	{
		m_space.message("notifying all places");
		if (m_listener != null)
			m_listener.notifyPeers(null);
	}
}
