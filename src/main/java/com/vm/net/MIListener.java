/*
 * Runs as a low-priority background thread that accepts connections on one port and keeps the list
 * of connected peers. Each accepted socket is wrapped in a peer, which runs its own thread.
 * notifyPeers pushes the space's current changes to the listed peers.
 */
package com.vm.net;

import com.vm.mind.MIThing;
import com.vm.visual.VMSpace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class MIListener
extends
	Thread
{
	VMSpace				m_space = null;
	Vector				m_peers = new Vector();
	String				name;
	int					port;

	/**
	 * PORT is parsed as a decimal int, so a missing or non-numeric value throws before the thread
	 * starts. The fields are set before start() so that run sees them.
	 */
	public
	MIListener(MIThing space, VMSpace s)
	{
		m_space = s;
		port = Integer.parseInt(space.getString("PORT"));
		name = space.getString("NAME");

		setPriority(MIN_PRIORITY);
		start();
	}

	public void
	run()
	{
		ServerSocket serverSocket = null;
		boolean listening = true;

		m_space.message("Start listening at port: " + port + 
			" as " + name);
		try
		{
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e)
		{
			System.out.println("Could not listen on port: " + port +
				", " + e.getMessage());
			// A port that cannot be bound ends the whole program with status 1, not just this
			// thread.
			System.exit(1);
		}

		while (listening)
		{
			m_space.message("Listening...");
			Socket clientSocket = null;
			try
			{
				clientSocket = serverSocket.accept();
				// The peer starts out waiting to grant a login before it exchanges data.
				add(new MIPeer(m_space.m_world, m_space.m_transporter, name, clientSocket));
				m_space.message("created client socket");
			}
			catch (IOException e)
			{
				// A failed accept is only reported, and the loop goes back to accepting.
				m_space.message("Accept failed: " + port + ", " + 
					e.getMessage());
			}
		}
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			m_space.message("Could not close server socket." + e.getMessage());
		}
	}

	public void
	add(MIPeer peer)
	{
		m_peers.addElement(peer);
	}

	public void
	del(MIPeer peer)
	{
		m_peers.removeElement(peer);
	}

	/**
	 * With a null source every listed peer is sent the message; otherwise the source, compared by
	 * identity, is skipped so a change is not echoed back. The changes string is read once and
	 * shared by all peers.
	 */
	public void
	notifyPeers(MIPeer source)
	{
		String message = m_space.getChanges();

		MIPeer peer;
		for (int i = 0; i < m_peers.size(); i++)
		{
			peer = (MIPeer)m_peers.elementAt(i);
			m_space.message("Found peer: " + peer.toString());
			if (source == null || peer != source)
				peer.notify(message);
		}
	}
}
