/*
 * Keeps a static pool of worker threads and a shared task list, and pairs the first free worker
 * with the first task whenever either one shows up. A static initializer starts a manager thread
 * and asks it to create 2 workers before Ice Cream Sandwich and 4 otherwise. Workers announce
 * themselves through setThreadAvailable, which calls scheduleTask, as addTask and addPriorityTask
 * also do. addTask appends, addPriorityTask inserts at the front, and addTaskDelayed waits on the
 * manager thread and then adds at the front. Three locks guard the worker list with its target
 * count, the free list and the task list.
 */
package com.melritia.pool;

import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PoolMgr 
{
    /**
     * The target size of m_threads. It is only raised, and only under m_threadsLock.
     */
    private static int m_threadsCount;
    
    private static AsynchronousCallbackThread m_mainThread;
    
    private static ArrayList<AsynchronousCallbackThread> m_threads;
    private static Lock m_threadsLock;
    
    private static ArrayList<IAsynchronousCallback> m_tasks;
    private static Lock m_tasksLock;
    
    private static ArrayList<AsynchronousCallbackThread> m_availableThreads;
    private static Lock m_availableThreadsLock;
    
    public static void addThreads(int count)
    {
        m_threadsLock.lock();
        m_threadsCount += count;
        m_threadsLock.unlock();
        
        // Creation runs on the manager thread, so the caller does not block while each worker
        // starts.
        m_mainThread.postMessage(new IAsynchronousCallback()
        {
            @Override
            public void callback() 
            {
                m_threadsLock.lock();
                while(m_threads.size() < m_threadsCount)
                {
                    AsynchronousCallbackThread acc = new AsynchronousCallbackThread(true);
                    m_threads.add(acc);
                    // The lock is dropped during startup so addThreads can raise m_threadsCount
                    // meanwhile, and the loop re-reads the count after locking again.
                    m_threadsLock.unlock();
                    acc.start();
                    acc.waitThreadStart();
                    m_threadsLock.lock();
                }
                m_threadsLock.unlock();
            }
        });
    }
    
    public static void setThreadAvailable(AsynchronousCallbackThread acc)
    {
        m_availableThreadsLock.lock();
        m_availableThreads.add(acc);
        m_availableThreadsLock.unlock();
        
        scheduleTask();
    }
    
    public static void addTaskDelayed(final IAsynchronousCallback acc, long delay, final String tag)
    {
        m_mainThread.postMessageDelayed(new IAsynchronousCallback()
        {
            @Override
            public void callback() 
            {
                // Once the delay ends the task jumps ahead of the tasks already queued.
                addPriorityTask(acc, tag);
            }
        }, delay);
    }
    
    public static void addTask(IAsynchronousCallback acc, String tag)
    {
        acc.m_tag = tag;
        
        m_tasksLock.lock();
        m_tasks.add(acc);
        m_tasksLock.unlock();
        
        scheduleTask();
    }
    
    public static void addPriorityTask(IAsynchronousCallback acc, String tag)
    {
        acc.m_tag = tag;
        
        m_tasksLock.lock();
        m_tasks.add(0, acc);
        m_tasksLock.unlock();
        
        scheduleTask();
    }
    
    private static void scheduleTask()
    {   
        // Only this method takes both locks, always the free list first and then the tasks.
        m_availableThreadsLock.lock();
        if(m_availableThreads.size() == 0) 
        { 
            m_availableThreadsLock.unlock(); 
            return; 
        }
        
        m_tasksLock.lock();
        if(m_tasks.size() == 0) 
        { 
            m_tasksLock.unlock();
            m_availableThreadsLock.unlock(); 
            return; 
        }
        
        // One pair is sent per call. With free [A,B] and tasks [t1,t2], t1 goes to A, and B and t2
        // wait for the next call.
        m_availableThreads.remove(0).postMessage(m_tasks.remove(0));
        m_tasksLock.unlock();
        
        m_availableThreadsLock.unlock();
    }
    
    static
    {   
        m_threadsLock = new ReentrantLock();
        m_threads = new ArrayList<AsynchronousCallbackThread>();
        m_threadsCount = 0;
        
        m_tasksLock = new ReentrantLock();
        m_tasks = new ArrayList<IAsynchronousCallback>();
        
        m_availableThreadsLock = new ReentrantLock();
        m_availableThreads = new ArrayList<AsynchronousCallbackThread>();
        
        // The manager thread is built with setAvailable false, so it never offers itself to the
        // free list and only runs thread creation and delay timers.
        m_mainThread = new AsynchronousCallbackThread(false);
        m_mainThread.start();
        m_mainThread.waitThreadStart();
        
        // Workers are created asynchronously, so tasks added early wait in m_tasks until a worker
        // reports itself free.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) addThreads(2);
        else addThreads(4);
    }
}
