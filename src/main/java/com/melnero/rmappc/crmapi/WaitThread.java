package com.melnero.rmappc.crmapi;

/**
 *	Started when a manager turns into an illegal state: waits until the
 *	CRM has no more active links, shuts the CRM down, closes the manager
 *	and removes it from the managers, so that a later getManager builds
 *	a new one.
 */
public class WaitThread extends Thread {

	CrmapiManager manager;

	public WaitThread(CrmapiManager manager) {
		this.manager = manager;
		setDaemon(true);
	}

	public void run() {
		try {
			// the illegal state closed the connections
			manager.open();
			manager.waitForNoActiveLinks();
			manager.shutdown();
		}
		catch(Exception e) {
			manager.logger.warn(e);
		}
		finally {
			CrmapiManager.remove(manager);
			manager.close();
		}
	}
}
