/*
 * Runs a worker thread with its own Android Looper and Handler, which executes
 * IAsynchronousCallback objects posted to its queue one at a time. The creator calls start() and
 * then waitThreadStart(), which blocks until run() has built the Handler, because posting earlier
 * would use a null handler. When built with setAvailable true, the thread offers itself to PoolMgr
 * after startup and after each callback, and that is how PoolMgr hands it the next task.
 * stopThread puts a quit message ahead of all queued work.
 */
package com.melritia.pool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AsynchronousCallbackThread extends Thread 
{
    private Handler m_handler;
    private Object m_threadStartedObject;
    /**
     * Set once run() has built the Handler, and waitThreadStart loops until it is true, so a
     * wakeup that comes too early just waits again.
     */
    private boolean m_ready;
    private boolean m_setAvailable;
    
    /**
     * These codes travel in Message.arg1 and choose the handler's branch, and any other value is
     * ignored.
     */
    private final static int HANDLE_CALLBACK = 0;
    private final static int HANDLE_STOP = 1;
    
    public AsynchronousCallbackThread(boolean setAvailable)
    {
        m_threadStartedObject = new Object();
        m_ready = false;
        m_setAvailable = setAvailable;
    }
    
    public void waitThreadStart()
    {
        try 
        { 
            synchronized(m_threadStartedObject) 
            { 
                while(m_ready == false) m_threadStartedObject.wait(); 
            } 
        } 
        catch(InterruptedException e) { e.printStackTrace(); } 
        
        if(m_setAvailable == true) PoolMgr.setThreadAvailable(this);
    }
    
    private void threadStarted()
    {
        m_ready = true;
        synchronized(m_threadStartedObject) { m_threadStartedObject.notifyAll(); }
    }

    @Override
    public void run() 
    {
        // Looper.prepare must come before the Handler is created, because the Handler binds to
        // this thread's looper.
        Looper.prepare();
        createHandler();
        threadStarted();
        Looper.loop();
    }
    
    private void createHandler()
    {
        m_handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) 
            {
                if(msg.arg1 == HANDLE_STOP) Looper.myLooper().quit();
                else if(msg.arg1 == HANDLE_CALLBACK)
                {
                    ((IAsynchronousCallback)msg.obj).callback();
                    // The thread is offered again only after the callback returns, so PoolMgr
                    // gives it its next task only once this one ends.
                    if(m_setAvailable == true) PoolMgr.setThreadAvailable(AsynchronousCallbackThread.this);
                }
            }
        };
    }
    
    public void stopThread()
    {
        // The message is put at the front, so the quit runs before waiting callbacks, and those
        // then never run.
        postMessageFront(HANDLE_STOP, 0, null);
    }
    
    private void postMessageFront(int msg, int params, Object obj)
    {
        Message message = m_handler.obtainMessage();
        message.arg1 = msg;
        message.arg2 = params;
        message.obj = obj;
        m_handler.sendMessageAtFrontOfQueue(message);
    }
    
    public void postMessageFront(IAsynchronousCallback callback)
    {
        Message message = m_handler.obtainMessage();
        message.arg1 = HANDLE_CALLBACK;
        message.obj = callback;
        m_handler.sendMessageAtFrontOfQueue(message);
    }
    
    public void postMessage(IAsynchronousCallback callback)
    {
        Message message = m_handler.obtainMessage();
        message.arg1 = HANDLE_CALLBACK;
        message.obj = callback;
        m_handler.sendMessage(message);
    }
    
    public void postMessageDelayed(IAsynchronousCallback callback, long delay)
    {
        Message message = m_handler.obtainMessage();
        message.arg1 = HANDLE_CALLBACK;
        message.obj = callback;
        m_handler.sendMessageDelayed(message, delay);
    }
}
