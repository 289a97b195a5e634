/*
 * Runs a background thread at priority 3 that calls keepAlive on one adapter every five minutes.
 * start creates the thread only when none exists. stop clears the running flag and interrupts the
 * sleep. The loop ends on interruption or when keepAlive throws RemoteException or
 * DunesServerException.
 */
package ch.dunes.model.client;

import ch.dunes.model.IKeepAliveAdapter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveProcess implements Runnable
{
	private static final int THREAD_PRIORITY = 3;
	
	private static final int CHECK_INTERVAL	= (5 * 60 * 1000); // 5min
	
	private IKeepAliveAdapter m_adapter = null;
	private long m_lastCall;
	
	private boolean running;
	
	private Thread m_poolThread;
	
	private String m_name;
	
	protected final static Logger log = LoggerFactory.getLogger(KeepAliveProcess.class);

	public KeepAliveProcess(IKeepAliveAdapter adapter, String name)
	{
		if (adapter == null)
		{
			throw new NullPointerException("adatper == null");
		}
		m_adapter = adapter;
		m_lastCall = -1;
		m_name = name;
		if (m_name == null)
		{
			// Without a name, the adapter's hash code in parentheses labels the thread, e.g.
			// (12345).
			m_name = "(" + adapter.hashCode() + ")";
		}
	}
	
	protected synchronized void start()
	{
		if (m_poolThread == null)
		{
			running = true;
			m_poolThread = new Thread(this, "Keep alive process : " + m_name); 
			m_poolThread.setPriority(THREAD_PRIORITY); 
			m_poolThread.start();
		}
	}
	
	protected synchronized void stop()
	{
		if (m_poolThread != null)
		{
			running = false;
			// m_poolThread stays set here, so a later start call does not create a new thread.
			m_lastCall = -1;
			m_poolThread.interrupt();
		}
	}
	
	private synchronized void doKeepAlive() throws RemoteException, DunesServerException
	{
		log.trace("Execute keep alive on : " + m_name);
		m_adapter.keepAlive();
		m_lastCall = System.currentTimeMillis();
	}
	
	public void run() 
	{
		running = true;
		while(running)
		{
			try
			{
				Thread.sleep(CHECK_INTERVAL);
				// Checking running again after waking means a stop that did not interrupt the
				// sleep still skips the call.
				if (m_adapter != null && running)
				{
					doKeepAlive();
				}
			}
			catch(InterruptedException ex)
			{
				running = false;
			}
			catch(RemoteException ex)
			{
				running = false;
			}
			catch(DunesServerException ex)
			{
				running = false;
			}
		}
	}
}
