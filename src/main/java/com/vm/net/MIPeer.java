package com.vm.net;

import com.vm.mind.MIAnything;
import com.vm.mind.MIList;
import com.vm.mind.MIStream;
import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * One thread per neighbor. It polls for input, sends queued output, and drops itself from the
 * listener when the connection fails.
 */
public class MIPeer
extends
	Thread
{
	Socket					m_socket = null;
	MIWorld					m_world = null;
	MITransporter			m_transporter = null;
	String					m_name = null;
	Vector					m_notifications = new Vector();

    BufferedWriter	os = null;
    BufferedReader	is = null;
	MIStream		m_stream = null;

	/**
	 * notify only ever moves needsNothing to needsToSendChanges, so a pending login or full send
	 * is never overwritten by a change.
	 */
	static final int		needsNothing = 0;
	static final int		needsToGrantLogin = 1;
	static final int		needsToRequestLogin = 2;
	static final int		needsToSendAllData = 3;
	static final int		needsToSendChanges = 4;
	int						status = needsNothing;

	/** called by MIListener to set up communication
	* with a neighbor who contacted us.
	*	work done:
		set status to grant login
	*/
	public
	MIPeer(MIWorld world, MITransporter transporter, String name, Socket sock)
	{
		m_world = world;
		m_name = name;
		m_socket = sock;
		m_transporter = transporter;
		status = needsToGrantLogin;	// before the thread that reads it starts
		init();
	}

	/** called by MITransporter to set up communication
	* with a neighbor we wish to contact.
	*	work done:
		set up I/O for this conversation
		set status to send login
	*/
	public
	MIPeer(MIWorld world, MITransporter transporter, MIThing peerdata)
	{
		m_world = world;
		m_transporter = transporter;

		m_name = peerdata.getString("NAME");
		int portNumber = Integer.parseInt(peerdata.getString("PORT"));
		String host = peerdata.getString("HOST");

		m_transporter.m_space.message("Connecting to port: " + portNumber + 
			" at " + host + " as " + m_name);
		try
		{
			m_socket = new Socket(host, portNumber);
			m_transporter.m_space.message("Connected to port: " + portNumber + 
				" at " + host + " as " + m_name);
			status = needsToRequestLogin;	// before the thread that reads it starts
			init();
		}
		catch (UnknownHostException e)
		{
			m_transporter.m_space.message("Don't know about host: " + host);
		}
		catch (IOException e)
		{
			m_transporter.m_space.message("Couldn't get I/O for the connection to " +	portNumber + " at " + host);
		}
	}

	void
	init()
	{
		try
		{
			// A 1 ms timeout makes reads in run return almost at once with InterruptedIOException,
			// so the loop keeps sending pending output.
			m_socket.setSoTimeout(1);
			is = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			os = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));
			m_stream = new MIStream(m_world);
			m_stream.init(is, os);
			setPriority(MIN_PRIORITY);
			start();
		}
		catch (java.io.IOException e)
		{
			m_transporter.m_space.message("Couldn't get I/O for the connection");
		}
	}

	public void
	run()
	{
		while (true)
		{
			try
			{
				dealWithPendingOutput();

				StringBuffer buffer = new StringBuffer();
				String inputLine;

				// the rest of a line that has begun is waited for
				m_socket.setSoTimeout(0);
				while (is.ready())
				{
					if ((inputLine = is.readLine()) != null)
						buffer.append(inputLine).append('\n');
				}
				m_socket.setSoTimeout(1);
				if (buffer.length() > 0)
				{
					dealWithInput(buffer.toString());
				}
				// nothing is ready: a read that finds the end of the stream is the other side gone
				is.mark(1);
				if (is.read() == -1)
					throw new java.io.EOFException("the peer has gone");
				is.reset();
			}
			catch (java.io.InterruptedIOException e)
			{
				// nothing came within the timeout
			}
			catch (java.io.IOException e)
			{
				// returning out of this thread kills PEER.
				m_transporter.m_space.message("MIPeer.run: " + e);
				// The peer is removed from the listener before the socket closes, so later
				// notifyPeers calls skip it.
				m_transporter.m_listener.del(this);
				try
				{
					m_socket.close();
				}
				catch (java.io.IOException e2)
				{
				}
				return;
			}
		}
	}

	/** queues a change message for this PEER.
	*	work done:
		add the message to the pending notifications.
		set status to send changes, unless a login is still to be made or
		granted: the changes wait for it.
	*/
	synchronized void
	notify(String message)
	{
		// Synchronized, but dealWithPendingOutput reads status and the queue without the lock; the
		// Vector keeps the queue itself consistent.
		m_notifications.add(message);
		if (status == needsNothing)
			status = needsToSendChanges;
	}

	void
	dealWithInput(String inputLine)
	{
		if (status == needsToGrantLogin)
		{
			// nothing is taken from a place before it has logged in
			if ((inputLine.startsWith("place") || inputLine.startsWith("PLACE")) &&
				isKnownPlace(inputLine))
				status = needsToSendAllData;
		}
		else
		{
			// Input is parsed into a fresh world and then merged, so a partial parse never touches
			// m_world directly.
			MIWorld world = new MIWorld(m_world.m_space);

			world.receive(inputLine);
			m_world.merge(world);
			m_transporter.m_space.resetViews();
			m_transporter.m_space.setViewPoints();
			m_transporter.m_space.panel.repaint();
		}
		System.gc();
	}

	/** whether the login names a PLACE of this world and gives the PASSWORD that the world has for it */
	boolean
	isKnownPlace(String login)
	{
		MIWorld world = new MIWorld(m_world.m_space);
		world.receive(login);
		MIList places = world.thing("PLACE").m_things;
		MIAnything sent = places.get(places.getMax());	// the place that the login made comes last
		String name = sent.getString("NAME");
		MIThing place = name == null ? null : m_world.thing(name);
		String password = place == null || !place.is("PLACE") ? null : place.getString("PASSWORD");
		// A place with no PASSWORD never admits a login.
		return password != null && password.equals(sent.getString("PASSWORD"));
	}

	void
	dealWithPendingOutput()
	throws
		java.io.IOException
	{
		if (status == needsToSendAllData)
		{
			// Status is cleared before sending, so a notify that arrives during sendWorld sets
			// needsToSendChanges and is sent by the check below in this same call.
			status = needsNothing;
			sendWorld();
			os.flush();
		}

		if (status == needsToRequestLogin)
		{
			// Changes queued while the login was pending stay in m_notifications until a later
			// notify sets needsToSendChanges.
			status = needsNothing;

			String login =  "PLACE NAME \"" + 
							m_transporter.m_space_thing.getString("NAME") + 
							"\"; PASSWORD \"" + 
							m_transporter.m_space_thing.getString("PASSWORD") + 
							"\";;\n";
			m_transporter.m_space.message("Sending request to server: PLACE NAME \"" +
							m_transporter.m_space_thing.getString("NAME") + "\"");
			os.write(login);
			os.flush();
		}

		if (status == needsToSendChanges)
		{
			status = needsNothing;

			m_transporter.m_space.message("Sending changes to peer");
			// Messages go out oldest first, one per line.
			while (m_notifications.size() > 0)
			{
				os.write(m_notifications.elementAt(0) + "\n");
				m_notifications.removeElementAt(0);
			}
			os.flush();
		}
	}

	void
	sendWorld()
	{
		m_world.save(m_stream);
		m_stream.flush();
	}

	public String
	toString()
	{
		return "PEER NAME " + m_name + ";;";
	}
}
