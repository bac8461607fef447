package com.melnero.rmappc.common;

import com.melnero.rmappc.crm.CrmCmdObj;

import java.util.LinkedList;

/**
 *
 * objectQ Class
 *	Represents FIFO list of objects
 *      Assumes all standard waited for and notifyall operations
 *
 *
 */

public class objectQ {


//////////////////////////////////////////////////////////////////////////////

    // Common QLinked List methods
    protected LinkedList  m_list = new LinkedList();
    protected Runnable   m_owner;

    private static final String ID="@(#)$Header: /repos/jam/com/bea/sna/jcrmgw/objectQ.java,v 1."; // $NON-NLS-1$

 //////////////////////////////////////////////////////////////////////////////
  /**
   *	enqueue command object
   */
  public synchronized void _enqueue(CrmCmdObj cmd)	{

	m_list.addLast(cmd);
	// Wakes every thread blocked in waitforwork.
	notifyAll();

  } // end _enqueue

//////////////////////////////////////////////////////////////////////////////
  /**
   *	enqueue byte array from receive
   */
  public synchronized void _enqueue(byte [] m)	{

  	m_list.addLast(m);
  	notifyAll();
  }

//////////////////////////////////////////////////////////////////////////////
  /**
   *	dequeue the first object, or null when empty
   */
  public synchronized Object _dequeue()	{
  	// Never blocks. It returns null on an empty queue, so callers pair it with waitforwork.
  	return ((m_list.size() >0) ? m_list.removeFirst() : null);
  } // end _dequeue

//////////////////////////////////////////////////////////////////////////////
  public synchronized boolean isEmpty()	{
  	return(m_list.size()==0);
  }

//////////////////////////////////////////////////////////////////////////////
  public synchronized void waitforwork()	{
  	try	{
    		// Rechecks after each wakeup, so a spurious or unrelated notify does not end the wait.
    		// An interrupt ends it with the queue possibly still empty.
    		while (m_list.size() == 0)
    			wait();  // wait for something to happen..
  	}
  	catch (InterruptedException x)	{
  		System.out.println(Thread.currentThread() + " : " + x);
  	}
  }


} // end objectQ
