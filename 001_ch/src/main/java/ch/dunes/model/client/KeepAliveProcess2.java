/*
 * Sends periodic keep-alive calls to registered adapters from one shared background thread. A
 * Hashtable maps each adapter to the time of its last call. Registering the first adapter starts
 * the thread; removing the last clears the running flag and interrupts it. Each pass calls every
 * adapter whose 30-second interval has elapsed and drops adapters that fail with a remote or
 * server error. It then sleeps until the earliest next due time.
 */
package ch.dunes.model.client;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IKeepAliveAdapter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveProcess2 implements Runnable
{
	private static final int THREAD_PRIORITY = 3;
	
	private static final int CHECK_INTERVAL	= 30 * 1000; 
	private Hashtable<IKeepAliveAdapter,Long> m_adapters = new Hashtable<IKeepAliveAdapter,Long>();
	private boolean running;
	
	private Thread m_poolThread;
		
	protected final static Logger log = LoggerFactory.getLogger(KeepAliveProcess.class);

	private static KeepAliveProcess2 _shared = new KeepAliveProcess2();
	public static KeepAliveProcess2 getSharedKeepAlivePorcess() {
		return _shared;
	}
	
	
	protected void registerAdapter(IKeepAliveAdapter adapter) {
		synchronized (m_adapters) 
		{
			// Back-dating by half an interval makes the first call due about 15 seconds after
			// registration instead of 30.
			m_adapters.put(adapter, new Long(System.currentTimeMillis() - (CHECK_INTERVAL / 2)));
			if (m_poolThread == null) {
				startGlobal();
			}
		}
	}
	
	protected void unregisterAdapter(IKeepAliveAdapter adapter)
	{
		synchronized (m_adapters) 
		{
			m_adapters.remove(adapter);
			// Also reached from run when a failing adapter is dropped; if it was the last, the
			// thread interrupts itself and exits at its next sleep.
			if (m_adapters.size() <= 0)
				stopGlobal();
		}
	}
	
	private synchronized void startGlobal()
	{
		if (m_poolThread == null)
		{
			running = true;
			m_poolThread = new Thread(this,  "Global Keep alive process"); 
			m_poolThread.setPriority(THREAD_PRIORITY); 
			m_poolThread.start();
		}
	}
	
	private synchronized void stopGlobal()
	{
		if (m_poolThread != null)
		{
			running = false;
			m_poolThread.interrupt();
			m_poolThread = null;
		}
	}
	
	/**
	 * Synchronized on the instance, so a keep-alive call cannot overlap with starting or stopping
	 * the thread.
	 */
	private synchronized long doKeepAlive(IKeepAliveAdapter adaopter) throws RemoteException, DunesServerException
	{
		adaopter.keepAlive();
		return System.currentTimeMillis();
	}
	
	public void run() 
	{
		running = true;
		Vector<IKeepAliveAdapter> toTreat = new Vector<IKeepAliveAdapter>();
		while(running)
		{
			try
			{
				long nextWait = CHECK_INTERVAL;
				toTreat.removeAllElements();
				// Iterates a copy because the Hashtable key set is fail-fast, and adapters may be
				// removed in this loop or registered from other threads.
				toTreat.addAll(m_adapters.keySet());
				for(IKeepAliveAdapter adapter : toTreat)
				{
					Long last = m_adapters.get(adapter);
					// Null means the adapter was unregistered after the copy was taken.
					if (last != null)
					{
						// Example: last call at 0 and now 20000 gives wait 10000, so this pass
						// sleeps at most 10001 ms.
						long wait = CHECK_INTERVAL - (System.currentTimeMillis() - last.longValue());
						if (wait <= 0)
						{
							try
							{
								long time = doKeepAlive(adapter);
								m_adapters.put(adapter,new Long(time)); 
							}
							catch(RemoteException ex)
							{
								unregisterAdapter(adapter);
							}
							catch(DunesServerException ex)
							{
								unregisterAdapter(adapter);
							}
							catch(Exception ex) 
							{
								// ignoring
								IgnoredException.ignore(ex);
							}
						}
						else
						{
							nextWait = Math.min(nextWait,wait);
						}						
					}
				}
				Thread.sleep(nextWait + 1);
			}
			catch(InterruptedException ex)
			{
				// The interrupt comes from stopGlobal.
				break;
			}
			catch(Exception ex) 
			{
				// ignoring Exception, can't do anything !
				IgnoredException.ignore(ex);
			}
		}
	}
	
	
	/**
	 * Manual exercise: registers 1000 adapters 100 ms apart, then unregisters them 256 ms apart,
	 * with each adapter printing on every keep-alive.
	 */
	public static void main(String[] args) {
		try {
		
			Vector<IKeepAliveAdapter> toRemove = new Vector<IKeepAliveAdapter>();
		for (int i = 0; i < 1000; i++) {
			IKeepAliveAdapter ad = new IKeepAliveAdapter() {
				long nb = System.currentTimeMillis();
				public void keepAlive() throws RemoteException,
						DunesServerException 
				{
					System.out.println( "********** KEEP ALIVE : " + nb );
					
				}
			};
			toRemove.add(ad);
			
			getSharedKeepAlivePorcess().registerAdapter(ad);
			Thread.sleep(100);
		}
		
		for (IKeepAliveAdapter adapter : toRemove) {
			getSharedKeepAlivePorcess().unregisterAdapter(adapter);
			Thread.sleep(256);
		}
		
		} catch (Exception e) {
		}
	}
}
