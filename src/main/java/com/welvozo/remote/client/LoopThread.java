/*
 * A thread with a loop flag that other threads set or clear through startLoop and stopLoop and
 * read through isLoop. Each access locks on the thread object.
 */
package com.welvozo.remote.client;

public class LoopThread extends Thread
{
    protected boolean loop;

    public LoopThread()
    {
    	loop = true;
    }

    public void startLoop()
    {
        synchronized (this)
        {
        	loop = true;
        }
    }

    public void stopLoop()
    {
        synchronized (this)
        {
        	loop = false;
        }
    }

    public boolean isLoop()
    {
        synchronized (this)
        {
        	return loop;
        }
    }
}
