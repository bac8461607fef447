package com.melnero.rmappc.common;

import com.melnero.rmappc.crm.CrmCmdObj;

import java.nio.ByteBuffer;

/**
 *
 * ByteQueue Class
 *	Represents FIFO list of ByteBuffer Decriptors...
 *
 */

public class ByteQueue extends objectQ {


//////////////////////////////////////////////////////////////////////////////


    private static final String ID="@(#)$Header: /u2/JAM/devuser/jamsource/jam/com/bea/sna/jcrmgw/ByteQueue.java,v 1.2 2001/08/23 15:25:11 builder Exp $";

  /**
   *	Constructor
   */

  public ByteQueue()	{

	}  // end constructor

//////////////////////////////////////////////////////////////////////////////
  /**
   *	Constructor with Owner parameter..
   */

  public ByteQueue(Runnable owner)	{
	// The owner is stored for the queue's consumer. The base class does not use it.
	super();
    m_owner = owner;
    }  // end constructor

//////////////////////////////////////////////////////////////////////////////
  /**
   *	enqueue object
   */

  public synchronized void enqueue(CrmCmdObj cmd)	{

	// Both this method and the base method lock this queue, so enqueue and notifyAll happen under
	// one monitor.
	super._enqueue(cmd);

  } // end enqueue

//////////////////////////////////////////////////////////////////////////////
  /**
   *	enqueue byte array from receive
   */
  public void enqueue(byte [] m)	{
  	super._enqueue(m);
  }

//////////////////////////////////////////////////////////////////////////////
  /**
   *	dequeue object
   */
  public ByteBuffer dequeue()	{
        return((ByteBuffer)super._dequeue());
  } // end dequeue

//////////////////////////////////////////////////////////////////////////////
  public int size()	{
  	// Locks the list itself, while the base class methods lock the queue object.
  	synchronized(m_list)	{
  		return (m_list.size());
  	}
  }

//////////////////////////////////////////////////////////////////////////////
  /** return the limit of the first queued ByteBuffer, removing it
   *  from the queue when no more than ct bytes remain in it
   */
  public synchronized int getBytes(int ct,byte [] rcvd,int at) {
    // Returns 0 when the queue is empty. Otherwise it returns the limit of the head buffer.
    int mx = 0;
    ByteBuffer b = null;
    synchronized (m_list) {
    	if(m_list.size()==0) {
    		return (0);
    	}
   	 b=(ByteBuffer)m_list.getFirst();

   	// The head is removed only when its remaining bytes fit in ct. Example: 100 remaining is
   	// removed for ct 100 but stays for ct 99.
   	if(b.remaining()<=ct) {
	   		m_list.removeFirst();
    	}
   }
   // Read from the local reference after the lock, so a buffer removed above still answers.
   mx = b.limit();

     return (mx);

  } // end getBytes

} // end ByteQueue
